// WebLink.analytics.logEvent(name, data): sends an event with an object of data to the host.
window.WebLink = window.WebLink || {};
window.WebLink.analytics = {
    logEvent: function (name, data) {
        WebLinkHostAnalytics.logEvent(name, JSON.stringify(data || {}));
    }
};

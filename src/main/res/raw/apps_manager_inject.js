// WebLink.appsManager: the host's app catalog for the page. Injected after every load, so it keeps
// what is there already.
window.WebLink = window.WebLink || {};
if (!window.WebLink.appsManager) {
    window.WebLink.appsManager = {
        _listeners: {},
        on: function (name, callback) {
            (this._listeners[name] = this._listeners[name] || []).push(callback);
        },
        emit: function (name) {
            (this._listeners[name] || []).forEach(function (callback) { callback(); });
        },
        get applicationCatalog() {
            return JSON.parse(WebLinkHostAppsManager.getApplicationCatalog());
        }
    };
}

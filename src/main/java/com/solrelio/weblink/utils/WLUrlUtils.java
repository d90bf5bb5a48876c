package com.solrelio.weblink.utils;

import android.net.Uri;

import com.solrelio.weblink.core.WLTypes;

import java.util.Locale;

public final class WLUrlUtils {

    private WLUrlUtils() {
    }

    /**
     * A URL with a scheme that no web view loads (an "intent:" URI or an app's own scheme) starts
     * a native app; http(s), file, weblink and wlstart URLs and plain paths are web apps.
     */
    public static boolean isNativeAppUrl(String url) {
        String scheme = url != null ? Uri.parse(url.trim()).getScheme() : null;
        if (scheme == null) {
            return false;
        }
        switch (scheme.toLowerCase(Locale.US)) {
            case "http":
            case "https":
            case "file":
            case WLTypes.WEBLINK_SCHEME:
            case WLTypes.WEB_WIDGET_SCHEME:
                return false;
            default:
                return true;
        }
    }

    /**
     * Adds the query before the URL's fragment, after "?" or, when the URL has a query already,
     * after "&". A null URL stays null and an empty query changes nothing.
     */
    public static String appendQueryToURL(String url, String query) {
        if (url == null || query == null || query.isEmpty()) {
            return url;
        }
        int fragmentStart = url.indexOf('#');
        String base = fragmentStart >= 0 ? url.substring(0, fragmentStart) : url;
        String fragment = fragmentStart >= 0 ? url.substring(fragmentStart) : "";
        String separator = !base.contains("?") ? "?" : (base.endsWith("?") || base.endsWith("&") ? "" : "&");
        return base + separator + query + fragment;
    }
}

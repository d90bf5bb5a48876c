package com.solrelio.weblink.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solrelio.mcs.logger.MCSLogger;

import java.net.URISyntaxException;

public final class AppUtils {

    private static final String TAG = "AppUtils";

    private AppUtils() {
    }

    /**
     * Starts the activity that handles the URL: an "intent:" URI as it describes, any other URL
     * as a VIEW. A context that is not an activity needs newTask.
     */
    public static boolean activateApp(String url, Context context, boolean newTask) {
        try {
            Intent intent = url.startsWith("intent:")
                    ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (newTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (URISyntaxException | RuntimeException e) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "activateApp(%s) failed: %s", url, e.toString());
            return false;
        }
    }
}

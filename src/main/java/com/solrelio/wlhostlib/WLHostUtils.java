package com.solrelio.wlhostlib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.solrelio.mcs.logger.MCSLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class WLHostUtils {
    private static final String TAG = "WLHostUtils";

    private WLHostUtils() {
    }

    /**
     * The raw resource as UTF-8 text, read through the host's application; "" when it can't be
     * read, since plugins read their scripts while their class loads.
     */
    public static String readResource(int rawResID) {
        try (InputStream in = WLHost.getInstance().getApplication().getResources().openRawResource(rawResID)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            MCSLogger.log(MCSLogger.eError, TAG, "readResource(%d) failed: %s", rawResID, e.toString());
            return "";
        }
    }

    /**
     * Starts the installed app with the package appID: on the URL when one is given, else on its
     * launcher activity, with the extras. False when it isn't installed or refuses to start.
     */
    public static boolean activateNativeApp(String appID, String url, Bundle extras) {
        Context context = WLHost.getInstance().getApplication().getApplicationContext();
        Intent intent = url != null && !url.isEmpty()
                ? new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(appID)
                : context.getPackageManager().getLaunchIntentForPackage(appID);
        if (intent == null) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "activateNativeApp: %s is not installed", appID);
            return false;
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "activateNativeApp(%s) failed: %s", appID, e.toString());
            return false;
        }
    }
}

/*
 * Records the app's version code per key in private shared preferences and compares it with the
 * installed version. The result is first run, no change or update.
 */
package com.solrelio.weblink.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.solrelio.mcs.logger.MCSLogger;

public final class WLActivityUtils {

    private static final String TAG = "WLActivityUtils";
    private static final String PREFERENCES_NAME = "WLActivityUtils";

    public enum EAppUpdateStatus {
        FIRST_RUN,
        NOT_UPDATED,
        UPDATED
    }

    private WLActivityUtils() {
    }

    /**
     * Compares the app's version code with the one recorded under key and records the current
     * one, so each caller (key) hears of an update once.
     */
    public static EAppUpdateStatus checkApplicationUpdateStatus(Context context, String key) {
        long versionCode;
        try {
            versionCode = PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            MCSLogger.log(MCSLogger.eError, TAG, "no package info: %s", e.toString());
            // Without a version to compare, the result falls back to NOT_UPDATED and nothing is
            // recorded.
            return EAppUpdateStatus.NOT_UPDATED;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // For example, a first call with version 5 stores 5 and gives FIRST_RUN. A later call with
        // version 6 stores 6 and gives UPDATED, and the next call gives NOT_UPDATED.
        if (!preferences.contains(key)) {
            preferences.edit().putLong(key, versionCode).apply();
            return EAppUpdateStatus.FIRST_RUN;
        }
        // The default is never used, since the key is known to exist. Any other stored value, even
        // a higher one, counts as UPDATED.
        if (preferences.getLong(key, versionCode) == versionCode) {
            return EAppUpdateStatus.NOT_UPDATED;
        }
        preferences.edit().putLong(key, versionCode).apply();
        return EAppUpdateStatus.UPDATED;
    }
}

package com.solrelio.wlhostappjvc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solrelio.mcs.logger.MCSLogger;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The icons the screens show from a URL: each is downloaded once and kept by its URL.
 */
public final class IconManager {
    private static final String TAG = "IconManager";

    private static final Map<String, Bitmap> ms_icons = new ConcurrentHashMap<>();

    public interface IBitmapNotification {
        /**
         * Called on the download's thread, not the UI thread.
         */
        void onIconDownloaded(String url, Bitmap icon);
    }

    private IconManager() {
    }

    /**
     * The icon downloaded from url, or null while it has not been.
     */
    public static Bitmap getBitmap(String url) {
        return ms_icons.get(url);
    }

    /**
     * Downloads the icon on its own thread, keeps it, and tells the notification. A download that
     * fails is logged, and the notification is not called.
     */
    public static void downloadBitmap(final String url, final IBitmapNotification notification) {
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap icon = BitmapFactory.decodeStream(in);
                if (icon == null) {
                    MCSLogger.log(MCSLogger.eWarning, TAG, "%s is not an image", url);
                    return;
                }
                ms_icons.put(url, icon);
                notification.onIconDownloaded(url, icon);
            } catch (Exception e) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "icon %s not downloaded: %s", url, e.toString());
            }
        }, TAG).start();
    }
}

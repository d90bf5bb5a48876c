package com.solrelio.wlhostappjvc;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblinkjvc.service.WLService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start under Robolectric, as the README gives it: WLService runs and serves the head
 * unit on loopback (port -Dwl.port, default WLService.DEFAULT_LISTEN_PORT) for -Dwl.seconds
 * seconds, printing what it knows of the connected head unit as it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int port = Integer.getInteger("wl.port", WLService.DEFAULT_LISTEN_PORT);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(WLService.PREF_LISTEN_PORT, port)
                .putString(WLService.PREF_BROADCAST_ADDRESS, "127.0.0.1").commit();
        ServiceController<WLService> service = Robolectric.buildService(WLService.class).create();
        System.out.println("WLService started, serving the head unit on 127.0.0.1:" + port);

        WEBLINK weblink = WEBLINK.getInstanceInternal();
        String shown = null;
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("wl.seconds", 0);
        while (System.currentTimeMillis() < end) {
            String now = weblink.getClientWidth() == 0 ? "no head unit"
                    : "head unit " + weblink.getClientWidth() + "x" + weblink.getClientHeight()
                    + ", features " + weblink.getClientFeaturesString()
                    + ", identity " + (weblink.getClientIdentity() == null ? null
                    : weblink.getClientIdentity().getManufacturer() + " " + weblink.getClientIdentity().getModel());
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
            Thread.sleep(200);
        }
        service.destroy();
        System.out.println("WLService stopped");
    }
}

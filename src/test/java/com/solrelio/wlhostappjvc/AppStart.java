package com.solrelio.wlhostappjvc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblinkjvc.service.WLService;
import com.solrelio.wlhostlib.WLHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start under Robolectric, as the README gives it: WLService and the host (WLHost) run
 * and serve the head unit on loopback (port -Dwl.port, default WLService.DEFAULT_LISTEN_PORT) for -Dwl.seconds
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
        // Until the app's own start exists, the run builds the host here; -Dwl.catalog points the
        // apps manager at a catalog backend (the stand-in in stubs/catalog) and downloads it.
        WLHost.getInstance().init(RuntimeEnvironment.getApplication(), null, false);
        String catalog = System.getProperty("wl.catalog");
        if (catalog != null) {
            WLHost.getInstance().getAppManager().setupBackend(catalog, "AppStart");
            WLHost.getInstance().getAppManager().updateApplicationCatalog();
        }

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
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        WLHost.getInstance().terminate();
        service.destroy();
        System.out.println("WLService stopped");
    }
}

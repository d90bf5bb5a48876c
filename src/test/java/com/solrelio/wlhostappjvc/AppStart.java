package com.solrelio.wlhostappjvc;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.weblinkjvc.service.WLService;
import com.solrelio.wlhostlib.WLHost;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start under Robolectric, as the README gives it. Robolectric starts HostApp from the
 * manifest; this run plays Android's part: it creates the service that HostApp starts and binds
 * (listening for the head unit on -Dwl.port, default WLService.DEFAULT_LISTEN_PORT) and opens
 * MainActivity. It prints what the screen shows, writes target/app-start.png (a picture only in
 * Robolectric's native graphics mode, -Drobolectric.graphicsMode=NATIVE), then serves the head
 * unit for -Dwl.seconds seconds, printing what it knows of the connected head unit, and the app that
 * the car screen shows (null: none yet, or the loading screen), as they change; meanwhile it reports
 * the car screen's page loads finished, which Robolectric's WebView does not.
 * -Dwl.catalog sets the catalog backend setting (default: the stand-in on 127.0.0.1:8000).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        HostApp app = HostApp.instance();
        int port = Integer.getInteger("wl.port", WLService.DEFAULT_LISTEN_PORT);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(WLService.PREF_LISTEN_PORT, port)
                .putString(WLService.PREF_BROADCAST_ADDRESS, "127.0.0.1").commit();
        if (System.getProperty("wl.catalog") != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(HostApp.PREF_CATALOG_URL, System.getProperty("wl.catalog")).commit();
            app.updateDebugFeatures();
        }
        ServiceController<WLService> service = Robolectric.buildService(WLService.class).create();
        Intent bind = new Intent(IWLServicePrivate.class.getName()).setClass(app, WLService.class);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(new ComponentName(app, WLService.class), service.get().onBind(bind));
        }
        System.out.println("WLService started, serving the head unit on 127.0.0.1:" + port);

        for (int i = 0; i < 250 && WLHost.getInstance().getAppManager().isAppDownloadInProgress(); i++) {
            Thread.sleep(20);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        System.out.println("Screen: " + ((TextView) activity.findViewById(R.id.custom_toolbar_title)).getText());
        printRows(activity.findViewById(R.id.nav_host_fragment), "");
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/app-start.png");

        WEBLINK weblink = WEBLINK.getInstanceInternal();
        String shown = null;
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("wl.seconds", 0);
        while (System.currentTimeMillis() < end) {
            String now = weblink.getClientWidth() == 0 ? "no head unit"
                    : "head unit " + weblink.getClientWidth() + "x" + weblink.getClientHeight()
                    + ", features " + weblink.getClientFeaturesString()
                    + ", identity " + (weblink.getClientIdentity() == null ? null
                    : weblink.getClientIdentity().getManufacturer() + " " + weblink.getClientIdentity().getModel())
                    + ", the car screen shows " + WLHost.getInstance().getWebviewManager().getCurrentAppID();
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
            finishPageLoads();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
        }
        service.destroy();
        System.out.println("WLService stopped");
    }

    /**
     * Robolectric's WebView loads no page: each page that a web view on the car screen loads is
     * reported finished, as a WebView reports it.
     */
    private final Map<WebView, String> m_finishedPages = new HashMap<>();

    private void finishPageLoads() {
        ViewGroup webViews = WLHost.getInstance().getWebviewManager().getRootView();
        List<WebView> views = new ArrayList<>();
        for (int i = 0; i < webViews.getChildCount(); i++) {
            if (webViews.getChildAt(i) instanceof WebView) {
                views.add((WebView) webViews.getChildAt(i));
            }
        }
        for (WebView view : views) {
            String url = shadowOf(view).getLastLoadedUrl();
            if (url != null && !url.equals(m_finishedPages.put(view, url))) {
                shadowOf(view).getWebViewClient().onPageFinished(view, url);
            }
        }
    }

    /** The screen's texts; each row of a list on a line of its own. */
    private static void printRows(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean list = group instanceof AdapterView || group instanceof RecyclerView;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (list) {
                    StringBuilder row = new StringBuilder();
                    texts(group.getChildAt(i), row);
                    System.out.println(indent + "  -" + row);
                } else {
                    printRows(group.getChildAt(i), indent);
                }
            }
        }
    }

    private static void texts(View view, StringBuilder row) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            row.append(" | ").append(((TextView) view).getText());
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}

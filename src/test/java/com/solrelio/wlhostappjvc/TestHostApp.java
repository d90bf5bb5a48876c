package com.solrelio.wlhostappjvc;

import com.solrelio.wlhostlib.WLHost;

import java.lang.reflect.Field;

/**
 * The app as Robolectric starts it for each test (it takes "Test" + the manifest's application
 * class when there is one): HostApp on a host of its own, as each start of the app process has.
 */
public class TestHostApp extends HostApp {
    @Override
    public void onCreate() {
        try {
            Field host = WLHost.class.getDeclaredField("ms_instance");
            host.setAccessible(true);
            host.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}

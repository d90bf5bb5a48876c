/*
 * Creates the cast service and a recording client for each test. The client registers through the
 * service's messenger binder. The host side is reached through the binder returned for the
 * IWLCastService name, or through the WLCastServiceImpl singleton directly. Tests check that cast
 * start and stop reach a registered client, that a status sent while no client is bound is
 * delivered once on register, and the foreground notification's lifetime.
 */
package com.solrelio.wlcastservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.solrelio.weblink.service.interfaces.IWLCastService;
import com.solrelio.wlcastsdk.WLCastUtils;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WLCastServiceTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own created
     * service and recorder.
     */
    private final ServiceController<WLCastService> m_controller = Robolectric.buildService(WLCastService.class).create();
    private final CastStatusRecorder m_client = new CastStatusRecorder();

    @Test
    public void theHostStartsAndStopsCastOnARegisteredClient() throws Exception {
        register("com.t");
        // The intent's action is the interface's name, which makes onBind return the host binder
        // rather than the messenger one.
        IWLCastService host = IWLCastService.Stub.asInterface(m_controller.get().onBind(new Intent(IWLCastService.class.getName())));
        assertTrue(host.checkBindAppsAvailable());
        host.sendStartCast(new String[]{"com.t"});
        host.onWebLinkCastStopped();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[true, false]", m_client.m_statuses.toString());
    }

    @Test
    public void aStatusQueuedBeforeRegisterOrAfterUnbindIsDeliveredOnceOnRegister() throws Exception {
        WLCastServiceImpl.getInstance().sendCastStarted(new String[]{"com.t"});
        register("com.t");
        // A second register of the same package gets nothing more: the held status was delivered
        // once.
        register("com.t");
        assertEquals("[true]", m_client.m_statuses.toString());

        // Unbinding with the package extra marks this client gone; the start and stop sent after
        // it are held, and only the latest, stop, arrives at the next register.
        m_controller.get().onUnbind(new Intent(WLCastUtils.WLCAST_SDK_MESSENGER_ACTION).putExtra(WLCastUtils.PACKAGE_NAME_KEY, "com.t"));
        WLCastServiceImpl.getInstance().sendCastStarted(new String[]{"com.t"});
        WLCastServiceImpl.getInstance().onWebLinkCastStopped();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[true]", m_client.m_statuses.toString());
        register("com.t");
        assertEquals("[true, false]", m_client.m_statuses.toString());
    }

    @Test
    public void theServiceRunsInTheForegroundUntilDestroyed() {
        WLCastService service = m_controller.get();
        assertEquals(service.getString(R.string.app_name),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        m_controller.destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private void register(String packageID) throws Exception {
        m_client.register(m_controller.get(), packageID);
    }
}

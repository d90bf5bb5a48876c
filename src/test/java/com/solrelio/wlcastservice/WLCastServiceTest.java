package com.solrelio.wlcastservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.solrelio.weblink.service.interfaces.IWLCastService;
import com.solrelio.wlcastsdk.WLCastUtils;
import com.solrelio.wlcastsdk.commandhandling.WLCastStatusCommand;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WLCastServiceTest {

    private final ServiceController<WLCastService> m_controller = Robolectric.buildService(WLCastService.class).create();
    private final List<Boolean> m_statuses = new ArrayList<>();
    private final Messenger m_client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            assertEquals(WLCastUtils.MSG_ID_SEND_TO_CLIENT, msg.what);
            m_statuses.add(((WLCastStatusCommand) msg.getData().getParcelable(WLCastStatusCommand.ID)).isCastStarted());
        }
    });

    @Test
    public void theHostStartsAndStopsCastOnARegisteredClient() throws Exception {
        register("com.t");
        IWLCastService host = IWLCastService.Stub.asInterface(m_controller.get().onBind(new Intent(IWLCastService.class.getName())));
        host.sendStartCast(new String[]{"com.t"});
        host.onWebLinkCastStopped();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[true, false]", m_statuses.toString());
    }

    @Test
    public void aStartQueuedBeforeRegisterIsDeliveredOnceOnRegister() throws Exception {
        WLCastServiceImpl.getInstance().sendCastStarted(new String[]{"com.t"});
        register("com.t");
        register("com.t");
        assertEquals("[true]", m_statuses.toString());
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
        Intent bind = new Intent(WLCastUtils.WLCAST_SDK_MESSENGER_ACTION).putExtra(WLCastUtils.PACKAGE_NAME_KEY, packageID);
        Message msg = Message.obtain(null, WLCastUtils.MSG_ID_REGISTER_CLIENT);
        msg.replyTo = m_client;
        msg.getData().putString(WLCastUtils.APPLICATION_PACKAGE_ID_KEY, packageID);
        new Messenger(m_controller.get().onBind(bind)).send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.solrelio.wlcastservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.solrelio.wlcastsdk.WLCastUtils;
import com.solrelio.wlcastsdk.commandhandling.WLCastStatusCommand;

import java.util.ArrayList;
import java.util.List;

/** A cast SDK app's side of the cast service for tests: the cast statuses it is sent, in order. */
public class CastStatusRecorder {
    public final List<Boolean> m_statuses = new ArrayList<>();
    private final Messenger m_client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            assertEquals(WLCastUtils.MSG_ID_SEND_TO_CLIENT, msg.what);
            m_statuses.add(((WLCastStatusCommand) msg.getData().getParcelable(WLCastStatusCommand.ID)).isCastStarted());
        }
    });

    /** Registers with the service as the app of this package, as the SDK does. */
    public void register(WLCastService service, String packageID) throws Exception {
        Intent bind = new Intent(WLCastUtils.WLCAST_SDK_MESSENGER_ACTION).putExtra(WLCastUtils.PACKAGE_NAME_KEY, packageID);
        Message msg = Message.obtain(null, WLCastUtils.MSG_ID_REGISTER_CLIENT);
        msg.replyTo = m_client;
        msg.getData().putString(WLCastUtils.APPLICATION_PACKAGE_ID_KEY, packageID);
        new Messenger(service.onBind(bind)).send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

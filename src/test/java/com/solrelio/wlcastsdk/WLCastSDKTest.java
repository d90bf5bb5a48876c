/*
 * Tests the cast SDK singleton against a fake service. A Messenger on the main looper records each
 * message the SDK sends, and Robolectric's bind shadow routes the SDK's bind to that Messenger.
 * The listener records each callback as a word, so both directions can be asserted: what reaches
 * the service (register, commands, version replies) and what reaches the app (connected, cast
 * start). Messenger deliveries are queued on the main looper, so each step idles it before
 * asserting. Parcel round trips check each command's serialisation on its own.
 */
package com.solrelio.wlcastsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.wlcastsdk.commandhandling.WLAppStateCommand;
import com.solrelio.wlcastsdk.commandhandling.WLAudioCommand;
import com.solrelio.wlcastsdk.commandhandling.WLCastStatusCommand;
import com.solrelio.wlcastsdk.commandhandling.WLKeyboardCommand;
import com.solrelio.wlcastservice.WLCastService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WLCastSDKTest {

    private final Application m_app = RuntimeEnvironment.getApplication();
    /**
     * Copies are kept because the Message passed to handleMessage is recycled once it returns.
     */
    private final List<Message> m_atService = new ArrayList<>();
    private final List<String> m_events = new ArrayList<>();
    /**
     * A fresh instance each test, since setUp clears the static singleton before calling
     * getInstance.
     */
    private WLCastSDK m_sdk;

    @Before
    public void setUp() throws Exception {
        // Both fields are static, so set(null, null) clears them; each test then gets a new
        // singleton with no listener left from an earlier test.
        for (String name : new String[]{"m_instance", "m_notificationListener"}) {
            Field f = WLCastSDK.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                m_atService.add(Message.obtain(msg));
            }
        });
        // The SDK's bind reaches the service only through the component that the manifest declares.
        ComponentName declared = new ComponentName(m_app, WLCastService.class);
        // Maps the action plus the declared component to the fake Messenger's binder, so the SDK's
        // service connection receives that binder.
        shadowOf(m_app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(WLCastUtils.WLCAST_SDK_MESSENGER_ACTION).setComponent(declared), declared, service.getBinder());
        m_sdk = WLCastSDK.getInstance();
        // Registered before init, so the connected event that connect() causes is recorded.
        m_sdk.registerNotificationListener(new IWLCastNotification() {
            public void onCastServiceConnected() { m_events.add("connected"); }
            public void onCastServiceDisconnected() { m_events.add("disconnected"); }
            public void onConnectionFail() { m_events.add("fail"); }
            public void onCastStart() { m_events.add("start"); }
            public void onCastStop() { m_events.add("stop"); }
        });
    }

    @Test
    public void connectingRegistersWithTheServiceAndReportsConnected() throws Exception {
        connect();
        // The register message is the first one the SDK sends once bound.
        Message register = m_atService.get(0);
        assertEquals(WLCastUtils.MSG_ID_REGISTER_CLIENT, register.what);
        assertEquals(m_app.getPackageName(), register.getData().getString(WLCastUtils.APPLICATION_PACKAGE_ID_KEY));
        // replyTo is the SDK's own Messenger, which the service side uses to reach the client.
        assertNotNull(register.replyTo);
        assertEquals("[connected]", m_events.toString());
        assertTrue(m_sdk.getConnectionActive());
        // init keeps the token it was given, which WLCastUtils.getToken reads back.
        assertEquals("tok", WLCastUtils.getToken(m_app));
    }

    @Test
    public void aStateIsSentOnlyOnceConnectedAndIsReplayedOnConnect() throws Exception {
        // Without a connection the send returns false, yet the keyboard state is kept and sent
        // after registering, as message 1.
        assertFalse(m_sdk.sendKeyboardShow());
        connect();
        assertTrue(m_sdk.sendAppState(WLAppStateCommand.WLAppStates.FOREGROUND));
        shadowOf(Looper.getMainLooper()).idle();
        // Three messages in order: register, the replayed keyboard state, then the app state.
        assertEquals(3, m_atService.size());
        // The type argument is written out because the generic return of command is used directly
        // in a call chain.
        assertTrue(this.<WLKeyboardCommand>command(1, WLKeyboardCommand.ID).getKeyboardShown());
        assertEquals(WLAppStateCommand.WLAppStates.FOREGROUND,
                this.<WLAppStateCommand>command(2, WLAppStateCommand.ID).getAppState());
    }

    @Test
    public void castStatusReachesTheListenerAndAVersionRequestIsAnswered() throws Exception {
        connect();
        // Sending to the client's Messenger plays the service's side.
        Messenger client = m_atService.get(0).replyTo;
        WLCastStatusCommand status = new WLCastStatusCommand();
        status.setCastStartedStatus(true);
        Message msg = Message.obtain(null, WLCastUtils.MSG_ID_SEND_TO_CLIENT);
        // The command ID key tells the SDK under which key to read the parcelable.
        msg.getData().putString(WLCastUtils.CLIENT_COMMAND_ID_KEY, WLCastStatusCommand.ID);
        msg.getData().putParcelable(WLCastStatusCommand.ID, status);
        client.send(msg);
        // A bare version request, which the SDK answers to the service.
        client.send(Message.obtain(null, WLCastUtils.MSG_ID_GET_VERSION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[connected, start]", m_events.toString());
        assertTrue(m_sdk.isCastActive());
        // Index 1, since the reply is the only message sent after register.
        Message version = m_atService.get(1);
        assertEquals(WLCastUtils.MSG_ID_GET_VERSION, version.what);
        assertEquals(Version.VERSION, version.getData().getString(WLCastUtils.VERSION_KEY));
    }

    @Test
    public void commandsSurviveAParcelRoundTrip() {
        WLAudioCommand audio = new WLAudioCommand();
        // A new audio command round-trips with its type at DEFAULT.
        assertEquals(WLAudioCommand.WLAudioTypes.DEFAULT, roundTrip(audio, WLAudioCommand.CREATOR).getAudioType());
        audio.setStartedStatus(true);
        audio.setAudioType(WLAudioCommand.WLAudioTypes.GUIDANCE);
        audio = roundTrip(audio, WLAudioCommand.CREATOR);
        assertTrue(audio.getStartedStatus());
        assertEquals(WLAudioCommand.WLAudioTypes.GUIDANCE, audio.getAudioType());
        WLAppStateCommand state = new WLAppStateCommand();
        state.setAppState(WLAppStateCommand.WLAppStates.BACKGROUND);
        assertEquals(WLAppStateCommand.WLAppStates.BACKGROUND, roundTrip(state, WLAppStateCommand.CREATOR).getAppState());
        WLKeyboardCommand keyboard = new WLKeyboardCommand();
        keyboard.setKeyboardShown(true);
        assertTrue(roundTrip(keyboard, WLKeyboardCommand.CREATOR).getKeyboardShown());
        WLCastStatusCommand status = new WLCastStatusCommand();
        status.setCastStartedStatus(true);
        assertTrue(roundTrip(status, WLCastStatusCommand.CREATOR).isCastStarted());
    }

    /**
     * init binds to the service; idling delivers the connection and lets the SDK send its register
     * message.
     */
    private void connect() throws Exception {
        m_sdk.init(m_app, "tok");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the message at index is a RECEIVE_COMMAND carrying id, then returns its parcelable
     * under that key; the unchecked cast fails only where the caller uses the result as a
     * different type.
     */
    @SuppressWarnings("unchecked")
    private <T> T command(int index, String id) {
        assertEquals(WLCastUtils.MSG_ID_RECEIVE_COMMAND, m_atService.get(index).what);
        assertEquals(id, m_atService.get(index).getData().getString(WLCastUtils.CLIENT_COMMAND_ID_KEY));
        return (T) m_atService.get(index).getData().getParcelable(id);
    }

    /**
     * Writing leaves the parcel's position at its end, so it is rewound to 0 before
     * createFromParcel reads; the parcel is recycled once the copy is built.
     */
    private static <T extends Parcelable> T roundTrip(T command, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        command.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}

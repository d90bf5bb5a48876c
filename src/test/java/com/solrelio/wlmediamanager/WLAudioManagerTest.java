/*
 * Robolectric tests for the WLAudioManager singleton. Each test drives it against a WLService
 * created in the same process and a plain socket connected to the service's listen port, which
 * plays the head-unit side. setUp uses reflection to reset the once-per-process state of
 * WLAudioManager and ServiceHandler, then points LoopbackSettings at a fresh port. Tests that need
 * the service call startAndInit first; tearDown destroys the service only when one was built. The
 * socket traffic uses big-endian frames of a 2-byte command id, a 4-byte payload length and the
 * payload.
 */
package com.solrelio.wlmediamanager;

import static com.solrelio.mcs.connectionmanager.RecordedEvents.freePort;
import static com.solrelio.mcs.connectionmanager.RecordedEvents.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.core.audioconfig.AudioFormat;
import com.solrelio.weblink.core.audioconfig.EAudioOutputType;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.utils.IServiceHandlerNotification.EServiceInterface;
import com.solrelio.weblink.utils.ServiceHandler;
import com.solrelio.weblinkjvc.service.LoopbackSettings;
import com.solrelio.weblinkjvc.service.WLService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WLAudioManagerTest {

    private static final AudioFormat FORMAT = new AudioFormat(48000, 2, 16);

    private final Application m_app = RuntimeEnvironment.getApplication();
    private final ComponentName m_service = new ComponentName(m_app.getPackageName(), WLService.class.getName());
    /**
     * getInstance returns one shared manager for every test, so setUp resets its fields instead of
     * building a new one.
     */
    private final WLAudioManager m_audioManager = WLAudioManager.getInstance();
    private ServiceController<WLService> m_controller;
    private int m_listenPort;

    @Before
    public void setUp() throws Exception {
        // Each test is a new app process: WLAudioManager's init and ServiceHandler's binding are
        // once per process.
        set(WLAudioManager.class, m_audioManager, "m_initialized", false);
        set(WLAudioManager.class, m_audioManager, "m_wlAudioManager", null);
        set(ServiceHandler.class, ServiceHandler.getInstance(), "m_bindingStarted", false);
        ((List<?>) get(ServiceHandler.getInstance(), "m_notifications")).clear();
        ((Map<?, ?>) get(ServiceHandler.getInstance(), "m_services")).clear();
        // Each test gets its own free port, set before any test creates WLService, so a socket
        // left open by an earlier test's service cannot collide with this one.
        m_listenPort = freePort();
        LoopbackSettings.use(m_listenPort);
    }

    @After
    public void tearDown() {
        // The controller is null when a test never called startAndInit, as in
        // withNoServiceBoundTheDefaultsComeBack.
        if (m_controller != null) {
            m_controller.destroy();
        }
    }

    @Test
    public void aStreamStartsWithFocusAndTakesItFromTheOthersUnlessRefused() throws Exception {
        startAndInit();
        // Only gain states are accepted when starting a stream; a loss or blocked state is
        // rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> m_audioManager.startAudioStream(1, FORMAT, EAudioFocusState.AF_Loss, state -> { }));
        assertThrows(IllegalArgumentException.class,
                () -> m_audioManager.startAudioStream(1, FORMAT, EAudioFocusState.AF_Blocked_Permission, state -> { }));

        List<EAudioFocusState> music = new CopyOnWriteArrayList<>();
        WLAudioStream musicStream = m_audioManager.startAudioStream(1, FORMAT, EAudioFocusState.AF_Gain, music::add);
        assertEquals(EAudioFocusState.AF_Gain, m_audioManager.requestAudioFocus(musicStream));
        // The first argument acts as a priority. Navigation at 2 outranks music at 1, so music's
        // listener receives AF_Loss_Transient.
        WLAudioStream naviStream = m_audioManager.startAudioStream(2, FORMAT, EAudioFocusState.AF_Gain_Transient, state -> { });
        assertEquals("[AF_Loss_Transient]", music.toString());
        // A lower priority than the stream that holds the focus.
        WLAudioStream lowStream = m_audioManager.startAudioStream(0, FORMAT, EAudioFocusState.AF_Gain, state -> { });
        // Priority 0 is below the 2 that navigation holds, so the request is refused outright
        // rather than queued.
        assertEquals(EAudioFocusState.AF_Blocked_Permission, m_audioManager.requestAudioFocus(lowStream));
        // Once navigation gives up focus, it returns to music, which is notified with AF_Gain.
        m_audioManager.abandonAudioFocus(naviStream);
        assertEquals("[AF_Loss_Transient, AF_Gain]", music.toString());
        assertEquals(EAudioOutputType.AOT_None, m_audioManager.getAudioPlaybackMode());
    }

    @Test
    public void prerollAndMuxOffsetFollowTheAudioSettings() throws Exception {
        startAndInit();
        // With no preferences stored, the defaults are 200 for preroll and 0 for mux offset.
        assertEquals(200, m_audioManager.getPreroll());
        assertEquals(0, m_audioManager.getMuxOffset());
        // commit writes synchronously. The getters then return the new values without a restart,
        // which shows they read the settings on every call.
        PreferenceManager.getDefaultSharedPreferences(m_app).edit()
                .putInt("audio_preroll", 320).putInt("video_mux_offset", -120).commit();
        assertEquals(320, m_audioManager.getPreroll());
        assertEquals(-120, m_audioManager.getMuxOffset());
    }

    @Test
    public void theHeadUnitsChannelConfigReachesObserversUntilUnregisteredAndChannelsReachTheHeadUnit() throws Exception {
        startAndInit();
        List<WLAudioChannelConfig> received = new CopyOnWriteArrayList<>();
        IChannelConfigObserver observer = received::add;
        m_audioManager.registerChannelConfigObserver(observer);
        try (Socket headUnit = connect(m_listenPort)) {
            DataOutputStream out = new DataOutputStream(headUnit.getOutputStream());
            // This is one frame: a 2-byte id and a length of 16 for four ints (channel 3, 44100
            // Hz, 1 channel, 16 bits).
            out.writeShort(WLTypes.AUDIO_CHAN_CONFIG_COMMAND_ID);
            out.writeInt(16);
            for (int value : new int[] {3, 44100, 1, 16}) {
                out.writeInt(value);
            }
            out.flush();
            // The config arrives on the service's socket thread, so the loop polls for up to 50 ×
            // 100 ms = 5 s. If nothing arrives, received.get(0) throws.
            for (int i = 0; i < 50 && received.isEmpty(); i++) {
                Thread.sleep(100);
            }
            WLAudioChannelConfig config = received.get(0);
            assertEquals(3, config.getChannel());
            assertEquals(44100, config.getAudioFormat().getSampleRate());
            assertEquals(1, config.getAudioFormat().getChannelCount());
            assertEquals(16, config.getAudioFormat().getBitsPerSample());
            // Besides notifying observers, the manager keeps the last config it received.
            assertEquals(3, m_audioManager.getChannelConfig().getChannel());

            DataInputStream in = new DataInputStream(headUnit.getInputStream());
            // Starting and stopping a channel each send a command back over the same socket, which
            // assertChannelCommand reads in order.
            assertTrue(m_audioManager.startAudioChannel(3));
            assertTrue(m_audioManager.isAudiChannelStarted(3));
            assertChannelCommand(in, WLTypes.START_AUDIO_CHAN_COMMAND_ID, 3);
            assertTrue(m_audioManager.stopAudioChannel(3));
            assertFalse(m_audioManager.isAudiChannelStarted(3));
            assertChannelCommand(in, WLTypes.STOP_AUDIO_CHAN_COMMAND_ID, 3);
        }
        m_audioManager.unregisterChannelConfigObserver(observer);
        // Observers are keyed by their toString, so unregistering removes that key from
        // m_observersMap.
        assertFalse(((Map<?, ?>) get(m_audioManager, "m_observersMap")).containsKey(observer.toString()));
    }

    @Test
    public void withNoServiceBoundTheDefaultsComeBack() throws Exception {
        WEBLINK.getInstance().init(m_app);
        // This makes the app's bindService for WLService fail, so init never gets a binder.
        shadowOf(m_app).declareComponentUnbindable(m_service);
        m_audioManager.init(m_app);
        // Idling the looper delivers any pending bind result before the defaults are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(m_audioManager.isAudioConnected());
        assertNull(m_audioManager.startAudioStream(1, FORMAT, EAudioFocusState.AF_Gain, state -> { }));
        // A stream with no backing still gets a decision from requestAudioFocus instead of an
        // exception.
        assertEquals(EAudioFocusState.AF_Blocked_Permission, m_audioManager.requestAudioFocus(new WLAudioStream(null)));
        assertEquals(EAudioOutputType.AOT_None, m_audioManager.getAudioPlaybackMode());
        assertEquals(200, m_audioManager.getPreroll());
        assertEquals(0, m_audioManager.getMuxOffset());
        assertFalse(m_audioManager.startAudioChannel(1));
        assertFalse(m_audioManager.stopAudioChannel(1));
        assertFalse(m_audioManager.isAudiChannelStarted(1));
        // Even with no service, getChannelConfig returns an object rather than null.
        assertNotNull(m_audioManager.getChannelConfig());
    }

    /** WLService runs, and the app's bind of the audio manager reaches its binder. */
    private void startAndInit() {
        m_controller = Robolectric.buildService(WLService.class).create();
        // Robolectric now answers bindService for m_service with the binder that WLService returns
        // for the AUDIO_MANAGER interface action.
        shadowOf(m_app).setComponentNameAndServiceForBindService(m_service,
                m_controller.get().onBind(new Intent(EServiceInterface.AUDIO_MANAGER.getInterfaceName())));
        m_audioManager.init(m_app);
        // Bind callbacks are posted to the main looper. Without this idle, onServiceConnected
        // would not have run and isAudioConnected would still be false.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m_audioManager.isAudioConnected());
    }

    /**
     * Reads one 10-byte frame and checks three things: an unsigned 2-byte id, a payload length of
     * exactly 4, and a single int channel.
     */
    private static void assertChannelCommand(DataInputStream in, int commandID, int channel) throws Exception {
        assertEquals(commandID, in.readUnsignedShort());
        assertEquals(4, in.readInt());
        assertEquals(channel, in.readInt());
    }

    /**
     * The declaring class is passed explicitly because getDeclaredField only searches that exact
     * class, not its superclasses.
     */
    private static void set(Class<?> type, Object object, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    private static Object get(Object object, String name) throws Exception {
        // This looks only at the runtime class of the object, so it fails for fields declared on a
        // superclass.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }


}

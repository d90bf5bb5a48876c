/*
 * Arbitrates audio focus among app streams and passes the head unit's audio channel setup on to
 * apps. Each startAudioStream records a stream and runs it through requestFocus, which either
 * blocks it behind a higher-priority holder or moves it to the end of m_streams and demotes the
 * previous holders; abandonAudioFocus walks that list backwards to hand the focus on. Channel
 * start and stop send a four-byte command and update the set of started channels only when the
 * send succeeds. handleCommand decodes a 16-byte configuration, stores it and broadcasts it to the
 * observers. The streams and the configuration are read and written under the object's lock.
 */
package com.solrelio.weblinkjvc.service;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import androidx.preference.PreferenceManager;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.core.audioconfig.AudioFormat;
import com.solrelio.weblink.core.audioconfig.EAudioOutputType;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.EAudioOutputTypeWrapper;
import com.solrelio.wlmediamanager.WLAudioChannelConfig;
import com.solrelio.wlmediamanager.WLAudioFormat;
import com.solrelio.wlmediamanager.interfaces.IChannelConfigObserver;
import com.solrelio.wlmediamanager.interfaces.IWLAudioManager;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStream;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotification;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service's audio manager, which apps reach through WLAudioManager: their streams and the audio
 * focus between them, the preroll and mux offset of the audio settings, and the head unit's audio
 * channels. WLService returns it for the action IWLAudioManager's name and registers it as the
 * handler of AUDIO_CHAN_CONFIG (82), one channel's configuration: channel, sample rate, channel
 * count and bits per sample (ints). START_AUDIO_CHAN (83) and STOP_AUDIO_CHAN (84) carry the channel
 * (int).
 */
public class WLServiceAudioManager extends IWLAudioManager.Stub implements ICommandHandler {

    private static final String TAG = "WLServiceAudioManager";

    /** Revision 1 has the preroll and mux offset, revision 2 the audio channels. */
    public static final int IWLAUDIOMANAGER_INTERFACE_REVISION_2 = 2;

    /** Settings of the audio settings screen (AudioSettingsPreferenceFragment), in milliseconds. */
    public static final String PREF_AUDIO_PREROLL = "audio_preroll";
    public static final String PREF_VIDEO_MUX_OFFSET = "video_mux_offset";
    /**
     * These values are used when the preference was never stored; getPreroll and getMuxOffset read
     * the preference on each call, so a changed setting counts from the next read.
     */
    public static final int DEFAULT_AUDIO_PREROLL = 200;
    public static final int DEFAULT_VIDEO_MUX_OFFSET = 0;

    /**
     * The payload is four ints of four bytes each (channel, sample rate, channel count, bits per
     * sample), 4 × 4 = 16; handleCommand rejects any other payload length.
     */
    private static final int CHANNEL_CONFIG_SIZE = 16;

    private final Context m_context;
    // The streams, the one that took the focus last at the end; at most one holds the focus. The
    // streams and the last channel configuration are guarded by this.
    private final List<AudioStream> m_streams = new ArrayList<>();
    /**
     * Holds a default-constructed configuration until the head unit sends one, so getChannelConfig
     * does not hand out null. Each AUDIO_CHAN_CONFIG replaces the object rather than changing it.
     */
    private WLAudioChannelConfig m_channelConfig = new WLAudioChannelConfig();
    private final RemoteCallbackList<IChannelConfigObserver> m_channelConfigObservers = new RemoteCallbackList<>();
    /**
     * A concurrent set because start, stop and isAudiChannelStarted run without the object's lock.
     * It records the commands that were sent, not anything the head unit reports back.
     */
    private final Set<Integer> m_startedChannels = ConcurrentHashMap.newKeySet();

    /** An app's stream, as the app names it in its focus calls. */
    private static class AudioStream extends IWLAudioStream.Stub {
        final String m_appID;
        final int m_priority;
        final EAudioFocusState m_gain;
        final IWLAudioStreamNotification m_notification;
        /**
         * Starts at the requested gain and is overwritten by requestFocus and abandonAudioFocus,
         * while m_gain stays fixed and is the state the stream gets back when it regains the
         * focus.
         */
        EAudioFocusState m_focusState;

        AudioStream(String appID, int priority, EAudioFocusState gain, IWLAudioStreamNotification notification) {
            m_appID = appID;
            m_priority = priority;
            m_gain = gain;
            m_notification = notification;
            m_focusState = gain;
        }
    }

    WLServiceAudioManager(Context context) {
        m_context = context;
    }

    @Override
    public int getInterfaceRevision() {
        return IWLAUDIOMANAGER_INTERFACE_REVISION_2;
    }

    @Override
    public synchronized IWLAudioStream startAudioStream(String appID, int priority, WLAudioFormat audioFormat,
            EAudioFocusState initialFocusState, IWLAudioStreamNotification notification) {
        // The stream is added before requestFocus, so a granted request ends with it moved to the
        // end of the list. Its state already equals its gain, so a granted start passes through
        // setFocusState without a callback, while a blocked start is reported.
        AudioStream stream = new AudioStream(appID, priority, initialFocusState, notification);
        m_streams.add(stream);
        MCSLogger.log(MCSLogger.eInfo, TAG, "%s started a stream of priority %d: %s", appID, priority,
                requestFocus(stream));
        return stream;
    }

    @Override
    public synchronized EAudioFocusState requestAudioFocus(String appID, IWLAudioStream stream) {
        AudioStream audioStream = find(stream);
        // A null stream, or one not started through this manager, gets AF_Blocked_Permission and
        // no stream's state changes.
        return audioStream != null ? requestFocus(audioStream) : EAudioFocusState.AF_Blocked_Permission;
    }

    /**
     * The last stream that lost the focus for a while (not AF_Loss) gets it back.
     */
    @Override
    public synchronized void abandonAudioFocus(String appID, IWLAudioStream stream) {
        AudioStream audioStream = find(stream);
        // Only a stream that holds the focus can hand it on; abandoning from a loss or blocked
        // state does nothing.
        if (audioStream == null || !hasFocus(audioStream.m_focusState)) {
            return;
        }
        // Set directly, not through setFocusState. Example: A (AF_Gain) then B (AF_Gain_Transient)
        // start at equal priority, so A becomes AF_Loss_Transient and the list is [A, B]. When B
        // abandons, it becomes AF_Loss, and the backward walk skips it and gives A its AF_Gain
        // back. Streams that lost for good or were blocked are passed over; if none remain, no
        // stream holds the focus.
        audioStream.m_focusState = EAudioFocusState.AF_Loss;
        for (int i = m_streams.size() - 1; i >= 0; i--) {
            EAudioFocusState focusState = m_streams.get(i).m_focusState;
            if (focusState != EAudioFocusState.AF_Loss && focusState != EAudioFocusState.AF_Blocked_Permission) {
                setFocusState(m_streams.get(i), m_streams.get(i).m_gain);
                return;
            }
        }
    }

    @Override
    public EAudioOutputTypeWrapper getAudioPlaybackMode() {
        return new EAudioOutputTypeWrapper(EAudioOutputType.AOT_None);
    }

    @Override
    public int getPreroll() {
        // Falls back to 200 ms when the setting has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(m_context).getInt(PREF_AUDIO_PREROLL, DEFAULT_AUDIO_PREROLL);
    }

    @Override
    public int getMuxOffset() {
        return PreferenceManager.getDefaultSharedPreferences(m_context).getInt(PREF_VIDEO_MUX_OFFSET, DEFAULT_VIDEO_MUX_OFFSET);
    }

    @Override
    public void registerChannelConfigObserver(IChannelConfigObserver observer) {
        m_channelConfigObservers.register(observer);
    }

    @Override
    public void unregisterChannelConfigObserver(IChannelConfigObserver observer) {
        m_channelConfigObservers.unregister(observer);
    }

    @Override
    public boolean startAudioChannel(int channel) {
        // The channel counts as started only when the command went out; a failed send leaves the
        // set as it was and returns false.
        boolean sent = sendChannelCommand(WLTypes.START_AUDIO_CHAN_COMMAND_ID, channel);
        if (sent) {
            m_startedChannels.add(channel);
        }
        return sent;
    }

    @Override
    public boolean stopAudioChannel(int channel) {
        boolean sent = sendChannelCommand(WLTypes.STOP_AUDIO_CHAN_COMMAND_ID, channel);
        if (sent) {
            m_startedChannels.remove(channel);
        }
        return sent;
    }

    @Override
    public synchronized WLAudioChannelConfig getChannelConfig() {
        return m_channelConfig;
    }

    @Override
    public boolean isAudiChannelStarted(int channel) {
        return m_startedChannels.contains(channel);
    }

    /**
     * AUDIO_CHAN_CONFIG from the head unit: kept, and handed to the registered observers.
     */
    @Override
    public synchronized boolean handleCommand(Command command) {
        byte[] payload = command.getRawCommandData().getPayload();
        // A payload of any other length is rejected before decoding, so the four getInt calls
        // cannot run past the end of the buffer.
        if (payload.length != CHANNEL_CONFIG_SIZE) {
            MCSLogger.log(MCSLogger.eError, TAG, "bad channel config payload of %d bytes", payload.length);
            return false;
        }
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        int channel = buffer.getInt();
        // Java evaluates arguments left to right, so the three reads take sample rate, channel
        // count and bits per sample in the order they follow the channel.
        m_channelConfig = new WLAudioChannelConfig(channel, new AudioFormat(buffer.getInt(), buffer.getInt(), buffer.getInt()));
        MCSLogger.log(MCSLogger.eInfo, TAG, "audio channel %d configured", channel);
        // beginBroadcast takes a snapshot of the registered observers, and each beginBroadcast
        // needs its finishBroadcast, so the loop never returns early. An observer that fails is
        // logged and the rest still get the configuration.
        for (int i = m_channelConfigObservers.beginBroadcast() - 1; i >= 0; i--) {
            try {
                m_channelConfigObservers.getBroadcastItem(i).onChannelConfigurationReceived(m_channelConfig);
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "a channel config observer failed: %s", e.toString());
            }
        }
        m_channelConfigObservers.finishBroadcast();
        return true;
    }

    private boolean sendChannelCommand(int commandID, int channel) {
        // The payload is the channel as one four-byte int in ByteBuffer's default big-endian
        // order.
        boolean sent = WEBLINK.getInstance().sendCommand(new Command(commandID, ByteBuffer.allocate(4).putInt(channel).array()));
        MCSLogger.log(MCSLogger.eInfo, TAG, "command %d for audio channel %d %s", commandID, channel, sent ? "sent" : "not sent");
        return sent;
    }

    /**
     * A stream of a higher priority that holds the focus blocks it; otherwise it takes the focus,
     * and the stream that held it gets the loss that matches its gain.
     */
    private EAudioFocusState requestFocus(AudioStream stream) {
        // Only a strictly higher priority blocks, so with equal priorities the newer request wins.
        // A blocked stream keeps its place in the list and no other stream changes.
        for (AudioStream other : m_streams) {
            if (other != stream && hasFocus(other.m_focusState) && other.m_priority > stream.m_priority) {
                setFocusState(stream, EAudioFocusState.AF_Blocked_Permission);
                return stream.m_focusState;
            }
        }
        // Every other holder gets the loss that matches the requester's gain: AF_Gain_MayDuck
        // turns the holder into AF_Loss_MayDuck, and AF_Gain turns it into AF_Loss.
        for (AudioStream other : m_streams) {
            if (other != stream && hasFocus(other.m_focusState)) {
                setFocusState(other, lossOf(stream.m_gain));
            }
        }
        // Moving the stream to the end keeps the list ordered by most recent grant, which
        // abandonAudioFocus relies on when it walks backwards.
        m_streams.remove(stream);
        m_streams.add(stream);
        setFocusState(stream, stream.m_gain);
        return stream.m_focusState;
    }

    private void setFocusState(AudioStream stream, EAudioFocusState focusState) {
        // Skips both the assignment and the callback when nothing changes, so a stream is told
        // only of real transitions.
        if (stream.m_focusState == focusState) {
            return;
        }
        stream.m_focusState = focusState;
        // A failing callback is only logged; the new state is kept either way.
        try {
            stream.m_notification.onAudioFocusChanged(focusState);
        } catch (RemoteException e) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "%s's stream not told of %s: %s", stream.m_appID, focusState, e.toString());
        }
    }

    private AudioStream find(IWLAudioStream stream) {
        for (AudioStream audioStream : m_streams) {
            // Streams are compared by binder identity with the AudioStream that startAudioStream
            // returned; a null argument matches none of them.
            if (stream != null && audioStream.asBinder() == stream.asBinder()) {
                return audioStream;
            }
        }
        return null;
    }

    private static boolean hasFocus(EAudioFocusState focusState) {
        // The four gain states count as holding the focus; every loss and blocked state does not.
        switch (focusState) {
            case AF_Gain:
            case AF_Gain_Transient:
            case AF_Gain_MayDuck:
            case AF_Gain_TransientMayDuck:
                return true;
            default:
                return false;
        }
    }

    private static EAudioFocusState lossOf(EAudioFocusState gain) {
        // AF_Gain, and any state not listed, maps to the permanent AF_Loss.
        switch (gain) {
            case AF_Gain_Transient:
                return EAudioFocusState.AF_Loss_Transient;
            case AF_Gain_MayDuck:
                return EAudioFocusState.AF_Loss_MayDuck;
            case AF_Gain_TransientMayDuck:
                return EAudioFocusState.AF_Loss_TransientCanDuck;
            default:
                return EAudioFocusState.AF_Loss;
        }
    }
}

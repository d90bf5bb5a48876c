package com.solrelio.wlmediamanager.interfaces;

import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.EAudioOutputTypeWrapper;
import com.solrelio.wlmediamanager.WLAudioChannelConfig;
import com.solrelio.wlmediamanager.WLAudioFormat;
import com.solrelio.wlmediamanager.interfaces.IChannelConfigObserver;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStream;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotification;

/**
 * The service's audio manager for the apps (WLAudioManager): streams and the audio focus between
 * them, preroll and mux offset (revision 1), the head unit's audio channels (revision 2).
 */
interface IWLAudioManager {
    int getInterfaceRevision();
    IWLAudioStream startAudioStream(String appID, int priority, in WLAudioFormat audioFormat,
            in EAudioFocusState initialFocusState, IWLAudioStreamNotification notification);
    EAudioFocusState requestAudioFocus(String appID, IWLAudioStream stream);
    void abandonAudioFocus(String appID, IWLAudioStream stream);
    EAudioOutputTypeWrapper getAudioPlaybackMode();
    /** In milliseconds. */
    int getPreroll();
    /** In milliseconds. */
    int getMuxOffset();
    void registerChannelConfigObserver(IChannelConfigObserver observer);
    void unregisterChannelConfigObserver(IChannelConfigObserver observer);
    /** Sends START_AUDIO_CHAN (83) to the head unit; false when it could not be sent. */
    boolean startAudioChannel(int channel);
    /** Sends STOP_AUDIO_CHAN (84) to the head unit; false when it could not be sent. */
    boolean stopAudioChannel(int channel);
    /** The last AUDIO_CHAN_CONFIG (82) of the head unit; all zero before the first. */
    WLAudioChannelConfig getChannelConfig();
    boolean isAudiChannelStarted(int channel);
}

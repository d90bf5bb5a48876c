package com.solrelio.wlmediamanager;

/**
 * An app's callback for one of its audio streams; see WLAudioManager.startAudioStream.
 */
public interface IWLAudioStreamNotification {
    /**
     * The service gave the stream's audio focus to another stream, or gave it back.
     */
    void onAudioFocusChanged(EAudioFocusState focusState);
}

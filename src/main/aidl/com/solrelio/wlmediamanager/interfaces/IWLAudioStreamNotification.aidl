package com.solrelio.wlmediamanager.interfaces;

import com.solrelio.wlmediamanager.EAudioFocusState;

/**
 * The service's callback to one audio stream of an app (WLAudioStream's notification bridge).
 */
oneway interface IWLAudioStreamNotification {
    void onAudioFocusChanged(in EAudioFocusState focusState);
}

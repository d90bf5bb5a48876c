package com.solrelio.wlmediamanager.interfaces;

import com.solrelio.wlmediamanager.WLAudioChannelConfig;

/**
 * Declared for IWLAudioManager only: its Java is the hand-written stub in src/main/java, which
 * aapt.sh leaves alone.
 */
oneway interface IChannelConfigObserver {
    void onChannelConfigurationReceived(in WLAudioChannelConfig channelConfig);
}

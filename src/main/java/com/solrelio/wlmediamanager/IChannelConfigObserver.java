package com.solrelio.wlmediamanager;

/**
 * An app's observer of the head unit's audio channel configuration; see
 * WLAudioManager.registerChannelConfigObserver.
 */
public interface IChannelConfigObserver {
    void onChannelConfigurationReceived(WLAudioChannelConfig channelConfig);
}

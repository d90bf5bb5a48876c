package com.solrelio.weblinkjvc.service;

import static com.solrelio.mcs.connectionmanager.RecordedEvents.freePort;

import androidx.preference.PreferenceManager;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

/** The service's settings for a test: the head unit on this loopback port, announced to 127.0.0.1. */
public final class LoopbackSettings {
    private LoopbackSettings() {
    }

    public static void use(int listenPort) throws IOException {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(WLService.PREF_LISTEN_PORT, listenPort)
                .putInt(WLService.PREF_SOCKET_PORT, freePort())
                .putString(WLService.PREF_BROADCAST_ADDRESS, "127.0.0.1").commit();
    }
}

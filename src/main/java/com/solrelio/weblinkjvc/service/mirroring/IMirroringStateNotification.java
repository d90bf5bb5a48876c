package com.solrelio.weblinkjvc.service.mirroring;

/**
 * The state of app mirroring, for whoever sends the car screen's frames.
 */
public interface IMirroringStateNotification {
    void onMirroringStarted();

    void onMirroringStopped();

    /** The virtual display stopped drawing (the phone's screen is off, for example). */
    void onMirroringPaused();

    void onMirroringResumed();
}

package com.solrelio.wlmediamanager.interfaces;

/**
 * An app's audio stream in the service; the app names it in its audio focus calls.
 */
interface IWLAudioStream {
}

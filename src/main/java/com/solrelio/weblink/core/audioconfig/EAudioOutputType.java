package com.solrelio.weblink.core.audioconfig;

/**
 * Where the service plays app audio; AOT_None while it has not said.
 */
public enum EAudioOutputType {
    AOT_None
}

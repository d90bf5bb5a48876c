package com.solrelio.wlhostlib.apps_manager;

/**
 * A manifest lacks a required field (name, start URL or app info).
 */
public class MalformedManifestException extends Exception {
    public MalformedManifestException(String message) {
        super(message);
    }
}

package com.solrelio.plugininterfaceslib.interfaces;

/**
 * The outcome of a catalog backend request or of a catalog update step.
 */
public enum EBackendError {
    SUCCESS,
    /** The download thread was interrupted. */
    ABORTED,
    /** The backend could not be reached or the connection broke. */
    NETWORK_ERROR,
    /** The backend answered with an HTTP status other than 200. */
    SERVER_ERROR,
    /** The backend's answer is not a valid manifest document. */
    INVALID_RESPONSE,
    FAILED_TO_CACHE,
    CORRUPT_BUNDLE,
    UNSPECIFIED_ERROR
}

package com.solrelio.plugininterfaceslib.interfaces;

/**
 * A mode a manifest lists under "modes". A manifest without modes has None.
 */
public enum EAppMode {
    None;

    /**
     * Takes the name in any case; an unknown name is None.
     */
    public static EAppMode fromString(String mode) {
        for (EAppMode value : values()) {
            if (value.name().equalsIgnoreCase(mode != null ? mode.trim() : null)) {
                return value;
            }
        }
        return None;
    }
}

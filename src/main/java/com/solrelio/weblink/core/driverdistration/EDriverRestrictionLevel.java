package com.solrelio.weblink.core.driverdistration;

/**
 * How much the driver may be shown, in rising order; the ordinal is the level's number.
 */
public enum EDriverRestrictionLevel {
    DRL_NONE,
    DRL_MINOR,
    DRL_FULL;

    /**
     * Takes what toString gives (the name), in any case. An unknown or missing level is DRL_NONE,
     * so an app with a bad level is allowed only while nothing is restricted.
     */
    public static EDriverRestrictionLevel fromString(String level) {
        for (EDriverRestrictionLevel value : values()) {
            if (value.name().equalsIgnoreCase(level != null ? level.trim() : null)) {
                return value;
            }
        }
        return DRL_NONE;
    }
}

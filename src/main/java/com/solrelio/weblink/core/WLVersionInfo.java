package com.solrelio.weblink.core;

/**
 * Contains the current WebLink version build info.
 * The VERSION field has the form: Major.Minor.Revision.Build
 */
public class WLVersionInfo {
    public static String BUILD_DATE = "2021-09-30T15:29:13.985084+00:00";
    public static String VERSION_MAJOR = "2";
    public static String VERSION_MINOR = "9";
    public static String REVISION = "0";
    public static String BUILD = "13";
    public static String VERSION = VERSION_MAJOR + "." + VERSION_MINOR + "." + REVISION + "." + BUILD;
}

package com.solrelio.wlhostappjvc;

/**
 * Automatic generated/aggregated BuildConfig values
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.solrelio.wlhostappjvc";

  public static final String BUILD_TYPE = "release";

  public static final String FlavorMultilaser = "Multilaser";

  public static final String FlavorAbalta = "Abalta";

  public static final String FlavorJVC = "JVC";

  public static final String FlavorKenwood = "Kenwood";

  // Field from the Project configuration
  public static final boolean hasClientKeyboard = true;

  public static final String FLAVOR = "JVC";

  public static final int VERSION_CODE = 2429213;

  public static final String VERSION_NAME = "2.9.2.13";

  public static final boolean DEBUG = false;
}

package com.solrelio.wlhostlib;

/**
 * The host keeps one; no job asks anything of it yet.
 */
public class WLGeoManager {
}

/*
 * Holds the name prefixes that a scanned Bluetooth device name must start with to be accepted as a
 * Physilog.
 */
package com.obvolor.lib.physilog;

public class LibKeysAndIds {

    // Physilogs available types
    public static final String BLEPHYSILOGSPREFIX_PHY5 = "PHY5";
    public static final String BLEPHYSILOGSPREFIX_POMUP = "POMUP";
    public static final String BLEPHYSILOGSPREFIX_P5MAG_EXT = "P5MAG_EXT";
    public static final String BLEPHYSILOGSPREFIX_P5MAG_GPS_EXT = "P5MAG_GPS_EXT";

}

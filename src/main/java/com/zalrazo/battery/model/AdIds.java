/*
 * Holds ad placement identifiers as public string constants, one for each screen or slot where an
 * ad is shown, such as the lock screen, home, optimize, power and insert screens; the class has no
 * state or logic.
 */
package com.zalrazo.battery.model;

public class AdIds {
    public static final String FB_LOCK_SCREEN_ID = "YOUR_FB_LOCK_SCREEN_PLACEMENT_ID";
    public static final String GOOGLE_LOCK_SCREEN_ID = "YOUR_ADMOB_LOCK_SCREEN_AD_UNIT_ID";
    public static final String FB_HOME_ID = "YOUR_FB_HOME_PLACEMENT_ID";
    public static final String FB_OPTIMIZE_ID = "YOUR_FB_OPTIMIZE_PLACEMENT_ID";
    public static final String FB_LOCK_SCREEN_ID_MYSELF = "YOUR_FB_LOCK_SCREEN_OWN_PLACEMENT_ID";
    public static final String FB_POCK_ID = "YOUR_FB_POCK_PLACEMENT_ID";
    public static final String FB_POWER_ID = "YOUR_FB_POWER_PLACEMENT_ID";
    public static final String FB_INSERT_SCREEN_ID = "YOUR_FB_INSERT_SCREEN_PLACEMENT_ID";
}

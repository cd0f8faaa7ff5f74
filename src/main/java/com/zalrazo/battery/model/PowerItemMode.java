package com.zalrazo.battery.model;

/**
 * One card of the power tab. TYPE picks the card's text, icon and target.
 */
public class PowerItemMode {
    public enum ItemType {
        AUTOSTART,
        POWER,
        LOCKSCREEN
    }

    public ItemType TYPE;

    public PowerItemMode(ItemType type) {
        TYPE = type;
    }
}

package com.zalrazo.battery.model;

import android.content.ContentValues;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of the powermode table. Every setting is text: screenLight is "auto" or a percentage
 * without "%", screenSleepTime whole seconds, and the switches "true" or "false". Modes the user
 * adds have type "customer".
 */
public class PowerMode implements Serializable {
    public String modelName;
    public String screenLight;
    public String screenSleepTime;
    public String switchShock;
    public String switchWifi;
    public String switchBluetooth;
    public String switchTouchFeedback;
    public String type;
    private int _id;
    private boolean selected;

    public PowerMode() {
    }

    public PowerMode(String modelName, String screenLight, String screenSleepTime, String switchShock,
                     String switchWifi, String switchBluetooth, String switchTouchFeedback, String type) {
        this.modelName = modelName;
        this.screenLight = screenLight;
        this.screenSleepTime = screenSleepTime;
        this.switchShock = switchShock;
        this.switchWifi = switchWifi;
        this.switchBluetooth = switchBluetooth;
        this.switchTouchFeedback = switchTouchFeedback;
        this.type = type;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The powermode columns, without _id, so an insert gets a new id and an update keeps the old
     * one. selected is stored as "true" or "false".
     */
    public static ContentValues generationContentValue(PowerMode mode) {
        ContentValues values = new ContentValues();
        values.put("modelname", mode.modelName);
        values.put("light", mode.screenLight);
        values.put("leeptime", mode.screenSleepTime);
        values.put("shock", mode.switchShock);
        values.put("wifi", mode.switchWifi);
        values.put("bluetooth", mode.switchBluetooth);
        values.put("feedback", mode.switchTouchFeedback);
        values.put("selected", String.valueOf(mode.selected));
        values.put("type", mode.type);
        return values;
    }

    /**
     * The three built-in modes in the order PowerModeAdapter gives their summaries: general saving,
     * sleep, prolonged standby. None is selected.
     */
    public static List<ContentValues> getDefaultModes() {
        List<ContentValues> modes = new ArrayList<>();
        modes.add(generationContentValue(new PowerMode("General Saving", "50", "60",
                "true", "true", "false", "false", "default")));
        modes.add(generationContentValue(new PowerMode("Sleep Mode", "10", "15",
                "false", "false", "false", "false", "default")));
        modes.add(generationContentValue(new PowerMode("Prolong Standby", "20", "30",
                "false", "true", "false", "false", "default")));
        return modes;
    }
}

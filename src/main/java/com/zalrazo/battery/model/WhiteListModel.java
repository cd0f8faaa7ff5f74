package com.zalrazo.battery.model;

import android.content.ContentValues;

/**
 * A row of the white_list table: an app left alone by the optimizer.
 */
public class WhiteListModel {
    public int _id;
    public String app_name;
    public String app_pkg_name;

    /**
     * Without _id, so each insert gets a new one.
     */
    public static ContentValues generationContentValue(WhiteListModel model) {
        ContentValues values = new ContentValues();
        values.put("app_name", model.app_name);
        values.put("app_pkg_name", model.app_pkg_name);
        return values;
    }
}

/*
 * Names the columns of local_data and builds the CREATE TABLE statement that makes them. Code that
 * reads or writes rows can use these same constants, so the schema and the queries share one
 * spelling.
 */
package com.welsalor.ad.uts.db;

/**
 * The local_data table: ad events kept while they cannot be sent, one row per event_id.
 */
public class LocalDataTable {
    /**
     * The value of each constant is the column name itself, so changing one changes the schema
     * that getSql builds.
     */
    public static final String FIELD_EVENT_ID = "event_id";
    public static final String FIELD_USER_ID = "user_id";
    public static final String FIELD_CHANNEL = "channel";
    public static final String FIELD_ANDROID = "android";
    public static final String FIELD_PID = "pid";
    public static final String FIELD_V_CODE = "v_code";
    public static final String FIELD_TIME = "time";
    public static final String FIELD_AD_SOURCE = "ad_source";
    public static final String FIELD_AD_POSTION = "ad_postion";
    public static final String FIELD_AD_ID = "ad_id";
    public static final String FIELD_AD_TYPE = "ad_type";
    public static final String FIELD_AD_EVENT = "ad_event";
    public static final String FIELD_AD_TIME = "ad_time";

    /**
     * Only returns the statement and does not run it. _id is an autoincrementing key, time and
     * ad_time are INTEGER columns, and every other column is TEXT. The result begins "CREATE TABLE
     * local_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id TEXT, user_id TEXT, ...".
     */
    public static String getSql() {
        return "CREATE TABLE local_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + FIELD_EVENT_ID + " TEXT, "
                + FIELD_USER_ID + " TEXT, "
                + FIELD_CHANNEL + " TEXT, "
                + FIELD_ANDROID + " TEXT, "
                + FIELD_PID + " TEXT, "
                + FIELD_V_CODE + " TEXT, "
                + FIELD_TIME + " INTEGER, "
                + FIELD_AD_SOURCE + " TEXT, "
                + FIELD_AD_POSTION + " TEXT, "
                + FIELD_AD_ID + " TEXT, "
                + FIELD_AD_TYPE + " TEXT, "
                + FIELD_AD_EVENT + " TEXT, "
                + FIELD_AD_TIME + " INTEGER)";
    }
}

/*
 * Shares one preferences file, LOG_COONFIG, across the process through a lazily built singleton.
 * Each value's runtime type chooses which typed getter or setter is used. Every put commits at
 * once.
 */
package com.zalrazo.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    /**
     * Static, so the first context passed to getInstance sets the file for the whole process;
     * later contexts are ignored.
     */
    private static SharedPreferences preferences;
    /**
     * One editor is reused by every put.
     */
    private static SharedPreferences.Editor editor;

    private static PrefsHelper instance;

    /**
     * The type of defaultValue picks the getter. For an Integer default the caller's value is the
     * fallback. A default of any other type leaves the result null.
     */
    public Object get(String key, Object defaultValue) {
        Object result = null;
        if (defaultValue instanceof String) {
            result = preferences.getString(key, "");
        }
        if (defaultValue instanceof Boolean) {
            result = preferences.getBoolean(key, true);
        }
        if (defaultValue instanceof Long) {
            result = preferences.getLong(key, 0);
        }
        if (defaultValue instanceof Float) {
            result = preferences.getFloat(key, -1);
        }
        if (defaultValue instanceof Integer) {
            result = preferences.getInt(key, Integer.parseInt(defaultValue.toString()));
        }
        return result;
    }

    public static PrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsHelper();
        }
        if (preferences == null) {
            preferences = context.getSharedPreferences("LOG_COONFIG", Context.MODE_PRIVATE);
        }
        if (editor == null) {
            editor = preferences.edit();
        }
        return instance;
    }

    /**
     * Values of types other than String, Boolean, Long, Float and Integer are not written, but
     * commit still runs. The instance is returned so calls can be chained.
     */
    public PrefsHelper put(String key, Object value) {
        if (value instanceof String) {
            editor.putString(key, value.toString());
        }

        if (value instanceof Boolean) {
            editor.putBoolean(key, Boolean.valueOf(value.toString()));
        }

        if (value instanceof Long) {
            editor.putLong(key, Long.valueOf(value.toString()));
        }

        if (value instanceof Float) {
            editor.putFloat(key, Float.valueOf(value.toString()));
        }

        if (value instanceof Integer)

        {
            editor.putInt(key, Integer.valueOf(value.toString()));
        }
        // commit writes to disk synchronously on the calling thread before put returns.
        editor.commit();
        return instance;
    }
}

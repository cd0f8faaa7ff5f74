/*
 * Reads key and id pairs from JSON with Gson, either one object or a list of them; the key
 * constants give the key string for each screen slot.
 */
package com.zalrazo.battery.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class FbIdModel {
    public static final String LOCK_SCREEN_KEY = "LockScreen";
    public static final String HOME_KEY = "Home";
    public static final String OPTIMIZE_KEY = "Optimize";
    public static final String INSERT_KEY = "InsertScreen";
    public static final String POCK_KEY = "Pock";
    public static final String POWER_KEY = "Power";

    public String key;
    public String id;

    public static FbIdModel fromJson(String json) {
        Gson gson = new Gson();

        return gson.fromJson(json, FbIdModel.class);
    }

    public static List<FbIdModel> fromJsonToList(String json) {
        // An anonymous TypeToken subclass keeps the element type List<FbIdModel>, which erasure
        // would otherwise lose, so Gson builds FbIdModel items rather than maps.
        Type type = new TypeToken<List<FbIdModel>>(){}.getType();
        Gson gson = new Gson();

        return(gson.fromJson(json,type));
    }
}

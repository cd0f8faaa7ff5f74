package com.zalrazo.battery.util;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivityFinder {
    /**
     * Returns a list with the activities recorded by the process.
     * @param application the application
     * @return a list with the activities, or null if they can't be read
     */
    public static List<Activity> getActivities(Application application) {
        List<Activity> activities = new ArrayList<Activity>();
        try {
            Field mLoadedApkField = Application.class.getDeclaredField("mLoadedApk");
            mLoadedApkField.setAccessible(true);

            Object mLoadedApk = mLoadedApkField.get(application);
            Field mActivityThreadField = mLoadedApk.getClass().getDeclaredField("mActivityThread");

            mActivityThreadField.setAccessible(true);
            Object mActivityThread = mActivityThreadField.get(mLoadedApk);
            Field mActivitiesField = mActivityThread.getClass().getDeclaredField("mActivities");
            mActivitiesField.setAccessible(true);
            Object mActivities = mActivitiesField.get(mActivityThread);
            if(mActivities instanceof Map) {

                Map<Object,Object> mActivitiesMap = (Map<Object,Object>)mActivities;

                for(Map.Entry<Object,Object> e : mActivitiesMap.entrySet()) {

                    Object record = e.getValue();

                    Field activityField = record.getClass().getDeclaredField("activity");

                    activityField.setAccessible(true);

                    Activity a = (Activity) activityField.get(record);

                    activities.add(a);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            activities = null;
        }
        return activities;
    }

    /**
     * Finds an activity inside the current process with the given class name
     * @param application the application.
     * @param activityClassName used to check if the two classes are equals
     * @return null if the activity can't be found, the activity is found.
     */
    public static Activity findActivity(Application application, String activityClassName) {
        // A null or empty name returns null without any reflection work.
        if(TextUtils.isEmpty(activityClassName)) {
            return null;
        }

        List<Activity> activities = getActivities(application);
        // null means the records could not be read. It is treated the same as "not found".
        if (activities == null) {
            return null;
        }
        //Iterates over the activities and check is the activity is inside the process.
        for(Activity a : activities) {
            // Matches the exact runtime class name, so a subclass instance does not match its
            // parent's name.
            if(activityClassName.equals(a.getClass().getName())) {
                return a;
            }
        }

        return null;
    }
}

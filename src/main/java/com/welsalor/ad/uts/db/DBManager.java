/*
 * Process-wide singleton that stores SendInfo events in the local_data table and reads them back
 * through one shared SQLiteDatabase handle. Every public data method takes the handle from
 * getWritableDatabase or getReadableDatabase, which raise an open counter, and ends with
 * closeDatabase, which lowers it and closes the handle when it reaches zero. insertInfo first
 * tries updateInfo keyed on event_id and inserts only when no row matched, so an event already
 * stored is overwritten rather than duplicated. queryInfos turns every stored row back into a
 * SendInfo.
 */
package com.welsalor.ad.uts.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welsalor.ad.uts.UtsApi;
import com.welsalor.ad.uts.model.SendInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DBManager {

    /**
     * Read during class initialization, because sManager is built there, so UtsApi must already
     * hold a context before DBManager is first touched.
     */
    private Context context = UtsApi.getContext();
    private static DBManager sManager = new DBManager();
    /**
     * Counts callers currently holding mDatabase; the handle is opened when the count goes from 0
     * to 1 and closed when it returns to 0.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    private SQLiteDatabase mDatabase;
    private DBHelper mHelper;

    private DBManager() {
        // The anonymous subclass supplies only the local_data table's statement, and constructing
        // it creates the database file at once through DBHelper's constructor.
        mHelper = new DBHelper(context) {
            @Override
            public List<String> getCreateSql() {
                List<String> list = new ArrayList<>();
                list.add(LocalDataTable.getSql());
                return list;
            }
        };
    }

    public static DBManager getInstance() {
        return sManager;
    }

    public void insertInfo(SendInfo data) {
        // A positive count of updated rows means a row with this event_id already existed and now
        // holds the new values, so no insert follows.
        long index = updateInfo(data);
        Log.e("tag", "index...." + index);
        if (index > 0) {
            return;
        }
        Log.e("tag", "insertInfo.....");
        // updateInfo has already released its handle, so this opens it again (counter back to 1)
        // and closeDatabase below releases it.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(LocalDataTable.FIELD_EVENT_ID, data.getEvent_id());
        values.put(LocalDataTable.FIELD_USER_ID, data.getUser_id());
        values.put(LocalDataTable.FIELD_CHANNEL, data.getChannel());
        values.put(LocalDataTable.FIELD_ANDROID, data.getAndroid());
        values.put(LocalDataTable.FIELD_PID, data.getPid());
        values.put(LocalDataTable.FIELD_V_CODE, data.getV_code());
        values.put(LocalDataTable.FIELD_TIME, data.getTime());
        values.put(LocalDataTable.FIELD_AD_SOURCE, data.getAd_source());
        values.put(LocalDataTable.FIELD_AD_POSTION, data.getAd_postion());
        values.put(LocalDataTable.FIELD_AD_ID, data.getAd_id());
        values.put(LocalDataTable.FIELD_AD_TYPE, data.getAd_type());
        values.put(LocalDataTable.FIELD_AD_EVENT, data.getAd_event());
        values.put(LocalDataTable.FIELD_AD_TIME, data.getAd_time());
        db.insert("local_data", null, values);
        closeDatabase();
    }

    /**
     * Overwrites all thirteen fields of each row whose event_id equals the info's event_id and
     * returns how many rows changed; 0 means no stored row had that id.
     */
    public long updateInfo(SendInfo info) {
        Log.e("tag", "updateInfo.......");
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(LocalDataTable.FIELD_EVENT_ID, info.getEvent_id());
        values.put(LocalDataTable.FIELD_USER_ID, info.getUser_id());
        values.put(LocalDataTable.FIELD_CHANNEL, info.getChannel());
        values.put(LocalDataTable.FIELD_ANDROID, info.getAndroid());
        values.put(LocalDataTable.FIELD_PID, info.getPid());
        values.put(LocalDataTable.FIELD_V_CODE, info.getV_code());
        values.put(LocalDataTable.FIELD_TIME, info.getTime());
        values.put(LocalDataTable.FIELD_AD_SOURCE, info.getAd_source());
        values.put(LocalDataTable.FIELD_AD_POSTION, info.getAd_postion());
        values.put(LocalDataTable.FIELD_AD_ID, info.getAd_id());
        values.put(LocalDataTable.FIELD_AD_TYPE, info.getAd_type());
        values.put(LocalDataTable.FIELD_AD_EVENT, info.getAd_event());
        values.put(LocalDataTable.FIELD_AD_TIME, info.getAd_time());
        long index = db.update("local_data", values, LocalDataTable.FIELD_EVENT_ID + "=?", new String[]{info.getEvent_id()});
        closeDatabase();
        return index;
    }

    /**
     * Removes the row with this event_id; when none matches, nothing changes.
     */
    public void deletInfo(SendInfo info) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("local_data", LocalDataTable.FIELD_EVENT_ID + "=?", new String[]{info.getEvent_id()});
        closeDatabase();
    }

    /**
     * Returns every stored row as a new SendInfo, in the order the unfiltered query yields them;
     * an empty table gives an empty list.
     */
    public List<SendInfo> queryInfos() {
        SQLiteDatabase db = getReadableDatabase();
        List<SendInfo> list = new ArrayList<>();
        Cursor query = db.query("local_data", null, null, null, null, null, null);
        // moveToFirst is false on an empty result, which skips the loop instead of reading a row
        // that isn't there.
        if (query.moveToFirst()) {
            do {
                String user_id = query.getString(query.getColumnIndex(LocalDataTable.FIELD_USER_ID));
                String channel = query.getString(query.getColumnIndex(LocalDataTable.FIELD_CHANNEL));
                String android = query.getString(query.getColumnIndex(LocalDataTable.FIELD_ANDROID));
                String pid = query.getString(query.getColumnIndex(LocalDataTable.FIELD_PID));
                String v_code = query.getString(query.getColumnIndex(LocalDataTable.FIELD_V_CODE));
                // time and ad_time are read as longs to match the long fields; every other column
                // comes back as a string.
                long time = query.getLong(query.getColumnIndex(LocalDataTable.FIELD_TIME));
                String event_id = query.getString(query.getColumnIndex(LocalDataTable.FIELD_EVENT_ID));
                String ad_source = query.getString(query.getColumnIndex(LocalDataTable.FIELD_AD_SOURCE));
                String ad_postion = query.getString(query.getColumnIndex(LocalDataTable.FIELD_AD_POSTION));
                String ad_id = query.getString(query.getColumnIndex(LocalDataTable.FIELD_AD_ID));
                String ad_type = query.getString(query.getColumnIndex(LocalDataTable.FIELD_AD_TYPE));
                String ad_event = query.getString(query.getColumnIndex(LocalDataTable.FIELD_AD_EVENT));
                long ad_time = query.getLong(query.getColumnIndex(LocalDataTable.FIELD_AD_TIME));
                // Uses the thirteen-argument constructor so the stored event_id, time and device
                // fields are kept rather than regenerated as the short constructor would.
                SendInfo localData = new SendInfo(user_id, channel, android, pid, v_code, time, event_id,
                        ad_source, ad_postion, ad_id, ad_type, ad_event, ad_time);
                list.add(localData);
            } while (query.moveToNext());
        }
        query.close();
        closeDatabase();
        return list;
    }

    /**
     * synchronized together with the counter makes only the first of overlapping callers open the
     * helper's database, while later callers share that same handle.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (mOpenCounter.incrementAndGet() == 1) {
            mDatabase = mHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Shares the counter with getWritableDatabase, so whichever kind of handle is already open is
     * the one returned here.
     */
    public synchronized SQLiteDatabase getReadableDatabase() {
        if (mOpenCounter.incrementAndGet() == 1) {
            mDatabase = mHelper.getReadableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        // Each open must be matched by exactly one call here; closing only at zero keeps a handle
        // another caller still uses from being closed under it.
        if (mOpenCounter.decrementAndGet() == 0) {
            mDatabase.close();
        }
    }

}

/*
 * Stores and looks up apps in the white_list table by package name, using the shared connection
 * from PowerModeDbHelper. Inserts, deletes and isWhitelisted run synchronously on the calling
 * thread. getAll wraps its query in an RxJava Flowable that reads on the io scheduler and delivers
 * one list, then completion, on the scheduler built from SchedulerConfig.defaultConfig.
 */
package com.zalrazo.battery.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

import com.zalrazo.battery.net.SchedulerConfig;
import com.zalrazo.battery.net.SchedulerPlugins;
import com.zalrazo.battery.model.WhiteListModel;

import java.util.ArrayList;
import java.util.List;

public class WhiteListDao {
    private SQLiteDatabase database = null;

    public WhiteListDao(Context context) {
        database = PowerModeDbHelper.getDatabase(context);
    }

    public void insertAll(List<WhiteListModel> models) {
        // One insert per model with no check for an existing package, so a package listed again
        // gets a second row; an empty list writes nothing.
        for (WhiteListModel model : models) {
            ContentValues values = WhiteListModel.generationContentValue(model);
            database.insert("white_list", null, values);
        }
    }

    public boolean isWhitelisted(String pakName) {
        String sql = "SELECT * FROM white_list WHERE app_pkg_name=?";
        // The package name is bound as a parameter rather than concatenated into the SQL.
        String[] params = new String[]{pakName};
        Cursor cursor = database.rawQuery(sql, params);
        // Any matching row counts, so a package stored twice is still listed.
        boolean listed = cursor.getCount() > 0;
        cursor.close();
        return listed;
    }

    public void delete(WhiteListModel model) {
        String whereClause = "app_pkg_name=?";
        String whereArgs[] = {model.app_pkg_name};
        // Removes every row with this package name, so duplicates go together; the model's _id is
        // ignored.
        database.delete("white_list", whereClause, whereArgs);
    }

    public Flowable<List<WhiteListModel>> getAll() {
        // The query runs only on subscription, once per subscriber.
        return Flowable.create(new FlowableOnSubscribe<List<WhiteListModel>>() {
            @Override
            public void subscribe(FlowableEmitter<List<WhiteListModel>> emitter) {
                List<WhiteListModel> list = new ArrayList<>();
                Cursor cursor = database.rawQuery("SELECT * FROM white_list", null);
                // An empty table leaves the cursor after the last row, so an empty list is
                // emitted.
                cursor.moveToFirst();
                WhiteListModel model = null;
                while (!cursor.isAfterLast()) {
                    int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    String app_name = cursor.getString(cursor.getColumnIndexOrThrow("app_name"));
                    String app_pkg_name = cursor.getString(cursor.getColumnIndexOrThrow("app_pkg_name"));
                    model = new WhiteListModel();
                    model._id = _id;
                    model.app_name = app_name;
                    model.app_pkg_name = app_pkg_name;
                    list.add(model);
                    cursor.moveToNext();
                }
                cursor.close();
                // All rows are collected first, so the subscriber gets one complete list and then
                // onComplete.
                emitter.onNext(list);
                emitter.onComplete();
            }
        }, io.reactivex.BackpressureStrategy.ERROR)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(SchedulerPlugins.initScheduler(SchedulerConfig.defaultConfig));
    }
}

/*
 * Base SQLite helper that opens a fixed database and builds its schema on first creation, running
 * the statements a subclass returns from getCreateSql in list order.
 */
package com.welsalor.ad.uts.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public abstract class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "statistics";
    private static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Opening and closing at once makes onCreate run during construction, so the tables exist
        // before any caller uses the database.
        getWritableDatabase().close();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        List<String> createSql = getCreateSql();
        for (String sql : createSql) {
            sqLiteDatabase.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    public abstract List<String> getCreateSql();
}

/*
 * Creates and versions the SQLite file holding the power modes and the white list, and gives every
 * caller of getDatabase one shared writable connection. onCreate builds both tables and seeds the
 * default modes. A version change in either direction drops both tables and builds them again.
 */
package com.zalrazo.battery.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrazo.battery.model.PowerMode;

public class PowerModeDbHelper extends SQLiteOpenHelper {
    /**
     * Static, so one connection is shared by every DAO in the process.
     */
    private static SQLiteDatabase database;

    public PowerModeDbHelper(Context context) {
        // Version 1; changing this number runs onUpgrade or onDowngrade on the next open.
        super(context, "kingomode.db", null, 1);
    }

    public static SQLiteDatabase getDatabase(Context context) {
        // A closed connection is replaced with a fresh one on the next call.
        if (database == null || !database.isOpen()) {
            database = new PowerModeDbHelper(context).getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建表 
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("CREATE TABLE powermode (_id INTEGER PRIMARY KEY,");
        sBuilder.append("modelname TEXT,");
        sBuilder.append("light TEXT,");
        sBuilder.append("leeptime TEXT,");
        sBuilder.append("shock TEXT,");
        sBuilder.append("wifi TEXT,");
        sBuilder.append("bluetooth TEXT,");
        sBuilder.append("feedback TEXT,");
        sBuilder.append("selected TEXT,");
        sBuilder.append("type TEXT )");

        db.execSQL(sBuilder.toString());

        //白名单
        sBuilder = new StringBuilder();
        sBuilder.append("CREATE TABLE white_list (_id INTEGER PRIMARY KEY,");
        sBuilder.append("app_name TEXT,");
        sBuilder.append("app_pkg_name TEXT )");

        db.execSQL(sBuilder.toString());

        //插入默认数据
        com.annimon.stream.Stream.of(PowerMode.getDefaultModes()).forEach((ContentValues values) -> {
            // Each seed row from PowerMode.getDefaultModes arrives as ready column values. It goes
            // in through the db handed to onCreate, because getDatabase has not yet stored a
            // connection while this runs.
            db.insert("powermode", null, values);
        });
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping both tables discards every stored mode, including user-added ones, and the
        // safe list; onCreate makes them again.
        db.execSQL("DROP TABLE IF EXISTS powermode");
        db.execSQL("DROP TABLE IF EXISTS white_list");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades take the same drop-and-recreate path as upgrades.
        onUpgrade(db, oldVersion, newVersion);
    }
}

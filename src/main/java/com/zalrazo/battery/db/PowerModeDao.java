/*
 * Reads and writes rows of the powermode table through the shared connection from
 * PowerModeDbHelper. Writes turn a PowerMode into column values with
 * PowerMode.generationContentValue and match rows by _id. getAll rebuilds each PowerMode from the
 * cursor by column name, adding the row id and the selected flag, which is stored as text.
 */
package com.zalrazo.battery.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrazo.battery.model.PowerMode;

import java.util.ArrayList;

public class PowerModeDao {
    private SQLiteDatabase database = null;

    public PowerModeDao(Context context) {
        database = PowerModeDbHelper.getDatabase(context);
    }

    /*
        Insert a PowerMode into the powermode table
     */
    public boolean insert(PowerMode mode) {
        ContentValues values = PowerMode.generationContentValue(mode);
        long newRowId = database.insert("powermode", null, values);
        // SQLiteDatabase.insert returns -1 on failure, so false means no row was added.
        return newRowId != -1 ? true : false;
    }

    public boolean delete(int objectId) {
        String whereClause = "_id=?";
        String whereArgs[] = {Integer.toString(objectId)};
        int r = database.delete("powermode", whereClause, whereArgs);
        // delete returns the number of rows removed, so true means the id matched a row.
        return r > 0 ? true : false;
    }

    public boolean update(PowerMode mode, int objectId) {
        ContentValues values = PowerMode.generationContentValue(mode);
        String whereClause = "_id=?";
        String[] whereArgs = {Integer.toString(objectId)};
        // True when a row with this _id was rewritten; false when no row matched.
        return database.update("powermode", values, whereClause, whereArgs) > 0;
    }

    public ArrayList<PowerMode> getAll() {
        ArrayList models = new ArrayList<PowerMode>();
        Cursor cursor = database.rawQuery("select * from powermode", null);
        // On an empty result the cursor is already after the last row, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();
        PowerMode mode = null;
        while (!cursor.isAfterLast()) {
            int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            String modelName = cursor.getString(cursor.getColumnIndexOrThrow("modelname"));
            // Column names must match those created in PowerModeDbHelper.onCreate, including
            // "leeptime"; getColumnIndexOrThrow throws for a missing one.
            String sleepTime = cursor.getString(cursor.getColumnIndexOrThrow("leeptime"));
            String light = cursor.getString(cursor.getColumnIndexOrThrow("light"));
            String bluetooth = cursor.getString(cursor.getColumnIndexOrThrow("bluetooth"));
            String shock = cursor.getString(cursor.getColumnIndexOrThrow("shock"));
            String feedback = cursor.getString(cursor.getColumnIndexOrThrow("feedback"));
            String wifi = cursor.getString(cursor.getColumnIndexOrThrow("wifi"));
            String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
            String selected = cursor.getString(cursor.getColumnIndexOrThrow("selected"));

            // Arguments follow the constructor's order, which differs from the read order: light
            // comes before the sleep time.
            mode = new PowerMode(modelName, light, sleepTime, shock, wifi, bluetooth, feedback, type);

            // Only the exact text "true" marks the mode as selected.
            mode.setSelected(selected.equals("true") ? true : false);
            mode.set_id(_id);
            models.add(mode);
            cursor.moveToNext();
        }
        cursor.close();
        return models;
    }
}

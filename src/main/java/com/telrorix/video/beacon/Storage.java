package com.telrorix.video.beacon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;

/**
 * The keys the JavaScript side keeps in React Native's AsyncStorage (its SQLite database "RKStorage",
 * table "catalystLocalStorage"): the API realm and key, and the auth and refresh tokens.
 */
public class Storage {
    private static final String DATABASE = "RKStorage";
    private static final String TABLE = "catalystLocalStorage";

    private final Context context;

    public Storage(Context context) {
        this.context = context;
    }

    /**
     * @return the stored value of each key; a {@link BeaconException} when one of them is not stored.
     */
    public Observable<Map<String, String>> getKeys(List<String> keys) {
        return Observable.fromCallable(() -> {
            Map<String, String> values = new HashMap<>();
            try (SQLiteDatabase db = open()) {
                for (String key : keys) {
                    try (Cursor cursor = db.query(TABLE, new String[]{"value"}, "key = ?", new String[]{key},
                            null, null, null)) {
                        if (!cursor.moveToFirst()) {
                            throw new BeaconException("Missing " + key);
                        }
                        values.put(key, cursor.getString(0));
                    }
                }
            }
            return values;
        });
    }

    public void setKey(String key, String value) {
        try (SQLiteDatabase db = open()) {
            ContentValues row = new ContentValues();
            row.put("key", key);
            row.put("value", value);
            db.insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private SQLiteDatabase open() {
        File file = context.getDatabasePath(DATABASE);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
        return db;
    }
}

package com.rallaria.linkbell.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * What is known of each SD-card recording played: its thumbnail, whether its video and audio are
 * cached, its length and size. Callers read rows by index, so the column order is fixed: _id, uid,
 * videoName, photoUrl, reserve, videoUrl, audioUrl, videoLength, videoWidth, videoHeight.
 */
public class DevPlayBackDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "devplayback.db";
    private static final int DB_VERSION = 1;
    public static final String TABLE = "playback";

    public DevPlayBackDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, videoName TEXT,"
                + " photoUrl TEXT, reserve TEXT, videoUrl TEXT, audioUrl TEXT, videoLength TEXT, videoWidth TEXT,"
                + " videoHeight TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor query(String uid, String videoName) {
        return getReadableDatabase().query(TABLE, null, "uid=? AND videoName=?", new String[]{uid, videoName}, null, null, null);
    }

    public boolean isExistMessage(String uid, String videoName) {
        try (Cursor c = query(uid, videoName)) {
            return c.getCount() > 0;
        }
    }

    public long insert(ContentValues values) {
        return getWritableDatabase().insert(TABLE, null, values);
    }

    public int updateMessage(ContentValues values, String uid, String videoName) {
        return getWritableDatabase().update(TABLE, values, "uid=? AND videoName=?", new String[]{uid, videoName});
    }
}

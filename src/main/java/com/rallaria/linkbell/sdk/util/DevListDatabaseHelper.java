package com.rallaria.linkbell.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved devices. Callers read rows by column index, so the column order below is fixed:
 * _id, devType, devName, uid, userName, password, notification, lockId, reserve2, msgToken,
 * reserve3, productName, modelName, pairedDevList, subscriptionTime, isVThreeDevice, SupportPtz,
 * SortId.
 */
public class DevListDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "devlist.db";
    private static final int DB_VERSION = 1;
    public static final String TABLE = "devlist";

    public DevListDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, devType INTEGER, devName TEXT,"
                + " uid TEXT, userName TEXT, password TEXT, notification INTEGER, lockId TEXT, reserve2 INTEGER,"
                + " msgToken TEXT, reserve3 INTEGER, productName TEXT, modelName TEXT, pairedDevList TEXT,"
                + " subscriptionTime TEXT, isVThreeDevice INTEGER, SupportPtz INTEGER, SortId INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Every saved device, in the order the user sorted them. */
    public Cursor queryAll() {
        return getReadableDatabase().query(TABLE, null, null, null, null, null, "SortId, _id");
    }

    public Cursor query(String uid) {
        return getReadableDatabase().query(TABLE, null, "uid=?", new String[]{uid}, null, null, null);
    }

    public boolean hasDeviceExisted(String uid) {
        try (Cursor c = query(uid)) {
            return c.getCount() > 0;
        }
    }

    public long insert(ContentValues values) {
        return getWritableDatabase().insert(TABLE, null, values);
    }

    public int update(ContentValues values, String uid) {
        return getWritableDatabase().update(TABLE, values, "uid=?", new String[]{uid});
    }

    public int delete(Context context, String uid) {
        return getWritableDatabase().delete(TABLE, "uid=?", new String[]{uid});
    }
}

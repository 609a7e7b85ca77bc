/*
 * Keeps one row per recording id in the SQLite file tiku.db, with the download status and the
 * local path stored as text. queryByVodId reads a row into a LiveVod, and UpdateVodId writes one.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * 本地数据库：录制件的下载状态
 */
public class DatabaseUtil extends SQLiteOpenHelper {

    public DatabaseUtil(Context context) {
        super(context, "tiku.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE livevod (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * When no row matches, the LiveVod keeps its "" defaults, so a missing row reads the same as
     * an empty one.
     */
    public LiveVod queryByVodId(String vodId) {
        LiveVod bean = new LiveVod();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT status, localPath FROM livevod WHERE vodId = ?", new String[]{vodId});
        if (cursor.moveToFirst()) {
            bean.status = cursor.getString(0);
            bean.localPath = cursor.getString(1);
        }
        cursor.close();
        return bean;
    }

    public void UpdateVodId(LiveVod bean, String vodId) {
        ContentValues values = new ContentValues();
        values.put("vodId", vodId);
        values.put("status", bean.status);
        values.put("localPath", bean.localPath);
        // Because vodId is the primary key, CONFLICT_REPLACE makes this one call both insert a new
        // id and overwrite an existing row.
        getWritableDatabase().insertWithOnConflict("livevod", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}

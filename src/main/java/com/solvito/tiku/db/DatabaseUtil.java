/*
 * Creates tiku.db at schema version 1 with the livevod table on first open, then serves single-row
 * reads and in-place writes keyed by vodId. Neither method inserts, so a row has to exist already
 * before UpdateVodId can change it.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * The app's database tiku.db. Table livevod holds a row for each recording (vodId, status,
 * localPath); the rows are put there when a recording is listed, and the download service reads
 * and updates them.
 */
public class DatabaseUtil extends SQLiteOpenHelper {

    public DatabaseUtil(Context context) {
        super(context, "tiku.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // vodId is the primary key, so each recording has at most one row and a second insert of
        // the same id fails.
        db.execSQL("CREATE TABLE livevod (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // 按vodId查询,没有该行时返回null
    public LiveVod queryByVodId(String vodId) {
        // Columns are requested in the order status, localPath, which getString(0) and
        // getString(1) below rely on.
        Cursor cursor = getReadableDatabase().query("livevod", new String[]{"status", "localPath"},
                "vodId = ?", new String[]{vodId}, null, null, null);
        try {
            // An unknown vodId gives an empty cursor and so null; the primary key rules out a
            // second row.
            if (!cursor.moveToFirst())
                return null;
            LiveVod vod = new LiveVod();
            // Either column may be SQL NULL, which arrives here as a null string.
            vod.status = cursor.getString(0);
            vod.localPath = cursor.getString(1);
            return vod;
        } finally {
            // Closing in finally releases the cursor on the null return and on any exception as
            // well.
            cursor.close();
        }
    }

    // 更新该vodId行的状态和本地路径
    public void UpdateVodId(LiveVod vod, String vodId) {
        ContentValues values = new ContentValues();
        values.put("status", vod.status);
        values.put("localPath", vod.localPath);
        // Both columns are written even when a field is null, storing NULL; a vodId without a row
        // matches nothing, and the returned row count is ignored.
        getWritableDatabase().update("livevod", values, "vodId = ?", new String[]{vodId});
    }
}

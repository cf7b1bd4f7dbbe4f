/*
 * Stand-in for the push SDK's message store. Messages live in the table "message" of the app's
 * database popinfo.db; the push server's delivery inserts a row there and then calls
 * ContentResolver.notifyChange(MESSAGE_URI, null), which the open message list listens to.
 * sent is in milliseconds; read and visible are 0 or 1.
 */
package jp.quavalor.popinfo.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class PopinfoUtils {
    public static final Uri MESSAGE_URI = Uri.parse("content://jp.quavalor.popinfo.sdk/message");
    private static Context helperContext;
    private static SQLiteOpenHelper helper;

    public static synchronized SQLiteDatabase getDatabase(Context context) {
        Context app = context.getApplicationContext();
        if (app != helperContext) {
            if (helper != null) {
                helper.close();
            }
            helperContext = app;
            helper = new SQLiteOpenHelper(app, "popinfo.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, shop TEXT,"
                            + " sent INTEGER, icon TEXT, content_type TEXT, content TEXT, url TEXT,"
                            + " read INTEGER NOT NULL DEFAULT 0, visible INTEGER NOT NULL DEFAULT 1)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    public static Cursor getPopinfoMessageCursor(Context context, boolean visibleOnly) {
        return getDatabase(context).query("message", null, visibleOnly ? "visible != 0" : null, null, null, null,
                "sent DESC, _id DESC");
    }

    public static void updateVisible(Context context, Cursor cursor, boolean[] visible) {
        SQLiteDatabase db = getDatabase(context);
        for (int i = 0; i < visible.length && cursor.moveToPosition(i); i++) {
            ContentValues values = new ContentValues();
            values.put("visible", visible[i] ? 1 : 0);
            db.update("message", values, "_id = ?",
                    new String[]{cursor.getString(cursor.getColumnIndexOrThrow("_id"))});
        }
    }
}

/*
 * Stand-in for the push SDK's screens: the message view is a plain dialog with the message's
 * title and text, the settings are the system's notification settings for the app.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

public class PopinfoUiUtils {
    public static void clearNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static void goToMainActivity(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void showPopinfoSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
    }

    public static void showMessageView(Activity activity, long id) {
        String[] args = {String.valueOf(id)};
        SQLiteDatabase db = PopinfoUtils.getDatabase(activity);
        try (Cursor cursor = db.query("message", new String[]{"title", "content"},
                "_id = ?", args, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return;
            }
            new AlertDialog.Builder(activity).setTitle(cursor.getString(0)).setMessage(cursor.getString(1))
                    .setPositiveButton(android.R.string.ok, null).show();
        }
        ContentValues values = new ContentValues();
        values.put("read", 1);
        db.update("message", values, "_id = ?", args);
        activity.getContentResolver().notifyChange(PopinfoUtils.MESSAGE_URI, null);
    }
}

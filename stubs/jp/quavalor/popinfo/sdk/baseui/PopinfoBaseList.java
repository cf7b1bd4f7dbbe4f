/*
 * Stand-in for the push SDK's base message list: it opens the message store, reports that
 * through onInitialized, and calls onMessageUpdated on the main thread whenever the store
 * announces a change of its messages.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import jp.quavalor.popinfo.sdk.PopinfoUtils;

public abstract class PopinfoBaseList extends Activity {
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            onMessageUpdated();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getContentResolver().registerContentObserver(PopinfoUtils.MESSAGE_URI, false, observer);
        boolean opened = true;
        try {
            PopinfoUtils.getDatabase(this);
        } catch (SQLiteException e) {
            opened = false;
        }
        onInitialized(opened);
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(observer);
        super.onDestroy();
    }

    protected abstract void onInitialized(boolean result);

    protected abstract void onMessageUpdated();
}

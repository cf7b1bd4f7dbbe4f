/*
 * Stand-in for the push SDK's base list adapter: a CursorAdapter over the message store that
 * styles a title bold while its message is unread and gives the sent time relative to now.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.TextView;

public abstract class PopinfoBaseListAdapter extends CursorAdapter {
    public PopinfoBaseListAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    protected void setPopinfoListStyle(Context context, View view, TextView title, Long read) {
        title.setTypeface(Typeface.defaultFromStyle(read == 0 ? Typeface.BOLD : Typeface.NORMAL));
    }

    protected CharSequence getFriendlyTime(Context context, long sent) {
        return DateUtils.getRelativeTimeSpanString(sent, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
    }
}

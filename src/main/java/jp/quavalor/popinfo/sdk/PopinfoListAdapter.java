/*
 * Cursor-backed list adapter for the message rows. It binds the title, a friendly sent time and an
 * optional checkbox. Beside the cursor it keeps mVisible, one boolean per row indexed by cursor
 * position, loaded from the visible column and changed through setItemVisible; the owner reads it
 * back with getItemVisible. The array is rebuilt on construction and on every changeCursor, so
 * pending edits are dropped when the cursor changes.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseListAdapter;

public class PopinfoListAdapter extends PopinfoBaseListAdapter {

    private final static String TITLE = "title";
    private final static String SHOP = "shop";
    private final static String SENT_TIME = "sent";
    private final static String ICON = "icon";
    private final static String CONTENT_TYPE = "content_type";
    private final static String CONTENT = "content";
    private final static String URL = "url";
    private final static String READ = "read";
    private final static String VISIBLE = "visible";

    private LayoutInflater mInflater;
    private boolean mEditEnabled = false;
    private boolean[] mVisible = null;

    public PopinfoListAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mInflater = LayoutInflater.from(context);

        initItemVisible();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The read value goes to setPopinfoListStyle together with the title, so the row's style
        // can depend on whether the message was read.
        Long read = cursor.getLong(cursor.getColumnIndex(READ));

        TextView title = view.findViewById(R.id.popinfo_list_title);
        if (title != null) {
            title.setText(cursor.getString(cursor.getColumnIndex(TITLE)));

            setPopinfoListStyle(context, view, title, read);
        }

        TextView time = view.findViewById(R.id.popinfo_list_time);
        if (time != null) {
            long sent = cursor.getLong(cursor.getColumnIndex(SENT_TIME));

            time.setText(getFriendlyTime(context, sent));
        }

        CheckBox checkbox = view.findViewById(R.id.popinfo_list_visible);
        if (checkbox != null) {


            // The checkbox always shows mVisible for this cursor position, so toggles made through
            // setItemVisible survive a rebind.
            checkbox.setChecked(mVisible[cursor.getPosition()]);
            if (mEditEnabled) {
                checkbox.setVisibility(View.VISIBLE);
            }
            else {
                checkbox.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // In edit mode any recycled view is replaced by a fresh edit-row view, so the base class
        // binds into that layout.
        if (mEditEnabled) {
            convertView = mInflater.inflate(R.layout.popinfo_list_edit_row, parent, false);
        }
        return super.getView(position, convertView, parent);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // newView always uses the plain row layout. Edit rows come only from getView.
        View view = mInflater.inflate(R.layout.popinfo_list_row, parent, false);
        bindView(view, context, cursor);

        return view;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // Rebuilds the flags from the new cursor, so the array length matches that cursor's row
        // count.
        initItemVisible();
    }

    public void setEditEnabled(boolean enabled) {
        mEditEnabled = enabled;
    }

    private void initItemVisible() {
        // The array stays null when there is no cursor or it has no rows. The accessors below then
        // do nothing or return false.
        mVisible = null;

        Cursor cursor = getCursor();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                mVisible = new boolean[cursor.getCount()];
                // The scan moves the cursor, so its position is saved here and restored after the
                // loop.
                int pos = cursor.getPosition();

                cursor.moveToFirst();
                do {
                    // Any non-zero value counts as visible. For example, 0 gives false, while 1 or
                    // 2 gives true.
                    mVisible[cursor.getPosition()] = cursor.getLong(cursor.getColumnIndex(VISIBLE)) != 0;
                } while (cursor.moveToNext());

                cursor.moveToPosition(pos);
            }
        }
    }

    public void setItemVisible(int pos, boolean visible) {
        if (mVisible != null) {
            if (mVisible.length > 0) {
                // Positions at or past the end are ignored instead of throwing.
                if (pos < mVisible.length) {
                    mVisible[pos] = visible;
                }
            }
        }
    }

    public boolean getItemVisible(int pos) {
        if (mVisible != null) {
            if (mVisible.length > 0) {
                if (pos < mVisible.length) {
                    return mVisible[pos];
                }
            }
        }

        // A missing flag reads as not visible.
        return false;
    }
}

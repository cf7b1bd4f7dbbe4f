/*
 * Activity listing stored messages, with two modes on one screen: a view page and an edit page.
 * Each page is built by replacing the content view and wiring its buttons and list clicks again.
 * mEditing records the mode and decides both which cursor is fetched and whether the adapter shows
 * checkboxes. In edit mode taps toggle per-row visibility held in the adapter, and the set button
 * writes those flags back through PopinfoUtils.updateVisible before returning to the view page.
 */
package jp.quavalor.popinfo.sdk;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;

import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseList;

public class PopinfoList extends PopinfoBaseList {

    /**
     * The current message cursor, owned by this activity. It is closed before being replaced in
     * setListAdapter and when the activity is destroyed.
     */
    private Cursor mCursor;
    private ListView mListView;
    private boolean mEditing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onInitialized(boolean result) {
        // The UI is built only once the base class reports initialization, whatever the result.
        // Until then mListView stays null.
        setViewPage();

        PopinfoUiUtils.clearNotification(this);
    }

    @Override
    protected void onMessageUpdated() {
        refreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips refreshing on a resume before setViewPage has run, because there is no adapter yet
        // to receive a cursor.
        if (mListView != null) {
            refreshList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mCursor != null) {
            mCursor.close();
        }
    }

    @Override
    public void onBackPressed() {
        // Back in edit mode drops unsaved checkbox changes and returns to the view page instead of
        // leaving the activity.
        if (mEditing) {
            setViewPage();
        }
        else {
            super.onBackPressed();
        }
    }

    private void refreshList() {
        if (mListView == null) {
            mListView = getPopinfoListView();
        }

        // The flag is true in view mode and false in edit mode, so the two pages query
        // differently. The adapter's changeCursor then rebuilds its visibility flags from the new
        // rows.
        mCursor = PopinfoUtils.getPopinfoMessageCursor(PopinfoList.this, !mEditing);
        ((PopinfoListAdapter) mListView.getAdapter()).changeCursor(mCursor);
    }

    private void setViewPage() {
        // The flag must be cleared before setListAdapter, which reads it to choose the cursor and
        // the adapter mode.
        mEditing = false;

        // setContentView discards the previous page's views, so every listener and the list
        // reference are set again below.
        setContentView(R.layout.popinfo_list);

        ImageButton imgbtnBack = findViewById(R.id.popinfo_imgbtn_back);
        imgbtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopinfoUiUtils.goToMainActivity(PopinfoList.this);
            }
        });

        ImageButton imgbtnEdit = findViewById(R.id.popinfo_imgbtn_edit);
        imgbtnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditPage();
            }
        });

        ImageButton imgbtnSettings = findViewById(R.id.popinfo_imgbtn_settings);
        imgbtnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopinfoUiUtils.showPopinfoSettings(PopinfoList.this);
            }
        });

        // The list is looked up again because the old ListView belonged to the replaced layout.
        mListView = getPopinfoListView();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PopinfoUiUtils.showMessageView(PopinfoList.this, id);
            }
        });

        setListAdapter();
    }

    private void setEditPage() {
        mEditing = true;

        setContentView(R.layout.popinfo_list_edit);

        ImageButton imgbtnBack = findViewById(R.id.popinfo_edit_imgbtn_back);
        imgbtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewPage();
            }
        });

        ImageButton imgbtnSet = findViewById(R.id.popinfo_edit_imgbtn_set);
        imgbtnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopinfoListAdapter adapter = (PopinfoListAdapter) mListView.getAdapter();

                if (adapter.getCount() > 0) {
                    // Flags are copied by row position, which matches cursor position, because
                    // updateVisible receives the same cursor the adapter was built on.
                    boolean[] visible = new boolean[adapter.getCount()];

                    for (int i = 0; i < adapter.getCount(); i++) {
                        visible[i] = adapter.getItemVisible(i);
                    }

                    PopinfoUtils.updateVisible(PopinfoList.this, mCursor, visible);
                }

                setViewPage();
            }
        });

        mListView = getPopinfoListView();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox checkbox = view.findViewById(R.id.popinfo_list_visible);
                if (checkbox != null) {
                    // The adapter records the new state too, because bindView resets each checkbox
                    // from the adapter's flags. A change made only on the checkbox would be lost
                    // on the next rebind.
                    boolean visible = !checkbox.isChecked();

                    checkbox.setChecked(visible);
                    ((PopinfoListAdapter) mListView.getAdapter()).setItemVisible(position, visible);
                }
            }
        });

        setListAdapter();
    }

    private void setListAdapter() {
        // The previous cursor is closed first because a new adapter is built around a freshly
        // fetched one.
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = PopinfoUtils.getPopinfoMessageCursor(PopinfoList.this, !mEditing);

        PopinfoListAdapter adapter = new PopinfoListAdapter(PopinfoList.this, mCursor);
        adapter.setEditEnabled(mEditing);
        mListView.setAdapter(adapter);
    }

    private ListView getPopinfoListView() {
        // Looks up the framework's list and empty ids by name, so both page layouts must contain
        // views with those ids. The empty view shows when the cursor has no rows.
        ListView listView = findViewById(getResources().getIdentifier("list", "id",
                "android"));
        listView.setEmptyView(findViewById(getResources().getIdentifier("empty", "id",
                "android")));

        return listView;
    }
}

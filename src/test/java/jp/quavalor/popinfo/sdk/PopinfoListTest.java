/*
 * Checks the message list activity against messages inserted directly into its database table.
 * deliver also notifies the message URI and idles the looper, as if a push arrived while the list
 * is open. store does neither, which listRefreshesOnResume relies on. Rows are built from the
 * adapter with getView, so the checks read the title typeface, time text and edit checkbox as the
 * activity would draw them.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cylenor.android.JSBridge;
import com.cylenor.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PopinfoListTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fixed once per test so that sent times and the expected "5 minutes ago" share the same base.
     */
    private final long now = System.currentTimeMillis();
    private PopinfoList activity;

    private long store(String title, long minutesAgo, int read, int visible) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("content", title + " text");
        // The sent time is stored in milliseconds, the given number of minutes before now.
        values.put("sent", now - minutesAgo * 60000);
        values.put("read", read);
        values.put("visible", visible);
        // The insert returns the row id, which the list later reports as the item id.
        return PopinfoUtils.getDatabase(context).insert("message", null, values);
    }

    /** Stores a message and announces it, as the push server's delivery does. */
    private long deliver(String title, long minutesAgo, int read, int visible) {
        long id = store(title, minutesAgo, read, visible);
        context.getContentResolver().notifyChange(PopinfoUtils.MESSAGE_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    private ActivityController<PopinfoList> open() {
        ActivityController<PopinfoList> controller = Robolectric.buildActivity(PopinfoList.class).setup();
        activity = controller.get();
        return controller;
    }

    private ListView list() {
        return activity.findViewById(android.R.id.list);
    }

    private View row(int position) {
        // Passing null builds a fresh view on each call, so checks see the adapter's current data.
        return list().getAdapter().getView(position, null, list());
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.popinfo_list_title)).getText().toString());
        }
        return titles;
    }

    private void click(int position) {
        ListAdapter adapter = list().getAdapter();
        // Fires the list's item click listener with the row, position and id, as a tap would.
        list().performItemClick(row(position), position, adapter.getItemId(position));
    }

    @Test
    public void pageControlOpensTheList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((JSBridge) shadowOf((WebView) main.findViewById(com.cylenor.android.R.id.webView))
                .getJavascriptInterface("JSBridge")).showPopinfoList();
        assertEquals(PopinfoList.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void viewPageListsVisibleMessagesNewestFirstAndOpensThem() {
        open();
        // With no messages, the empty view shows.
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
        deliver("old", 60, 1, 1);
        long unread = deliver("new", 5, 0, 1);
        // visible 0 keeps a message off the view page, and the newest sent message comes first.
        deliver("hidden", 1, 0, 0);
        assertEquals(List.of("new", "old"), titles());
        TextView title = row(0).findViewById(R.id.popinfo_list_title);
        // Unread titles are bold and read ones are normal.
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, ((TextView) row(1).findViewById(R.id.popinfo_list_title)).getTypeface().getStyle());
        assertEquals("5 minutes ago", ((TextView) row(0).findViewById(R.id.popinfo_list_time)).getText().toString());

        click(0);
        assertEquals("new", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("new text", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Opening a message shows its title and content in a dialog. After the looper idles, the
        // message is marked read, so its title turns normal while the row keeps its id.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Typeface.NORMAL, ((TextView) row(0).findViewById(R.id.popinfo_list_title)).getTypeface().getStyle());
        assertEquals(unread, list().getAdapter().getItemId(0));
    }

    @Test
    public void editPageTogglesAndSetSavesVisibility() {
        deliver("a", 3, 0, 1);
        deliver("b", 2, 0, 0);
        deliver("c", 1, 0, 1);
        open();
        // Edit mode also lists hidden messages, each with a checkbox showing whether it is
        // visible.
        activity.findViewById(R.id.popinfo_imgbtn_edit).performClick();
        assertEquals(List.of("c", "b", "a"), titles());
        CheckBox box = row(1).findViewById(R.id.popinfo_list_visible);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertFalse(box.isChecked());
        // These clicks toggle b on and a off. Set saves the change, so the view page keeps c and
        // b.
        click(1);
        click(2);
        assertTrue(((CheckBox) row(1).findViewById(R.id.popinfo_list_visible)).isChecked());
        activity.findViewById(R.id.popinfo_edit_imgbtn_set).performClick();
        assertEquals(List.of("c", "b"), titles());
        // After set, the view page's edit button is back.
        assertNotNull(activity.findViewById(R.id.popinfo_imgbtn_edit));
    }

    @Test
    public void editPageBackButtonAndBackKeyDiscardChanges() {
        deliver("a", 1, 0, 1);
        open();
        activity.findViewById(R.id.popinfo_imgbtn_edit).performClick();
        click(0);
        // Both the edit page's back button and the back key drop the toggle and return to the view
        // page without finishing the activity.
        activity.findViewById(R.id.popinfo_edit_imgbtn_back).performClick();
        assertEquals(List.of("a"), titles());

        activity.findViewById(R.id.popinfo_imgbtn_edit).performClick();
        click(0);
        activity.onBackPressed();
        assertEquals(List.of("a"), titles());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void settingsAndBackButtonsLeaveTheList() {
        open();
        // Settings opens the system notification settings for this package.
        activity.findViewById(R.id.popinfo_imgbtn_settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(context.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // The back button starts MainActivity and finishes the list.
        activity.findViewById(R.id.popinfo_imgbtn_back).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listRefreshesOnResume() {
        ActivityController<PopinfoList> controller = open();
        // A message stored while paused, with no change notice, shows up only after resume reloads
        // the list.
        controller.pause();
        store("quiet", 0, 0, 1);
        assertEquals(List.of(), titles());
        controller.resume();
        assertEquals(List.of("quiet"), titles());
    }
}

package com.cylenor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;


import com.cylenor.android.utils.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String url(MainActivity activity, int id) {
        return ((WebView) activity.findViewById(id)).getUrl();
    }

    @Test
    public void launchShowsHeaderAndTutorialOrHome() {
        MainActivity activity = start();
        assertEquals("file:///android_asset/_header.html", url(activity, R.id.webViewHeader));
        assertTrue(url(activity, R.id.webView).startsWith("file:///android_asset/a-1.html?"));
        String agent = ((WebView) activity.findViewById(R.id.webView)).getSettings().getUserAgentString();
        assertTrue(agent, agent.contains("Ver 1.0.19.1968,"));
        assertFalse(activity.isFinishing());

        Common.writeValue(activity, "SETTING_KEY_SHOW_TUTORIAL", "1");
        Common.writeValue(activity, "SETTING_KEY_USER_ID", "u1");
        Common.writeValue(activity, "SETTING_KEY_USER_TOKEN", "t1");
        assertEquals("file:///android_asset/b-1.html?is_debug=0&user=u1&token=t1", url(start(), R.id.webView));
    }

    @Test
    public void rootedDeviceFinishes() {
        ShadowBuild.setTags("test-keys");
        assertTrue(start().isFinishing());
    }
}

/*
 * Checks Common's encrypted preference storage and its cached downloader. Values are written and
 * read through Common, then inspected or altered directly in the preferences file. The download
 * test runs against a LocalServer and counts its requests across five calls.
 */
package com.cylenor.android.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cylenor.android.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences preferences() {
        return context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void writtenValuesReadBackAndAreStoredEncrypted() {
        Common.writeValue(context, Constants.SETTING_KEY_USER_ID, "member-1");
        Common.writeValue(context, Constants.SETTING_KEY_USER_TOKEN, "");
        assertEquals("member-1", Common.readValue(context, Constants.SETTING_KEY_USER_ID));
        assertEquals("", Common.readValue(context, Constants.SETTING_KEY_USER_TOKEN, "default"));
        // The raw stored string must not contain the plaintext.
        assertFalse(preferences().getString(Constants.SETTING_KEY_USER_ID, "").contains("member-1"));
    }

    @Test
    public void valuesKeyHelperDidNotMakeReadAsDefault() {
        Common.writeValue(context, "a", "1");
        char[] tampered = preferences().getString("a", null).toCharArray();
        // Changing one Base64 character makes decryption fail, so the read falls back to the
        // default, just as for a plain or missing value.
        tampered[20] = tampered[20] == 'A' ? 'B' : 'A';
        preferences().edit().putString("plain", "1").putString("tampered", new String(tampered)).commit();
        assertEquals("0", Common.readValue(context, "plain", "0"));
        assertEquals("0", Common.readValue(context, "tampered", "0"));
        assertEquals("0", Common.readValue(context, "missing", "0"));
        // Without a default, a missing key reads as null.
        assertNull(Common.readValue(context, "missing"));
    }

    @Test
    public void cachedDownloadSkipsTheNetworkUntilItsDayIsOver() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();
        AsyncFileDownload.IDownloadCallback callback = new AsyncFileDownload.IDownloadCallback() {
            public void complete(String filepath) {
                results.add(filepath);
            }

            public void failure() {
                results.add("failure");
            }
        };
        try (LocalServer server = new LocalServer(Map.of("/file", "data"))) {
            // flags[i] is the last downloadFile argument. The expected request totals show that
            // true reuses the cached file while its stored date is current, and that each false
            // call downloads again.
            boolean[] flags = {true, true, true, false, false};
            int[] requests = {1, 1, 2, 3, 4};
            for (int i = 0; i < flags.length; i++) {
                // Before the third call, the stored date for file.txt is set far in the past, so
                // that true call finds the cache stale and downloads.
                if (i == 2) {
                    Common.writeValue(activity, "file.txt", "20000101000000");
                }
                Common.downloadFile(activity, server.url("/file"), "file.txt", null, callback, flags[i]);
                int count = i + 1;
                // count is copied because the lambda needs an effectively final value.
                LocalServer.await(() -> results.size() == count);
                assertEquals("call " + i, requests[i], server.requests.get());
            }
        }
        File file = new File(activity.getCacheDir(), "file.txt");
        // All five callbacks reported success with the same cached path.
        assertEquals(List.of(file.getAbsolutePath()), results.stream().distinct().toList());
        assertEquals("data", Files.readString(file.toPath()));
    }
}

package com.cylenor.android.utils;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertFalse(preferences().getString(Constants.SETTING_KEY_USER_ID, "").contains("member-1"));
    }

    @Test
    public void valuesKeyHelperDidNotMakeReadAsDefault() {
        Common.writeValue(context, "a", "1");
        char[] tampered = preferences().getString("a", null).toCharArray();
        tampered[20] = tampered[20] == 'A' ? 'B' : 'A';
        preferences().edit().putString("plain", "1").putString("tampered", new String(tampered)).commit();
        assertEquals("0", Common.readValue(context, "plain", "0"));
        assertEquals("0", Common.readValue(context, "tampered", "0"));
        assertEquals("0", Common.readValue(context, "missing", "0"));
        assertNull(Common.readValue(context, "missing"));
    }
}

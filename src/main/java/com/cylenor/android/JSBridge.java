/*
 * The "JSBridge" object that MainActivity hands to both WebViews: page script calls the
 * activity's navigation, loading, logout and receipt calls through it, reads and writes the
 * settings that only pages set, and opens the message list.
 */
package com.cylenor.android;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.cylenor.android.utils.Common;

import jp.quavalor.popinfo.sdk.PopinfoList;

public class JSBridge {
    private final MainActivity activity;

    public JSBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void showHome() {
        activity.showHome();
    }

    @JavascriptInterface
    public void showMyPage() {
        activity.showMyPage();
    }

    @JavascriptInterface
    public void goBack() {
        activity.goBack();
    }

    @JavascriptInterface
    public void showLoading(String message) {
        activity.runOnUiThread(() -> activity.showLoading(message));
    }

    @JavascriptInterface
    public void hideLoading() {
        activity.runOnUiThread(activity::hideLoading);
    }

    @JavascriptInterface
    public void doLogout() {
        activity.doLogout();
    }

    @JavascriptInterface
    public void openPdf(String url, String user_id, String user_token, String reserve_no) {
        activity.openPdf(url, user_id, user_token, reserve_no);
    }

    @JavascriptInterface
    public void writeValue(String key, String value) {
        Common.writeValue(activity, key, value);
    }

    @JavascriptInterface
    public String readValue(String key) {
        return Common.readValue(activity, key, "");
    }

    @JavascriptInterface
    public void showPopinfoList() {
        activity.startActivity(new Intent(activity, PopinfoList.class));
    }
}

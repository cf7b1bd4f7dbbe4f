/*
 * Stand-in for the push SDK's entry point; its push server can't be had here. start opens the
 * message store (PopinfoUtils) into which the server's messages are delivered.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;

public class Popinfo {
    public static void start(Context context) {
        PopinfoUtils.getDatabase(context);
    }
}

/*
 * Static helpers used across the app: a version string, encrypted string storage in one private
 * SharedPreferences file, a cache-directory lookup, and a download starter built on
 * AsyncFileDownload. Values go through KeyHelper's encrypt before writing and its decrypt after
 * reading, so readValue is meant for entries written by writeValue. downloadFile can keep a
 * one-day expiry per output path, stored through the same encrypted preferences with the path as
 * key, and skip the network while that expiry lies ahead.
 */
package com.cylenor.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cylenor.android.KeyHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Common
 *
 * ・どこでも使いそうな処理をまとめたクラス
 *
 */
public class Common {
    private static String TAG = Common.class.getSimpleName();

    /**
     * AppVersionを取得する.
     */
    public static String getVersion(Context context){
        // Joins versionName and versionCode with a dot. For example, name "1.2" with code 5 gives
        // "1.2.5". If the package lookup throws, the exception is swallowed and the initial values
        // are used.
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        String versionCode = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = packageInfo.versionName;
            versionCode = String.valueOf(packageInfo.versionCode);
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return String.format("%s.%s", versionName, versionCode);
    }

    /**
     * 共有保存に値を書き込む
     *
     * @param Context context
     * @param String  key   キー
     * @param String  value 値
     */
    public static void writeValue(Context context, String key, String value) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        KeyHelper helper = KeyHelper.getInstance(context);
        String encrypted_value = null;
        // If encryption throws, nothing is written and the caller gets no signal.
        try {
            encrypted_value = helper.encrypt(context, value);
        }
        catch (Exception e) {
            return;
        }

        editor.putString(key, encrypted_value);
        // apply queues an asynchronous write, and commit then writes synchronously, so the value
        // is on disk by the time this method returns.
        editor.apply();
        editor.commit();
    }

    /**
     * 共有保存から値を読み込む
     *
     * @param Context context
     * @param String  key   キー
     *
     * @return String
     */
    public static String readValue(Context context, String key) {
        return readValue(context, key, null);
    }

    /**
     * 共有保存から値を読み込む
     *
     * @param Context context
     * @param String  key   キー
     * @param String  defaultValue デフォルト値
     *
     * @return String
     */
    public static String readValue(Context context, String key, String defaultValue) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Activity.MODE_PRIVATE);

        // A missing key yields defaultValue, which is then passed to decrypt just like a stored
        // value.
        String encrypted_value = sharedPreferences.getString(key, defaultValue);

        KeyHelper helper = KeyHelper.getInstance(context);
        String value = null;
        try {
            // Any exception from decrypt falls back to defaultValue instead of propagating.
            value = helper.decrypt(context, encrypted_value);
        }
        catch (Exception e) {
            return defaultValue;
        }

        return value;
    }

    /**
     * ファイルをダウンロードする.
     */
    public static void downloadFile(Activity activity, String url, String outputPath, AsyncFileDownload.IProgressCallback progressCallback, AsyncFileDownload.IDownloadCallback downloadCallback) throws IOException {
        Common.downloadFile(activity, url, outputPath, progressCallback, downloadCallback, false);
    }

    /**
     * ファイルをダウンロードする.
     *
     * @param activity
     * @param url
     * @param outputPath
     * @param progressCallback
     * @param downloadCallback
     * @param expiration_date_flag trueであれば、有効期限をチェックする
     * @throws IOException
     */
    public static void downloadFile(Activity activity, String url, String outputPath, AsyncFileDownload.IProgressCallback progressCallback, AsyncFileDownload.IDownloadCallback downloadCallback, boolean expiration_date_flag) throws IOException {
        // The file always lives in the app cache directory. outputPath is relative to it and is
        // also the preferences key for its expiry.
        File dir = Common.getDataDirectory(activity);
        File file = new File(dir, outputPath);
        if(expiration_date_flag) {
            //現在日時
            Date nowDate = new Date();

            //比較用現在日時
            Long lNow = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(nowDate));

            // Both timestamps use yyyyMMddHHmmss as a number. Each field has a fixed width and
            // larger units come first, so numeric order matches time order.
            String oldExpirationDate = Common.readValue(activity, outputPath);

            // On a hit, complete runs at once on the calling thread, with no progress calls and no
            // task, so downloadCallback must be non-null here.
            if(file.exists() && oldExpirationDate != null && Long.parseLong(oldExpirationDate) > lNow){
                //指定ファイルがあり、かつ、有効期限内の場合、ダウンロードせずスキップする
                downloadCallback.complete(file.getAbsolutePath());
                return;
            }

            //有効期限は1日
            //次回ダウンロードの有効期限を設定
            nowDate.setTime(nowDate.getTime()+86400000);
            // The new expiry, now plus 86400000 ms (24 hours), is stored before the download is
            // started, whatever the download's later outcome.
            Common.writeValue(activity, outputPath, new SimpleDateFormat("yyyyMMddHHmmss").format(nowDate));
        }

        AsyncFileDownload downloader = new AsyncFileDownload(url, file, progressCallback, downloadCallback);
        // Returns right after scheduling. Results arrive later through the callbacks on the main
        // thread.
        downloader.execute();
    }

    public static File getDataDirectory(Context context) throws IOException {
        // mkdir creates only the last path element. Its failure becomes an IOException, which
        // downloadFile passes on to its caller.
        File dir =  context.getCacheDir();
        if(!dir.exists()) {
            boolean result = dir.mkdir();
            if(result == false) {
                throw new IOException("ディレクトリ作成に失敗");
            }
        }
        return dir;
    }
}

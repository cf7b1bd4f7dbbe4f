/*
 * Holds the name of the preferences file and the fixed key strings under which settings,
 * authentication data and user data are stored.
 */
package com.cylenor.android.utils;

/**
 * 固定値保持クラス
 *
 */
public class Constants {
    /**
     * Common uses this name for the private preferences file it reads and writes. Renaming it
     * would leave previously saved values out of reach.
     */
    public static final String SHARED_PREFERENCE_NAME = "SHARED_PREFERENCE_NAME";

    /* 生体認証初期化済みユーザー */
    public static final String AUTH_INFO_KEY_MEMBER_ID  = "AuthInfoKey_MemberId";
    /**
     * Each key is a fixed string. Once data has been saved under a key, changing its string leaves
     * that data unread.
     */
    public static final String AUTH_INFO_KEY_AUTH_TOKEN = "AuthInfoKey_AuthToken";

    /* 保持データ */
    public static final String SETTING_KEY_SHOW_TUTORIAL = "SETTING_KEY_SHOW_TUTORIAL";

    /* 保持データ */
    public static final String SETTING_KEYS_SHOW_SETTING_SCREEN = "SETTING_KEYS_SHOW_SETTING_SCREEN";

    /* 生体認証 */
    /** 生体認証を利用するか */
    public static final String SETTING_KEYS_USE_BIOMETRICS = "SETTING_KEYS_USE_BIOMETRICS";
    /** 生体認証設定ダイアログを表示済みかどうか */
    public static final String SETTING_KEYS_BIOMETRICS_IS_ENABLED_DIALOG = "SETTING_KEYS_BIOMETRICS_IS_ENABLED_DIALOG";
    /** 生体認証が有効になっているか */
    public static final String SETTING_KEYS_BIOMETRICS_IS_ENABLED = "SETTING_KEYS_BIOMETRICS_IS_ENABLED";
    /** 生体認証を利用した最新のユーザーのメンバーID */
    public static final String SETTING_KEYS_BIOMETRICS_MEMBER_ID = "SETTING_KEYS_BIOMETRICS_MEMBER_ID";
    public static final String SETTING_KEYS_BIOMETRICS_UUID = "SETTING_KEYS_BIOMETRICS_UUID";
    public static final String SETTING_KEYS_BIOMETRICS_CONFIG_VERSION = "SETTING_KEYS_BIOMETRICS_CONFIG_VERSION";


    /**
     * Most key constants equal their own names, but the two authentication keys above use a
     * different spelling, so a key cannot be derived from its constant's name.
     */
    public static final String SETTING_KEY_USER_ID = "SETTING_KEY_USER_ID";
    public static final String SETTING_KEY_USER_TOKEN = "SETTING_KEY_USER_TOKEN";

    /** POPinfoの保持データ.ユーザーID */
    public static final String SETTING_KEYS_POPINFO_ID = "SETTING_KEYS_POPINFO_ID";
}

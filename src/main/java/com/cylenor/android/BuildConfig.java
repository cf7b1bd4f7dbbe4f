package com.cylenor.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cylenor.android";
  public static final String BUILD_TYPE = "release";
  public static final String CYLENOR_URL = "https://www.coachline.example/";
  public static final String PACKAGE_CYLENOR_URL = "https://package.coachline.example/";
  public static final int DEBUG_MODE = 0;
  public static final String API_SERVER_URL = "https://www.coachline.example/sa/SA_API";
  public static final String WEBVIEW_URL = "file:///android_asset/";
  public static final int VERSION_CODE = 1968;
  public static final String VERSION_NAME = "1.0.19";
}

/*
 * Hosts the app inside two WebViews: a main one that shows bundled asset pages and the site's own
 * pages, and a header WebView that is visible only while a remote page is shown. A five-button
 * footer loads pages into the main WebView, and updateFooter highlights the icon that matches each
 * URL that finishes loading. shouldOverrideUrlLoading routes every link: it saves the member id
 * and token from query parameters or cookies, rewrites "/gp/app/" links to bundled asset pages
 * that carry those credentials, and hands http(s) links to other hosts to an external viewer.
 * Remote Config drives a forced-update dialog and a biometrics reset, and the activity finishes
 * itself whenever RootUtil reports a rooted device.
 */
package com.cylenor.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.cylenor.android.utils.Common;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import jp.quavalor.popinfo.sdk.Popinfo;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    
    /**
     * Created on first use by showLoading and set back to null by hideLoading. While it is
     * showing, onBackPressed and goBack ignore back requests.
     */
    private ProgressDialog progressDialog;
    private WebView webViewHeader;
    private WebView webView;
    /**
     * Footer bar that holds the five buttons. onPageStarted hides it only for the a-1.html asset
     * page.
     */
    private View footer;
    private String last_url;
    /**
     * Single-thread executor on which BiometricPrompt delivers its callbacks. Because those
     * callbacks run off the UI thread, the success callback posts its WebView call back through
     * runOnUiThread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds the last update dialog that was shown, so checkVersion does not open a second one
     * while it is still on screen.
     */
    private AlertDialog updateDialog;

    private static final int REQUEST_CODE = 10001;
    /**
     * Request code that openPdf passes when it starts PdfActivity for a result.
     */
    private static final int REQUEST_CODE_PDF = 3;

    @SuppressLint({"SetJavaScriptEnabled", "SourceLockedOrientationActivity"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // レイアウトセット
        setContentView(R.layout.activity_main);

        // アクションバーを非表示
        getSupportActionBar().hide();

        // 通知関連の初期化
        Popinfo.start(this);

        // Both WebViews are configured before showHome issues the first load, because
        // onPageStarted for that load toggles webViewHeader.
        initWebView();
        initWebViewHeader();

        // ホーム表示
        showHome();

        // フッター
        footer = findViewById(R.id.footer);
        View footerHome = findViewById(R.id.footerHome);
        View footerReserve = findViewById(R.id.footerReserve);
        View footerTicket = findViewById(R.id.footerTicket);
        View footerInformation = findViewById(R.id.footerInformation);
        View footerOther = findViewById(R.id.footerOther);
        // Home button: hides the header and loads the bundled b-1.html with the stored id and
        // token. With id 42 and token abc the URL ends in "b-1.html?user=42&token=abc". When
        // nobody is logged in, both values are empty and the URL ends in "user=&token=".
        footerHome.setOnClickListener(view -> {
            String userId = Common.readValue(MainActivity.this, "SETTING_KEY_USER_ID", "");
            String userToken = Common.readValue(MainActivity.this, "SETTING_KEY_USER_TOKEN", "");

            webViewHeader.setVisibility(View.GONE);

            String url = "file:///android_asset/b-1.html?user=" + userId + "&token=" + userToken;
            // Switches the icon before the load starts. onPageFinished calls updateFooter again
            // with the URL that actually loaded.
            updateFooter(url);

            webView.loadUrl(url);
        });
        // Reserve button: opens the remote reservation page with the header shown. From the home
        // asset it first requires both credentials.
        footerReserve.setOnClickListener(view -> {
            String userId = Common.readValue(MainActivity.this, "SETTING_KEY_USER_ID", "");
            String userToken = Common.readValue(MainActivity.this, "SETTING_KEY_USER_TOKEN", "");

            String url = webView.getUrl();

            // ログインしていない場合
            if (((userId.isEmpty() || userToken.isEmpty())) && url.contains("b-1.html")) {
                // Runs only when a credential is missing and the home asset is showing. Instead of
                // navigating, it sets the page's #next field to 1 and fades in the page's login
                // modal through jQuery.
                webView.loadUrl("javascript:$('#next').val(1);javascript:$('.modal_need_login').fadeIn();");
                return;
            }
            
            // Asks the current page's own script to hide its header before the native header
            // WebView becomes visible.
            webView.loadUrl("javascript:Common.hideHeader();");

            webViewHeader.setVisibility(View.VISIBLE);

            // The "spapp" marker matters: shouldOverrideUrlLoading sends /gp/index links that lack
            // it to showHome.
            url = "https://www.cylenor.com/gp/index?spapp";
            updateFooter(url);

            webView.loadUrl(url);
        });
        // Ticket button. Without both credentials it loads the site's login page with pageId=e-1
        // and leaves the footer to onPageFinished. With credentials it opens the bundled e-1.html.
        footerTicket.setOnClickListener(view -> {
            String userId = Common.readValue(MainActivity.this, "SETTING_KEY_USER_ID", "");
            String userToken = Common.readValue(MainActivity.this, "SETTING_KEY_USER_TOKEN", "");

            if (userId.isEmpty() || userToken.isEmpty()) {
                String url = "https://www.cylenor.com/gp/mypage/mypLogin?eventAuth=login&pageId=e-1";
                webView.loadUrl(url);
            } else {
                webViewHeader.setVisibility(View.GONE);

                String url = "file:///android_asset/e-1.html?user=" + userId + "&token=" + userToken;
                updateFooter(url);

                webView.loadUrl(url);
            }
        });
        // Information button: always loads the remote service-info page with the header shown,
        // whether or not the user is logged in.
        footerInformation.setOnClickListener(view -> {
            webView.loadUrl("javascript:Common.hideHeader();");

            webViewHeader.setVisibility(View.VISIBLE);

            String url = "https://www.cylenor.com/gp/info/serviceInfo";
            updateFooter(url);

            webView.loadUrl(url);
        });
        // Other button: loads the bundled i-1.html with the stored credentials, which may be
        // empty.
        footerOther.setOnClickListener(view -> {
            String userId = Common.readValue(MainActivity.this, "SETTING_KEY_USER_ID", "");
            String userToken = Common.readValue(MainActivity.this, "SETTING_KEY_USER_TOKEN", "");

            webViewHeader.setVisibility(View.GONE);

            String url = "file:///android_asset/i-1.html?user=" + userId + "&token=" + userToken;
            updateFooter(url);

            webView.loadUrl(url);
        });

        // 余白調整 edge to edge
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.webView), (view, insets) -> {
            // Edge-to-edge layout: only the top system-bar inset is applied, as top padding on the
            // main WebView. The insets are returned unconsumed so other views still receive them.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0, systemBars.top, 0, 0);
            return insets;
        });
    }

    /**
     * フォントサイズの固定
     * @param base Base Context.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Copies the base configuration and pins fontScale at 0.90 whatever the system font size
        // is. applyOverrideConfiguration must run here, before any resources are used, or it has
        // no effect.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.fontScale = 0.90f;
        applyOverrideConfiguration(configuration);

        // The root check runs this early, and again in checkVersion and onResume.
        checkIsDeviceRooted();
    }

    @Override
    protected void onStart() {
        super.onStart();
    
        // checkVersion also runs from showHome, so the check can happen more than once per start.
        // updateDialog keeps the dialogs from stacking.
        checkVersion();
    }

    /**
     * Posts to the main WebView so the work runs on the UI thread once the view is attached. It
     * fetches Remote Config, then compares android_version with the installed version and blocks
     * the app with an update dialog when the installed one is older.
     */
    private void checkVersion() {
        webView.post(() -> {
            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // 15 * 60 is 900 seconds. Within that window fetchAndActivate serves cached values
            // instead of fetching again.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(15 * 60).build();
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

            // The listener is bound to this activity, so it is dropped when the activity stops and
            // cannot show a dialog on a stopped screen. Failed fetches show nothing.
            mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this, task -> {
                if (task.isSuccessful()) {
                    String version = Common.getVersion(this);
                    String android_version = mFirebaseRemoteConfig.getString("android_version");

                    // Pattern.quote is needed because split takes a regex and a bare "." would
                    // match every character. Both strings must be dotted integers such as 2.10.3,
                    // because each part goes through Integer.parseInt.
                    String[] version_array = version.split(Pattern.quote("."));
                    String[] android_version_array = android_version.split(Pattern.quote("."));
                    // Only a remote value with exactly three parts is compared, and never while an
                    // update dialog is already showing.
                    if (android_version_array.length == 3 && (updateDialog == null || !updateDialog.isShowing())) {
                        // アプリが最新バージョンではない場合
                        if ((Integer.parseInt(version_array[0])*1000L*1000 + Integer.parseInt(version_array[1])*1000L +Integer.parseInt(version_array[2]) < Integer.parseInt(android_version_array[0])*1000L*1000 + Integer.parseInt(android_version_array[1])*1000L +Integer.parseInt(android_version_array[2]))) {

                            // Reached when the packed installed version is lower than the packed
                            // remote one. Each version is packed as major*1,000,000 + minor*1,000
                            // + patch in long arithmetic. For example, 2.10.3 packs to 2,010,003
                            // and 2.9.15 to 2,009,015, so 2.10.3 counts as newer. A part of 1000
                            // or more would overlap the next field.
                            AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                                    .setTitle("ハイウェイバスドットコム")
                                    .setMessage("新しいバージョンのアプリが公開されています。\n" +
                                            "お手数ですが、アプリのアップデートをお願いします。")
                                    .setCancelable(false)
                                    .setIcon(R.drawable.ic_launcher)
                                    .setPositiveButton("アップデートする", (dialog, which) -> {
                                        String appStoreUrl = getResources().getString(R.string.app_store_url);
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl)));
                                        // The dialog cannot be cancelled, so this button is the
                                        // only way out: it opens the store URL and closes the
                                        // activity.
                                        finish();
                                    }).create();
                            // The buttons are fetched after show(), once the dialog's views exist.
                            // The null checks cover buttons that were never added.
                            alertDialog.show();
                            updateDialog = alertDialog;

                            // ボタンの色の指定
                            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (positiveButton != null) {
                                positiveButton.setTextColor(getResources().getColor(R.color.dialog_button_positive));
                            }
                            Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            if (negativeButton != null) {
                                negativeButton.setTextColor(getResources().getColor(R.color.dialog_button_negative));
                            }
                        }
                    }
                }
            });
        });

        checkIsDeviceRooted();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The root check runs on every resume, so a device that becomes rooted while the app is in
        // the background still closes the app.
        checkIsDeviceRooted();
    }

    // ルート化されてるか
    private void checkIsDeviceRooted() {
        // finish() closes this activity whenever RootUtil.isDeviceRooted() returns true. No
        // message is shown.
        if (RootUtil.isDeviceRooted()) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the loading dialog is visible, so navigation cannot change under a
        // running operation.
        if (progressDialog != null && progressDialog.isShowing()) return;

        // On the entry assets a-1.html and b-1.html, back closes the activity.
        String url = webView.getUrl();

        // webView
        if (url.contains("a-1.html") || url.contains("b-1.html")) {
            // 終了する
            finish();
        } else {
            // Pages on the site's domain, or on a 192.168 local-network http address, use the
            // WebView's own history. Every other page, which means the bundled assets, hands back
            // handling to its script's Common.goBack(), which may call the public goBack below.
            if (url.contains("cylenor.com") || url.contains("http://192.168.")) {
                // 戻る
                webView.goBack();
            } else {
                webView.loadUrl("javascript:Common.goBack();");
            }
        }
    }

    /**
     * Turns every icon off, then turns on at most one. Matches are tried in the order home,
     * reserve, ticket, information, other, and the first match wins. For example,
     * ".../e-6_ok.html" lights only the ticket icon, and a URL that matches no group leaves all
     * five off.
     */
    private void updateFooter(String url) {
        Log.d("updateFooter", url);

        // The views are looked up on every call, because this runs from both the click handlers
        // and onPageFinished.
        ImageView imageHome = findViewById(R.id.imageHome);
        ImageView imageReserve = findViewById(R.id.imageReserve);
        ImageView imageTicket = findViewById(R.id.imageTicket);
        ImageView imageInformation = findViewById(R.id.imageInformation);
        ImageView imageOther = findViewById(R.id.imageOther);

        int home = R.drawable.ic_footer_home_off;
        int reserve = R.drawable.ic_footer_yoyaku_off;
        int ticket = R.drawable.ic_footer_joushaken_off;
        int information = R.drawable.ic_footer_unkou_off;
        int other = R.drawable.ic_footer_sonota_off;

        if (isHome(url)) {
            home = R.drawable.ic_footer_home_on;
        } else if (isReserve(url)) {
            reserve = R.drawable.ic_footer_yoyaku_on;
        } else if (isTicket(url)) {
            ticket = R.drawable.ic_footer_joushaken_on;
        } else if (isInformation(url)) {
            information = R.drawable.ic_footer_unkou_on;
        } else if (isOther(url)) {
            other = R.drawable.ic_footer_sonota_on;
        }
        imageHome.setImageResource(home);
        imageReserve.setImageResource(reserve);
        imageTicket.setImageResource(ticket);
        imageInformation.setImageResource(information);
        imageOther.setImageResource(other);
    }

    /**
     * This is a substring test, so "b-1.html" anywhere in the URL, even in the query, counts as
     * home.
     */
    private Boolean isHome(String url) {
        return url.contains("b-1.html");
    }

    /**
     * The fragments start with "/", so they match only when the name begins a path segment.
     */
    private Boolean isReserve(String url) {
        return url.contains("/gp/index") || url.contains("/f-2.html") || url.contains("/f-3.html") || url.contains("/f-4.html") || url.contains("/f-5.html") || url.contains("/f-6.html") || url.contains("/f-7.html");
    }

    /**
     * "/e-6.html" does not match "/e-6_ok.html" or "/e-6_ng.html", which is why each variant is
     * listed on its own.
     */
    private Boolean isTicket(String url) {
        return url.contains("/e-1.html") || url.contains("/e-6.html") || url.contains("/e-6_ok.html") || url.contains("/e-6_ng.html") || url.contains("/yoyakunashi.html");
    }

    private Boolean isInformation(String url) {
        return url.contains("/gp/info/serviceInfo");
    }

    private Boolean isOther(String url) {
        return url.contains("i-1.html");
    }

    /**
     * Chooses the start page from the stored settings. With no user id, it shows b-1.html if the
     * tutorial flag is "1" and a-1.html otherwise. With a user id it always shows b-1.html; the
     * token is not checked.
     */
    public void showHome() {
        String user_id = Common.readValue(this, "SETTING_KEY_USER_ID", "");
        String user_token = Common.readValue(this, "SETTING_KEY_USER_TOKEN", "");
        String show_tutorial = Common.readValue(this, "SETTING_KEY_SHOW_TUTORIAL", "0");

        // WebView calls must run on the UI thread, and runOnUiThread lets callers on other threads
        // use this public method.
        runOnUiThread(() -> {
            // This is a constant false, so every URL built here carries is_debug=0.
            boolean is_debug = false;
            if (user_id.isEmpty()) {
                if (show_tutorial.equals("1")) {
                    Log.d(TAG, "b-1 " + user_id);
                    webView.loadUrl("file:///android_asset/b-1.html?is_debug=" + (is_debug ? 1 : 0) + "&user=" + user_id + "&token=" + user_token);
                } else {
                    Log.d(TAG, "a-1");
                    webView.loadUrl("file:///android_asset/a-1.html?is_debug=" + (is_debug ? 1 : 0) + "&user=" + user_id + "&token=" + user_token);
                }
            } else {
                Log.d(TAG, "b-1 has user");
                webView.loadUrl("file:///android_asset/b-1.html?is_debug=" + (is_debug ? 1 : 0) + "&user=" + user_id + "&token=" + user_token);
            }
        });
        
        // アップデートチェック
        checkVersion();
    }

    /**
     * The load is posted to the WebView so callers on any thread can open the login page.
     */
    public void showMyPage() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("https://www.cylenor.com/gp/mypage/mypLogin");
            }
        });
    }

    /**
     * Applies app-specific back routes before falling back to WebView history. Reference-list and
     * selected-certification pages go home, and a reservation detail returns to the certification
     * list. "/tickets/step10" is tested before "/tickets/step1" because contains("/tickets/step1")
     * would also match step10, which must go to the tickets top page instead of home.
     */
    public void goBack() {
        if (progressDialog != null && progressDialog.isShowing()) return;

        webView.post(new Runnable() {
            @Override
            public void run() {
                // The URL is read inside the posted runnable, so it is the page shown when the
                // runnable runs, not when goBack was called.
                String url= webView.getUrl();
                if (url.contains("/gp/reference/refList") ||url.contains("/gp/reference/refCertification?refCertSelected=selected")) {
                    showHome();
                } else if (url.contains("/reserve?reserveNo")) {
                    webView.loadUrl("https://www.cylenor.com/gp/reference/refCertification?refCertSelected=selected");
                } else if (url.contains("/tickets/step10")) {
                    webView.loadUrl("https://package.cylenor.com/tickets/");
                } else if ((url.contains("/tickets/step1")) || (url.equals("https://package.cylenor.com/tickets/"))) {
                    showHome();
                } else {
                    webView.goBack();
                }
            }
        });
    }

    @SuppressLint("GetEnabled")
    private void initWebView() {
        webView = findViewById(R.id.webView);

        // web view
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The main view never mixes http content into https pages. The header WebView is set
        // differently.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // LOAD_NO_CACHE sends every page and resource request to the network instead of using the
        // cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportZoom(false);
        webSettings.setDatabaseEnabled(false);

        // Together with overview mode, pages are laid out at the width their viewport meta asks
        // for and then zoomed out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // file pages get no access to other files or origins
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // ua
        String android_info = Build.VERSION.RELEASE;

        // The server can recognise the app from this string, for example "SRS_SP_APP Ver 3.1.0,
        // Android 14,support_mobile_ticket".
        String user_agent = "SRS_SP_APP " + "Ver " + Common.getVersion(this) + ", Android " + android_info + ",support_mobile_ticket";
        webSettings.setUserAgentString(user_agent);

        // add javascript interface
        JSBridge jsInterface = new JSBridge(this);
        // Page scripts reach the bridge as the global JSBridge. Only its methods annotated with
        // @JavascriptInterface can be called.
        webView.addJavascriptInterface(jsInterface, "JSBridge");

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setVisibility(View.VISIBLE);

        // Even an empty WebChromeClient matters: without one, the WebView does not show JavaScript
        // alert and confirm dialogs.
        webView.setWebChromeClient(new WebChromeClient() {});

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!url.contains("file://")) {
                    webViewHeader.setVisibility(View.VISIBLE);
                    footer.setVisibility(View.VISIBLE);
                } else {
                    webViewHeader.setVisibility(View.GONE);
                    if (url.contains("a-1.html"))  {
                        footer.setVisibility(View.GONE);
                    } else {
                        footer.setVisibility(View.VISIBLE);
                    }
                }
                
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The default implementation of this overload forwards to the String overload
                // below, so all routing lives there.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("webView", url);

                // http(s)以外、または自社ドメインはアプリ内で処理する
                if ((!url.startsWith("http://") && !url.startsWith("https://")) ||
                        isOwnDomainUrl(url)
                ) {
                    // The credentials start empty for each navigation and are filled only from the
                    // link's query or from cookies. When neither applies they stay empty, and
                    // rewritten asset URLs then carry "user=&token=" even if the settings still
                    // hold values.
                    String user_id = "";
                    String user_token = "";

                    // This is the page that was showing before the navigation. It is used to gate
                    // the cookie path and to set the e-1 is_detail flag.
                    String current_url = view.getUrl();

                    Uri uri = Uri.parse(url);
                    Set<String> query_parameter_names = uri.getQueryParameterNames();
                    // A link carrying both i and k stores them as the id and the token. For
                    // example, "...?i=42&k=abc" saves 42 and abc.
                    if (query_parameter_names.contains("i") && query_parameter_names.contains("k")) {
                        user_id = uri.getQueryParameter("i");
                        user_token = uri.getQueryParameter("k");
                        Common.writeValue(MainActivity.this, "SETTING_KEY_USER_ID", user_id);
                        Common.writeValue(MainActivity.this, "SETTING_KEY_USER_TOKEN", user_token);
                    } else {
                        // The cookie path runs only when the page being left is on the main www
                        // site. The cookie string "a=1; b=2" is split on ";" and then on "=". A
                        // value that itself contains "=" gives more than two parts and is skipped.
                        // Both keys are written after the loop, so a cookie that is missing stores
                        // an empty string.
                        String cookie = CookieManager.getInstance().getCookie(url);
                        if (cookie != null && current_url != null && current_url.contains("https://www.cylenor.com/")) {
                            String[] cookies_value = cookie.split(";");
                            for (String v : cookies_value) {
                                String[] _v = v.split("=");
                                if (_v.length == 2) {
                                    String key = _v[0].trim();
                                    String val = _v[1].trim();
                                    if (key.equals("AuthInfoKey_MemberId")) {
                                        user_id = val;
                                    } else if (key.equals("AuthInfoKey_AuthToken")) {
                                        user_token = val;
                                    }
                                }
                            }
                            Common.writeValue(MainActivity.this, "SETTING_KEY_USER_ID", user_id);
                            Common.writeValue(MainActivity.this, "SETTING_KEY_USER_TOKEN", user_token);
                        }
                    }

                    if (url.contains("/gp/app/")) {
                        String param1 = "";
                        String param2 = "";
                        String param3 = "";
                        String param4 = "";
                        String param5 = "";

                        // The query is dropped first, so "?" parameters cannot end up in the path
                        // segments.
                        String result = (url.contains("?")) ? url.substring(0, url.indexOf("?")) : url;
                        String[] array = result.split("/");

                        String page = array[5];

                        // ; を含むパターンは特殊なので分離する
                        String[] array_page = null;
                        // A page segment such as "c-8;reserveNo=9" splits into the name "c-8" and
                        // extra parts. The branches below copy those extra parts unchanged into
                        // the asset's query, here as "reserveNo=9".
                        if (page.contains(";")) {
                            array_page = page.split(";");
                            page = array_page[0];
                        }

                        // Plain f-2, with no ";" parts, opens the reservation detail on the
                        // package site. It uses the reservation number from array[6] and the
                        // stored credentials, which may just have been updated above.
                        if ("f-2".equals(page) && array_page == null) {
                            url = "https://package.cylenor.com/appBridge/?mode=detail&reserveNo=" + array[6] + "&memberId=" + Common.readValue(MainActivity.this, "SETTING_KEY_USER_ID") + "&memberToken=" + Common.readValue(MainActivity.this, "SETTING_KEY_USER_TOKEN");
                            webView.loadUrl(url);
                            return true;
                        }

                        // f-2-c
                        if ("f-2-c".equals(page)) {
                            // f-2-c goes to the same detail page whether or not ";" parts are
                            // present.
                            url = "https://package.cylenor.com/appBridge/?mode=detail&reserveNo=" + array[6] + "&memberId=" + Common.readValue(MainActivity.this, "SETTING_KEY_USER_ID") + "&memberToken=" + Common.readValue(MainActivity.this, "SETTING_KEY_USER_TOKEN");
                            webView.loadUrl(url);
                            return true;
                        }

                        // 予約完了
                        if ("f-2".equals(page)) {
                            // f-2 with ";" parts needs at least one extra part. It loads the local
                            // f-2.html with that part followed by cancel=1.
                            param1 = array_page[1];
                            url = "file:///android_asset/f-2.html?" + param1 + "&user=" + user_id + "&token=" + user_token + "&cancel=" + 1;

                            // url
                            webView.loadUrl(url);
                            return true;
                        }

                        // 乗車0日前キャンセル
                        if ("c-5".equals(page)) {
                            // c-5 needs at least five extra parts. They are joined with "&" in
                            // order ahead of the user and token parameters.
                            param1 = array_page[1];
                            param2 = array_page[2];
                            param3 = array_page[3];
                            param4 = array_page[4];
                            param5 = array_page[5];

                            url = "file:///android_asset/c-5.html?" + param1 + "&" + param2 + "&" + param3 + "&" + param4 + "&" + param5 + "&" + "user=" + user_id + "&token=" + user_token;

                            // url
                            webView.loadUrl(url);
                            return true;
                        }

                        // キャンセル完了
                        if ("c-8".equals(page)) {
                            // c-8 needs one extra part, which goes ahead of the user and token.
                            param1 = array_page[1];

                            url = "file:///android_asset/c-8.html?" + param1 + "&user=" + user_id + "&token=" + user_token;

                            // url
                            webView.loadUrl(url);
                            return true;
                        }

                        // 払い戻し券面受け取り期限案内
                        if ("c-9".equals(page)) {
                            // c-9 needs one extra part and always adds payment=1.
                            param1 = array_page[1];
                            url = "file:///android_asset/c-9.html?" + param1 + "&user=" + user_id + "&token=" + user_token + "&payment=" + 1;

                            // url
                            webView.loadUrl(url);
                            return true;
                        }

                        if ("e-1".equals(page)) {
                            // is_detail is "1" only when the page being left was a reserve page on
                            // one of the package hosts. This check needs a non-null current_url.
                            String isDetail = (current_url.contains("package.cylenor.com/reserve") ||  current_url.contains("package.keio.fellowstyle.jp/reserve")) ? "1" : "0";
                            // The reservation number is optional. A path with no seventh segment
                            // gives an empty reserveNo.
                            String reservation_no = (array.length > 6) ? array[6] : "";

                            url = "file:///android_asset/e-1.html?reserveNo=" + reservation_no + "&user=" + user_id + "&token=" + user_token + "&return=" + "history" + "&is_detail=" + isDetail;

                            // url
                            webView.loadUrl(url);
                            return true;
                        }

                        if ("yoyakunashi".equals(page)) {
                            url = "file:///android_asset/yoyakunashi.html?user=" + user_id + "&token=" + user_token;

                            // url
                            webView.loadUrl(url);
                            return true;
                        }

                        if ("i-2".equals(page)) {
                            // i-2 puts its single extra part last, after the user and token.
                            param1 = array_page[1];
                            url = "file:///android_asset/i-2.html?&user=" + user_id + "&token=" + user_token + "&" + param1;

                            // url
                            webView.loadUrl(url);
                            return true;
                        }

                        // Fallback for any other page name: ".../gp/app/h-3" becomes the asset
                        // "h-3.html?user=..&token=..", and any ";" parts are dropped.
                        url = "file:///android_asset/" + page + ".html?user=" + user_id + "&token=" + user_token;

                        // url
                        webView.loadUrl(url);
                        return true;
                    } else if ((url.contains(".cylenor.com/gp/index") || url.contains("https://www.cylenor.com/gp/index")) && !url.contains("spapp")) {
                        // Site top-page links without the "spapp" marker are replaced by the
                        // bundled home page, so the footer's reserve URL, which carries the
                        // marker, is not redirected.
                        showHome();
                        return true;
                    } else if (url.contains("yoyakunashi.html")) {
                        // Keeps everything from "yoyakunashi.html" to the end of the URL, query
                        // included, and serves it from the assets. For example,
                        // ".../x/yoyakunashi.html?a=1" becomes
                        // "yoyakunashi.html?a=1&user=..&token=..". The "?" test chooses between
                        // "&" and "?".
                        int start_i = url.indexOf("yoyakunashi.html");
                        int length_i = url.length();

                        String param = url.substring(start_i, length_i);
                        if (url.contains("?")) {
                            url = "file:///android_asset/" + param + "&user=" + user_id + "&token=" + user_token;
                        } else {
                            url = "file:///android_asset/" + param + "?user=" + user_id + "&token=" + user_token;
                        }

                        // url
                        webView.loadUrl(url);
                        return true;
                    }

                    last_url = url;

                    // Returning false lets the WebView load the URL itself. This happens for
                    // own-domain pages not matched above and for any non-http(s) scheme that was
                    // not rewritten.
                    return false;
                } else {
                    // http(s) links to hosts outside the list open in an external app through
                    // ACTION_VIEW. Returning true keeps the WebView from loading them.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            }

            // After a page loads, the footer follows the final URL, and specific pages then get
            // follow-up script calls or native actions.
            @Override
            public void onPageFinished(WebView view, String url) {
                // footer
                updateFooter(url);

                // url
                Log.d("chromium", url);

                super.onPageFinished(view, url);

                if (url.contains("b-1.html")) {
                    // On the home asset, the page receives the debug flag, the biometrics
                    // availability, and the app version before init() runs. These javascript:
                    // loads run in the order they are issued.
                    boolean is_debug = false;

                    webView.loadUrl("javascript:Common.setDebug('" + (is_debug ? 1 : 0) + "');");

                    checkBiometrics();

                    String version = Common.getVersion(MainActivity.this);

                    webView.loadUrl("javascript:Common.setVersion('" + version + "');");
                    webView.loadUrl("javascript:init();");

                    FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                    // 生体認証設定をクリアするかどうかをチェックする
                    if (checkBiometricsConfig(mFirebaseRemoteConfig)) {
                        // Reloading b-1 with empty credentials runs this block again. By then
                        // checkBiometricsConfig has saved the current version, so the check
                        // returns false and the reload does not repeat.
                        webView.loadUrl("file:///android_asset/b-1.html?user=&token=");
                    }
                } else if (url.contains("/mypEventAuthComplete")) {
                    // 完了画面のボタンのリンクをクリック
                    webView.loadUrl("javascript:($('div.button a')[0].click());");
                } else if (url.contains("/gp/mypage/mypLogin") || url.contains("/gp/reference/refCertification") || url.contains("/gp/reservation/rsvLogin")) {
                    // 生体認証有効かつ生体認証可能端末の場合、生体認証でログイン
                    Boolean isBiometricsEnabled = Objects.equals(Common.readValue(MainActivity.this, "SETTING_KEYS_BIOMETRICS_IS_ENABLED", "0"), "1");
                    Boolean isUseBiometrics = Objects.equals(Common.readValue(MainActivity.this, "SETTING_KEYS_USE_BIOMETRICS", "0"), "1");
                    // Both flags must be "1". IS_ENABLED is written by checkBiometrics from what
                    // the device can do. USE_BIOMETRICS is the user's opt-in, which this class
                    // only ever resets to "0".
                    if (isBiometricsEnabled && isUseBiometrics) {
                        useBiometrics();
                    }
                }
            }
        });
    }

    private static boolean isOwnDomainUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // URLs with no host, with user info before the host, or with a backslash anywhere are
        // refused before the host list is checked.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getUserInfo() != null || url.contains("\\")) {
            return false;
        }
        String[] hosts = {
                "www.cylenor.com",
                "stg.cylenor.com",
                "yb.cylenor.com",
                "package.cylenor.com",
                "stg.package.cylenor.com",
                "ticket.cylenor.com",
                "stg.ticket.cylenor.com",
                "package.fellowstyle.jp",
                "ticket.fellowstyle.jp"
        };
        for (String h : hosts) {
            if (h.equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a prompt that accepts a weak biometric or the device's screen-lock credential. Because
     * DEVICE_CREDENTIAL is allowed, no negative button is set. On success the stored member id and
     * key are passed to the login page's doBiometricsLogin. Errors and failed attempts are only
     * logged, so the login page stays for manual entry.
     */
    private void useBiometrics() {
        Log.d(TAG, "useBiometrics");

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("ハイウェイバスドットコム") // 必須
                .setSubtitle("ログイン")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL) // 生体認証 + 画面ロック解除
                .build();

        BiometricPrompt biometricPrompt = new BiometricPrompt(MainActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                Log.d(TAG, "生体認証成功");

                String member_id = Common.readValue(MainActivity.this, "SETTING_KEYS_BIOMETRICS_MEMBER_ID");
                String key = Common.readValue(MainActivity.this, "SETTING_KEYS_BIOMETRICS_UUID");

                Log.d(TAG, "member_id=" + member_id);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both values are placed inside single-quoted JavaScript string literals
                        // in the call.
                        webView.loadUrl("javascript:doBiometricsLogin('" + member_id + "','" + key + "');");
                    }
                });
            }

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                Log.e(TAG, "エラーコード：" + errorCode);
                Log.e(TAG, "エラーメッセージ：" + errString);
            }

            @Override
            public void onAuthenticationFailed() {
                // Called for each attempt that is not recognised. The prompt itself stays open for
                // another try.
                Log.e(TAG, "エラー：");
            }
        });

        biometricPrompt.authenticate(promptInfo);
    }

    @SuppressLint({"GetEnabled", "SetJavaScriptEnabled"})
    private void initWebViewHeader() {
        // Loads the bundled _header.html once, with its own JSBridge instance. Its visibility is
        // later driven by onPageStarted and the footer handlers.
        webViewHeader = findViewById(R.id.webViewHeader);
        // web view
        WebSettings webSettings = webViewHeader.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportZoom(false);
        webSettings.setDatabaseEnabled(false);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // config file access enable to use webview
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // add javascript interface
        JSBridge jsInterface = new JSBridge(this);
        webViewHeader.addJavascriptInterface(jsInterface, "JSBridge");

        webViewHeader.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webViewHeader.setVisibility(View.VISIBLE);

        webViewHeader.loadUrl("file:///android_asset/_header.html");
    }

    /**
     * Empties the stored id and token and mirrors each change into the page's Common object, then
     * logs the values read back.
     */
    private void clearUserData() {
        Common.writeValue(this, "SETTING_KEY_USER_ID", "");
        webView.loadUrl("javascript:Common.setUser('');");
        Common.writeValue(this, "SETTING_KEY_USER_TOKEN", "");
        webView.loadUrl("javascript:Common.setToken('');");
        Log.d(TAG, "SETTING_KEY_USER_ID : " + Common.readValue(this, "SETTING_KEY_USER_ID"));
        Log.d(TAG, "SETTING_KEY_USER_TOKEN : " + Common.readValue(this, "SETTING_KEY_USER_TOKEN"));
    }

    public void showLoading(){
        showLoading("");
    }

    /**
     * Reuses an existing dialog and only replaces its message. It cannot be cancelled, so the back
     * key does not close it. The no-argument overload shows an empty message.
     */
    public void showLoading(String message){
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }

        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog exists. Setting the field to null makes the next showLoading
     * build a fresh dialog.
     */
    public void hideLoading(){
        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Posted to the WebView so callers on any thread can use it. Local credentials and every
     * cookie are cleared before the site's logout page loads. flush writes the cookie removal to
     * storage.
     */
    public void doLogout(){
        webView.post(new Runnable() {
            @Override
            public void run() {
                clearUserData();

                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookies(null);
                cookieManager.flush();

                webView.loadUrl("https://www.cylenor.com/gp/mypage/mypLogout");
            }
        });
    }

    /**
     * Starts PdfActivity with the URL, credentials and reservation number as extras, under
     * REQUEST_CODE_PDF.
     */
    public void openPdf(final String url, final String user_id, final String user_token, final String reserve_no) {
        Intent pdf = new Intent(getApplicationContext(), PdfActivity.class);
        pdf.putExtra("url", url);
        pdf.putExtra("user_id", user_id);
        pdf.putExtra("user_token", user_token);
        pdf.putExtra("reserve_no", reserve_no);
        startActivityForResult(pdf, REQUEST_CODE_PDF);
    }
    /**
     * Reports whether this device can authenticate, to the page with Common.setBiometrics and in
     * SETTING_KEYS_BIOMETRICS_IS_ENABLED. Success writes "1", and the three listed error codes
     * write "0". On API 30 and above, any other result leaves both the page and the stored flag
     * unchanged. The older branch only logs an unknown state.
     */
    private void checkBiometrics() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30 and above ask about the same authenticator set that useBiometrics prompts
            // with. Older versions use the no-argument check.
            int canAuthenticate = BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            switch (canAuthenticate) {
                case BiometricManager.BIOMETRIC_SUCCESS -> {
                    Log.d(TAG, "生体認証が利用可能");
                    webView.loadUrl("javascript:Common.setBiometrics('1');");
                    Common.writeValue(this, "SETTING_KEYS_BIOMETRICS_IS_ENABLED", "1");
                }
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                    Log.d(TAG, "生体認証ハードウェアが利用不可");
                    webView.loadUrl("javascript:Common.setBiometrics('0');");
                    Common.writeValue(this, "SETTING_KEYS_BIOMETRICS_IS_ENABLED", "0");
                }
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                    Log.d(TAG, "生体認証データが未登録");
                    webView.loadUrl("javascript:Common.setBiometrics('0');");
                    Common.writeValue(this, "SETTING_KEYS_BIOMETRICS_IS_ENABLED", "0");
                }
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                    Log.d(TAG, "生体情報が端末に登録されていない");
                    webView.loadUrl("javascript:Common.setBiometrics('0');");
                    Common.writeValue(this, "SETTING_KEYS_BIOMETRICS_IS_ENABLED", "0");
                }
            }
        } else {
            int canAuthenticate = BiometricManager.from(this).canAuthenticate();
            switch (canAuthenticate) {
                case BiometricManager.BIOMETRIC_SUCCESS -> {
                    Log.d(TAG, "生体認証が利用可能");
                    webView.loadUrl("javascript:Common.setBiometrics('1');");
                    Common.writeValue(this, "SETTING_KEYS_BIOMETRICS_IS_ENABLED", "1");
                }
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                    Log.d(TAG, "生体認証ハードウェアが利用不可");
                    webView.loadUrl("javascript:Common.setBiometrics('0');");
                    Common.writeValue(this, "SETTING_KEYS_BIOMETRICS_IS_ENABLED", "0");
                }
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                    Log.d(TAG, "生体情報が端末に登録されていない");
                    webView.loadUrl("javascript:Common.setBiometrics('0');");
                    Common.writeValue(this, "SETTING_KEYS_BIOMETRICS_IS_ENABLED", "0");
                }
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                    Log.d(TAG, "生体認証ハードウェアが利用不可");
                    webView.loadUrl("javascript:Common.setBiometrics('0');");
                    Common.writeValue(this, "SETTING_KEYS_BIOMETRICS_IS_ENABLED", "0");
                }
                default -> Log.d(TAG, "生体認証の状態が不明");
            }
        }
    }

    /**
     * Firebase Remote Config の biometrics_config_version が前回保存した値から変わっていれば、
     * 生体認証設定・ユーザーデータ・Cookieをクリアしてユーザーに通知する。
     *
     * @return クリアを実行した場合は true
     */
    private boolean checkBiometricsConfig(FirebaseRemoteConfig mFirebaseRemoteConfig) {
        // Any exception is logged and false is returned, so a failure never triggers the reload of
        // the home page.
        try {
            Log.d(TAG, "checkBiometricsConfig called");

            // Firebase Remote Configから値を取得
            String currentConfigVersion = mFirebaseRemoteConfig.getString("biometrics_config_version");
            // Treats a null value as empty so the equals check below cannot throw.
            if (currentConfigVersion == null) {
                currentConfigVersion = "";
            }

            Log.d(TAG, "Firebase Remote Config biometrics_config_version: " + currentConfigVersion);

            // 前回保存された値を取得
            String previousConfigVersion = Common.readValue(this, "SETTING_KEYS_BIOMETRICS_CONFIG_VERSION", "");
            Log.d(TAG, "Previous biometrics config version: " + previousConfigVersion);

            // バージョンが変更されているかチェック
            if (!currentConfigVersion.equals(previousConfigVersion)) {
                // On a fresh install the stored value is the read default, so any remote value
                // that differs from it causes one reset. The new version is saved in this same
                // pass, which stops the following b-1 reload from resetting again.
                Log.d(TAG, "Biometrics config version changed. Disabling biometrics authentication.");

                // 生体認証設定をクリア
                disableBiometricsByConfig();

                // 新しいバージョンを保存
                Common.writeValue(this, "SETTING_KEYS_BIOMETRICS_CONFIG_VERSION", currentConfigVersion);

                // WebView側の処理
                webView.loadUrl("javascript:Common.setBiometricsFlg(false);");

                // ユーザーデータをクリア
                clearUserData();

                // Cookieをクリア
                CookieManager cookieManager = CookieManager.getInstance();
                // Cookies are removed so the site session ends along with the stored credentials.
                cookieManager.removeAllCookies(null);
                cookieManager.flush();

                // ユーザーに通知
                runOnUiThread(this::showBiometricsDisabledDialog);

                // The dialog is queued on the UI thread, and the caller reloads the home page
                // because of this true result.
                return true; // 処理実行
            } else {
                Log.d(TAG, "Biometrics config version unchanged.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking biometrics config: " + e.getMessage(), e);
        }

        return false; // 処理未実行
    }

    /**
     * Firebase Remote Configによる生体認証無効化
     */
    private void disableBiometricsByConfig() {
        // Clears four keys. IS_ENABLED is computed again by checkBiometrics on the next home load,
        // while USE_BIOMETRICS stays "0" until something writes it again.
        Log.d(TAG, "Disabling biometrics authentication due to config change");

        // 生体認証関連の設定をクリア
        Common.writeValue(this, "SETTING_KEYS_USE_BIOMETRICS", "0");
        Common.writeValue(this, "SETTING_KEYS_BIOMETRICS_IS_ENABLED", "0");
        Common.writeValue(this, "SETTING_KEYS_BIOMETRICS_MEMBER_ID", "");
        Common.writeValue(this, "SETTING_KEYS_BIOMETRICS_UUID", "");
    }

    /**
     * 生体認証無効化通知ダイアログ
     */
    private void showBiometricsDisabledDialog() {
        Log.d(TAG, "Showing biometrics disabled dialog");
        
        // The dialog cannot be cancelled, so the user has to acknowledge it with OK.
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
            .setTitle("生体認証の設定")
            .setMessage("セキュリティ設定が更新されたため、生体認証が無効化されました。再度設定が必要な場合は、設定画面から有効にしてください。")
            .setCancelable(false)
            .setIcon(R.drawable.ic_launcher)
            .setPositiveButton("OK", (dialog, which) -> {
                dialog.dismiss();
            }).create();
            
        alertDialog.show();
        
        // ボタンの色の指定
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(getResources().getColor(R.color.dialog_button_positive));
        }
    }
}

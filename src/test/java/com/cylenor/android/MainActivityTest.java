/*
 * Drives MainActivity under Robolectric and checks what it loads into its WebViews, which bars and
 * footer icons it shows, what it stores through Common, and which activities or dialogs it opens.
 * start() sets up the activity, drains the main looper and caches the main WebView and its client.
 * Most tests then call the client's routing and page hooks directly instead of loading real pages.
 * RecordingWebView keeps every loadUrl argument because getUrl holds only the last one, so checks
 * on injected script use loaded(). Remote config comes from a file whose path is placed in a
 * system property, and that file is empty unless a test writes another.
 */
package com.cylenor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.cylenor.android.utils.Common;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Installing RecordingWebView as the WebView shadow for the whole class is what allows loaded() to
 * cast the extracted shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
    private static final String ASSET = "file:///android_asset/";

    /** Keeps every URL a WebView is told to load, page script included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Grows for the life of one WebView and is never cleared, so tests check that it contains
         * URLs rather than comparing exact contents.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // Passing the call on keeps ShadowWebView's own last-URL tracking, which getUrl and
            // most assertions depend on.
            super.loadUrl(url);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;

    /**
     * Runs before every test, so start() sees a readable empty config unless the test calls
     * remoteConfig first.
     */
    @Before
    public void emptyRemoteConfig() throws Exception {
        remoteConfig("");
    }

    /**
     * Tests call this before start(). Each call makes a new file in the temporary folder, and the
     * rule removes it after the test.
     */
    private void remoteConfig(String values) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), values);
        System.setProperty("firebase.remoteconfig.file", file.getPath());
    }

    private MainActivity start() {
        // setup runs create, start and resume. The idle after it lets work posted to the main
        // looper during launch finish before the test inspects the views.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        web = activity.findViewById(R.id.webView);
        // Tests call this client's methods directly to route URLs and fire page hooks without a
        // network.
        client = shadowOf(web).getWebViewClient();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void store(String key, String value) {
        // Writes through Common, so the value is encrypted the same way the activity expects when
        // it reads it.
        Common.writeValue(RuntimeEnvironment.getApplication(), key, value);
    }

    private String read(String key) {
        return Common.readValue(RuntimeEnvironment.getApplication(), key, "");
    }

    private List<String> loaded() {
        return ((RecordingWebView) Shadow.extract(web)).loaded;
    }

    private int icon(int id) {
        // Compares the resource id the drawable was created from, which shows whether the on or
        // off icon is set.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Stores the two keys that page URLs read as user=U and token=T.
     */
    private void login() {
        store("SETTING_KEY_USER_ID", "U");
        store("SETTING_KEY_USER_TOKEN", "T");
    }

    @Test
    public void launchShowsHeaderAndTutorialOrHome() {
        start();
        assertEquals(ASSET + "_header.html", ((WebView) activity.findViewById(R.id.webViewHeader)).getUrl());
        // With no tutorial flag stored, the first page is the local tutorial a-1. Its query string
        // is not pinned here.
        assertTrue(web.getUrl().startsWith(ASSET + "a-1.html?"));
        assertTrue(web.getSettings().getUserAgentString().contains("Ver " + Common.getVersion(activity) + ","));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs() || web.getSettings().getAllowUniversalAccessFromFileURLs());
        // Ties the test to the build's version name. The user agent check above only needs that
        // version followed by a comma.
        assertEquals("1.0.19.1968", Common.getVersion(activity));
        assertFalse(activity.isFinishing());

        // This is a second launch in the same test. With the tutorial flag and a user stored, home
        // b-1 loads with both values in its query.
        store("SETTING_KEY_SHOW_TUTORIAL", "1");
        login();
        start();
        assertEquals(ASSET + "b-1.html?is_debug=0&user=U&token=T", web.getUrl());
    }

    @Test
    public void rootedDeviceFinishes() {
        // The test-keys tag alone makes RootUtil report root, and the activity is already
        // finishing after setup.
        ShadowBuild.setTags("test-keys");
        assertTrue(start().isFinishing());
    }

    @Test
    public void footerTabsLoadTheirPagesAndLightOnlyTheirIcon() {
        start();
        login();
        int[] tabs = {R.id.footerHome, R.id.footerReserve, R.id.footerTicket, R.id.footerInformation, R.id.footerOther};
        int[] images = {R.id.imageHome, R.id.imageReserve, R.id.imageTicket, R.id.imageInformation, R.id.imageOther};
        int[] on = {R.drawable.ic_footer_home_on, R.drawable.ic_footer_yoyaku_on, R.drawable.ic_footer_joushaken_on,
                R.drawable.ic_footer_unkou_on, R.drawable.ic_footer_sonota_on};
        int[] off = {R.drawable.ic_footer_home_off, R.drawable.ic_footer_yoyaku_off,
                R.drawable.ic_footer_joushaken_off, R.drawable.ic_footer_unkou_off, R.drawable.ic_footer_sonota_off};
        // The home, ticket and other tabs load local pages carrying the stored user. The reserve
        // and information tabs load site pages.
        String[] urls = {ASSET + "b-1.html?user=U&token=T", "https://www.cylenor.com/gp/index?spapp",
                ASSET + "e-1.html?user=U&token=T", "https://www.cylenor.com/gp/info/serviceInfo",
                ASSET + "i-1.html?user=U&token=T"};
        for (int tab = 0; tab < tabs.length; tab++) {
            activity.findViewById(tabs[tab]).performClick();
            assertEquals(urls[tab], web.getUrl());
            for (int i = 0; i < images.length; i++) {
                // After each click exactly one icon is on, and it is the tapped tab's.
                assertEquals(i == tab ? on[i] : off[i], icon(images[i]));
            }
        }
    }

    @Test
    public void footerWithoutLoginOpensLoginModalOrLoginPage() {
        start();
        // Home is clicked first to light its icon. The later clicks without a login must not move
        // it, as the last assertion checks.
        activity.findViewById(R.id.footerHome).performClick();
        activity.findViewById(R.id.footerReserve).performClick();
        // Without a login, reserve runs two script snippets in one URL: one sets the next field
        // and one fades in the login modal.
        assertEquals("javascript:$('#next').val(1);javascript:$('.modal_need_login').fadeIn();", web.getUrl());
        activity.findViewById(R.id.footerTicket).performClick();
        // Without a login, ticket goes to the login page and carries pageId=e-1.
        assertEquals("https://www.cylenor.com/gp/mypage/mypLogin?eventAuth=login&pageId=e-1", web.getUrl());
        assertEquals(R.drawable.ic_footer_home_on, icon(R.id.imageHome));
    }

    @Test
    public void routingStoresUserFromQueryOrFromTheServiceCookies() {
        start();
        // Returning false lets the WebView load the URL itself, but the i and k query values are
        // saved as user id and token first.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.cylenor.com/gp/top?i=U1&k=T1"));
        assertEquals("U1", read("SETTING_KEY_USER_ID"));
        assertEquals("T1", read("SETTING_KEY_USER_TOKEN"));

        CookieManager.getInstance().setCookie("https://www.cylenor.com/", "AuthInfoKey_MemberId=U2");
        CookieManager.getInstance().setCookie("https://www.cylenor.com/", "AuthInfoKey_AuthToken=T2");
        // The current page decides whether cookies are read. From the package host page the stored
        // user stays U1. After moving to a www mypage page, the same navigation copies the cookie
        // values U2 and T2.
        web.loadUrl("https://package.cylenor.com/tickets/");
        client.shouldOverrideUrlLoading(web, "https://www.cylenor.com/gp/top");
        assertEquals("U1", read("SETTING_KEY_USER_ID"));
        web.loadUrl("https://www.cylenor.com/gp/mypage/top");
        client.shouldOverrideUrlLoading(web, "https://www.cylenor.com/gp/top");
        assertEquals("U2", read("SETTING_KEY_USER_ID"));
        assertEquals("T2", read("SETTING_KEY_USER_TOKEN"));
    }

    @Test
    public void routingMapsAppPagesAndHome() {
        start();
        login();
        String app = "https://www.cylenor.com/gp/app/";
        // f-2 with a reserve number goes to the package bridge with mode=detail plus the stored
        // member id and token. true means the app did the loading itself.
        assertTrue(client.shouldOverrideUrlLoading(web, app + "f-2/R1"));
        assertEquals("https://package.cylenor.com/appBridge/?mode=detail&reserveNo=R1&memberId=U&memberToken=T",
                web.getUrl());
        // Semicolon pairs in the path segment become the local page's query, and the trailing /0
        // is not kept. Here user and token come out empty even after login(), while the b-1
        // mapping below uses them.
        assertTrue(client.shouldOverrideUrlLoading(web, app + "c-5;a=1;b=2;c=3;d=4;e=5/0"));
        assertEquals(ASSET + "c-5.html?a=1&b=2&c=3&d=4&e=5&user=&token=", web.getUrl());
        // The reserve number becomes reserveNo, the x=1 query is dropped, and return=history and
        // is_detail=0 are added.
        assertTrue(client.shouldOverrideUrlLoading(web, app + "e-1/R2?x=1"));
        assertEquals(ASSET + "e-1.html?reserveNo=R2&user=&token=&return=history&is_detail=0", web.getUrl());
        // The site index maps to local home with the stored user, the same page a launch with a
        // user gets.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.cylenor.com/gp/index"));
        assertEquals(ASSET + "b-1.html?is_debug=0&user=U&token=T", web.getUrl());
    }

    @Test
    public void otherSitesOpenOutsideTheApp() {
        start();
        String url = web.getUrl();
        // A host outside the site is opened through an ACTION_VIEW intent, and the WebView keeps
        // its current page.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/page"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/page", intent.getDataString());
        assertEquals(url, web.getUrl());
    }

    @Test
    public void pageHooksSetBarsAndTellHomeAboutBiometrics() {
        start();
        View header = activity.findViewById(R.id.webViewHeader);
        View footer = activity.findViewById(R.id.footer);
        // The local tutorial page hides the header and footer, and a site page shows them again.
        client.onPageStarted(web, ASSET + "a-1.html", null);
        assertEquals(View.GONE, header.getVisibility());
        assertEquals(View.GONE, footer.getVisibility());
        client.onPageStarted(web, "https://www.cylenor.com/gp/info/serviceInfo", null);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(View.VISIBLE, footer.getVisibility());

        // When home finishes loading, the page receives debug, biometrics and version by script,
        // then init() as the last load. The biometrics flag is stored as well.
        client.onPageFinished(web, ASSET + "b-1.html");
        assertTrue(loaded().containsAll(List.of("javascript:Common.setDebug('0');",
                "javascript:Common.setBiometrics('1');", "javascript:Common.setVersion('1.0.19.1968');")));
        assertEquals("javascript:init();", web.getUrl());
        assertEquals("1", read("SETTING_KEYS_BIOMETRICS_IS_ENABLED"));

        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        // When the manager reports that biometrics cannot authenticate, the flag sent to the page
        // and the stored flag both become 0.
        biometrics.setCanAuthenticate(false);
        client.onPageFinished(web, ASSET + "b-1.html");
        assertTrue(loaded().contains("javascript:Common.setBiometrics('0');"));
        assertEquals("0", read("SETTING_KEYS_BIOMETRICS_IS_ENABLED"));

        // before Android 11 an unknown status, here a secured device without fingerprints
        int sdk = Build.VERSION.SDK_INT;
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // SDK_INT is a static final field, so it is changed by reflection. It is restored in
        // finally so later tests run on the configured level even if this call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            client.onPageFinished(web, ASSET + "b-1.html");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The older-SDK path still ends with init().
        assertEquals("javascript:init();", web.getUrl());

        client.onPageFinished(web, "https://www.cylenor.com/gp/mypage/mypEventAuthComplete");
        // The event-auth complete page gets a script that clicks the first link inside div.button.
        assertEquals("javascript:($('div.button a')[0].click());", web.getUrl());
    }

    @Test
    public void biometricLoginRunsOnlyWhenAvailableAndChosen() throws Exception {
        start();
        String login = "https://www.cylenor.com/gp/mypage/mypLogin";
        store("SETTING_KEYS_BIOMETRICS_IS_ENABLED", "1");
        // With only the enabled flag stored, no prompt appears. Adding the use flag, member id and
        // UUID below makes one appear.
        client.onPageFinished(web, login);
        idle();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());

        store("SETTING_KEYS_USE_BIOMETRICS", "1");
        store("SETTING_KEYS_BIOMETRICS_MEMBER_ID", "M");
        store("SETTING_KEYS_BIOMETRICS_UUID", "K");
        client.onPageFinished(web, login);
        idle();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        String expected = "javascript:doBiometricsLogin('M','K');";
        // The login script can arrive after the prompt's success, so await idles the looper until
        // it shows up or about five seconds pass.
        LocalServer.await(() -> expected.equals(web.getUrl()));
        assertEquals(expected, web.getUrl());
    }

    @Test
    public void backKeyFinishesOnHomeAndSendsOtherPagesBack() {
        start();
        // On a c-8 page, back asks the page's script to go back instead of leaving.
        web.loadUrl(ASSET + "c-8.html?x");
        activity.onBackPressed();
        assertEquals("javascript:Common.goBack();", web.getUrl());

        // On a site page with history, back steps the WebView to the previous entry.
        shadowOf(web).pushEntryToHistory("https://www.cylenor.com/gp/a");
        shadowOf(web).pushEntryToHistory("https://www.cylenor.com/gp/b");
        web.loadUrl("https://www.cylenor.com/gp/b");
        activity.onBackPressed();
        assertEquals("https://www.cylenor.com/gp/a", web.getUrl());

        // While the loading dialog shows, back on home does nothing. Once the dialog is hidden,
        // back finishes the activity.
        activity.showLoading("wait");
        web.loadUrl(ASSET + "b-1.html");
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.hideLoading();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void headerGoBackFollowsItsUrlRules() {
        start();
        // Each pair is the page the header's back starts from and the page it must reach. The
        // reference list and tickets step1 return to the tutorial. A reserve page goes to
        // reference certification. A later tickets step goes to the tickets root.
        String[][] cases = {
                {"https://www.cylenor.com/gp/reference/refList", ASSET + "a-1.html?is_debug=0&user=&token="},
                {"https://package.cylenor.com/reserve?reserveNo=1",
                        "https://www.cylenor.com/gp/reference/refCertification?refCertSelected=selected"},
                {"https://package.cylenor.com/tickets/step10", "https://package.cylenor.com/tickets/"},
                {"https://package.cylenor.com/tickets/step1", ASSET + "a-1.html?is_debug=0&user=&token="}};
        for (String[] c : cases) {
            web.loadUrl(c[0]);
            activity.goBack();
            // Lets any load that goToBack posted to the main looper run before the check.
            idle();
            // The starting URL is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], c[1], web.getUrl());
        }
    }

    @Test
    public void newerVersionShowsUpdateDialogThatOpensTheStore() throws Exception {
        // A config version above the app's 1.0.19.1968 shows the update dialog at launch.
        remoteConfig("android_version=1.0.20");
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button opens the store URL from resources and finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.app_store_url), intent.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameVersionOrUnreadableConfigShowsNoDialog() throws Exception {
        // 1.0.19 against the app's 1.0.19.1968 shows no dialog.
        remoteConfig("android_version=1.0.19");
        start();
        assertNull(ShadowDialog.getLatestDialog());
        // A path to a file that does not exist must neither break the launch nor show a dialog.
        System.setProperty("firebase.remoteconfig.file", new File(folder.getRoot(), "none").getPath());
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void changedBiometricsConfigClearsUserAndReloadsHome() throws Exception {
        // Nothing is stored for the biometrics config version yet, so version 2 differs. Finishing
        // home then clears the user and biometrics member, turns biometrics use off, stores 2,
        // reloads home with an empty user and shows a dialog.
        remoteConfig("biometrics_config_version=2");
        start();
        login();
        store("SETTING_KEYS_USE_BIOMETRICS", "1");
        store("SETTING_KEYS_BIOMETRICS_MEMBER_ID", "M");
        client.onPageFinished(web, ASSET + "b-1.html?user=U&token=T");
        idle();
        assertEquals(ASSET + "b-1.html?user=&token=", web.getUrl());
        assertTrue(loaded().contains("javascript:Common.setBiometricsFlg(false);"));
        assertEquals("", read("SETTING_KEY_USER_ID"));
        assertEquals("", read("SETTING_KEYS_BIOMETRICS_MEMBER_ID"));
        assertEquals("0", read("SETTING_KEYS_USE_BIOMETRICS"));
        assertEquals("2", read("SETTING_KEYS_BIOMETRICS_CONFIG_VERSION"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Once version 2 is stored, finishing home again goes straight to init().
        client.onPageFinished(web, ASSET + "b-1.html?user=&token=");
        assertEquals("javascript:init();", web.getUrl());
    }

    @Test
    public void logoutAndLoadingThroughTheBridge() {
        start();
        login();
        CookieManager.getInstance().setCookie("https://www.cylenor.com/", "AuthInfoKey_MemberId=U");
        // This is the same object that page script calls under the name JSBridge.
        JSBridge bridge = (JSBridge) shadowOf(web).getJavascriptInterface("JSBridge");
        // Logout loads the site's logout page, clears both stored keys and removes the site's
        // cookies.
        bridge.doLogout();
        idle();
        assertEquals("https://www.cylenor.com/gp/mypage/mypLogout", web.getUrl());
        assertEquals("", read("SETTING_KEY_USER_ID"));
        assertEquals("", read("SETTING_KEY_USER_TOKEN"));
        assertNull(CookieManager.getInstance().getCookie("https://www.cylenor.com/"));

        // Called from the main thread, runOnUiThread runs the dialog code at once, so no idle is
        // needed before checking the dialog.
        bridge.showLoading("読み込み中");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("読み込み中", shadowOf((android.app.ProgressDialog) dialog).getMessage());
        bridge.hideLoading();
        assertFalse(dialog.isShowing());
    }
}

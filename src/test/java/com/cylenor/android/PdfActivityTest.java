/*
 * Checks the receipt flow from the page bridge into PdfActivity against a LocalServer that serves
 * a PDF-looking body and an HTML page. open builds the activity and waits until the loading dialog
 * shown at launch closes, which marks the end of the download. Tests then inspect the cached file
 * named after the reserve number, the latest toast and the intent from the share button.
 */
package com.cylenor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PdfActivityTest {
    /**
     * The toast text PdfActivity shows in both failure tests below.
     */
    private static final String FAILURE = "領収書 が取得できませんでした";
    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        // The receipt body starts with the PDF signature, and the HTML page covers a download that
        // is not a PDF.
        server = new LocalServer(Map.of("/receipt.pdf", "%PDF-1.4 receipt", "/page.html", "<html></html>"));
    }

    @After
    public void stopServer() {
        server.close();
    }

    private PdfActivity open(Intent intent) throws Exception {
        PdfActivity activity = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
        // The dialog is taken right after setup, so the wait follows the one shown at launch and
        // not a later one.
        Dialog loading = ShadowDialog.getLatestDialog();
        LocalServer.await(() -> !loading.isShowing());
        return activity;
    }

    private PdfActivity open(String url) throws Exception {
        return open(new Intent().putExtra("url", url).putExtra("reserve_no", "R1"));
    }

    private static Intent share(PdfActivity activity) {
        activity.findViewById(R.id.buttonShare).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void receiptOpensFromThePageIsSavedShownAndShared() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSBridge bridge = (JSBridge) shadowOf((WebView) main.findViewById(R.id.webView)).getJavascriptInterface("JSBridge");
        // openPdf only starts PdfActivity, so the test builds the activity itself from the
        // captured intent.
        bridge.openPdf(server.url("/receipt.pdf"), "U", "T", "R1");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), intent.getComponent().getClassName());

        PdfActivity activity = open(intent);
        File file = new File(activity.getCacheDir(), "R1.pdf");
        assertEquals("%PDF-1.4 receipt", Files.readString(file.toPath()));
        assertNull(ShadowToast.getTextOfLatestToast());

        Intent chooser = share(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.cylenor.android.provider", stream.getAuthority());
        // The file is shared as a content URI from the app's provider rather than as a file path.
        assertTrue(stream.getPath().endsWith("/R1.pdf"));

        activity.findViewById(R.id.buttonBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedDownloadsShowTheToastLeaveNoFileAndShareNothing() throws Exception {
        // Closing the server at once leaves a port with nothing listening, so the connection
        // itself fails, unlike the 404 from the live server.
        LocalServer closed = new LocalServer(Map.of());
        closed.close();
        for (String url : new String[]{server.url("/missing.pdf"), closed.url("/receipt.pdf")}) {
            PdfActivity activity = open(url);
            assertEquals(FAILURE, ShadowToast.getTextOfLatestToast());
            assertFalse(new File(activity.getCacheDir(), "R1.pdf").exists());
            // With no file downloaded, the share button starts no activity.
            assertNull(share(activity));
            ShadowToast.reset();
        }
    }

    @Test
    public void downloadThatIsNotAPdfIsDeletedWithTheToast() throws Exception {
        PdfActivity activity = open(server.url("/page.html"));
        assertEquals(FAILURE, ShadowToast.getTextOfLatestToast());
        // The downloaded HTML is deleted rather than left in the cache.
        assertFalse(new File(activity.getCacheDir(), "R1.pdf").exists());
        assertNull(share(activity));
    }
}

/*
 * Downloads the PDF at the launching intent's "url" extra, saves it under the reservation number,
 * renders it in a PDFView and lets the user share it. onCreate shows a progress dialog and starts
 * a worker thread, which posts the download onto the view's UI thread. The download callback
 * either loads the file and enables sharing, or hides the dialog and shows a failure toast. The
 * can_share flag gates the share button, and pdf_filename and pdf_file are set only by a
 * successful download, then read by doShare and deleteCache.
 */
package com.cylenor.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.cylenor.android.utils.AsyncFileDownload;
import com.cylenor.android.utils.Common;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class PdfActivity extends AppCompatActivity {
    private final String title = "領収書";
    private PDFView pdf_view;
    /**
     * Starts false so the share button does nothing until complete() has set pdf_filename, which
     * doShare turns into a File.
     */
    private boolean can_share = false;
    private ProgressDialog progressDialog;
    private String pdf_filename;
    private File pdf_file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);
        Intent intent = getIntent();
        // The reservation number names the saved file, so "A123" gives "A123.pdf".
        final String reserve_no = intent.getStringExtra("reserve_no");
        final String pdf_url = intent.getStringExtra("url");
        getSupportActionBar().hide();

        ImageButton button_back = findViewById(R.id.buttonBack);
        button_back.setOnClickListener(view -> {
            finish();
        });
        ImageButton button_share = findViewById(R.id.buttonShare);
        button_share.setOnClickListener(view -> {
            if (can_share) {
                doShare();
            }
        });
        TextView title_view = findViewById(R.id.textPdfTitle);
        title_view.setText(title);

        pdf_view = findViewById(R.id.pdf_view);
        showLoading();

        new Thread(new Runnable() {
            public void run() {
                // ワーカースレッド用のメッセージループを準備
                Looper.prepare();
                // post runs the Runnable on the thread that owns pdf_view, so downloadFile and its
                // callbacks start from the UI thread even though this call is made on the worker
                // thread.
                pdf_view.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Common.downloadFile(PdfActivity.this, pdf_url, String.format("%s.pdf", reserve_no), null, new AsyncFileDownload.IDownloadCallback() {
                                @Override
                                public void complete(String file) {
                                    pdf_filename = file;
                                    pdf_file = new File(file);
                                    // Both whole-document and per-page render errors go to
                                    // deleteCache, which removes the downloaded file, shows the
                                    // failure toast and turns sharing off again.
                                    pdf_view.fromFile(pdf_file)
                                            .spacing(5)
                                            .onError(new OnErrorListener() {
                                                @Override
                                                public void onError(Throwable t) {
                                                    deleteCache();
                                                }
                                            }).onPageError(new OnPageErrorListener() {
                                        @Override
                                        public void onPageError(int page, Throwable t) {
                                            deleteCache();
                                        }
                                    }).load();
                                    // These run as soon as load() is called, not when rendering
                                    // finishes, so sharing is enabled first and only a later
                                    // render error clears it.
                                    hideLoading();
                                    can_share = true;
                                }

                                @Override
                                public void failure() {
                                    hideLoading();
                                    Toast.makeText(PdfActivity.this, String.format("%s が取得できませんでした", title), Toast.LENGTH_SHORT).show();
                                    can_share = false;
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            hideLoading();
                            deleteCache();
                        }
                    }});
            }
        }).start();
    }

    /**
     * The same failure message as failure() is shown even when pdf_file is null or already gone,
     * since the toast is outside both checks.
     */
    public void deleteCache() {
        if (pdf_file != null) {
            // キャッシュファイル削除
            if (pdf_file.exists()) {
                pdf_file.delete();
            }
        }
        Toast.makeText(this, String.format("%s が取得できませんでした", title), Toast.LENGTH_SHORT).show();
        can_share = false;
    }

    private void doShare() {
        try {
            // The authority is the package name plus ".provider", for example
            // "com.cylenor.android.provider". If no FileProvider is declared with that
            // authority, getUriForFile throws and the catch below logs it.
            final String AUTHORITY = getApplicationContext().getPackageName() + ".provider";
            final File savePath = new File(pdf_filename);
            Uri uriPath = FileProvider.getUriForFile(getApplicationContext(), AUTHORITY, savePath);
            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
            builder.setChooserTitle("PDFファイルをシェアする").setStream(uriPath).setType("application/pdf").startChooser();
        } catch (Exception e) {
            // The error is logged with the activity's short component name as the tag.
            Log.e(this.getComponentName().toShortString(), Objects.requireNonNull(e.getMessage()));
        } finally {
            // Running in finally closes any open dialog whether or not the chooser started, and
            // hideLoading does nothing when no dialog exists.
            hideLoading();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // プログレスダイアログ表示
    public void showLoading() {
        showLoading("");
    }

    // プログレスダイアログ表示(引数あり)
    public void showLoading(final String title) {
        // An existing dialog is reused, so repeated calls show one dialog rather than stacking new
        // ones.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.show();
    }

    // プログレスダイアログ消去
    public void hideLoading() {
        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog.dismiss();
            // Clearing the field makes a second hideLoading a no-op and lets the next showLoading
            // build a fresh dialog.
            progressDialog = null;
        }
    }
}

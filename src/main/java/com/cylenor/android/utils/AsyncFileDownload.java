/*
 * Downloads one URL into a file on a background thread and reports byte progress and the outcome
 * through two callback interfaces. The constructor fixes the URL, the target file and the
 * callbacks. After execute, connect, the copy loop and close run off the main thread, while
 * onProgressUpdate and onPostExecute run on the main thread. Progress pairs the running byte count
 * with the reported Content-Length, and a false result deletes the partly written file before
 * failure is reported.
 */
package com.cylenor.android.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AsyncFileDownload extends AsyncTask<String, Long, Boolean> {
    private final String TAG = "AsyncFileDownload";
    private final int TIMEOUT_READ = 30000;
    private final int TIMEOUT_CONNECT = 30000;
    private final int BUFFER_SIZE = 1024;

    private String urlString;
    private File outputFile;
    private long totalByte = 0;
    private long currentByte = 0;
    /**
     * One read buffer is reused for every chunk. An AsyncTask instance runs only once, so the
     * buffer is never shared between two downloads.
     */
    private byte[] buffer = new byte[BUFFER_SIZE];

    private IProgressCallback progress;
    private IDownloadCallback callback;

    private InputStream inputStream;
    private BufferedInputStream bufferedInputStream;
    private FileOutputStream fileOutputStream;

    public AsyncFileDownload(String urlString, File outputFile, IProgressCallback progress, IDownloadCallback callback) {
        this.urlString = urlString;
        this.outputFile = outputFile;
        this.progress = progress;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(String... values) {
        try {
            this.connect();
        } catch(IOException e) {
            Log.d(TAG, "ConnectError:" + e.toString());
            return false;
        }
        if(this.isCancelled()) {
            try { this.close(); } catch(IOException e) { }
            return false;
        }
        if(bufferedInputStream != null) {
            int readByte = 0;
            try {
                while ((readByte = bufferedInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, readByte);
                    currentByte += readByte;
                    if (this.isCancelled()) {
                        break;
                    }
                    // Progress is published after each chunk with the running total. For example,
                    // reads of 1024, 1024 and 952 bytes would report 1024, 2048 and 3000.
                    publishProgress(currentByte);
                }
            } catch (IOException e) {
                Log.d(TAG, e.toString());
                try { this.close(); } catch(IOException e2) { }
                return false;
            }
        }
        // Errors while flushing or closing are swallowed, so a completed copy still counts as
        // success.
        try {
            this.close();
        } catch(IOException e) {
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if(callback != null) {
            if(result) {
                callback.complete(outputFile.getAbsolutePath());
            } else {
                // A false result can leave a partial file from the copy loop, so the file is
                // removed before failure is reported.
                if(outputFile.exists()) {
                    outputFile.delete();
                }
                callback.failure();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if(progress != null) {
            // totalByte is -1 when the server sent no length, so a receiver computing a ratio has
            // to handle that case.
            progress.progress(values[0], totalByte);
        }
    }

    private void connect() throws IOException {
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();
        connection.setReadTimeout(TIMEOUT_READ);
        connection.setConnectTimeout(TIMEOUT_CONNECT);
        // Opening the input stream is the step that really connects, and its IOException reaches
        // doInBackground as a false result. The output file is created only after this succeeds.
        inputStream = connection.getInputStream();
        bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);
        try {
            fileOutputStream = new FileOutputStream(outputFile);
        } catch(IOException e) {
            bufferedInputStream.close();
            throw e;
        }
        this.totalByte = connection.getContentLength();
        this.currentByte = 0L;
    }

    private void close() throws IOException {
        fileOutputStream.flush();
        fileOutputStream.close();
        bufferedInputStream.close();
    }

    public interface IProgressCallback {
        void progress(long download, long total);
    }

    public interface IDownloadCallback {
        void complete(String filepath);
        void failure();
    }
}

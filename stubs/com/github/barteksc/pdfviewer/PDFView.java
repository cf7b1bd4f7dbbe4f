/*
 * Stand-in for the PDF renderer's view, whose native renderer can't load here. It renders
 * nothing: load reads the file after the call returns, as the real view decodes in the
 * background, and reports onError when it can't be read or doesn't start with the PDF header.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PDFView extends View {
    private static final byte[] PDF_HEADER = "%PDF-".getBytes(StandardCharsets.US_ASCII);

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;
        private OnErrorListener onErrorListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onErrorListener = listener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            return this;
        }

        public void load() {
            post(() -> {
                try (InputStream in = new FileInputStream(file)) {
                    byte[] header = new byte[PDF_HEADER.length];
                    if (in.read(header) != header.length || !Arrays.equals(header, PDF_HEADER)) {
                        throw new IOException("not a PDF: " + file);
                    }
                } catch (IOException e) {
                    if (onErrorListener != null) {
                        onErrorListener.onError(e);
                    }
                }
            });
        }
    }
}

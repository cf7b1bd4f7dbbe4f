/* Stand-in for the PDF renderer's listener for a document that can't be loaded. */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}

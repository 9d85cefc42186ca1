/*
 * Stand-in for com.github.barteksc.pdfviewer.listener.OnErrorListener (android-pdf-viewer, not
 * served by any registry here): told when a file can't be opened as a PDF.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}

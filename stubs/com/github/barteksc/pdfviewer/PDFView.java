/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView (android-pdf-viewer, not served by any registry
 * here): a plain view that takes a file, checks that it is a PDF (the "%PDF-" header; an /Encrypt
 * dictionary means a password, PdfPasswordException) and shows its name and page count; a file that
 * can't be read as a PDF is reported through OnErrorListener, on the main looper as the real one does.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.shockwave.pdfium.PdfPasswordException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends RelativeLayout {
    private static final String TAG = "PDFView";
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![s\\w])");

    private final TextView text;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        text = new TextView(context);
        text.setTextColor(Color.BLACK);
        text.setGravity(Gravity.CENTER);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(text, params);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    private void open(final File file, final int defaultPage, final OnErrorListener onError) {
        Throwable error = null;
        int pages = 0;
        try {
            // Reads and checks the whole file on the calling thread, where the library decodes it
            // in a background task.
            byte[] bytes = Files.readAllBytes(file.toPath());
            String content = new String(bytes, StandardCharsets.ISO_8859_1);
            if (!content.startsWith("%PDF-")) throw new IOException("File is not a PDF: " + file.getName());
            if (content.contains("/Encrypt")) throw new PdfPasswordException("Password required or incorrect password.");
            Matcher m = PAGE.matcher(content);
            while (m.find()) pages++;
        } catch (Throwable t) {
            error = t;
        }
        final Throwable failure = error;
        final int count = pages;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    Log.e(TAG, "load pdf error", failure);
                    if (onError != null) onError.onError(failure);
                    return;
                }
                text.setText(String.format("%s\n%d/%d", file.getName(), Math.min(defaultPage + 1, Math.max(count, 1)), count));
            }
        });
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private OnErrorListener onError;

        private Configurator(File file) {
            this.file = file;
        }

        /**
         * Ignored in this stub; in the library it turns swiping between pages on or off.
         */
        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        /**
         * Ignored here; the library would lay pages out horizontally.
         */
        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        /**
         * Ignored here; the library would zoom on double tap.
         */
        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onError(OnErrorListener onError) {
            this.onError = onError;
            return this;
        }

        public void load() {
            open(file, defaultPage, onError);
        }
    }
}

/*
 * Dialog that shows a PDF file from local storage. onCreateView inflates the layout, sets the
 * close button to dismiss the dialog, reads "filename" from the arguments and loads that file.
 * onStart then sizes the window from the "width" and "height" arguments, each defaulting to 50.
 * Both read the stored arguments without a null check, so arguments must be set before the dialog
 * is shown. Failures that happen while loading is set up and errors that the viewer reports later
 * are both shown as a Toast and logged.
 */
package co.com.quasato.midoctorlibrary.classes.general;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.shockwave.pdfium.PdfPasswordException;

import java.io.File;

public class PdfFragment extends DialogFragment {
    PDFView pdfView;

    String url;

    Bundle args;
    ImageButton btnClose;

    Context mContext;

    /**
     * A missing or unreadable file gives no message at all. For example, the default empty
     * filename makes a File that does not exist, so the dialog opens blank. Only exceptions thrown
     * while the load is being set up reach the catch block.
     */
    public void loadPDF(String filename) {
        try {
            File file = new File(filename);
            if (file.exists() && file.canRead()) {
                Log.e("", "loadPDF: READING FILE");
                // Opens on the first page with vertical swiping and double-tap enabled; later
                // failures go to errorListener.
                pdfView.fromFile(file)
                        .enableSwipe(true)
                        .swipeHorizontal(false)
                        .enableDoubletap(true)
                        .defaultPage(0)
                        .onError(errorListener)
                        .load();
            }
        } catch (Exception e) {
            Toast.makeText(mContext, "Ha ocurrido un error al abrir el archivo, por favor vuelva a intentarlo", Toast.LENGTH_SHORT).show();
            Log.e("", "loadPDF: ", e.fillInStackTrace());
        }
    }

    /**
     * Password-protected files get their own message; every other failure gets the general one.
     * Both use mContext, which is set in onCreateView before any load starts.
     */
    OnErrorListener errorListener = new OnErrorListener() {
        @Override
        public void onError(Throwable t) {
            if (t instanceof PdfPasswordException) {
                Toast.makeText(mContext, "El archivo no se ha podido abrir debido a que esta protegido por contraseña", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, "Ha ocurrido un error al abrir el archivo", Toast.LENGTH_LONG).show();
            }
            Log.e("", "onError: ON LOAD PDF " + t.getClass().getSimpleName(), t.fillInStackTrace());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.mdl_chatplg_pdf_fragment, container, false);
        // The context is taken before loadPDF runs, because its toasts need it.
        mContext = view.getContext();
        pdfView = (PDFView) view.findViewById(R.id.pdfView);
        btnClose = (ImageButton) view.findViewById(R.id.btnClosePdf);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Kept in a field so that onStart can read the size later.
        args = getArguments();
        String filename = args.getString("filename", "");

        loadPDF(filename);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window.setLayout takes pixels, so missing arguments give a 50 by 50 pixel window.
        int width = args.getInt("width", 50);
        int height = args.getInt("height", 50);
        getDialog().getWindow().setLayout(width, height);
    }
}

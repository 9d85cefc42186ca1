/*
 * Dialog fragment that shows a local image file in a zoomable view with a close button. It expects
 * the arguments "url" holding a file path, and optionally "width" and "height" in pixels, both
 * defaulting to 50. These set the dialog window size once the dialog is started.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.util;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import co.com.quasato.midoctorlibrary.R;

import com.jsibbold.zoomage.ZoomageView;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ImageMessageFragment  extends DialogFragment {

    private Bundle args;

    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    public ImageMessageFragment() {
        super();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mdl_chat_mainchat_imagefragment, container, false);
        ZoomageView zoomageView = (ZoomageView) view.findViewById(R.id.mdl_chat_mainchat_imagecontent);
        ImageButton close = (ImageButton) view.findViewById(R.id.mdl_chat_mainchat_closefragment);

        close.setOnClickListener(closeListener);

        // Kept in a field so onStart, which runs after onCreateView, can read the window size.
        args = getArguments();
        String path = args.getString("url");

        // Picasso decodes the file scaled to fit inside a 1000 by 1000 box, keeping the aspect
        // ratio, and shows a placeholder until the image is ready.
        Picasso.get().load(new File(path)).placeholder(R.drawable.mdl_loading_image).resize(1000, 1000).centerInside().into(zoomageView);

        return view;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        int width = args.getInt("width", 50);
        int height = args.getInt("height", 50);

        // Sized after super.onStart(), once the dialog has been shown, so the window exists; a
        // missing size falls back to 50 by 50 pixels.
        getDialog().getWindow().setLayout(width, height);
    }


}

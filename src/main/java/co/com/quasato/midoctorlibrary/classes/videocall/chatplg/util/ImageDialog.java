/*
 * Shows a local image file in a zoomable view inside a dialog with a close button. onCreateView
 * reads the arguments bundle, which must hold the file path under url. onStart later sizes the
 * window from the same bundle, so the arguments must be set before the dialog is shown.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.chatplg.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import co.com.quasato.midoctorlibrary.R;

import com.jsibbold.zoomage.ZoomageView;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ImageDialog extends DialogFragment {

    private Bundle args;

    public ImageDialog() {
    }

    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mdl_chat_imageview_fragment, container, false);
        ZoomageView mImageView = (ZoomageView) v.findViewById(R.id.img_chatviewer);
        ImageButton btnClose = (ImageButton) v.findViewById(R.id.btnCloseImageView);
        btnClose.setOnClickListener(closeListener);
        args = getArguments();
        String url = args.getString("url");
        // Picasso scales the image to fit within 1000 by 1000 pixels, keeping its aspect ratio,
        // and shows the placeholder until the image loads.
        Picasso.get().load(new File(url))
                .placeholder( R.drawable.mdl_loading_image )
                .resize(1000,1000).centerInside().into(mImageView);
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Without width or height arguments the window is 50 by 50 pixels.
        int width = args.getInt("width",50);
        int height = args.getInt("height",50);
        getDialog().getWindow().setLayout(width, height);
    }
}

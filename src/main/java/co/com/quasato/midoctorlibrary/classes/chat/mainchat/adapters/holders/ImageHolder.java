package co.com.quasato.midoctorlibrary.classes.chat.mainchat.adapters.holders;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.ChatCT;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.model.Message;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.ImageMessageFragment;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Binds image and PDF messages into one ImageView. For images, the message text is a local file
 * path loaded with Picasso. When that path is empty, the holder shows a progress bar and asks the
 * presenter to download the file. The last bound message is kept in myMessage so a click acts on
 * it. A loaded image opens in a dialog fragment sized to the display, a PDF is handed to the
 * presenter, and an empty path requests the download again. onClick reads myMessage, so
 * setTextMessage must have run first.
 */
public class ImageHolder extends BaseMessageHolder implements View.OnClickListener {
    private ImageView viewMessage;
    private ChatCT.Presenter controller;
    private AppCompatActivity activity;
    /**
     * Last message bound to this row, read by onClick and by the load error callback.
     */
    private Message myMessage;
    private ProgressBar progressImage;


    public ImageHolder(View itemView, AppCompatActivity activity, ChatCT.Presenter controller) {
        super(itemView);
        this.activity = activity;
        this.controller = controller;
        this.viewMessage = (ImageView) itemView.findViewById(R.id.mdl_chat_mainchat_message);
        this.progressImage = (ProgressBar) itemView.findViewById(R.id.mdl_chat_progess_image);
        this.viewMessage.setOnClickListener(this);
        // Hidden until a download is requested.
        progressImage.setVisibility(View.GONE);
    }


    @Override
    public void setTextMessage(final Message message) {
        this.myMessage = message;
        // Reset on every bind because holders are recycled, otherwise a reused row keeps the
        // spinner of an earlier download.
        progressImage.setVisibility(View.GONE);
        if (message != null) {
            if (message.getTypeMessage() == Message.Type.IMAGE) {
                // An empty path means the file is not on the device yet, which selects the
                // download branch below.
                if (!message.getMessage().equals("")) {
                    // Decoded to 500 by 500 pixels, with the default image shown until the bitmap
                    // is ready.
                    Picasso.get()
                            .load(new File(message.getMessage()))
                            .resize(500, 500)
                            .placeholder(R.drawable.mdl_chat_image_default)
                            .into(viewMessage, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(Exception e) {
                                    // Retry the load with a fresh Picasso instance
                                    new Picasso.Builder(activity)
                                            .build()
                                            .load(new File(myMessage.getMessage()))
                                            .resize(500, 500)
                                            .placeholder(R.drawable.mdl_chat_image_default)
                                            .into(viewMessage);
                                }
                            });

                } else {
                    // File not available locally yet: show placeholder and request download
                    progressImage.setVisibility(View.VISIBLE);
                    // fit() scales the default image to the view's measured size.
                    Picasso.get().load(R.drawable.mdl_chat_image_default).placeholder(R.drawable.mdl_chat_image_default).fit().into(viewMessage);
                    // Nothing in this holder reacts to the download finishing, so the image
                    // appears only when the row is bound again with a non-empty path.
                    controller.downloadFile(message.getEncrytMessage(), message.getIdMessage(), message.getType());
                }
            } else if (message.getTypeMessage() == Message.Type.PDF) {
                // PDFs always show a fixed icon, whether or not the file path is set, and no
                // progress bar.
                Picasso.get().load(R.drawable.mdl_ic_pdf).fit().into(viewMessage);

            }

        }
    }

    @Override
    public void onClick(View v) {
        // Same rule as in setTextMessage: an empty path means the file still has to be downloaded.
        if (!myMessage.getMessage().equals("")) {
            progressImage.setVisibility(View.GONE);
            if (myMessage.getTypeMessage() == Message.Type.IMAGE) {
                FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
                Fragment prev = this.activity.getSupportFragmentManager().findFragmentByTag("dialog");
                // When a fragment tagged "dialog" is already found, the method returns without
                // building or showing a new one.
                if (prev != null) {
                    transaction.remove(prev);
                    transaction.addToBackStack(null);
                    return;
                }
                transaction.addToBackStack(null);

                ImageMessageFragment newFragment = new ImageMessageFragment();
                Bundle args = new Bundle();
                args.putString("url", myMessage.getMessage());
                // Display size in pixels goes to the fragment. For example, a 1080 by 1920 screen
                // gives width 1080 and height 1920.
                DisplayMetrics dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                args.putInt("width", dm.widthPixels);
                args.putInt("height", dm.heightPixels);

                newFragment.setArguments(args);
                // Tagged "dialog", the tag looked up above.
                newFragment.show(transaction, "dialog");
            } else if (myMessage.getTypeMessage() == Message.Type.PDF) {
                controller.showPdf(myMessage.getMessage());
            }
        }
        else{
            // Tapping a row whose file is still missing shows the spinner and requests the same
            // download as the bind does.
            progressImage.setVisibility(View.VISIBLE);
            controller.downloadFile(myMessage.getEncrytMessage(), myMessage.getIdMessage(), myMessage.getType());
        }
    }


}

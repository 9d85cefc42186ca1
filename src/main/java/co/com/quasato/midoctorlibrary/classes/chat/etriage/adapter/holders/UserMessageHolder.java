/*
 * Chat row for the user's own messages: setMessage puts the text in its view, and setPhoto loads a
 * profile image into the avatar with Picasso. The image is rounded by a value taken from the
 * avatar's measured height.
 */
package co.com.quasato.midoctorlibrary.classes.chat.etriage.adapter.holders;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.model.Message;
import co.com.quasato.midoctorlibrary.classes.general.RoundCornerTransform;

import com.squareup.picasso.Picasso;

public class UserMessageHolder extends BaseMessageHolder {

    private ImageView imgProfileUser;
    private ImageView imgStatus;
    private TextView txtMessague;

    public UserMessageHolder(View inflaterView) {
        super(inflaterView);
        imgProfileUser = inflaterView.findViewById(R.id.etriage_iconuser);
        imgStatus = inflaterView.findViewById(R.id.imageView2);
        txtMessague = inflaterView.findViewById(R.id.etriage_user_message);
        type = Message.Type.UserMessage;
    }

    public TextView getMessage() {
        return txtMessague;
    }

    @Override
    public void setMessage(Message message) {
        txtMessague.setText(message.message);
    }

    public void setPhoto(Uri uriPath) {
        // Measures the avatar before layout, with width capped at 64 pixels and height
        // unspecified, so getMeasuredHeight has a value to read.
        imgProfileUser.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Twice the measured height is the first RoundCornerTransform argument; a 40-pixel avatar
        // gives 80.
        int height = imgProfileUser.getMeasuredHeight() * 2;
        Log.i("UserMessageHolder", "UserMessageHolder: " + height);
        // fit() resizes the image to the target's bounds, and the placeholder icon shows until the
        // load finishes.
        Picasso.get()
                .load(uriPath)
                .placeholder(R.drawable.mdl_user_icon)
                .fit()
                .transform(new RoundCornerTransform(height, 0))
                .into(imgProfileUser);
    }
}

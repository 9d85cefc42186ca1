package co.com.quasato.midoctorlibrary.classes.chat.mainchat.adapters.holders;

import android.view.View;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.model.Message;

/**
 * Informational row that puts the message's plain text straight into a TextView, without
 * decryption. A null message fails here, since nothing checks for it.
 */
public class InfoHolder extends BaseMessageHolder {

    private TextView viewMessage;

    public InfoHolder(View itemView) {
        super(itemView);
        this.viewMessage = (TextView) itemView.findViewById(R.id.mdl_chat_mainchat_info);
    }

    public TextView getMessage() {
        return viewMessage;
    }


    @Override
    public void setTextMessage(Message message) {
        this.viewMessage.setText(message.getMessage());
    }
}

package co.com.quasato.midoctorlibrary.classes.chat.mainchat.adapters.holders;

import android.view.View;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.ChatCT;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.model.Message;

/**
 * Text message row that shows the presenter's decryption of the message's encrypted payload, not
 * its plain message field.
 */
public class MessageHolder extends BaseMessageHolder  {
    private TextView viewMessage;
    private ChatCT.Presenter controller;
    public MessageHolder(View itemView, ChatCT.Presenter controller) {
        super(itemView);
        this.viewMessage = (TextView) itemView.findViewById(R.id.mdl_chat_mainchat_message);
        this.controller = controller;

    }


    public TextView getMessage() {
        return viewMessage;
    }

    @Override
    public void setTextMessage(Message message) {
        // The message must not be null. Decryption runs on every bind, including when a recycled
        // row is rebound to the same message.
        this.viewMessage.setText(controller.getTextDecrypt(message.getEncrytMessage()));
    }


}

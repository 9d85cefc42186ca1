/*
 * Chat row for plain bot text: the constructor finds the text view, setMessage copies
 * message.message into it, and getTitle exposes that view.
 */
package co.com.quasato.midoctorlibrary.classes.chat.etriage.adapter.holders;

import android.view.View;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.model.Message;

public class ChatbotMessageHolder extends BaseMessageHolder {

    private TextView chatbotText;

    public ChatbotMessageHolder(View itemView) {
        super(itemView);
        chatbotText = itemView.findViewById(R.id.etriage_chatbot_message);
        type = Message.Type.ChatbotMessage;
    }

    public TextView getTitle(){
        return chatbotText;
    }

    @Override
    public void setMessage(Message message) {
        // Only the one-argument overload is overridden; the two-argument one stays a no-op.
        chatbotText.setText(message.message);
    }
}

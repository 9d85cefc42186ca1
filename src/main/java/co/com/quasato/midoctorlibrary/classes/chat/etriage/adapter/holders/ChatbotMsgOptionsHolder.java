/*
 * Chat row for a bot message with a list of answer options. Each two-argument setMessage builds a
 * fresh OptionsAdapter over message.options and hands it the click listener and row position. It
 * then shows or hides the text, bot icon and status image based on the message text.
 */
package co.com.quasato.midoctorlibrary.classes.chat.etriage.adapter.holders;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.adapter.OptionsAdapter;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.model.Message;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.util.OnOptionClickListener;

public class ChatbotMsgOptionsHolder extends BaseMessageHolder {

    private ImageView imgStatus;
    private ImageView imgIconChatBot;
    private TextView txtMessage;
    private RecyclerView recyclerOptions;
    private OptionsAdapter adapter;
    /**
     * Supplied by the creator of the holder and passed to every adapter built in setMessage.
     */
    private OnOptionClickListener onOptionClickListener;

    public ChatbotMsgOptionsHolder(View itemView,
                                   OnOptionClickListener onOptionClickListener) {
        super(itemView);
        imgStatus = itemView.findViewById(R.id.imageView2);
        imgIconChatBot = itemView.findViewById(R.id.etriage_iconchatbot);
        txtMessage = itemView.findViewById(R.id.etriage_chatbot_messag_option);
        recyclerOptions = itemView.findViewById(R.id.etriage_chatbot_rv_options);
        this.onOptionClickListener = onOptionClickListener;
        type = Message.Type.ChatbotOption;
    }

    public TextView getMessage() {
        return txtMessage;
    }

    /**
     * Only this overload binds; the one-argument setMessage inherited from the base does nothing
     * here.
     */
    @Override
    public void setMessage(Message message, int position) {
        // Initialize the adapter in order to show the options
        adapter = new OptionsAdapter(message.options, onOptionClickListener, position);
        // The layout manager and adapter are replaced on each bind, so a recycled holder never
        // keeps the previous message's options.
        recyclerOptions.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        recyclerOptions.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The marker text hides the text, icon and status views; the else branch makes them
        // visible again for a recycled holder. A null message.message throws
        // here.
        if (message.message.equals("servicio_chat")) {
            txtMessage.setVisibility(View.GONE);
            imgIconChatBot.setVisibility(View.GONE);
            imgStatus.setVisibility(View.GONE);
        } else {
            txtMessage.setVisibility(View.VISIBLE);
            imgIconChatBot.setVisibility(View.VISIBLE);
            imgStatus.setVisibility(View.VISIBLE);
            // Text is only set on this branch; the hidden branch leaves whatever a recycled holder
            // last showed.
            txtMessage.setText(message.message);
        }

    }

}

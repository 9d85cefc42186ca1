/*
 * Adapter for the e-triage conversation list. Each Message's type value becomes the RecyclerView
 * view type. onCreateViewHolder turns that value back into Message.Type to pick a row layout and
 * holder. The option and link holders get the option listener, and user rows get the patient photo
 * when one is set.
 */
package co.com.quasato.midoctorlibrary.classes.chat.etriage.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.adapter.holders.BaseMessageHolder;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.adapter.holders.ChatbotLinkHolder;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.adapter.holders.ChatbotLoadingHolder;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.adapter.holders.ChatbotMessageHolder;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.adapter.holders.ChatbotMsgOptionsHolder;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.adapter.holders.InfoHolder;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.adapter.holders.UserMessageHolder;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.model.Message;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.util.OnOptionClickListener;

import java.util.List;

/**
 * Rows of the e-triage conversation; the row type is the Message.Type value of each message.
 */
public class MessageAdapter extends RecyclerView.Adapter<BaseMessageHolder> {

    /**
     * Read directly at bind time, so whoever changes this list must notify the adapter.
     */
    public List<Message> messageList;
    /**
     * Photo shown beside the user's messages; null keeps the default icon.
     */
    public Uri patientPhoto;
    /**
     * Handed only to the option and link holders, which report taps through it.
     */
    private OnOptionClickListener listener;

    public MessageAdapter(List<Message> messages, OnOptionClickListener listener) {
        this.messageList = messages;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per Message.Type, so rows of the same type share recycled holders.
        return messageList.get(position).type.value;
    }

    @Override
    public BaseMessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Message types with no case of their own are shown with the plain chatbot message row.
        switch (Message.getTypeByValue(viewType)) {
            case UserMessage:
                return new UserMessageHolder(inflater.inflate(R.layout.mdl_etriage_row_user_message, parent, false));
            case Info:
                return new InfoHolder(inflater.inflate(R.layout.mdl_etriage_row_info, parent, false));
            case ChatbotLoading:
                return new ChatbotLoadingHolder(inflater.inflate(R.layout.mdl_etriage_row_chatbot_loading, parent, false));
            case ChatbotOption:
                return new ChatbotMsgOptionsHolder(inflater.inflate(R.layout.mdl_etriage_row_chatbot_options, parent, false), listener);
            case ChatbotLink:
                return new ChatbotLinkHolder(inflater.inflate(R.layout.mdl_etriage_row_chatbot_link, parent, false), listener);
            case ChatbotMessage:
            default:
                return new ChatbotMessageHolder(inflater.inflate(R.layout.mdl_etriage_row_chatbot_message, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(BaseMessageHolder holder, int position) {
        Message message = messageList.get(position);
        // Applied only when a photo exists, so holders otherwise keep the icon from their layout.
        if (holder instanceof UserMessageHolder && patientPhoto != null) {
            ((UserMessageHolder) holder).setPhoto(patientPhoto);
        }
        holder.setMessage(message);
        holder.setMessage(message, position);
    }

    @Override
    public int getItemCount() {
        // A null list shows an empty conversation instead of throwing.
        return messageList != null ? messageList.size() : 0;
    }
}

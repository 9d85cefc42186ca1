/*
 * Chat row for the bot's loading indicator: it looks up three round images, a status image and
 * their container, and tags itself as ChatbotLoading.
 */
package co.com.quasato.midoctorlibrary.classes.chat.etriage.adapter.holders;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.model.Message;

public class ChatbotLoadingHolder extends BaseMessageHolder {

    private ConstraintLayout constraintLoading;
    private ImageView imgLoad1;
    private ImageView imgLoad2;
    private ImageView imgLoad3;
    private ImageView imgStatusUsers;


    public ChatbotLoadingHolder(View view) {
        super(view);
        imgLoad1 = view.findViewById(R.id.etriage_chatbot_loading_round_1);
        imgLoad2 = view.findViewById(R.id.etriage_chatbot_loading_round_2);
        imgLoad3 = view.findViewById(R.id.etriage_chatbot_loading_round_3);
        // The same imageView2 id is also looked up by the user and options holders.
        imgStatusUsers = view.findViewById(R.id.imageView2);
        constraintLoading = view.findViewById(R.id.constraint_etriage_Loading);
        type = Message.Type.ChatbotLoading;
    }

    /**
     * Go shows the loading container; Close uses GONE, so the hidden container takes no layout
     * space.
     */
    private void Go(){constraintLoading.setVisibility(View.VISIBLE);}
    private void Close(){ constraintLoading.setVisibility(View.GONE);}
}

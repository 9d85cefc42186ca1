/*
 * Base view holder for chat rows. It looks up, once per holder, the views every message layout
 * shares: check mark, date, hour, bubble background, root, and the conversation start and end
 * banners. The adapter and subclasses then reach them through getters. Subclasses override
 * setTextMessage to bind a Message, while the base setTextMessage and setMessage do nothing. Every
 * layout used with it must contain the bubble view with a GradientDrawable background, since the
 * constructor casts and mutates it.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.adapters.holders;

import android.graphics.drawable.GradientDrawable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.model.Message;

public abstract class BaseMessageHolder extends RecyclerView.ViewHolder {
    private ImageView viewCheck;
    private TextView viewDate;
    private TextView viewHour;
    private GradientDrawable backgroundDrawable;
    /**
     * Left package-private, so subclasses in this package can read these three layouts directly as
     * well as through the getters.
     */
    ConstraintLayout constraintLayout;
    ConstraintLayout msgInitConversation;
    ConstraintLayout msgEndConversation;


    public BaseMessageHolder(View itemView) {
        super(itemView);
        this.viewCheck = (ImageView) itemView.findViewById(R.id.mdl_chat_mainchat_checkmarck);
        this.viewDate = (TextView) itemView.findViewById(R.id.mdl_chat_mainchat_date);
        this.viewHour = (TextView) itemView.findViewById(R.id.mdl_chat_mainchat_hour);
        // The bubble's background must be a GradientDrawable in the layout, or this cast throws
        // when the holder is built. Mutated so that tinting one row does not tint every bubble.
        this.backgroundDrawable = ((GradientDrawable) ((ConstraintLayout) itemView.findViewById(R.id.mdl_chat_mainchat_message_constraint)).getBackground().mutate());
        // findViewById returns null when a layout lacks one of these ids, so a getter can hand
        // back null for layouts without banners.
        constraintLayout = (ConstraintLayout) itemView.findViewById(R.id.mdl_chat_mainchat_message_root);
        this.msgInitConversation = (ConstraintLayout) itemView.findViewById(R.id.mdl_chat_mainchat_constraint_initConversation);
        this.msgEndConversation = (ConstraintLayout) itemView.findViewById(R.id.mdl_chat_mainchat_constraint_endConversation);

    }


    public ImageView getViewCheck() {
        return viewCheck;
    }

    public TextView getViewDate() {
        return viewDate;
    }

    public TextView getViewHour() {
        return viewHour;
    }

    public GradientDrawable getBackgroundDrawable() {
        return backgroundDrawable;
    }


    /**
     * Does nothing by default, so a subclass that does not override it, such as NoAnsweredHolder,
     * leaves the shared views as the layout defines them.
     */
    public void setTextMessage(Message message) {

    }

    public void setMessage(String message) {

    }


    public ConstraintLayout getMsgInitConversation() {
        return msgInitConversation;
    }

    public ConstraintLayout getMsgEndConversation() {
        return msgEndConversation;
    }


    public ConstraintLayout getConstraintLayout() {
        return constraintLayout;
    }
}

/*
 * Base view holder for chat rows; subclasses set their message type and override whichever empty
 * setMessage overload they bind with.
 */
package co.com.quasato.midoctorlibrary.classes.chat.etriage.adapter.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import co.com.quasato.midoctorlibrary.classes.chat.etriage.model.Message;

public abstract class BaseMessageHolder extends RecyclerView.ViewHolder {

    public Message.Type type;

    public BaseMessageHolder(View itemView) {
        super(itemView);
    }

    public void setMessage(Message message){

    }
    public void setMessage(Message message, int position){

    }
}

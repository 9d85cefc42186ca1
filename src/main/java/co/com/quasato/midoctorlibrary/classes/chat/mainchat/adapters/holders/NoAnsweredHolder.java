package co.com.quasato.midoctorlibrary.classes.chat.mainchat.adapters.holders;

import android.view.View;

/**
 * Row type with no binding of its own; only the shared views from the base class are looked up.
 */
public class NoAnsweredHolder extends BaseMessageHolder {

    public NoAnsweredHolder(View itemView) {
        super(itemView);
    }
}

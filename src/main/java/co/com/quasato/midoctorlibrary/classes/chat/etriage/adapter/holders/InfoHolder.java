/*
 * Chat row for informational notices: the constructor finds the info text view, setMessage copies
 * message.message into it, and getMessage returns the view itself rather than the text.
 */
package co.com.quasato.midoctorlibrary.classes.chat.etriage.adapter.holders;

import android.view.View;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.model.Message;

public class InfoHolder extends BaseMessageHolder {

  private TextView viewMessInfo;

  public InfoHolder(View inflaterView) {
    super(inflaterView);
    viewMessInfo = inflaterView.findViewById(R.id.etriage_message_info);
    type = Message.Type.Info;
  }

  public TextView getMessage() {
    return viewMessInfo;
  }

  @Override
  public void setMessage(Message message) {
    viewMessInfo.setText(message.message);
  }
}

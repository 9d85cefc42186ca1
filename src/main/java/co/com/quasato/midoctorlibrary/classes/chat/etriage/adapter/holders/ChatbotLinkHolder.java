/*
 * Chat row that shows a fixed link label on a primary-colored background. Taps go to the option
 * listener as option 0, at the row position stored by the last two-argument setMessage call.
 */
package co.com.quasato.midoctorlibrary.classes.chat.etriage.adapter.holders;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.model.Message;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.util.OnOptionClickListener;

public class ChatbotLinkHolder extends BaseMessageHolder {

  TextView textView;
  OnOptionClickListener onOptionClickListener;
  int position;

  public ChatbotLinkHolder(View itemView,
                           OnOptionClickListener onOptionClickListener) {
    super(itemView);
    textView = itemView.findViewById(R.id.etriage_chatbot_option_text);
    this.onOptionClickListener = onOptionClickListener;
    type = Message.Type.ChatbotLink;

    // The cast requires the layout to give the text view a GradientDrawable background; otherwise
    // construction throws ClassCastException.
    GradientDrawable gradientDrawable = (GradientDrawable) textView.getBackground();
    textView.setTextColor(Color.WHITE);
    gradientDrawable.setColor(ContextCompat.getColor(itemView.getContext(), R.color.mdl_colorPrimary));

    textView.setText(R.string.mdl_etriage_txt_golink);
    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Reads the field at click time, so it reports 0 until setMessage(message, position) has
        // run.
        ChatbotLinkHolder.this.onOptionClickListener.onOptionClick(0, position);
      }
    });
  }

  @Override
  public void setMessage(Message message, int position) {
    Log.i("ChatbotLinkHolder", "setMessage: messagePosition " + position);
    this.position = position;
  }

  @Override
  public void setMessage(Message message) {
    Log.i("ChatbotLinkHolder", "setMessage: ");
    // Keeps the base no-op; only the two-argument overload stores the position.
    super.setMessage(message);
  }
}

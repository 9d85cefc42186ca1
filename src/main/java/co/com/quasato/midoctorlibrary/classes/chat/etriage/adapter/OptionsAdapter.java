/*
 * Adapter for the option buttons inside one chatbot message. Each row shows an option label on a
 * primary-coloured background. A tap sends the option's current adapter position together with the
 * message position that was fixed when the adapter was built.
 */
package co.com.quasato.midoctorlibrary.classes.chat.etriage.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.model.Option;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.util.OnOptionClickListener;

import java.util.List;

/**
 * Option buttons of one chatbot message. A tap reports the option index first and the position of
 * the message in the chat second, the order ETriagePT.onOptionClick reads them.
 */
public class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionViewHolder> {

    private List<Option> options;
    private OnOptionClickListener listener;
    /**
     * Fixed at construction. It is reported unchanged with every tap, so it must match the
     * message's place in the chat list.
     */
    private int messagePosition;

    public OptionsAdapter(List<Option> options, OnOptionClickListener listener, int messagePosition) {
        this.options = options;
        this.listener = listener;
        this.messagePosition = messagePosition;
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mdl_etriage_row_option, parent, false);
        return new OptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        holder.text.setText(options.get(position).label);
    }

    @Override
    public int getItemCount() {
        return options != null ? options.size() : 0;
    }

    class OptionViewHolder extends RecyclerView.ViewHolder {
        private TextView text;

        OptionViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.etriage_chatbot_option_text);
            // The cast requires the row layout's text background to be a GradientDrawable shape.
            GradientDrawable background = (GradientDrawable) text.getBackground();
            background.setColor(ContextCompat.getColor(itemView.getContext(), R.color.mdl_colorPrimary));
            text.setTextColor(Color.WHITE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time. NO_POSITION appears while the row is being
                    // laid out or removed, and such a tap is dropped.
                    int optionIndex = getAdapterPosition();
                    if (optionIndex != RecyclerView.NO_POSITION) {
                        // For example, the third button of the message at chat position 5 reports
                        // (2, 5).
                        listener.onOptionClick(optionIndex, messagePosition);
                    }
                }
            });
        }
    }
}

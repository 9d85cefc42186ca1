/*
 * Shows a list of beneficiaries in a RecyclerView, one row per item with the name and a radio
 * button. Rows are inflated in onCreateViewHolder and filled in onBindViewHolder. Row taps are
 * reported as positions through OnItemClickListener. The checked row is whichever position equals
 * the public activeBeneficiaryPosition field.
 */
package co.com.quasato.midoctorlibrary.classes.chat.beneficiary.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.beneficiary.data.model.Beneficiary;

import java.util.List;

public class BeneficiaryAdapter extends RecyclerView.Adapter<BeneficiaryAdapter.ViewHolder> {

    private List<Beneficiary> beneficiaries;
    /**
     * Index of the row whose radio button is checked on bind. -1 matches no position, so every row
     * shows unchecked. Changing it only affects rows when they are bound again.
     */
    public int activeBeneficiaryPosition = -1;
    OnItemClickListener onItemClickListener;


    public BeneficiaryAdapter(List<Beneficiary> beneficiaries, OnItemClickListener onItemClickListener) {
        this.beneficiaries = beneficiaries;
        this.onItemClickListener = onItemClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final RadioButton rbdButton;
        private final TextView txtName;
        OnItemClickListener onItemClickListener;

        /**
         * A click anywhere on the row goes to the listener. getAdapterPosition is read at click
         * time, so the index follows the holder's current binding rather than where it was
         * created.
         */
        public ViewHolder(View view, OnItemClickListener onItemClickListener) {
            super(view);
            rbdButton = view.findViewById(R.id.rdb_etriage_radioBtn);
            txtName = view.findViewById(R.id.lbl_etriage_name_benefic);
            this.onItemClickListener = onItemClickListener;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("BeneficiaryAdapter", "onClick: itemView");
                    ViewHolder.this.onItemClickListener.onClick(getAdapterPosition());
                }
            });
        }

        public RadioButton getRadioButton() {
            return rbdButton;
        }

        public TextView getTextView() {
            return txtName;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mdl_item_beneficiary, parent, false);
        return new ViewHolder(v, onItemClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Beneficiary b = beneficiaries.get(position);
        holder.getTextView().setText(b.nombre);
        // Set on every bind, true or false, because a recycled holder keeps the checked state of
        // the row it showed before.
        holder.getRadioButton().setChecked(position == activeBeneficiaryPosition);
    }

    @Override
    public int getItemCount() {
        return beneficiaries.size();
    }

    public interface OnItemClickListener{
        void onClick(int position);
    }
}

/*
 * Lists the codes already picked in Cie10VW, one grey row per entry showing its full name, and
 * turns a row tap into a removal request. The listener gets the row's adapter position with false,
 * and Cie10VW uses that position as an index into its selected list to move the entry back.
 */
package co.com.quasato.midoctorlibrary.classes.chat.medicalnote;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.model.CIE10;

import java.util.List;

public class Cie10SelectedAdapter extends RecyclerView.Adapter<Cie10SelectedAdapter.CieSelecViewHolder> {

    OnCie10Selected listener;
    List<CIE10> list;

    public Cie10SelectedAdapter(List<CIE10> list, OnCie10Selected listener) {
        this.listener = listener;
        this.list = list;
    }

    /**
     * Only swaps the reference and does not refresh, so the caller must call notifyDataSetChanged
     * afterwards, as Cie10VW does.
     */
    public void setList(List<CIE10> list) {
        this.list = list;
    }

    @Override
    public CieSelecViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mdl_chat_list_filter_list_cell,parent,false);

        return new CieSelecViewHolder(view,listener);
    }

    @Override
    public void onBindViewHolder(CieSelecViewHolder holder, int position) {
        CIE10 cie10 = list.get(position);
        holder.txt.setText(cie10.getFullName());
        holder.txt.setTextColor(Color.rgb(151,151,151));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class CieSelecViewHolder extends RecyclerView.ViewHolder{

        TextView txt;

        OnCie10Selected listener;

        public CieSelecViewHolder(View itemView, OnCie10Selected listener) {
            super(itemView);
            txt = (TextView) itemView.findViewById(R.id.mdl_list_chat_filter_cell_txt);
            this.listener = listener;
            // The click listener is a field initialised before the rest of the constructor body
            // runs, so it already exists when it is attached to the row.
            itemView.setOnClickListener(onClickListener);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //REMOVE
                listener.OnCie10Selected(getAdapterPosition(),false);

            }
        };

    }
}

/*
 * Shows the CIE10 codes that can still be picked in Cie10VW, one grey row per entry with its full
 * name. Tapping a row reports the row's adapter position with true, which Cie10VW reads as a
 * request to add that code to its selection.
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

public class CieAdapter extends RecyclerView.Adapter<CieAdapter.CieViewHolder> {

    List<CIE10> list;
    OnCie10Selected listener;

    public CieAdapter(List<CIE10> list, OnCie10Selected listener) {
        this.list = list;
        this.listener = listener;
    }

    /**
     * Replaces the reference without refreshing. Cie10VW sets either its full list or a filtered
     * copy here and then calls notifyDataSetChanged.
     */
    public void setList(List<CIE10> list) {
        this.list = list;
    }

    /**
     * Cie10VW reads this to resolve a tapped position, since the rows may come from a filtered
     * list rather than the full one.
     */
    public List<CIE10> getList() {
        return list;
    }

    /**
     * Both methods act on whatever list is held, which can be the fragment's full list object
     * itself, and neither notifies the view.
     */
    public void removeItem(int index){
        list.remove(index);
    }

    public void addItem(CIE10 item){
        list.add(item);
    }

    @Override
    public CieViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mdl_chat_list_filter_list_cell,parent,false);
        return new CieViewHolder(view,listener);
    }

    @Override
    public void onBindViewHolder(CieViewHolder holder, int position) {
        CIE10 cie = list.get(position);
        holder.txt.setText(cie.getFullName());
        holder.txt.setTextColor(Color.rgb(151,151,151));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class CieViewHolder extends RecyclerView.ViewHolder{

        TextView txt;

        OnCie10Selected listener;

        public CieViewHolder(View itemView, OnCie10Selected listener) {
            super(itemView);
            txt = (TextView) itemView.findViewById(R.id.mdl_list_chat_filter_cell_txt);
            this.listener = listener;
            itemView.setOnClickListener(onClickListener);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ADD
                listener.OnCie10Selected(getAdapterPosition(),true);

            }
        };

    }
}

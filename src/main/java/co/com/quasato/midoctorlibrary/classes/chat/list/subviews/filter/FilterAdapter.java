/*
 * Shows the names from a FilterList dialog's list, gives the selected entry its own color, and
 * passes row taps back to that dialog. The adapter holds no data of its own. It reads the dialog's
 * list and selectedModel fields at every bind and count, so when the dialog swaps its list for a
 * filtered one, a notifyDataSetChanged call is enough to show it.
 */
package co.com.quasato.midoctorlibrary.classes.chat.list.subviews.filter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.list.util.OnContactSelectedListener;
import co.com.quasato.midoctorlibrary.classes.chat.model.SelectableModel;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {
    FilterList filterList;
    OnContactSelectedListener onContactSelectedListener;

    public FilterAdapter(FilterList filterList) {
        this.filterList = filterList;
        // The dialog is both the data source and the tap listener, so a tap's position indexes the
        // same list this adapter shows.
        onContactSelectedListener = filterList;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mdl_chat_list_filter_list_cell, viewGroup, false);
        FilterViewHolder viewHolder = new FilterViewHolder(v, onContactSelectedListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(FilterViewHolder filterViewHolder, int i) {
        SelectableModel model = filterList.list.get(i);
        filterViewHolder.txt.setText(model.getFullName());
        // A row gets the highlight color when its code equals the selected model's code. With no
        // selection every row gets the plain color, which also resets recycled rows that were
        // highlighted before.
        if(filterList.selectedModel != null){
            if(filterList.selectedModel.getCode().equals(model.getCode())){
                filterViewHolder.txt.setTextColor(Color.rgb(68,192,198));
            } else {
                filterViewHolder.txt.setTextColor(Color.rgb(151,151,151));
            }
        } else {
            filterViewHolder.txt.setTextColor(Color.rgb(151,151,151));
        }
    }

    @Override
    public int getItemCount() {
        return filterList.list.size();
    }


    static class FilterViewHolder extends RecyclerView.ViewHolder {

        TextView txt;
        OnContactSelectedListener onContactSelectedListener;

        public FilterViewHolder(View itemView, OnContactSelectedListener onContactSelectedListener) {
            super(itemView);
            txt = itemView.findViewById(R.id.mdl_list_chat_filter_cell_txt);
            this.onContactSelectedListener = onContactSelectedListener;
            itemView.setOnClickListener(onClickListener);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContactSelectedListener.onContactSelected(getAdapterPosition());
            }
        };
    }
}

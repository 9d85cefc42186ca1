/*
 * Binds rows of two values to cards, each value under a heading taken from a shared title list, so
 * every row shows the same two headings. setListItem swaps the rows without refreshing the
 * RecyclerView.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.TwoFields;

import java.util.List;

public class TwoFieldsAdapter extends RecyclerView.Adapter<TwoFieldsAdapter.TwoFieldsViewHolder> {
    private List<TwoFields> listItem;
    private Context context;
    private List<String> listTitleItem;

    public TwoFieldsAdapter(List<TwoFields> listItem, List<String> listTitleItem, Context context) {
        this.listItem = listItem;
        this.context = context;
        this.listTitleItem = listTitleItem;
    }


    @Override
    public TwoFieldsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mdl_resource_cardrv_two_fields, parent, false);
        return new TwoFieldsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TwoFieldsViewHolder holder, int position) {
        // listTitleItem needs at least two entries; index 0 heads the first value and index 1 the
        // second, and any extra entries are ignored.
        holder.titleItem1.setText(listTitleItem.get(0));
        holder.titleItem2.setText(listTitleItem.get(1));
        holder.item1.setText(listItem.get(position).getItem1());
        holder.item2.setText(listItem.get(position).getItem2());
    }

    /**
     * Reference swap only; the caller must notify the adapter afterwards.
     */
    public void setListItem(List<TwoFields> listItem) {
        this.listItem = listItem;
    }

    @Override
    public int getItemCount() {
        // Requires a non-null listItem, whose size is the row count.
        return listItem.size();
    }

    public static class TwoFieldsViewHolder extends RecyclerView.ViewHolder{
        private TextView titleItem1;
        private TextView titleItem2;
        private TextView item1;
        private TextView item2;

        /**
         * Views are looked up by id once per holder and reused across binds.
         */
        public TwoFieldsViewHolder(View view) {
            super(view);
            titleItem1 = (TextView) view.findViewById(R.id.mdl_two_fields_titleItem1);
            titleItem2 = (TextView) view.findViewById(R.id.mdl_two_fields_titleItem2);
            item1 = (TextView) view.findViewById(R.id.mdl_two_fields_item1);
            item2 = (TextView) view.findViewById(R.id.mdl_two_fields_item2);
        }
    }
}

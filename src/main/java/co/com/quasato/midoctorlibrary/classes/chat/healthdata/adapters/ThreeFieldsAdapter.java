/*
 * Binds rows of three values to cards that pair each value with a heading. The three headings come
 * from a shared title list and are the same on every row. Callers build the adapter with the row
 * list and the titles, and swap rows through setListItem, which does not refresh the RecyclerView
 * by itself.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.ThreeFields;

import java.util.List;

public class ThreeFieldsAdapter extends RecyclerView.Adapter<ThreeFieldsAdapter.ThreeFieldsViewHolder> {
    private List<ThreeFields> listItem;
    private Context context;
    private List<String> listTitleItem;

    public ThreeFieldsAdapter(List<ThreeFields> listItem, List<String> listTitleItem, Context context) {
        this.listItem = listItem;
        this.context = context;
        this.listTitleItem = listTitleItem;
    }

    @Override
    public ThreeFieldsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mdl_resource_cardrv_three_fields, parent, false);
        return new ThreeFieldsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ThreeFieldsViewHolder holder, int position) {
        // listTitleItem must hold at least three entries; entries 0, 1 and 2 head the first,
        // second and third value, and any extra entries are ignored.
        holder.titleItem1.setText(listTitleItem.get(0));
        holder.titleItem2.setText(listTitleItem.get(1));
        holder.titleItem3.setText(listTitleItem.get(2));
        holder.item1.setText(listItem.get(position).getItem1());
        holder.item2.setText(listItem.get(position).getItem2());
        holder.item3.setText(listItem.get(position).getItem3());
    }

    /**
     * Replaces the reference only; call a notify method afterwards to redraw.
     */
    public void setListItem(List<ThreeFields> listItem) {
        this.listItem = listItem;
    }

    @Override
    public int getItemCount() {
        // listItem must not be null, since its size is read directly.
        return listItem.size();
    }

    public static class ThreeFieldsViewHolder extends RecyclerView.ViewHolder{
        private TextView titleItem1;
        private TextView titleItem2;
        private TextView titleItem3;
        private TextView item1;
        private TextView item2;
        private TextView item3;

        /**
         * Views are found once per holder and reused when recycled rows are rebound.
         */
        public ThreeFieldsViewHolder(View view) {
            super(view);
            titleItem1 = (TextView) view.findViewById(R.id.mdl_three_fields_titleItem1);
            titleItem2 = (TextView) view.findViewById(R.id.mdl_three_fields_titleItem2);
            titleItem3 = (TextView) view.findViewById(R.id.mdl_three_fields_titleItem3);
            item1 = (TextView) view.findViewById(R.id.mdl_three_fields_item1);
            item2 = (TextView) view.findViewById(R.id.mdl_three_fields_item2);
            item3 = (TextView) view.findViewById(R.id.mdl_three_fields_item3);
        }
    }
}

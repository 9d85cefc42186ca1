/*
 * Fills a ListView with one text card per string, inflating a fresh row for each position without
 * reusing convertView. getItem and getItemId both return the position, so callers read the string
 * from their own list.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;

import java.util.List;

public class ListAdapter extends BaseAdapter {

    private List<String> items;

    /**
     * Static, so each new adapter replaces the inflater shared by all instances.
     */
    private static LayoutInflater inflater=null;

    public ListAdapter(Context context, List<String> items) {

        this.items = items;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Requires a non-null list; its size sets the row count.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder = new Holder();
        View rowView;

        rowView = inflater.inflate(R.layout.mdl_resource_cardlv_one_field,
                null);

        holder.tv = (TextView) rowView.findViewById(R.id.mdl_resource_cardlv_text);

        holder.tv.setText(items.get(position));

        return rowView;
    }

    public class Holder {
        TextView tv;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}

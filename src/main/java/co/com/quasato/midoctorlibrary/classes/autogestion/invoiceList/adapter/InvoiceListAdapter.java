/*
 * Binds InvoiceModel items to invoice cards, filling in the number, holder name, price, date and
 * payment status for each card. The fragment supplies the list through setListData and gives a
 * Listener to the constructor. Each BillListViewHolder keeps the invoice it last bound, so its
 * download control reports that invoice to the Listener. Prices arrive as strings and are parsed
 * to a double before currency formatting.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.invoiceList.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.autogestion.invoiceList.InvoiceModel;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class InvoiceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    public final Listener listener;
    /**
     * The list starts empty, so getItemCount returns 0 before any data arrives. setListData
     * replaces this reference with the caller's list rather than copying it.
     */
    private ArrayList<InvoiceModel> invoiceList = new ArrayList<>();

    public InvoiceListAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * No change notification is sent here. The fragment calls this right after attaching the
     * adapter, before the first layout pass.
     */
    public void setListData(ArrayList<InvoiceModel> list) {
        invoiceList = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.mdl_autogestion_invoice_card, parent, false);
        return new BillListViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns a BillListViewHolder for every view
        // type.
        InvoiceModel invoice = invoiceList.get(position);
        ((BillListViewHolder) holder).bind(invoice);
    }

    @Override
    public int getItemCount() {
        return invoiceList.size();
    }

    public interface Listener {
        void onClickListener(InvoiceModel invoice);
    }

    public static class BillListViewHolder extends RecyclerView.ViewHolder {

        private InvoiceModel item;
        private final TextView textViewInvoiceNum;
        private final TextView textViewName;
        private final TextView textViewPrice;
        private final TextView textViewDate;
        private final TextView textViewStatus;
        private final LinearLayout buttonDownload;

        /**
         * The listener is captured once per holder. Recycling changes only item, so a click
         * follows whichever invoice the card currently shows.
         */
        public BillListViewHolder(View itemView, final Listener listener) {
            super(itemView);
            textViewInvoiceNum = (TextView) itemView.findViewById(R.id.mdl_autogestion_invoice_card_invoice_num);
            textViewName = (TextView) itemView.findViewById(R.id.mdl_autogestion_invoice_card_name);
            textViewPrice = (TextView) itemView.findViewById(R.id.mdl_autogestion_invoice_card_price);
            textViewDate = (TextView) itemView.findViewById(R.id.mdl_autogestion_invoice_card_date);
            textViewStatus = (TextView) itemView.findViewById(R.id.mdl_autogestion_invoice_card_status);
            buttonDownload = (LinearLayout) itemView.findViewById(R.id.mdl_autogestion_invoice_card_button_download);

            buttonDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // item stays null until the first bind, so a click on a card that has not been
                    // bound yet is ignored.
                    if (item!=null){
                        listener.onClickListener(item);
                    }
                }
            });
        }

        public void bind(InvoiceModel invoice) {
            item = invoice;
            // The invoice number is passed as the format argument of a string resource.
            String invoiceNum = textViewInvoiceNum.getContext().getString(R.string.mdl_autogestion_invoice_item_num_facture, invoice.getInvoiceNumber());
            textViewInvoiceNum.setText(invoiceNum);
            textViewName.setText(invoice.getUserName());
            // A non-numeric price string makes parseDouble throw NumberFormatException, which
            // fails the whole bind. For example, "125000.5" becomes 125000.5.
            Double price = Double.parseDouble(invoice.getPrice());
            formatMoney(price);
            convertDateToString(invoice.getDate());
            setStatus(invoice.getStatus());
        }

        /**
         * The text is always set. Only the exact values PAGADA (green, check icon) and PENDIENTE
         * DE PAGO (amber, pending icon) change the icon and colour. Any other status keeps the
         * icon and colour the recycled view last had.
         */
        private void setStatus(String status) {
            textViewStatus.setText(status);
            switch (status) {
                case "PAGADA":
                    textViewStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mdl_autogestion_invoice_check, 0, 0, 0);
                    textViewStatus.setTextColor(Color.parseColor("#50D125"));
                    break;
                case "PENDIENTE DE PAGO":
                    textViewStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mdl_autogestion_invoice_pending_payment, 0, 0, 0);
                    textViewStatus.setTextColor(Color.parseColor("#E5AD33"));
                    break;
            }
        }

        private void formatMoney(Double value) {
            // Uses the device's default locale for the symbol, grouping and decimals. Under en-US,
            // 125000.5 is shown as $125,000.50.
            NumberFormat formatter = NumberFormat.getCurrencyInstance();
            String moneyString = formatter.format(value);
            textViewPrice.setText(moneyString);
        }

        private void convertDateToString(Date date) {
            // Produces the full month name in the default locale, then a two-digit day and a
            // four-digit year, laid out as "month dd / yyyy".
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd / yyyy", Locale.getDefault());
            String stringDate = dateFormat.format(date);
            textViewDate.setText(stringDate);
        }

    }
}

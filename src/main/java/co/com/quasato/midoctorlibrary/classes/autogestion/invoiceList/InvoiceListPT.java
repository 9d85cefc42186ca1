package co.com.quasato.midoctorlibrary.classes.autogestion.invoiceList;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.autogestion.data.AutogestionVolleyManager;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnArrayVolleyResponse;

import com.android.volley.VolleyError;

import org.json.JSONArray;

/**
 * Asks the server for the PDF name of one invoice and hands the result back to the view.
 */
public class InvoiceListPT implements InvoiceListCT.Presenter{

    private InvoiceListCT.View view;
    private Context context;
    AutogestionVolleyManager volleyManager;

    public InvoiceListPT(InvoiceListCT.View view, Context context) {
        this.view = view;
        this.context = context;
        volleyManager = new AutogestionVolleyManager(context);
    }

    @Override
    public void getPdf(final String numContract, Long numInvoice, final String numDocument) {
        // Volley delivers both callbacks on the main thread, so the view can be touched directly
        // from them.
        volleyManager.getNamePdf(numContract, numInvoice, numDocument, new OnArrayVolleyResponse(){

            @Override
            public void onResponse(JSONArray pdf) {
                Log.d("TEST_DATA_INVOICE","pdf: "+pdf.toString());
                try {
                    // Only the first array element is used as the PDF name; an empty array throws
                    // here and is caught below, where an error is shown.
                    view.navigateToServiceRequest(pdf.get(0).toString());
                    // Loading is hidden after navigation; if navigation throws, the error shown
                    // below hides the spinner.
                    view.hideLoading();
                } catch (Exception e){
                    e.printStackTrace();
                    view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.d("VOLLEY_ERROR", "error: " + error);
                // showError hides the loading overlay itself, so no separate hideLoading call is
                // needed here.
                view.showError(R.string.mdl_general_error_title, R.string.mdl_general_error);
            }
        });
    }
}

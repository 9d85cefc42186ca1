/*
 * Shows invoices passed in through the fragment arguments in a RecyclerView, along with a contract
 * number and a document number. Tapping a card's download control shows a loading overlay and asks
 * the presenter for the PDF. The presenter answers through navigateToServiceRequest, which opens a
 * ServiceRequestVW fragment with the PDF name, or through showError, which hides the overlay and
 * shows a dialog. The back and finish buttons hand off to the fragment listener mListener.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.invoiceList;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.autogestion.invoiceList.adapter.InvoiceListAdapter;
import co.com.quasato.midoctorlibrary.classes.autogestion.serviceRequest.ServiceRequestVW;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import java.util.ArrayList;

public class InvoiceListVW extends MiDoctorFragment implements InvoiceListCT.View {

    /**
     * A dim layer that is shown and hidden together with progressBar while a PDF name is being
     * fetched.
     */
    private View backgroundProgressBar;
    private ProgressBar progressBar;
    private InvoiceListPT presenter;
    private LinearLayout buttonFinish;
    private RecyclerView recyclerViewListInvoice;
    private TextView txtTitle;
    private ImageButton btnBack;
    private InvoiceListAdapter adapter;
    ArrayList<InvoiceModel> invoiceList;
    String numContract;
    String numDocument;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mdl_autogestion_invoice_list, container, false);

        backgroundProgressBar = rootView.findViewById(R.id.mdl_autogestion_invoice_list_view_background_progress_bar);
        progressBar = (ProgressBar) rootView.findViewById(R.id.mdl_autogestion_invoice_list_progress_bar);
        buttonFinish = (LinearLayout) rootView.findViewById(R.id.mdl_autogestion_button_finish_attention);

        TextView textViewButton = (TextView) buttonFinish.findViewById(R.id.custom_button_with_image_text_view_title_button);
        textViewButton.setText("Finalizar atención");
        recyclerViewListInvoice = (RecyclerView) rootView.findViewById(R.id.mdl_autogestion_recycler_view_invoice);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.container_new_toolbar);
        txtTitle = (TextView) toolbar.findViewById(R.id.text_view_title_new_toolbar);
        btnBack = (ImageButton) toolbar.findViewById(R.id.image_button_back);

        txtTitle.setText(getString(R.string.mdl_vive_alliance_autogestion_service_request_toolbar));
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                mListener.goBack();
            }
        });

        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.finishActivity();
            }
        });

        // The presenter must exist before any card can be clicked, because the adapter's listener
        // calls presenter.getPdf.
        presenter = new InvoiceListPT(this,getContext());

        // Arguments are required here, since getArguments() is used without a null check. The
        // INVOICE_LIST value becomes the adapter's backing list directly.
        Bundle bundle = getArguments();
        numContract = bundle.getString("CONTRACT_NUMBER");
        numDocument = bundle.getString("DOCUMENT_NUMBER");
        invoiceList = bundle.getParcelableArrayList("INVOICE_LIST");
        // setAdapter creates the adapter, so it must run before setListData.
        setAdapter();
        adapter.setListData(invoiceList);

        return rootView;
    }

    /**
     * The click listener reads numContract and numDocument from the fields at click time. Each
     * request therefore pairs the fragment's current values with the tapped invoice's number.
     */
    private void setAdapter() {
        adapter = new InvoiceListAdapter(getContext(), new InvoiceListAdapter.Listener() {
            @Override
            public void onClickListener(InvoiceModel invoice) {
                showLoading();
                presenter.getPdf(numContract, invoice.getInvoiceNumber(), numDocument);
            }
        });
        recyclerViewListInvoice.setAdapter(adapter);
    }

    @Override
    public void showLoading() {
        backgroundProgressBar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        backgroundProgressBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showError(int title, int message) {
        // A presenter callback can arrive after the fragment is detached, when getContext()
        // returns null; in that case no dialog is built.
        if (getContext() == null) {
            return;
        }
        // Hides the overlay so the dialog does not appear over a spinning progress bar.
        hideLoading();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(getString(title));
        dialog.setMessage(getString(message));
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void navigateToServiceRequest(String pdfName) {
        // The PDF name goes under "namePdf", and "InvoiceList" goes under "certiticate". The
        // receiving fragment must read these exact key spellings.
        Bundle certificateBundle = new Bundle();
        certificateBundle.putString("namePdf", pdfName);
        certificateBundle.putString("certiticate", "InvoiceList");
        ServiceRequestVW fragment = new ServiceRequestVW();
        fragment.setArguments(certificateBundle);
        this.navigateToFragment(fragment);
    }
}

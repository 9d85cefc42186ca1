/*
 * Runs a screen where the user picks a contract from a spinner and asks for its latest invoices.
 * onCreateView sets up the toolbar, the loading overlay, the request button and the spinner, then
 * creates the presenter and calls its init. The request button stays disabled until a spinner
 * position other than 0 is selected. A tap stores the chosen Contract in selectedContract, shows
 * the overlay and passes the contract's rmtCont to presenter.getLastInvoice. setContracts,
 * navigateToInvoiceList and showError are the callbacks this fragment exposes to the presenter,
 * and navigateToInvoiceList relies on selectedContract having been set by that tap.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.checkInvoice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.autogestion.invoiceList.InvoiceListVW;
import co.com.quasato.midoctorlibrary.classes.autogestion.invoiceList.InvoiceModel;
import co.com.quasato.midoctorlibrary.classes.autogestion.model.Contract;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import java.util.ArrayList;

public class CheckInvoiceVW extends MiDoctorFragment implements CheckInvoiceCT.View {

    private View backgroundProgressBar;
    private ProgressBar progressBar;
    private CheckInvoiceCT.Presenter presenter;

    private LinearLayout buttonRequest;
    private Spinner spinnerContracts;
    /**
     * Only the request button handler assigns this, so it is null until the first tap;
     * navigateToInvoiceList reads its policy contract number.
     */
    private Contract selectedContract;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.mdl_autogestion_check_invoice,container,false);

        Toolbar toolbar = view.findViewById(R.id.container_new_toolbar);
        TextView title = toolbar.findViewById(R.id.text_view_title_new_toolbar);
        ImageButton backButton = toolbar.findViewById(R.id.image_button_back);

        title.setText(getString(R.string.mdl_vive_alliance_autogestion_check_invoice_certificate));
        mListener.setToolbar(toolbar);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.goBack();
            }
        });

        // The backdrop and the spinner wheel are separate views, and showLoading and hideLoading
        // always toggle both together.
        backgroundProgressBar = view.findViewById(R.id.mdl_autogestion_check_invoice_view_background_progress_bar);
        progressBar = view.findViewById(R.id.mdl_autogestion_check_invoice_progress_bar);

        buttonRequest = view.findViewById(R.id.button_check_invoice_request);
        TextView buttonTitle = buttonRequest.findViewById(R.id.custom_button_with_image_text_view_title_button);
        buttonTitle.setText(getString(R.string.request));

        spinnerContracts = view.findViewById(R.id.spinner_check_invoice_contract);

        // The views are looked up before the presenter is built and initialized, so any callback
        // it makes into setContracts, showLoading or hideLoading finds these fields already
        // assigned.
        presenter = new CheckInvoicePT(this, getContext());
        presenter.init();

        // The button starts disabled because nothing counts as chosen until the spinner reports a
        // position above 0.
        disableButton();

        buttonRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button before the request goes out blocks repeat taps while the
                // call is pending; only a later spinner selection enables it again.
                disableButton();
                showLoading();
                // The button is enabled only for positions 1 and up, so the item read here never
                // comes from position 0.
                selectedContract = (Contract) spinnerContracts.getSelectedItem();
                Log.d("TEST_SPINNER", "contract rmtCont: " + selectedContract.getRmtCont());
                presenter.getLastInvoice(selectedContract.getRmtCont());
            }
        });

        spinnerContracts.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 counts as no choice. For example, picking the third entry (position
                // 2) enables the button, and going back to the first entry disables it again.
                if(position != 0) {
                    enableButton();
                }else{
                    disableButton();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return view;
    }

    @Override
    public void setContracts(ArrayList<Contract> contracts) {
        // A null context means the fragment is no longer attached, and requireContext below would
        // throw, so a late presenter callback is dropped here.
        if(getContext() == null)
            return;
        hideLoading();
        // An empty list leaves the spinner without an adapter, so no selection event ever fires
        // and the button stays disabled.
        if(!contracts.isEmpty()) {
            ArrayAdapter<Contract> adapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_item, contracts);
            // The closed spinner uses the library's spinner_item layout, and the open drop-down
            // uses the platform's standard row.
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerContracts.setAdapter(adapter);
        }
    }

    @Override
    public void navigateToInvoiceList(String documentNumber, ArrayList<InvoiceModel> invoices) {
        Bundle bundle = new Bundle();
        // The bundle keys are the argument names handed to InvoiceListVW. The contract number
        // comes from selectedContract, and the document number and invoices come from the
        // presenter.
        bundle.putString("CONTRACT_NUMBER", selectedContract.getPolicyContract());
        bundle.putString("DOCUMENT_NUMBER", documentNumber);
        bundle.putParcelableArrayList("INVOICE_LIST",invoices);
        InvoiceListVW invoiceListFragment = new InvoiceListVW();
        invoiceListFragment.setArguments(bundle);
        navigateToFragment(invoiceListFragment, true);
    }

    @Override
    public void showError(int titleResource, int messageResource) {
        // This guard works like the one in setContracts: a detached fragment cannot build a dialog
        // or resolve strings.
        if (getContext() == null) {
            return;
        }
        hideLoading();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(titleResource));
        builder.setMessage(getString(messageResource));
        // cancel() dismisses the dialog, which fires the dismiss listener below, so pressing OK
        // and dismissing any other way both end the same way.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Every error shown here closes the whole screen through goBack once the dialog
                // goes away.
                mListener.goBack();
            }
        });
        builder.show();
    }

    @Override
    public void showLoading() {
        backgroundProgressBar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        // GONE rather than INVISIBLE, so the hidden overlay takes up no layout space.
        backgroundProgressBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The enabled state is shown twice: by the tint colour and by setEnabled, which is what
     * actually stops clicks. requireContext means this may only run while the fragment is
     * attached.
     */
    private void enableButton(){
        Log.d("TEST_BUTTON","enableContinueButton");
        buttonRequest.setBackgroundTintList(ColorStateList.
                valueOf(ContextCompat.getColor(requireContext(), R.color.mdl_vive_home_categories_title)));
        buttonRequest.setEnabled(true);
    }
    private void disableButton(){
        Log.d("TEST_BUTTON","disableContinueButton");
        buttonRequest.setBackgroundTintList(ColorStateList.
                valueOf(ContextCompat.getColor(requireContext(),R.color.mdl_vive_emermedica_scheduling_dates)));
        buttonRequest.setEnabled(false);
    }
}

/*
 * Shows the tax-certificate form: a contract spinner, a year spinner that depends on it, and a
 * request button. onCreateView wires the views and starts the presenter, which reports back
 * through showSpinner, showSpinnerYear, showError and navigateTo. Picking a contract asks the
 * presenter for that contract's years, and picking a real year enables the button. Pressing the
 * button requests the PDF name while the overlay shows. The contracts field and the contract
 * spinner's adapter are in the same order, so a spinner position indexes straight into the list.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.taxCertificate;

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
import co.com.quasato.midoctorlibrary.classes.autogestion.model.Contract;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;
import co.com.quasato.midoctorlibrary.tools.DataTools;

import java.util.ArrayList;
import java.util.Date;

public class TaxCertificateVW extends MiDoctorFragment implements TaxCertificateCT.View {

    private TaxCertificatePT presenter;
    private TextView dataView;
    private Spinner spinnerPolicyContracts;
    private Spinner spinnerYear;
    private LinearLayout buttonRequest;
    private View backgroundProgressBar;
    private ProgressBar progressBar;

    /**
     * Contracts last given to showSpinner, in the same order as the contract spinner's labels,
     * with the presenter's placeholder at index 0.
     */
    private ArrayList<Contract> contracts;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View view = inflater.inflate(R.layout.mdl_autogestion_tax_certificate, container, false);

        spinnerPolicyContracts = view.findViewById(R.id.spinner_vive_emermedica_year);
        backgroundProgressBar = view.findViewById(R.id.mdl_autogestion_taxt_certificate_view_background_progress_bar);
        progressBar = view.findViewById(R.id.mdl_autogestion_taxt_certificate_progress_bar);
        spinnerYear = view.findViewById(R.id.spinner_vive_emermedica_alliance_year);
        buttonRequest = view.findViewById(R.id.button_tax_certificate_request);
        dataView = view.findViewById(R.id.textview_vive_emermedica_year);

        // The presenter's results come back later through the View methods below.
        presenter = new TaxCertificatePT(this, getContext());
        presenter.start();


        Toolbar toolbar = view.findViewById(R.id.container_new_toolbar);
        TextView textViewTitle = toolbar.findViewById(R.id.text_view_title_new_toolbar);
        ImageButton imageButtonBack = toolbar.findViewById(R.id.image_button_back);
        TextView textViewButton = buttonRequest.findViewById(R.id.custom_button_with_image_text_view_title_button);

        textViewButton.setText(getString(R.string.request));
        textViewTitle.setText(getString(R.string.mdl_vive_alliance_autogestion_tax_certificate));
        mListener.setToolbar(toolbar);

        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.goBack();
            }
        });

        spinnerPolicyContracts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("TEST_ITEM", "onItemSelected" + parent.getItemAtPosition(position));
                spinnerYear.setEnabled(!(position == 0));
                if (!contracts.get(position).getPolicyContract().equals("Selecciona un contrato")) {
                    Date creationDate = contracts.get(position).getCreationDate();
                    String string = DataTools.dateToString(creationDate, "MMMM / dd / yyyy");
                    dataView.setText(string);
                    int creationDateYear = Integer.parseInt(DataTools.dateToString(creationDate, "yyyy"));
                    presenter.setTaxableYear(creationDateYear);
                } else {
                    presenter.setTaxableYear(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    enableButton();
                } else {
                    disableButton();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The button starts disabled until a real year is picked.
        disableButton();

        buttonRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableButton();
                showLoading();
                presenter.getNameContrac(spinnerPolicyContracts.getSelectedItem().toString(), spinnerYear.getSelectedItem().toString());
            }
        });
        return view;
    }

    @Override
    public void showSpinner(ArrayList<Contract> list) {
        Log.d("TEST_CONTRACTS", "list: " + list);
        if (getContext() == null)
            return;
        hideLoading();

        contracts = list;
        ArrayList<String> contractPoliza = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            contractPoliza.add(list.get(i).getPolicyContract());
            Log.d("TEST_CONTRACTS", "contract: " + list.get(i).getPolicyContract());
        }
        Log.d("TEST_CONTRACTS", "contractPoliza: " + contractPoliza);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, contractPoliza); //selected item will look like a spinner set from XML
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPolicyContracts.setAdapter(adapter);
    }

    @Override
    public void showSpinnerYear(ArrayList<String> string) {
        // Spinner adapter (Years)
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, string);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerYear.setAdapter(arrayAdapter);
    }

    @Override
    public void navigateTo(MiDoctorFragment doctorFragment) {
        navigateToFragment(doctorFragment, true );
    }

    @Override
    public void showError(int errorTitle, int errorMessage) {
        Log.e("ERROR", "errorStringId: " + errorMessage);
        // The callback may arrive after the fragment has been detached; in that case the error is
        // dropped.
        if (getContext() == null)
            return;
        hideLoading();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(getString(errorTitle));
        builder.setMessage(getString(errorMessage));
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // Cancelling through OK also dismisses the dialog, so every way of closing an error dialog
        // runs goBack and leaves this screen.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mListener.goBack();
            }
        });
        builder.show();
    }

    @Override
    public void onResponseContracts(Object object) {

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

    /**
     * Button state is both a tint and the enabled flag. Both need an attached fragment, since
     * requireContext throws otherwise.
     */
    private void enableButton() {
        Log.d("TEST_BUTTON", "enableContinueButton");
        buttonRequest.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.mdl_vive_home_categories_title)));
        buttonRequest.setEnabled(true);
    }

    private void disableButton() {
        Log.d("TEST_BUTTON", "disableContinueButton");
        buttonRequest.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.mdl_vive_emermedica_scheduling_dates)));
        buttonRequest.setEnabled(false);
    }
}

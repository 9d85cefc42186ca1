/*
 * Shows the retention certificate form: a contract spinner, a year spinner and a request button,
 * with a progress overlay and error dialogs. onCreateView builds the presenter and starts the
 * contract load. The presenter then calls showSpinner to fill the contracts. Choosing a contract
 * makes the presenter call showSpinnerYear with that contract's years. The button is enabled only
 * while a real year is selected, and a click sends the selected contract and year texts to the
 * presenter. The contracts field is shared between showSpinner and the contract listener, which
 * looks up each model by spinner position.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.retentionCertificate;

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
import co.com.quasato.midoctorlibrary.classes.autogestion.retentionCertificate.model.ContractsRetention;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;
import co.com.quasato.midoctorlibrary.tools.DataTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RetentionCertificateVW extends MiDoctorFragment implements RetentionCertificateCT.View {
    private RetentionCertificatePT presenter;
    /**
     * Holds the list given to the contract spinner, with the prompt at index 0. Spinner positions
     * map straight to indexes here.
     */
    private ArrayList<ContractsRetention> contracts;
    private View view;
    private View backgroundProgressBar;
    private ProgressBar progressBar;
    private Spinner spinnerPolicyContracts, spinnerYear;
    private LinearLayout buttonRequest;
    private TextView dataView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.mdl_autogestion_source_retention_certificate, container, false);
        spinnerPolicyContracts = view.findViewById(R.id.spinner_vive_emermedica_city);
        spinnerYear = view.findViewById(R.id.spinner_vive_emermedica_year);
        buttonRequest = view.findViewById(R.id.button_retention_certificate_request);
        backgroundProgressBar = view.findViewById(R.id.mdl_autogestion_retention_certificate_view_background_progress_bar);
        progressBar = view.findViewById(R.id.mdl_autogestion_retention_certificate_progress_bar);
        dataView = view.findViewById(R.id.textview_vive_emermedica_year);
        presenter = new RetentionCertificatePT(this, getContext());
        // The contract load runs asynchronously, so the spinners stay empty until the presenter
        // calls showSpinner.
        presenter.start();

        toolbar();

        //Desactivar Boton
        disableButton();
        buttonRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled on click so another tap cannot send a second request
                // while this one is pending. Only picking a real year again re-enables it.
                disableButton();
                showLoading();
                // The presenter gets the displayed texts, not the models. Both spinners have
                // adapters here, because the button is enabled only after a year is picked.
                presenter.getNameContrac(spinnerPolicyContracts.getSelectedItem().toString(), spinnerYear.getSelectedItem().toString());
            }
        });
        return view;
    }

    private void toolbar(){
        Toolbar toolbar = view.findViewById(R.id.container_new_toolbar);
        TextView title = toolbar.findViewById(R.id.text_view_title_new_toolbar);
        ImageButton backButton = toolbar.findViewById(R.id.image_button_back);

        title.setText(getString(R.string.mdl_vive_alliance_autogestion_source_retention_certificate));
        mListener.setToolbar(toolbar);
        // The request button is a custom layout, so its label is set on the inner text view.
        TextView buttonText = buttonRequest.findViewById(R.id.custom_button_with_image_text_view_title_button);
        buttonText.setText(getString(R.string.request));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.goBack();
            }
        });

        spinnerPolicyContracts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The year spinner is usable only for a real contract, since position 0 is the
                // prompt.
                spinnerYear.setEnabled(position != 0);
                // Reads contracts, which showSpinner assigns before it sets the adapter that makes
                // this listener fire. The prompt entry has a null date, and this check keeps it
                // away from the date formatting.
                if(!contracts.get(position).getPolicyContract().equals("Selecciona un contrato") ){
                    Date date = contracts.get(position).getCreationDate();
                    String data = DataTools.dateToString(date, "MMMM / dd / yyyy");
                    dataView.setText(data);
                    // The creation year is found by formatting the date as yyyy and parsing it
                    // back. It becomes the first selectable year.
                    int year = Integer.parseInt(DataTools.dateToString(date, "yyyy"));
                    presenter.setTaxableYear(year);
                }else {
                    // Passing 0 makes the presenter send a year list holding only the prompt,
                    // which clears any earlier year choice.
                    int year = 0;
                    presenter.setTaxableYear(year);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the year prompt, so only a real year enables the request button,
                // and returning to the prompt disables it again.
                if(position != 0){
                    enableButton();
                }else  {
                    disableButton();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void showSpinner(ArrayList<ContractsRetention> contractsRetention) {
        // A reply that arrives after the fragment is detached is dropped, since getContext is null
        // by then.
        if (getContext() == null) return;
        hideLoading();
        // contracts is assigned before the adapter is set, so the selection listener can already
        // read it when the adapter makes it fire.
        this.contracts = contractsRetention;
        List<String> stringList = new ArrayList<>();
        for (int i = 0; i < contractsRetention.size(); i++) {
            stringList.add(contractsRetention.get(i).getPolicyContract());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, stringList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPolicyContracts.setAdapter(adapter);
    }

    @Override
    public void onResponseContracts(Object response) {

    }

    @Override
    public void showSpinnerYear(ArrayList<String> years) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, years);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A new adapter replaces the earlier year list each time a contract is chosen.
        spinnerYear.setAdapter(adapter);
    }

    @Override
    public void navigateTo(MiDoctorFragment companionAGFragment) {
        navigateToFragment(companionAGFragment, true);
    }

    @Override
    public void showError(int title, int message) {
        // As in showSpinner, a reply arriving after the fragment is detached is dropped.
        if (getContext() == null) return;
        hideLoading();
        AlertDialog.Builder builder =new AlertDialog.Builder(getContext());
        builder.setTitle(getString(title))
                .setMessage(getString(message))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Any dismissal, including the OK button's cancel, returns to the previous
                        // screen, so each error ends this form.
                        mListener.goBack();
                    }
                })
                .show();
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
     * The tint and setEnabled change together, so the button's look always matches whether it can
     * be clicked.
     */
    private void enableButton() {
        Log.d("TEST_BUTTON", "enableContinueButton");
        final int layerDrawableResource = R.color.mdl_vive_home_categories_title;
        buttonRequest.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), layerDrawableResource)));
        buttonRequest.setEnabled(true);
    }

    private void disableButton() {
        Log.d("TEST_BUTTON", "disableContinueButton");
        final int layerDrawableResource = R.color.mdl_vive_emermedica_scheduling_dates;
        buttonRequest.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), layerDrawableResource)));
        buttonRequest.setEnabled(false);
    }
}

/*
 * Shows the affiliate-certificate form: a contract spinner, a beneficiary spinner and a request
 * button. onCreateView wires the widgets, creates the presenter and calls start, whose results
 * come back through showSpinner, showSpinnerBeneficiaries or showError. Both spinners hold a
 * placeholder at position 0, and the button is enabled only while neither spinner is at position
 * 0. Pressing it sends the selected contract text and the selected beneficiary's document to the
 * presenter, which navigates on success. Every error dialog sends the user back when it closes.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.affiliateCertificate;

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
import co.com.quasato.midoctorlibrary.classes.autogestion.travelerLetter.model.Beneficiaries;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import java.util.ArrayList;
import java.util.List;

public class AffiliateCertificateVW extends MiDoctorFragment implements
        AffiliateCertificateCT.View {

    private Spinner spinnerPolicyContracts;
    private Spinner spinnerBeneficiaries;
    private LinearLayout buttonRequest;
    private View backgroundProgressBar;
    private ProgressBar progressBar;
    /**
     * Display strings for the contract spinner, index-aligned with contracts.
     */
    private ArrayList<String> contractPoliza;
    private ArrayList<Contract> contracts;
    private List<Beneficiaries> beneficiaries;
    private AffiliateCertificateCT.Presenter presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = inflater.inflate(R.layout.mdl_autogestion_affiliate_certificate, container, false);

        spinnerPolicyContracts = (Spinner) root.findViewById(R.id.spinner_affiliate_certificate);
        spinnerBeneficiaries = (Spinner) root.findViewById(R.id.spinner_list_beneficiary);
        buttonRequest = root.findViewById(R.id.button_affiliate_certificate_request);
        backgroundProgressBar = root.findViewById(
                R.id.mdl_autogestion_affiliate_certificate_view_background_progress_bar
        );
        progressBar = root.findViewById(R.id.mdl_autogestion_affiliate_certificate_progress_bar);
        presenter = new AffiliateCertificatePT(this, getContext());
        // Called before the listeners below are attached; its results arrive later through the
        // view callbacks.
        presenter.start();

        Toolbar toolbar = root.findViewById(R.id.container_new_toolbar);
        TextView textViewToolbarTitle = toolbar.findViewById(R.id.text_view_title_new_toolbar);
        ImageButton imageViewToolbarReturn = toolbar.findViewById(R.id.image_button_back);
        textViewToolbarTitle.setText(getString(R.string.mdl_vive_alliance_autogestion_affiliate_certificate));

        mListener.setToolbar(toolbar);

        TextView textRequestTitle = buttonRequest.findViewById(R.id.custom_button_with_image_text_view_title_button);
        textRequestTitle.setText(getString(R.string.request));

        imageViewToolbarReturn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                mListener.goBack();
            }
        });

        // The button starts disabled and stays so until both spinners leave their placeholder.
        disableButton();

        buttonRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button and showing loading first keeps a second tap from sending
                // another request; only a later spinner selection re-enables it.
                disableButton();
                showLoading();
                // The cast holds because the beneficiary adapter is built from Beneficiaries
                // items.
                Beneficiaries selectedBeneficiary =
                        (Beneficiaries) spinnerBeneficiaries.getSelectedItem();
                // The contract spinner holds plain strings, so toString gives the policy contract
                // text.
                presenter.getNameContract(spinnerPolicyContracts.getSelectedItem().toString(),
                        selectedBeneficiary.documento);
            }
        });

        // The request button is enabled only when neither spinner shows its placeholder entry
        spinnerPolicyContracts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each listener also checks the other spinner. Example: contract at 2 with
                // beneficiary at 0 stays disabled; picking beneficiary 1 then enables it through
                // the other listener.
                if (position != 0 && spinnerBeneficiaries.getSelectedItemPosition() != 0) {
                    enableButton();
                } else {
                    disableButton();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerBeneficiaries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0 && spinnerPolicyContracts.getSelectedItemPosition() != 0) {
                    enableButton();
                } else {
                    disableButton();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return root;
    }


    @Override
    public void showSpinner(ArrayList<Contract> contracts) {
        // A null context means the fragment is no longer attached when the lookup returns, so the
        // update is skipped.
        if (getContext() == null) {
            return;
        }
        this.contracts = contracts;
        // Rebuilt on every call so the spinner shows only the latest contracts.
        contractPoliza = new ArrayList<>();

        for (int i = 0; i < this.contracts.size(); i++) {
            contractPoliza.add(this.contracts.get(i).getPolicyContract());
        }

        // spinner_item styles the closed spinner; the dropdown resource set below styles the open
        // list.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                getContext(),
                R.layout.spinner_item,
                contractPoliza
        );

        spinnerArrayAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item
        );
        spinnerPolicyContracts.setAdapter(spinnerArrayAdapter);
    }

    @Override
    public void navigateTo(MiDoctorFragment fragment) {
        navigateToFragment(fragment, true);
    }

    /**
     * Shows a titled alert from two string resources; closing it in any way leaves this screen.
     */
    @Override
    public void showError(int title, int message) {
        if (getContext() == null) {
            return;
        }
        // Loading is hidden first so the overlay does not stay behind the dialog.
        hideLoading();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(getString(title));
        alertDialog.setMessage(getString(message));
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel also dismisses the dialog, so OK, the back key and an outside tap all
                // reach the dismiss listener.
                dialog.cancel();
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mListener.goBack();
            }
        });
        alertDialog.show();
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
     * requireContext throws if the fragment is not attached; the tint colour marks the enabled
     * state.
     */
    private void enableButton() {
        Log.d("TEST_BUTTON", "enableContinueButton");
        buttonRequest.setBackgroundTintList(
                ColorStateList.valueOf(
                        ContextCompat.getColor(
                                requireContext(),
                                R.color.mdl_vive_home_categories_title
                        ))
        );
        buttonRequest.setEnabled(true);
    }

    private void disableButton() {
        Log.d("TEST_BUTTON", "disableContinueButton");
        buttonRequest.setBackgroundTintList(
                ColorStateList.valueOf(
                        ContextCompat.getColor(
                                requireContext(),
                                R.color.mdl_vive_emermedica_scheduling_dates
                        ))
        );
        buttonRequest.setEnabled(false);
    }

    @Override
    public void showSpinnerBeneficiaries(List<Beneficiaries> beneficiaries) {
        if (getContext() == null) {
            return;
        }
        // The loading overlay is cleared here, not in showSpinner, because the beneficiary list
        // arrives after the contract list.
        hideLoading();
        this.beneficiaries = beneficiaries;
        // The adapter gets its own copy rather than the list the presenter still holds.
        ArrayList<Beneficiaries> beneficiariesArrayList =
                new ArrayList<Beneficiaries>(this.beneficiaries);

        ArrayAdapter<Beneficiaries> beneficiariesArrayAdapter;

        // ArrayAdapter shows each Beneficiaries item through its toString.
        beneficiariesArrayAdapter = new ArrayAdapter<>(
                getContext(),
                R.layout.spinner_item,
                beneficiariesArrayList
        );
        beneficiariesArrayAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        spinnerBeneficiaries.setAdapter(beneficiariesArrayAdapter);
    }
}

/*
 * Fragment for requesting a membership card. It builds the toolbar and two spinners, one for
 * policy contracts and one for beneficiaries, then creates RequestMembershipCardPT and starts it
 * so the presenter can fill the spinners. Index 0 of each spinner is the presenter's placeholder,
 * so the request button is enabled only while both spinners sit on a real entry. A click sends the
 * chosen contract label and beneficiary document to the presenter. The presenter then either
 * navigates on or shows an error dialog, and closing that dialog leaves this screen.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.requestMembershipCard;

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

public class RequestMembershipCardVW extends MiDoctorFragment implements RequestMembershipCardCT.View {
    private Spinner spinnerPolicyContracts;
    private Spinner spinnerBeneficiaries;
    private LinearLayout buttonRequest;
    private RequestMembershipCardCT.Presenter presenter;
    /**
     * Holds the list last passed to showSpinnerBeneficiaries; the click handler reads the current
     * selection from the spinner itself.
     */
    private List<Beneficiaries> beneficiaries;
    private View backgroundProgressBar;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.mdl_autogestion_membership_card, container, false);
        spinnerPolicyContracts = view.findViewById(R.id.spinner_membership_card);
        spinnerBeneficiaries = view.findViewById(R.id.spinner_membership_beneficiary);
        buttonRequest = view.findViewById(R.id.button_membership_card_request);
        backgroundProgressBar = view.findViewById(R.id.mdl_autogestion_membership_card_view_background_progress_bar);
        progressBar = view.findViewById(R.id.mdl_autogestion_membership_card_progress_bar);

        // start() begins the document-number lookup that later leads to both spinners being filled
        // through the View methods below.
        presenter = new RequestMembershipCardPT(RequestMembershipCardVW.this, getContext());
        presenter.start();


        // The button begins disabled and is disabled again on each click, so a second request
        // cannot be sent from it until a spinner selection changes. Only the two spinner listeners
        // ever enable it.
        disableButton();
        buttonRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableButton();
                showLoading();
                // The cast relies on the beneficiary adapter holding Beneficiaries objects, as
                // showSpinnerBeneficiaries sets up. The contract spinner holds plain strings, so
                // its label text is what gets sent.
                Beneficiaries beneficiarySelected = (Beneficiaries) spinnerBeneficiaries.getSelectedItem();
                presenter.getNameContract(spinnerPolicyContracts.getSelectedItem().toString(), beneficiarySelected.documento);
            }
        });


        // Set up new toolbar
        Toolbar customToolbar =  view.findViewById(R.id.container_new_toolbar);

        TextView titleTextView = customToolbar.findViewById(R.id.text_view_title_new_toolbar);
        ImageButton backButton = customToolbar.findViewById(R.id.image_button_back);

        titleTextView.setText(getString(R.string.mdl_vive_alliance_autogestion_membership_card));

        mListener.setToolbar(customToolbar);

        TextView text = buttonRequest.findViewById(R.id.custom_button_with_image_text_view_title_button);
        text.setText(getString(R.string.request));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.goBack();
            }
        });

        // Each listener checks its own new position and the other spinner's current one. For
        // example, contract position 2 with beneficiary position 0 keeps the button disabled until
        // a beneficiary is picked.
        spinnerPolicyContracts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Verificar si ambos spinners tienen una selección válida
                if (position != 0 && spinnerBeneficiaries.getSelectedItemPosition() != 0) {
                    // Ambos spinners tienen una selección válida, habilitar el botón
                    enableButton();
                } else {
                    // Uno o ambos spinners tienen una selección no válida, deshabilitar el botón
                    disableButton();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nada seleccionado, no se hace nada
            }
        });

        // This mirrors the contract listener, so the order in which the user picks the two values
        // does not change the outcome.
        spinnerBeneficiaries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Verificar si ambos spinners tienen una selección válida
                if (position != 0 && spinnerPolicyContracts.getSelectedItemPosition() != 0) {
                    // Ambos spinners tienen una selección válida, habilitar el botón
                    enableButton();
                } else {
                    // Uno o ambos spinners tienen una selección no válida, deshabilitar el botón
                    disableButton();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        return view;
    }

    /**
     * Only the label strings reach the adapter, so the selected item is a String and the click
     * handler sends the label rather than a Contract. Nothing happens when the fragment has no
     * context.
     */
    @Override
    public void showSpinner(ArrayList<Contract> arrayContract) {
        if (getContext() != null) {
            ArrayList<String> policyContracts = new ArrayList<>();
            for (int i =0; i < arrayContract.size(); i++) {
                policyContracts.add(arrayContract.get(i).getPolicyContract());
            }
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, policyContracts);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerPolicyContracts.setAdapter(arrayAdapter);
        }

    }

    @Override
    public void navigateTo(MiDoctorFragment fragment) {
        navigateToFragment(fragment, true);
    }

    /**
     * Loading is hidden before the context check, so the overlay goes away even when no dialog can
     * be shown. Closing the dialog, by OK or any other way, calls goBack, so every error shown
     * here closes the screen.
     */
    @Override
    public void showError(int title, int description) {
        hideLoading();
        if (getContext() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(title));
        builder.setMessage(getString(description));
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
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
        backgroundProgressBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Both button helpers use requireContext, which throws IllegalStateException when the fragment
     * has no context, so they must only run while it is attached.
     */
    private void enableButton() {
        Log.d("TEST_BUTTON", "enableContinueButton");
        // The tint and the enabled flag change together, so the button's colour always shows
        // whether it can be pressed.
        buttonRequest.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.mdl_vive_home_categories_title)));
        buttonRequest.setEnabled(true);
    }

    private void disableButton() {
        Log.d("TEST_BUTTON", "disableContinueButton");
        buttonRequest.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.mdl_vive_emermedica_scheduling_dates)));
        buttonRequest.setEnabled(false);
    }

    /**
     * ArrayAdapter shows each item through its toString(), so the beneficiary labels depend on
     * Beneficiaries.toString. The adapter gets a copy of the list rather than the presenter's own
     * list, and the loading overlay is hidden here once the beneficiaries arrive.
     */
    @Override
    public void showSpinnerBeneficiaries(List<Beneficiaries> arrayBeneficiaries) {
        if (getContext() != null) {
            hideLoading();
            beneficiaries = arrayBeneficiaries;
            ArrayList<Beneficiaries> beneficiarie = new ArrayList<>(beneficiaries);
            ArrayAdapter<Beneficiaries> arrayAdapterBeneficiary = new ArrayAdapter<>(getContext(), R.layout.spinner_item, beneficiarie);
            arrayAdapterBeneficiary.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerBeneficiaries.setAdapter(arrayAdapterBeneficiary);
        }
    }

}

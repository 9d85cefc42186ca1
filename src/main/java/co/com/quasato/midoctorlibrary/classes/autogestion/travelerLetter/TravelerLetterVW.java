/*
 * Fragment screen for requesting a traveler letter. It inflates the layout, wires the toolbar and
 * a multi-selection beneficiary spinner, and creates a TravelerLetterPT that starts loading data
 * right away. The presenter calls back into the View methods here to store the document number,
 * fill the spinner, toggle the progress overlay, show errors or push the download fragment.
 * Tapping the request button sends the stored document number and the selected beneficiaries to
 * the presenter; when none are selected, a warning dialog appears instead.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.travelerLetter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.autogestion.travelerLetter.model.Beneficiaries;
import co.com.quasato.midoctorlibrary.classes.autogestion.travelerLetter.util.MultiSelectionSpinner;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import java.util.ArrayList;
import java.util.List;

public class TravelerLetterVW extends MiDoctorFragment implements TravelerLetterCT.View {
    private LinearLayout btnRequestPdf;
    View view;
    private MultiSelectionSpinner beneficiariosSpinner;
    private View viewProgressBar;
    private ProgressBar progressBar;
    private TravelerLetterCT.Presenter presenter;
    /**
     * This stays null until the presenter's Firebase callback calls setNumDocument, so a tap
     * before then sends null to the presenter.
     */
    private String numDocument;
    private Toolbar toolbar;

    private TextView txtTitle;
    private ImageButton btnBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = inflater.inflate(R.layout.mdl_autogestion_traveler_letter, container, false);

        presenter = new TravelerLetterPT(this, getContext());

        beneficiariosSpinner = view.findViewById(R.id.beneficiariosSpinner);
        viewProgressBar = view.findViewById(R.id.view_progress_bar_traveler_letter);
        progressBar = view.findViewById(R.id.progress_bar_traveler_letter);
        btnRequestPdf = view.findViewById(R.id.button_request_pdf);

        // start runs after the spinner and progress views are looked up, because the presenter's
        // callbacks use them.
        presenter.start();

        /*get components from toolbar*/
        toolbar = view.findViewById(R.id.container_new_toolbar);
        txtTitle = toolbar.findViewById(R.id.text_view_title_new_toolbar);
        btnBack = toolbar.findViewById(R.id.image_button_back);

        TextView textViewTitle = btnRequestPdf.findViewById(R.id.custom_button_with_image_text_view_title_button);
        textViewTitle.setText(getString(R.string.request));

        txtTitle.setText(getString(R.string.mdl_vive_alliance_autogestion_traveler_letter));

        // Hands the toolbar to the host listener inherited from MiDoctorFragment.
        mListener.setToolbar(toolbar);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.goBack();
            }
        });

        btnRequestPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the spinner returns a null selection, the tap does nothing.
                if (beneficiariosSpinner.getSelectedItems() != null) {
                    ArrayList<Beneficiaries> selectedItems = beneficiariosSpinner.getSelectedItems();
                    if (selectedItems.size() > 0) {
                        Log.d("TEST_BENEFICIARY", "document selected: " + numDocument);
                        // The overlay stays up until the presenter either reports a failure or
                        // navigates away.
                        showLoading(true);
                        presenter.getNameContract(numDocument, selectedItems);
                    } else {
                        showLoading(false);
                        showAlertBeneficiaries();
                    }
                }
            }
        });

        return view;
    }


    @Override
    public void navigateTo(MiDoctorFragment servicesRequest) {
        navigateToFragment(servicesRequest, true);
    }

    @Override
    public void showSpinnerBeneficiaries(List<Beneficiaries> beneficiaries) {
        // Copies the list, so the spinner holds its own ArrayList rather than the presenter's
        // list.
        ArrayList<Beneficiaries> beneficiariesLists = new ArrayList<>(beneficiaries);
        beneficiariosSpinner.setItems(beneficiariesLists);
        showLoading(false);
    }

    @Override
    public void setNumDocument(String document) {
        this.numDocument = document;
    }

    @Override
    public void showLoading(Boolean loading) {
        // loading is unboxed here, so it must not be null; the overlay and the bar always change
        // together.
        if (loading) {
            viewProgressBar.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            viewProgressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showMessage(int title, int message) {
        // When the fragment is detached, no context is available and the message is skipped.
        if (getContext() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(title));
        builder.setMessage(getString(message));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        // cancel() also dismisses the dialog, so closing it by OK or by any other means returns to
        // the previous screen; each error message therefore ends this screen.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mListener.goBack();
            }
        });
        builder.show();
    }

    @Override
    public void showAlertBeneficiaries() {
        // Unlike showMessage, this dialog has no dismiss listener, so the user stays on the screen
        // to pick beneficiaries again.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.mdl_vive_scheduling_alert_title));
        builder.setMessage(getString(R.string.mdl_error_select_beneficiaries));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.show();
    }

}

/*
 * Fragment screen that shows the account holder's document number and lets them request the
 * account status PDF. onCreateView inflates the layout, binds the views, creates the presenter and
 * calls start, then shows the loader until the presenter answers through one of the View methods.
 * The request button sends the stored document back to the presenter; any error dialog, once
 * dismissed, pops the screen through the host listener.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.accountStatus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

/**
 * clase que contiene la vista del fragmento
 */
public class AccountStatusVW extends MiDoctorFragment implements AccountStatusCT.View {

    private LinearLayout btnRequestPdf;
    private ImageButton btnBack;
    private TextView txtTitle;
    private ProgressBar progressBar;
    private View viewProgressBar;
    private AccountStatusCT.Presenter presenter;
    private Toolbar toolbar;
    /**
     * Null until showTextUserDocument runs; the request button passes whatever value it holds when
     * tapped.
     */
    private String numberDocument;
    private TextView textDocument;

    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.mdl_autogestion_account_status, container, false);
        // The presenter keeps this fragment as its view, so it must be created before start is
        // called.
        presenter = new AccountStatusPT(this, getContext());
        viewProgressBar = view.findViewById(R.id.view_progress_bar_account_status);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_account_status);
        btnRequestPdf = (LinearLayout) view.findViewById(R.id.button_account_status);
        textDocument = (TextView) view.findViewById(R.id.text_number_document);
        // The loader is switched on after start returns; it is turned off by showMessageError or
        // showTextUserDocument.
        presenter.start();
        showLoading(true);
        toolbar = (Toolbar) view.findViewById(R.id.container_new_toolbar);
        txtTitle = (TextView) toolbar.findViewById(R.id.text_view_title_new_toolbar);
        btnBack = (ImageButton) toolbar.findViewById(R.id.image_button_back);
        TextView textViewTitle = (TextView) btnRequestPdf.findViewById(R.id.custom_button_with_image_text_view_title_button);
        textViewTitle.setText(getString(R.string.request));
        txtTitle.setText(getString(R.string.mdl_vive_alliance_autogestion_account_status));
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
                // The loader covers the PDF-name request; on failure showMessageError hides it, on
                // success the screen navigates away.
                showLoading(true);
                presenter.getNameAccountStatus(numberDocument);

            }
        });
        return view;
    }

    @Override
    public void navigateTo(MiDoctorFragment mifragment) {
        navigateToFragment(mifragment, true);
    }

    @Override
    public void showLoading(Boolean isvisible) {
        // The overlay and the spinner switch together; GONE also frees their layout space.
        if (isvisible) {
            viewProgressBar.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            viewProgressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showMessageError(int titleRes, int messageRes) {
        // A detached fragment has no context to build the dialog, so the error is dropped and the
        // loader left as is.
        if (getContext() == null) {
            return;
        }
        showLoading(false);
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                getContext());
        // set title
        alertDialogBuilder.setTitle(getString(titleRes));
        alertDialogBuilder.setMessage(getString(messageRes));
        alertDialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling dismisses the dialog, which triggers the dismiss listener
                        // below.
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every way of closing the dialog, OK or back, leaves this screen, so each error
                // ends the flow.
                mListener.goBack();
            }
        });
        alertDialogBuilder.show();
    }

    @Override
    public void showTextUserDocument(String numberDocument) {
        showLoading(false);
        textDocument.setText(numberDocument);
        // Stored so the request button later sends this number.
        this.numberDocument = numberDocument;
    }
}

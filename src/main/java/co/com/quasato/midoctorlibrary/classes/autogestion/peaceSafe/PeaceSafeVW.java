/*
 * Shows a spinner of the user's policy contracts and a request button that sends the chosen one to
 * PeaceSafePT. On creation the fragment builds its presenter and starts loading, and the presenter
 * later calls showSpinner, showError or navigateTo from its network callbacks. The button stays
 * disabled until an item other than the leading placeholder is selected, and each click disables
 * it again while the request runs. Any error dialog returns to the previous screen when it closes.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.peaceSafe;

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

import java.util.ArrayList;

public class PeaceSafeVW extends MiDoctorFragment implements PeaceSafeCT.View{

   /**
    * Created anew in each onCreateView, with this fragment passed in as its view.
    */
   private PeaceSafePT presenter;
   private Spinner spinnerPolicyContracts;
   private LinearLayout buttonRequest;
   private View backgroundProgressBar;
   private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        View v = inflater.inflate(R.layout.mdl_autogestion_peace_safe, container, false);

        spinnerPolicyContracts = v.findViewById(R.id.spinner_peace_safe_contract);
        buttonRequest = v.findViewById(R.id.button_peace_safe_request);
        backgroundProgressBar = v.findViewById(R.id.mdl_autogestion_peace_safe_view_background_progress_bar);
        progressBar = v.findViewById(R.id.mdl_autogestion_peace_safe_progress_bar);

        TextView nameButton = buttonRequest.findViewById(R.id.custom_button_with_image_text_view_title_button);
        nameButton.setText(getString(R.string.request));

        presenter = new PeaceSafePT(PeaceSafeVW.this, getContext());
        // start only issues requests; the contract list and any error reach this fragment later
        // through the view callbacks.
        presenter.start();

        // Starts disabled because the spinner has no contracts until showSpinner supplies them.
        disableButton();

        buttonRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableButton();
                showLoading();
                // The selected item is a contract text from showSpinner; since the button is
                // enabled only after a non-placeholder selection, the spinner already has an
                // adapter and a selected item here.
                presenter.getNameContract(spinnerPolicyContracts.getSelectedItem().toString());
            }
        });
        Toolbar toolbar =  v.findViewById(R.id.container_new_toolbar);
        TextView titleText =  toolbar.findViewById(R.id.text_view_title_new_toolbar);
        ImageButton imageButtonBack = toolbar.findViewById(R.id.image_button_back);

        titleText.setText(getString(R.string.mdl_vive_alliance_autogestion_Peace_safe));

        // Hands the toolbar to the host listener so this screen's title and back button are shown.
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
                // Position 0 is the placeholder the presenter inserts, so only later positions
                // enable the request button; for example, selecting position 2 enables it and
                // returning to 0 disables it again.
                if (position != 0) { enableButton(); }
                else { disableButton(); }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        return v;
    }

    @Override
    public void showSpinner(ArrayList<Contract> list) {
        // Skips the update when the fragment no longer has a context, for a reply that arrives
        // after detach.
        if(getContext() == null) { return; }

        hideLoading();
        // Only the contract texts are shown, in the same order, so spinner positions match the
        // list's indices and the placeholder stays at 0.
        ArrayList<String> listName = new ArrayList<>();

        for (int i=0; i<list.size();i++)
        {
            listName.add(list.get(i).getPolicyContract());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                R.layout.spinner_item, listName);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPolicyContracts.setAdapter(adapter);
    }

    @Override
    public void navigateTo(MiDoctorFragment miDoctorFragment) {
        navigateToFragment(miDoctorFragment, true);
    }

    @Override
    public void showError(int title, int message) {
        // Guards against a response arriving after the fragment is detached, like showSpinner.
        if(getContext() == null) { return; }

        hideLoading();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

        alertDialog.setTitle(getString(title));
        alertDialog.setMessage(getString(message));
        // Pressing OK cancels the dialog, which also fires the dismiss listener set below.
        alertDialog.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every dismissal, by OK or otherwise, leaves this screen, so any error ends the
                // flow here.
                mListener.goBack();
            }
        });
        alertDialog.show();
    }

    @Override
    public void showLoading() {
        // Shows the overlay and spinner together; hideLoading removes both, and showSpinner and
        // showError call it before updating the screen.
        backgroundProgressBar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        backgroundProgressBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private void enableButton(){
        Log.d("TEST_BUTTON","enableContinueButton");
        // requireContext throws if the fragment is detached, unlike the null checks in showSpinner
        // and showError.
        buttonRequest.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.
                getColor(requireContext(),R.color.mdl_vive_home_categories_title)));
        buttonRequest.setEnabled(true);
    }

    /**
     * Also called on each click so a second tap cannot send another request before the reply
     * arrives.
     */
    private void disableButton(){
        Log.d("TEST_BUTTON","disableContinueButton");
        buttonRequest.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.
                getColor(requireContext(),R.color.mdl_vive_emermedica_scheduling_dates)));
        buttonRequest.setEnabled(false);
    }
}

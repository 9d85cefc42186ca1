/*
 * Screen where the user picks a city and then a specialty before asking for the matching doctors.
 * onCreateView binds the toolbar, the two spinners and the consult button, and has SpecialistPT
 * fetch onboarding content and the cities. It wires the spinners so that choosing a city fills the
 * specialty spinner and choosing a specialty enables the button. The presenter answers through
 * showSpinner, showSpinnerSpecialty, showOnboarding and showError, and the button passes the
 * selected positions back so DoctorsVW is opened. Position 0 of each spinner holds a placeholder
 * prompt rather than a real item.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.specialist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import android.widget.Spinner;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.onboarding.Onboarding;

import java.util.ArrayList;

public class SpecialistVW  extends MiDoctorFragment implements SpecialistCT.View {
    private SpecialistPT presenter;
    LinearLayout buttonConsult;
    View view;
    private Spinner spinnerCity;
    private Spinner spinnerSpecialist;
    /**
     * Kept from the onboarding dialog's call action to build the dial URI.
     */
    private String numberToCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       view = inflater.inflate(R.layout.mdl_vive_emermedica_specialist_vw, container, false);

       buttonConsult = view.findViewById(R.id.button_vive_emermedica_consult);

       spinnerCity = view.findViewById(R.id.spinner_vive_emermedica_city);
       spinnerSpecialist =view.findViewById(R.id.spinner_vive_emermedica_specialist);

        Toolbar toolbar = view.findViewById(R.id.mdl_vive_specialist_toolbar);

        TextView titleScreenTextView = toolbar.findViewById(R.id.text_view_title_new_toolbar);
        ImageButton imageButtonBack =toolbar.findViewById(R.id.image_button_back);

        titleScreenTextView.setText(getString(R.string.mdl_vive_alliance_autogestion_service_request_toolbar));

        TextView textTextViewTitleButton =buttonConsult.findViewById(R.id.custom_button_with_image_text_view_title_button);
        textTextViewTitleButton.setText(getString(R.string.mdl_vive_specialist_btn_consult));

        // The button starts disabled and only becomes usable after a real specialty is selected.
        disableButton();

       imageButtonBack.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               mListener.goBack();
           }
       });

       presenter = new SpecialistPT(this,getContext());

       presenter.startOnboarding();

       // Both requests are asynchronous, and the spinners stay empty until showSpinner is called
       // with the city names.
       presenter.start(); //metodo que inicial solicitando el servicio  ( metodo que carga la info al inicial)

        spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The specialty spinner can only be used once a real city is chosen, and either
                // way its list is rebuilt for the new position.
                if(position != 0){
                    spinnerSpecialist.setEnabled(true);
                }else{
                    spinnerSpecialist.setEnabled(false);
                }
                presenter.getSpeciality(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerSpecialist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a real specialty enables the consult button, and the specialty list holds
                // real entries only after a real city was chosen.
                if(position != 0){
                    enableButton();
                }else{
                    disableButton();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        buttonConsult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Subtracting one removes the placeholder offset, turning spinner positions into
                // indices of the presenter's sorted lists; for example city position 3 becomes
                // index 2.
                int cityPosition = spinnerCity.getSelectedItemPosition()-1;
                int specialistPosition = spinnerSpecialist.getSelectedItemPosition()-1;
                presenter.continueDoctor(cityPosition, specialistPosition);
            }
        });
        return view;
    }

    @Override
    public void showSpinnerSpecialty(ArrayList<String> specialty) {
        // A new adapter replaces the old specialty list each time a city is chosen.
        ArrayAdapter<String> adapterSpecialist = new ArrayAdapter<String>(requireContext(),R.layout.spinner_item, specialty);
        adapterSpecialist.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSpecialist.setAdapter(adapterSpecialist);
    }

    @Override
    public void navigateTo(MiDoctorFragment fragment) {
        navigateToFragment(fragment, true);
    }

    @Override
    public void showSpinner(ArrayList<String> citiesName){
        // The cities arrive asynchronously, so the fragment may no longer be attached, and then
        // nothing is shown.
        if (getContext() == null) {
            return;
        }
        ArrayAdapter<String> adapterCity = new ArrayAdapter<String>(requireContext(), R.layout.spinner_item, citiesName);
        adapterCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCity.setAdapter(adapterCity);
    }

    @Override
    public void showOnboarding(final Category category) {
        // Onboarding appears only when the category's state is false.
        if(!category.state){
            FragmentManager fragmentManager = getFragmentManager();
            // Without a fragment manager the dialog cannot be shown and nothing happens.
            if (fragmentManager == null) {
                return;
            }
            final Onboarding onboarding = new Onboarding(category);
            onboarding.setOnClickListener(new Onboarding.Listener() {
                @Override
                public void onClickLink() {
                    Uri uri =category.url;
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    startActivity(intent);
                }
                @Override
                public void onClickButton() {
                    // Unlike the pediatric screen, the main button here only closes the dialog and
                    // the user stays on this screen.
                    onboarding.dismiss();
                }
                @Override
                public void onClickCall(String number) {
                    numberToCall = number;
                    // ACTION_DIAL opens the dialer with the number filled in, but it does not
                    // place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ numberToCall));
                    startActivity(intent);
                }
            });
            onboarding.show(fragmentManager,"");
        }
    }

    private void enableButton() {
        Log.d("TEST_BUTTON", "enableContinueButton");
        // requireContext throws if the fragment is not attached, so this must run while it is.
        this.buttonConsult.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.mdl_vive_emermedica_background_specialist_consult)));
        this.buttonConsult.setEnabled(true);
    }

    private void disableButton() {
        Log.d("TEST_BUTTON", "disableContinueButton");
        // Same as enableButton but with the disabled tint, and it is also called during
        // onCreateView before any selection.
        this.buttonConsult.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.mdl_vive_emermedica_scheduling_dates)));
        this.buttonConsult.setEnabled(false);
    }

    @Override
    public void showError(int messageId) {
        AlertDialog.Builder alert;
        alert = new AlertDialog.Builder(getContext());
        alert.setMessage(getString(messageId));
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling also dismisses the dialog, so the OK button leads to the dismiss
                // listener too.
                dialog.cancel();
            }
        });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal of the error calls the host's goBack, so a failed city load leaves
                // this screen.
                mListener.goBack();
            }
        });
        alert.show();
    }
}

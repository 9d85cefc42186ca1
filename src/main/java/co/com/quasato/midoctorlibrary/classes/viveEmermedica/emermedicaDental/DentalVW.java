/*
 * Dental service fragment that inflates its layout and starts the presenter's onboarding fetch
 * when it is created. When a Category arrives, showOnboarding opens an Onboarding dialog whose
 * link, continue and call actions open the link, navigate home or open the dialer. numberToCall
 * keeps the last number chosen in the dialog.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.emermedicaDental;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.onboarding.Onboarding;

public class DentalVW extends MiDoctorFragment implements DentalCT.View {

    private DentalPT presenter;
    View view;
    String numberToCall;

    public DentalVW() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view  = inflater.inflate(R.layout.mdl_vive_emermedica_dental_vw, container, false);
        // A new presenter is built each time the view is created, and startOnboarding sends the
        // request at once, so the dialog appears later, once the response arrives.
        presenter = new DentalPT(this,getContext());
        presenter.startOnboarding();
        return view;
    }

    @Override
    public void navigateTo(MiDoctorFragment fragment) {
        // Passes false as the second argument, whereas the home screen passes true.
        navigateToFragment(fragment,false);
    }

    @Override
    public void showOnboarding(final Category category) {
        // The dialog shows only while category.state is false, and not when the fragment has no
        // FragmentManager, for example when it is not attached.
        if (!category.state){
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager == null) {
                return;
            }
            final Onboarding onboarding = new Onboarding(category);
            onboarding.setOnClickListener(new Onboarding.Listener() {
                @Override
                public void onClickLink() {
                    Uri uri = category.url;
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    startActivity(intent);
                }

                @Override
                public void onClickButton() {
                    // Continue moves to the home fragment first and then closes the dialog.
                    presenter.continueHomeVive();
                    onboarding.dismiss();
                }

                @Override
                public void onClickCall(String number) {
                    numberToCall = number;
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numberToCall));
                    startActivity(intent);

                }
            });
            onboarding.show(fragmentManager,"");
        }
    }
}

/*
 * Fragment for the pediatric-control section that, as soon as its layout is inflated, asks
 * PediatricPT for onboarding content and shows it in an Onboarding dialog. The dialog's link opens
 * the category URL, and its call action opens the dialer with the given number. Its main button
 * sends the user on to the Vive home screen through the presenter.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.pediatricControl;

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

public class PediatricVW extends MiDoctorFragment implements PediatricCT.View {
    private PediatricPT presenter;
    View view;
    String numberToCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.mdl_vive_emermedica_pediatric_vw, container, false);
        presenter = new PediatricPT(this, getContext());
        // The fetch is asynchronous, so showOnboarding may run after this method has returned the
        // view.
        presenter.startOnboarding();
        return view;
    }

    @Override
    public void navigateTo(MiDoctorFragment fragment) {
        navigateToFragment(fragment,false);
    }

    @Override
    public void showOnboarding(final Category category) {
        // When the category's state is true, no dialog appears at all.
        if(!category.state){
            FragmentManager fragmentManager = getFragmentManager();
            // Without a fragment manager, for example once the fragment is detached, the dialog
            // cannot be shown, so nothing happens.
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
                    presenter.continueHomeVive();
                    onboarding.dismiss();
                }

                @Override
                public void onClickCall(String number) {
                    numberToCall = number;
                    // ACTION_DIAL only fills in the dialer, and the user still places the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ numberToCall));
                    startActivity(intent);
                }
            });
            onboarding.show(fragmentManager,"");
        }
    }
}

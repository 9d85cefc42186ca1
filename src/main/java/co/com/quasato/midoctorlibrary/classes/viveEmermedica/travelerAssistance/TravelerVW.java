/*
 * Fragment for traveler assistance. On view creation it inflates its layout, creates a TravelerPT
 * and starts the onboarding request. When the presenter reports a Category whose state is false,
 * it shows an Onboarding dialog. The dialog's link, button and call actions open the category URL,
 * continue to the home screen, or open the dialer. When state is true, no dialog appears and the
 * screen stays as inflated.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.travelerAssistance;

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

public class TravelerVW extends MiDoctorFragment implements TravelerCT.View {
    private TravelerPT presenter;
    String numberToCall;
    View view;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = inflater.inflate(R.layout.mdl_vive_emermedica_dental_vw, container, false);
        // The presenter gets this fragment as its view, so the onboarding callback comes back to
        // showOnboarding.
        presenter = new TravelerPT(this, getContext());
        // The request is asynchronous, so the view is returned and shown before any onboarding
        // dialog appears.
        presenter.startOnboarding();
        return view;
    }

    @Override
    public void navigateTo(MiDoctorFragment fragment) {
        navigateToFragment(fragment, false);
    }

    @Override
    public void showOnboarding(final Category category) {

        if(!category.state) {
            final FragmentManager fragmentManager = getFragmentManager();
            // When the fragment is not attached, getFragmentManager returns null, and the dialog
            // is skipped.
            if (fragmentManager == null) {
                return;
            }
            final Onboarding onboarding = new Onboarding(category);
            onboarding.setOnClickListener(new Onboarding.Listener() {
                @Override
                public void onClickLink() {
                    Uri uri = category.url;
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

                @Override
                public void onClickButton() {
                    // The fragment navigates to the home screen first and then closes the dialog.
                    presenter.continueHomeVive();
                    onboarding.dismiss();
                }

                @Override
                public void onClickCall(String number) {
                    numberToCall = number;
                    // A number "123" gives the URI tel:123, and ACTION_DIAL opens the dialer with
                    // it filled in without placing the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + numberToCall));
                    startActivity(intent);
                }
            });
            // The dialog is shown under an empty tag.
            onboarding.show(fragmentManager, "");
        }
    }
}

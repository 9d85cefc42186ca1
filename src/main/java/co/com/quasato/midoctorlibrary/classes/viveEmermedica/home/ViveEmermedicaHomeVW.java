/*
 * Home fragment that lists the services as cards: onCreateView inflates the layout, sets up the
 * toolbar, creates the presenter and links every card to its presenter action. Navigation goes
 * through navigateToFragment with true. showOnBoarding receives the presenter's onboarding results
 * and opens an Onboarding dialog whose actions open a link, dial a number, close the dialog or
 * move to the traveler letter screen.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.autogestion.travelerLetter.TravelerLetterVW;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.onboarding.Onboarding;

public class ViveEmermedicaHomeVW extends MiDoctorFragment implements ViveEmermedicaHomeCT.View {
    private ViveEmermedicaHomeCT.Presenter mPresenter;
    /**
     * One card per service; click() attaches their listeners, so all five must be looked up before
     * it runs.
     */
    CardView cardViewSpecialist,cardViewControlPediatric,cardViewAlliance,cardViewTravel,cardViewOdontology;
    View view;

    public ViveEmermedicaHomeVW() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view  = inflater.inflate(R.layout.mdl_vive_emermedica_home_vw, container, false);

        // The title and back button are looked up within the toolbar view rather than the root
        // view.
        Toolbar toolbar = view.findViewById(R.id.toolbar_vive_emermedica_home);
        TextView tittle = toolbar.findViewById(R.id.text_view_title_new_toolbar);
        ImageButton back = toolbar.findViewById(R.id.image_button_back);
        tittle.setText(getString(R.string.mdl_vive_emermedica_my_health));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back is delegated to mListener, inherited from MiDoctorFragment.
                mListener.goBack();
            }
        });

        cardViewSpecialist = view.findViewById(R.id.cardView_vive_emermedica_home_specialist);
        cardViewControlPediatric = view.findViewById(R.id.cardView_vive_emermedica_home_control_pediatric);
        cardViewAlliance = view.findViewById(R.id.cardView_vive_emermedica_home_alliance);
        cardViewTravel = view.findViewById(R.id.cardView_vive_emermedica_home_travel);
        cardViewOdontology = view.findViewById(R.id.cardView_vive_emermedica_home_odontology);
        // Every card listener calls the presenter, so it is created here and click() runs after
        // this line.
        mPresenter = new ViveEmermedicaHomePT(this,getContext());


        click();

        return view;
    }

    /**
     * Every card opens its service screen, which fetches and shows that service's onboarding.
     */
    private void click() {

        cardViewSpecialist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.continueSpecialist();
            }
        });

        cardViewControlPediatric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.continuePediatric();
            }
        });

        cardViewAlliance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.continueAlleance();
            }
        });

        cardViewTravel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.continueTraveler();
            }
        });

        cardViewOdontology.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.continueDental();
            }
        });


    }

    @Override
    public void navigateTo(MiDoctorFragment fragment) {
        // Passes true as the second argument, unlike DentalVW, which passes false.
        navigateToFragment(fragment,true);
    }

    @Override
    public void showOnBoarding(final Category category) {


        // The presenter forwards null unchanged, so null is checked before state. Nothing is shown
        // for a category whose state is true, or for one that arrives when the fragment has no
        // FragmentManager.
        if (category != null && !category.state){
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
                    // Unlike the dental screen, continuing here only closes the dialog and stays
                    // on the home screen.
                    onboarding.dismiss();


                }

                @Override
                public void onClickCall(String number) {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call itself.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                    startActivity(intent);

                }
            }, new Onboarding.Traveler() {
                @Override
                public void goToTravellerLetter() {
                    // The traveler listener, the second argument to setOnClickListener, opens the
                    // traveler letter screen, passing true like the other home navigation.
                    TravelerLetterVW travellerLetter = new TravelerLetterVW();

                    navigateToFragment(travellerLetter,true);
                }
            });
            onboarding.show(fragmentManager,"");
        }
    }
}

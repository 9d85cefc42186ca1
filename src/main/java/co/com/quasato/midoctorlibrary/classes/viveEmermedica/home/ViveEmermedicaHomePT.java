/*
 * Home screen presenter that turns user choices into fragments and onboarding fetches. Each
 * continue method creates a new fragment for its service and hands it to the view's navigateTo.
 * Each getOnBoarding method asks the home VolleyManager for that service's Category and forwards
 * the result to showOnBoarding. The view and context are kept for the presenter's lifetime, and
 * the manager is built from the same context.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.home;

import android.content.Context;

import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.alliance.AllianceVW;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.emermedicaDental.DentalVW;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.data.VolleyManager;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.pediatricControl.PediatricVW;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.specialist.SpecialistVW;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.travelerAssistance.TravelerVW;

public class ViveEmermedicaHomePT implements ViveEmermedicaHomeCT.Presenter {
    private ViveEmermedicaHomeCT.View view;
    private Context mContext;
    private VolleyManager volleyManager;

    /**
     * Package-private, so only classes in the home package, such as ViveEmermedicaHomeVW, can
     * create it.
     */
    ViveEmermedicaHomePT(ViveEmermedicaHomeCT.View view, Context mContext) {
        this.view = view;
        this.mContext = mContext;
        volleyManager = new VolleyManager(mContext);

    }

    @Override
    public void getOnBoardingPediatricControl() {
        volleyManager.getOnBoardingPediatricControl(new OnManagerResponse<Category>() {
            @Override
            public void onResponse(Category category) {

                // The category is forwarded unchanged, including null, and the view decides
                // whether anything is shown.
                view.showOnBoarding(category);
            }
        });
    }

    @Override
    public void getOnBoardingTravelerAssistance() {
        volleyManager.getOnBoardingTravelerAssistance(new OnManagerResponse<Category>() {
            @Override
            public void onResponse(Category category) {

                view.showOnBoarding(category);
            }
        });
    }

    @Override
    public void getOnBoardingOdontology() {
        volleyManager.getOnBoardingOdontology(new OnManagerResponse<Category>() {
            @Override
            public void onResponse(Category category) {

                view.showOnBoarding(category);
            }
        });
    }

    @Override
    public void continueSpecialist() {
        // A new fragment instance is created on every call, so repeated taps never reuse an
        // earlier screen's state.
        SpecialistVW specialist = new SpecialistVW();
        view.navigateTo(specialist);
    }

    @Override
    public void continuePediatric() {
        PediatricVW pediatric = new PediatricVW();
        view.navigateTo(pediatric);
    }

    @Override
    public void continueAlleance() {
        AllianceVW alliance = new AllianceVW();
        view.navigateTo(alliance);
    }

    @Override
    public void continueTraveler() {
        TravelerVW travel = new TravelerVW();
        view.navigateTo(travel);
    }

    @Override
    public void continueDental() {
        // DentalVW starts its own onboarding fetch once its view is created, separately from
        // getOnBoardingOdontology.
        DentalVW dental = new DentalVW();
        view.navigateTo(dental);
    }


}

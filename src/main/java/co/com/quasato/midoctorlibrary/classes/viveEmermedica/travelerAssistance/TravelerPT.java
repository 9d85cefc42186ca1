/*
 * Presenter for the traveler-assistance screen that links the view to the traveler VolleyManager.
 * startOnboarding requests the onboarding content and asks the view to show it only when a
 * Category arrives. continueHomeVive creates the home fragment and hands it to the view for
 * navigation.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.travelerAssistance;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.ViveEmermedicaHomeVW;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.travelerAssistance.data.VolleyManager;

public class TravelerPT implements TravelerCT.Presenter{
    private TravelerCT.View view;
    private Context mContext;
    private VolleyManager volleyManager;

    public TravelerPT(TravelerCT.View view, Context context) {
        this.view = view;
        this.mContext = context;
        // The manager is created once per presenter, using the context the view passed in.
        this.volleyManager = new VolleyManager(mContext);
    }

    @Override
    public void continueHomeVive() {
        ViveEmermedicaHomeVW fragment = new ViveEmermedicaHomeVW();
        view.navigateTo(fragment);
    }

    public void startOnboarding() {
        volleyManager.getOnBoarding(new OnManagerResponse<Category>() {
            @Override
            public void onResponse(Category value) {
                // A null value, which comes from a reply without a title, leaves the view
                // unchanged apart from a log line.
                if(value != null) {
                    view.showOnboarding(value);
                    Log.v("devnegativo", "negativo");
                }else {
                    Log.v("devpostivo", "postivo");



                }

            }
        });
    }
}

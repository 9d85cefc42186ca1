/*
 * Presenter for the dental screen: it owns a dental VolleyManager, asks it for the onboarding
 * Category and passes a non-null result to the view. When the user continues, it builds the home
 * fragment. startOnboarding is not part of DentalCT.Presenter, so callers need the concrete
 * DentalPT type.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.emermedicaDental;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.emermedicaDental.data.VolleyManager;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.ViveEmermedicaHomeVW;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;

public class DentalPT implements DentalCT.Presenter {

    private DentalCT.View view;
    private Context mContext;
    private VolleyManager volleyManager;

    public DentalPT(DentalCT.View view, Context mContext) {
        this.view = view;
        this.mContext = mContext;
        volleyManager = new VolleyManager(mContext);

    }

    @Override
    public void continueHomeVive() {
        ViveEmermedicaHomeVW vive = new ViveEmermedicaHomeVW();
        view.navigateTo(vive);
    }


    /**
     * A null category, which the manager delivers when the response has no title, is only logged;
     * the view is called only with a parsed category.
     */
    public void startOnboarding(){
        volleyManager.getOnBoarding(new OnManagerResponse<Category>() {
            @Override
            public void onResponse(Category category) {

                if (category==null){
                    Log.v("alexpostivo", "postivo");

                } else {
                    view.showOnboarding(category);
                    Log.v("alexnegativo", "negativo");
                }
            }
        });
    }


}

/*
 * Presenter for the pediatric-control screen: it asks VolleyManager for this section's onboarding
 * content and hands any result to the view, and it builds the Vive home fragment for the view to
 * navigate to.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.pediatricControl;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.ViveEmermedicaHomeVW;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.pediatricControl.data.VolleyManager;

public class PediatricPT implements PediatricCT.Presenter {
    private PediatricCT.View view;
    private Context mContext;
    private VolleyManager volleyManager;

    public PediatricPT(PediatricCT.View homeView, Context context) {
        view = homeView;
        mContext = context;
        volleyManager = new VolleyManager(mContext);
    }

    public void startOnboarding(){
        volleyManager.getOnBoarding(new OnManagerResponse<Category>() {
            @Override
            public void onResponse(Category data) {
                // A null Category, which VolleyManager sends when the response lacks a title,
                // leaves the screen without an onboarding dialog.
                if(data == null){
                    //no hay informacion
                    Log.v("alexpostivo","postivo");
                }else {
                    //si hay data
                    view.showOnboarding(data);
                    Log.v("alexnegativo","negativo");
                }
            }
        });
    }

    @Override
    public void continueHomeVive() {
        // A fresh home fragment is created on every call, and the view decides how it is pushed.
        ViveEmermedicaHomeVW homeVM =new ViveEmermedicaHomeVW();
        view.navigateTo(homeVM);
    }
}

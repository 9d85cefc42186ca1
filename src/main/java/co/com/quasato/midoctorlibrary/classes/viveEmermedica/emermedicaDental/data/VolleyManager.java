/*
 * Requests the onboarding content for the fixed client key "viveOdontologia" and turns it into a
 * Category for the caller. A JSON object containing "title" is parsed by Category.getCategoy and
 * delivered; any other object is delivered as null. On a Volley error no callback runs, so the
 * caller receives nothing.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.emermedicaDental.data;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.general.base.BaseVolleyManager;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class VolleyManager extends BaseVolleyManager {
    public VolleyManager(Context mContext) {
        super(mContext);
    }


    public void getOnBoarding(final OnManagerResponse<Category> onManagerResponse){
        executeRequest(Request.Method.GET,
                String.format("%s/onboarding/getOnboardingClient/%s", servicesHost, "viveOdontologia"),
                true, null, new OnVolleyResponse() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        // The presence of "title" is the only test of a usable response, so an
                        // empty object {} yields a null Category.
                        if (jsonObject.has("title")){
                            Log.d("TEST_VOLLEY", "JsonObject: " + jsonObject);
                            Category categoy = Category.getCategoy(jsonObject);

                            onManagerResponse.onResponse(categoy);
                        } else {
                            onManagerResponse.onResponse(null);
                        }

                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });


    }


}

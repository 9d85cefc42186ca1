/*
 * Requests the onboarding content of the "viveViajero" client from the services host through the
 * inherited executeRequest. A reply that has a title becomes a Category for the callback, and any
 * other reply gives null. A failed request leaves the callback uncalled.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.travelerAssistance.data;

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

    public VolleyManager(Context context) {
        super(context);
    }

    public void getOnBoarding(final OnManagerResponse<Category> onManagerResponse) {
        String endPoint = "viveViajero";
        // A host value H gives H/onboarding/getOnboardingClient/viveViajero.
        String url = String.format("%s/onboarding/getOnboardingClient/%s", servicesHost, endPoint);

        executeRequest(Request.Method.GET, url, true, null, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {

                // The presence of the title key alone decides whether the reply is parsed into a
                // Category.
                if(response.has("title")) {
                    Log.d("TEST_VOLLEY", "JsonObject: " + response);
                    Category category = Category.getCategoy(response);
                    onManagerResponse.onResponse(category);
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

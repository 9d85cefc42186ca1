/*
 * Fetches the onboarding content for the pediatric-control section from the backend and turns it
 * into a Category for the caller.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.pediatricControl.data;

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
        // The host comes from BaseVolleyManager and the client key is fixed, so the request always
        // targets the same path, for example
        // <host>/onboarding/getOnboardingClient/viveControlPedriatrico.
        String url = String.format("%s/onboarding/getOnboardingClient/%s", servicesHost, "viveControlPedriatrico");
        executeRequest(Request.Method.GET, url, true, null, new OnVolleyResponse() {

            @Override
            public void onResponse(JSONObject response) {
                // A title marks that onboarding content exists, and any other JSON object is
                // reported to the caller as null.
                if (response.has("title")) {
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

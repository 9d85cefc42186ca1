/*
 * Fetches the onboarding content for three services with GET requests to the services host. Each
 * public method builds a URL from the inherited servicesHost and a fixed client key, then runs it
 * through the base class's executeRequest. A JSON reply that contains "title" is parsed into a
 * Category and handed to the caller's OnManagerResponse; any other reply hands null. On a request
 * error only a log line is written, and the caller's callback is not called.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.data;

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

    public void getOnBoardingPediatricControl(OnManagerResponse<Category> onManagerResponse) {
        // The URL has the form servicesHost +
        // "/onboarding/getOnboardingClient/viveControlPedriatrico"; the three methods differ only
        // in this final key.
        String url = String.format("%s/onboarding/getOnboardingClient/%s", servicesHost, "viveControlPedriatrico");
        executeRequest(Request.Method.GET, url, true, null, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                // The "title" key is the only check that the reply is an onboarding payload, so
                // callers must handle a null Category.
                if (response.has("title")) {
                    Log.d("TEST_VOLLEY", "JsonObject: " + response);
                    Category categoy = Category.getCategoy(response);
                    onManagerResponse.onResponse(categoy);
                } else {
                    onManagerResponse.onResponse(null);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // onManagerResponse is not called here, so a caller waiting for a result gets
                // nothing when the request fails.
                Log.e("TEST_VOLLEY_MANAGER", "Error: " + error);

            }
        });
    }

    public void getOnBoardingOdontology(OnManagerResponse<Category> onManagerResponse) {
        // Same flow as the pediatric request, with the "viveOdontologia" key.
        String url = String.format("%s/onboarding/getOnboardingClient/%s", servicesHost, "viveOdontologia");
        executeRequest(Request.Method.GET, url, true, null, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.has("title")) {
                    Log.d("TEST_VOLLEY", "JsonObject: " + response);

                    Category categoy = Category.getCategoy(response);
                    onManagerResponse.onResponse(categoy);
                } else {
                    onManagerResponse.onResponse(null);
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.e("TEST_VOLLEY_MANAGER", "Error: " + error);
            }
        });
    }

    public void getOnBoardingTravelerAssistance(OnManagerResponse<Category> onManagerResponse) {
        // Same flow again, with the "viveViajero" key.
        String url = String.format("%s/onboarding/getOnboardingClient/%s", servicesHost, "viveViajero");
        executeRequest(Request.Method.GET, url, true, null, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.has("title")) {
                    Log.d("TEST_VOLLEY", "JsonObject: " + response);

                    Category categoy = Category.getCategoy(response);
                    onManagerResponse.onResponse(categoy);
                } else {
                    onManagerResponse.onResponse(null);
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.e("TEST_VOLLEY_MANAGER", "Error: " + error);
            }
        });
    }
}

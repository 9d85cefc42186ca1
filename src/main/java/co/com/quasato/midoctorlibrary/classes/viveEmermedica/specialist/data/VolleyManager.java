/*
 * Requests specialist data from the services host through the inherited executeRequest and turns
 * each JSON reply into model objects for an OnManagerResponse callback. getcity treats every value
 * of the reply object as one city and builds a City from it through City.getDoctor. It reports the
 * finished list once, and reports null when the request fails. getOnBoarding asks for the
 * onboarding content of the "viveEspecialistas" client. It reports a Category when the reply
 * carries a title and null otherwise.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.specialist.data;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.general.base.BaseVolleyManager;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.specialist.model.City;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyManager extends BaseVolleyManager {

    public VolleyManager(Context context) {
        super(context);
    }

    public void getcity(final OnManagerResponse<ArrayList<City>> onManagerResponse) {
        // The URL is servicesHost followed by the fixed path, so a host value H gives
        // H/liveEmer/getCitysAndSpecialties.
        String url = String.format("%s/liveEmer/getCitysAndSpecialties", servicesHost);

        executeRequest(Request.Method.GET, url, true, null, new OnVolleyResponse() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("VolleyManager", "onResponse: "+response);
                ArrayList<City> cities = new ArrayList<>();
                // Keys are used only to look up their values, and each value must be a JSON object
                // describing one city.
                Iterator<?> keys = response.keys();

                while( keys.hasNext() ){
                    String key = (String)keys.next();


                    // A key whose value is not a JSON object throws here and is skipped, so the
                    // remaining cities are still parsed and reported.
                    try {
                        City li= City.getDoctor(response.getJSONObject(key));
                        cities.add(li);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs once after the loop, so an empty reply yields an empty list rather than
                // null, which keeps "no cities" apart from a failed request.
                onManagerResponse.onResponse(cities);
            }
            @Override
            public void onError(VolleyError error) {
                // null is the caller's signal that the request failed.
                onManagerResponse.onResponse(null);
            }
        });
    }

    public void getOnBoarding(final OnManagerResponse<Category> onManagerResponse) {
        String endPoint = "viveEspecialistas";
        String url = String.format("%s/onboarding/getOnboardingClient/%s", servicesHost, endPoint);

        executeRequest(Request.Method.GET, url, true, null, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("devspecialist", " "+response);
                // Only a reply with a title field counts as onboarding content; any other reply
                // maps to null.
                if(response.has("title")) {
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

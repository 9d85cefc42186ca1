/*
 * Fetches alliance directory data from servicesHost, which is inherited from BaseVolleyManager,
 * using GET requests sent through executeRequest with the flag true and a null body. Three methods
 * take an array callback and build paths for cities, for the categories of a city, and for the
 * benefits of a city and category. Their wrappers pass results through unchanged and only add a
 * log line before forwarding errors. getOnBoarding instead expects a JSON object and gives its
 * caller a Category or null. That caller never receives an error callback, so it must treat null
 * as nothing to show.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.alliance.data;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnArrayVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.general.base.BaseVolleyManager;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

public class VolleyManager extends BaseVolleyManager {

    public VolleyManager(Context context) {
        super(context);
    }

    public void getAlliance(OnArrayVolleyResponse volleyResponse){
        // Resolves to servicesHost followed by /liveEmerDirectory/getCitiesForMovil, with no
        // parameters added.
        String url = String.format("%s/liveEmerDirectory/getCitiesForMovil", servicesHost);
        executeRequest(
                Request.Method.GET,
                url,
                true,
                null,
                new OnArrayVolleyResponse() {
                    @Override
                    public void onResponse(JSONArray result) {
                        volleyResponse.onResponse(result);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // Logging before forwarding means every failure leaves a VOLLEY_ERROR
                        // entry, even if the caller ignores onError.
                        Log.e("VOLLEY_ERROR", "error: " + error);
                        volleyResponse.onError(error);
                    }
                });
    }

    public void getCategories(String code, OnArrayVolleyResponse volleyResponse){
        // The code is inserted as a raw path segment with no URL encoding, so a value X gives
        // .../getCategoriesbyCity/X, and any slash in the code would add another segment.
        String url = String.format("%s/liveEmerDirectory/getCategoriesbyCity/%s", servicesHost, code);
        executeRequest(
                Request.Method.GET,
                url,
                true,
                null,
                new OnArrayVolleyResponse() {
                    @Override
                    public void onResponse(JSONArray result) {
                        volleyResponse.onResponse(result);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Log.e("VOLLEY_ERROR", "error: " + error);
                        volleyResponse.onError(error);
                    }
                });
    }

    public void getBenefit(String codeCity, String codeCategory, OnArrayVolleyResponse volleyResponse){
        // The city code comes first and the category code second; swapping them builds a different
        // path.
        String url = String.format("%s/liveEmerDirectory/getBenefistFromCategoriesByCity/%s/%s", servicesHost, codeCity, codeCategory);
        executeRequest(
                Request.Method.GET,
                url,
                true,
                null,
                new OnArrayVolleyResponse() {
                    @Override
                    public void onResponse(JSONArray result) {
                        volleyResponse.onResponse(result);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Log.e("VOLLEY_ERROR", "error: " + error);
                        volleyResponse.onError(error);
                    }
                });
    }

    public void getOnBoarding(final OnManagerResponse<Category> onManagerResponse){
        // The client segment is fixed, so every call requests the same onboarding resource.
        String url = String.format("%s/onboarding/getOnboardingClient/%s",servicesHost, "viveAlianzas");
        executeRequest(
                Request.Method.GET,
                url,
                true,
                null,
                new OnVolleyResponse() {
                    @Override
                    public void onResponse(JSONObject result) {
                        // Only a response that carries a title key is parsed with
                        // Category.getCategoy; any other object, including an empty one, is
                        // reported as null.
                        if (result.has("title")){
                            Category categoy = Category.getCategoy(result);
                            onManagerResponse.onResponse(categoy);
                        }else {
                            onManagerResponse.onResponse(null);
                        }
                    }

                    // Failures are logged, then reported to onManagerResponse as a null result.
                    @Override
                    public void onError(VolleyError error) {
                        Log.e("VOLLEY_ERROR", "error: " + error);
                        onManagerResponse.onResponse(null);
                    }
                });
    }
}

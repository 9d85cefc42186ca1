/*
 * Presenter for the alliance screen that turns VolleyManager responses into model lists for the
 * view. start loads the alliance list as cities, getCategories and getBenefit load further lists
 * for the given codes, and startOnBoarding fetches one onboarding category. Each request is
 * asynchronous and touches the view only from its callback. The three array requests just log
 * errors, so the view gets no callback when one fails.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.alliance;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnArrayVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.alliance.data.VolleyManager;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.alliance.model.CatList;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.alliance.model.Categories;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.alliance.model.City;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.benefit.BenefitVW;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model.Category;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlliancePT implements AllianceCT.Presenter {

    private AllianceCT.View view;
    private VolleyManager volleyManager;
    private Context mContext;

    /**
     * The context goes to a single VolleyManager that every request of this presenter reuses.
     */
    public AlliancePT(AllianceCT.View view, Context context) {
        this.view = view;
        this.mContext = context;
        this.volleyManager = new VolleyManager(mContext);
    }

    @Override
    public void finish() {
    }

    @Override
    public void startOnBoarding() {
        volleyManager.getOnBoarding(new OnManagerResponse<Category>() {
            @Override
            public void onResponse(Category response) {
                // A null onboarding result is ignored, so the view shows nothing.
                if (response != null) view.showOnBoarding(response);
            }
        });
    }

    @Override
    public void start() {
        volleyManager.getAlliance(new OnArrayVolleyResponse() {
            @Override
            public void onResponse(JSONArray response) {
                // An empty array shows the no-alliance message instead of the city spinner.
                if (response.length() > 0) {
                    ArrayList<City> modelCity = getModelCity(response);
                    view.showSpinner(modelCity);
                } else {
                    view.showMessageNoAlliances();
                }
            }

            @Override
            public void onError(VolleyError message) {
                Log.e("VOLLEY_ERROR" ,"error: " + message.fillInStackTrace());
            }
        });
    }



    @Override
    public void getCategories(String code) {
        volleyManager.getCategories(code, new OnArrayVolleyResponse() {
            @Override
            public void onResponse(JSONArray response) {
                // Unlike start, there is no empty check here, so an empty array gives the view an
                // empty list.
                ArrayList<Categories> modelCategories = getModelCategories(response);
                view.showSpinnerCategories(modelCategories);
            }
            @Override
            public void onError(VolleyError message) {
                Log.e("VOLLEY_ERROR" ,"error: " + message.fillInStackTrace());
            }
        });
    }


    @Override
    public void getBenefit(String categoryCode, String beneficeCode) {
        volleyManager.getBenefit(categoryCode, beneficeCode, new OnArrayVolleyResponse() {
            @Override
            public void onResponse(JSONArray response) {
                ArrayList<CatList> modelCatList = getModelCatList(response);
                view.showSpinnerCatList(modelCatList);
            }
            @Override
            public void onError(VolleyError message) {
                Log.e("VOLLEY_ERROR" ,"error: " + message.fillInStackTrace());
            }
        });
    }

    /**
     * Builds one City per element, in array order. If an element is not an object, the exception
     * is printed and a City with no fields set is still added, so the list length always equals
     * the array length.
     */
    public ArrayList<City> getModelCity(JSONArray response){
        City city;
        ArrayList<City> modelList = new ArrayList<>();
        for(int i = 0; i < response.length(); i++){
            city = new City();
            JSONObject jsonObject = null;
            try {
                jsonObject = response.getJSONObject(i);
                // City keys are upper case, while the two parsers below read lower-case name and
                // code.
                city.setName(getString(jsonObject, "NAME"));
                city.setCode(getString(jsonObject, "CODE"));
                city.setState(getString(jsonObject, "STATE"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            modelList.add(city);
        }
        return modelList;
    }

    /**
     * Same per-element pattern as getModelCity: a failed element still adds an empty Categories
     * entry.
     */
    public ArrayList<Categories> getModelCategories(JSONArray response) {
        Categories cat;
        ArrayList<Categories> modelList = new ArrayList<>();
        for(int i = 0; i < response.length(); i++){
            cat = new Categories();
            JSONObject object = null;
            try {
                object = response.getJSONObject(i);
                cat.setName(getString(object, "name"));
                cat.setCode(getString(object, "code"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            modelList.add(cat);
        }
        return modelList;
    }

    /**
     * Identical to getModelCategories except that it produces CatList items for the benefit
     * spinner.
     */
    public ArrayList<CatList> getModelCatList(JSONArray response) {
        CatList cat;
        ArrayList<CatList> modelList = new ArrayList<>();
        for(int i = 0; i < response.length(); i++){
            cat = new CatList();
            JSONObject object = null;
            try {
                object = response.getJSONObject(i);
                cat.setName(getString(object, "name"));
                cat.setCode(getString(object, "code"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            modelList.add(cat);
        }
        return modelList;
    }

    @Override
    public void continueBenefit(Bundle bundle) {
        // The caller's bundle becomes the BenefitVW arguments as it is, and the view decides how
        // to show the fragment.
        BenefitVW benefitVW = new BenefitVW();
        benefitVW.setArguments(bundle);
        view.navigateTo(benefitVW);
    }

    /**
     * Returns the value as a string, or an empty string when the key is missing or the read
     * throws, so the model setters never receive null from here.
     */
    private String getString(JSONObject object, String key) {
        String string = "";
        if(object.has(key)){
            try {
                string = object.getString(key);
            } catch (JSONException e) {

            }
        }
        return string;
    }
}

/*
 * Loads the benefits for a city, category and sub-list code through the benefit data VolleyManager
 * and turns the returned JSON array into BenefitList models. On success, the same list goes first
 * to setAdapterDoctors and then to setAdapterBenefitsSize. On failure, the error is logged and the
 * view shows its error message.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.benefit;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.viveEmermedica.benefit.data.VolleyManager;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.benefit.model.BenefitList;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors.util.OnVolleyResponse;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BenefitPT implements BenefitCT.Presenter {

    private BenefitCT.View view;
    private Context mContext;

    private VolleyManager volleyManager;

    public BenefitPT(BenefitCT.View mView, Context mContext) {

        this.view = mView;
        this.mContext = mContext;

        this.volleyManager = new VolleyManager(this.mContext);
    }

    public void start(String codeCity, String codeCategory, String codeCatList) {
        volleyManager.getBenefit(codeCity, codeCategory, codeCatList, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONArray result) {
                ArrayList<BenefitList> benefitLists = getmodelsBenefit(result);
                view.setAdapterDoctors(benefitLists);
                view.setAdapterBenefitsSize(benefitLists);
            }

            @Override
            public void onError(VolleyError error) {
                Log.e("TEST_BENEFITPT", "Error Volley: " + error);
                view.showErrorMessage();
            }
        });
    }


    /**
     * Produces exactly one entry per array index. If an element can't be read as an object, the
     * exception is printed and a BenefitList with no fields set is still added, so the list length
     * always equals the array length.
     */
    public ArrayList<BenefitList> getmodelsBenefit(JSONArray resultsServicePost){

        ArrayList<BenefitList> modelsDoctorArrayList = new ArrayList<>();
        BenefitList benefitList;

        for (int i = 0; i < resultsServicePost.length(); i++) {
            benefitList = new BenefitList();

            JSONObject jsonObject;

            try {

                jsonObject = resultsServicePost.getJSONObject(i);

                benefitList.setName(getString(jsonObject, "name"));
                benefitList.setDiscount(getString(jsonObject, "discount"));
                benefitList.setDescription(getString(jsonObject, "description"));
                benefitList.setPhone(getString(jsonObject, "phone"));
                // A missing img or link key yields Uri.parse(""), an empty Uri rather than null;
                // the adapter's empty-string check on link relies on this.
                benefitList.setImg(Uri.parse(getString(jsonObject, "img")));
                benefitList.setLink(Uri.parse(getString(jsonObject, "link")));


            } catch (JSONException e) {
                e.printStackTrace();
            }
            modelsDoctorArrayList.add(benefitList);

        }
        return modelsDoctorArrayList;
    }

    /**
     * Returns "" when the key is absent or its value can't be read as a string, so callers never
     * see a JSONException from here.
     */
    private String getString(JSONObject jsonObject, String key){

        if(jsonObject.has(key)){
            try {
                return jsonObject.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }





}

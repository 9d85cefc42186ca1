/*
 * Fetches a JSON array for a plan, an st value and a city code from the services host, and
 * forwards it, or the Volley error, to the caller's OnVolleyResponse. getBenefit builds the URL
 * from the inherited servicesHost and sends a GET through executeRequest, adapting the caller's
 * callback to the OnArrayVolleyResponse that executeRequest expects.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.benefit.data;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnArrayVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.base.BaseVolleyManager;
import co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors.util.OnVolleyResponse;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.json.JSONArray;

public class VolleyManager extends BaseVolleyManager {

    public VolleyManager(Context mContext) {
        super(mContext);
    }

    public void getBenefit(final String plan, final String st, final String cityCode, final OnVolleyResponse volleyResponse){
        executeRequest(Request.Method.GET,
                String.format("%s/liveEmerDirectory/getAlliancesFromBenefistByCity/%s/%s/%s",servicesHost,plan,st,cityCode),
                true,null,
                new OnArrayVolleyResponse() {
                    @Override
                    public void onResponse(JSONArray response) {
                        volleyResponse.onResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // Errors are logged under the VOLLEY_ERROR tag before being passed on, so
                        // they show up even if the caller ignores them.
                        Log.e("VOLLEY_ERROR","error: "+error);
                        volleyResponse.onError(error);
                    }
                }
        );
    }


}

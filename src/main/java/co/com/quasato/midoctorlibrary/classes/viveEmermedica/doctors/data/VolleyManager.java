/*
 * Fetches the doctors for a city and a specialties value from the services host and hands the raw
 * JSON array to the caller. BaseVolleyManager reports through the chat package's array callback,
 * which is adapted here to this package's own OnVolleyResponse; success and error are relayed
 * unchanged.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.doctors.data;

import android.content.Context;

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


    /**
     * city and specialties become the last two path segments, so "x" and "y" give servicesHost +
     * "/liveEmer/getDoctorsByCityAndSpecialties/x/y".
     */
    public void getDoctors(String city,String specialties,final OnVolleyResponse volleyResponse){
        executeRequest(Request.Method.GET,
                String.format("%s/liveEmer/getDoctorsByCityAndSpecialties/%s/%s", servicesHost,city,specialties),
                true, null, new OnArrayVolleyResponse() {
                    @Override
                    public void onResponse(JSONArray response) {
                        volleyResponse.onResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        volleyResponse.onError(error);
                    }
                });

    }

}

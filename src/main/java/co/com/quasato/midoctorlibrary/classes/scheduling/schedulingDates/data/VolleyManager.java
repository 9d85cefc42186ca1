/*
 * Requests the available dates for the given idMedico and fecha from the REST service and hands
 * back the raw JSON array or the Volley error.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.data;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnArrayVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.base.BaseVolleyManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.json.JSONArray;

public class VolleyManager extends BaseVolleyManager {
    public VolleyManager(Context context) {
        super(context);
    }

    public void getAvailableDates(String idMedico, String fecha, final OnArrayVolleyResponse volleyResponse){
        // servicesHost comes from BaseVolleyManager, giving
        // <servicesHost>/appointment/getAvailableDate/<idMedico>/<fecha>.
        String url = String.format("%s/appointment/getAvailableDate/%s/%s", servicesHost, idMedico, fecha);

        // The wrapper only logs before forwarding, so success and error reach volleyResponse
        // unchanged.
        executeRequest(Request.Method.GET, url, true, null, new OnArrayVolleyResponse() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                Log.d("TEST_DATES","Jsonarray"+jsonArray);
                volleyResponse.onResponse(jsonArray);
            }

            @Override
            public void onError(VolleyError error) {
                Log.d("TEST_DATES","Jsonarray"+error);
                volleyResponse.onError(error);
            }
        });
    }
}

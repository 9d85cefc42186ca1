/*
 * Builds JSON request bodies from an Appointment and posts them through the base class's
 * executeRequest, with the authentication flag set. createScheduling sends the full booking,
 * including optional nested objects for cost and additional data. createResScheduling sends only
 * identifiers, location, speciality, type, dates and reason. Both end in send, which forwards the
 * outcome to the caller's listener, and servicesHost is inherited from BaseVolleyManager. When the
 * body cannot be built, no request is made.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingSummary.data;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.base.BaseVolleyManager;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.AdditionalData;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.Appointment;
import co.com.quasato.midoctorlibrary.classes.scheduling.model.UserData;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingForm.model.ConsultCostModel;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the finished appointment to the REST services host: a new booking to
 * <servicesHost>/appointment/create and a new date for an existing one to
 * <servicesHost>/appointment/reschedule, both as authenticated JSON POSTs. The reply is passed on
 * unchanged; a body that cannot be built is reported through onError.
 */
public class VolleyManager extends BaseVolleyManager {

    private static final String TAG = "VolleyManager";

    public VolleyManager(Context context) {
        super(context);
    }

    /**
     * City and speciality are dereferenced without null checks, so the appointment must already
     * carry both. A null there throws NullPointerException before any request.
     */
    public void createScheduling(Appointment appointment, final OnVolleyResponse volleyResponse) {
        String finalUrl = String.format("%s/appointment/create", servicesHost);
        JSONObject json = new JSONObject();
        try {
            // Any object value whose getter returns null is left out of the body, because
            // org.json's put with a null value removes the key instead of storing JSON null.
            json.put("idAgreement", appointment.getIdAgreement());
            json.put("idCategory", appointment.getIdCategory());
            json.put("staticCode", appointment.getStaticCode());
            json.put("idPatient", appointment.getIdPatient());
            json.put("namePatient", appointment.getNamePatient());
            json.put("mobile", appointment.getMobile());
            json.put("address", appointment.getAddress());
            json.put("codeCity", appointment.getCity().getCodeCity());
            json.put("nameCity", appointment.getCity().getName());
            json.put("specialityCode", appointment.getTypeSpeciality().getCode());
            json.put("speciality", appointment.getTypeSpeciality().getName());
            json.put("typeScheduling", appointment.getTypeScheduling());
            json.put("medioEvent", appointment.getMedioEvent());
            json.put("startEvent", appointment.getStartEvent());
            json.put("endEvent", appointment.getEndEvent());
            json.put("reason", appointment.getReason());
            json.put("cost", appointment.getCost());
            // These four blocks are optional and are added only when set, so the server sees the
            // key absent rather than null.
            if (appointment.getGender() != null) {
                json.put("gender", appointment.getGender().getCode());
            }
            if (appointment.getHealthProvider() != null) {
                json.put("healthProviderCode", appointment.getHealthProvider().getCode());
                json.put("healthProvider", appointment.getHealthProvider().getName());
            }
            if (appointment.getCostModel() != null) {
                // The nested builders declare JSONException, so their failures land in the same
                // catch as the top-level puts.
                json.put("costModel", getCostModelJson(appointment.getCostModel()));
            }
            if (appointment.getAdditionalData() != null) {
                json.put("additionalData", getAdditionalDataJson(appointment.getAdditionalData()));
            }
        } catch (JSONException e) {
            Log.e(TAG, "createScheduling: ", e);
            volleyResponse.onError(new VolleyError(e));
            // Returning here keeps send from firing with a half-built body. The caller hears only
            // through onError.
            return;
        }
        send(finalUrl, json, volleyResponse);
    }

    /**
     * Reschedule body: idAppointment identifies the existing booking, and dateScheduled travels
     * with the new start and end. Patient name, mobile, cost and the optional nested objects are
     * not sent.
     */
    public void createResScheduling(Appointment appointment, final OnVolleyResponse volleyResponse) {
        String finalUrl = String.format("%s/appointment/reschedule", servicesHost);
        JSONObject json = new JSONObject();
        try {
            json.put("idAppointment", appointment.getIdAppointment());
            json.put("idAgreement", appointment.getIdAgreement());
            json.put("idCategory", appointment.getIdCategory());
            json.put("idPatient", appointment.getIdPatient());
            // Same precondition as in createScheduling: the city and the speciality must be
            // non-null.
            json.put("codeCity", appointment.getCity().getCodeCity());
            json.put("specialityCode", appointment.getTypeSpeciality().getCode());
            json.put("typeScheduling", appointment.getTypeScheduling());
            json.put("address", appointment.getAddress());
            json.put("dateScheduled", appointment.getDateScheduled());
            json.put("startEvent", appointment.getStartEvent());
            json.put("endEvent", appointment.getEndEvent());
            json.put("reason", appointment.getReason());
        } catch (JSONException e) {
            Log.e(TAG, "createResScheduling: ", e);
            volleyResponse.onError(new VolleyError(e));
            return;
        }
        send(finalUrl, json, volleyResponse);
    }

    /**
     * Copies the cost model fields one to one. The key id_ciudad_Kh keeps that exact spelling,
     * unlike the camelCase getter, so it must not be renamed without the server agreeing.
     */
    private JSONObject getCostModelJson(ConsultCostModel costModel) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("age", costModel.getAge());
        json.put("document", costModel.getDocument());
        json.put("rmtCont", costModel.getRmtCont());
        json.put("rmtRcco", costModel.getRmtRcco());
        json.put("rmtRccc", costModel.getRmtRccc());
        json.put("rmtRccb", costModel.getRmtRccb());
        json.put("codSede", costModel.getCodSede());
        json.put("id_ciudad_Kh", costModel.getIdCiudadKh());
        return json;
    }

    /**
     * Flattens AdditionalData into one object. userData becomes a nested object only when present,
     * holding the five values TelizeIP fills: ip, countryCode, country, region and city.
     */
    private JSONObject getAdditionalDataJson(AdditionalData additionalData) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("gender", additionalData.getGender());
        json.put("headquartersCode", additionalData.getHeadquartersCode());
        json.put("idUser", additionalData.getIdUser());
        json.put("municipalityCode", additionalData.getMunicipalityCode());
        json.put("neighborhoodCode", additionalData.getNeighborhoodCode());
        json.put("policyID", additionalData.getPolicyID());
        json.put("typeBeneficiary", additionalData.getTypeBeneficiary());
        json.put("typeContract", additionalData.getTypeContract());
        UserData userData = additionalData.getUserData();
        if (userData != null) {
            JSONObject user = new JSONObject();
            user.put("ip", userData.getIp());
            user.put("countryCode", userData.getCountryCode());
            user.put("country", userData.getCountry());
            user.put("region", userData.getRegion());
            user.put("city", userData.getCity());
            json.put("userData", user);
        }
        return json;
    }

    /**
     * Always a POST with the authentication flag set to true. The wrapper listener only forwards
     * both outcomes, so callers get the server's JSONObject or Volley's error unchanged.
     */
    private void send(String url, JSONObject json, final OnVolleyResponse volleyResponse) {
        Log.d("TEST_SUMMARY", "JsonObject Enviado");
        executeRequest(Request.Method.POST, url, true, json, new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                volleyResponse.onResponse(jsonObject);
            }

            @Override
            public void onError(VolleyError error) {
                volleyResponse.onError(error);
            }
        });
    }
}

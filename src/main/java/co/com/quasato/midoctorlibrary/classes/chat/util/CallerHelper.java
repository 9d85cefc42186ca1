package co.com.quasato.midoctorlibrary.classes.chat.util;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.chat.mainchat.data.Volleymanager;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps Volleymanager to start a video call and relay the outcome to the caller's callback.
 */
public class CallerHelper {

    private static final String TAG = CallerHelper.class.getSimpleName();
    private Context mContext;
    private Volleymanager volleyManager;

    public CallerHelper(Context mContext) {
        this.mContext = mContext;
        this.volleyManager = new Volleymanager(this.mContext,null);
    }

    /**
     * Possible outcomes of a call attempt; success and generic failure plus the contact states
     * listed below.
     */
    public enum CallResult{
       SUCCESS,
       FAIL,
       LOWCURRENCY, // Contacto sin dinero
       CONTACTAVAILABILITY, // Contacto con riesgo de no alcanzar a atender la llamada
       CONTACTSTATE // Contacto se encuentra en otra llamada
    }

    /**
     * Iniciar llamada con el doctor seleccionado
     * @param impromptuApp Cliente de impromptu
     * @param idDocument Documento de identidad del paciente
     * @param appointmentDate Fecha de la cita en string
     * @param callerName Nombre de la persona que llama
     * @param callerLastName Apellido de la persona que llama
     * @param authId Id del usuario autenticado que realiza la llamada
     * @param callerId Id del usuario que realiza la llamada
     * @param callerPhoneNumber Número telefónico del usuario que realiza la llamada
     * @param callback Método de respuesta del callback
     */
    public void startCall(String impromptuApp, String idDocument, String appointmentDate, String callerName,
                          String callerLastName, String authId, String callerId, String callerPhoneNumber,
                          final OnVolleyResponse callback) {
        volleyManager.startVideoCall(callerPhoneNumber, impromptuApp, idDocument, appointmentDate, callerName, callerLastName,
                authId, callerId, new OnVolleyResponse() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The callback only fires after videoCallId is read; if that key is
                        // missing, get throws JSONException and the caller is notified through
                        // onError.
                        try {
                            // The cast assumes videoCallId is a JSON string; any other type throws
                            // ClassCastException, which this catch does not handle.
                            Log.i("onResponseVolleyOK", (String) response.get("videoCallId"));
                            callback.onResponse(response);
                        } catch (JSONException exception) {
                            Log.e(TAG, "onResponse: ", exception.fillInStackTrace());
                            Log.e(TAG, exception.getMessage());
                            callback.onError(new VolleyError(exception));
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // Network errors pass straight through to the caller without logging.
                        callback.onError(error);
                    }
                });
    }
}

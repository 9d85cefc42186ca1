package co.com.quasato.midoctorlibrary.classes.videocall.chatplg.data.managers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.model.Roles;
import co.com.quasato.midoctorlibrary.classes.security.CryptoException;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.data.CipherCall;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.util.VisionJsonRequest;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton wrapper around one Volley queue shared by the chat screens; state set through setToken
 * and setData is shared by every caller until it is set again.
 */
public class VolleyManager {
    public static final String TAG = VolleyManager.class.getCanonicalName();
    private static final String charsetName = "utf-8";

    /**
     * Held statically, so the context passed on first creation is kept for the life of the
     * process; later getInstance calls do not replace it.
     */
    private static VolleyManager mInstance;
    private static Context mCtx;
    protected CipherCall cipherCall;


    private Boolean isConvenio = false;
    private String mToken;
    private String mVideoCallID;
    private String mConvenioCAT;
    private String mConvenioID;


    private String servicesHost;


    private RequestQueue mRequestQueue;

    /**
     * Constructor de la clase
     *
     * @param context Instancia de la vista donde se hizo la llamada
     */
    private VolleyManager(Context context) {
        // Only the first caller's context is stored; Toasts and the queue use it even after that
        // screen is gone.
        mCtx = context;
        mRequestQueue = getRequestQueue();
        servicesHost = context.getString(R.string.chatServicesHost);
    }

    /**
     * Es necesario establecer el toquen de seguridad del usuario para realizar las peticiones
     *
     * @param token String con el token de seguridad
     */
    public void setToken(String token) {
        mToken = token;
    }

    /**
     * Establece los datos de la llamada y del convenio empresarial
     * que se requieren para realizar las peticiones
     *
     * @param videocallId    Id de la llamada actual
     * @param mConvenioId    Id del convenio empresarial
     * @param mConvenioCat   Categoria del convenio al que pertenece el usuario
     */
    public void setData(String videocallId, String mConvenioId, String mConvenioCat) {
        // Stays true until a later setData(videocallId) clears the agreement data.
        isConvenio = true;
        mVideoCallID = videocallId;
        mConvenioCAT = mConvenioCat;
        mConvenioID = mConvenioId;
    }

    /**
     * Establece los datos de la llamada, sin convenio empresarial
     *
     * @param videocallId Id de la llamada
     */
    public void setData(String videocallId) {
        // Clears isConvenio and the agreement fields left by any earlier call.
        isConvenio = false;
        mConvenioCAT = null;
        mConvenioID = null;
        mVideoCallID = videocallId;
    }

    /**
     * Se accede a la instancia de volley, si no existe entonces se crea
     *
     * @param context Contexto donde se llamo la clase
     * @return VolleyManager
     */
    public static synchronized VolleyManager getInstance(Context context, CipherCall _cipherCall) {
        // The context is used only on first creation; cipherCall is replaced on every call, so the
        // last caller decides which cipher all later sends use.
        if (mInstance == null) {
            mInstance = new VolleyManager(context);
        }
        mInstance.cipherCall = _cipherCall;
        return mInstance;
    }

    /**
     * Retorna la cola de peticiones volley
     *
     * @return Cola de peticiones
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * Agrega una solicitud en la cola
     *
     * @param req Solicitud para agregar
     * @param <T> Tipado que se manejara en la respuesta
     */
    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Realiza una peticion con el metodo POST
     *
     * @param call    Interfaz para responder las peticiones
     * @param subHost Url de la peticion
     */
    public void basicRequest(final OnVolleyResponse call, final String subHost) {

        // Body is built when the request is created, so a setData made afterwards does not change
        // a request already queued.
        JsonObjectRequest request = new VisionJsonRequest(
                Request.Method.POST,  //Tipo de solicitud
                subHost,  //Url a la cual se realiza la peticion
                getJsonObject(),  //Parametros para la peticion
                new Response.Listener<JSONObject>() {  //Escuchar el resultado
                    @Override
                    public void onResponse(JSONObject response) {
                        call.onResponse(response);
                    }
                },

                new Response.ErrorListener() { //Escucha alguna falla
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        call.onError(error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are read when Volley sends the request, so a token set after queuing is
                // still picked up.
                return getSavedHeaders();//Carga los headers ( Token, Tipo de contenido ) de la peticion
            }
        };

        request.setRetryPolicy(getRetryPolicy()); //Definir el numero de intentos si falla la peticion
        addToRequestQueue(request); //Agregar la peticion en la cola
    }

    /*
     Enviar archivos base64
     */
    public void enviarArchivo(final String base64, final String type, final String idReceiver, final OnVolleyResponse call) {
        // Must run on a thread with a Looper, as Toast requires.
        Toast.makeText(mCtx, "Enviando", Toast.LENGTH_LONG).show();
        JSONObject jsonObject = getFileJsonObject(base64, type, idReceiver);
        JsonObjectRequest request = new VisionJsonRequest(
                Request.Method.POST,  //Tipo de solicitud
                String.format("%s/videoCall/attachFile/", servicesHost), //Url a la cual se realiza la peticion
                jsonObject,  //Parametros para la peticion
                new Response.Listener<JSONObject>() {  //Escuchar el resultado
                    @Override
                    public void onResponse(JSONObject response) {
                        call.onResponse(response);
                        Log.i("", "onResponse: Archivo enviado");
                        Toast.makeText(mCtx, "Archivo enviado", Toast.LENGTH_LONG).show();
                    }
                },

                new Response.ErrorListener() { //Escucha alguna falla
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        call.onError(error);
                        Log.e(null, "onErrorResponse: No se ha podido enviar el archivo");
                        Toast.makeText(mCtx, "Ocurrio un error al enviar el archivos", Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return getSavedHeaders();//Carga los headers ( Token, Tipo de contenido ) de la peticion
            }
        };

        request.setRetryPolicy(getRetryPolicy()); //Definir el numero de intentos si falla la peticion
        addToRequestQueue(request); //Agregar la peticion en la cola
    }

    private JSONObject getFileJsonObject(String base64, String type, String idReceiver) {
        Long tsLong = System.currentTimeMillis();
        // Built with put, so quotes, backslashes and line breaks inside any argument are escaped.
        JSONObject parameters = new JSONObject();

        try {
            parameters.put("base64", base64);
            parameters.put("type", type);
            parameters.put("idChatVideoCall", mVideoCallID);
            parameters.put("idReceiver", idReceiver);
            parameters.put("dateCreate", tsLong);
        } catch (Exception ex) {
            // On a failure the request is still sent, with the fields added so far.
            Log.e(TAG, "getFileJsonObject: ", ex.fillInStackTrace());
        }

        return parameters;
    }

    /**
     * Define las reglas de reintentar la peticion cuando esta falla
     *
     * @return Reglas
     */
    private RetryPolicy getRetryPolicy() {
        // 7500 ms timeout, one retry and a backoff multiplier of 1, so the retry also waits 7500
        // ms: at most about 15 s over two attempts.
        return new DefaultRetryPolicy(7500, //Tiempo maximo de una peticion para dar timeout
                1, //Numero de reintentos de la peticion
                1); //Multiplicador del tiempo de retraso
    }

    /**
     * Agrega los parametros ( Json ) para enviar en dichas peticiones
     *
     * @return JSONObject
     */
    private JSONObject getJsonObject() {
        // The literal text null makes BA a JSON null when there is no agreement, e.g.
        // {'idVideoCall':'42','BA':null}.
        String c = "null";
        if (isConvenio) {
            try {
                JSONObject ba = new JSONObject();
                ba.put("id", mConvenioID);
                ba.put("category", mConvenioCAT);
                // ba.toString() emits double-quoted JSON, which can be placed inside the
                // single-quoted template without clashing.
                c = ba.toString();
            } catch (JSONException ignored) {
            }
        }
        // A null mVideoCallID is formatted as the text null inside quotes, so it arrives as the
        // string "null", not as JSON null.
        String string = String.format("{'idVideoCall':'%s','BA':%s}", mVideoCallID, c);
        JSONObject parameters = null;

        try {
            parameters = new JSONObject(string);
        } catch (Exception ex) {
            Log.e(TAG, "getJsonObject: ", ex.fillInStackTrace());
        }
        return parameters;
    }

    /**
     * Se incluyen los headers ( Token, Tipo de contenido ) para la peticion.
     * En caso de no tenerlo marcara un ERROR
     *
     * @return Headers
     */
    private Map<String, String> getSavedHeaders() {
        Map<String, String> headers = new HashMap<>();

        // Tokens of length 0 or 1 count as missing: they are logged, yet the header is still added
        // with that value.
        if (mToken != null && mToken.length() > 1)
            headers.put("Authorization", mToken);
        else {
            headers.put("Authorization", mToken);
            Log.e(TAG, "getSavedHeaders: NO TOKEN!!!!!!!!!!");
        }

        // Replaces any Content-Type the request class would set by itself.
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /**
     * Envia la Postcondición ( mensaje ) desde el chat general.
     * Recibe los parametros necesarios para formar un Json y luego encriptar el mensaje.
     * La respuesta es leida por la interfaz.
     *
     * @param videoCallId String Id de la llamada
     * @param typeMessage int Tipo del mensaje
     * @param idReceiver  String Id del receptor
     * @param message     String Mensaje a enviar
     * @param idBA        String Id del convenio empresarial
     * @param idFamily    String Id del familiar
     * @param call        OnVolleyResponse Interfaz para responder
     */
    public void sendMessage(String videoCallId, int typeMessage, String idReceiver, String message, String idBA
            , String idFamily, final OnVolleyResponse call) throws CryptoException {
        // Only a null token is rejected, and the callback gets a null error that handlers must
        // allow for; an empty token passes and is sent.
        if (mToken == null) {
            call.onError(null);
            return;
        }
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("idChatVideoCall", videoCallId);
            dataJson.put("type", typeMessage);
            dataJson.put("idReceiver", idReceiver);
            dataJson.put("dateCreate", new Date().getTime());
            // idBA and idFamily must not be null, or equals throws; an empty string means the key
            // is left out of the body.
            if (!idBA.equals("")) {
                dataJson.put("idBA", idBA);
            }
            if (!idFamily.equals("")) {
                dataJson.put("familyId", idFamily);
            }
            // Encryption uses whichever cipherCall the latest getInstance call stored; a
            // CryptoException propagates and nothing is sent.
            dataJson.put("message", cipherCall.encryptMessage(message));
        } catch (JSONException error) {
            // A JSON failure is only logged, so a partly filled body is still posted.
            Log.e("ChatVideoCall", "sendMessage: ERROR FORMATING JSON", error.fillInStackTrace());
        }

        postRequest(String.format("%s/videoCall/chatMsg", servicesHost), dataJson, call);
    }

    /**
     * Envia la Postcondición ( imagen ) desde el chat general.
     * Recibe los parametros necesarios para formar un Json y luego encriptar el mensaje.
     * La respuesta es leida por la interfaz.
     *
     * @param videoCallId String Id de la llamada
     * @param typeMessage int Tipo del mensaje
     * @param idReceiver  String Id del receptor
     * @param imageBytes  byte[] Imagen a enviar
     * @param message     String Mensaje a enviar
     * @param idBA        String Id del convenio empresarial
     * @param idFamily    String Id del familiar
     * @param call        OnVolleyResponse Interfaz para responder
     */
    public void sendImg(String videoCallId, int typeMessage, String idReceiver, byte[] imageBytes, String message
            , String idBA, String idFamily, final OnVolleyResponse call) throws CryptoException, JSONException {
        // Same token and empty-string rules as sendMessage, but a JSONException propagates instead
        // of being logged.
        if (mToken == null) {
            call.onError(null);
            return;
        }
        JSONObject dataJson = new JSONObject();
        dataJson.put("idChatVideoCall", videoCallId);
        dataJson.put("type", typeMessage);
        dataJson.put("idReceiver", idReceiver);
        dataJson.put("dateCreate", new Date().getTime());
        if (!idBA.equals("")) {
            dataJson.put("idBA", idBA);
        }
        if (!idFamily.equals("")) {
            dataJson.put("familyId", idFamily);
        }
        dataJson.put("message", cipherCall.encryptImg(imageBytes, message));
        postRequest(String.format("%s/videoCall/chatMsg", servicesHost), dataJson, call);
    }

    /**
     * Envia la Postcondición ( documento o PDF ) desde el chat general.
     * Recibe los parametros necesarios para formar un Json y luego encriptar el mensaje.
     * La respuesta es leida por la interfaz.
     *
     * @param videoCallId String Id de la llamada
     * @param typeMessage int Tipo del mensaje
     * @param idReceiver  String Id del receptor
     * @param fileUri     Uri Ruta del mensaje
     * @param message     String Mensaje a enviar
     * @param idBA        String Id del convenio empresarial
     * @param idFamily    String Id del familiar
     * @param call        OnVolleyResponse Interfaz para responder
     */
    public void sendFile(String videoCallId, int typeMessage, String idReceiver, Uri fileUri, String message
            , String idBA, String idFamily, final OnVolleyResponse call) throws CryptoException, JSONException {
        if (mToken == null) {
            call.onError(null);
            return;
        }
        JSONObject dataJson = new JSONObject();
        dataJson.put("idChatVideoCall", videoCallId);
        dataJson.put("type", typeMessage);
        dataJson.put("idReceiver", idReceiver);
        dataJson.put("dateCreate", new Date().getTime());
        if (!idBA.equals("")) {
            dataJson.put("idBA", idBA);
        }
        if (!idFamily.equals("")) {
            dataJson.put("familyId", idFamily);
        }
        dataJson.put("message", cipherCall.encryptFile(fileUri, message));
        postRequest(String.format("%s/videoCall/chatMsg", servicesHost), dataJson, call);
    }

    /**
     * Consulta la llave de la conversacion de la llamada
     *
     * @param mvideoCallID String Id de la llamada
     * @param mIdBA        String Id del convenio empresarial
     * @param mIdFamily    String Id del familiar
     * @param role         Roles Rol del usuario que hace la petición
     * @param c            String Id opcional al final
     * @param token        String Token del usuario
     * @param response     OnVolleyResponse Interfaz de respuesta
     */
    public void getKeyConversation(String mvideoCallID, String mIdBA, String mIdFamily, Roles role
            , String c, String token,
            final co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse response) {

        // Overwrites the token shared by all later requests, not just this one.
        this.mToken = token;
        String url = String.format("%s/videoCall/getKeyConversationVideoCall/%s", servicesHost, mvideoCallID);
        // Path order depends on role: USUARIO puts mIdBA before the call id, any other role puts
        // it after.
        if (mIdFamily != null && !mIdFamily.equals("")) {
            if (role == Roles.USUARIO)
                url = String.format("%s/videoCall/getKeyConversationFamilyVideoCall/%s/%s", servicesHost, mIdBA, mvideoCallID);
            else
                url = String.format("%s/videoCall/getKeyConversationFamilyVideoCall/%s/%s", servicesHost, mvideoCallID, mIdBA);
        }
        // c must not be null; an empty c leaves the URL without the extra segment.
        requestGet(response, !c.equals("") ? String.format("%s/%s", url, c) : url);
    }

    /**
     * Realiza una peticion get generica con volley
     *
     * @param call Interfaz para responder
     * @param url  Url de la peticion
     */
    public void requestGet(final co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse call,
            String url) {
        // This constructor picks GET because the body is null.
        JsonObjectRequest request = new JsonObjectRequest(url,
                null,  //Cuando el metodo es GET no son necesarios los parametros
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        call.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        call.onError(error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return getSavedHeaders();
            }
        };

        request.setRetryPolicy(getRetryPolicy());
        addToRequestQueue(request);
    }

    /**
     * Realiza una peticion POST generica con volley
     *
     * @param url        Url de la petición
     * @param parameters Parametros en formato JSON
     * @param call       Interfaz para responder
     */
    public void postRequest(String url, JSONObject parameters, final OnVolleyResponse call) {
        JsonObjectRequest request = new VisionJsonRequest(
                Request.Method.POST, //Tipo de solicitud
                url, //Url a la cual se realiza la peticion
                parameters, //Parametros para la peticion
                new Response.Listener<JSONObject>() {    //Escuchar el resultado
                    @Override
                    public void onResponse(JSONObject response) {
                        call.onResponse(response);
                    }
                },
                new Response.ErrorListener() {    //Escucha alguna falla
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // The decoded body is discarded; the try only guards against
                            // networkResponse being null on timeouts or when there is no
                            // connection.
                            new String(error.networkResponse.data, charsetName);
                        } catch (Exception ignored) {
                        }
                        call.onError(error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return getSavedHeaders();
            }
        };
        request.setRetryPolicy(getRetryPolicy());
        addToRequestQueue(request);
    }
}

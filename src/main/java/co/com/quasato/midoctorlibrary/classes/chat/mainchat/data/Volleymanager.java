/*
 * Builds the JSON bodies and URLs for the chat, video-call, medical-note, rating, key-exchange and
 * device-registration endpoints under a host read from string resources, then sends them through
 * one lazily created Volley queue. Every request goes through requestGet or postRequest, which
 * attach the shared retry policy and the headers from getSavedHeaders. The Authorization header is
 * read from the mutable mToken field, which the constructors and most service methods overwrite
 * before sending. With the two-argument constructor, the token arrives asynchronously from
 * FirebaseAuthHelper, so requests sent before that callback carry whatever mToken holds then.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.data;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.chat.model.Roles;
import co.com.quasato.midoctorlibrary.classes.chat.model.SelectableModel;
import co.com.quasato.midoctorlibrary.classes.general.VisionJsonRequest;
import co.com.quasato.midoctorlibrary.classes.security.CryptoException;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.FirebaseAuthHelper;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.util.OnTokenComplete;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Volleymanager {

    /**
     * Log tag for request and error logging in this class.
     */
    private static final String tag = "VolleyManager";
    /**
     * Charset used to decode the raw error body of a failed POST before logging it.
     */
    private static final String charsetName = "utf-8";
    private static final String messageNotSendt = "MENSAJE NO ENVIADO";

    private Context mContext;
    private String servicesHost;

    /**
     * Sent unchanged as the Authorization header value; it is shared by all requests and replaced
     * by setToken and by most service methods.
     */
    private String mToken;

    /**
     * Only assigned by the two-argument constructor; with the three-argument constructor it stays
     * null.
     */
    FirebaseAuthHelper authHelper;

    /**
     * Created on first use by getmRequestQueue and then reused for every request.
     */
    private RequestQueue mRequestQueue;
    /**
     * Encrypts message bytes for sendMessage, startConversation and sendAnswerMessage; must not be
     * null when those are called.
     */
    private CipherChat cipherChat;

    /**
     * Stores the value as given, with no check; getSavedHeaders decides only what to log from it.
     */
    public void setToken(String token) {
        this.mToken = token;
    }

    /**
     * Use when a token is already known; no Firebase refresh is started.
     */
    public Volleymanager(Context context, CipherChat _cipherChat, String _token) {

        init(context, _cipherChat);
        setToken(_token);
    }

    /**
     * mContext must be assigned before getmRequestQueue runs, since that method builds the queue
     * from it.
     */
    private void init(Context context, CipherChat _cipherChat) {
        cipherChat = _cipherChat;
        mContext = context;
        // Builds the queue from the application context, so the queue does not depend on the
        // lifetime of the context passed in.
        mRequestQueue = getmRequestQueue();
        servicesHost = mContext.getString(R.string.servicesHost);
    }


    /**
     * The token is filled in later by the Firebase callback, so mToken stays null until onComplete
     * runs.
     */
    public Volleymanager(Context _context, CipherChat _cipherChat) {
        init(_context, _cipherChat);
        authHelper = new FirebaseAuthHelper(_context, new OnTokenComplete() {
            @Override
            public void onComplete(String token, String refreshToken) {
                setToken(token);
            }
        });

        // Starts the asynchronous refresh whose result reaches setToken through the
        // OnTokenComplete callback above.
        authHelper.refreshToken();
    }

    /**
     * Lazy getter: the first call creates the queue and later calls return the same instance.
     */
    public RequestQueue getmRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * Get
     **/

    public void requestGet(final OnVolleyResponse response, String URL) {
        // With a null body, this JsonObjectRequest constructor issues a GET; the listeners simply
        // forward the parsed object or the error to the caller's OnVolleyResponse.
        JsonObjectRequest request = new JsonObjectRequest(URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResponse) {
                        response.onResponse(jsonResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        response.onError(error);
                    }
                }) {
            // Volley asks for headers when the request is performed, so the token sent is the
            // value of mToken at that moment, not at build time.
            @Override
            public Map<String, String> getHeaders() {
                return getSavedHeaders();
            }
        };

        // Each request gets its own policy object, because DefaultRetryPolicy keeps per-request
        // retry state.
        request.setRetryPolicy(this.getRetryPolicy());
        addToRequestQueue(request);
    }

    /**
     * Post request
     **/
    public void postRequest(String _url, JSONObject _jsonObject, final OnVolleyResponse response) {

        // All POST traffic passes through here; the service methods below only build the URL and
        // body.
        Log.d(tag, "postRequest: "+_url);
        // Sent as a VisionJsonRequest rather than a plain JsonObjectRequest, with the same success
        // and error forwarding as requestGet.
        JsonObjectRequest request = new VisionJsonRequest(Request.Method.POST, _url, _jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResponse) {
                        response.onResponse(jsonResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // networkResponse is null when no HTTP response arrived (for example
                            // on a timeout); the NullPointerException that follows is caught by
                            // the generic catch below.
                            Log.e(tag, "onErrorResponse" + new String(error.networkResponse.data,charsetName));
                        }catch (UnsupportedEncodingException e){
                            Log.e(tag, "onErrorResponse" + e.getMessage());
                        }
                        catch (Exception e){
                            Log.e(tag, "Exeption" +e);
                        }

                        // Runs after logging whatever happened, so the caller is notified of every
                        // error.
                        response.onError(error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return getSavedHeaders();
            }
        };

        request.setRetryPolicy(this.getRetryPolicy());

        addToRequestQueue(request);
    }

    /**
     * Request setters
     **/

    public <T> void addToRequestQueue(Request<T> req) {
        // Goes through the getter so the queue exists even if this is called before init created
        // it.
        getmRequestQueue().add(req);
    }


    /**
     * Set the firebase token to authentication and all the headers for the request
     *
     * @return a map with all the information needed for authentication
     */
    private Map<String, String> getSavedHeaders() {
        // A fresh map is built for each request, so later changes to mToken never alter headers
        // already returned.
        Map<String, String> headerMap = new HashMap<>();
        // Both branches put mToken as Authorization; the test only picks the log line. A null,
        // empty or one-character token takes the else branch.
        if(this.mToken!=null && this.mToken.length()>1){
            headerMap.put("Authorization",mToken);
            Log.d("TokenFire", "getSavedHeaders: token present");
        }else{
            headerMap.put("Authorization",mToken);
            Log.e("VOLLEYMANAGER", "getSavedHeaders: NO TOKEN!!!!!!!!!!");
        }
        // Content-Type is always JSON, for GETs as well as POSTs.
        headerMap.put("Content-Type", "application/json");
        return headerMap;
    }


    /**
     * Defines the timeout, retry count and backoff for the volley requests
     *
     * @return RetryPolicy
     */
    private RetryPolicy getRetryPolicy() {
        // 25000 ms initial timeout and one retry; with a backoff multiplier of 1, the retry's
        // timeout grows to 25000 + 25000 × 1 = 50000 ms.
        return new DefaultRetryPolicy(25000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    /**
     * ********* Service chat methods ************
     */

    public void getKeyConversation(String idDoctor,
                                   String idFamily,
                                   String patientId,
                                   Roles type,
                                   String patientCondition,
                                   String token,
                                   final OnVolleyResponse response) {

        // Replaces the shared token before building the request, so this call and any later
        // requests use it.
        mToken = token;

        // Default path when patientId is empty: only the doctor id is in the URL. patientId and
        // patientCondition must not be null because equals is called on them.
        String url = String.format("%s/chat/getKeyConversationChat/%s",
                servicesHost,
                idDoctor);

        // With a patient, the family-chat path is used and the id order depends on the role. For
        // example, with host H, doctor D, family F and role USUARIO the URL is
        // H/chat/getKeyConversationFamilyChat/F/D; for any other role with patient P it is
        // H/chat/getKeyConversationFamilyChat/D/P.
        if (!patientId.equals("")) {
            if (type == Roles.USUARIO) {
                url = String.format("%s/chat/getKeyConversationFamilyChat/%s/%s",
                        servicesHost,
                        idFamily,
                        idDoctor);
            } else {
                url = String.format("%s/chat/getKeyConversationFamilyChat/%s/%s",
                        servicesHost,
                        idDoctor,
                        patientId);
            }
        }

        // A non-empty condition is appended as one more path segment, for example
        // H/chat/getKeyConversationChat/D/C.
        if(!patientCondition.equals("")){
            url = String.format("%s/%s",url,patientCondition);
        }

        this.requestGet(response, url);
    }

    public void getKeyConversationVideoCall(String idDoctor,
                                            String baId,
                                            String idCodeFamily,
                                            Roles type,
                                            String patientCondition,
                                            String token,
                                            final OnVolleyResponse response) {

        mToken = token;

        // Same pattern as getKeyConversation, but the branch is chosen by idCodeFamily while baId
        // supplies the id in the path.
        String url = String.format("%s/videoCall/getKeyConversationVideoCall/%s",
                servicesHost,
                idDoctor);

        // For USUARIO the order is baId then doctor; for any other role it is doctor then baId.
        if (!idCodeFamily.equals("")) {
            if (type == Roles.USUARIO) {
                url = String.format("%s/videoCall/getKeyConversationFamilyVideoCall/%s/%s",
                        servicesHost,
                        baId,
                        idDoctor);
            } else {
                url = String.format("%s/videoCall/getKeyConversationFamilyVideoCall/%s/%s",
                        servicesHost,
                        idDoctor,
                        baId);
            }
        }

        // Appended after whichever path was chosen above.
        if(!patientCondition.equals("")){
            url = String.format("%s/%s",url,patientCondition);
        }

        this.requestGet(response,url);
    }

    public void sendMessage(String idEvent,
                            String idFamily,
                            String baId,
                            String category,
                            String token,
                            String conversationId,
                            byte[] message,
                            int type,
                            String ext,
                            final OnVolleyResponse response) throws CryptoException {

        // JSON body shape: BA object (category, id), optional familyId, idConversation,
        // typeMessage, idContact and a nested message with the encrypted body.
        mToken = token;
        JSONObject innerJson,messageJson,json;

        messageJson = new JSONObject();
        innerJson = new JSONObject();
        json = new JSONObject();

        try {


            // With an empty baId, BA is put with a null value; Android's JSONObject.put removes
            // the key on null, so BA is left out of the body rather than sent as null.
            if(!baId.equals("")){
                innerJson.put("category",category);
                innerJson.put("id",baId);
                json.put("BA",innerJson);
            }else{
                json.put("BA",null);
            }

            if(!idFamily.equals("")){
                json.put("familyId",idFamily);
            }

            json.put("idConversation",conversationId);
            json.put("typeMessage",type);
            json.put("idContact",idEvent);
            // encryptMessage may throw CryptoException, which this method does not catch; the
            // caller sees it and nothing is posted.
            messageJson.put("body",cipherChat.encryptMessage(message,type));
            messageJson.put("type",type);

            // Only types other than 1 carry a fileType, taken from ext.
            if(type!=1){
                messageJson.put("fileType",ext);
            }

            json.put("message",messageJson);

        } catch (JSONException e) {
            response.onError(new VolleyError("Error"));
            Log.e(tag, "sendMessage: ERROR FORMATING JSON" ,e.fillInStackTrace());
        }

        String URL = String.format("%s/chat/message",servicesHost);

        postRequest(URL, json, response);
    }

    public void startConversation(String token,
                                  String doctorId,
                                  String baId,
                                  String idPatient,
                                  byte[] message,
                                  int type,
                                  String idCode,
                                  String ext,
                                  String caseKey,
                                  final OnVolleyResponse response) throws CryptoException {

            // The body sent to /chat/create differs from sendMessage: idPatient fills BA.category,
            // idCode becomes familyId, and caseKey becomes caseId when non-empty.
            mToken = token;
            JSONObject innerJson,messageJson,json;

            json = new JSONObject();
            innerJson = new JSONObject();

            try {

                if(!baId.equals("")){
                    innerJson.put("category",idPatient);
                    innerJson.put("id",baId);
                    json.put("BA",innerJson);
                }else{
                    // As in sendMessage, a null put drops BA from the body.
                    json.put("BA",null);
                }

                if(!idCode.equals("")){
                    json.put("familyId",idCode);
                }

                if(!caseKey.equals("")){
                    json.put("caseId",caseKey);
                }

                json.put("contactId",doctorId);
                messageJson = new JSONObject();
                // Putting null only clears the key, so for type 1 fileType is absent, and for any
                // other type it is set to ext just below.
                messageJson.put("fileType",null);

                if(type!=1){
                    messageJson.put("fileType",ext);
                }

                // Encryption failures surface as CryptoException from this method.
                messageJson.put("body",cipherChat.encryptMessage(message,type));
                messageJson.put("type",type);

                json.put("message",messageJson);

            } catch (JSONException e) {
                Log.e(tag, "startConversation: ERROR FORMATING JSON" ,e.fillInStackTrace());
            }

            String URL = String.format("%s/chat/create",servicesHost);
            postRequest(URL, json, response);

    }


    public void sendAnswerMessage (String token,
                                   Date date,
                                   String conversationId,
                                   byte[] message,
                                   int type,
                                   String baId,
                                    String ext,
                                    final OnVolleyResponse response) throws CryptoException {

        // Sends an answer to /chat/answer; the date is sent as epoch milliseconds, and baId is
        // sent under the familyId key when non-empty.
        mToken = token;
        JSONObject json = new JSONObject();
        JSONObject messageJson;
        try {
            json.put("idConversation",conversationId);
            // date must not be null, because getTime is called on it directly.
            json.put("date",date.getTime());

            messageJson = new JSONObject();
            messageJson.put("body",cipherChat.encryptMessage(message,type));
            messageJson.put("type",type);

            if(type!=1){
                messageJson.put("fileType",ext);
            }

            json.put("message", messageJson);
            messageJson.put("type",type);

            // An empty baId leaves familyId out of the body.
            if(!baId.equals("")){
                json.put("familyId",baId);
            }

        } catch (JSONException e) {

            Log.e(tag, "answerRequest: ERROR FORMATING JSON" ,e.fillInStackTrace());
        }

        String URL = String.format("%s/chat/answer",servicesHost);

        postRequest(URL, json, response);

    }


    public void endConversation(String token, Date date,String conversationId, final OnVolleyResponse response) {

        // Closes a conversation by posting its id and the given date as epoch milliseconds to
        // /chat/end.
        mToken = token;
        JSONObject json = new JSONObject();

        try {
            json.put("creationDate",date.getTime());
            json.put("idConversation",conversationId);
        } catch (JSONException e) {
            Log.e(tag, "endConversation: ERROR FORMATING JSON" ,e.fillInStackTrace());
        }

        String URL = String.format("%s/chat/end",servicesHost);

        postRequest(URL, json, response);
    }

    public void startVideoCall(String token,
                               String doctorId,
                               String idPatient,
                               String category,
                               String baId,
                               String queueId,
                               String attentionId,
                               String caseId,
                               final OnVolleyResponse response) {


        // BA is built from idPatient and category, while the baId parameter is sent as familyId.
        mToken = token;

        JSONObject innerJson = new JSONObject();
        JSONObject json = new JSONObject();

        try {
            // An empty idPatient drops BA from the body, since a null put removes the key.
            if(!idPatient.equals("")) {
                innerJson.put("category", category);
                innerJson.put("id", idPatient);
                json.put("BA", innerJson);
            }else{
                json.put("BA",null);
            }

            json.put("familyId", baId);
            json.put("idDoctor", doctorId);
            // idEvent and networkStatusPatient are always sent as the fixed values "0" and 0.
            json.put("idEvent", "0");
            json.put("networkStatusPatient", 0);
            json.put("idQueue", queueId);
            json.put("idAtention",attentionId);
            json.put("idCase",caseId);
        } catch (JSONException e) {
            Log.e(tag, "endConversation: ERROR FORMATING JSON" ,e.fillInStackTrace());
        }

        String URL = String.format("%s/videoCall/create",servicesHost);
        postRequest(URL, json, response);

    }

    /**
     * mToken is not changed here, so the note is sent with whatever token the last call stored.
     */
    public void sendMedicalNote(boolean featureExtraCode,
                                String featureExtraValue,
                                List<SelectableModel> diagnosesList,
                                String patient,
                                String operator,
                                String editor,
                                String text,
                                String type,
                                String requestId,
                                String patientCondition,
                                String agreement,
                                String categoryId,
                                final OnVolleyResponse response){

        JSONObject json = new JSONObject();

        try{
            JSONObject privacity = new JSONObject();
            privacity.put("CODE", featureExtraCode);
            privacity.put("NAME", featureExtraValue);

            JSONObject codis = new JSONObject();
            JSONObject code;

            // Diagnoses are keyed by their code inside the CIE10 object, so two items with the
            // same code leave only the last one.
            for (SelectableModel item : diagnosesList) {
                code = new JSONObject();
                code.put("CODE", item.getCode());
                code.put("NAME", item.getName());

                codis.put(item.getCode(), code);
            }

            json.put("patient",patient);
            // The JSON field patientCondition gets the operator argument; the patientCondition
            // argument is used only in the URL below.
            json.put("patientCondition", operator);
            json.put("privateNote", editor);
            json.put("publicNote", text);
            json.put("typeService", type);
            json.put("serviceId", requestId);
            json.put("privacity", privacity);
            json.put("CIE10", codis);

            // agreementId and categoryId are sent together and only when agreement is non-empty.
            if(!agreement.equals("")){
                json.put("agreementId",agreement);
                json.put("categoryId",categoryId);
            }

        }catch(JSONException e){
            Log.e(tag, "sendMedicalNote: ERROR FORMATING JSON" ,e.fillInStackTrace());
        }

        // An empty condition still leaves the trailing slash: host H gives H/medicalNote/, while
        // condition C gives H/medicalNote/C.
        String URL = String.format("%s/medicalNote/%s",servicesHost, !patientCondition.equals("")?patientCondition:"");

        this.postRequest(URL, json, response);
    }


    /**
     * Posts a rating to /rating with the doctor id, queueId as keyRating, the two dates as given
     * and a nested rating object; the token is not changed.
     */
    public void sendCalification(String doctorId,
                                 String queueId,
                                 Long date,
                                 Long dateEvent,
                                 String type,
                                 Float doctorRate,
                                 String doctorObservation,
                                 Float appRate,
                                 final OnVolleyResponse response){
        JSONObject json = new JSONObject();
        try {
            json.put("doctor", doctorId);
            json.put("keyRating",queueId);
            // A null Long or Float passed to put removes that key, so null arguments are left out
            // of the body.
            json.put("date",date);
            json.put("dateEvent",dateEvent);
            json.put("place","mobile");
            json.put("type",type);

            JSONObject rating = new JSONObject();
            // agreement and place are fixed values, not taken from the arguments.
            rating.put("agreement","Icare");
            rating.put("bedsideManner",doctorRate);
            rating.put("comment",doctorObservation);
            rating.put("qualityVideoCall",appRate);

            json.put("rating",rating);

        } catch (JSONException e) {
            Log.e(tag, "Saving Calification: JSON" ,e.fillInStackTrace());
            response.onError(new VolleyError());
        }

        String URL = String.format("%s/rating",servicesHost);
        this.postRequest(URL, json, response);
    }
    /**
     * *************** Security Methods **********************
     */
    public void getKeys(final String publicKey, final OnVolleyResponse response) {


        // Posts the caller's public key to /security/getKeys; the server's answer reaches the
        // caller through response.
        JSONObject json = new JSONObject();
        try {
            json.put("publicKey", publicKey);
        } catch (JSONException e) {
            Log.e(tag, "sendPublicKey: ", e.fillInStackTrace());
            response.onError(new VolleyError(e));
        }
        String URL = String.format("%s/security/getKeys",servicesHost);
        postRequest(URL,json, response);
    }



    public void sendRegisterDevice(String platform,
                                   String deviceId,
                                   String token,
                                   String model,
                                   String appVersion,
                                   String osVersion,
                                   final OnVolleyResponse response){
        // The token argument here is a body field for /device/register; it does not change mToken
        // or the Authorization header.
        JSONObject json = new JSONObject();
        try {
            json.put("platform",platform);
            json.put("deviceId",deviceId);
            json.put("token",token);
            json.put("model",model);
            json.put("vApp",appVersion);
            json.put("vOS",osVersion);

        } catch (JSONException e) {
            Log.e(tag, "sendMedicalNote: ERROR FORMATING JSON" ,e.fillInStackTrace());
        }

        String URL = String.format("%s/device/register",servicesHost);
        this.postRequest(URL,json,response);
    }

    public void readMessages(String idReceiver,
                             String idFamily,
                             String BA,
                             String token,
                             final OnVolleyResponse response){

        // Unlike idFamily, BA is sent even when empty.
        mToken = token;
        JSONObject json = new JSONObject();

        try {
            json.put("idReceiver", idReceiver);

            if(!idFamily.equals("")){
                json.put("idFamily", idFamily);
            }

            json.put("BA", BA);
        } catch (JSONException e) {
            Log.e(tag, "readMessage: Error -> ", e.fillInStackTrace());
        }

        String URL = String.format("%s/chat/checkReadMessages",servicesHost);
        this.postRequest(URL,json,response);
    }



    /**
     * Builds a file-message JSON object by formatting a string and parsing it, returning null if
     * parsing fails.
     */
    private JSONObject getFileJsonObject(Date date,
                                         Boolean firstMessage,
                                         String idConversation,
                                         String urlFile,
                                         Boolean read,
                                         Boolean received,
                                         int mssgType){

        // The values are inserted without escaping; Android's JSONObject parser accepts the single
        // quotes, but an idConversation or urlFile containing a single quote ends the string
        // early.
        String json = String.format("{\'date\':%d," +
                        " \'firstMessage\':%s,"+
                        " \'idConversation\':\'%s\'," +
                        " \'message\': \'%s\',"+
                        " \'read\': %s,"+
                        " \'received\': %s,"+
                        " \'typeMessage\': %s}",
                date.getTime() * 1000, firstMessage, idConversation, urlFile, read, received,mssgType);
        try {
            return new JSONObject(json);
        }
        catch (Exception e){
            Log.e("MainChatVolley","getFileJsonObject"+e.getMessage());
        }

        // Reached only when parsing threw, so callers must handle a null result.
        return null;

    }

}

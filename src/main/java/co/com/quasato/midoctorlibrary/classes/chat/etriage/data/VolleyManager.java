/*
 * Calls the chatbot REST service through the inherited executeRequest and servicesHost.
 * getConversation fetches an existing conversation by ID, parses its messages and session ID, and
 * sorts the messages by date. createSession sends the beneficiary's data to open a session and
 * returns its first messages, and sendMessage posts user text and returns the bot's replies. Both
 * POST calls encrypt their JSON body with MiDoctor.encryptSymmetricFinal and send only the
 * resulting data and tag. Results come back through OnManagerResponse, with null standing for most
 * failures.
 */
package co.com.quasato.midoctorlibrary.classes.chat.etriage.data;

import android.content.Context;
import android.util.Log;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.chat.beneficiary.data.model.Beneficiary;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.model.Conversation;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.model.Message;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;
import co.com.quasato.midoctorlibrary.classes.general.base.BaseVolleyManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolleyManager extends BaseVolleyManager {

  public VolleyManager(Context context) {
    super(context);
  }

  /**
   * The result is a Conversation with sorted messages and session ID, a Conversation built from a
   * server error code, or null.
   */
  public void getConversation(String conversationID,
                              final OnManagerResponse<Conversation> onManagerResponse) {

    String url = String.format("%s/chatbot/conversation/%s", servicesHost, conversationID);
    executeRequest(Request.Method.GET, url, true, null, new OnVolleyResponse() {
      @Override
      public void onResponse(JSONObject responseJson) {
        Log.i("VolleyManager", "onResponse: " + responseJson);
        List<Message> messages = new ArrayList<>();
        JSONObject jsonMessages;
        String sessionId;
        try {
          // messages is an object keyed by message, not an array, and context is a string holding
          // JSON, so it is parsed a second time to reach global.session_id; missing any of these
          // reports null.
          jsonMessages = responseJson.getJSONObject("messages");
          JSONObject jsonContext = new JSONObject(responseJson.getString("context"));
          sessionId = jsonContext.getJSONObject("global").getString("session_id");
        } catch (JSONException e) {
          Log.e("VolleyManager", "onResponse: ", e);
          onManagerResponse.onResponse(null);
          return;
        }

        Iterator<String> iterator = jsonMessages.keys();
        while (iterator.hasNext()) {
          String key = iterator.next();
          // Each message is parsed on its own, so an entry that throws or yields null is logged
          // and skipped while the rest are kept.
          try {
            JSONObject jsonMessage = jsonMessages.getJSONObject(key);
            Message message = Message.getMessage(jsonMessage);
            if (message != null) {
              messages.add(message);
            } else {
              Log.e("VolleyManager", "onResponse: Error parsing message " + jsonMessage);
            }
          } catch (JSONException e) {
            Log.e("VolleyManager", "onResponse: Error parsing message ", e);
          }
        }
        Log.i("VolleyManager", "onResponse: previous conversation messages "
          + messages.size());
        // Object key order is not guaranteed, so messages are sorted ascending by dateLong; dates
        // 300, 100, 200 come out as 100, 200, 300. Long.compare avoids the overflow a subtraction
        // could hit.
        Collections.sort(messages, new Comparator<Message>() {
          @Override
          public int compare(Message message, Message t1) {
            return Long.compare(message.dateLong, t1.dateLong);
          }
        });
        Conversation conversation = new Conversation(messages);
        conversation.sessionID = sessionId;
        onManagerResponse.onResponse(conversation);
      }

      @Override
      public void onError(VolleyError error) {
        try {
          // networkResponse is null when no response arrived, for example on a timeout; the
          // NullPointerException then falls to the outer catch and reports null.
          String body = new String(error.networkResponse.data, "utf-8");
          JSONObject jsonError = new JSONObject(body);
          if (jsonError.has("code")) {
            try {
              String errorCode = jsonError.getString("code");
              Log.e("VolleyManager", "onResponse: errorCode " + errorCode);
              // A body with a code yields a Conversation carrying that code, so the caller can
              // tell a server rejection from other failures.
              onManagerResponse.onResponse(new Conversation(errorCode));
            } catch (JSONException e) {
              Log.e("VolleyManager", "onResponse: ", e);
              onManagerResponse.onResponse(null);
            }
          } else {
            onManagerResponse.onResponse(null);
          }
        } catch (Exception ex) {
          onManagerResponse.onResponse(null);
        }
      }
    });
  }

  /**
   * Builds a plain JSON body from the beneficiary, encrypts it and posts only the ciphertext; a
   * missing data key, an empty cipher or a failed response all report null.
   */
  public void createSession(String userId, Beneficiary beneficiary,
                            final OnManagerResponse<Conversation> onManagerResponse) {
    String serviceUrl = String.format("%s/chatbot/session", servicesHost);

    JSONObject jsonBody = new JSONObject();
    try {
      jsonBody.put("updateInfo", beneficiary.updatePersonalData);
      jsonBody.put("userId", userId);
      jsonBody.put("documentType", beneficiary.documentType);
      jsonBody.put("documentNumber", beneficiary.documento);
      jsonBody.put("birthdate", beneficiary.birthDate);
      jsonBody.put("email", beneficiary.email);
      jsonBody.put("phone", beneficiary.phone);
      jsonBody.put("address", beneficiary.address);
      // rmtcont comes from the beneficiary field, while the other rmt values come from
      // completeData.
      jsonBody.put("rmtcont", beneficiary.rmtCont);
      jsonBody.put("numcont", beneficiary.completeData.getString("NUM_CONT"));
      jsonBody.put("rmtrccb", beneficiary.completeData.getString("RMT_RCCB"));
      jsonBody.put("rmtrccc", beneficiary.completeData.getString("RMT_RCCC"));
      jsonBody.put("rmtrcoc", beneficiary.completeData.getString("RMT_RCOC"));
      jsonBody.put("tipbene", beneficiary.completeData.getString("TIP_BENE"));
      jsonBody.put("codsede", beneficiary.completeData.getString("COD_SEDE"));
      jsonBody.put("tipocontrato", beneficiary.completeData.getString("TIPO_CONTRATO"));

      jsonBody.put("municipalityCode", beneficiary.completeData.getString("COD_MPIO_BENE"));
      // COD_SEDE is sent twice, as codsede and headquartersCode.
      jsonBody.put("headquartersCode", beneficiary.completeData.getString("COD_SEDE"));
      jsonBody.put("policyID", beneficiary.completeData.getString("ID_POLIZA"));
      jsonBody.put("neighborhoodCode", beneficiary.personalData.getString("COD_BARR_BENE"));
      jsonBody.put("gender", beneficiary.personalData.getString("SEX_BENE"));
    } catch (JSONException e) {
      Log.e("VolleyManager", "createSession: ", e);
      onManagerResponse.onResponse(null);
      return;
    }
    // Logs only the field count: 21 when every value is non-null, fewer otherwise, since
    // JSONObject.put with a null value removes the key.
    Log.i("VolleyManager", "createSession: json fields " + jsonBody.length());
    // getBytes() uses the platform default charset, which is UTF-8 on Android. An empty map means
    // encryption failed, and nothing is sent.
    Map<String, String> cipher = MiDoctor.getInstance()
      .encryptSymmetricFinal(jsonBody.toString().getBytes());
    Log.i("VolleyManager", "createSession: cipher " + cipher);
    if (cipher.isEmpty()) {
      Log.e("VolleyManager", "createSession: Empty cipher");
      onManagerResponse.onResponse(null);
      return;
    }

    // If the cipher map lacks a key, get returns null and put leaves that field out of the
    // request.
    JSONObject request = new JSONObject();
    try {
      request.put("data", cipher.get("data"));
      request.put("tag", cipher.get("tag"));
    } catch (JSONException e) {
      Log.e("VolleyManager", "createSession: ", e);
      onManagerResponse.onResponse(null);
      return;
    }

    executeRequest(Request.Method.POST, serviceUrl, true,
      request, new OnVolleyResponse() {
        @Override
        public void onResponse(JSONObject responseJson) {
          Log.i("VolleyManager", "onResponse: " + responseJson);
          try {
            // A false status, or a missing status, response or sessionId field, reports null
            // instead of a partial conversation.
            if (responseJson.getBoolean("status")) {
              List<Message> messages = new ArrayList<>();
              // Messages keep the order of the response array; unlike getConversation, they are
              // not sorted.
              JSONArray jsonMessages = responseJson.getJSONArray("response");
              for (int i = 0; i < jsonMessages.length(); i++) {
                JSONObject jsonMessage = jsonMessages.getJSONObject(i);
                Message message = Message.getMessage(jsonMessage);
                if (message != null) {
                  messages.add(message);
                } else {
                  Log.e("VolleyManager", "onResponse: Error parsing message " + jsonMessage);
                }
              }
              Conversation conversation = new Conversation(messages);
              // The session ID is a top-level field here, while getConversation reads it from the
              // context string.
              conversation.sessionID = responseJson.getString("sessionId");
              onManagerResponse.onResponse(conversation);
            } else {
              Log.i("VolleyManager", "onResponse: status = false " + responseJson);
              onManagerResponse.onResponse(null);
            }
          } catch (JSONException e) {
            Log.e("VolleyManager", "onResponse: ", e);
            onManagerResponse.onResponse(null);
          }
        }

        @Override
        public void onError(VolleyError error) {
          // Any transport or HTTP error reports null; the error body is not inspected as in
          // getConversation.
          Log.e("VolleyManager", "onError: ", error);
          onManagerResponse.onResponse(null);
        }
      });
  }

  /**
   * Sends one text message, encrypted the same way as in createSession, and returns the parsed
   * replies, or null on failure.
   */
  public void sendMessage(String message, String conversationID,
                          final OnManagerResponse<List<Message>> onManagerResponse) {
    String url = String.format("%s/chatbot/message/%s", servicesHost, conversationID);
    JSONObject jsonBody = new JSONObject();
    try {
      jsonBody.put("messageType", "text");
      jsonBody.put("text", message);
    } catch (JSONException e) {
      Log.e("VolleyManager", "sendMessage: ", e);
      onManagerResponse.onResponse(null);
      return;
    }
    Map<String, String> cipher = MiDoctor.getInstance().encryptSymmetricFinal(jsonBody.toString().getBytes());
    if (cipher.isEmpty()) {
      Log.e("VolleyManager", "createSession: Empty cipher");
      onManagerResponse.onResponse(null);
      return;
    }

    JSONObject request = new JSONObject();
    try {
      request.put("data", cipher.get("data"));
      request.put("tag", cipher.get("tag"));
    } catch (JSONException e) {
      Log.e("VolleyManager", "createSession: ", e);
      onManagerResponse.onResponse(null);
      return;
    }

    executeRequest(Request.Method.POST, url, true, request, new OnVolleyResponse() {
      @Override
      public void onResponse(JSONObject responseJson) {
        try {
          if (responseJson.getBoolean("status")) {
            List<Message> messages = new ArrayList<>();
            JSONArray jsonMessages = responseJson.getJSONArray("response");
            for (int i = 0; i < jsonMessages.length(); i++) {
              JSONObject jsonMessage = jsonMessages.getJSONObject(i);
              Message message = Message.getMessage(jsonMessage);
              if (message != null) {
                messages.add(message);
              } else {
                Log.e("VolleyManager", "onResponse: Error parsing message " + jsonMessage);
              }
            }
            // An empty list means the server answered with no parsable replies; null means the
            // call failed.
            onManagerResponse.onResponse(messages);
          } else {
            Log.i("VolleyManager", "onResponse: status = false " + responseJson);
            onManagerResponse.onResponse(null);
          }
        } catch (JSONException e) {
          Log.e("VolleyManager", "onResponse: ", e);
          onManagerResponse.onResponse(null);
        }
      }

      @Override
      public void onError(VolleyError error) {
        Log.e("VolleyManager", "onError: ", error);
        onManagerResponse.onResponse(null);
      }
    });
  }
}

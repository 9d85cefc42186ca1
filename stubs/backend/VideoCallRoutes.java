/*
 * Backend stand-in (see Backend): the endpoints of video calls (/videoCall/*). A call is kept in
 * the data's "videoCalls" section {id: {patient, doctor, BA, category, sessionId, token, ...}} and
 * its record is written where both apps listen: {videoCall | videoCallBusinessAgreements}/
 * {patient|doctor}/{uid}[/{BA}]/{id} = {sessionId, token, status, statusCall, networkStatusDoctor,
 * networkStatusPatient, createDate} (statusCall: 0 ringing, 1 answered, 2 hung up, 3 rejected,
 * 4 no answer, 5 error). The in-call chat's key per conversation (patient, doctor, BA) is sent
 * encrypted to the caller's personal public key; its messages go to chatsVideoCall[BA]/{role}/
 * {uid}[/{BA}]/{remote}/messages/{id} of both sides.
 */
package backend;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

final class VideoCallRoutes {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The chat key {"key","iv"} of each conversation "patient/doctor/BA". */
    static final Map<String, JSONObject> conversationKeys = new HashMap<>();

    private VideoCallRoutes() {
    }

    static void register(final Backend b) throws Exception {
        b.route("POST", "/videoCall/create", call -> create(b, call.user(), call.json()));
        b.route("POST", "/videoCall/end", call -> finish(b, call.user(), call.json(), 2));
        // the one who rejects is the callee; the caller who gives up leaves the call unanswered
        b.route("POST", "/videoCall/noAnswer", call -> {
            JSONObject vc = videoCall(b, call.json());
            return finish(b, call.user(), call.json(), call.user().equals(vc.getString("caller")) ? 4 : 3);
        });
        b.route("GET", "/videoCall/getKeyConversationVideoCall/", call -> {
            String uid = call.user(), remote = call.params.get(0);
            String ba = call.params.size() > 1 ? call.params.get(1) : "";
            boolean doctor = "doctors".equals(b.branch(uid));
            return conversationKey(b, uid, doctor ? remote : uid, doctor ? uid : remote, ba);
        });
        b.route("GET", "/videoCall/getKeyConversationFamilyVideoCall/", call -> {
            // patient: /{family member}/{doctor}; doctor: /{patient}/{family member}
            String uid = call.user();
            boolean doctor = "doctors".equals(b.branch(uid));
            String member = call.params.get(doctor ? 1 : 0), remote = call.params.get(doctor ? 0 : 1);
            String ba = call.params.size() > 2 ? call.params.get(2) : "";
            return conversationKey(b, uid, member, doctor ? uid : remote, ba);
        });
        b.route("POST", "/videoCall/chatMsg", call -> chatMessage(b, call.user(), call.json()));
    }

    /** The body of ChatPT's Volleymanager.startVideoCall: {BA:{id,category}|null, familyId, idDoctor, ...}. */
    private static JSONObject create(Backend b, String uid, JSONObject body) throws Exception {
        String doctor = body.getString("idDoctor");
        if (!"doctors".equals(b.branch(doctor))) throw new Backend.Failure(404, "no doctor " + doctor);
        JSONObject ba = body.optJSONObject("BA");
        String id = "vc" + Long.toString(System.currentTimeMillis(), 36) + Integer.toString(RANDOM.nextInt(1 << 20), 36);
        JSONObject vc = new JSONObject()
                .put("patient", uid).put("doctor", doctor).put("caller", uid)
                .put("BA", ba == null ? "" : ba.optString("id", "")).put("category", ba == null ? "" : ba.optString("category", ""))
                .put("idQueue", body.optString("idQueue", "")).put("idCase", body.optString("idCase", ""))
                .put("sessionId", "1_MX4" + hex(24)).put("token", "T1==" + hex(32));
        b.section("videoCalls").put(id, vc);
        JSONObject record = new JSONObject()
                .put("sessionId", vc.getString("sessionId")).put("token", vc.getString("token"))
                .put("status", 0).put("statusCall", 0)
                .put("networkStatusDoctor", -1).put("networkStatusPatient", body.optInt("networkStatusPatient", 0))
                .put("createDate", System.currentTimeMillis());
        FirebaseDatabase.getInstance().write(path(vc, "patient", id), record);
        FirebaseDatabase.getInstance().write(path(vc, "doctor", id), record);
        return new JSONObject().put("videoCallId", id);
    }

    /** Ends the call with the given statusCall on both sides (an ended call keeps its status). */
    private static JSONObject finish(Backend b, String uid, JSONObject body, int statusCall) throws Exception {
        JSONObject vc = videoCall(b, body);
        if (!uid.equals(vc.getString("patient")) && !uid.equals(vc.getString("doctor"))) {
            throw new Backend.Failure(403, "not in the call");
        }
        String id = body.getString("idVideoCall");
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        for (String side : new String[]{"patient", "doctor"}) {
            Map<String, Object> update = new HashMap<>();
            update.put("statusCall", statusCall);
            if (body.has("status")) update.put("status", body.getInt("status"));
            db.update(path(vc, side, id), update);
        }
        vc.put("statusCall", statusCall).put("endDate", System.currentTimeMillis());
        return new JSONObject().put("status", true).put("idVideoCall", id).put("statusCall", statusCall);
    }

    private static JSONObject videoCall(Backend b, JSONObject body) throws Exception {
        String id = body.optString("idVideoCall", "");
        JSONObject vc = b.section("videoCalls").optJSONObject(id);
        if (vc == null) throw new Backend.Failure(404, "no video call " + id);
        return vc;
    }

    private static String path(JSONObject vc, String side, String id) throws Exception {
        String ba = vc.getString("BA");
        String uid = vc.getString("patient".equals(side) ? "patient" : "doctor");
        return (ba.isEmpty() ? "videoCall/" : "videoCallBusinessAgreements/") + side + "/" + uid + "/" + (ba.isEmpty() ? "" : ba + "/") + id;
    }

    /** {"data": the conversation's {"key","iv"} encrypted to the caller's personal public key}. */
    private static JSONObject conversationKey(Backend b, String uid, String patient, String doctor, String ba) throws Exception {
        return new JSONObject().put("data", SecurityRoutes.encryptAsymmetric(
                conversationKey(patient, doctor, ba).toString(), SecurityRoutes.personalKeys(b, uid).getPublic()));
    }

    static synchronized JSONObject conversationKey(String patient, String doctor, String ba) throws Exception {
        String k = patient + "/" + doctor + "/" + (ba == null ? "" : ba);
        if (!conversationKeys.containsKey(k)) conversationKeys.put(k, SecurityRoutes.newSymmetricKey());
        return conversationKeys.get(k);
    }

    /** A message of the call's chat (already encrypted by the sender) to both sides' lists. */
    private static JSONObject chatMessage(Backend b, String uid, JSONObject body) throws Exception {
        String id = body.getString("idChatVideoCall"), receiver = body.getString("idReceiver");
        String ba = body.optString("idBA", "");
        boolean doctor = "doctors".equals(b.branch(uid));
        // a family member's chat is kept under the member
        String self = !doctor && !body.optString("familyId", "").isEmpty() ? body.getString("familyId") : uid;
        String root = ba.isEmpty() ? "chatsVideoCall/" : "chatsVideoCallBA/";
        String tail = ba.isEmpty() ? "/" : "/" + ba + "/";
        String key = "m" + Long.toString(System.currentTimeMillis(), 36) + Integer.toString(RANDOM.nextInt(1 << 20), 36);
        JSONObject sent = body.getJSONObject("message");
        if (body.getInt("type") != 1) {
            // as in the chat, a file's ciphertext is kept and the message carries its download URL
            synchronized (ChatRoutes.class) {
                ChatRoutes.files.put(key, SecurityRoutes.decode(sent.getString("value")));
            }
            sent.put("value", "http://127.0.0.1:" + Backend.PORT + "/chat/file/" + key);
        }
        JSONObject message = new JSONObject().put("message", sent)
                .put("type", body.getInt("type")).put("timestamp", body.optLong("dateCreate", System.currentTimeMillis()));
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        db.write(root + (doctor ? "doctor/" : "patient/") + self + tail + receiver + "/messages/" + id + "/" + key,
                new JSONObject(message.toString()).put("received", 0));
        db.write(root + (doctor ? "patient/" : "doctor/") + receiver + tail + self + "/messages/" + id + "/" + key,
                new JSONObject(message.toString()).put("received", 1));
        return new JSONObject().put("status", true).put("id", key);
    }

    private static String hex(int n) {
        StringBuilder s = new StringBuilder();
        while (s.length() < n) s.append(Integer.toHexString(RANDOM.nextInt(16)));
        return s.toString();
    }
}

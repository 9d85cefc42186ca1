/*
 * Backend stand-in (see Backend): the endpoints of video calls (/videoCall/*, and /rating of an
 * answered call, kept in the data's "ratings" section by the call's id). A call is kept in
 * the data's "videoCalls" section {id: {patient, doctor, BA, category, sessionId, token, ...}} and
 * its record is written where both apps listen: {videoCall | videoCallBusinessAgreements}/
 * {patient|doctor}/{uid}[/{BA}]/{id} (a calling doctor's also under patient/, as his CallingVW reads it) = {sessionId, token, status, statusCall, networkStatusDoctor,
 * networkStatusPatient, createDate} (statusCall: 0 ringing, 1 answered, 2 hung up, 3 rejected,
 * 4 no answer, 5 error). The in-call chat's key per conversation (patient, doctor, BA) is sent
 * encrypted to the caller's personal public key; its messages go to chatsVideoCall[BA]/{role}/
 * {uid}[/{BA}]/{remote}/messages/{id} of both sides.
 */
package backend;

import android.os.Bundle;

import com.google.firebase.database.FirebaseDatabase;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class VideoCallRoutes {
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
        b.route("POST", "/rating", call -> rate(b, call.user(), call.json()));
    }

    /** The body of ChatPT's Volleymanager.startVideoCall: {BA:{id,category}|null, familyId, idDoctor, ...}. */
    private static JSONObject create(Backend b, String uid, JSONObject body) throws Exception {
        // the app sends the remote user as idDoctor: a doctor who calls gives the patient
        boolean byDoctor = "doctors".equals(b.branch(uid));
        String remote = body.getString("idDoctor");
        if ("doctors".equals(b.branch(remote)) == byDoctor) throw new Backend.Failure(404, (byDoctor ? "no patient " : "no doctor ") + remote);
        JSONObject ba = body.optJSONObject("BA");
        String id = "vc" + Long.toString(System.currentTimeMillis(), 36) + Integer.toString(RANDOM.nextInt(1 << 20), 36);
        JSONObject vc = new JSONObject()
                .put("patient", byDoctor ? remote : uid).put("doctor", byDoctor ? uid : remote).put("caller", uid)
                .put("BA", ba == null ? "" : ba.optString("id", "")).put("category", ba == null ? "" : ba.optString("category", ""))
                .put("idQueue", body.optString("idQueue", "")).put("idCase", body.optString("idCase", ""))
                .put("sessionId", "1_MX4" + hex(24)).put("token", "T1==" + hex(32));
        b.section("videoCalls").put(id, vc);
        JSONObject record = new JSONObject()
                .put("sessionId", vc.getString("sessionId")).put("token", vc.getString("token"))
                .put("status", 0).put("statusCall", 0)
                .put("networkStatusDoctor", -1).put("networkStatusPatient", body.optInt("networkStatusPatient", 0))
                .put("createDate", System.currentTimeMillis());
        for (String path : records(vc, id)) FirebaseDatabase.getInstance().write(path, record);
        // the callee's phone rings with the type-1 push
        JSONObject caller = b.user(uid).optJSONObject("profile");
        Bundle push = new Bundle();
        push.putString("notificationType", "1");
        push.putString("google.sent_time", String.valueOf(System.currentTimeMillis()));
        push.putString("idSender", uid);
        push.putString("additionalData", new JSONObject().put("idVideoCall", id).put("idBA", ba == null ? JSONObject.NULL : ba.optString("id"))
                .put("name", caller == null ? uid : caller.optString("fullName", caller.optString("name"))).toString());
        b.pushTo(remote, push);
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
        for (String path : records(vc, id)) {
            Map<String, Object> update = new HashMap<>();
            update.put("statusCall", statusCall);
            if (body.has("status")) update.put("status", body.getInt("status"));
            db.update(path, update);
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

    /** CalificationVW's rating of an answered call (keyRating: the call's id), kept under the call with its patient. */
    private static JSONObject rate(Backend b, String uid, JSONObject body) throws Exception {
        String id = body.optString("keyRating", "");
        JSONObject vc = b.section("videoCalls").optJSONObject(id);
        if (vc == null) throw new Backend.Failure(404, "no video call " + id);
        if (!uid.equals(vc.getString("patient"))) throw new Backend.Failure(403, "not the call's patient");
        b.section("ratings").put(id, body.put("patient", uid));
        return new JSONObject().put("status", true).put("keyRating", id);
    }

    /** Where the apps listen to the call: each side's record, and a calling doctor's own, which CallingPT reads as a user's. */
    private static List<String> records(JSONObject vc, String id) throws Exception {
        String ba = vc.getString("BA");
        String root = ba.isEmpty() ? "videoCall/" : "videoCallBusinessAgreements/", tail = "/" + (ba.isEmpty() ? "" : ba + "/") + id;
        List<String> records = new ArrayList<>(Arrays.asList(root + "patient/" + vc.getString("patient") + tail, root + "doctor/" + vc.getString("doctor") + tail));
        if (vc.optString("caller").equals(vc.getString("doctor"))) records.add(root + "patient/" + vc.getString("doctor") + tail);
        return records;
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

    // ------------------------------------------------ the other person's app (the start, the tests)

    /** The last call that uid is in, with its "id". */
    private static JSONObject lastCall(String uid) throws Exception {
        JSONObject calls = Backend.get().section("videoCalls"), last = null;
        for (Iterator<String> it = calls.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject vc = calls.getJSONObject(id);
            if (uid.equals(vc.getString("patient")) || uid.equals(vc.getString("doctor"))) last = vc.put("id", id);
        }
        if (last == null) throw new IllegalStateException("no call of " + uid);
        return last;
    }

    private static String other(JSONObject vc, String uid) throws Exception {
        return vc.getString(uid.equals(vc.getString("patient")) ? "doctor" : "patient");
    }

    /** caller's app calls uid (POST /videoCall/create), which rings uid's phone. Gives the call's id. */
    public static String call(String caller, String uid) throws Exception {
        return ((JSONObject) Backend.get().request(caller, "POST", "/videoCall/create", new JSONObject().put("idDoctor", uid))).getString("videoCallId");
    }

    /** The other person of uid's last call connects: statusCall 1 on both records, and its camera's stream in the call's session. */
    public static void answer(String uid) throws Exception {
        JSONObject vc = lastCall(uid);
        for (String path : records(vc, vc.getString("id"))) FirebaseDatabase.getInstance().write(path + "/statusCall", 1);
        Session.addRemoteStream(vc.getString("sessionId"), other(vc, uid));
    }

    /** The other person of uid's last call writes in the call's chat, encrypted with the conversation's key as its app does. */
    public static void say(String uid, String text) throws Exception {
        JSONObject vc = lastCall(uid);
        JSONObject sealed = SecurityRoutes.encryptSymmetric(conversationKey(vc.getString("patient"), vc.getString("doctor"), vc.getString("BA")),
                text.getBytes(StandardCharsets.UTF_8));
        Backend.get().request(other(vc, uid), "POST", "/videoCall/chatMsg", new JSONObject().put("idChatVideoCall", vc.getString("id"))
                .put("idReceiver", uid).put("idBA", vc.getString("BA")).put("type", 1).put("dateCreate", System.currentTimeMillis())
                .put("message", new JSONObject().put("value", sealed.getString("value")).put("key", sealed.getString("tag"))));
    }

    /** The other person of uid's last call hangs up: its stream leaves the session and its app ends the call. */
    public static void hangUp(String uid) throws Exception {
        JSONObject vc = lastCall(uid);
        for (Stream stream : Session.getStreams(vc.getString("sessionId"))) {
            if (other(vc, uid).equals(stream.getConnection().getData())) Session.removeRemoteStream(vc.getString("sessionId"), stream);
        }
        Backend.get().request(other(vc, uid), "POST", "/videoCall/end", new JSONObject().put("idVideoCall", vc.getString("id")));
    }

    private static String hex(int n) {
        StringBuilder s = new StringBuilder();
        while (s.length() < n) s.append(Integer.toHexString(RANDOM.nextInt(16)));
        return s.toString();
    }
}

/*
 * Backend stand-in (see Backend): the endpoints of the telemedicine list and chat (/chat/*, /medicalNote,
 * /healthClinic/*). A conversation joins a patient (or a relative) and a doctor, in or out of a business
 * agreement (BA); its key {"key","iv"} is made on first use and sent encrypted to the caller's personal
 * public key. Every message is written with the same id into both parties' trees:
 * chat/{patients|doctors}/{id}/messagesAndConversations/{otherId}[-BA]/{conversations|messages}, with
 * recentsConversations/{otherId}[-BA] (the last message encrypted to that party's personal key) and
 * queryMovements/chat/{patient|doctor}/{id}/{yyyyMM}/{conversationId}/stateMovement (1 unanswered,
 * 2 in progress, 3 billed, 4 not answered). Files (photo, PDF, voice note) are kept as the ciphertext
 * that came in and served at /chat/file/{messageId}, the URL the message carries; a message sent now is pushed
 * to the other person's phone (type "2", with a notification part). The data's "chats"
 * [{id?, patient, doctor, BA?, state, doctorCreated, minutesAgo, messages: [{from, text}]}] are written at
 * start (a chat without an id gets one as a new conversation does), "clinicalHistory" {patientId: {...}}
 * answers the clinical history, and saved medical notes go to the data's "medicalNotes". After an
 * unanswered video call, /user/suggestedDoctors answers its doctor and the other doctors that can take
 * the call (from the data's users).
 */
package backend;

import android.os.Bundle;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ChatRoutes {
    /** The key {"key","iv"} of each conversation "patient/doctor/BA". */
    static final Map<String, JSONObject> keys = new HashMap<>();
    /** Each conversation by id: {patient, doctor, BA, category, creationDate, doctorCreated, state, messages: [ids]}. */
    static final Map<String, JSONObject> conversations = new HashMap<>();
    /** The ciphertext of each file message by message id. */
    static final Map<String, byte[]> files = new HashMap<>();
    private static long lastId;

    private ChatRoutes() {
    }

    static void register(final Backend b) throws Exception {
        synchronized (ChatRoutes.class) {
            keys.clear();
            conversations.clear();
            files.clear();
        }
        JSONArray chats = b.data.optJSONArray("chats");
        for (int i = 0; chats != null && i < chats.length(); i++) seed(b, chats.getJSONObject(i));

        b.route("GET", "/chat/getKeyConversationChat/", call -> {
            String uid = call.user(), remote = call.params.get(0);
            String ba = call.params.size() > 1 ? call.params.get(1) : "";
            return keyFor(b, uid, doctor(b, uid) ? remote : uid, doctor(b, uid) ? uid : remote, ba);
        });
        // a relative's chat: the patient's app sends {relative}/{doctor}, the doctor's {relative}/{owner}
        b.route("GET", "/chat/getKeyConversationFamilyChat/", call -> {
            String uid = call.user(), relative = call.params.get(0);
            String ba = call.params.size() > 2 ? call.params.get(2) : "";
            return keyFor(b, uid, relative, doctor(b, uid) ? uid : call.params.get(1), ba);
        });
        b.route("POST", "/chat/create", call -> create(b, call.user(), call.json()));
        b.route("POST", "/chat/message", call -> {
            JSONObject body = call.json();
            JSONObject conv = conversation(body.getString("idConversation"));
            message(b, conv, call.user(), body.getJSONObject("message"), false);
            return new JSONObject().put("status", true);
        });
        b.route("POST", "/chat/answer", call -> {
            JSONObject body = call.json();
            JSONObject conv = conversation(body.getString("idConversation"));
            message(b, conv, call.user(), body.getJSONObject("message"), false);
            setState(conv, 2);
            return new JSONObject().put("status", true);
        });
        b.route("POST", "/chat/end", call -> {
            JSONObject conv = conversation(call.json().getString("idConversation"));
            call.user();
            end(conv);
            return new JSONObject().put("status", true);
        });
        b.route("POST", "/chat/checkReadMessages", call -> {
            JSONObject body = call.json();
            String uid = call.user();
            String self = body.optString("idFamily", "").isEmpty() ? uid : body.getString("idFamily");
            String other = body.getString("idReceiver");
            String ba = body.optString("BA", "");
            boolean doctor = doctor(b, uid);
            String mine = tree(doctor ? "doctors" : "patients", self, other, ba);
            String theirs = tree(doctor ? "patients" : "doctors", other, self, ba);
            FirebaseDatabase db = FirebaseDatabase.getInstance();
            Object messages = db.read(mine + "/messages");
            int marked = 0;
            if (messages instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) messages).entrySet()) {
                    Object received = ((Map<?, ?>) e.getValue()).get("received");
                    if (received instanceof Number && ((Number) received).intValue() == 1) {
                        db.write(mine + "/messages/" + e.getKey() + "/read", 1);
                        db.write(theirs + "/messages/" + e.getKey() + "/read", 1);
                        marked++;
                    }
                }
            }
            db.write(recents(doctor ? "doctors" : "patients", self, other, ba) + "/unreadMessages", 0);
            return new JSONObject().put("status", true).put("read", marked);
        });
        b.route("GET", "/chat/file/", call -> {
            synchronized (ChatRoutes.class) {
                byte[] file = files.get(call.params.get(0));
                if (file == null) throw new Backend.Failure(404, "no file " + call.params.get(0));
                return file;
            }
        });
        b.route("POST", "/medicalNote/", call -> medicalNote(b, call.user(), call.params, call.json()));
        b.route("POST", "/medicalNote", call -> medicalNote(b, call.user(), null, call.json()));
        b.route("GET", "/healthClinic/clinicalHistory/", call -> {
            call.user();
            String patient = call.params.get(call.params.size() - 1);
            JSONObject history = b.section("clinicalHistory").optJSONObject(patient);
            if (history == null) throw new Backend.Failure(404, "no clinical history of " + patient);
            return history;
        });
        b.route("GET", "/healthClinic/healthData/", call -> healthData(b, call.user(), call.params));
        b.route("GET", "/user/suggestedDoctors/", call -> suggestedDoctors(b, call.user(), call.params));
    }

    /**
     * The other party's app sends a text, as POST /chat/message (or /chat/answer while unanswered) would:
     * into the last conversation between the two, encrypted with its key. Answers the message id.
     */
    public static String send(String from, String to, String text) throws Exception {
        Backend b = Backend.get();
        JSONObject last = null;
        synchronized (ChatRoutes.class) {
            for (JSONObject conv : conversations.values()) {
                boolean between = (conv.getString("patient").equals(from) && conv.getString("doctor").equals(to))
                        || (conv.getString("patient").equals(to) && conv.getString("doctor").equals(from));
                if (between && (last == null || conv.getLong("creationDate") >= last.getLong("creationDate"))) last = conv;
            }
        }
        if (last == null) throw new IllegalStateException("no conversation between " + from + " and " + to);
        JSONObject sealed = SecurityRoutes.encryptSymmetric(conversationKey(last.getString("patient"), last.getString("doctor"),
                last.getString("BA")), text.getBytes(StandardCharsets.UTF_8));
        message(b, last, from, new JSONObject().put("type", 1)
                .put("body", new JSONObject().put("value", sealed.getString("value")).put("key", sealed.getString("tag"))), false);
        if (last.getInt("state") == 1 && from.equals(last.getString("doctor")) != (last.getInt("doctorCreated") == 1)) setState(last, 2);
        JSONArray ids = last.getJSONArray("messages");
        return ids.getString(ids.length() - 1);
    }

    private static boolean doctor(Backend b, String uid) throws Exception {
        return b.section("users").has(uid) && "doctors".equals(b.branch(uid));
    }

    static String tree(String branch, String id, String other, String ba) {
        return "chat/" + branch + "/" + id + "/messagesAndConversations/" + other + (ba.isEmpty() ? "" : "-" + ba);
    }

    static String recents(String branch, String id, String other, String ba) {
        return "chat/" + branch + "/" + id + "/recentsConversations/" + other + (ba.isEmpty() ? "" : "-" + ba);
    }

    private static synchronized String newId(String prefix) {
        long id = Math.max(System.currentTimeMillis(), lastId + 1);
        lastId = id;
        return prefix + id;
    }

    private static synchronized JSONObject conversationKey(String patient, String doctor, String ba) throws Exception {
        String name = patient + "/" + doctor + "/" + ba;
        JSONObject key = keys.get(name);
        if (key == null) {
            key = SecurityRoutes.newSymmetricKey();
            keys.put(name, key);
        }
        return key;
    }

    private static JSONObject keyFor(Backend b, String uid, String patient, String doctor, String ba) throws Exception {
        JSONObject key = conversationKey(patient, doctor, ba);
        return new JSONObject().put("data", SecurityRoutes.encryptAsymmetric(key.toString(), SecurityRoutes.personalKeys(b, uid).getPublic()));
    }

    private static synchronized JSONObject conversation(String id) throws Exception {
        JSONObject conv = conversations.get(id);
        if (conv == null) throw new Backend.Failure(404, "no conversation " + id);
        return conv;
    }

    /** A conversation of the data's "chats", with its messages encrypted with the conversation's key. */
    private static void seed(Backend b, JSONObject chat) throws Exception {
        long start = System.currentTimeMillis() - chat.optLong("minutesAgo", 30) * 60000L;
        JSONObject conv = open(chat.has("id") ? chat.getString("id") : newId("conv"), chat.getString("patient"), chat.getString("doctor"),
                chat.optString("BA", ""), chat.optString("category", ""), start, chat.optInt("doctorCreated", 0));
        JSONArray messages = chat.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            JSONObject key = conversationKey(conv.getString("patient"), conv.getString("doctor"), conv.getString("BA"));
            JSONObject sealed = SecurityRoutes.encryptSymmetric(key, m.getString("text").getBytes(StandardCharsets.UTF_8));
            JSONObject body = new JSONObject().put("value", sealed.getString("value")).put("key", sealed.getString("tag"));
            message(b, conv, m.getString("from"), new JSONObject().put("type", 1).put("body", body), i == 0, start + (i + 1) * 60000L);
        }
        if (chat.optInt("state", 2) > 2) end(conv);
        setState(conv, chat.optInt("state", 2));
    }

    private static JSONObject create(Backend b, String uid, JSONObject body) throws Exception {
        boolean doctor = doctor(b, uid);
        JSONObject ba = body.optJSONObject("BA");
        String patient = doctor ? body.getString("contactId") : body.optString("familyId", "").isEmpty() ? uid : body.getString("familyId");
        String doc = doctor ? uid : body.getString("contactId");
        JSONObject conv = open(newId("conv"), patient, doc, ba == null ? "" : ba.getString("id"), ba == null ? "" : ba.optString("category"),
                System.currentTimeMillis(), doctor ? 1 : 0);
        if (body.has("caseId")) conv.put("caseId", body.getString("caseId"));
        message(b, conv, uid, body.getJSONObject("message"), true);
        setState(conv, 1);
        return new JSONObject().put("status", true).put("idConversation", conv.getString("id"));
    }

    /** A new open conversation (kept, and written to both trees). */
    private static JSONObject open(String id, String patient, String doctor, String ba, String category, long date, int doctorCreated) throws Exception {
        JSONObject conv = new JSONObject().put("id", id).put("patient", patient).put("doctor", doctor).put("BA", ba)
                .put("category", category).put("creationDate", date).put("doctorCreated", doctorCreated)
                .put("state", 1).put("messages", new JSONArray());
        synchronized (ChatRoutes.class) {
            conversations.put(id, conv);
        }
        JSONObject record = new JSONObject().put("creationDate", date).put("doctorCreated", doctorCreated).put("statusConversation", 0);
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        db.write(tree("patients", patient, doctor, ba) + "/conversations/" + id, record);
        db.write(tree("doctors", doctor, patient, ba) + "/conversations/" + id, record);
        return conv;
    }

    private static void setState(JSONObject conv, int state) throws Exception {
        conv.put("state", state);
        String month = new SimpleDateFormat("yyyyMM").format(new Date(conv.getLong("creationDate")));
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        db.write("queryMovements/chat/patient/" + conv.getString("patient") + "/" + month + "/" + conv.getString("id") + "/stateMovement", state);
        db.write("queryMovements/chat/doctor/" + conv.getString("doctor") + "/" + month + "/" + conv.getString("id") + "/stateMovement", state);
    }

    /** Closes the conversation: billed when it was answered, else not answered; its last message is marked. */
    private static void end(JSONObject conv) throws Exception {
        String patient = conv.getString("patient"), doctor = conv.getString("doctor"), ba = conv.getString("BA");
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        JSONArray messages = conv.getJSONArray("messages");
        for (String t : new String[]{tree("patients", patient, doctor, ba), tree("doctors", doctor, patient, ba)}) {
            db.write(t + "/conversations/" + conv.getString("id") + "/statusConversation", 1);
            if (messages.length() > 0) db.write(t + "/messages/" + messages.getString(messages.length() - 1) + "/lastMessage", 1);
        }
        setState(conv, conv.getInt("state") == 2 ? 3 : 4);
    }

    /** A message sent now: kept as below, and pushed to the other person's phone as a chat notification (type "2"). */
    private static void message(Backend b, JSONObject conv, String from, JSONObject message, boolean first) throws Exception {
        message(b, conv, from, message, first, System.currentTimeMillis());
        String patient = conv.getString("patient"), ba = conv.getString("BA");
        boolean family = !b.section("users").has(patient);
        JSONObject sender = b.section("users").has(from) ? b.user(from).optJSONObject("profile") : null;
        Bundle push = new Bundle();
        push.putString("notificationType", "2");
        push.putString("idSender", from);
        push.putString("additionalData", new JSONObject().put("notificationBA", ba.isEmpty() ? "0" : "1").put("idBA", ba)
                .put("idCategory", conv.getString("category")).put("isFamily", family).put("idFamily", family ? patient : "").toString());
        push.putString("gcm.notification.title", sender == null ? from : sender.optString("fullName", from));
        push.putString("gcm.notification.body", "Tienes un mensaje nuevo");
        b.pushTo(from.equals(conv.getString("doctor")) ? holder(patient) : conv.getString("doctor"), push);
    }

    /** The account whose phone gets a patient's pushes: the patient, or the holder in whose family the patient is. */
    private static String holder(String patient) {
        Object holders = FirebaseDatabase.getInstance().read("privateUsers/patients");
        if (!(holders instanceof Map)) return patient;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) holders).entrySet()) {
            Object family = ((Map<?, ?>) e.getValue()).get("family");
            if (family instanceof Map && ((Map<?, ?>) family).containsKey(patient)) return (String) e.getKey();
        }
        return patient;
    }

    /**
     * Writes the message into both trees (received 1 on the receiver's side) and the recents of both.
     * A file's ciphertext is kept and the message carries its download URL.
     */
    private static void message(Backend b, JSONObject conv, String from, JSONObject message, boolean first, long date) throws Exception {
        String patient = conv.getString("patient"), doctor = conv.getString("doctor"), ba = conv.getString("BA");
        boolean fromDoctor = from.equals(doctor);
        int type = message.optInt("type", 1);
        JSONObject body = message.getJSONObject("body");
        String id = newId("msg");
        JSONObject stored = new JSONObject().put("key", body.getString("key"));
        if (body.has("type")) stored.put("type", body.getString("type"));
        String last;
        JSONObject key = conversationKey(patient, doctor, ba);
        if (type == 1) {
            stored.put("value", body.getString("value"));
            last = new String(SecurityRoutes.decryptSymmetric(key, body.getString("value"), body.getString("key")), StandardCharsets.UTF_8);
        } else {
            synchronized (ChatRoutes.class) {
                files.put(id, SecurityRoutes.decode(body.getString("value")));
            }
            stored.put("value", "http://127.0.0.1:" + Backend.PORT + "/chat/file/" + id);
            last = body.optString("type", "file");
        }
        conv.getJSONArray("messages").put(id);
        JSONObject record = new JSONObject().put("date", date).put("idConversation", conv.getString("id"))
                .put("read", 0).put("firstMessage", first ? 1 : 0).put("lastMessage", 0)
                .put("typeMessage", type).put("message", stored);
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        db.write(tree("patients", patient, doctor, ba) + "/messages/" + id, new JSONObject(record.toString()).put("received", fromDoctor ? 1 : 0));
        db.write(tree("doctors", doctor, patient, ba) + "/messages/" + id, new JSONObject(record.toString()).put("received", fromDoctor ? 0 : 1));
        recent(b, "patients", patient, doctor, ba, conv, type, last, date, fromDoctor, 1);
        recent(b, "doctors", doctor, patient, ba, conv, type, last, date, !fromDoctor, 0);
    }

    private static void recent(Backend b, String branch, String id, String other, String ba, JSONObject conv, int type,
                               String last, long date, boolean received, int otherType) throws Exception {
        String path = recents(branch, id, other, ba);
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        Object unread = db.read(path + "/unreadMessages");
        int count = (unread instanceof Number ? ((Number) unread).intValue() : 0) + (received ? 1 : 0);
        String sealed = b.section("users").has(id)
                ? SecurityRoutes.encryptAsymmetric(last, SecurityRoutes.personalKeys(b, id).getPublic()) : "";
        JSONObject recent = new JSONObject().put("unreadMessages", count).put("lastMessageType", type)
                .put("lastMessage", type == 4 ? new JSONObject().put("noteUrl", sealed) : sealed)
                .put("lastMessageDate", date).put("lastConversationId", conv.getString("id")).put("typing", 0)
                .put("typeUser", otherType).put("idBA", ba.isEmpty() ? "MiDoctor" : ba)
                .put(otherType == 1 ? "idDoctor" : "idPatient", other);
        db.write(path, recent);
    }

    /** POST /medicalNote/{idFamily|""}: the doctor's note on the patient, kept in the data's "medicalNotes". */
    private static JSONObject medicalNote(Backend b, String uid, java.util.List<String> params, JSONObject note) throws Exception {
        if (!doctor(b, uid)) throw new Backend.Failure(403, "only doctors write medical notes");
        if (!note.has("patient") || note.optJSONObject("CIE10") == null || note.getJSONObject("CIE10").length() == 0) {
            throw new Backend.Failure(400, "patient and CIE10 are required");
        }
        String id = newId("note");
        note.put("doctor", uid).put("date", System.currentTimeMillis());
        if (params != null && !params.isEmpty() && !params.get(0).isEmpty()) note.put("idFamily", params.get(0));
        b.section("medicalNotes").put(id, note);
        return new JSONObject().put("status", true).put("idNote", id);
    }

    /** GET /healthClinic/healthData/[{month}/{year}/]{role}/{userId}: the medical notes saved on the patient. */
    private static JSONObject healthData(Backend b, String uid, java.util.List<String> params) throws Exception {
        String patient = params.get(params.size() - 1);
        int month = params.size() >= 4 ? Integer.parseInt(params.get(0)) : 0, year = params.size() >= 4 ? Integer.parseInt(params.get(1)) : 0;
        JSONArray notes = new JSONArray();
        JSONObject saved = b.section("medicalNotes");
        for (Iterator<String> it = saved.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject note = saved.getJSONObject(id);
            if (!patient.equals(note.optString("patient"))) continue;
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTimeInMillis(note.getLong("date"));
            if (month > 0 && (c.get(java.util.Calendar.MONTH) + 1 != month || c.get(java.util.Calendar.YEAR) != year)) continue;
            JSONObject doctor = b.user(note.getString("doctor")).optJSONObject("profile");
            notes.put(new JSONObject()
                    .put("dataDoctor", new JSONObject().put("fullName", doctor == null ? "" : doctor.optString("fullName"))
                            .put("doctor", note.getString("doctor")).put("photo", doctor == null ? "" : doctor.optString("photo")))
                    .put("dataNote", new JSONObject().put("idNote", id).put("note", note)));
        }
        return new JSONObject().put("ehr", new JSONArray()).put("medicalNotes", notes).put("medicalPrescriptions", new JSONArray());
    }

    /**
     * GET /user/suggestedDoctors/{idVideoCall}[/{BA}]: {"dataVideoCallModal": {"doctor": the call's doctor,
     * "doctorsList": {speciality CODE: [doctors]}}}, the other doctors that can take the call (active, state 1,
     * and connected, availability 1 to 3) under each of their specialities; under an agreement, only those of
     * doctorsByBusinessAgreements/{BA}/{the call's category}.
     */
    private static JSONObject suggestedDoctors(Backend b, String uid, java.util.List<String> params) throws Exception {
        JSONObject vc = b.section("videoCalls").optJSONObject(params.get(0));
        if (vc == null) throw new Backend.Failure(404, "no video call " + params.get(0));
        if (!uid.equals(vc.getString("patient")) && !uid.equals(vc.getString("caller"))) throw new Backend.Failure(403, "not in the call");
        Object ofBA = params.size() > 1 ? FirebaseDatabase.getInstance()
                .read("doctorsByBusinessAgreements/" + params.get(1) + "/" + vc.getString("category")) : null;
        JSONObject list = new JSONObject();
        for (String id : b.userIds()) {
            JSONObject profile = b.user(id).optJSONObject("profile");
            if (!doctor(b, id) || id.equals(vc.getString("doctor")) || profile == null || profile.optInt("state") != 1
                    || profile.optInt("availability") < 1 || profile.optInt("availability") > 3
                    || (params.size() > 1 && !(ofBA instanceof Map && ((Map<?, ?>) ofBA).containsKey(id)))) continue;
            JSONObject doc = suggested(id, profile);
            JSONArray specialities = doc.getJSONArray("specialities");
            for (int i = 0; i < specialities.length(); i++) list.append(specialities.getJSONObject(i).getString("CODE"), doc);
        }
        JSONObject called = b.user(vc.getString("doctor")).optJSONObject("profile");
        return new JSONObject().put("dataVideoCallModal", new JSONObject()
                .put("doctor", suggested(vc.getString("doctor"), called == null ? new JSONObject() : called)).put("doctorsList", list));
    }

    /** A doctor as the suggested-doctor screen reads one: {key, fullName, photo?, availability, vip, mainSpeciality, specialities}. */
    private static JSONObject suggested(String id, JSONObject profile) throws Exception {
        JSONArray specialities = new JSONArray();
        JSONObject all = profile.optJSONObject("specialities") != null ? profile.getJSONObject("specialities") : new JSONObject();
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            JSONObject s = all.getJSONObject(it.next());
            specialities.put(new JSONObject().put("CODE", s.optString("CODE")).put("NAME", s.optString("NAME")));
        }
        JSONObject doc = new JSONObject().put("key", id)
                .put("fullName", profile.optString("fullName", (profile.optString("name") + " " + profile.optString("lastName")).trim()))
                .put("availability", profile.optInt("availability", 4)).put("vip", String.valueOf(profile.optInt("vip", 0)))
                .put("mainSpeciality", specialities.length() > 0 ? specialities.get(0) : new JSONObject().put("CODE", "").put("NAME", ""))
                .put("specialities", specialities);
        if (!profile.optString("photo").isEmpty()) doc.put("photo", profile.getString("photo"));
        return doc;
    }
}

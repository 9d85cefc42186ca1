/*
 * Backend stand-in (see Backend): the endpoints of e-triage, beneficiaries and scheduling (/emermedica/*, /chatbot/*,
 * /appointment/*, /geoip). The booking's onboarding (/onboarding/getOnboardingClient/appointmentBPO) is ViveRoutes'.
 *
 * Data it serves (sample.json):
 * - "beneficiaries": [{"holder": document of the account holder, "completeData": {...}, "personalData": {...}}]
 *   (the insurer's records: searchBeneficiary answers the holder's group, encrypted with the user's symmetric key);
 * - "agreements": [{"idAgreement", "idCategory", "staticCode", "contractTypes": [TIPO_CONTRATO...], "dataCities", "scheduleTypes"}]
 *   (the scheduling config of a beneficiary whose contract type the agreement covers);
 * - "chatbot": {"start", "updateStart", "nodes": {id: {"message", "options": [{"label","value","next"}] | "action" + "next"}}}
 *   (a node with options waits for one of their values, one with a change_* action for a typed answer; "{KEY}" in a message
 *   is the beneficiary's personal data or an earlier answer, by node id);
 * - "serviceCosts": [{"codSede", "fromAge", "toAge", "value"}];
 * - "appointmentSlots": [{"city", "agreement", "inDays", "from": "HH:mm", "to": "HH:mm", "quantity"}], written at start to
 *   Firebase appointment/available/{city}/{yyyyMMdd}/{secondsOfDay}/{key} as the real backend keeps them;
 * - "appointments": {id: {"idPatient", "idAgreement", "codeCity", "specialityCode", "startEvent", "endEvent", ...}};
 * - "geoip": {ip: {"country_code", "country", "region", "city"}}.
 */
package backend;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class TriageRoutes {
    private TriageRoutes() {
    }

    static void register(final Backend b) throws Exception {
        writeSlots(b);

        b.route("POST", "/emermedica/searchBeneficiary", call -> searchBeneficiary(b, call.user(), decrypt(call)));
        b.route("POST", "/emermedica/createFamilyPatient", call -> createFamilyPatient(b, call.user(), call.json()));
        b.route("POST", "/emermedica/calculateServiceCost", call -> serviceCost(b, decrypt(call)));

        b.route("GET", "/chatbot/conversation/", call -> conversation(b, call.user(), call.params.get(0)));
        b.route("POST", "/chatbot/session", call -> createSession(b, call.user(), decrypt(call)));
        b.route("POST", "/chatbot/message/", call -> message(b, call.user(), call.params.get(0), decrypt(call)));

        b.route("GET", "/appointment/getAvailableDate/", call -> {
            call.user();
            return availableDates(call.params.get(0), call.params.get(1));
        });
        b.route("POST", "/appointment/create", call -> createAppointment(b, call.user(), call.json()));
        b.route("POST", "/appointment/reschedule", call -> reschedule(b, call.user(), call.json()));
        b.route("GET", "/geoip", call -> {
            String ip = "127.0.0.1"; // the server listens on the loopback only
            JSONObject geo = b.section("geoip").optJSONObject(ip);
            JSONObject answer = geo == null ? new JSONObject() : new JSONObject(geo.toString());
            return answer.put("ip", ip);
        });
    }

    // ---- crypto: the {data, tag} bodies of MiDoctor.encryptSymmetricFinal, with the user's symmetric key

    private static JSONObject decrypt(Backend.Call call) throws Exception {
        JSONObject body = call.json();
        if (!body.has("data") || !body.has("tag")) throw new Backend.Failure(400, "not encrypted");
        byte[] plain = SecurityRoutes.decryptSymmetric(SecurityRoutes.symmetricKey(call.user()), body.getString("data"), body.getString("tag"));
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }

    private static JSONObject encrypt(String uid, String text) throws Exception {
        JSONObject sealed = SecurityRoutes.encryptSymmetric(SecurityRoutes.symmetricKey(uid), text.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("data", sealed.getString("value")).put("tag", sealed.getString("tag"));
    }

    // ---- beneficiaries

    /** The holder's group: each entry's completeData with its personalData sealed in newChiper. */
    private static JSONObject searchBeneficiary(Backend b, String uid, JSONObject request) throws Exception {
        String document = request.getString("document");
        JSONArray group = new JSONArray();
        JSONArray all = b.data.optJSONArray("beneficiaries");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            if (!document.equals(entry.optString("holder"))) continue;
            JSONObject out = new JSONObject(entry.getJSONObject("completeData").toString());
            group.put(out.put("newChiper", encrypt(uid, entry.getJSONObject("personalData").toString())));
        }
        if (group.length() == 0) return new JSONObject().put("status", false);
        JSONObject sealed = encrypt(uid, group.toString());
        return sealed.put("status", true);
    }

    /**
     * Registers the chosen beneficiary as a family patient of the signed-in holder (the id is kept per document)
     * and, for a booking ("appointmentBPO"), adds the scheduling config of the agreements that cover the contract.
     */
    private static JSONObject createFamilyPatient(Backend b, String uid, JSONObject body) throws Exception {
        JSONObject userData = body.getJSONObject("userData");
        Object holder = FirebaseDatabase.getInstance().read("users/patients/" + uid + "/documentNumber");
        JSONObject entry = null;
        JSONArray all = b.data.optJSONArray("beneficiaries");
        for (int i = 0; all != null && i < all.length() && entry == null; i++) {
            JSONObject e = all.getJSONObject(i);
            if (e.optString("holder").equals(String.valueOf(holder)) && sameRecord(e.getJSONObject("completeData"), userData)) entry = e;
        }
        if (entry == null) throw new Backend.Failure(404, "no beneficiary of this holder matches");
        JSONObject personal = entry.getJSONObject("personalData");
        String id = "fam-" + personal.getString("NUMERO_DOCUMENTO");
        String[] name = personal.getString("NOMBRE_BENEFICIARIO").split(" ", 2);
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        db.write("users/patients/" + id + "/firstName", name[0]);
        db.write("users/patients/" + id + "/lastName", name.length > 1 ? name[1] : "");
        db.write("users/patients/" + id + "/documentNumber", personal.getString("NUMERO_DOCUMENTO"));
        db.write("privateUsers/patients/" + uid + "/family/" + id, true);
        b.section("familyPatients").put(id, entry);

        JSONObject answer = new JSONObject().put("contacId", id);
        if ("appointmentBPO".equals(userData.optString("type"))) {
            JSONArray config = new JSONArray();
            JSONArray agreements = b.data.optJSONArray("agreements");
            String contract = userData.optString("TIPO_CONTRATO");
            for (int i = 0; agreements != null && i < agreements.length(); i++) {
                JSONObject a = new JSONObject(agreements.getJSONObject(i).toString());
                JSONArray types = (JSONArray) a.remove("contractTypes");
                if (types != null && types.toString().contains("\"" + contract + "\"")) config.put(a);
            }
            if (config.length() > 0) answer.put("dataConfig", config);
        }
        return answer;
    }

    private static boolean sameRecord(JSONObject stored, JSONObject sent) {
        for (Iterator<String> it = stored.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!String.valueOf(stored.opt(k)).equals(String.valueOf(sent.opt(k)))) return false;
        }
        return true;
    }

    /** The tariff of the beneficiary's site and age: {"Valor_servicio"}, or {"status": false} when none applies. */
    private static JSONObject serviceCost(Backend b, JSONObject request) throws Exception {
        JSONArray costs = b.data.optJSONArray("serviceCosts");
        int age = request.getInt("age");
        for (int i = 0; costs != null && i < costs.length(); i++) {
            JSONObject c = costs.getJSONObject(i);
            if (c.optLong("codSede") == request.optLong("codSede") && age >= c.optInt("fromAge") && age <= c.optInt("toAge")) {
                return new JSONObject().put("Valor_servicio", c.getLong("value"));
            }
        }
        return new JSONObject().put("status", false);
    }

    // ---- chatbot: one session per family patient, walking the data's nodes

    private static JSONObject session(Backend b, String patientId) throws Exception {
        return b.section("chatSessions").optJSONObject(patientId);
    }

    /** The stored conversation; CHAT02 when the patient has none, CHAT04 when the last one has ended. */
    private static JSONObject conversation(Backend b, String uid, String patientId) throws Exception {
        JSONObject s = session(b, patientId);
        if (s == null || !uid.equals(s.getString("owner"))) throw new Backend.Failure(404, "CHAT02", "no conversation");
        if (s.optBoolean("ended")) throw new Backend.Failure(404, "CHAT04", "conversation ended");
        String context = new JSONObject().put("global", new JSONObject().put("session_id", s.getString("sessionId"))).toString();
        return new JSONObject().put("messages", s.getJSONObject("messages")).put("context", context);
    }

    private static JSONObject createSession(Backend b, String uid, JSONObject request) throws Exception {
        String patientId = request.getString("userId");
        JSONObject family = b.section("familyPatients").optJSONObject(patientId);
        if (family == null) return new JSONObject().put("status", false);
        JSONObject chatbot = b.section("chatbot");
        JSONObject s = new JSONObject()
                .put("owner", uid)
                .put("sessionId", "session-" + patientId + "-" + System.currentTimeMillis())
                .put("answers", new JSONObject(family.getJSONObject("personalData").toString()))
                .put("messages", new JSONObject());
        b.section("chatSessions").put(patientId, s);
        // data to update first when the insurer asks for it
        String start = request.optBoolean("updateInfo") && chatbot.has("updateStart") ? chatbot.getString("updateStart") : chatbot.getString("start");
        return new JSONObject().put("status", true).put("response", enter(b, s, start)).put("sessionId", s.getString("sessionId"));
    }

    private static JSONObject message(Backend b, String uid, String patientId, JSONObject request) throws Exception {
        JSONObject s = session(b, patientId);
        if (s == null || !uid.equals(s.getString("owner")) || s.optBoolean("ended")) return new JSONObject().put("status", false);
        String text = request.getString("text");
        record(s, new JSONObject().put("author", 0).put("message", text).put("messageType", "text"));
        JSONObject node = b.section("chatbot").getJSONObject("nodes").getJSONObject(s.getString("node"));
        String next = null;
        JSONArray options = node.optJSONArray("options");
        if (options != null) {
            for (int i = 0; i < options.length(); i++) {
                if (options.getJSONObject(i).getString("value").equals(text)) next = options.getJSONObject(i).getString("next");
            }
            if (next == null) next = s.getString("node"); // not one of the options: asked again
        } else {
            s.getJSONObject("answers").put(s.getString("node"), text);
            next = node.getString("next");
        }
        return new JSONObject().put("status", true).put("response", enter(b, s, next));
    }

    /** Moves the session to the node and answers its message; a node that asks nothing ends the session. */
    private static JSONArray enter(Backend b, JSONObject s, String nodeId) throws Exception {
        JSONObject node = b.section("chatbot").getJSONObject("nodes").getJSONObject(nodeId);
        s.put("node", nodeId);
        JSONObject m = new JSONObject().put("author", 1).put("message", fill(node.getString("message"), s.getJSONObject("answers")));
        if (node.has("options")) {
            JSONArray options = new JSONArray();
            for (int i = 0; i < node.getJSONArray("options").length(); i++) {
                JSONObject o = node.getJSONArray("options").getJSONObject(i);
                options.put(new JSONObject().put("label", o.getString("label")).put("value", o.getString("value")));
            }
            m.put("messageType", "option").put("options", options);
        } else {
            m.put("messageType", "text");
        }
        if (node.has("action")) m.put("action", node.getString("action"));
        if (!node.has("options") && !node.has("next")) s.put("ended", true);
        record(s, m);
        return new JSONArray().put(m);
    }

    private static void record(JSONObject s, JSONObject m) throws Exception {
        JSONObject messages = s.getJSONObject("messages");
        m.put("date", System.currentTimeMillis() + messages.length());
        messages.put("m" + (messages.length() + 1), m);
    }

    private static String fill(String text, JSONObject answers) {
        for (Iterator<String> it = answers.keys(); it.hasNext(); ) {
            String k = it.next();
            text = text.replace("{" + k + "}", answers.optString(k));
        }
        return text;
    }

    // ---- scheduling

    private static String day(long millis) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(millis);
    }

    private static long secondsOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.HOUR_OF_DAY) * 3600L + c.get(Calendar.MINUTE) * 60L + c.get(Calendar.SECOND);
    }

    /** The data's slots, on days counted from today, where the app reads them. */
    private static void writeSlots(Backend b) throws Exception {
        JSONArray slots = b.data.optJSONArray("appointmentSlots");
        for (int i = 0; slots != null && i < slots.length(); i++) {
            JSONObject slot = slots.getJSONObject(i);
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, slot.getInt("inDays"));
            long start = at(c, slot.getString("from")), end = at(c, slot.getString("to"));
            FirebaseDatabase.getInstance().write(String.format("appointment/available/%s/%s/%d/slot%d",
                    slot.getString("city"), day(start), secondsOfDay(start), i), new JSONObject()
                    .put("BA", slot.getString("agreement")).put("quantity", slot.getLong("quantity"))
                    .put("startTime", start).put("endTime", end));
        }
    }

    private static long at(Calendar day, String hhmm) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(3, 5)));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The days from today on that have a free slot of the agreement in the city, "yyyyMMdd", in order. */
    @SuppressWarnings("unchecked")
    private static JSONArray availableDates(String city, String agreement) {
        List<String> days = new ArrayList<>();
        Object all = FirebaseDatabase.getInstance().read("appointment/available/" + city);
        String today = day(System.currentTimeMillis());
        if (all instanceof Map) {
            for (Map.Entry<String, Object> d : ((Map<String, Object>) all).entrySet()) {
                if (d.getKey().compareTo(today) < 0 || !(d.getValue() instanceof Map)) continue;
                for (Object hour : ((Map<String, Object>) d.getValue()).values()) {
                    for (Object slot : ((Map<String, Object>) hour).values()) {
                        Map<String, Object> m = (Map<String, Object>) slot;
                        if (agreement.equals(m.get("BA")) && ((Number) m.get("quantity")).longValue() > 0 && !days.contains(d.getKey())) days.add(d.getKey());
                    }
                }
            }
        }
        Collections.sort(days);
        return new JSONArray(days);
    }

    /** Takes one place of the agreement's slot that starts at startEvent; the slot's path, or null when none is free. */
    @SuppressWarnings("unchecked")
    private static String takeSlot(String city, String agreement, long startEvent) {
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        String hourPath = String.format("appointment/available/%s/%s/%d", city, day(startEvent), secondsOfDay(startEvent));
        Object hour = db.read(hourPath);
        if (!(hour instanceof Map)) return null;
        for (Map.Entry<String, Object> e : ((Map<String, Object>) hour).entrySet()) {
            Map<String, Object> m = (Map<String, Object>) e.getValue();
            long quantity = ((Number) m.get("quantity")).longValue();
            if (agreement.equals(m.get("BA")) && ((Number) m.get("startTime")).longValue() == startEvent && quantity > 0) {
                db.write(hourPath + "/" + e.getKey() + "/quantity", quantity - 1);
                return hourPath + "/" + e.getKey();
            }
        }
        return null;
    }

    private static boolean ownsPatient(String uid, String patientId) {
        return uid.equals(patientId) || Boolean.TRUE.equals(FirebaseDatabase.getInstance().read("privateUsers/patients/" + uid + "/family/" + patientId));
    }

    private static String when(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy 'a las' HH:mm", new Locale("es", "CO")).format(millis);
    }

    /** A booking: one place of the chosen slot, and the appointment kept with it; {"code"} when it cannot be. */
    private static JSONObject createAppointment(Backend b, String uid, JSONObject a) throws Exception {
        if (!ownsPatient(uid, a.optString("idPatient"))) return refusal("APPOINTMENT03", "El paciente no es de esta cuenta");
        String slot = takeSlot(a.getString("codeCity"), a.getString("idAgreement"), a.getLong("startEvent"));
        if (slot == null) return refusal("APPOINTMENT01", "El horario elegido ya no está disponible");
        JSONObject appointments = b.section("appointments");
        String id = "apt-" + (appointments.length() + 1);
        appointments.put(id, new JSONObject(a.toString()).put("slot", slot).put("owner", uid).put("status", "scheduled"));
        return new JSONObject().put("status", true).put("idAppointment", id)
                .put("message", String.format("Cita de %s para %s agendada el %s", a.optString("speciality"), a.optString("namePatient"), when(a.getLong("startEvent"))));
    }

    /** Moves the patient's appointment to the chosen slot and frees its former one. */
    private static JSONObject reschedule(Backend b, String uid, JSONObject r) throws Exception {
        JSONObject appointment = b.section("appointments").optJSONObject(r.optString("idAppointment"));
        if (appointment == null || !appointment.optString("idPatient").equals(r.optString("idPatient")) || !ownsPatient(uid, r.optString("idPatient"))) {
            return refusal("APPOINTMENT02", "La cita no existe");
        }
        String slot = takeSlot(r.getString("codeCity"), r.getString("idAgreement"), r.getLong("startEvent"));
        if (slot == null) return refusal("APPOINTMENT01", "El horario elegido ya no está disponible");
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        Object old = appointment.has("slot") ? db.read(appointment.getString("slot") + "/quantity") : null;
        if (old instanceof Number) db.write(appointment.getString("slot") + "/quantity", ((Number) old).longValue() + 1);
        appointment.put("slot", slot).put("startEvent", r.getLong("startEvent")).put("endEvent", r.getLong("endEvent"))
                .put("reason", r.optString("reason")).put("status", "rescheduled");
        return new JSONObject().put("status", true).put("idAppointment", r.getString("idAppointment"))
                .put("message", "Cita movida al " + when(r.getLong("startEvent")));
    }

    private static JSONObject refusal(String code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message);
    }
}

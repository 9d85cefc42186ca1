/*
 * Covers two endings of a patient's chat. The first ends a live chat from the patient's side,
 * waits for the rating panel and checks the like written under likes/miDoctor; the second builds
 * two conversations under one doctor and BA, launches only the older one by id and checks it opens
 * without the other's messages and without a message box.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat;

import android.view.View;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import backend.Backend;
import co.com.quasato.midoctorlibrary.classes.chat.ChatData;
import co.go.talrerex.AppHost;

import static co.com.quasato.midoctorlibrary.classes.chat.ChatData.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void thePatientEndsAndRatesTheChat() throws Exception {
        AppHost host = ChatData.open(ChatData.data(), "login-ana", new JSONArray().put("doctor-luis").put(""));
        assertTrue(shows(host, "Hola Ana, ¿desde cuándo?"));
        host.tap("mdl_chat_mainchat_btn_endchat");
        host.button("Aceptar");
        // Polls the rating view's visibility rather than a screen class, for up to about five
        // seconds.
        for (int i = 0; i < 200 && host.view("mdl_chat_mainchat_calificate").getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            host.idle();
        }
        host.tap("mdl_chat_mainchat_btn_like");
        host.button("Enviar");
        Map<?, ?> likes = (Map<?, ?>) FirebaseDatabase.getInstance().read("likes/miDoctor");
        // The first value under likes/miDoctor is taken as the like just sent.
        Map<?, ?> like = (Map<?, ?>) likes.values().iterator().next();
        assertEquals(true, like.get("liked"));
        assertEquals("doctor-luis", like.get("idDoctor"));
        assertEquals("patient-ana", like.get("idPatient"));
        host.close();
    }

    @Test
    public void anAgreementsConversationIsShownReadOnly() throws Exception {
        JSONObject data = ChatData.data();
        JSONArray chats = data.getJSONArray("chats");
        chats.getJSONObject(0).put("BA", "ba-sura").put("category", "cat-1").put("state", 3);
        // The copy goes through toString so it is a separate JSON object; made after BA, category
        // and state are set, it shares them and differs only in minutesAgo and its one message.
        chats.put(new JSONObject(chats.getJSONObject(0).toString()).put("minutesAgo", 5)
                .put("messages", new JSONArray().put(new JSONObject().put("from", "patient-ana").put("text", "Otra consulta"))));
        Backend.start(data);
        AppHost host = new AppHost();
        // Logs in directly instead of through ChatData.open, so the chat screen is launched below
        // with an explicit conversation id.
        host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put("login-ana"), 10000);
        Map<?, ?> conversations = (Map<?, ?>) FirebaseDatabase.getInstance()
                .read("chat/patients/patient-ana/messagesAndConversations/doctor-luis-ba-sura/conversations");
        String first = null;
        // Keeps the lexicographically smallest key; the assertions below expect it to be the
        // original chat, whose greeting shows while the copy's message does not.
        for (Map.Entry<?, ?> e : conversations.entrySet()) {
            if (first == null || e.getKey().toString().compareTo(first) < 0) first = e.getKey().toString();
        }
        assertTrue(host.call("MiDoctorPLG", "launchChatWithBA", new JSONArray().put(new JSONObject().put("remoteUserId", "doctor-luis")
                .put("BA", "ba-sura").put("category", "cat-1").put("idConversation", first)), 5000).success);
        assertTrue(shows(host, "Hola Ana, ¿desde cuándo?"));
        assertFalse(host.texts().contains("Otra consulta"));
        assertTrue(Backend.get().requests.contains("GET /chat/getKeyConversationChat/doctor-luis/ba-sura"));
        // A hidden message box is what marks the conversation as read-only.
        assertFalse(host.view("mdl_chat_mainchat_message_box").isShown());
        host.close();
    }
}

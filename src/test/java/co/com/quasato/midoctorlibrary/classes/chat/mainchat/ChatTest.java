/*
 * Tests the chat screen opened by ChatData.open with a contact id and the user's own id. The
 * backend's recorded requests show which route sent a message. An in-progress conversation (state
 * 2) sends by /chat/message. A contact with no conversation creates one by /chat/create. A
 * conversation the doctor opened (state 1, doctorCreated 1) is answered by /chat/answer. A
 * doctor's message is injected through ChatRoutes, reaches the screen through Firebase, and is
 * marked read in the doctor's tree.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.ChatRoutes;
import co.com.quasato.midoctorlibrary.classes.chat.ChatData;
import co.go.talrerex.AppHost;

import static co.com.quasato.midoctorlibrary.classes.chat.ChatData.open;
import static co.com.quasato.midoctorlibrary.classes.chat.ChatData.screen;
import static co.com.quasato.midoctorlibrary.classes.chat.ChatData.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Test
    public void theChatShowsTheEarlierMessagesAndSendsAndReceives() throws Exception {
        // The launch arguments are the contact first, then Ana's own id.
        AppHost host = open(ChatData.data(), "login-ana", new JSONArray().put("doctor-luis").put("patient-ana"));
        assertTrue(screen(host) instanceof ChatVW);
        assertTrue(host.texts().toString(), shows(host, "Hola Ana, ¿desde cuándo?"));
        assertTrue(host.texts().contains("Buenos días, doctor"));
        assertTrue(host.texts().toString(), host.texts().contains("Dr(a) Luis Martínez"));
        // The conversation key is requested for the contact on open.
        assertTrue(Backend.get().requests.contains("GET /chat/getKeyConversationChat/doctor-luis"));

        // the conversation is in progress: the text goes by /chat/message and comes back through Firebase
        host.type("mdl_chat_mainchat_txt_message", "Desde ayer");
        host.tap("mdl_chat_mainchat_btn_send");
        assertTrue(host.texts().toString(), shows(host, "Desde ayer"));
        assertTrue(Backend.get().requests.contains("POST /chat/message"));

        // the doctor answers: it shows and is marked read in his tree
        String id = ChatRoutes.send("doctor-luis", "patient-ana", "Tome acetaminofén");
        assertTrue(shows(host, "Tome acetaminofén"));
        // 1 under the doctor's copy of the message means the patient's screen marked it read.
        assertEquals(1L, ((Number) FirebaseDatabase.getInstance()
                .read("chat/doctors/doctor-luis/messagesAndConversations/patient-ana/messages/" + id + "/read")).longValue());
        host.close();
    }

    @Test
    public void aFirstMessageCreatesTheConversationAndADoctorsOpenOneIsAnswered() throws Exception {
        JSONObject data = ChatData.data();
        // The only stored chat, with Luis, becomes one the doctor opened. Marta still has no chat
        // with Ana.
        data.getJSONArray("chats").getJSONObject(0).put("state", 1).put("doctorCreated", 1);
        AppHost host = open(data, "login-ana", new JSONArray().put("doctor-marta").put("patient-ana"));
        host.type("mdl_chat_mainchat_txt_message", "Consulta para mi hijo");
        host.tap("mdl_chat_mainchat_btn_send");
        assertTrue(host.texts().toString(), shows(host, "Consulta para mi hijo"));
        assertTrue(Backend.get().requests.contains("POST /chat/create"));
        host.close();

        // The same changed data is started again, now opening the chat with Luis.
        host = open(data, "login-ana", new JSONArray().put("doctor-luis").put("patient-ana"));
        assertTrue(shows(host, "Hola Ana, ¿desde cuándo?"));
        host.type("mdl_chat_mainchat_txt_message", "Desde ayer");
        host.tap("mdl_chat_mainchat_btn_send");
        assertTrue(host.texts().toString(), shows(host, "Desde ayer"));
        assertTrue(Backend.get().requests.contains("POST /chat/answer"));
        host.close();
    }
}

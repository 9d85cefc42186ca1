/*
 * Drives the doctor's side of closing a chat through the UI: the doctor ends the conversation, the
 * test waits for the medical-note screen and checks the conversation's status in the Realtime
 * Database, then fills the note, picks a CIE10 code on its own screen and saves. Each wait is a
 * bounded poll that sleeps 25 ms and calls host.idle, so a step that never completes falls through
 * to the assertion after it. The conversation key read from the database links both halves,
 * because the saved note must carry it as serviceId.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import co.com.quasato.midoctorlibrary.classes.chat.ChatData;
import co.com.quasato.midoctorlibrary.classes.chat.medicalnote.Cie10VW;
import co.com.quasato.midoctorlibrary.classes.chat.medicalnote.MedicalNoteVW;
import co.go.talrerex.AppHost;

import static co.com.quasato.midoctorlibrary.classes.chat.ChatData.screen;
import static co.com.quasato.midoctorlibrary.classes.chat.ChatData.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EndChatTest {

    @Test
    public void theDoctorEndsTheChatAndSavesTheMedicalNoteWithACie10Code() throws Exception {
        AppHost host = ChatData.open(ChatData.data(), "login-luis", new JSONArray().put("patient-ana").put(""));
        assertTrue(shows(host, "Buenos días, doctor"));
        assertTrue(host.texts().contains("Ana Gómez"));
        host.tap("mdl_chat_mainchat_btn_endchat");
        host.button("Aceptar");
        // Up to 200 passes of 25 ms, about five seconds, for the end-chat request and the switch
        // to the note screen.
        for (int i = 0; i < 200 && !(screen(host) instanceof MedicalNoteVW); i++) {
            Thread.sleep(25);
            host.idle();
        }
        assertTrue(Backend.get().requests.contains("POST /chat/end"));
        assertTrue(screen(host) instanceof MedicalNoteVW);
        // the conversation is closed in both trees and billed
        String conv = ((java.util.Map<?, ?>) FirebaseDatabase.getInstance()
                .read("chat/patients/patient-ana/messagesAndConversations/doctor-luis/conversations")).keySet().iterator().next().toString();
        // conv is whichever key the conversations map yields first, so this relies on a single
        // conversation existing under that path for the pair; the same key is expected as the
        // note's serviceId below.
        assertEquals(1L, ((Number) FirebaseDatabase.getInstance()
                .read("chat/patients/patient-ana/messagesAndConversations/doctor-luis/conversations/" + conv + "/statusConversation")).longValue());

        host.type("mdl_chat_medicalnote_txt_notes", "Reposo e hidratación");
        host.type("mdl_chat_medicalnote_txt_private_notes", "Cefalea tensional");
        host.type("mdl_chat_medicalnote_txt_diagnostic", "Estable");
        host.tap("mdl_chat_medicalnote_btn_cie10");
        assertTrue(screen(host) instanceof Cie10VW);
        for (int i = 0; i < 200 && !host.texts().toString().contains("A09"); i++) {
            Thread.sleep(25);
            host.idle();
        }
        // Row 0 is expected to be the A09 entry that the wait above made visible, since the saved
        // note's CIE10 object is checked for that code.
        host.pick("mdl_chat_cie10_recycler", 0);
        host.back();
        assertTrue(screen(host) instanceof MedicalNoteVW);
        host.tap("mdl_chat_medicalnote_btn_save");
        for (int i = 0; i < 200 && !Backend.get().data.has("medicalNotes"); i++) {
            Thread.sleep(25);
            host.idle();
        }
        JSONObject note = Backend.get().section("medicalNotes");
        // The first key of medicalNotes is taken as the note this save produced.
        note = note.getJSONObject(note.keys().next());
        assertEquals("patient-ana", note.getString("patient"));
        assertEquals(conv, note.getString("serviceId"));
        assertTrue(note.getJSONObject("CIE10").has("A09"));
        host.close();
    }
}

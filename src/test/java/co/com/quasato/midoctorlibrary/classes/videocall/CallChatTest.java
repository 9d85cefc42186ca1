package co.com.quasato.midoctorlibrary.classes.videocall;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import backend.Backend;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.data.CipherCall;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.call.CallVW;
import co.com.quasato.midoctorlibrary.classes.videocall.videocallplg.calling.CallingVW;
import co.go.talrerex.AppHost;

import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.answer;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.data;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.lastCall;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.start;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.top;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The chat inside the call: Ana's text reaches the doctor encrypted, the doctor's encrypted text shows in clear. */
@RunWith(RobolectricTestRunner.class)
public class CallChatTest {

    @Test
    public void textsAreEncryptedBothWays() throws Exception {
        Backend.start(data());
        final AppHost host = new AppHost();
        start(host);
        host.call("MiDoctorPLG", "launchCall", new JSONArray().put("doctor-luis").put(""), 10000);
        waitFor(host, top(host, CallingVW.class), 10000);
        JSONObject vc = lastCall();
        final String id = vc.getString("id");
        vc.put("tail", "/" + id);
        answer(vc, "videoCall");
        waitFor(host, top(host, CallVW.class), 5000);
        waitFor(host, () -> Backend.get().requests.contains("GET /videoCall/getKeyConversationVideoCall/doctor-luis"), 5000);
        host.idle();

        host.type("chat_chatEdit", "Hola doctor");
        host.tap("chat_buttchat");
        final String toDoctor = "chatsVideoCall/doctor/doctor-luis/patient-ana/messages/" + id;
        waitFor(host, () -> FirebaseDatabase.getInstance().read(toDoctor) != null, 5000);
        JSONObject sent = new JSONObject((Map<?, ?>) FirebaseDatabase.getInstance().read(toDoctor));
        JSONObject message = sent.getJSONObject(sent.keys().next()).getJSONObject("message");
        assertNotEquals("Hola doctor", message.getString("value"));

        Map<String, JSONObject> keys = ReflectionHelpers.getStaticField(Class.forName("backend.VideoCallRoutes"), "conversationKeys");
        JSONObject key = keys.get("patient-ana/doctor-luis/");
        CipherCall cipher = new CipherCall(RuntimeEnvironment.getApplication());
        cipher.setKey(key.getString("key"), key.getString("iv"));
        Map<String, String> received = new HashMap<>();
        received.put("value", message.getString("value"));
        received.put("key", message.getString("key"));
        assertEquals("Hola doctor", cipher.decryptMessage(received));

        JSONObject reply = new JSONObject().put("message", cipher.encryptMessage("Tome mucha agua"))
                .put("type", 1).put("received", 1).put("timestamp", System.currentTimeMillis());
        FirebaseDatabase.getInstance().write("chatsVideoCall/patient/patient-ana/doctor-luis/messages/" + id + "/m2", reply);
        waitFor(host, () -> host.texts().contains("Tome mucha agua"), 5000);
        host.close();
    }
}

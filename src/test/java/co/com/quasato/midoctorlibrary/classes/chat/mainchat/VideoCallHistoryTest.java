/*
 * Checks that a chat held during a video call is shown read-only when launched by call id. The
 * test plays the app's part in the call itself: it fetches the call's conversation key over REST
 * with the Firebase token, unwraps it with the personal key, encrypts a message with CipherChat
 * and posts it to /videoCall/chatMsg. The chat screen must then show that message decrypted
 * instead of the ordinary chat's greeting, and hide the message box.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.Backend;
import co.com.quasato.midoctorlibrary.classes.chat.ChatData;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.data.CipherChat;
import co.com.quasato.midoctorlibrary.classes.security.Crypto;
import co.go.talrerex.AppHost;

import static co.com.quasato.midoctorlibrary.classes.chat.ChatData.shows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoCallHistoryTest {

    @Test
    public void aVideoCallsChatIsShownReadOnly() throws Exception {
        Backend.start(ChatData.data());
        AppHost host = new AppHost();
        host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put("login-ana"), 10000);
        // during call vc-1 Ana's app sent a message in the call's chat, encrypted with the call's key
        String token = FirebaseAuth.getInstance().getCurrentUser().getIdToken(false).getResult().getToken();
        // The data field is decrypted with the personal key for the package name; the plain text
        // is a JSON object whose key and iv set up CipherChat.
        JSONObject key = new JSONObject(Crypto.decryptAsymmetric(
                rest(token, "GET", "/videoCall/getKeyConversationVideoCall/doctor-luis/ba-sura", null).getString("data"),
                Crypto.getPersonalKey(RuntimeEnvironment.getApplication().getPackageName())));
        CipherChat cipher = new CipherChat(RuntimeEnvironment.getApplication());
        cipher.setKey(key.getString("key"), key.getString("iv"));
        rest(token, "POST", "/videoCall/chatMsg", new JSONObject().put("idChatVideoCall", "vc-1").put("idReceiver", "doctor-luis")
                .put("idBA", "ba-sura").put("type", 1).put("message", cipher.encryptMessage("Me duele la cabeza".getBytes(StandardCharsets.UTF_8), 1)));
        // the plugin answers only on an error
        host.bridge.exec("MiDoctorPLG", "launchChatWithBA", new JSONArray().put(new JSONObject().put("remoteUserId", "doctor-luis")
                .put("BA", "ba-sura").put("category", "cat-1").put("idVideoCall", "vc-1")));
        assertTrue(shows(host, "Me duele la cabeza"));
        assertFalse(host.texts().contains("Hola Ana, ¿desde cuándo?"));
        assertTrue(Backend.get().requests.contains("GET /videoCall/getKeyConversationVideoCall/doctor-luis/ba-sura"));
        assertFalse(host.view("mdl_chat_mainchat_message_box").isShown());
        host.close();
    }

    private static JSONObject rest(String token, String method, String path, JSONObject body) throws Exception {
        // Talks to the local Backend on Backend.PORT; the raw id token is sent as the
        // Authorization value.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Backend.PORT + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", token);
        c.setRequestProperty("Content-Type", "application/json");
        // GET calls pass a null body, so no output stream is opened and the request has no body.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for an error status, so a failed call fails the test; a successful
        // body must parse as a JSON object.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}

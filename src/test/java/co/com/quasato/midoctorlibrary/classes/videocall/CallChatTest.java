/*
 * Exercises the in-call chat end to end. inCall reuses LaunchCallTest's helpers to log in, launch
 * and answer a call, then waits for the conversation key and opens the chat panel. Each test sends
 * from the patient's screen and reads the stored message from the doctor's Firebase path. It then
 * decrypts that message with a separate CipherCall built from the key the backend handed out. Text
 * from the doctor is injected through VideoCallRoutes.say, and files go through the picker intent
 * and the host's downloads before their viewers are opened.
 */
package co.com.quasato.midoctorlibrary.classes.videocall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import backend.Backend;
import backend.VideoCallRoutes;
import co.com.quasato.midoctorlibrary.classes.general.PdfFragment;
import co.com.quasato.midoctorlibrary.classes.security.Crypto;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.data.CipherCall;
import co.com.quasato.midoctorlibrary.classes.videocall.chatplg.util.ImageDialog;
import co.go.talrerex.AppHost;

import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.answered;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.data;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.start;
import static co.com.quasato.midoctorlibrary.classes.videocall.LaunchCallTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The chat inside the call: texts, images and PDFs travel encrypted and show in clear. */
@RunWith(RobolectricTestRunner.class)
public class CallChatTest {

    /** Ana calls Luis, who answers; the chat has its key and Ana opens it. Gives the call's id. */
    static String inCall(AppHost host) throws Exception {
        // The backend is started afresh on every inCall, so the only call in it is this test's.
        Backend.start(data());
        start(host);
        String id = answered(host).getString("id");
        // Waits until the app has requested the conversation key for doctor-luis, so the chat
        // opened next already has it; after 5000 ms waitFor fails with an AssertionError that
        // names the top activity.
        waitFor(host, () -> Backend.get().requests.contains("GET /videoCall/getKeyConversationVideoCall/doctor-luis"), 5000);
        host.tap("chat_btn_control");
        return id;
    }

    /** The conversation's key, as the doctor's app has it. */
    static CipherCall doctorsCipher() throws Exception {
        // Reads the backend's static conversationKeys map by reflection; entries are keyed as
        // patient id, doctor id and a trailing slash, and each holds the key and iv that were
        // handed to the app.
        Map<String, JSONObject> keys = ReflectionHelpers.getStaticField(Class.forName("backend.VideoCallRoutes"), "conversationKeys");
        JSONObject key = keys.get("patient-ana/doctor-luis/");
        // A fresh CipherCall rather than the app's own, so a successful decrypt shows the
        // ciphertext needs only the shared key and iv.
        CipherCall cipher = new CipherCall(RuntimeEnvironment.getApplication());
        cipher.setKey(key.getString("key"), key.getString("iv"));
        return cipher;
    }

    @Test
    public void textsAreEncryptedBothWays() throws Exception {
        final AppHost host = new AppHost();
        final String id = inCall(host);

        host.type("chat_chatEdit", "Hola doctor");
        host.tap("chat_buttchat");
        // Messages for the doctor are stored under the doctor's id, then the patient's id, then
        // the call id; the test polls until that node exists.
        final String toDoctor = "chatsVideoCall/doctor/doctor-luis/patient-ana/messages/" + id;
        waitFor(host, () -> FirebaseDatabase.getInstance().read(toDoctor) != null, 5000);
        JSONObject sent = new JSONObject((Map<?, ?>) FirebaseDatabase.getInstance().read(toDoctor));
        // The node maps pushed entries to messages; with one message sent, the first key is the
        // only one.
        JSONObject message = sent.getJSONObject(sent.keys().next()).getJSONObject("message");
        // The stored value must differ from the typed text, which shows it was encrypted before
        // being written.
        assertNotEquals("Hola doctor", message.getString("value"));

        CipherCall cipher = doctorsCipher();
        Map<String, String> received = new HashMap<>();
        // decryptMessage gets the same value and key fields the app wrote, so the doctor's side
        // needs nothing beyond the conversation key.
        received.put("value", message.getString("value"));
        received.put("key", message.getString("key"));
        assertEquals("Hola doctor", cipher.decryptMessage(received));

        // The reverse direction: the backend posts a doctor's message for patient-ana, and the
        // patient's screen must show it in clear.
        VideoCallRoutes.say("patient-ana", "Tome mucha agua");
        waitFor(host, () -> host.texts().contains("Tome mucha agua"), 5000);
        host.close();
    }

    /**
     * Ana sends a photo and a PDF from the phone's picker: the doctor gets them encrypted with the
     * conversation's key; on Ana's screen both are downloaded, decrypted and opened.
     */
    @Test
    public void imagesAndPdfsGoEncryptedAndOpenDecrypted() throws Exception {
        final AppHost host = new AppHost();
        final String id = inCall(host);
        Activity call = host.top();
        // The photo and PDF are created in the call activity's external pictures folder before
        // being chosen in the picker.
        File folder = call.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        File photo = new File(folder, "garganta.jpg"), pdf = new File(folder, "examen.pdf");
        // A 40x30 red bitmap; the decrypted image is later checked by its width of 40, since JPEG
        // changes pixels but keeps the dimensions.
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(photo)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A minimal PDF as ASCII bytes; these exact bytes are compared after decryption, both on
        // the doctor's side and in the patient's tmpCall copy.
        byte[] pdfBytes = "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        Files.write(pdf.toPath(), pdfBytes);
        final String toDoctor = "chatsVideoCall/doctor/doctor-luis/patient-ana/messages/" + id;
        for (File file : new File[]{photo, pdf}) {
            host.tap("chat_sendChatFile");
            // Every tap must launch an ACTION_GET_CONTENT chooser, which is the last intent the
            // host recorded leaving the app.
            assertEquals(Intent.ACTION_GET_CONTENT, host.outside.get(host.outside.size() - 1).getAction());
            host.save(file);
            // The photo goes first, so the doctor's node must hold 1 entry after it and 2 after
            // the PDF; the loop does not tap again until that count is reached.
            final int count = file == photo ? 1 : 2;
            waitFor(host, () -> FirebaseDatabase.getInstance().read(toDoctor) != null
                    && ((Map<?, ?>) FirebaseDatabase.getInstance().read(toDoctor)).size() == count, 5000);
        }
        // the doctor's app downloads the ciphertext and decrypts it with the conversation's key
        JSONObject sent = new JSONObject((Map<?, ?>) FirebaseDatabase.getInstance().read(toDoctor));
        CipherCall cipher = doctorsCipher();
        for (java.util.Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
            JSONObject message = sent.getJSONObject(keys.next());
            // The message value is a URL to the uploaded ciphertext, which is fetched here as the
            // doctor's app would fetch it.
            HttpURLConnection c = (HttpURLConnection) new URL(message.getJSONObject("message").getString("value")).openConnection();
            byte[] ciphertext;
            try (java.io.InputStream in = c.getInputStream()) {
                ciphertext = in.readAllBytes();
            }
            // Files are decrypted with the message's own key plus the iv and key fields read
            // reflectively from the CipherCall, which is the pair setKey received.
            byte[] plain = Crypto.decryptDataSymmetric(ciphertext, message.getJSONObject("message").getString("key"),
                    ReflectionHelpers.getField(cipher, "iv"), ReflectionHelpers.getField(cipher, "key"));
            // Type 3 marks the PDF and type 2 the image, and each carries its MIME type inside the
            // inner message.
            if (message.getInt("type") == 3) {
                assertEquals("application/pdf", message.getJSONObject("message").getString("type"));
                assertTrue(Arrays.equals(pdfBytes, plain));
            } else {
                assertEquals(2, message.getInt("type"));
                assertEquals("image/jpeg", message.getJSONObject("message").getString("type"));
                assertEquals(40, BitmapFactory.decodeByteArray(plain, 0, plain.length).getWidth());
            }
        }
        // Ana's own copies come back: downloaded one at a time, then decrypted
        host.downloads();
        host.downloads();
        RecyclerView list = (RecyclerView) host.view("chat_recycler");
        // Two items: the photo and the PDF the patient sent.
        assertEquals(2, list.getAdapter().getItemCount());
        host.pick("chat_recycler", 0);
        // The image item opens an ImageDialog tagged "dialog"; it is closed before the PDF item is
        // picked, so the next lookup finds the PdfFragment.
        assertTrue(call.getFragmentManager().findFragmentByTag("dialog") instanceof ImageDialog);
        host.tap("btnCloseImageView");
        host.pick("chat_recycler", 1);
        assertTrue(call.getFragmentManager().findFragmentByTag("dialog") instanceof PdfFragment);
        // The decrypted PDF is written under tmpCall in the external files dir, and the first .pdf
        // found there must match the original bytes.
        File decrypted = new File(call.getExternalFilesDir(null), "tmpCall").listFiles((d, n) -> n.endsWith(".pdf"))[0];
        assertTrue(Arrays.equals(pdfBytes, Files.readAllBytes(decrypted.toPath())));
        host.close();
    }
}

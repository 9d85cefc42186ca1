/*
 * Checks that a PDF sent from the patient's chat comes back byte for byte after the round trip: it
 * is chosen through a GET_CONTENT intent, posted as a chat message, then opened from its row,
 * fetched with GET /chat/file/ and shown in a PdfFragment. The final comparison of the copy in
 * tmpChat with the file written here shows that decryption undoes the encryption applied on send.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.Backend;
import co.com.quasato.midoctorlibrary.classes.chat.ChatData;
import co.com.quasato.midoctorlibrary.classes.general.PdfFragment;
import co.go.talrerex.AppHost;

import static co.com.quasato.midoctorlibrary.classes.chat.ChatData.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileTest {

    @Test
    public void aPdfIsSentEncryptedThenDownloadedDecryptedAndOpened() throws Exception {
        AppHost host = ChatData.open(ChatData.data(), "login-ana", new JSONArray().put("doctor-luis").put(""));
        assertTrue(shows(host, "Hola Ana, ¿desde cuándo?"));
        Activity chat = host.top();
        // Both permissions are granted directly on the application's shadow before the clip menu
        // is used, so this test has no host.allow step.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        host.tap("mdl_chat_mainchat_btn_clip");
        host.tap("mdl_chat_mainchat_btn_file");
        // host.outside collects intents aimed outside the app; only the last one is checked, the
        // picker launched by the file button.
        assertEquals(Intent.ACTION_GET_CONTENT, host.outside.get(host.outside.size() - 1).getAction());
        File pdf = new File(chat.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "receta.pdf");
        pdf.getParentFile().mkdirs();
        // A few ASCII lines with a PDF header and end marker are enough content for the byte
        // comparison at the end.
        Files.write(pdf.toPath(), "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        // the picker answers with the file's content address
        host.save(pdf);
        for (int i = 0; i < 200 && !Backend.get().requests.contains("POST /chat/message"); i++) {
            Thread.sleep(25);
            host.idle();
        }
        Thread.sleep(300);
        host.idle();
        RecyclerView list = (RecyclerView) host.view("mdl_chat_mainchat_recycler");
        // The newest message sits at the adapter's last position, which is the file just sent.
        int last = list.getAdapter().getItemCount() - 1;
        host.pick("mdl_chat_mainchat_recycler", last);
        host.downloads();
        assertTrue(Backend.get().requests.toString(), Backend.get().requests.stream().anyMatch(r -> r.startsWith("GET /chat/file/")));
        // decrypted in the background, then shown in PdfFragment
        for (int i = 0; i < 200 && !(chat.getFragmentManager().findFragmentByTag("dialog") instanceof PdfFragment); i++) {
            Thread.sleep(25);
            host.idle();
        }
        assertTrue(chat.getFragmentManager().findFragmentByTag("dialog") instanceof PdfFragment);
        // Takes the first .pdf in tmpChat; the lookup fails the test if the directory or a
        // matching file is missing.
        File decrypted = new File(chat.getExternalFilesDir(null), "tmpChat").listFiles((d, n) -> n.endsWith(".pdf"))[0];
        assertEquals(new String(Files.readAllBytes(pdf.toPath())), new String(Files.readAllBytes(decrypted.toPath())));
        host.close();
    }
}

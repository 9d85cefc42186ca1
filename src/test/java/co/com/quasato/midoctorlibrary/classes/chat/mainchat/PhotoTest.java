/*
 * Follows a photo through the patient's chat: the capture intent is answered with a JPEG written
 * here, the app posts it as a chat message, then the row fetches it with GET /chat/file/ and
 * decrypts it into tmpChat. Only the decoded image's size is compared with the original, and a
 * final tap on the message must open a full-screen ImageMessageFragment in the support fragment
 * manager.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import backend.Backend;
import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.ChatData;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.ImageMessageFragment;
import co.go.talrerex.AppHost;

import static co.com.quasato.midoctorlibrary.classes.chat.ChatData.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    @Test
    public void aPhotoIsTakenSentEncryptedThenDownloadedDecryptedAndShown() throws Exception {
        AppHost host = ChatData.open(ChatData.data(), "login-ana", new JSONArray().put("doctor-luis").put(""));
        assertTrue(shows(host, "Hola Ana, ¿desde cuándo?"));
        Activity chat = host.top();
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.tap("mdl_chat_mainchat_btn_clip");
        host.tap("mdl_chat_mainchat_btn_photo");
        // CAMERA is not among the permissions granted above; host.allow comes before the
        // capture-intent check.
        host.allow();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, host.outside.get(host.outside.size() - 1).getAction());
        // the camera writes its photo where it was told, then answers
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // JPEG is lossy, so pixels would not match after the round trip; the 40 by 30 size is what
        // the decrypted file is checked against.
        File taken = File.createTempFile("photo", ".jpg");
        try (OutputStream out = new FileOutputStream(taken)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        host.save(taken);
        for (int i = 0; i < 200 && !Backend.get().requests.contains("POST /chat/message"); i++) {
            Thread.sleep(25);
            host.idle();
        }
        Thread.sleep(300);
        host.idle();
        // the row downloads the file and decrypts it into tmpChat/{id}.jpeg
        host.downloads();
        File tmp = new File(chat.getExternalFilesDir(null), "tmpChat");
        File[] shown = null;
        // Re-lists tmpChat each pass because the decrypted file appears only after the background
        // download; if it never does, shown stays null or empty and shown[0] below fails.
        for (int i = 0; i < 200 && (shown == null || shown.length == 0); i++) {
            Thread.sleep(25);
            host.idle();
            shown = tmp.listFiles((d, n) -> n.endsWith(".jpeg"));
        }
        assertTrue(Backend.get().requests.toString(), Backend.get().requests.stream().anyMatch(r -> r.startsWith("GET /chat/file/")));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Decodes only the bounds, filling outWidth and outHeight without allocating the bitmap.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shown[0].getPath(), size);
        assertEquals(40, size.outWidth);
        assertEquals(30, size.outHeight);
        // a tap opens it full screen
        Thread.sleep(200);
        host.idle();
        RecyclerView list = (RecyclerView) host.view("mdl_chat_mainchat_recycler");
        int last = list.getAdapter().getItemCount() - 1;
        // findViewHolderForAdapterPosition returns null for a row that isn't laid out, so the list
        // is scrolled there and idled first.
        list.scrollToPosition(last);
        host.idle();
        list.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.mdl_chat_mainchat_message).performClick();
        host.idle();
        // The image viewer is looked up in the support fragment manager, whereas FileTest finds
        // its PdfFragment in the framework one.
        assertTrue(((android.support.v7.app.AppCompatActivity) chat).getSupportFragmentManager().findFragmentByTag("dialog") instanceof ImageMessageFragment);
        host.close();
    }
}

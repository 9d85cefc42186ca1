/*
 * Checks the signature plugin end to end through AppHost and CordovaBridge. An exec of SignPLG
 * sign opens SignActivity, and drawing, taps and dialog buttons lead to an answer for that
 * callback id. One test shows that declining the save dialog keeps the screen and sends nothing,
 * while confirming answers success with a Base64 SVG and returns to MainActivity. The other shows
 * that clearing empties the pad and disables saving, and that cancelling answers "cancel".
 */
package co.com.ixlanex.signplg;

import android.util.Base64;
import android.widget.Button;

import com.github.gcacace.signaturepad.views.SignaturePad;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import co.go.talrerex.AppHost;
import co.go.talrerex.CordovaBridge;
import co.go.talrerex.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignPLGTest {

    @Test
    public void savedSignatureAnswersTheBase64OfItsSvg() throws Exception {
        AppHost host = new AppHost();
        String id = host.bridge.exec("SignPLG", "sign", new JSONArray());
        // idle lets the started activity come up before the top screen is checked.
        host.idle();
        assertTrue(host.top() instanceof SignActivity);
        // Saving stays disabled until something is drawn on the pad.
        assertFalse(host.view("btnGuardarSign").isEnabled());

        host.draw("fl_sign");
        host.tap("btnGuardarSign");
        host.button("No");
        assertTrue(host.top() instanceof SignActivity);
        // "No" must send nothing for this callback, so await returns null.
        assertNull(host.await(id, 200));

        host.tap("btnGuardarSign");
        host.button("Si");
        CordovaBridge.Answer answer = host.await(id, 3000);
        assertTrue(answer.success);
        // The argument is Base64 of UTF-8 SVG text, so it is decoded before the elements are
        // looked for.
        String svg = new String(Base64.decode((String) answer.arg(), Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(svg, svg.contains("<svg") && svg.contains("<path"));
        assertTrue(host.top() instanceof MainActivity);
        host.close();
    }

    @Test
    public void clearEmptiesThePadAndCancelAnswersCancel() throws Exception {
        AppHost host = new AppHost();
        String id = host.bridge.exec("SignPLG", "sign", new JSONArray());
        host.idle();
        host.draw("fl_sign");
        SignaturePad pad = (SignaturePad) host.view("fl_sign");
        assertFalse(pad.isEmpty());
        assertTrue(host.view("btnborrarSign").isEnabled());

        host.tap("btnborrarSign");
        assertTrue(pad.isEmpty());
        // Clearing also disables saving again, as before anything was drawn.
        assertFalse(((Button) host.view("btnGuardarSign")).isEnabled());

        host.tap("btnCancelarSign");
        // Cancelling answers the plain string "cancel" as the first argument instead of a
        // signature.
        assertEquals("cancel", host.await(id, 3000).arg());
        assertTrue(host.top() instanceof MainActivity);
        host.close();
    }
}

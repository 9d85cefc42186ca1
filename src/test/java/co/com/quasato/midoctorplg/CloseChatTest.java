/*
 * Checks that the page's close-chat callback is answered only once the user leaves the library's
 * activity. It answers nothing while the page is shown, then gives a successful answer that keeps
 * the callback after backing out of MiDoctorActivity to MainActivity.
 */
package co.com.quasato.midoctorplg;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import backend.Backend;
import co.com.quasato.midoctorlibrary.classes.MiDoctorActivity;
import co.go.talrerex.AppHost;
import co.go.talrerex.CordovaBridge;
import co.go.talrerex.MainActivity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CloseChatTest {

    @Test
    public void leavingTheLibrarysScreensAnswersTheCallback() throws Exception {
        Backend.start(new File("stubs/backend/sample.json"));
        AppHost host = new AppHost();
        // exec registers the callback without waiting for it; its id is awaited later.
        String id = host.bridge.exec("MiDoctorPLG", "closeChatCallBack", new JSONArray());
        // A 200 ms wait with no answer shows that nothing is sent before a library screen is left.
        assertNull(host.await(id, 200));
        host.call("MiDoctorPLG", "launchAutoGestion", new JSONArray(), 3000);
        assertTrue(host.top() instanceof MiDoctorActivity);
        host.back();
        CordovaBridge.Answer closed = host.await(id, 3000);
        // keepCallback means the page's callback stays registered, so later closes can answer it
        // again.
        assertTrue(closed.success && closed.keepCallback);
        assertTrue(host.top() instanceof MainActivity);
        host.close();
    }
}

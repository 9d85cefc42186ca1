/*
 * Checks how push messages reach the page. A push that arrives before the page registers its
 * notification callback is queued and delivered on registration, and later pushes go straight to
 * the same callback. A launch intent that carries a push is replayed with tap set. Before each
 * test, the plugin's static callback and queue are reset through reflection, so nothing left by an
 * earlier test carries over.
 */
package co.com.quasato.midoctorplg;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import backend.Backend;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.go.talrerex.AppHost;
import co.go.talrerex.CordovaBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /** As in a new process: no page registered yet, nothing queued (the plugin keeps these static). */
    @Before
    public void newProcess() throws Exception {
        // getDeclaredField throws if either field is missing under this name, which fails the test
        // during setup rather than later.
        for (String name : new String[]{"notificationCallbackContext", "notificationStackIonic"}) {
            Field f = MiDoctorPLG.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Builds only the data part of a push: a message id, notification type "3" and a text. It has
     * no gcm.notification keys, so Backend.push only broadcasts it and never posts a tray
     * notification.
     */
    private static Bundle push(String id, String message) {
        Bundle data = new Bundle();
        data.putString("google.message_id", id);
        data.putString("notificationType", "3");
        data.putString("message", message);
        return data;
    }

    @Test
    public void aPushIsKeptUntilThePageRegistersThenEachReachesIt() throws Exception {
        Backend.start(new File("stubs/backend/sample.json"));
        AppHost host = new AppHost();
        // the start booted the library and its notification handler
        assertNotNull(MiDoctor.getInstance().getNotification());

        Backend.push(RuntimeEnvironment.getApplication(), push("m-1", "Tiene un mensaje"));
        // The looper has to run so the broadcast is handled before the page registers, which makes
        // this push a queued one.
        host.idle();
        String id = host.bridge.exec("MiDoctorPLG", "onNotificationOpen", new JSONArray());
        CordovaBridge.Answer first = host.await(id, 3000);
        // keepCallback stays true, so the same callback id can receive the next push.
        assertTrue(first.keepCallback);
        JSONObject json = (JSONObject) first.arg();
        assertEquals("Tiene un mensaje", json.getString("message"));
        assertEquals("m-1", json.getString("google.message_id"));

        Backend.push(RuntimeEnvironment.getApplication(), push("m-2", "Otro mensaje"));
        // The second push comes through the same id. A following 200 ms wait finds nothing, so the
        // queued push was not delivered a second time.
        assertEquals("m-2", ((JSONObject) host.await(id, 3000).arg()).getString("google.message_id"));
        assertNull(host.await(id, 200));
        host.close();
    }

    @Test
    public void aLaunchIntentThatCarriesAPushIsReplayedAsTapped() throws Exception {
        Backend.start(new File("stubs/backend/sample.json"));
        // The push bundle becomes the launch intent's extras, the way a tapped notification opens
        // the app.
        AppHost host = new AppHost(push("m-3", "Abrir"));
        String id = host.bridge.exec("MiDoctorPLG", "onNotificationOpen", new JSONArray());
        JSONObject json = (JSONObject) host.await(id, 5000).arg();
        assertEquals("m-3", json.getString("google.message_id"));
        assertTrue(json.getBoolean("tap"));
        host.close();
    }
}

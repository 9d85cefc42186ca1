/*
 * Runs the connection-status plugin through the Cordova bridge under Robolectric four times: a
 * pretest on a good network, one on a weak network, a cancelled one, and a call that lacks a
 * parameter. One update callback is registered at the start, and every later run reports its
 * result on it. The tests advance the main looper's virtual clock so that each timed measurement
 * can finish. Session.setNetwork is static state that every later run sees, so the weak setting is
 * put back in a finally block.
 */
package co.com.quasato.constatusplg;

import android.Manifest;
import android.os.Looper;

import com.opentok.android.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.Backend;
import co.go.talrerex.AppHost;
import co.go.talrerex.CordovaBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionStatusPLGTest {


    /**
     * Builds the single-object argument that startTest takes, with sessionId, token and apiKey;
     * only the sessionId changes between runs.
     */
    private static JSONArray test(String sessionId) throws Exception {
        return new JSONArray().put(new JSONObject().put("sessionId", sessionId).put("token", "T1==pre").put("apiKey", "4711"));
    }

    @Test
    public void theTestReportsTheNetworkAndCancelAndMissingValuesAnswer() throws Exception {
        Backend.start(new JSONObject());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AppHost host = new AppHost();
        // exec returns the callback id without waiting. Each later await on this id reads the next
        // answer from the same kept callback.
        String updates = host.bridge.exec("ConnectionStatusPLG", "registerUpdateCallback", new JSONArray());

        // a good network: after the 6 s of video figures the page hears "good"
        assertTrue(host.call("ConnectionStatusPLG", "startTest", test("pretest-1"), 5000).success);
        // Ten seconds of virtual looper time covers the six seconds of video figures, so the
        // status is already queued when await reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        CordovaBridge.Answer status = host.await(updates, 5000);
        assertNotNull(status);
        JSONObject good = (JSONObject) status.arg();
        assertEquals("good", good.getString("status"));
        assertEquals(1, good.getInt("effective"));
        assertTrue(good.getLong("videoBw") > 500_000);

        // a weak one is reported as not effective
        Session.setNetwork(100_000, 20_000, 0.2);
        try {
            assertTrue(host.call("ConnectionStatusPLG", "startTest", test("pretest-2"), 5000).success);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            JSONObject poor = (JSONObject) host.await(updates, 5000).arg();
            assertEquals("poor", poor.getString("status"));
            assertEquals(0, poor.getInt("effective"));
        } finally {
            Session.setNetwork(1_000_000, 40_000, 0);
        }

        // cancel reports 2 on the update callback
        assertTrue(host.call("ConnectionStatusPLG", "startTest", test("pretest-3"), 5000).success);
        // Cancel is sent with exec, which does not wait for an answer; the result that matters
        // arrives on the update callback instead.
        host.bridge.exec("ConnectionStatusPLG", "cancel", new JSONArray());
        assertEquals(2, ((Number) host.await(updates, 5000).arg()).intValue());
        // Twenty-five seconds of idle time is longer than a full run. An empty poll afterwards
        // shows that the cancelled run sent nothing late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        host.idle();
        assertTrue(host.bridge.poll().isEmpty());

        // a missing value is answered with the error
        CordovaBridge.Answer missing = host.call("ConnectionStatusPLG", "startTest",
                new JSONArray().put(new JSONObject().put("sessionId", "pretest-4").put("token", "T1==pre")), 5000);
        // This argument has no apiKey, so startTest fails with the error text instead of starting
        // a run.
        assertFalse(missing.success);
        assertEquals("Error: Faltan parametros", missing.arg());
        host.close();
    }
}

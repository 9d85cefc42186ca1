/*
 * Checks UtilPLG's two actions through the bridge. getUniqueId answers the host's fixed device id.
 * echo answers the version and logs an analytics select_content event, except for an empty
 * message, which fails with the ERROR status and logs nothing.
 */
package co.com.quasato.utilplg;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import co.go.talrerex.AppHost;
import co.go.talrerex.CordovaBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilPLGTest {

    @Test
    public void uniqueIdIsTheDeviceId() throws Exception {
        AppHost host = new AppHost();
        CordovaBridge.Answer id = host.call("UtilPLG", "getUniqueId", new JSONArray(), 3000);
        assertTrue(id.success);
        assertEquals(AppHost.DEVICE_ID, id.arg());
        host.close();
    }

    @Test
    public void echoAnswersTheVersionAndLogsTheEventButRefusesAnEmptyMessage() throws Exception {
        AppHost host = new AppHost();
        CordovaBridge.Answer version = host.call("UtilPLG", "echo", new JSONArray("[\"hola\"]"), 3000);
        assertTrue(version.success);
        assertEquals("1.0.0", version.arg());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("select_content")));

        // The log is cleared, so the later check sees only what the empty echo logged.
        ShadowLog.clear();
        CordovaBridge.Answer empty = host.call("UtilPLG", "echo", new JSONArray("[\"\"]"), 3000);
        assertFalse(empty.success);
        // The status is compared with the ordinal of Cordova's ERROR status, the form in which the
        // bridge answer carries it.
        assertEquals(PluginResult.Status.ERROR.ordinal(), empty.status);
        assertEquals("Empty message!", empty.arg());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
        host.close();
    }
}

/*
 * Asks the plugin for its configuration and checks that the returned JSON text has a database URL
 * under config and a TokBox key at top level. It then sends a session auth object and checks that
 * the library singleton took its user type as its role.
 */
package co.com.quasato.midoctorplg;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import backend.Backend;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.general.EnumRoleEmermedica;
import co.go.talrerex.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void theConfigurationAndTheSessionsUserType() throws Exception {
        Backend.start(new File("stubs/backend/sample.json"));
        AppHost host = new AppHost();
        JSONObject config = new JSONObject((String) host.call("MiDoctorPLG", "getIonicConfig", new JSONArray(), 5000).arg());
        assertTrue(config.getJSONObject("config").has("databaseURL"));
        assertTrue(config.has("apiKeyTokBox"));

        // the role the Vive onboarding reads for its pediatric title
        JSONArray args = new JSONArray().put(new JSONObject().put("USER_TYPE", "EMERMEDICA"));
        assertTrue(host.call("MiDoctorPLG", "configSessionAuth", args, 5000).success);
        assertEquals(EnumRoleEmermedica.EMERMEDICA, MiDoctor.getInstance().roleEmermedica);
        host.close();
    }
}

/*
 * Signs in through the plugin with a token that the backend data issues and checks the effects.
 * Keys are fetched and valid, the library singleton holds the user id, role and specialities, and
 * a device record carries an FCM token. It also checks that checkAuthentication follows sign-in
 * and sign-out, and that logout clears the keys, the stored Firebase token and the Firebase user.
 */
package co.com.quasato.midoctorplg;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import backend.Backend;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.chat.model.Roles;
import co.com.quasato.midoctorlibrary.classes.security.Crypto;
import co.go.talrerex.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * A null token sends an empty argument array. The answer is turned into text, so booleans
     * compare as "true" or "false" and a missing argument reads "null".
     */
    private static String call(AppHost host, String action, String token) throws Exception {
        JSONArray args = token == null ? new JSONArray() : new JSONArray().put(token);
        return String.valueOf(host.call("MiDoctorPLG", action, args, 10000).arg());
    }

    @Test
    public void anIssuedTokenSignsInWithKeysDeviceRoleAndSpecialities() throws Exception {
        Backend b = Backend.start(new File("stubs/backend/sample.json"));
        AppHost host = new AppHost();
        // An unknown token answers "false" without any key request, so keys are fetched only after
        // a token is accepted.
        assertEquals("false", call(host, "loginWithToken", "not-issued"));
        assertFalse(b.requests.contains("POST /security/getKeys"));

        assertEquals("true", call(host, "loginWithToken", "login-ana"));
        assertTrue(b.requests.contains("POST /security/getKeys"));
        // validateKeys is given the package name. It holds true after sign-in, and the logout test
        // expects it false afterwards.
        assertTrue(Crypto.validateKeys(host.main.get().getPackageName()));
        assertEquals("patient-ana", MiDoctor.getInstance().getUserID());
        assertEquals(Roles.USUARIO, MiDoctor.getInstance().getUserRol());
        assertEquals(2, MiDoctor.getInstance().getSpecialities().size());
        // the device registration goes out with the Firebase token of the install
        for (int i = 0; i < 500 && !b.section("devices").has(AppHost.DEVICE_ID); i++) {
            host.idle();
            Thread.sleep(10);
        }
        assertEquals("patient-ana", b.section("devices").getJSONObject(AppHost.DEVICE_ID).getString("uid"));
        // Only the fcm- prefix is checked, not the whole token value.
        assertTrue(b.section("devices").getJSONObject(AppHost.DEVICE_ID).getString("token").startsWith("fcm-"));
        host.close();
    }

    @Test
    public void checkAuthenticationFollowsLoginAndLogout() throws Exception {
        Backend.start(new File("stubs/backend/sample.json"));
        AppHost host = new AppHost();
        assertEquals("false", call(host, "checkAuthentication", null));
        assertEquals("true", call(host, "loginWithToken", "login-ana"));
        assertEquals("true", call(host, "checkAuthentication", null));
        call(host, "logout", null);
        assertEquals("false", call(host, "checkAuthentication", null));
        host.close();
    }

    @Test
    public void logoutClearsKeysAndTokenAndAnswersWithNobodySignedIn() throws Exception {
        Backend.start(new File("stubs/backend/sample.json"));
        AppHost host = new AppHost();
        // Logout with nobody signed in must still succeed.
        assertTrue(host.call("MiDoctorPLG", "logout", new JSONArray(), 5000).success);

        assertEquals("true", call(host, "loginWithToken", "login-ana"));
        String pkg = host.main.get().getPackageName();
        // The token is read from the app's PREFERENCES file, where sign-in must have left a
        // non-empty value.
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
        assertFalse(prefs.getString("FIREBASE_TOKEN", "").isEmpty());
        assertTrue(host.call("MiDoctorPLG", "logout", new JSONArray(), 5000).success);
        assertFalse(Crypto.validateKeys(pkg));
        // Expects an empty string rather than a removed key: with null as the default, a removed
        // key would read null and fail.
        assertEquals("", prefs.getString("FIREBASE_TOKEN", null));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        host.close();
    }
}

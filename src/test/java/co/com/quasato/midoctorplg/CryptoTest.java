/*
 * Round-trips data through the plugin's encryption actions. Asymmetric encryption uses the
 * signed-in user's keys, symmetric encryption uses the key stored for the user, and the no-auth
 * pair uses a key from the device public-key endpoint. Failed symmetric actions answer the string
 * "error" and failed no-auth ones answer "Error", and the tests check that exact wording. Each
 * test starts the backend afresh, so keys and the request log begin empty.
 */
package co.com.quasato.midoctorplg;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import backend.Backend;
import co.go.talrerex.AppHost;
import co.go.talrerex.CordovaBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    private static final String PLAIN = "SG9sYSwgZG9jdG9y"; // Base64 of "Hola, doctor"

    /**
     * Wraps the argument object as the single element of the bridge's argument array and waits up
     * to 10 s.
     */
    private static CordovaBridge.Answer call(AppHost host, String action, JSONObject arg) throws Exception {
        return host.call("MiDoctorPLG", action, new JSONArray().put(arg), 10000);
    }

    @Test
    public void asymmetricAndSymmetricRoundTripsWithTheUsersKeys() throws Exception {
        Backend.start(new File("stubs/backend/sample.json"));
        AppHost host = new AppHost();
        // The first two tests sign in first; the no-auth test does not.
        assertEquals("true", host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put("login-ana"), 10000).arg());

        String sealed = (String) call(host, "encryptDataAsymmetric", new JSONObject().put("data", "Hola")).arg();
        assertNotEquals("Hola", sealed);
        assertEquals("Hola", call(host, "decryptDataAsymmetric", new JSONObject().put("data", sealed)).arg());

        // The symmetric result is a JSON text. Parsed, the same object is passed back whole as the
        // decrypt argument.
        JSONObject enc = new JSONObject((String) call(host, "encryptDataSymmetric", new JSONObject().put("data", PLAIN)).arg());
        assertEquals(PLAIN, call(host, "decryptDataSymmetric", enc).arg());
        // enc.put changes enc itself, so the tag is replaced in the object that has just decrypted
        // correctly; the answer must then be a failure carrying "error".
        CordovaBridge.Answer wrong = call(host, "decryptDataSymmetric", enc.put("tag", "AAAAAAAAAAAAAAAAAAAAAA=="));
        assertFalse(wrong.success);
        assertEquals("error", wrong.arg());
        host.close();
    }

    @Test
    public void anUnreadableSymmetricKeyStillAnswersError() throws Exception {
        Backend.start(new File("stubs/backend/sample.json"));
        AppHost host = new AppHost();
        assertEquals("true", host.call("MiDoctorPLG", "loginWithToken", new JSONArray().put("login-ana"), 10000).arg());
        // The first host is closed before the stored key is overwritten. The new host does not
        // sign in again, so the app has to read the changed key on its own.
        host.close();
        // the key kept for the user no longer opens with the personal key; the app starts again
        FirebaseDatabase.getInstance().write("privateUsers/patients/patient-ana/symmetricKey", "AAAAAAAA");
        host = new AppHost();
        CordovaBridge.Answer answer = call(host, "encryptDataSymmetric", new JSONObject().put("data", PLAIN));
        // Checks that an answer arrived within the wait at all, before its value is compared.
        assertNotNull(answer);
        assertEquals("error", answer.arg());
        host.close();
    }

    @Test
    public void cipherNoAuthRoundTripsThroughTheDeviceKey() throws Exception {
        Backend b = Backend.start(new File("stubs/backend/sample.json"));
        AppHost host = new AppHost();
        JSONObject enc = new JSONObject((String) call(host, "cipherNoAuth", new JSONObject().put("data", PLAIN)).arg());
        // No sign-in here: the request log shows that the no-auth cipher fetched the public key
        // for this device's id.
        assertTrue(b.requests.contains("GET /security/publicKey/" + AppHost.DEVICE_ID));
        // A 2048-bit RSA block is 256 bytes, and Base64 turns that into 344 characters, hence the
        // lower bound of 300.
        assertTrue(enc.getString("encryptedKey").length() > 300); // RSA-2048, Base64
        // The cipher's output names are mapped to the decipher's argument names: encryptedData to
        // data, dataTag to tag, symmetricKey to key, and iv stays iv.
        JSONObject back = new JSONObject().put("data", enc.getString("encryptedData")).put("tag", enc.getString("dataTag"))
                .put("key", enc.getString("symmetricKey")).put("iv", enc.getString("iv"));
        assertEquals(PLAIN, call(host, "decipherNoAuth", back).arg());

        // A replaced tag, missing key fields and missing data each answer "Error" rather than
        // failing with an exception.
        assertEquals("Error", call(host, "decipherNoAuth", back.put("tag", "AAAAAAAAAAAAAAAAAAAAAA==")).arg());
        assertEquals("Error", call(host, "decipherNoAuth", new JSONObject().put("data", PLAIN)).arg());
        assertEquals("Error", call(host, "cipherNoAuth", new JSONObject()).arg());
        host.close();
    }
}

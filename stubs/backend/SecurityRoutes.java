/*
 * Backend stand-in (see Backend): sign-in data, the key exchange and the device registry. At start it
 * registers each user's login token with the Firebase Auth stand-in and writes what the real backend
 * keeps in Firebase: userAccess/{uid}/type, userSearch/{patients|doctors}/{uid} (with country/CODE) and
 * langs/{lang}/SPECIALITIES/{country}/ITEMS. The key exchange follows the format that
 * classes/security/DecryptKeys documents.
 */
package backend;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

final class SecurityRoutes {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The personal pair and the symmetric key {"iv","key"} of each user, and each device's pair. */
    static final Map<String, KeyPair> personalKeys = new HashMap<>();
    static final Map<String, JSONObject> symmetricKeys = new HashMap<>();
    static final Map<String, KeyPair> deviceKeys = new HashMap<>();

    private SecurityRoutes() {
    }

    static void register(final Backend b) throws Exception {
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        for (String uid : b.userIds()) {
            JSONObject user = b.user(uid);
            if (user.has("token")) FirebaseAuth.registerCustomToken(user.getString("token"), uid);
            db.write("userAccess/" + uid + "/type", user.optInt("type", 0));
            JSONObject profile = user.optJSONObject("profile") != null ? user.getJSONObject("profile") : new JSONObject();
            profile.put("country", new JSONObject().put("CODE", user.optString("country", "CO")));
            db.write("userSearch/" + b.branch(uid) + "/" + uid, profile);
        }
        // "specialities": {language: {country: [{CODE, NAME}]}}
        JSONObject specialities = b.section("specialities");
        for (Iterator<String> langs = specialities.keys(); langs.hasNext(); ) {
            String lang = langs.next();
            for (Iterator<String> it = specialities.getJSONObject(lang).keys(); it.hasNext(); ) {
                String country = it.next();
                db.write("langs/" + lang + "/SPECIALITIES/" + country + "/ITEMS", specialities.getJSONObject(lang).getJSONArray(country));
            }
        }

        b.route("POST", "/security/getKeys", call -> getKeys(b, call.user(), call.json().getString("publicKey")));
        b.route("GET", "/security/publicKey/", call -> new JSONObject()
                .put("publicKey", encode(deviceKeys(call.params.get(0)).getPublic().getEncoded())));
        b.route("POST", "/device/register", call -> {
            JSONObject device = call.json();
            b.section("devices").put(device.getString("deviceId"), device.put("uid", call.user()));
            return new JSONObject().put("status", true);
        });
    }

    /** The user's personal private key wrapped for the temporary public key (DecryptKeys). */
    private static JSONObject getKeys(Backend b, String uid, String temporaryPublicKey) throws Exception {
        KeyPair personal = personalKeys(b, uid);
        PublicKey tmp = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode(temporaryPublicKey)));
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey k = generator.generateKey();
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        byte[] sealed = aes(Cipher.ENCRYPT_MODE, k.getEncoded(), iv, personal.getPrivate().getEncoded());
        int split = sealed.length - 16;
        return new JSONObject()
                .put("key", encode(rsa(Cipher.ENCRYPT_MODE, tmp, k.getEncoded())))
                .put("iv", encode(iv))
                .put("privateKey", encode(java.util.Arrays.copyOf(sealed, split)))
                .put("tag", encode(java.util.Arrays.copyOfRange(sealed, split, sealed.length)))
                .put("publicKey", encode(personal.getPublic().getEncoded()));
    }

    /**
     * The user's personal pair, made on first use; with it the user's symmetric key, written to
     * privateUsers/{branch}/{uid}/symmetricKey encrypted to the personal public key.
     */
    static synchronized KeyPair personalKeys(Backend b, String uid) throws Exception {
        KeyPair pair = personalKeys.get(uid);
        if (pair == null) {
            pair = newPair();
            personalKeys.put(uid, pair);
        }
        FirebaseDatabase.getInstance().write("privateUsers/" + b.branch(uid) + "/" + uid + "/symmetricKey",
                encryptAsymmetric(symmetricKey(uid).toString(), pair.getPublic()));
        return pair;
    }

    /** The user's symmetric key {"iv","key"} (Base64). */
    static synchronized JSONObject symmetricKey(String uid) throws Exception {
        JSONObject keys = symmetricKeys.get(uid);
        if (keys == null) {
            keys = newSymmetricKey();
            symmetricKeys.put(uid, keys);
        }
        return keys;
    }

    static JSONObject newSymmetricKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        return new JSONObject().put("key", encode(generator.generateKey().getEncoded())).put("iv", encode(iv));
    }

    static synchronized KeyPair deviceKeys(String deviceId) throws Exception {
        KeyPair pair = deviceKeys.get(deviceId);
        if (pair == null) {
            pair = newPair();
            deviceKeys.put(deviceId, pair);
        }
        return pair;
    }

    private static KeyPair newPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** Crypto's asymmetric format: RSA OAEP (SHA-256, MGF1 SHA-256) of the UTF-8 text, Base64. */
    static String encryptAsymmetric(String text, PublicKey key) throws Exception {
        return encode(rsa(Cipher.ENCRYPT_MODE, key, text.getBytes(StandardCharsets.UTF_8)));
    }

    static String decryptAsymmetric(String data, java.security.PrivateKey key) throws Exception {
        return new String(rsa(Cipher.DECRYPT_MODE, key, decode(data)), StandardCharsets.UTF_8);
    }

    static byte[] rsa(int mode, java.security.Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(mode, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return cipher.doFinal(data);
    }

    /** AES-GCM with a 128-bit tag; encrypting gives the ciphertext with the tag at its end. */
    static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new javax.crypto.spec.SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher.doFinal(data);
    }

    /** Crypto.encryptDataSymmetric's shape with the given key {"iv","key"}: {"value","tag"}. */
    static JSONObject encryptSymmetric(JSONObject keys, byte[] plain) throws Exception {
        byte[] sealed = aes(Cipher.ENCRYPT_MODE, decode(keys.getString("key")), decode(keys.getString("iv")), plain);
        int split = sealed.length - 16;
        return new JSONObject().put("value", encode(java.util.Arrays.copyOf(sealed, split)))
                .put("tag", encode(java.util.Arrays.copyOfRange(sealed, split, sealed.length)));
    }

    static byte[] decryptSymmetric(JSONObject keys, String value, String tag) throws Exception {
        byte[] data = decode(value), t = decode(tag), sealed = new byte[data.length + t.length];
        System.arraycopy(data, 0, sealed, 0, data.length);
        System.arraycopy(t, 0, sealed, data.length, t.length);
        return aes(Cipher.DECRYPT_MODE, decode(keys.getString("key")), decode(keys.getString("iv")), sealed);
    }

    static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    static byte[] decode(String data) {
        return Base64.getDecoder().decode(data);
    }
}

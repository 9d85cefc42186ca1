package co.com.quasato.midoctorlibrary.classes.security;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unwraps the reply of POST {servicesHost}/security/getKeys and stores the user's personal key
 * pair under the alias (the package name), so that Crypto.validateKeys, getPersonalKey and
 * getPublicPersonalKey work afterwards.
 *
 * Request body: {"publicKey": Base64 X.509 DER of a temporary RSA-2048 public key (Crypto.generateTmpKeys)}
 *
 * Reply (every value standard Base64, no line breaks):
 * {
 *   "key":        RSA/ECB/OAEPPadding (OAEP SHA-256, MGF1 SHA-256, empty label) under the temporary
 *                 public key, of the 32 raw bytes of a fresh AES-256 key K,
 *   "iv":         12 random bytes, the AES-GCM iv,
 *   "privateKey": AES/GCM/NoPadding under K and iv, 128-bit tag, of the PKCS#8 DER of the user's
 *                 personal RSA private key, WITHOUT the tag (the ciphertext is as long as the DER),
 *   "tag":        the 16 bytes of the GCM authentication tag of "privateKey",
 *   "publicKey":  X.509 (SubjectPublicKeyInfo) DER of the user's personal RSA public key, in clear
 * }
 * The personal pair is RSA (2048 bits) and is the same pair on every call for the same user: the
 * server encrypts the user's symmetric key and the chat keys to its public half (Crypto asymmetric
 * format: OAEP SHA-256 of the UTF-8 text, Base64).
 */
public class DecryptKeys {

    private DecryptKeys() {
    }

    /**
     * Returns false when the public key does not belong to the unwrapped private key.
     */
    public static boolean decryptAndSaveKeys(JSONObject response, RSAPrivateKey tmpPrivateKey, String alias)
            throws JSONException, CryptoException {
        byte[] wrappedKey;
        byte[] wrappedPrivateKey;
        try {
            wrappedKey = Crypto.decodeStringToByte(response.getString("key"));
            wrappedPrivateKey = Crypto.decodeStringToByte(response.getString("privateKey"));
        } catch (IllegalArgumentException e) {
            throw new CryptoException(CryptoException.CryptoError.decryption, e);
        }
        SecretKey key = new SecretKeySpec(Crypto.rsa(Cipher.DECRYPT_MODE, tmpPrivateKey, wrappedKey), "AES");

        byte[] pkcs8 = Crypto.decryptDataSymmetric(wrappedPrivateKey, response.getString("tag"), response.getString("iv"), key);
        PrivateKey privateKey = Crypto.stringToPrivateKey(pkcs8);
        PublicKey publicKey = Crypto.stringToPublicKey(response.getString("publicKey"));

        if (!(privateKey instanceof RSAPrivateKey) || !(publicKey instanceof RSAPublicKey)
                || !((RSAPrivateKey) privateKey).getModulus().equals(((RSAPublicKey) publicKey).getModulus())) {
            return false;
        }
        Crypto.saveKeys(alias, privateKey, publicKey);
        return true;
    }
}

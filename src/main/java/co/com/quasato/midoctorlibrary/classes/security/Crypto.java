/*
 * Static-only toolkit, with a private constructor, covering Base64 conversion, AES-GCM on bytes,
 * Base64 strings and content URIs, RSA-OAEP with generated or stored keys, and storage of a
 * per-alias key pair. Data crosses the API as Base64 strings and works as bytes inside. Symmetric
 * encryption splits the cipher output into value and tag, and decryption joins them back so the
 * cipher can check the tag. Every checked failure becomes a CryptoException of a given kind.
 * Stored keys need MiDoctor's application context.
 */
package co.com.quasato.midoctorlibrary.classes.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import co.com.quasato.midoctorlibrary.api.MiDoctor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto of the library, with the platform's own providers (javax.crypto).
 * - Every key, iv, tag and ciphertext travels as standard Base64 (no line breaks).
 * - Asymmetric: RSA 2048, "RSA/ECB/OAEPPadding" with SHA-256 and MGF1 SHA-256. Public keys are
 *   X.509 (SubjectPublicKeyInfo) DER, private keys PKCS#8 DER. Strings are encrypted as UTF-8.
 * - Symmetric: AES-256-GCM, 12-byte iv, 128-bit tag. The tag travels apart from the ciphertext:
 *   "value" is the ciphertext without tag, "tag" the 16 tag bytes.
 * - The user's personal key pair is kept per alias (the package name) in the app's private
 *   SharedPreferences "mdl_security_keys": "alias.private" (PKCS#8) and "alias.public" (X.509).
 *   The application context is the one MiDoctor was started with.
 */
public class Crypto {

    private static final String KEYS_PREFERENCES = "mdl_security_keys";
    private static final String PRIVATE_SUFFIX = ".private";
    private static final String PUBLIC_SUFFIX = ".public";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/OAEPPadding";
    /**
     * Passed explicitly at every init so both digests are SHA-256. The transformation name alone
     * leaves the OAEP and MGF1 digests to the provider's defaults, which the other side may not
     * share.
     */
    private static final OAEPParameterSpec OAEP_SPEC = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
    private static final String AES_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int RSA_KEY_SIZE = 2048;
    private static final int AES_KEY_SIZE = 256;
    /**
     * GCM nonce length in bytes, that is 96 bits.
     */
    private static final int IV_SIZE = 12;
    /**
     * Tag length in bytes; GCMParameterSpec expects bits, hence TAG_SIZE * 8 = 128.
     */
    private static final int TAG_SIZE = 16;

    private Crypto() {
    }

    /* Base64 */

    public static byte[] decodeStringToByte(String data) {
        // Base64.DEFAULT decoding tolerates line breaks, so wrapped input still decodes. Malformed
        // input throws IllegalArgumentException, which the methods below map to CryptoException.
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static String encodeByteToString(byte[] data) {
        // NO_WRAP keeps the output on one line, so it can sit inside JSON or preferences.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /* Symmetric */

    public static SecretKey stringToSecretKey(String key) {
        // Not wrapped in a try, so bad Base64 surfaces here as an unchecked
        // IllegalArgumentException.
        byte[] decoded = decodeStringToByte(key);
        // Key strength follows the decoded length: 32 bytes give AES-256 and 16 give AES-128.
        // Other sizes are accepted here and only rejected at cipher init, as an encryption or
        // decryption error.
        return new SecretKeySpec(decoded, 0, decoded.length, "AES");
    }

    /**
     * A fresh AES key and iv: "key" and "iv", Base64.
     */
    public static Dictionary<String, String> generateSymmetricKey() throws CryptoException {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(AES_KEY_SIZE);
            byte[] iv = new byte[IV_SIZE];
            // The iv is random and separate from the key; both must be handed back to encrypt and
            // decrypt.
            new SecureRandom().nextBytes(iv);
            Dictionary<String, String> result = new Hashtable<>();
            // 32 raw key bytes become 44 Base64 characters, and the 12-byte iv becomes 16.
            result.put("key", encodeByteToString(generator.generateKey().getEncoded()));
            result.put("iv", encodeByteToString(iv));
            return result;
        } catch (GeneralSecurityException e) {
            throw new CryptoException(CryptoException.CryptoError.keyGeneration, e);
        }
    }

    /**
     * AES-GCM: "value" is the Base64 ciphertext, "tag" the Base64 authentication tag.
     */
    public static Dictionary<String, String> encryptDataSymmetric(byte[] data, SecretKey key, String iv) throws CryptoException {
        // Any null argument, including data alone, is reported as undefinedKey.
        if (data == null || key == null || iv == null) {
            throw new CryptoException(CryptoException.CryptoError.undefinedKey);
        }
        byte[] sealed;
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            // IllegalArgumentException from decoding a malformed iv is caught below together with
            // cipher errors.
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_SIZE * 8, decodeStringToByte(iv)));
            sealed = cipher.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoException(CryptoException.CryptoError.encryption, e);
        }
        Dictionary<String, String> result = new Hashtable<>();
        // GCM output is ciphertext followed by the 16-byte tag. For example, 20 plaintext bytes
        // give 36 sealed bytes, split into 20 for value and 16 for tag.
        result.put("value", encodeByteToString(Arrays.copyOfRange(sealed, 0, sealed.length - TAG_SIZE)));
        result.put("tag", encodeByteToString(Arrays.copyOfRange(sealed, sealed.length - TAG_SIZE, sealed.length)));
        return result;
    }

    /**
     * Parameter order differs from decryptSymmetric: here the tag comes before the iv, and the key
     * comes last.
     */
    public static byte[] decryptDataSymmetric(byte[] data, String tag, String iv, SecretKey key) throws CryptoException {
        if (data == null || tag == null || key == null || iv == null) {
            throw new CryptoException(CryptoException.CryptoError.undefinedKey);
        }
        try {
            byte[] tagBytes = decodeStringToByte(tag);
            // Rebuilds ciphertext followed by tag, the layout doFinal expects. A wrong tag, key,
            // iv or altered data makes doFinal throw AEADBadTagException, reported as decryption.
            byte[] sealed = new byte[data.length + tagBytes.length];
            System.arraycopy(data, 0, sealed, 0, data.length);
            System.arraycopy(tagBytes, 0, sealed, data.length, tagBytes.length);
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_SIZE * 8, decodeStringToByte(iv)));
            return cipher.doFinal(sealed);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoException(CryptoException.CryptoError.decryption, e);
        }
    }

    /**
     * Decrypts Base64 data with its tag and returns the plaintext as Base64.
     */
    public static String decryptSymmetric(String data, String tag, SecretKey key, String iv) throws CryptoException {
        // Null data is reported as decryption here, whereas the byte variant reports null inputs
        // as undefinedKey.
        if (data == null) {
            throw new CryptoException(CryptoException.CryptoError.decryption);
        }
        try {
            // This catch covers malformed Base64 in data; tag and iv decoding errors are already
            // mapped inside decryptDataSymmetric.
            return encodeByteToString(decryptDataSymmetric(decodeStringToByte(data), tag, iv, key));
        } catch (IllegalArgumentException e) {
            throw new CryptoException(CryptoException.CryptoError.decryption, e);
        }
    }

    /**
     * Encrypts the content behind uri (read through the ContentResolver): "value" and "tag".
     */
    public static Dictionary<String, String> encryptFileSymmetric(Uri uri, SecretKey key, String iv, Context context) throws CryptoException {
        byte[] data;
        // try-with-resources closes the stream on every path. openInputStream can return null,
        // which is treated as a file error.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new CryptoException(CryptoException.CryptoError.file);
            }
            // The whole content is held in memory before encryption, so its size is bounded by the
            // heap.
            data = FileHelper.readAll(in);
        } catch (IOException | SecurityException e) {
            throw new CryptoException(CryptoException.CryptoError.file, e);
        }
        return encryptDataSymmetric(data, key, iv);
    }

    /**
     * Decrypts data into folder/name+suffix and returns that file's absolute path.
     */
    public static String decryptFileSymmetric(String name, byte[] data, String suffix, String tag, String iv,
                                              SecretKey key, String folder) throws CryptoException {
        // Decryption runs before any directory or file is touched, so a failed tag check leaves
        // nothing on disk.
        byte[] plain = decryptDataSymmetric(data, tag, iv, key);
        File dir = new File(folder);
        // mkdirs also creates missing parents. A folder that neither exists nor can be created is
        // a file error.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new CryptoException(CryptoException.CryptoError.file);
        }
        File file = new File(dir, name + suffix);
        // FileOutputStream overwrites an existing file of the same name.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(plain);
        } catch (IOException e) {
            throw new CryptoException(CryptoException.CryptoError.file, e);
        }
        return file.getAbsolutePath();
    }

    /* Asymmetric */

    public static KeyPair generateTmpKeys() throws CryptoException {
        // A fresh RSA pair held only in memory; unlike the alias pair, nothing is stored.
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(RSA_KEY_SIZE);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new CryptoException(CryptoException.CryptoError.keyGeneration, e);
        }
    }

    /**
     * The public half of keyPair, Base64 X.509.
     */
    public static String getPublicKey(KeyPair keyPair) throws CryptoException {
        if (keyPair == null || keyPair.getPublic() == null) {
            throw new CryptoException(CryptoException.CryptoError.undefinedKey);
        }
        return encodeByteToString(keyPair.getPublic().getEncoded());
    }

    public static PublicKey stringToPublicKey(String key) throws CryptoException {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodeStringToByte(key)));
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            throw new CryptoException(CryptoException.CryptoError.undefinedKey, e);
        }
    }

    /**
     * Package-private, and it takes raw PKCS#8 bytes, not Base64.
     */
    static PrivateKey stringToPrivateKey(byte[] pkcs8) throws CryptoException {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoException(CryptoException.CryptoError.undefinedKey, e);
        }
    }

    /**
     * RSA-OAEP of the UTF-8 bytes of data; returns Base64.
     */
    public static String encryptAsymmetric(String data, PublicKey key) throws CryptoException {
        if (data == null || key == null) {
            throw new CryptoException(CryptoException.CryptoError.undefinedKey);
        }
        // A 2048-bit key with SHA-256 OAEP takes at most 256 - 2*32 - 2 = 190 bytes. Longer UTF-8
        // input fails in doFinal and becomes encryption.
        return encodeByteToString(rsa(Cipher.ENCRYPT_MODE, key, data.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * RSA-OAEP of Base64 data; returns the plaintext as a UTF-8 string.
     */
    public static String decryptAsymmetric(String data, PrivateKey key) throws CryptoException {
        if (data == null || key == null) {
            throw new CryptoException(CryptoException.CryptoError.undefinedKey);
        }
        byte[] cipherBytes;
        try {
            cipherBytes = decodeStringToByte(data);
        } catch (IllegalArgumentException e) {
            throw new CryptoException(CryptoException.CryptoError.decryption, e);
        }
        // Bytes that are not valid UTF-8 are replaced by the String constructor, not rejected.
        return new String(rsa(Cipher.DECRYPT_MODE, key, cipherBytes), StandardCharsets.UTF_8);
    }

    static byte[] rsa(int mode, java.security.Key key, byte[] data) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(mode, key, OAEP_SPEC);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // The error kind follows the mode: ENCRYPT_MODE gives encryption, and any other mode
            // gives decryption.
            throw new CryptoException(mode == Cipher.ENCRYPT_MODE
                    ? CryptoException.CryptoError.encryption : CryptoException.CryptoError.decryption, e);
        }
    }

    /* Personal key pair, kept per alias */

    static void saveKeys(String alias, PrivateKey privateKey, PublicKey publicKey) throws CryptoException {
        // Both halves go through one editor and a synchronous commit, whose false result is
        // reported as keyStorage.
        boolean saved = getKeyPreferences().edit()
                .putString(alias + PRIVATE_SUFFIX, encodeByteToString(privateKey.getEncoded()))
                .putString(alias + PUBLIC_SUFFIX, encodeByteToString(publicKey.getEncoded()))
                .commit();
        if (!saved) {
            throw new CryptoException(CryptoException.CryptoError.keyStorage);
        }
    }

    public static PrivateKey getPersonalKey(String alias) throws CryptoException {
        String stored = getKeyPreferences().getString(alias + PRIVATE_SUFFIX, null);
        // No stored entry means no pair exists for this alias.
        if (stored == null) {
            throw new CryptoException(CryptoException.CryptoError.undefinedKey);
        }
        // The private half is decoded here because stringToPrivateKey takes bytes. The public half
        // is passed as Base64 below, since stringToPublicKey decodes it itself.
        return stringToPrivateKey(decodeStringToByte(stored));
    }

    public static PublicKey getPublicPersonalKey(String alias) throws CryptoException {
        String stored = getKeyPreferences().getString(alias + PUBLIC_SUFFIX, null);
        if (stored == null) {
            throw new CryptoException(CryptoException.CryptoError.undefinedKey);
        }
        return stringToPublicKey(stored);
    }

    /**
     * True when a personal key pair is stored for alias and both halves belong together.
     */
    public static boolean validateKeys(String alias) throws CryptoException {
        SharedPreferences preferences = getKeyPreferences();
        // Checked first so that a missing half returns false instead of throwing undefinedKey.
        // Stored data that cannot be parsed still throws.
        if (!preferences.contains(alias + PRIVATE_SUFFIX) || !preferences.contains(alias + PUBLIC_SUFFIX)) {
            return false;
        }
        PrivateKey privateKey = getPersonalKey(alias);
        PublicKey publicKey = getPublicPersonalKey(alias);
        // The halves belong together when their RSA moduli are equal. Halves taken from two
        // different generated pairs have different moduli and give false.
        return privateKey instanceof RSAPrivateKey && publicKey instanceof RSAPublicKey
                && ((RSAPrivateKey) privateKey).getModulus().equals(((RSAPublicKey) publicKey).getModulus());
    }

    public static void deleteKeys(String alias) throws CryptoException {
        // Removing keys that are absent is not an error; only a failed commit throws.
        boolean deleted = getKeyPreferences().edit()
                .remove(alias + PRIVATE_SUFFIX)
                .remove(alias + PUBLIC_SUFFIX)
                .commit();
        if (!deleted) {
            throw new CryptoException(CryptoException.CryptoError.keyStorage);
        }
    }

    private static SharedPreferences getKeyPreferences() throws CryptoException {
        Context context = MiDoctor.getApplicationContext();
        // A null context, reported as keyStorage, makes every stored-key method fail before it
        // reads or writes anything.
        if (context == null) {
            throw new CryptoException(CryptoException.CryptoError.keyStorage);
        }
        return context.getSharedPreferences(KEYS_PREFERENCES, Context.MODE_PRIVATE);
    }
}

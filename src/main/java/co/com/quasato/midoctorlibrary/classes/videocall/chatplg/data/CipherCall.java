/*
 * Holds the symmetric AES key and IV for one call and wraps the Crypto helpers for chat messages,
 * images and files. Encrypting returns a JSON object with the ciphertext under "value", the tag
 * under "key" and, for media, a "type". Decrypting reads those same fields back. Encrypted media
 * is read from, and plain results written to, a "tmpCall" folder in the app's external files
 * directory. setKey must run before any other call, because every operation first runs validateKey
 * and throws a CryptoException while the key or IV is missing.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.chatplg.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import co.com.quasato.midoctorlibrary.classes.security.Crypto;
import co.com.quasato.midoctorlibrary.classes.security.CryptoException;
import co.com.quasato.midoctorlibrary.classes.security.FileHelper;

import java.io.File;
import java.util.Dictionary;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class CipherCall {
    private SecretKey key;
    private String iv;
    private Context mContext;
    private String FOLDER;

    public CipherCall(Context context) {
        mContext = context;
        // All media decryption shares this folder. decryptImage and decryptFile expect the
        // encrypted file to be stored there already under the name they receive.
        FOLDER = new File(mContext.getExternalFilesDir(null), "tmpCall").getAbsolutePath();
    }

    public void setKey(String newKey, String newIv) {
        iv = newIv;
        // The key arrives as an encoded string and is turned into raw bytes. The IV stays a string
        // and is passed to Crypto as it is.
        byte[] decodedKey = Crypto.decodeStringToByte(newKey);
        key = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
    }

    public void validateKey() throws CryptoException {
        if (this.key == null || this.iv == null || this.iv.equals("")) {
            throw new CryptoException(CryptoException.CryptoError.undefinedKey);
        }
    }

    public JSONObject encryptMessage(String args) throws CryptoException, JSONException {
        validateKey();
        Dictionary<String, String> encryptedDataArray = Crypto.encryptDataSymmetric(args.getBytes(), key, iv);
        JSONObject result = new JSONObject();
        result.put("value", encryptedDataArray.get("value"));
        // The tag is stored under "key". decryptMessage and the media decrypt methods read it back
        // from that field, so both sides must use the same names.
        result.put("key", encryptedDataArray.get("tag"));
        return result;
    }

    public JSONObject encryptImg(byte[] args, String type) throws CryptoException, JSONException {
        validateKey();
        Dictionary<String, String> encryptedDataArray = Crypto.encryptDataSymmetric(args, key, iv);
        JSONObject result = new JSONObject();
        result.put("value", encryptedDataArray.get("value"));
        result.put("key", encryptedDataArray.get("tag"));
        result.put("type", type);
        return result;
    }

    public JSONObject encryptFile(Uri path, String type) throws CryptoException, JSONException {
        validateKey();
        Dictionary<String, String> encryptedDataArray = Crypto.encryptFileSymmetric(path, key, iv, mContext);
        JSONObject result = new JSONObject();
        result.put("value", encryptedDataArray.get("value"));
        result.put("key", encryptedDataArray.get("tag"));
        result.put("type", type);
        return result;
    }

    public String decryptMessage(Map<String, String> data) throws CryptoException {
        validateKey();
        String value = data.get("value");
        String tag = data.get("key");
        // Only the ciphertext is decoded to bytes here. The tag goes on as a string, along with
        // the IV.
        byte[] decryptDataSymmetric = Crypto.decryptDataSymmetric(Crypto.decodeStringToByte(value), tag, iv, key);
        return new String(decryptDataSymmetric);
    }

    public String decryptImage(Map<String, String> data, String name) throws CryptoException {
        validateKey();
        // Reads the encrypted bytes from FOLDER under the given name, decrypts them and decodes
        // them as a bitmap. It then saves the bitmap through FileHelper under the same name and
        // folder and returns the helper's result.
        byte[] decryptDataSymmetric = Crypto.decryptDataSymmetric(FileHelper.getFile(name, FOLDER), data.get("key"), iv, key);
        Bitmap bmp = BitmapFactory.decodeByteArray(decryptDataSymmetric, 0, decryptDataSymmetric.length);
        return FileHelper.saveImgToInternalStorage(bmp, name, FOLDER);
    }

    public String decryptFile(Map<String, String> data, String name) throws CryptoException{
        validateKey();
        // Passes ".pdf" as the output extension, so every decrypted file is written as a PDF in
        // FOLDER.
        return Crypto.decryptFileSymmetric(name, FileHelper.getFile(name, FOLDER),".pdf", data.get("key"), iv, key, FOLDER);
    }
}

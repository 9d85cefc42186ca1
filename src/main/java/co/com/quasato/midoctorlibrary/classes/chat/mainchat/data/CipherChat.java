/*
 * Holds a shared symmetric key and IV to turn outgoing chat payloads into JSON objects and to
 * decrypt incoming ones. setKey must run before any encrypt or decrypt call, because each of those
 * calls validateKey first and throws undefinedKey until both values are set. Encryption picks a
 * path from a numeric type and always writes "value" and "key" entries, plus a MIME "type" for
 * media. Media decryption reads ciphertext files from the tmpChat folder and writes the plaintext
 * results back into that same folder.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import co.com.quasato.midoctorlibrary.classes.security.Crypto;
import co.com.quasato.midoctorlibrary.classes.security.CryptoException;
import co.com.quasato.midoctorlibrary.classes.security.FileHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Dictionary;
import java.util.Map;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class CipherChat {
    private Context mContext;
    private SecretKey secretKey;
    private String iv;
    private String FOLDER;

    public CipherChat(Context context){
        this.mContext = context;
        // Computed once per instance; every file read and write below uses this folder.
        this.FOLDER = new File(mContext.getExternalFilesDir(null), "tmpChat").getAbsolutePath();
    }


    public  void setKey(String symKey, String iv){
        this.iv = iv;
        // The IV stays a string and is passed unchanged to every Crypto call.
        secretKey = Crypto.stringToSecretKey(symKey);
    }
    public  void validateKey() throws CryptoException {
        // An empty IV string counts as undefined, just like a null one.
        if(secretKey == null || iv == null || iv.equals("")){
            throw new CryptoException(CryptoException.CryptoError.undefinedKey);
        }
    }



    // type: 1 text, 2 image, 3 PDF file, 4 audio; anything else is treated as text
    public JSONObject encryptMessage(byte[] message, int type) throws CryptoException, JSONException { //NOSONAR

        // For example, type 3 treats the bytes as a URI string and encrypts it as application/pdf.
        // Types such as 0 or 5 fall through to the text path.
        if(type == 1){
            return encryptMessage(message);
        }
        else if(type == 2){
            return encryptImg(message, "image/jpeg");
        }
        else if(type == 3){
            return encryptFile(message, "application/pdf");
        }
        else if(type == 4){
            return encryptAudio(message, "audio/flac");
        }
        else{
            return encryptMessage(message);
        }
    }


    private JSONObject encryptAudio(byte[] message, String type) throws CryptoException, JSONException { //NOSONAR

        validateKey();
        // The "tag" entry from Crypto is stored under the JSON "key" entry. Decryption reads "key"
        // back and passes it in as that tag.
        Dictionary<String, String> dic =   Crypto.encryptDataSymmetric(message, this.secretKey, this.iv);

        JSONObject json = new JSONObject();
        json.put("value", dic.get("value"));
        json.put("key", dic.get("tag"));
        json.put("type", type);
        return json;
    }
    private JSONObject encryptMessage(byte[] message) throws CryptoException, JSONException {

        validateKey();
        Dictionary<String, String> dic =   Crypto.encryptDataSymmetric(message, this.secretKey, this.iv);

        JSONObject json = new JSONObject();
        json.put("value", dic.get("value"));
        json.put("key", dic.get("tag"));
        // Text messages carry no "type" entry, unlike the media variants.
        return json;


    }
    public JSONObject encryptImg(byte[] dataByte, String type) throws CryptoException, JSONException {

        validateKey();
        Dictionary<String, String> dic =   Crypto.encryptDataSymmetric(dataByte, this.secretKey, this.iv);

        JSONObject json = new JSONObject();
        json.put("value", dic.get("value"));
        json.put("key", dic.get("tag"));
        json.put("type", type);
        return json;
    }
    public JSONObject encryptFile(byte[] message, String type) throws CryptoException, JSONException {
        validateKey();
        // The bytes are decoded with the platform default charset into a URI string. Crypto then
        // reads the file content through the context.
        String uri = new String(message);
        Dictionary<String, String> dic =   Crypto.encryptFileSymmetric(Uri.parse(uri), this.secretKey, this.iv, this.mContext);

        JSONObject json = new JSONObject();
        json.put("value", dic.get("value"));
        json.put("key", dic.get("tag"));
        json.put("type", type);
        return json;
    }


      /* Decrypt

     */
    //Last Message
    public String decryptLastMessageList(String message, String keyP) throws CryptoException{
         // This uses the personal key derived from keyP instead of the shared key, so it does not
         // depend on setKey.
         return Crypto.decryptAsymmetric(message, Crypto.getPersonalKey(keyP));
    }

    public String decryptMessage( Map<String,String> data) throws CryptoException{
        validateKey();
        String value = data.get("value");
        String key  = data.get("key");
        // "value" holds an encoded string that is turned into bytes before decryption. The
        // plaintext is then read as UTF-8.
        byte[] stringBytes = Crypto.decryptDataSymmetric(Crypto.decodeStringToByte(value), key, iv, this.secretKey);
         return new String(stringBytes, StandardCharsets.UTF_8);

    }

    public String decryptImage(Map<String, String> data, String fileName) throws CryptoException{
        validateKey();
        // fileName names the ciphertext file already stored in FOLDER. The decoded bitmap is saved
        // back under that same name.
        byte[] arr = FileHelper.getFile(fileName, FOLDER);
        byte[] decryptData = Crypto.decryptDataSymmetric(arr, data.get("key"), this.iv, this.secretKey);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decryptData, 0  , decryptData.length);
        return FileHelper.saveImgToInternalStorage(bitmap, fileName, this.FOLDER);
    }

    public String decryptFile( Map<String,String> data, String fileName, int type) throws CryptoException{
        validateKey();
        byte[] arr = FileHelper.getFile(fileName, FOLDER);
        // Only type 4 gets .flac; every other type, including 3, gets .pdf.
        String suffix = ".pdf";
        if(type == 4){
            suffix = ".flac";
        }
        String path = Crypto.decryptFileSymmetric(fileName, arr, suffix, data.get("key"), this.iv, this.secretKey, FOLDER);
        path = this.renameFile(path,FOLDER, fileName, suffix);
        return  path;
    }



    private String renameFile(String oldPath, String folder, String name, String suffix){
        File before = new File(oldPath);
        File dest = new File(folder, name + suffix);

        // When a file with the final name already exists, no rename happens, and the path of the
        // existing file is returned.
        if (!dest.exists()) {
            before.renameTo(dest);
        }
        return dest.getAbsolutePath();


    }



}

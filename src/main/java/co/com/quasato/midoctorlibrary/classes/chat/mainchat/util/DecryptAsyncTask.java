/*
 * Runs a CipherChat decryption off the main thread and delivers the result back on the main thread
 * through OnDecryptListener. The task carries the encrypted map, the file name and the type code.
 * doInBackground chooses image or file decryption, and onPostExecute passes the resulting path
 * with the same file name and type, so the listener can match the result to its message.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.util;

import android.content.Context;
import android.os.AsyncTask;

import co.com.quasato.midoctorlibrary.classes.chat.mainchat.data.CipherChat;
import co.com.quasato.midoctorlibrary.classes.security.CryptoException;

import java.util.Map;

public class DecryptAsyncTask extends AsyncTask<Void, Void, String> {
    private Map<String, String> message;
    private String filename;
    private int type;
    private CipherChat cipherChat;
    private Context context;
    private OnDecryptListener listener;

    public DecryptAsyncTask(Map<String, String> message, String filename, int type, CipherChat cipherChat, Context context, OnDecryptListener listener) {
        this.message = message;
        this.filename = filename;
        this.type = type;
        this.cipherChat = cipherChat;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        String path = null;
        try {
            // Only type code 2 goes to decryptImage; every other code goes to decryptFile, which
            // also receives the type.
            if (type == 2) {
                path = cipherChat.decryptImage(message, filename);
            } else {
                path = cipherChat.decryptFile(message, filename, type);
            }
        } catch (CryptoException e) {
            // path stays null; the listener receives null on failure
        }
        return path;
    }

    @Override
    protected void onPostExecute(String path) {
        // Runs on the main thread; the listener receives a null path when a CryptoException was
        // caught.
        listener.decryptFinish(path, filename, type);
        super.onPostExecute(path);
    }

}

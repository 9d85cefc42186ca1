/*
 * Receives a decryption result path, null on failure, with its file name and type.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.util;

public interface OnDecryptListener {

    void decryptFinish(String str,String filename, int type);
}

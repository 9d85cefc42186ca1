/*
 * Holds one chat message as stored in the Firebase database: a received flag, a message map, a
 * type, a send time in milliseconds, plus a key and the decrypted text, which are set after
 * construction. Unknown stored fields are skipped when reading, and toMap returns the subset of
 * fields meant for writing.
 */
package co.com.quasato.midoctorlibrary.classes.videocall.chatplg.data.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class ChatInfo extends BasePojo {
    /**
     * Indica si es un mensaje que fue leido por el receptor
     */
    private Integer received;
    /**
     * Mensaje enviado
     */
    private Map<String, String> message;
    /**
     * Tipo del mensaje
     */
    private Integer type;
    /**
     * Identificador del chat
     */
    private String key;
    /**
     * Mensaje descifrado
     */
    private String decryptMessage = "";
    /**
     * Fecha y hora de envio en milisegundos
     */
    private Long timestamp;

    public ChatInfo() {
    }

    /**
     * Stamps timestamp with the current epoch milliseconds; key keeps its null default and
     * decryptMessage its empty string.
     */
    public ChatInfo(Integer received, Map<String, String> message, Integer type) {
        this.received = received;
        this.message = message;
        this.type = type;
        this.timestamp = System.currentTimeMillis();
    }

    public Integer getReceived() {
        return received;
    }

    public Map<String, String> getMessage() {
        return message;
    }

    public Integer getType() {
        return type;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDecryptMessage() {
        return decryptMessage;
    }

    public void setDecryptMessage(String decryptMessage) {
        this.decryptMessage = decryptMessage;
    }

    @Override
    public String toString() {
        // A null received prints as "null" rather than failing the %d format.
        return String.format("ChatInfo: Received = %d, Message = %s, Type = %s", received, message, type);
    }

    /**
     * Exclude keeps toMap from being read as a stored property; the map holds four fields, leaving
     * out key, decryptMessage and estado.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> hmap = new HashMap<>();
        hmap.put("received", received);
        hmap.put("message", message);
        hmap.put("type", type);
        hmap.put("timestamp", timestamp);

        return hmap;
    }
}

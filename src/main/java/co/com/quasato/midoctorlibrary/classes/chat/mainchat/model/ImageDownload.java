/*
 * Plain mutable holder with no validation. Each setter stores its argument as given, so fields
 * stay null (or type 0) until set. The message map is kept by reference, so later changes by the
 * caller show through getMessage().
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.model;

import java.util.Map;

/**
 * One queued attachment download: the encrypted message map ("value" = URL, "key" = tag), the
 * file name it is saved under (the message id) and the message type (2 image, 3 pdf, 4 voice).
 */
public class ImageDownload {
    private Map<String, String> message;
    private String filename;
    /**
     * Stays 0 until setType is called, and 0 matches none of the listed message types.
     */
    private int type;

    public ImageDownload() {
    }

    public Map<String, String> getMessage() {
        return message;
    }

    public void setMessage(Map<String, String> message) {
        this.message = message;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}

/*
 * Holds one conversation's result, built either from an error code or from a message list; neither
 * constructor sets the session ID.
 */
package co.com.quasato.midoctorlibrary.classes.chat.etriage.model;

import java.util.List;

public class Conversation {
    public String sessionID;
    public String errorCode;
    public List<Message> messages;

    public Conversation(String errorCode) {
        this.errorCode = errorCode;
    }

    public Conversation(List<Message> messages) {
        this.messages = messages;
    }
}

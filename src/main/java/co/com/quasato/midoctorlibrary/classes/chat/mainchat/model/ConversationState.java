/*
 * Plain holder pairing a conversation id with a numeric state code, set and read through setters
 * and getters only.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.model;

public class ConversationState {
    private String idConversation;
    private int state;
    public String getIdConversation() {
        return idConversation;
    }
    public void setIdConversation(String idConversation) {
        this.idConversation = idConversation;
    }
    public int getState() {
        return state;
    }
    public void setState(int state) {
        this.state = state;
    }

}

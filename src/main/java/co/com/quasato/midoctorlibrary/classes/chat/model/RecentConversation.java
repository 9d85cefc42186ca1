/*
 * Builds a recent-conversation summary for one contact from a Firebase snapshot node. It holds the
 * unread count, the last message with its type and time, a typing flag and whether the contact is
 * a doctor or a patient. Every read sits in one try block, so a missing or mistyped field ends
 * construction with NoSuchFieldException and no partial object reaches the caller. The message
 * type must be assigned before the last message is read, because voice messages keep their content
 * under a nested noteUrl key.
 */
package co.com.quasato.midoctorlibrary.classes.chat.model;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;

import java.util.Date;

public class RecentConversation {
    private String idUserContact;
    private String lastConversationId;
    private String lastMessage;
    private Date lastMessageDate;
    /**
     * Set through toAssignTypeMessage during construction.
     */
    private Types lastMessageType;
    private Boolean typing;
    private int unreadMessages;
    private Contact.Types typeUser;

    public enum Types {TEXT,IMAGE,PDF,VOICE}
    /**
     * Absent unreadMessages, lastMessageType, lastMessageDate, typing or typeUser read as null,
     * and unboxing them fails inside the try, which turns into NoSuchFieldException. lastMessage
     * and lastConversationId may end up null without failing.
     */
    public RecentConversation(DataSnapshot children, String idUserContact) throws NoSuchFieldException {

        this.idUserContact = idUserContact;
        try {
            this.unreadMessages = children.child("unreadMessages").getValue(Integer.class);
            int type = children.child("lastMessageType").getValue(Integer.class);

            Log.d("ContactList", "RecentConversation: type:::: " + type);
            // Codes 1 to 4 map to TEXT, IMAGE, PDF and VOICE. Any other integer, such as 0, is
            // treated as TEXT.
            switch (type) {
                case 1:
                    toAssignTypeMessage(RecentConversation.Types.TEXT);
                    break;
                case 2:
                    toAssignTypeMessage(RecentConversation.Types.IMAGE);
                    break;
                case 3:
                    toAssignTypeMessage(RecentConversation.Types.PDF);
                    break;
                case 4:
                    toAssignTypeMessage(RecentConversation.Types.VOICE);
                    break;
                default:
                    toAssignTypeMessage(RecentConversation.Types.TEXT);
                    break;
            }
            // For voice entries lastMessage holds an object, so the note URL is read from its
            // noteUrl child instead of a plain string.
            if(getLastMessageType() == RecentConversation.Types.VOICE) {
                this.lastMessage = children.child("lastMessage").child("noteUrl").getValue(String.class);
            } else {
                this.lastMessage = children.child("lastMessage").getValue(String.class);
            }
            // lastMessageDate is stored as epoch milliseconds, the unit Date(long) expects.
            this.lastMessageDate = new Date(children.child("lastMessageDate").getValue(Long.class));
            this.lastConversationId = children.child("lastConversationId").getValue(String.class);
            long typingTemp = children.child("typing").getValue(Long.class);
            // Only 1 means typing; 0 or any other number means not typing.
            if(typingTemp == 1){
                typing = true;
            }
            else{
                typing = false;
            }
            int typeTemp = children.child("typeUser").getValue(Integer.class);
            // 1 marks the contact as a doctor, and every other value counts as a patient.
            if(typeTemp == 1) {
                typeUser = Contact.Types.DOCTOR;
            }
            else{
                typeUser = Contact.Types.PATIENT;
            }
        }
        catch (Exception e) {
            // The cause is logged and then replaced by a NoSuchFieldException, so callers handle
            // one exception type.
            Log.e("Firebase", "RecentConversation: Error: ", e.fillInStackTrace());
            throw new NoSuchFieldException("Recent Conversation Malformed");
        }
    }

    public String getIdUserContact() {
        return idUserContact;
    }

    public void setIdUserContact(String idUserContact) {
        this.idUserContact = idUserContact;
    }

    public String getLastConversationId() {
        return lastConversationId;
    }

    public void setLastConversationId(String lastConversationId) {
        this.lastConversationId = lastConversationId;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Date getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(Date lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    public Types getLastMessageType() {
        return lastMessageType;
    }

    public void setLastMessageType(Types lastMessageType) {
        this.lastMessageType = lastMessageType;
    }

    public Boolean getTyping() {
        return typing;
    }

    public void setTyping(Boolean typing) {
        this.typing = typing;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    public Contact.Types getTypeUser() {
        return typeUser;
    }

    public void setTypeUser(Contact.Types typeUser) {
        this.typeUser = typeUser;
    }

    /**
     * Same assignment as setLastMessageType; the constructor uses it before the type check that
     * chooses how to read lastMessage.
     */
    public void toAssignTypeMessage(RecentConversation.Types typeMessage) {
        this.lastMessageType = typeMessage;
    }
}

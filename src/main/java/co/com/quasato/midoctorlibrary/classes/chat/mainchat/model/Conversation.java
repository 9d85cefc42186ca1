/*
 * Reads a conversation record from a Firebase DataSnapshot into a mutable model. The constructor
 * reads only the creation date and two optional numeric flags. The flags become Boolean values and
 * stay null when their child is absent. State and conversationID are never read from the snapshot
 * and must be set through their setters after construction.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.model;

import com.google.firebase.database.DataSnapshot;

import java.util.Date;

public class Conversation {

    //Enum
    public enum States {
        /**
         * Conversation lifecycle states: unanswered, in progress, billed and not answered.
         */
        SIN_CONTESTAR,
        EN_CURSO,
        FACTURADO,
        NO_CONTESTADO
    }
    private States state;
    private String conversationID;
    private Date creationDate;
    private Boolean statusConversation;
    private Boolean doctorCreated;

    public Conversation(DataSnapshot child) {
        // creationDate is stored as epoch milliseconds; it is read without a presence check.
        Long dateNumber = child.child("creationDate").getValue(Long.class);
        this.creationDate = new Date(dateNumber);

        // doctorCreated is true only when the stored number equals 1; any other number gives
        // false, and a missing child leaves the field null.
        if(child.hasChild("doctorCreated")){
            Long doctorC = (Long) child.child("doctorCreated").getValue();
            if (doctorC == 1){
                doctorCreated = true;
            }
            else{
                doctorCreated = false;
            }
        }

        // statusConversation uses the opposite test: 0 gives false and every other number gives
        // true, so a stored 2 counts as active.
        if(child.hasChild("statusConversation")){
            Integer statusConversationInteger = child.child("statusConversation").getValue(Integer.class);
            if (statusConversationInteger == 0) {
                this.statusConversation = false;
            } else {
                this.statusConversation = true;
            }
        }
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Boolean getDoctorCreated() {
        return doctorCreated;
    }

    public void setDoctorCreated(Boolean doctorCreated) {
        this.doctorCreated = doctorCreated;
    }

    public Boolean getStatusConversation() {
        return statusConversation;
    }

    public void setStatusConversation(Boolean statusConversation) {
        this.statusConversation = statusConversation;
    }

    public States getState() {
        return state;
    }

    public void setState(States state) {
        this.state = state;
    }

    public String getConversationID() {
        return conversationID;
    }

    public void setConversationID (String conversationID) {
        this.conversationID = conversationID;
    }
}

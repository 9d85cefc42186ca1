/*
 * Models one chat message that can be built empty, from plain text, from raw bytes or from a
 * Firebase DataSnapshot. The snapshot constructor turns numeric flags into Boolean values and
 * numeric type codes into Type. It keeps the "message" child as an unparsed string map in
 * encrytMessage rather than filling the text field. getType and getFileType map the Type back to a
 * numeric code and a MIME string. The static milliSecondsToTimer formats voice-note durations for
 * display.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.model;

import com.google.firebase.database.DataSnapshot;

import java.util.Date;
import java.util.Map;

public class Message {

    //Enum
    public enum Type {
        TEXT,
        IMAGE,
        PDF,
        VOICE,
        NOTANSWERED,
        INFO
    }

    /**
     * Stays null unless the snapshot carried a type code from 1 to 4 or setTypeMessage was called.
     */
    private Type typeMessage;
    private String idMessage;
    private String idConversation;
    private Date date;
    /**
     * Defaults to an empty string, so getMessage never returns null for messages built from bytes,
     * from a snapshot or with the no-argument constructor.
     */
    private String message = "";
    /**
     * Filled only by the snapshot constructor or the setter; the class never decodes it.
     */
    private Map<String, String> encrytMessage;
    private byte[] messageByte;
    private Boolean firstMessage;
    private Boolean lastMessage;
    private Boolean read;
    private Boolean received;
    /**
     * Voice-note length and custom playback position both start at 0 until their setters are
     * called.
     */
    private Integer voiceNoteDuration = 0;
    private Integer voiceNoteCustomPosition = 0;
    private String mimeType;

    public Message() {

    }

    public Message(String message) {
        this.message = message;
    }

    public Message(byte[] messageByte) {
        this.messageByte = messageByte;
    }

    public Message(DataSnapshot post) {
        // The date child is required: it is unboxed straight into a Date without a presence check.
        this.date = new Date(post.child("date").getValue(Long.class));
        this.idConversation = post.child("idConversation").getValue(String.class);

        // received, read and firstMessage follow one rule: a stored 1 gives true, any other number
        // gives false, and an absent child leaves the field null.
        if(post.hasChild("received")){
            Long longReceived = (Long) post.child("received").getValue();
            if (longReceived == 1){
                this.received = true;
            }
            else{
                this.received = false;
            }
        }

        if(post.hasChild("read")){
            Long longRead = (Long) post.child("read").getValue();
            if (longRead == 1){
                this.read = true;
            }
            else{
                this.read = false;
            }
        }

        if(post.hasChild("firstMessage")){
            Long longFirstMessage = (Long) post.child("firstMessage").getValue();
            if (longFirstMessage == 1){
                this.firstMessage = true;
            }
            else{
                this.firstMessage = false;
            }
        }

        // lastMessage is the only flag defaulted to false when the child is absent, so it is never
        // null after this constructor.
        if(post.hasChild("lastMessage")){
            Long longLastMessage = (Long) post.child("lastMessage").getValue();
            if (longLastMessage == 1){
                this.lastMessage = true;
            }
            else{
                this.lastMessage = false;
            }
        } else {
            this.lastMessage = false;
        }

        if(post.hasChild("typeMessage")){
            // Codes 1 to 4 map to TEXT, IMAGE, PDF and VOICE; any other code, including 5 and 6,
            // leaves typeMessage null.
            int intTypeMessage = post.child("typeMessage").getValue(Integer.class);
            if(intTypeMessage == 1) {
                typeMessage = Type.TEXT;
            }

            else if(intTypeMessage == 2) {
                typeMessage = Type.IMAGE;
            }

            else if(intTypeMessage == 3) {
                typeMessage = Type.PDF;
            }

            else if (intTypeMessage == 4){
                typeMessage = Type.VOICE;
            }
        }

        // The message child is cast to a string map without checking its shape.
        Map<String, String> map = (Map<String, String>) post.child("message").getValue(Object.class);
        this.encrytMessage = (map);
    }

    public String getIdMessage() {
        return idMessage;
    }

    public void setIdMessage(String idMessage) {
        this.idMessage = idMessage;
    }

    public String getIdConversation() {
        return idConversation;
    }

    public void setIdConversation(String idConversation) {
        this.idConversation = idConversation;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Boolean getFirstMessage() {
        return firstMessage;
    }

    public Boolean getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(boolean lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, String> getEncrytMessage() {
        return encrytMessage;
    }

    public void setEncrytMessage(Map<String, String> encrytMessage) {
        this.encrytMessage = encrytMessage;
    }

    public byte[] getMessageByte() {
        return messageByte;
    }

    public void setMessageByte(byte[] messageByte) {
        this.messageByte = messageByte;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public Boolean getReceived() {
        return received;
    }

    public void setReceived(Boolean received) {
        this.received = received;
    }

    public Type getTypeMessage() {
        return typeMessage;
    }


    /**
     * Inverse of the snapshot mapping for codes 1 to 4, extended with NOTANSWERED as 5 and INFO as
     * 6.
     */
    public int getType() {
        switch (this.typeMessage) {
            case TEXT:
                return 1;
            case IMAGE:
                return 2;
            case PDF:
                return 3;
            case VOICE:
                return 4;
            case NOTANSWERED:
                return 5;
            case INFO:
                return 6;
            default:
                return 1;
        }
    }

    public void setTypeMessage(Type typeMessage) {
        this.typeMessage = typeMessage;
    }

    /**
     * Gives the MIME type used for attachments; TEXT and the types with no attachment map to an
     * empty string.
     */
    public String getFileType(){
        switch (this.typeMessage) {
            case TEXT:
                return "";
            case IMAGE:
                return "image/jpeg";
            case PDF:
                return "application/pdf";
            case VOICE:
                return "audio/flac";
                default:
                return "";
        }
    }

    public void setDuration(Integer duration){
        this.voiceNoteDuration = duration;
    }

    public Integer getDuration(){
        return this.voiceNoteDuration;
    }

    /**
     * Stores the custom playback position even though the parameter is named duration.
     */
    public void setAudioCustomPosition(Integer duration){
        this.voiceNoteCustomPosition = duration;
    }

    public Integer getAudioCustomPosition(){
        return this.voiceNoteCustomPosition;
    }

    /**
     * Example: 65,000 ms gives hours 0, minutes 1 and seconds 5, so the result is "1:05".
     * 3,725,000 ms gives hours 1, minutes 125,000 / 60,000 = 2 and seconds 5, so the result is
     * "1:2:05", because minutes are never zero-padded.
     */
    public static String milliSecondsToTimer(long milliseconds) {
        String finalTimerString = "";
        String secondsString = "";
        int hours = (int)(milliseconds / (1000*60*60));
        // The remainder by 3,600,000 drops whole hours before dividing, so minutes stay within 0
        // to 59.
        int minutes = (int)(milliseconds % 3600000) / (1000*60);
        int seconds = (int)((milliseconds % 60000) / 1000);

        // Adding hours if any
        if(hours > 0){
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }
}

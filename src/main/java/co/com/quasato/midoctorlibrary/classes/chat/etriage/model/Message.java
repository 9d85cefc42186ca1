/*
 * Models one chat message and builds it from the server's JSON. getMessage reads the author, text,
 * date and message kind, then picks the display Type: option messages become ChatbotOption, plain
 * text becomes UserMessage or ChatbotMessage by author, and an external-link action whose text is
 * a valid URL becomes ChatbotLink. The factory methods build local rows (info, loading, user text)
 * that set only the type and text. Any JSON problem or unknown message kind gives null instead of
 * a message, so callers must check for null.
 */
package co.com.quasato.midoctorlibrary.classes.chat.etriage.model;

import android.util.Log;
import android.webkit.URLUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    protected static final String TAG = "Message";

    /**
     * Display kind of a row; each constant carries an int that getTypeByValue maps back, so the
     * two must stay in step when a constant is added.
     */
    public enum Type {
        UserMessage(0),
        Info(1),
        ChatbotLoading(2),
        ChatbotMessage(3),
        ChatbotOption(4),
        ChatbotLink(5);

        public final int value;

        Type(int value) { this.value = value; }
    }

    public enum Author {
        User, Chatbot
    }

    public enum MessageType {
        Text, Option
    }

    public enum Action {
        UpdateDataEnd,
        Teleconsulta,
        CallCase,
        Asistencial,
        End,
        ChangeDocumentType,
        ChangeDocument,
        ChangeAddress,
        ChangeBirthDate,
        ChangeEmail,
        ChangeMobile,
        ChangeAddressAsistencial,
        ExternalLink,
        Chat,
        PhoneCall
    }

    public Type type;
    public Action action;
    public Author author;
    public MessageType messageType;
    public String message;
    public Long dateLong;
    public List<Option> options;

    /**
     * Inverse of Type.value: 0 to 5 map to the constant holding that number, e.g. 4 gives
     * ChatbotOption; any other number throws IllegalStateException.
     */
    public static Type getTypeByValue(int value) {
        switch (value) {
            case 0:
                return Type.UserMessage;
            case 1:
                return Type.Info;
            case 2:
                return Type.ChatbotLoading;
            case 3:
                return Type.ChatbotMessage;
            case 4:
                return Type.ChatbotOption;
            case 5:
                return Type.ChatbotLink;
            default:
                throw new IllegalStateException("Unexpected value: " + value);
        }
    }

    public Message(Author author, MessageType messageType, String message, Long dateLong) {
        this.author = author;
        this.messageType = messageType;
        this.message = message;
        this.dateLong = dateLong;
    }

    /**
     * Private, so partly filled messages come only from the factories below, which leave author,
     * messageType and dateLong null.
     */
    private Message() {}

    public static Message getInfoMessage(String message){
        Message tempMessage = new Message();
        tempMessage.message = message;
        tempMessage.type = Type.Info;
        return tempMessage;
    }

    /**
     * The loading placeholder has no text; only its type is set.
     */
    public static Message getLoadingMessage(){
        Message tempMessage = new Message();
        tempMessage.type = Type.ChatbotLoading;
        return tempMessage;
    }

    public static Message getUserMessage(String message){
        Message tempMessage = new Message();
        tempMessage.message = message;
        tempMessage.type = Type.UserMessage;
        return tempMessage;
    }

    /**
     * Parses one server message; returns null when a required key is missing or malformed, or when
     * messageType is neither "text" nor "option".
     */
    public static Message getMessage(JSONObject json){
        try {
            Message message;

            // Only author 0 is the user; every other number, including unknown ones, counts as the
            // chatbot.
            Author tempAuthor = json.getInt("author") == 0 ? Author.User : Author.Chatbot;
            String tempMessage;
            // Text comes from "message" when present, else from "title"; a missing "title" then
            // throws, and the method returns null.
            if (json.has("message"))
                tempMessage = json.getString("message");
            else
                tempMessage = json.getString("title");
            Log.i(TAG, "getMessage: " + tempMessage);
            // A literal "null" text falls back to the title, e.g. {"message":"null","title":"Hi"}
            // yields "Hi".
            if (tempMessage == null || tempMessage.equals("null"))
                tempMessage = json.getString("title");
            // "date" is required; if it is absent, getLong throws and the whole message becomes
            // null.
            Long tempDateLong = json.getLong("date");
            String typeString;
            // A missing messageType defaults to "text"; matching is case-sensitive, so "Text" is
            // rejected.
            if (json.has("messageType"))
                typeString = json.getString("messageType");
            else
                typeString = "text";
            MessageType tempMessageType;
            if(typeString.equals("text"))
                tempMessageType = MessageType.Text;
            else if (typeString.equals("option"))
                tempMessageType = MessageType.Option;
            else {
                Log.e(TAG, "getMessage: Unsupported messageType " + typeString);
                return null;
            }
            message = new Message(tempAuthor, tempMessageType, tempMessage, tempDateLong);
            // Option messages must carry an "options" array; an entry lacking a label or value is
            // dropped, so the list can be shorter than the array, or empty.
            if (message.messageType == MessageType.Option){
                message.type = Type.ChatbotOption;
                message.options = new ArrayList<>();
                JSONArray jsonArray = json.getJSONArray("options");
                for (int i = 0; i < jsonArray.length(); i++){
                    Option temp = Option.getOption(jsonArray.getJSONObject(i));
                    if (temp != null){
                        message.options.add(temp);
                    }
                }
            }
            else {
                // Non-option messages take their row type from the author.
                if (message.author == Author.User)
                    message.type = Type.UserMessage;
                else
                    message.type = Type.ChatbotMessage;
            }

            // Action is optional; a literal "null" string is ignored like an absent key, and an
            // unknown name leaves action null.
            if (json.has("action")){
                String actionString = json.getString("action");
                if (actionString != null && !actionString.equals("null")) {
                    Action action;
                    Log.i(TAG, "getMessage: action " + actionString);
                    switch (actionString) {
                        case "update_data_end":         action = Action.UpdateDataEnd; break;
                        case "change_document_type":    action = Action.ChangeDocumentType; break;
                        case "change_document":         action = Action.ChangeDocument; break;
                        case "change_address":          action = Action.ChangeAddress; break;
                        case "attention_address":       action = Action.ChangeAddressAsistencial; break;
                        case "change_birthdate":        action = Action.ChangeBirthDate; break;
                        case "change_email":            action = Action.ChangeEmail; break;
                        // Three server names ("comunication_phone", "change_mobile",
                        // "attention_phone") all map to ChangeMobile.
                        case "comunication_phone":      action = Action.ChangeMobile; break;
                        case "change_mobile":           action = Action.ChangeMobile; break;
                        case "attention_phone":         action = Action.ChangeMobile; break;
                        case "link_external":           action = Action.ExternalLink; break;
                        case "servicio_chat":           action = Action.Chat; break;
                        case "servicio_llamada":        action = Action.PhoneCall; break;
                        case "chatbot_assistance":      action = Action.Asistencial; break;
                        case "chatbot_teleconsulta":    action = Action.Teleconsulta; break;
                        case "chatbot_llamada":         action = Action.CallCase; break;
                        case "chatbot_fin":             action = Action.End; break;
                        default:                        action = null; break;
                    }
                    message.action = action;
                    // An external link becomes a link row only when the message text itself is a
                    // valid URL, and this overrides ChatbotOption too. Otherwise the earlier row
                    // type stays, while action remains ExternalLink.
                    if (action == Action.ExternalLink){
                        if (URLUtil.isValidUrl(message.message)){
                            Log.i(TAG, "getMessage: is valid url");
                            message.type = Type.ChatbotLink;
                        }
                    }
                }
            }
            return message;
        } catch (JSONException e) {
            Log.e(TAG, "Message: Error parse Message", e);
            return null;
        }
    }
}

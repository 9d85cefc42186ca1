/*
 * Runs a triage chatbot conversation for one beneficiary and feeds it to a chat screen. The
 * constructor parses the beneficiary from the extras, and start loads the existing conversation
 * through VolleyManager. On some server error codes it creates a new session instead, and it
 * fetches the patient photo through FirebaseManager. Every returned batch is appended to one
 * message list shared with a MessageAdapter, and the newest message's action then decides what
 * happens: show a confirmation option, close behind an alert, or open typed input of a given kind.
 * Replies come from option taps or typed input, and both go through sendMessage, which shows a
 * loading placeholder until the server answers.
 */
package co.com.quasato.midoctorlibrary.classes.chat.etriage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.chat.beneficiary.data.model.Beneficiary;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.adapter.MessageAdapter;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.data.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.data.VolleyManager;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.model.Conversation;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.model.Message;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.model.Option;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.util.OnOptionClickListener;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ETriagePT implements ETriageCT.Presenter, OnOptionClickListener {

    protected static final String TAG = "ETriagePT";

    /**
     * Option values that checkActionOnMessages attaches to generated confirmation options.
     * onOptionClick compares against them with equals and routes a match to a call, chat, dial or
     * case handler instead of sending it to the bot.
     */
    public static String TELECONSULTASTR = "mdl_teleconsulta_yes";
    public static String CHATSTR = "mdl_chat_yes";
    public static String LLAMADASTR = "mdl_llamada_yes";
    public static String LLAMADASTR2 = "mdl_llamada2_yes";
    public static String ASSISTANCESTR = "mdl_assistance_yes";

    private Context mContext;
    private ETriageCT.View view;
    /**
     * The adapter receives this same list reference, and each mutation below is followed by
     * notifyDataSetChanged so the adapter stays in step.
     */
    private List<Message> messages = new ArrayList<>();
    private MessageAdapter adapter;

    /**
     * Action of the newest message when it is still waiting for typed input; while it is null,
     * sendMsgAction ignores the input field. Actions that are handled at once clear it again in
     * checkActionOnMessages, and a successful send clears it.
     */
    private Message.Action activeAction;

    /**
     * Filled from the conversation returned by getConversation or createSession.
     */
    private String sessionID = "";
    private String beneficiaryID;
    private Beneficiary beneficiary;

    private VolleyManager volleyManager;
    private FirebaseManager firebaseManager;

    private Uri patientPhoto;
    private Calendar myCalendar = Calendar.getInstance();

    private Bundle args;

    /**
     * Becomes true only when both JSON extras parse and getBeneficiary returns non-null; start
     * does nothing else while it is false.
     */
    private boolean ready = false;
    /**
     * True from the moment a message is sent until its reply arrives, so sendMsgAction cannot
     * start a second send in between.
     */
    private boolean sendingMessage = false;
    /**
     * Selects the validation sendMsgAction applies; null or Alphanumeric sends the text unchecked.
     */
    private EtriageInputType activeInputType;

    ETriagePT(ETriageCT.View view, Context mContext, Bundle extras) {
        this.view = view;
        this.mContext = mContext;
        this.args = extras;

        volleyManager = new VolleyManager(mContext);
        firebaseManager = new FirebaseManager();

        beneficiaryID = extras.getString("ID_BENEFICIARIO");

        // A JSONException from either extra is only logged, which leaves beneficiary null and
        // ready false.
        try {
            beneficiary = Beneficiary.getBeneficiary(
                    new JSONObject(extras.getString("BENFICIARY_COMPLETEDATA")),
                    new JSONObject(extras.getString("BENFICIARY_PERSONALDATA"))
            );
            if (beneficiary != null)
                ready = true;

        } catch (JSONException e) {
            Log.e(TAG, "ETriagePT: ", e);
        }
    }

    @Override
    public void start() {

        // Without a parsed beneficiary only a toast is shown; nothing is loaded and the screen
        // stays open.
        if (!ready) {
            view.showToastText(mContext.getString(R.string.mdl_general_error), Toast.LENGTH_LONG);
            return;
        }

        // Added before any server messages so that the introductory info line stays first in the
        // list.
        messages.add(Message.getInfoMessage(mContext.getString(R.string.mdl_etriage_startConversation)));

        getChat();
        getPatientPhoto();
        // Input stays disabled until an input-gathering action calls one of the prepareInputFor
        // methods.
        view.disableInput();
    }

    private void getPatientPhoto() {
        // The photo arrives asynchronously, before or after the adapter exists. If the adapter
        // already exists the photo is pushed to it here; otherwise addMessages copies patientPhoto
        // when it creates the adapter.
        firebaseManager.getPatientPhoto(beneficiaryID, new OnManagerResponse<Uri>() {
            @Override
            public void onResponse(Uri url) {
                if (url != null) {
                    patientPhoto = url;
                    if (adapter != null) {
                        adapter.patientPhoto = patientPhoto;
                    }
                }
            }
        });
    }

    private void getChat() {
        view.showLoading(true);

        volleyManager.getConversation(beneficiaryID, new OnManagerResponse<Conversation>() {
            @Override
            public void onResponse(Conversation conversation) {
                view.showLoading(false);

                // A null conversation only shows a toast and leaves the screen open, unlike
                // generalError, which closes it.
                if (conversation == null) {
                    view.showToastText(mContext.getString(R.string.mdl_general_error), Toast.LENGTH_LONG);
                } else if (conversation.messages == null) {
                    Log.i(TAG, "onResponse: conversation.messages is null");

                    // With no messages the error code decides: CHAT02 and CHAT04 start a new
                    // session, and every other code closes the screen through the error dialog.
                    if (conversation.errorCode.equals("CHAT01") || conversation.errorCode.equals("CHAT03")
                            || conversation.errorCode.equals("CHAT06")) {
                        generalError();
                    } else if (conversation.errorCode.equals("CHAT02")) {
                        createSession();
                    } else if (conversation.errorCode.equals("CHAT04")) {
                        createSession();
                    } else {
                        generalError();
                    }
                } else {
                    Log.i(TAG, "onResponse: conversation.messages is not null");
                    // An existing session keeps its id, and its history is appended after the
                    // intro message.
                    sessionID = conversation.sessionID;
                    addMessages(conversation.messages);
                }
            }
        });
    }

    private void createSession() {
        Log.i(TAG, "createSession: ");
        view.showLoading(true);

        // Sends the full beneficiary along with its id. A null reply closes the screen through
        // generalError; otherwise the new session's messages are appended.
        volleyManager.createSession(beneficiaryID, beneficiary, new OnManagerResponse<Conversation>() {
            @Override
            public void onResponse(Conversation conversation) {
                view.showLoading(false);

                if (conversation == null) {
                    generalError();
                } else {
                    Log.i(TAG, "onResponse: Messages " + conversation.messages.size());
                    sessionID = conversation.sessionID;
                    addMessages(conversation.messages);
                }
            }
        });
    }

    /**
     * Modal error whose acceptance closes the view and ends the triage.
     */
    private void generalError() {
        view.showAlertDialog(mContext.getString(R.string.mdl_general_error), new MiDoctor.OnCompleteListener<Object>() {
            @Override
            public void onComplete(Object success) {
                view.close();
            }
        });
    }

    /**
     * An empty batch is treated as a failure and closes the screen, so every successful reply must
     * carry at least one message. The action check runs before the adapter is notified, so changes
     * to the last message and any appended end message show in the same refresh. The adapter is
     * created lazily on the first batch.
     */
    private void addMessages(List<Message> list) {

        if (list.size() == 0) {
            generalError();
            return;
        }

        messages.addAll(list);
        checkActionOnMessages();

        if (adapter == null) {
            adapter = new MessageAdapter(messages, this);

            if (patientPhoto != null)
                adapter.patientPhoto = patientPhoto;

            view.setMessagesAdapter(adapter);
        } else {
            adapter.messageList = messages;
        }

        adapter.notifyDataSetChanged();
        // Keeps the newest message in view after every batch.
        view.scrollToPosition(messages.size() - 1);
    }

    /**
     * Assumes the adapter already exists, which means addMessages has run at least once.
     */
    private void addMessage(Message m) {
        messages.add(m);
        adapter.messageList = messages;
        adapter.notifyDataSetChanged();
    }

    /**
     * Used to drop the loading placeholder, which sendMessage appended as the last item.
     */
    private void removeLastMessage() {
        messages.remove(messages.size() - 1);
        adapter.messageList = messages;
        adapter.notifyDataSetChanged();
    }

    /**
     * Only appends and does not notify; checkActionOnMessages runs inside addMessages, which
     * refreshes the adapter afterwards.
     */
    private void addEndConversationMessage() {
        Message m = Message.getInfoMessage(mContext.getString(R.string.mdl_etriage_endConversation));
        messages.add(m);
    }

    /**
     * Only the newest message is inspected, so an action on an earlier message in the same batch
     * has no effect. Change-type actions leave activeAction set so that the typed reply is
     * accepted; every other action clears it.
     */
    private void checkActionOnMessages() {
        Message m = messages.get(messages.size() - 1);

        if (m.action != null) {
            Log.i(TAG, "checkActionOnMessages: message has action " + m.action);
            activeAction = m.action;

            // Turns the message into a single-option message whose value later makes onOptionClick
            // call goToCall. The end info message added next becomes the last item.
            if (m.action == Message.Action.Teleconsulta) {
                List<Option> options = new ArrayList<>();

                options.add(new Option(TELECONSULTASTR, mContext.getString(R.string.mdl_etriage_confirm_videocall)));
                m.options = options;
                m.type = Message.Type.ChatbotOption;

                addEndConversationMessage();
                activeAction = null;


            } else if (m.action == Message.Action.CallCase) {
                // No option is offered here; the alert closes the screen once it is accepted.
                alertCaseCall(TypeCases.Phone);
                activeAction = null;

            } else if (m.action == Message.Action.ExternalLink) {

                addEndConversationMessage();
                activeAction = null;

            } else if (m.action == Message.Action.Asistencial) {
                // Shows the success alert at once, and the screen closes when it is accepted.
                createCase(TypeCases.Assistance);
                activeAction = null;

            } else if (m.action == Message.Action.ChangeAddressAsistencial) {
                //Cambio direccion
                prepareInputForAlphanumeric();

            } else if (m.action == Message.Action.End) {
                addEndConversationMessage();
                activeAction = null;

            } else if (m.action == Message.Action.ChangeDocument) {
                //Cambio documento
                prepareInputForNumeric();

            } else if (m.action == Message.Action.ChangeAddress) {
                //Cambio direccion
                prepareInputForAlphanumeric();

            } else if (m.action == Message.Action.ChangeBirthDate) {
                //Cambio Nacimiento
                prepareInputForDate(true);

            } else if (m.action == Message.Action.ChangeEmail) {
                //Cambio Correo
                prepareInputForEmail();

            } else if (m.action == Message.Action.ChangeMobile) {
                //Cambio Telefono
                prepareInputForPhoneNumber();

            } else if (m.action == Message.Action.Chat) {
                // Same pattern as Teleconsulta, but the option routes to goToChat.
                List<Option> options = new ArrayList<>();

                options.add(new Option(CHATSTR, mContext.getString(R.string.mdl_etriage_confirm_chat)));
                m.options = options;
                m.type = Message.Type.ChatbotOption;

                addEndConversationMessage();
                activeAction = null;


            } else if (m.action == Message.Action.PhoneCall) {
                // The option value makes onOptionClick dial the text of the message just before
                // this one, so that preceding message must hold the number.
                List<Option> options = new ArrayList<>();
                options.add(new Option(LLAMADASTR2, mContext.getString(R.string.mdl_etriage_confirm_goCall)));
                m.options = options;
                m.type = Message.Type.ChatbotOption;

                addEndConversationMessage();
                activeAction = null;

            } else {
                // Any other action is not handled, and input stays disabled.
                activeAction = null;
            }
        }
    }

    @Override
    public void onOptionClick(int option, int position) {
        Log.i(TAG, "onOptionClick: ");
        Message m = messages.get(position);

        if (m.type == Message.Type.ChatbotLink) {
            Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(m.message));
            view.launchIntent(callIntent);
            return;
        }

        if (position != messages.size() - 1) {
            if (messages.get(messages.size() - 1).type != Message.Type.Info) {
                return;
            }

            // solo se acepta la opción si pertenece al último mensaje con acción final
            for (int i = messages.size() - 1; i >= 0; i--) {
                // If no message carries a final action, the loop ends without returning and the
                // tap is accepted.
                if (messages.get(i).action != null && isFinalAction(messages.get(i).action)) {
                    if (i == position) {
                        break;
                    } else {
                        return;
                    }
                }
            }

        }


        Log.i(TAG, "onOptionClick: optionPosition " + option + " messagePosition " + position);
        // The option index must be within the tapped message's options list.
        Option o = messages.get(position).options.get(option);

        //si es teleconsulta , llamada o asistencial
        if (o.value.equals(TELECONSULTASTR)) {
            //video llamada
            goToCall();

        } else if (o.value.equals(CHATSTR)) {
            //chat
            goToChat();

        } else if (o.value.equals(LLAMADASTR2)) {
            //llamada al número del mensaje anterior
            doCall(messages.get(position - 1).message);

        } else if (o.value.equals(LLAMADASTR)) {
            //caso de llamada
            createCase(TypeCases.Phone);

        } else if (o.value.equals(ASSISTANCESTR)) {
            //Solicitar asistencial
            createCase(TypeCases.Assistance);

        } else {
            //No es ninguno de los anteriores damos envio a las respuestas de los mensajes enviados por el bot
            sendMessage(o.value, o.label);
        }

        // Values not matched above go to the bot through sendMessage, with the label shown as the
        // user's reply.
        Log.i(TAG, "onOptionClick: messagePosition " + position);
        Log.i(TAG, "onOptionClick:  messages.size() " + messages.size());


    }

    /**
     * Passes type "video" and the beneficiary's complete data to the shared callback, then closes.
     * If building the JSON fails, the screen stays open and a toast is shown.
     */
    private void goToCall() {
        Log.i(TAG, "goToCall: ");
        JSONObject json = new JSONObject();
        try {
            json.put("type", "video");
            json.put("dataBeneficiary", beneficiary.completeData);

            MiDoctor.getInstance().callEtriageCallback(json);
            view.close();
        } catch (JSONException e) {
            view.showToastText(mContext.getString(R.string.mdl_general_error), Toast.LENGTH_LONG);
        }
    }

    /**
     * Same hand-off as goToCall, but with type "chat".
     */
    private void goToChat() {
        Log.i(TAG, "goToChat: ");
        JSONObject json = new JSONObject();
        try {
            json.put("type", "chat");
            json.put("dataBeneficiary", beneficiary.completeData);

            MiDoctor.getInstance().callEtriageCallback(json);
            view.close();
        } catch (JSONException e) {
            view.showToastText(mContext.getString(R.string.mdl_general_error), Toast.LENGTH_LONG);
        }
    }

    /**
     * value is what the server receives, while label is what appears as the user's bubble. The
     * user bubble and the loading placeholder go through addMessages together as one two-item
     * batch.
     */
    private void sendMessage(String value, String label) {

        List<Message> list = new ArrayList<>();
        Message m = Message.getLoadingMessage();
        list.add(Message.getUserMessage(label));
        list.add(m);

        addMessages(list);
        sendingMessage = true;
        view.disableInput();

        volleyManager.sendMessage(value, beneficiaryID,
                new OnManagerResponse<List<Message>>() {
                    @Override
                    public void onResponse(List<Message> newMessages) {
                        sendingMessage = false;
                        // The placeholder is removed on every reply, success or failure, which
                        // relies on it still being the last item.
                        removeLastMessage();

                        if (newMessages == null) {
                            // On failure, input is re-enabled only when a typed-input step is
                            // pending, so the user can retry that field.
                            if (activeAction != null)
                                view.enableInput();

                            view.showToastText(mContext.getString(R.string.mdl_general_error), Toast.LENGTH_LONG);
                        } else {
                            // A successful reply counts as answering any pending input step. The
                            // step state is cleared and the field emptied before the new messages
                            // can set a new action.
                            if (activeAction != null) {
                                activeAction = null;
                                activeInputType = null;

                                view.clearInput();
                            }

                            addMessages(newMessages);
                        }
                    }
                });
    }

    /**
     * Each prepareInputFor method gives the view an input type flag, sets the validation mode for
     * sendMsgAction, and scrolls to show the prompt.
     */
    private void prepareInputForAlphanumeric() {
        // InputType flag values are passed straight to the view.
        view.enableInputWithType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        activeInputType = EtriageInputType.Alphanumeric;
        view.scrollToPosition(messages.size() - 1);
    }

    private void prepareInputForNumeric() {
        view.enableInputWithType(InputType.TYPE_NUMBER_FLAG_SIGNED);
        activeInputType = EtriageInputType.Numeric;
        view.scrollToPosition(messages.size() - 1);
    }

    private void prepareInputForDate(boolean birthdate) {
        view.enableInputWithType(InputType.TYPE_DATETIME_VARIATION_DATE);
        activeInputType = EtriageInputType.Date;
        view.scrollToPosition(messages.size() - 1);
    }

    private void prepareInputForEmail() {
        view.enableInputWithType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        activeInputType = EtriageInputType.Email;
        view.scrollToPosition(messages.size() - 1);
    }

    private void prepareInputForPhoneNumber() {
        view.enableInputWithType(InputType.TYPE_CLASS_PHONE);
        activeInputType = EtriageInputType.Phone;
        view.scrollToPosition(messages.size() - 1);
    }

    @Override
    public void finish() {

    }


    @Override
    public void sendMsgAction() {
        // Typed text is accepted only while an input action is pending and no send is in flight.
        if (activeAction == null || sendingMessage) {
            return;
        }

        String text = view.getInputText();

        Log.i(TAG, "sendMsgAction: text " + text);
        Log.i(TAG, "sendMsgAction: action " + activeAction);

        if (TextUtils.isEmpty(text)) {
            view.showToastText(mContext.getString(R.string.mdl_etriage_input_empty), Toast.LENGTH_SHORT);
            return;
        }

        // The address is stored on the local beneficiary before any other check. This action uses
        // Alphanumeric mode, so the text is then sent unchecked.
        if (activeAction == Message.Action.ChangeAddressAsistencial) {
            //Asigno el cambio de direccion al beneficiary
            beneficiary.address = text;
        }

        // Only digits are allowed; for example, "12345" is sent while "12-345" shows the numeric
        // toast.
        if (activeInputType == EtriageInputType.Numeric) {
            if (!TextUtils.isDigitsOnly(text)) {
                view.showToastText(mContext.getString(R.string.mdl_etriage_input_numeric), Toast.LENGTH_SHORT);
                return;
            } else
                sendMessage(text, text);

        } else if (activeInputType == EtriageInputType.Phone) {
            if (!Patterns.PHONE.matcher(text).matches()) {
                view.showToastText(mContext.getString(R.string.mdl_etriage_input_phone), Toast.LENGTH_SHORT);
                return;
            } else {

                // Beyond the phone pattern, the length must be 7 to 10 characters inclusive.
                // "3001234567" has 10 and is sent; an 11-character entry shows the toast.
                if (text.length() < 7 || text.length() > 10) {
                    view.showToastText(mContext.getString(R.string.mdl_etriage_input_phone), Toast.LENGTH_SHORT);
                } else {
                    sendMessage(text, text);
                }
            }

        } else if (activeInputType == EtriageInputType.Email) {
            if (!Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                view.showToastText(mContext.getString(R.string.mdl_etriage_input_email), Toast.LENGTH_SHORT);
                return;
            } else
                sendMessage(text, text);

        } else if (activeInputType == EtriageInputType.Date) {
            // Expects the same dd-MM-yyyy form that onDateSet writes, and rejects dates after the
            // current moment. For example, "15-03-1990" is sent, and unparseable text shows the
            // date toast.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

            try {
                Date out = sdf.parse(text);
                System.out.println("Date ->" + out);

                if (out.after(new Date())) {
                    view.showToastText(mContext.getString(R.string.mdl_etriage_input_date), Toast.LENGTH_SHORT);
                    return;
                } else
                    sendMessage(text, text);

            } catch (ParseException ex) {
                ex.printStackTrace();

                view.showToastText(mContext.getString(R.string.mdl_etriage_input_date), Toast.LENGTH_SHORT);
                return;
            }
        } else {
            // Alphanumeric mode, or no mode, sends the text as typed.
            sendMessage(text, text);
        }
    }


    @Override
    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, monthOfYear);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        String myFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        view.setInputText(sdf.format(myCalendar.getTime()));
    }

    @Override
    public Calendar getCalendar() {
        return myCalendar;
    }

    /**
     * Validation modes chosen by the prepareInputFor methods and checked in sendMsgAction.
     */
    private enum EtriageInputType {Alphanumeric, Numeric, Email, Phone, Date}

    /**
     * Shows the case-call notice, and accepting it closes the screen.
     */
    private void alertCaseCall(ETriagePT.TypeCases caseType) {
        //Muestra la alerta y cierra al aceptar
        view.showAlertDialog(mContext.getString(R.string.mdl_etriage_case_call), new MiDoctor.OnCompleteListener<Object>() {
            @Override
            public void onComplete(Object success) {
                view.close();
            }
        });
    }


    public enum TypeCases {
        Phone, VideoCall, Assistance
    }

    /**
     * Shows the case-success notice, and accepting it closes the screen.
     */
    private void createCase(ETriagePT.TypeCases caseType) {
        //Muestra la alerta y cierra al aceptar
        view.showAlertDialog(mContext.getString(R.string.mdl_etriage_case_success), new MiDoctor.OnCompleteListener<Object>() {
            @Override
            public void onComplete(Object success) {
                view.close();
            }
        });
    }


    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. The
     * static ETriageVW flag is set after the intent is launched.
     */
    private void doCall(String phoneNumber) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        view.launchIntent(callIntent);

        ETriageVW.doCall = true;
    }

    /**
     * True for the actions that checkActionOnMessages resolves at once; the input-gathering Change
     * actions return false. onOptionClick's backward scan uses this to find the message whose
     * option may still be tapped.
     */
    private boolean isFinalAction(Message.Action action) {
        switch (action) {
            case Teleconsulta:
            case CallCase:
            case Asistencial:
            case End:
            case ExternalLink:
            case Chat:
            case PhoneCall:

                return true;
            default:
                return false;
        }
    }


}

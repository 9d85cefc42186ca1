/*
 * Reads and writes doctor and patient chat data in a Firebase Realtime Database. Each method
 * builds a slash-separated path from role names, ids and an optional suffix. It then attaches a
 * one-shot or persistent listener, or writes a value, and passes parsed model objects to the
 * caller's callback. The chat/ methods share the urlBase field, and each overwrites it before use.
 * The new-message and conversation-state listeners are kept in fields, so a later call detaches
 * the earlier one first, and finish() detaches two of them.
 */
package co.com.quasato.midoctorlibrary.classes.chat.mainchat.data;

import android.util.Log;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.chat.healthdata.model.Medicine;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.model.Calification;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.model.Conversation;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.model.ConversationState;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.model.Message;
import co.com.quasato.midoctorlibrary.classes.chat.model.Doctor;
import co.com.quasato.midoctorlibrary.classes.chat.model.Patient;
import co.com.quasato.midoctorlibrary.classes.chat.model.Roles;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseMessageValue;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The database handle is read once, in the constructor. A later change in the MiDoctor singleton
 * does not reach an instance that already exists.
 */
public class FirebaseManager {
    private String tag = "FirebaseManager";
    private String msgDataChange = "onDataChange:";
    /**
     * Shared scratch path for the chat/ methods. Each of them assigns it before attaching a
     * listener or writing, so after a call it holds only the most recent call's path.
     */
    private String urlBase;
    /**
     * The paths that the stored listeners were attached to, kept so that the same listener can
     * later be removed from the same path.
     */
    private DatabaseReference newMessagereference, stateMovementRef, allStateMovementRef;
    private FirebaseDatabase database;
    /**
     * Listener for added and changed messages. getNewMessage replaces it, and both getNewMessage
     * and finish() remove it from newMessagereference.
     */
    private ChildEventListener newMessageChildEvent;
    /**
     * Persistent listener on one conversation's stateMovement value. getConversationStateMovement
     * replaces it on each call, and finish() removes it.
     */
    private ValueEventListener stateMovementEvent;
    /**
     * Single-value listener on a whole state-movement subtree. getConversationState replaces it,
     * removing the previous one from allStateMovementRef first.
     */
    private ValueEventListener allStateMovementValue;

    public FirebaseManager() {
        // Every path used below is relative to the root of this shared database.
        database = MiDoctor.getInstance().getFir();
    }

    /**
     * Builds
     * chat/<role>/<pathUserTypeRole>/messagesAndConversations/<id>[-<lastName>]/conversations. For
     * example, id 42 with lastName abc gives .../42-abc/conversations, and an empty lastName gives
     * .../42/conversations. lastName must not be null, because equals is called on it.
     */
    public void getConversations(Roles roles, String pathUserTypeRole, String doctorPatientId, String lastName, OnFirebaseValue<List<Conversation>> callBack) {
        String patientDoctor = roles.getName(roles);
        if (lastName.equals("")) {
            urlBase = String.format("chat/%s/%s/messagesAndConversations/%s", patientDoctor, pathUserTypeRole, doctorPatientId);
        } else {
            urlBase = String.format("chat/%s/%s/messagesAndConversations/%s-%s", patientDoctor, pathUserTypeRole, doctorPatientId, lastName);
        }

        String patient = String.format("%s/conversations", urlBase);

        // This persistent listener is not stored in a field, so callBack fires again on every
        // change under the node, and finish() does not detach it.
        database.getReference(patient).orderByChild("creationDate").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    List<Conversation> conversations = new ArrayList<>();
                    Conversation conversation;
                    String conversationID;
                    // Children arrive in ascending creationDate order from the query, and the list
                    // keeps that order.
                    for (DataSnapshot data : snapshot.getChildren()) {
                        conversationID = data.getKey();
                        // A child that Conversation cannot parse is logged and left out; the
                        // remaining conversations are still delivered.
                        try {
                            conversation = new Conversation(data);
                            conversation.setConversationID(conversationID);
                            conversations.add(conversation);
                        } catch (Exception e) {
                            Log.e(tag, msgDataChange + e.getMessage());
                        }
                    }
                    callBack.onResponse(conversations);
                } else {
                    // An absent node gives null rather than an empty list, and a cancelled read
                    // also gives null.
                    callBack.onResponse(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callBack.onResponse(null);
            }
        });

    }

    /**
     * Reads a video call's messages once from chatsVideoCallBA/<single role
     * name>/<pathUserTypeRole>/<lastName>/<doctorPatientId>/messages/<idCall>. Here lastName is
     * its own segment placed before the id, and it is used even when empty.
     */
    public void getMessagesVideoCall(Roles roles, String pathUserTypeRole, String doctorPatientId, String lastName, String idCall, OnFirebaseValue<List<Message>> callBack) {
        String pathUrl = String.format("chatsVideoCallBA/%s/%s/%s/%s/messages/%s", roles.getSingleName(roles), pathUserTypeRole, lastName, doctorPatientId, idCall);

        database.getReference(pathUrl).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    List<Message> messageList = new ArrayList<>();

                    for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                        try {
                            Message messages = new Message();
                            // A message needs message, timestamp and type to be built. When any of
                            // them is missing, that message is skipped and the rest are still
                            // passed to callBack.
                            if (snapshot1.hasChild("message")) {
                                // The message body is stored as a map of strings and handed
                                // unchanged to setEncrytMessage.
                                messages.setEncrytMessage((Map<String, String>) snapshot1.child("message").getValue(Object.class));
                                if (snapshot1.hasChild("timestamp")) {
                                    messages.setDate(new Date(snapshot1.child("timestamp").getValue(Long.class)));
                                    if (snapshot1.hasChild("type")) {
                                        int type = snapshot1.child("type").getValue(Integer.class);

                                        // Codes 1 to 4 map to TEXT, IMAGE, PDF and VOICE. Any
                                        // other code leaves the type null, but the message is
                                        // still kept.
                                        Message.Type msgType = null;
                                        if (type == 1) {
                                            msgType = Message.Type.TEXT;
                                        } else if (type == 2) {
                                            msgType = Message.Type.IMAGE;
                                        } else if (type == 3) {
                                            msgType = Message.Type.PDF;
                                        } else if (type == 4) {
                                            msgType = Message.Type.VOICE;
                                        }
                                        messages.setTypeMessage(msgType);
                                        // received is optional and stored as an integer: 1 becomes
                                        // true and any other value false. If it is absent, the
                                        // Message default stays.
                                        if (snapshot1.hasChild("received")) {
                                            boolean val = snapshot1.child("received").getValue(Integer.class) == 1;
                                            messages.setReceived(val);
                                        }
                                    } else {
                                        continue;
                                    }
                                } else {
                                    continue;
                                }
                            } else {
                                continue;
                            }

                            messages.setIdMessage(snapshot1.getKey());
                            // Every video-call message is marked read when loaded, whatever the
                            // stored data holds.
                            messages.setRead(true);

                            messageList.add(messages);

                        } catch (Exception e) {
                            Log.e("Firebase", "onDataChange: getMessagesVideoCall: ", e.fillInStackTrace());
                        }
                    }
                    callBack.onResponse(messageList);

                } else {

                    callBack.onResponse(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // On cancellation only a log entry is written, and callBack is never invoked.
                Log.e("Firebase", "onCancelled: getMessagesVideoCall: " + error);
            }
        });
    }

    /**
     * Reads every message of a conversation once, ordered by date, from the messages child of the
     * same node that getConversations uses. New and edited messages after this read are delivered
     * by getNewMessage and listenerChangeMessage, not here.
     */
    public void getMessages(Roles roles, String pathUserTypeRole, String doctorPatientId, String lastName, OnFirebaseValue<List<Message>> callBack) {

        String patientDoctor = roles.getName(roles);

        if (lastName.equals("")) {
            urlBase = String.format("chat/%s/%s/messagesAndConversations/%s/messages", patientDoctor, pathUserTypeRole, doctorPatientId);
        } else {
            urlBase = String.format("chat/%s/%s/messagesAndConversations/%s-%s/messages", patientDoctor, pathUserTypeRole, doctorPatientId, lastName);
        }

        database.getReference(urlBase).orderByChild("date").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Message messages;

                if (dataSnapshot.exists()) {

                    String messagesID;
                    List<Message> messageList = new ArrayList<>();
                    // Children arrive in ascending date order. A child that Message cannot parse
                    // is logged and left out.
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        try {
                            messages = new Message(snapshot);
                            messagesID = snapshot.getKey();
                            messages.setIdMessage(messagesID);
                            messageList.add(messages);
                        } catch (Exception e) {
                            Log.e(tag, "getMessage" + e.fillInStackTrace());
                        }
                    }
                    callBack.onResponse(messageList);
                } else {
                    Log.i(tag, "getMessages: not exists");
                    callBack.onResponse(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read reports null, the same as an absent node.
                callBack.onResponse(null);
                Log.e(tag, "OnCancelled");
            }
        });
    }

    /**
     * Streams messages that are added to or changed on the conversation's messages node, through
     * onNewMessage and onChangeMessage. An instance keeps one such stream, so calling again moves
     * it to the new path and the new callBack.
     */
    public void getNewMessage(Roles roles, String pathUserTypeRole, String doctorPatientId, String lastName, OnFirebaseMessageValue<Message> callBack) {

        String patientDoctor = roles.getName(roles);

        if (lastName.equals("")) {
            urlBase = String.format("chat/%s/%s/messagesAndConversations/%s/messages", patientDoctor, pathUserTypeRole, doctorPatientId);
        } else {
            urlBase = String.format("chat/%s/%s/messagesAndConversations/%s-%s/messages", patientDoctor, pathUserTypeRole, doctorPatientId, lastName);
        }
        // The current time is captured here and used below as the lower bound of the date query.
        Date date = new Date();
        if (newMessageChildEvent != null) {
            newMessagereference.removeEventListener(newMessageChildEvent);
            newMessageChildEvent = null;
        }
        newMessagereference = database.getReference(urlBase);
        // Any listener from a previous call is detached above, so the child listener is created
        // and attached for the latest path and callBack only.
        if (newMessageChildEvent == null) {
            newMessageChildEvent = new ChildEventListener() {

                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    Message messages;
                    String messagesID;

                    if (dataSnapshot.exists()) {
                        try {
                            messages = new Message(dataSnapshot);
                            messagesID = dataSnapshot.getKey();
                            messages.setIdMessage(messagesID);
                            callBack.onNewMessage(messages);
                        } catch (Exception e) {
                            Log.e(tag, msgDataChange + e.getMessage());
                        }
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    Message messages;
                    String messagesID;

                    if (dataSnapshot.exists()) {
                        try {
                            messages = new Message(dataSnapshot);
                            messagesID = dataSnapshot.getKey();
                            messages.setIdMessage(messagesID);
                            callBack.onChangeMessage(messages);
                        } catch (Exception e) {
                            Log.e(tag, msgDataChange + e.getMessage());
                        }
                    }
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    Log.d("Chat", "onChildRemoved: ");
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                    Log.d("Chat", "onChildMoved: ");
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Cancellation is only logged. callBack is not told, and the field keeps the
                    // listener until the next getNewMessage call or finish().
                    Log.e("Firebase", "onCancelled: ", databaseError.toException().fillInStackTrace());
                }
            };
            // Only messages from the last ten seconds onward
            newMessagereference.orderByChild("date").startAt(date.getTime() - 10000).addChildEventListener(newMessageChildEvent);
        }
    }

    /**
     * Watches the conversation's messages node for edits to messages dated up to the moment of the
     * call. Messages dated later fall outside the endAt bound and are never reported. The listener
     * is not stored, so finish() does not remove it.
     */
    public void listenerChangeMessage(Roles roles, String pathUserTypeRole, String doctorPatientId, String lastName, OnFirebaseValue<Message> callBack) {
        String patientDoctor = roles.getName(roles);

        if (lastName.equals("")) {
            urlBase = String.format("chat/%s/%s/messagesAndConversations/%s/messages", patientDoctor, pathUserTypeRole, doctorPatientId);
        } else {
            urlBase = String.format("chat/%s/%s/messagesAndConversations/%s-%s/messages", patientDoctor, pathUserTypeRole, doctorPatientId, lastName);
        }

        Date date = new Date();
        database.getReference(urlBase).orderByChild("date").endAt(date.getTime()).addChildEventListener(new ChildEventListener() {
            // When the listener attaches, Firebase reports every existing message in range as
            // added. These are ignored, so only later edits reach callBack.
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Message message;
                String messageID;

                if (dataSnapshot.exists()) {
                    try {
                        message = new Message(dataSnapshot);
                        messageID = dataSnapshot.getKey();
                        message.setIdMessage(messageID);
                        callBack.onResponse(message);
                    } catch (Exception e) {
                        // Unlike getNewMessage, a parse failure here is passed on as null, so
                        // callBack must accept null.
                        Log.e(tag, "listenerChangeMessage: onChildChanged: -> " + e.fillInStackTrace());
                        callBack.onResponse(null);
                    }
                } else {
                    Log.i(tag, "listenerChangeMessage:  onChildChanged:  not exists");
                    callBack.onResponse(null);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callBack.onResponse(null);
                Log.e(tag, "OnCancelled getLastMessages");
            }
        });

    }

    /**
     * Keeps a persistent listener on
     * queryMovements/chat/<doctor|patient>/<lastName>/<idPatient>/<idDoctor>/stateMovement and
     * reports its integer on every change. Roles.USUARIO selects patient, and every other role
     * selects doctor. An absent value and a cancellation both report null.
     */
    public void getConversationStateMovement(String idDoctor, String idPatient, String lastName, Roles roles, OnFirebaseValue<Integer> callBack) {

        String patientDoctor = "doctor";

        if (roles == Roles.USUARIO) {
            patientDoctor = "patient";
        }

        String pathUrl = String.format("queryMovements/chat/%s/%s/%s/%s/stateMovement", patientDoctor, lastName, idPatient, idDoctor);

        // The previous listener is removed first, so only one state listener stays attached per
        // instance. Otherwise the earlier conversation's changes would keep reaching the earlier
        // callback.
        if (stateMovementRef != null)
            stateMovementRef.removeEventListener(stateMovementEvent);

        stateMovementRef = database.getReference(pathUrl);
        stateMovementEvent = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    int stateMovement = snapshot.getValue(Integer.class);
                    callBack.onResponse(stateMovement);
                } else {
                    Log.e(tag, "getNullState");
                    callBack.onResponse(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(tag, "getConversationStateCancelled");
                callBack.onResponse(null);
            }
        };
        stateMovementRef.addValueEventListener(stateMovementEvent);
    }

    /**
     * Reads the subtree queryMovements/chat/<doctor|patient>/<lastName> once and flattens its two
     * levels. Each grandchild key becomes a conversation id, and its stateMovement child becomes
     * the state. For example, {p1: {c1: {stateMovement: 2}, c2: {stateMovement: 0}}} yields
     * entries c1 with 2 and c2 with 0, in child order.
     */
    public void getConversationState(String lastName, Roles roles, OnFirebaseValue<List<ConversationState>> callBack) {

        String patientDoctor = "doctor";

        if (roles == Roles.USUARIO) {
            patientDoctor = "patient";
        }

        String pathUrl = String.format("queryMovements/chat/%s/%s", patientDoctor, lastName);
        Log.i("collectionStateMovement", "getConversationState: " + pathUrl);

        // A single-value listener detaches itself after it fires. Removing it here only matters
        // when the earlier read has not answered yet; in that case that earlier callback never
        // fires.
        if (allStateMovementValue != null)
            allStateMovementRef.removeEventListener(allStateMovementValue);
        allStateMovementRef = database.getReference(pathUrl);
        allStateMovementValue = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.d("Firebase", "onDataChange: getConversationState: " + snapshot);
                List<ConversationState> conversationStates = new ArrayList<>();
                // The list is allocated before the check, but an absent node still reports null
                // rather than the empty list.
                if (snapshot.exists()) {
                    for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                        for (DataSnapshot snapshot2 : snapshot1.getChildren()) {
                            ConversationState conversationState = new ConversationState();
                            conversationState.setIdConversation(snapshot2.getKey());
                            int state = snapshot2.child("stateMovement").getValue(Integer.class);
                            conversationState.setState(state);
                            conversationStates.add(conversationState);
                        }
                    }
                    callBack.onResponse(conversationStates);
                } else {
                    callBack.onResponse(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(tag, "getConversationStateCancelled");
                callBack.onResponse(null);
            }
        };
        allStateMovementRef.addListenerForSingleValueEvent(allStateMovementValue);
    }

    /**
     * Resets the unread counter of a recent conversation by writing 0 to
     * chat/<role>/<pathUserTypeRole>/recentsConversations/<id>[-<lastName>]/unreadMessages. No
     * completion listener is attached, so the outcome of the write is not reported.
     */
    public void restoreUnreadMessages(Roles roles, String pathUserTypeRole, String doctorPatientId, String lastName) {
        String patientDoctor = roles.getName(roles);
        String parse = String.format("chat/%s/%s/recentsConversations/%s/unreadMessages", patientDoctor, pathUserTypeRole, doctorPatientId);
        if (!lastName.equals("")) {
            parse = String.format("chat/%s/%s/recentsConversations/%s-%s/unreadMessages", patientDoctor, pathUserTypeRole, doctorPatientId, lastName);
        }
        database.getReference().child(parse).setValue(0);
    }

    /**
     * Marks one message read by writing 1 to its read field. ESPECIALISTA writes under patients
     * and any other role under doctors. Then come doctorPatientId, messagesAndConversations,
     * pathUserTypeRole with an optional -lastName suffix, messages, idMessage and read.
     */
    public void readMessage(Roles roles, String pathUserTypeRole, String doctorPatientId, String lastName, String idMessage) {
        String userRole = "";

        if (roles == Roles.ESPECIALISTA) {
            userRole = "patients";
        } else {
            userRole = "doctors";
        }
        // Here doctorPatientId comes before messagesAndConversations and pathUserTypeRole after
        // it, the reverse of the order in the other chat/ paths.
        if (lastName.equals("")) {
            urlBase = String.format("chat/%s/%s/messagesAndConversations/%s/messages/%s/read", userRole, doctorPatientId, pathUserTypeRole, idMessage);
        } else {
            urlBase = String.format("chat/%s/%s/messagesAndConversations/%s-%s/messages/%s/read", userRole, doctorPatientId, pathUserTypeRole, lastName, idMessage);
        }
        database.getReference().child(urlBase).setValue(1);
    }

    /**
     * Listens on likes/miDoctor/<idConversation> and removes itself at the first snapshot that
     * holds data. The value is not read and nothing is reported. While the node is absent, the
     * listener stays attached.
     */
    public void getCalification(String idConversation) {
        String pathLikes = String.format("likes/miDoctor/%s", idConversation);
        DatabaseReference ref = database.getReference().child(pathLikes);
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    ref.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * Persistent listener on userSearch/doctors/<idDoctor> that builds a Doctor from each update,
     * using the node key as its id. An absent node, a parse error and a cancellation all produce
     * no callback, so callers get no reply in those cases.
     */
    public void getDataDoctor(String idDoctor, OnFirebaseValue<Doctor> callBack) {
        String pathDoctor = String.format("userSearch/doctors/%s", idDoctor);
        database.getReference(pathDoctor).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapShoot) {

                if (snapShoot.exists()) {
                    Doctor doctor;
                    try {
                        doctor = new Doctor(snapShoot, snapShoot.getKey());
                        callBack.onResponse(doctor);
                    } catch (Exception e) {
                        Log.e("mainChat", msgDataChange + e.getMessage());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("FirebaseError", "onCancelled: ", databaseError.toException().fillInStackTrace());
            }
        });

    }

    /**
     * Follows the same flow as getDataDoctor on userSearch/patients, passing false to Patient.
     * There is no exists() check, so an absent node still reaches the Patient constructor, and any
     * exception from it is only logged.
     */
    public void getDataPatient(String idPatient, OnFirebaseValue<Patient> callBack) {
        String pathPatient = String.format("userSearch/patients/%s", idPatient);
        database.getReference(pathPatient).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapShoot) {
                Patient patient;
                try {
                    patient = new Patient(snapShoot, snapShoot.getKey(), false);
                    callBack.onResponse(patient);
                } catch (Exception e) {
                    Log.e("mainChat", msgDataChange + e.getMessage());
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reads users/family/<idFamily> and passes true to Patient. Apart from the path, this flag is
     * the only difference from getDataPatient.
     */
    public void getDataFamily(String idFamily, OnFirebaseValue<Patient> callBack) {
        String pathPatient = String.format("users/family/%s", idFamily);
        database.getReference(pathPatient).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapShoot) {
                Patient patient;
                try {
                    patient = new Patient(snapShoot, snapShoot.getKey(), true);
                    callBack.onResponse(patient);
                } catch (Exception e) {
                    Log.e("mainChat", msgDataChange + e.getMessage());
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /**
     * Writes a Calification map to likes/miDoctor/<lastName>, stamped with the current time in
     * milliseconds. setValue replaces any earlier rating at that path, which is the path
     * isQualifiedConversation checks.
     */
    public void calificate(String idUsuario, String idDoctor, Boolean like, String calification, String lastName) {
        String pathCalification = String.format("likes/miDoctor/%s", lastName);
        Date date = new Date();
        Map map = new Calification(date.getTime(), idDoctor, idUsuario, like, calification).toMap();
        DatabaseReference ref = database.getReference(pathCalification);
        ref.setValue(map);
    }

    /**
     * Reports true when any value exists at likes/miDoctor/<lastName>. A cancelled read reports
     * false, so callers see it the same as a conversation not yet rated.
     */
    public void isQualifiedConversation(String lastName, OnFirebaseValue<Boolean> callBack) {
        String pathConversation = String.format("likes/miDoctor/%s", lastName);
        database.getReference(pathConversation).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapShoot) {
                if (snapShoot.exists()) {
                    callBack.onResponse(true);
                } else {
                    callBack.onResponse(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callBack.onResponse(false);
            }
        });
    }

    /**
     * Persistent listener on drugs/CO/<idPharmaContic>. The int is formatted with %s, so 123 gives
     * drugs/CO/123. Only existing nodes that Medicine can parse reach callBack.
     */
    public void getDataDrug(int idPharmaContic, OnFirebaseValue<Medicine> callBack) {
        String pathDrug = String.format("drugs/CO/%s", idPharmaContic);
        database.getReference(pathDrug).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapShoot) {
                if (snapShoot.exists()) {
                    Medicine drug;
                    try {
                        drug = new Medicine(snapShoot);
                        callBack.onResponse(drug);
                    } catch (Exception e) {
                        Log.e("mainChat", msgDataChange + e.getMessage());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reports only the logo string of a businessAgreements entry, again on every change. When the
     * entry or its logo child is missing, nothing is delivered.
     */
    public void getDataConvenio(String idConvenio, OnFirebaseValue<String> callBack) {
        String pathConvenio = String.format("businessAgreements/%s", idConvenio);
        database.getReference(pathConvenio).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapShoot) {
                if (snapShoot.exists()) {
                    String url;
                    try {
                        if (snapShoot.hasChild("logo")) {
                            url = snapShoot.child("logo").getValue(String.class);
                            callBack.onResponse(url);
                        }
                    } catch (Exception e) {
                        Log.e("mainChat", msgDataChange + e.getMessage());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        });
    }

    /**
     * Reads once the integer at relations/doctorsPatient/<idDoctor>/<idPatient>, or under
     * doctorsFamily when isFamily is true, and reports it. An absent node or a cancellation gives
     * null.
     */
    public void getIsShowClinicHistory(boolean isFamily, String idDoctor, String idPatient, OnFirebaseValue<Integer> callBack) {
        String pathPatient = String.format("relations/doctorsPatient/%s/%s", idDoctor, idPatient);
        if (isFamily) {
            pathPatient = String.format("relations/doctorsFamily/%s/%s", idDoctor, idPatient);
        }
        database.getReference(pathPatient).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    callBack.onResponse(snapshot.getValue(Integer.class));
                } else {
                    callBack.onResponse(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callBack.onResponse(null);
            }
        });
    }

    /**
     * @param idDoctorPatient identificador doctor o paciente de la conversacion
     * @param role variable a concatenar al userType
     * */
    public void getBadgeNotification(String idDoctorPatient, Roles role,OnFirebaseValue<Integer> callBack){
        // ESPECIALISTA reads under doctors and every other role under patients, the reverse of
        // readMessage's mapping.
        String userType = "patients";
        if (role == Roles.ESPECIALISTA) {
            userType = "doctors";
        }
        String parse = String.format("notifications/%s/%s", userType, idDoctorPatient);
        // The count is rebuilt from scratch on every change to the node. An absent node has no
        // children, so it reports 0.
        database.getReference(parse).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                int cont = 0;
                // Counts children whose view field equals 0. For example, views 0, 1 and 0 plus
                // one child without view give a count of 2.
                for (DataSnapshot snapNotification : snapshot.getChildren()){
                    if (snapNotification.hasChild("view")){
                        int view = snapNotification.child("view").getValue(Integer.class);
                        if (view == 0){
                            ++cont;
                        }
                    }
                }
                callBack.onResponse(cont);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled listener reports 0, the same as having no unseen notifications.
                callBack.onResponse(0);
            }
        });

    }


    /**
     * Detaches the new-message listener and the single-conversation state listener. Listeners
     * attached by the other methods are not removed here.
     */
    public void finish() {
        // The reference is set only by getNewMessage, and that method always sets the listener
        // along with it.
        if (newMessagereference != null)
            newMessagereference.removeEventListener(newMessageChildEvent);

        // stateMovementRef and stateMovementEvent are assigned together in
        // getConversationStateMovement, so the event is set whenever the reference is.
        if (stateMovementRef != null)
            stateMovementRef.removeEventListener(stateMovementEvent);
    }
}

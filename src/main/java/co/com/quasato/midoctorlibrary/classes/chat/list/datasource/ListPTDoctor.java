/*
 * Builds the chat contact list for a doctor as a chain of asynchronous Firebase steps driven by
 * updateData. Each response stores its data, sets a ready flag and calls updateData, which reads
 * the flags and starts the next missing step. The steps run in this order: relations and family
 * relations (both are needed), then recent conversations, then dropping conversations whose
 * contact has no relation, then loading each related patient. Finally everything is merged into
 * sorted contacts and passed to the callback. With a non-empty idBA, the chain first fetches the
 * patient ids for idBA and convenioCategory, and keeps only relations that match them.
 */
package co.com.quasato.midoctorlibrary.classes.chat.list.datasource;

import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.chat.list.subviews.filter.FilterVW;
import co.com.quasato.midoctorlibrary.classes.chat.list.util.SortContacts;
import co.com.quasato.midoctorlibrary.classes.chat.managers.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.chat.model.Contact;
import co.com.quasato.midoctorlibrary.classes.chat.model.Patient;
import co.com.quasato.midoctorlibrary.classes.chat.model.RecentConversation;
import co.com.quasato.midoctorlibrary.classes.chat.model.Roles;
import co.com.quasato.midoctorlibrary.classes.chat.model.SelectableModel;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Repositorios de datos para Doctor
 * @see ListPTDataSource
 */
public class ListPTDoctor implements ListPTDataSource {
    private static String tag = ListPTDoctor.class.getSimpleName();

    // Objetos necesarios
    private OnFirebaseValue<List<Contact>> contactsCallback;
    private FirebaseManager firebaseManager = new FirebaseManager();
    private SortContacts sortContacts = new SortContacts();
    private List<RecentConversation> recentConversations = new ArrayList<>();
    /**
     * Conversations whose contact type is DOCTOR, keyed by contact id. Entries build up across
     * responses and are never removed here.
     */
    private HashMap<String, RecentConversation> recentConversationsWithDoctors = new HashMap<>();
    /**
     * Maps patient id to relation value. Outside agreement mode the response replaces the whole
     * map; in agreement mode matching entries are added to it.
     */
    private HashMap<String, Object> relations = new HashMap<>();
    /**
     * Family relations as returned by Firebase. In agreement mode an entry is kept when its value,
     * as a string, equals an agreement patient id, whereas relations are matched on the key.
     */
    private HashMap<String, Object> familyRelations = new HashMap<>();
    private HashMap<String, Patient> patients = new HashMap<>();
    /**
     * Ids already sent to Firebase, so each patient is fetched at most once even when it appears
     * in both relation maps.
     */
    private List<String> patientsRequested = new ArrayList<>();
    private List<Contact> contacts = new ArrayList<>();
    private OnFirebaseValue<HashMap<String, RecentConversation>> doctorsRecentConversationCallback;
    /**
     * Counts fetches that answered null, so the completion check in getPatient can still be
     * reached.
     */
    private Integer patientsFailed = 0;
    /**
     * These step flags are only ever set to true, never reset. Each step therefore runs once per
     * instance, and later updateData calls go straight to rebuilding the list.
     */
    private Boolean recentConversationsReady = false;
    private Boolean relationsReady = false;
    private Boolean familyRelationsReady = false;
    private Boolean patientsReady = false;
    private boolean filterPatientByBusinessAgreement = false;

    private String doctorId;
    private String idBA;
    private String convenioCategory;
    private boolean recentConversationRelations;
    private boolean isConvenio;
    /**
     * Stays null until the agreement response arrives. It is read only when isConvenio is true.
     */
    private List<String> patientsBA;

    public ListPTDoctor(String doctorId, String idBA, String convenioCategory) {
        this.doctorId = doctorId;
        this.idBA = idBA;
        this.convenioCategory = convenioCategory;
    }

    @Override
    public void getContacts(OnFirebaseValue<List<Contact>> callback) {
        contactsCallback = callback;
        // idBA must not be null. A non-empty value selects agreement mode, where the relation
        // requests start only after patientsBA arrives and updateData finds neither relation flag
        // set.
        isConvenio = !idBA.equals("");
        if(isConvenio) {
            getPatientsByBusinessAgreements();
        }else {
            getRelations();
            getFamilyRelations();
        }

    }

    /**
     * Only stores the callback. It must be set before recent conversations containing a doctor
     * conversation arrive, because getRecentConversations calls it without a null check.
     */
    public void getDoctorsRecentConversations(OnFirebaseValue<HashMap<String,RecentConversation>> callback) {
        doctorsRecentConversationCallback = callback;
    }

    @Override
    public void setFilters(String searchText, EnumMap<FilterVW.FilterTypes, SelectableModel> filters, Boolean showPhoto) {
        sortContacts.setFilters(searchText,filters,showPhoto);
    }

    // Recent conversations
    private void getRecentConversations(String idBA) {
        firebaseManager.getRecentConversations(Roles.ESPECIALISTA, doctorId, idBA, new OnFirebaseValue<List<RecentConversation>>() {
            @Override
            public void onResponse(List<RecentConversation> response) {
                recentConversationsReady = true;
                // This local list shadows the field. It collects only non-doctor conversations and
                // replaces the field once the loop ends.
                List<RecentConversation> recentConversations = new ArrayList<>();
                for(RecentConversation recentConversation: response) {
                    if(recentConversation.getTypeUser() == Contact.Types.DOCTOR) {
                        recentConversationsWithDoctors.put(recentConversation.getIdUserContact(),recentConversation);
                    }else {
                        recentConversations.add(recentConversation);
                    }
                }

                // Because the map is never cleared, once any doctor conversation has been seen,
                // every later response reports the map again.
                if(recentConversationsWithDoctors.size()>0) {
                    doctorsRecentConversationCallback.onResponse(recentConversationsWithDoctors);
                }

                ListPTDoctor.this.recentConversations = recentConversations;
                updateData();
            }
        });
    }

    private void getRelations() {
        firebaseManager.getRelations(Roles.ESPECIALISTA, doctorId, new OnFirebaseValue<HashMap<String, Object>>() {
            @Override
            public void onResponse(HashMap<String, Object> response) {
                relationsReady = true;
                if(isConvenio) {
                    // Checks every relation against each agreement id. Relations whose key matches
                    // no id are dropped.
                    for(String idPatient: patientsBA){
                        for(Map.Entry<String,Object> relation : response.entrySet()){
                            if(idPatient.equals(relation.getKey())) {
                                relations.put(relation.getKey(),relation.getValue());
                            }
                        }
                    }
                }else {
                    relations = response;
                }
                updateData();
            }
        });
    }

    private void getFamilyRelations() {
        firebaseManager.getFamilyRelations(Roles.ESPECIALISTA, doctorId, new OnFirebaseValue<HashMap<String, Object>>() {
            @Override
            public void onResponse(HashMap<String, Object> response) {
                familyRelationsReady = true;
                if(isConvenio) {
                    for(String idPatient: patientsBA){
                        for(Map.Entry<String,Object> relation : response.entrySet()){
                            if(idPatient.equals(relation.getValue().toString())) {
                                familyRelations.put(relation.getKey(),relation.getValue());
                            }
                        }
                    }
                }else {
                    familyRelations = response;
                }
                updateData();
            }
        });
    }

    private void getPatientsByBusinessAgreements() {
        firebaseManager.getPatientsByBusinessAgreements(idBA, convenioCategory, new OnFirebaseValue<List<String>>() {
            @Override
            public void onResponse(List<String> response) {
                // The following updateData call finds no relation flag set, so it requests both
                // relation maps.
                patientsBA = response;
                updateData();
            }
        });
    }

    // updateData
    @Override
    public void updateData() {
        // Relations
        if(!relationsReady && !familyRelationsReady) {
            // On the other path getContacts has already started both requests. While only one of
            // them has answered, none of the branches matches, so the call waits for the second
            // response.
            getRelations();getFamilyRelations();
        }else if(relationsReady && familyRelationsReady && !recentConversationsReady) {
            // Recent conversations
            getRecentConversations(idBA);
        }else if(relationsReady && familyRelationsReady && !recentConversationRelations) {
            // Relations from recent conversations
            recentConversationRelations();
        }else if(relationsReady && familyRelationsReady && !patientsReady) {
            // Patients
            getPatients();
        }

        else if(relationsReady && familyRelationsReady) {
            // Contacts
            dataToContactList();
            // Sorting applies whatever setFilters stored. The sorted list replaces contacts before
            // it is handed to the callback set by getContacts.
            contacts = sortContacts.sort(contacts,Roles.ESPECIALISTA);
            contactsCallback.onResponse(contacts);
        }
    }

    // Validar las recent conversations que los contactos que aparecen esten en relations
    private void recentConversationRelations() {
        // The flag is set before filtering, so the updateData call at the end moves on to loading
        // patients instead of repeating this step. Example: conversations with A, B and C, where A
        // is in relations and C in familyRelations, leave A and C.
        recentConversationRelations = true;
        List<RecentConversation> newRecentConversationsList = new ArrayList<>();
        for(RecentConversation recentConversation: recentConversations) {
            if(relations.get(recentConversation.getIdUserContact()) != null || familyRelations.get(recentConversation.getIdUserContact()) != null){
                newRecentConversationsList.add(recentConversation);
            }

        }
        recentConversations = newRecentConversationsList;
        updateData();
    }

    // Creación de lista de chats
    private void dataToContactList() {
        // A fresh list is built on each call. Conversation contacts go in first, without a
        // duplicate check, so a patient with a conversation keeps the contact that carries it.
        // Relation-only patients are added through addContact, which skips ids already present.
        // Patients absent from the cache, such as failed fetches, are left out.
        contacts = new ArrayList<>();
        for(RecentConversation recentConversation: recentConversations) {
            Patient patient = getPatientFromPatients(recentConversation.getIdUserContact());
            if(patient != null) {
                Contact contact = new Contact(patient,recentConversation);
                contacts.add(contact);
            }
        }
        for(Map.Entry<String,Object> relation : relations.entrySet()){
            Patient patient = getPatientFromPatients(relation.getKey());
            if(patient != null) {
                Contact contact = new Contact(patient,null);
                addContact(contact);
            }
        }

        for(Map.Entry<String,Object> relation : familyRelations.entrySet()){
            Patient patient = getPatientFromPatients(relation.getKey());
            if(patient != null) {
                Contact contact = new Contact(patient,null);
                addContact(contact);
            }
        }
        Log.i(tag, "updateData: Contacts "+contacts);
    }

    private void getPatients() {
        Log.i(tag, "getPatients: "+relations);
        Log.i(tag, "getPatients: "+familyRelations);
        for(Map.Entry<String,Object> relation : relations.entrySet()){
            // getPatient passes false here and true for family entries. It returns early for ids
            // that are already cached or already requested.
            getPatient(relation.getKey(), false);
        }

        for(Map.Entry<String,Object> relation : familyRelations.entrySet()){
            getPatient(relation.getKey(), true);
        }

        // With no relations, no fetch would ever answer, so readiness is set here directly.
        if(relations.isEmpty() && familyRelations.isEmpty()) {
            patientsReady = true;
            updateData();
        }
    }

    private void getPatient(String id, Boolean isFamily) {
        Patient patient = getPatientFromPatients(id);
        if(patient == null) {
            // A linear scan. An id that was already requested returns without sending a second
            // request.
            for (String idPatientRequested : patientsRequested) {
                if (idPatientRequested.equals(id)) {
                    return;
                }
            }
            patientsRequested.add(id);
            firebaseManager.getPatient(id, isFamily, new OnFirebaseValue<Patient>() {
                @Override
                public void onResponse(Patient response) {
                    if (response != null) {
                        patients.put(id,response);
                    }else patientsFailed++;

                    // Example: three requests where one answers null give failed = 1. After the
                    // other two arrive, 2 == 3 - 1, so the step completes. This depends on every
                    // request answering.
                    if(patients.size() == patientsRequested.size()-patientsFailed) {
                        patientsReady = true;
                        updateData();
                    }
                }
            });
        }
    }

    // Firebase - Presenter
    private Patient getPatientFromPatients(String key) {
        Patient patient = patients.get(key);
        return patient;
    }

    private void addContact(Contact contact) {
        // Duplicates are detected by user id with a linear scan over the current list.
        for(Contact c: contacts) {
            if(c.getUser().getId().equals(contact.getUser().getId())) {
                return;
            }
        }
        contacts.add(contact);
    }

    @Override
    public void finish() {
        // Delegates to the single FirebaseManager that every request in this class went through.
        firebaseManager.finish();
    }
}

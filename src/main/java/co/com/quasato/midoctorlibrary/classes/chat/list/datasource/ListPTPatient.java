/*
 * Builds the chat contact list for a patient from two parallel Firebase requests plus doctor
 * details held by the presenter. One request fetches the patient's relations, or family relations
 * when patient.getFamily() is true; the other fetches recent conversations. Each response sets a
 * flag and calls updateData. updateData does nothing until both flags are set and the presenter
 * reports its doctors ready; then it rebuilds the whole list, sorts it and passes it to the
 * callback.
 */
package co.com.quasato.midoctorlibrary.classes.chat.list.datasource;

import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.chat.list.ListPT;
import co.com.quasato.midoctorlibrary.classes.chat.list.subviews.filter.FilterVW;
import co.com.quasato.midoctorlibrary.classes.chat.list.util.SortContacts;
import co.com.quasato.midoctorlibrary.classes.chat.managers.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.chat.model.Contact;
import co.com.quasato.midoctorlibrary.classes.chat.model.Doctor;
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

public class ListPTPatient implements ListPTDataSource {
    static String tag = ListPTPatient.class.getSimpleName();

    /**
     * Set by getContacts. updateData hands the built list to it.
     */
    private OnFirebaseValue<List<Contact>> contactsCallback = null;
    private FirebaseManager firebaseManager = new FirebaseManager();
    private SortContacts sortContacts = new SortContacts();
    private Patient patient;

    // Necesarios
    private HashMap<String, Object> relations = new HashMap<>();
    private List<RecentConversation> recentConversations = new ArrayList<>();
    private List<Contact> contacts = new ArrayList<>();
    private Boolean recentConversationsReady = false;
    private Boolean relationsReady = false;
    /**
     * Serves both as a readiness gate and as the source of Doctor objects for each id.
     */
    private ListPT presenter; // Usamos el metodo getDoctorFromDoctors(String id)
    private String idBA;

    public ListPTPatient(Patient patient, ListPT presenter, String idBA) {
        this.patient = patient;
        this.presenter = presenter;
        this.idBA = idBA;
    }

    @Override
    public void getContacts(OnFirebaseValue<List<Contact>> callback) {
        contactsCallback = callback;
        // Only one relation request is made. Both kinds write the same field and flag, so
        // relationsReady covers either.
        if (!patient.getFamily()) {
            getRelations();
        } else {
            getFamilyRelations();
        }
        // Requested at the same time as the relations, so the two responses may arrive in either
        // order.
        getRecentConversations(idBA);
    }

    @Override
    public void setFilters(String searchText, EnumMap<FilterVW.FilterTypes, SelectableModel> filters, Boolean showPhoto) {
        sortContacts.setFilters(searchText,filters,showPhoto);
    }

    // Relations
    private void getRelations() {
        firebaseManager.getRelations(Roles.USUARIO, patient.getId(), new OnFirebaseValue<HashMap<String, Object>>() {
            @Override
            public void onResponse(HashMap<String, Object> response) {
                relationsReady = true;
                relations = response;
                updateData();
            }
        });
    }

    private void getFamilyRelations() {
        firebaseManager.getFamilyRelations(Roles.USUARIO, patient.getId(), new OnFirebaseValue<HashMap<String, Object>>() {
            @Override
            public void onResponse(HashMap<String, Object> response) {
                relationsReady = true;
                relations = response;
                updateData();
            }
        });
    }

    // Recent conversations
    private void getRecentConversations(String idBA) {
        firebaseManager.getRecentConversations(Roles.USUARIO, patient.getId(), idBA, new OnFirebaseValue<List<RecentConversation>>() {
            @Override
            public void onResponse(List<RecentConversation> response) {
                recentConversationsReady = true;
                recentConversations = response;
                updateData();
            }
        });
    }

    @Override
    public void updateData() {
        // Example: relations arrive, then conversations, while the presenter's doctors are not yet
        // ready. Both calls do nothing, and the list appears only on a later updateData call made
        // once getDoctorsReady is true.
        if(relationsReady && recentConversationsReady && presenter.getDoctorsReady()) {
            Log.i(tag, "updateData: DataReady");
            Log.i(tag, "updateData: "+relations);
            Log.i(tag, "updateData: "+recentConversations);
            contacts = new ArrayList<>();
            for(RecentConversation recentConversation: recentConversations) {
                // A conversation is kept only if its contact has a non-null relation value and the
                // presenter knows the doctor. These are added without a duplicate check.
                if(relations.get(recentConversation.getIdUserContact()) != null) {
                    Doctor doctor = presenter.getDoctorFromDoctors(recentConversation.getIdUserContact());
                    if(doctor != null) {
                        Contact contact = new Contact(doctor,recentConversation);
                        contacts.add(contact);
                    }
                }
            }
            // Doctors related to the patient but without a conversation are added through
            // addContact, which skips ids already listed.
            for(Map.Entry<String,Object> relation : relations.entrySet()){
                Doctor doctor = presenter.getDoctorFromDoctors(relation.getKey());
                if(doctor != null) {
                    Contact contact = new Contact(doctor,null);
                    addContact(contact);
                }
            }
            // Sorting applies the filters stored by setFilters.
            contacts = sortContacts.sort(contacts, Roles.USUARIO);
            contactsCallback.onResponse(contacts);
        }
    }

    /**
     * Duplicates are detected by user id with a linear scan over the current list.
     */
    private void addContact(Contact contact) {
        for(Contact c: contacts) {
            if(c.getUser().getId().equals(contact.getUser().getId())) {
                return;
            }
        }
        contacts.add(contact);
    }

    @Override
    public void finish() {
        // Delegates to the single FirebaseManager used by all three requests.
        firebaseManager.finish();
    }
}

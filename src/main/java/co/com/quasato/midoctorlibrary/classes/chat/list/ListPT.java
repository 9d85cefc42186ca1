/*
 * Presents a two-tab chat list, with the user's contacts on one tab and all doctors on the other,
 * driving a ListCT.View and two RecyclerView adapters from Firebase data. Construction reads the
 * launch Bundle and starts the doctor fetch. For a USUARIO it first resolves the family and which
 * patient to act for; contacts then come from a ListPTDataSource chosen by role. Each asynchronous
 * callback records what changed in typeUpdate and calls updateViewsWithData, which refreshes
 * unread badges and the visible tab and then clears typeUpdate. Search and filter input is pushed
 * both to the data source and to SortDoctors. Selections become Bundles for ChatVW or, on a call
 * launch, a video call request.
 */
package co.com.quasato.midoctorlibrary.classes.chat.list;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.MiDoctorActivity;
import co.com.quasato.midoctorlibrary.classes.chat.list.adapters.ContactListAdapter;
import co.com.quasato.midoctorlibrary.classes.chat.list.adapters.DoctorsListAdapter;
import co.com.quasato.midoctorlibrary.classes.chat.list.datasource.ListPTDataSource;
import co.com.quasato.midoctorlibrary.classes.chat.list.datasource.ListPTDoctor;
import co.com.quasato.midoctorlibrary.classes.chat.list.datasource.ListPTPatient;
import co.com.quasato.midoctorlibrary.classes.chat.list.subviews.filter.FilterVW;
import co.com.quasato.midoctorlibrary.classes.chat.list.util.OnContactSelectedListener;
import co.com.quasato.midoctorlibrary.classes.chat.list.util.OnDoctorSelectedListener;
import co.com.quasato.midoctorlibrary.classes.chat.list.util.SortDoctors;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.ChatVW;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.data.CipherChat;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.chat.managers.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.chat.model.Contact;
import co.com.quasato.midoctorlibrary.classes.chat.model.Doctor;
import co.com.quasato.midoctorlibrary.classes.chat.model.Patient;
import co.com.quasato.midoctorlibrary.classes.chat.model.RecentConversation;
import co.com.quasato.midoctorlibrary.classes.chat.model.Roles;
import co.com.quasato.midoctorlibrary.classes.chat.model.SelectableModel;
import co.com.quasato.midoctorlibrary.classes.chat.util.CallerHelper;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.security.CryptoException;

import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ListPT implements ListCT.Presenter, OnContactSelectedListener, OnDoctorSelectedListener {

    private static String tag = ListPT.class.getSimpleName();

    // Información de los médicos
    private List<Doctor> doctors = new ArrayList<>();
    /**
     * List that doctors is re-derived from on each doctors refresh and that getDoctorFromDoctors
     * searches; finalGetDoctor points it at the same list object it has just stored in doctors.
     */
    private List<Doctor> originalDoctors = new ArrayList<>();

    // -- pacientes y familiares - Info de usuario
    private List<Patient> patients = new ArrayList<>();
    /**
     * Patient whose contacts are listed for a USUARIO; it stays null until one is chosen, and
     * getBundleContact and getBundleDoctor dereference it for that role.
     */
    private Patient selectedPatient;

    /**
     * Contacts of the current data source; each non-null getContacts response replaces it
     * wholesale, and onContactSelected indexes it by adapter position.
     */
    private List<Contact> contacts = new ArrayList<>();

    // ---- Conversación reciente con otros médicos
    private HashMap<String, RecentConversation> recentConversationsDoctors = new HashMap<>();

    /**
     * Role-specific contact source; getData finishes the previous one before replacing it, and
     * several methods skip their refresh while it is null.
     */
    private ListPTDataSource contactsListDataSource;

    /**
     * Current filter selection, search text and availability flag; the private setFilters pushes
     * all three together, and showFilterView seeds the dialog with them.
     */
    private EnumMap<FilterVW.FilterTypes, SelectableModel> filterList = new EnumMap<>(FilterVW.FilterTypes.class);
    private String searchString = "";
    private Boolean filterByAvailability = false;
    private SortDoctors sortDoctors = new SortDoctors();

    /**
     * Tab currently shown; only start, showMyContacts and showAllDoctors assign it.
     */
    private ListingState state = ListingState.MYCONTACTS;

    private enum ListingState {
        MYCONTACTS, DOCTORS
    }

    /**
     * Kind of data that arrived since the last view refresh; updateViewsWithData reads it and
     * resets it to NONE, so each value is consumed by one refresh.
     */
    private enum TypeUpdate {
        NONE, CONTACTSUPDATE, DOCTORSUPDATE
    }

    private DoctorsListAdapter doctorsAdapter;
    private ContactListAdapter contactAdapter;

    private TypeUpdate typeUpdate = TypeUpdate.NONE;

    /**
     * Number of getPatient requests expected to yield a patient: it goes up per request and down
     * when a request returns null, and it is compared with patients.size() to detect that all
     * lookups are in. Example: self plus two relatives gives 3; if one returns null it drops to 2,
     * and the check passes once two patients have been added.
     */
    private Integer patientsToGet = 0;

    /**
     * firstLoad stays true until updateMyContactsListView first sees both lists ready, and the
     * doctors tab is not re-sorted while it is true.
     */
    private Boolean doctorsReady = false;
    private Boolean contactsReady = false;
    private Boolean firstLoad = true;
    private Boolean userHasFamily = false;
    /**
     * Set on each tab switch and cleared only by unlockTabChange; while it is set, showMyContacts
     * and showAllDoctors do nothing.
     */
    private Boolean tabsLocked = false;
    /**
     * When true, convenioId and categoriaConvenio are written into every chat Bundle, the fetched
     * doctors are narrowed to the agreement, and the toolbar shows the agreement name.
     */
    private Boolean isConvenio = false;
    private Boolean isSelectedPatient = false;
    /**
     * Makes getPatient and onResume offer the patient picker only once.
     */
    private Boolean showSelectPatient = false;

    /**
     * Last tapped contact; it is never cleared, so later Bundles built by getBundleContact reuse
     * it.
     */
    private Contact contactSelected;
    /**
     * Empty string means no agreement; setBA maps an empty id to isConvenio false.
     */
    private String convenioId = "";


    private ListCT.View view;
    private Context context;
    private AppCompatActivity activity;
    private Bundle args;
    CipherChat cipherChat;
    private String userID;
    private Roles userRol;
    /**
     * Read from the same FIREBASE_USERID key as userID, with an empty default; when USER_SELECTED
     * is set, getPatient matches it against patient ids.
     */
    private String idUserSelected;

    private String categoriaConvenio;

    private FirebaseManager firebaseManager;
    private CallerHelper callerHelper;
    private Bundle argsCall;

    /**
     * Set by setBA so that the next onResume rebuilds the data source with getData instead of only
     * redrawing the views.
     */
    private boolean changeBA = false;
    /**
     * Makes checkLaunchOption act only on its first call.
     */
    private boolean firstTime = true;
    /**
     * Set when the user taps the contacts tab, so updateMyContactsListView keeps an empty contact
     * list on screen instead of jumping to doctors; it is cleared after one contacts update.
     */
    private boolean touchShowContact = false;

    /**
     * USER_ROLE 1 maps to ESPECIALISTA and any other value maps to USUARIO. With null args the ids
     * stay null and the flags keep their defaults. initFirebase starts the asynchronous loads from
     * within the constructor itself.
     */
    ListPT(ListCT.View view, Bundle args, AppCompatActivity context) {
        this.view = view;
        this.context = context;
        activity = context;
        this.args = args;
        cipherChat = new CipherChat(context);
        if (args != null) {
            this.userID = args.getString("FIREBASE_USERID");
            this.userRol = args.getInt("USER_ROLE") == 1 ? Roles.ESPECIALISTA : Roles.USUARIO;
            this.idUserSelected = args.getString("FIREBASE_USERID", "");
            this.isSelectedPatient = args.getBoolean("USER_SELECTED", false);

            this.isConvenio = args.getBoolean("IS_CONVENIO", false);
            if (isConvenio) {
                this.convenioId = args.getString("CONVENIO_ID");
                this.categoriaConvenio = args.getString("CONVENIO_CAT");
            }
        }

        this.firebaseManager = new FirebaseManager();

        this.callerHelper = new CallerHelper(context);

        initFirebase();
    }

    /**
     * finalGetDoctor and updateViewsWithData later swap the list through setDoctors, so this must
     * run before the first doctors response arrives.
     */
    @Override
    public void setDoctorsRecyclerView(RecyclerView recyclerView) {
        doctorsAdapter = new DoctorsListAdapter(doctors, context, this);
        recyclerView.setAdapter(doctorsAdapter);
    }


    /**
     * Passes this presenter as both the contact and the doctor selection listener; later contact
     * lists reach the adapter through setContacts.
     */
    @Override
    public void setContactsRecyclerView(RecyclerView mRecyclerView) {
        contactAdapter = new ContactListAdapter(contacts, context, this, this);
        mRecyclerView.setAdapter(contactAdapter);
    }


    //--- lifecycle methods
    @Override
    public void start() {
        view.showLoadingView();
        if (doctorsReady && contactsReady) {
            if (state == ListingState.MYCONTACTS) {
                state = ListingState.DOCTORS;
                showMyContacts();
            } else {
                state = ListingState.MYCONTACTS;
                showAllDoctors();
            }

            // With more than one patient and none chosen, the picker or the USER_SELECTED_ID
            // preselection is offered again, without checking showSelectPatient.
            if (selectedPatient == null && patients.size() > 1) {
                sortPatients();
                validShowSelectPatient();
                view.showSelectPatientsBtn();
            }

            if (userRol == Roles.USUARIO) {
                view.showBtnFilter();
            }

        }
    }

    @Override
    public void onResume() {
        // Offers the patient picker only once and only while several patients exist and none is
        // chosen.
        if (!showSelectPatient && selectedPatient == null && patients.size() > 1) {
            sortPatients();
            validShowSelectPatient();
            showSelectPatient = true;
        }
        if (selectedPatient != null && patients.size() > 1) {
            view.setPatientName(selectedPatient.getFullName());
            view.showSelectPatientsBtn();
        }

        if (userRol == Roles.ESPECIALISTA) {
            view.setBtnContactsText(R.string.mdl_list_mycontacts_doctor);
        } else {
            view.showBtnFilter();
            view.setBtnContactsText(R.string.mdl_list_mycontacts_patient);
        }

        // A changed agreement needs a new data source, so getData rebuilds it; otherwise the views
        // are only redrawn from cached data.
        if (changeBA) {
            getData();
            changeBA = false;
        } else {
            updateViewsWithData();
        }

        if (isConvenio) {
            // The agreement name arrives asynchronously and is shown as " - name"; a null name
            // leaves the toolbar text as it was.
            firebaseManager.getNameBA(convenioId, new OnFirebaseValue<String>() {
                @Override
                public void onResponse(String response) {
                    if (response != null)
                        view.setTextToolbar(String.format(" - %s", response));
                }
            });
        } else {
            view.setTextToolbar("");
        }

    }

    //... firebase ifc
    private void initFirebase() {
        // Doctors and contacts load in parallel, and each path sets its own readiness flag.
        getDoctors();
        loadData();
    }

    /**
     * A null response still marks doctors ready, so the loading view can close with an empty
     * doctors list.
     */
    private void getDoctors() {
        firebaseManager.getDoctors(new OnFirebaseValue<List<Doctor>>() {
            @Override
            public void onResponse(final List<Doctor> response) {
                if (response == null) {
                    doctorsReady = true;
                    view.hideLoadingView();
                } else {
                    // Under an agreement, only doctors whose id appears in the agreement's id list
                    // are kept, in the order of the full list. Example: doctors A, B, C with
                    // agreement ids C, A yield A, C. An id listed twice adds that doctor twice.
                    if (isConvenio) {
                        firebaseManager.getDoctorsByBusinessAgreements(convenioId, categoriaConvenio, new OnFirebaseValue<List<String>>() {
                            @Override
                            public void onResponse(List<String> response2) {
                                List<Doctor> convenio = new ArrayList<>();
                                for (int i = 0; i < response.size(); i++) {
                                    String doctorId = response.get(i).getId();
                                    for (String idDocConvenio : response2) {
                                        if (doctorId.equals(idDocConvenio))
                                            convenio.add(response.get(i));
                                    }
                                }
                                finalGetDoctor(convenio);
                            }
                        });
                    } else {
                        finalGetDoctor(response);
                    }
                }
            }
        });
    }

    /**
     * On the very first load it sorts with no recent conversations and pushes the result to the
     * adapter; afterwards it only stores the list and leaves sorting to updateViewsWithData. On
     * the contacts tab, only a USUARIO's data source is asked to update; an ESPECIALISTA on that
     * tab gets no refresh from here.
     */
    private void finalGetDoctor(List<Doctor> doctors) {
        if (!doctorsReady && firstLoad) {
            this.doctors = sortDoctors.sort(doctors, new HashMap<String, RecentConversation>());
            doctorsAdapter.setDoctors(this.doctors);
            doctorsAdapter.notifyDataSetChanged();
        } else {
            this.doctors = doctors;
        }
        originalDoctors = this.doctors;
        doctorsReady = true;
        typeUpdate = TypeUpdate.DOCTORSUPDATE;
        if (state == ListingState.MYCONTACTS) {
            if (userRol == Roles.USUARIO) {
                if (contactsListDataSource != null)
                    contactsListDataSource.updateData();
            }
        } else {
            updateViewsWithData();
        }
        doctorsReady = true;
        view.hideLoadingView();
    }

    /**
     * A USUARIO must first resolve which patient to act for, so family lookup comes first; other
     * roles, or a user who already has a patient, load contacts directly.
     */
    private void loadData() {
        if (userRol == Roles.USUARIO && selectedPatient == null) {
            getFamily();
        } else {
            getData();
        }
    }

    /**
     * The family map's keys are used as patient ids. The user's own record is requested after
     * every relative's request, so patientsToGet covers the relatives plus self.
     */
    private void getFamily() {
        firebaseManager.getUserFamily(userID, new OnFirebaseValue<HashMap<String, Object>>() {
            @Override
            public void onResponse(HashMap<String, Object> response) {
                if (response != null && response.size() > 0) {
                    userHasFamily = true;
                    view.showSelectPatientsBtn();
                    for (Map.Entry<String, Object> entry : response.entrySet()) {
                        getPatient(entry.getKey(), true);
                    }
                } else {
                    view.hideSelectPatientsBtn();
                }
                getPatient(userID, false);
                Log.i(tag, "onResponse: patientsToGet : " + patientsToGet);

            }
        });
    }

    /**
     * Counts the request before sending it, so completion can be detected whatever order responses
     * arrive in. Without family, the single response selects the patient directly or shows an
     * error. With family, nothing happens until every expected patient has arrived; then the list
     * is sorted and the launch-selected patient is chosen, or the picker is offered if
     * view.getViewState() is true.
     */
    private void getPatient(final String userId, final Boolean isFamily) {
        patientsToGet++;
        firebaseManager.getPatient(userId, isFamily, new OnFirebaseValue<Patient>() {
            @Override
            public void onResponse(Patient patient) {
                if (patient != null) {
                    patients.add(patient);
                } else {
                    patientsToGet--;
                }
                if (!userHasFamily) {
                    if (patient != null) {
                        selectPatient(patient);
                    } else {
                        view.showMessage(context.getString(R.string.mdl_list_errorGetUser));
                    }
                } else {
                    if (patients.size() == patientsToGet) {
                        sortPatients();
                        // idUserSelected comes from FIREBASE_USERID, so this selects the patient
                        // whose id equals the launching user's id; a repeat of the same id returns
                        // early inside selectPatient.
                        if (isSelectedPatient) {
                            for (Patient patient2 : patients) {
                                if (patient2.getId().equals(idUserSelected)) {
                                    selectPatient(patient2);
                                }
                            }
                        } else {
                            if (view.getViewState() && !showSelectPatient) {
                                validShowSelectPatient();
                                showSelectPatient = true;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The comparator ranks a MY_PERFIL patient ahead of any other and treats every other pair as
     * equal; Collections.sort is stable, so equal patients keep their arrival order.
     */
    public void sortPatients() {
        Collections.sort(patients, new Comparator<Patient>() {
            @Override
            public int compare(Patient patient1, Patient patient2) {
                if (patient1.getRelation() == Patient.Relationship.MY_PERFIL && patient2.getRelation() != Patient.Relationship.MY_PERFIL) {
                    return -1;
                }
                return 0;
            }
        });
    }

    /**
     * Choosing the patient already selected (same id) does nothing. Otherwise it reloads contacts
     * for that patient and hands it to the hosting activity, which must be a MiDoctorActivity,
     * then runs the one-time launch option. A launch ID_SPECIALITY replaces the whole filter set
     * with that single speciality and turns availability filtering off. args must be non-null
     * here.
     */
    public void selectPatient(Patient patientSelected) {
        if (this.selectedPatient != null && this.selectedPatient.getId().equals(patientSelected.getId())) {
            return;
        }
        selectedPatient = patientSelected;
        view.setPatientName(selectedPatient.getFullName());
        getData();
        ((MiDoctorActivity) activity).setSelectedPatient(selectedPatient);
        checkLaunchOption();

        if (args.containsKey("ID_SPECIALITY")) {
            EnumMap<FilterVW.FilterTypes, SelectableModel> filterView = new EnumMap<>(FilterVW.FilterTypes.class);
            filterView.put(FilterVW.FilterTypes.SPECIALITY,
                    MiDoctor.getInstance().getSpecialities().get(args.getString("ID_SPECIALITY")));
            setFilters(filterView, false);
        }
    }

    @Override
    public void selectPatient(String idPatient) {
        if (this.selectedPatient != null && this.selectedPatient.getId().equals(idPatient)) {
            return;
        }
        for (Patient p : patients) {
            if (p.getId().equals(idPatient)) {
                selectedPatient = p;
            }
        }
        getData();
        ((MiDoctorActivity) activity).setSelectedPatient(selectedPatient);
    }

    @Override
    public void setBA(String convenioId, String categoriaConvenio) {
        this.convenioId = convenioId;
        this.categoriaConvenio = categoriaConvenio;
        if (convenioId.equals("")) {
            this.isConvenio = false;
        } else {
            this.isConvenio = true;
        }
        changeBA = true;
    }

    @Override
    public String decriptMessage(String message) {
        try {
            return cipherChat.decryptLastMessageList(message, context.getPackageName());
        } catch (CryptoException e) {
            Log.e("ListPT", "decriptMessage: ", e.fillInStackTrace());
        }
        return null;
    }

    /**
     * Acts only on its first call and does what TYPE_SERVICE in the launch args asks: chat opens
     * ChatVW, call starts a video call, and any other value does nothing. A USUARIO reaches it
     * from selectPatient. An ESPECIALISTA reaches it after a contacts response, so
     * getBundleContact can find the remote user among the loaded contacts.
     */
    private void checkLaunchOption() {
        if (firstTime) {
            firstTime = false;
            if (args.getString("TYPE_SERVICE", "").equals("chat")) {
                ChatVW chatVW = new ChatVW();
                Bundle argsMsj = getBundleContact();
                argsMsj.putString("USER_REMOTE_ID", args.getString("USER_REMOTE_ID"));
                chatVW.setArguments(argsMsj);
                view.navigateToFragment(chatVW);
            } else if (args.getString("TYPE_SERVICE", "").equals("call")) {
                // argsCall is a field because the asynchronous callbacks read it; the success path
                // clones it, so the launched Bundle gets the call id without altering argsCall.
                argsCall = getBundleContact();
                argsCall.putString("USER_REMOTE_ID", args.getString("USER_REMOTE_ID"));
                view.showLoadingView();
                // These values come from the Bundle just built, so they fall back to empty strings
                // when no agreement is active or no FAMILIAR_ID was written.
                final String familyId = argsCall.getString("FAMILIAR_ID", "");
                final String idBA = argsCall.getString("CONVENIO_ID", "");
                final String convenioCat = argsCall.getString("CONVENIO_CAT", "");
                FirebaseUser user = MiDoctor.getInstance().getFirebaseAuth().getCurrentUser();
                // A call needs a signed-in, non-anonymous Firebase user; getIdToken(false) reuses
                // the cached token unless it has expired. Every outcome hides the loading view,
                // and each failure also shows the same init-call error.
                if (user != null && !user.isAnonymous()) {
                    user.getIdToken(false)
                            .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                @Override
                                public void onComplete(Task<GetTokenResult> task) {
                                    if (task.isSuccessful()) {
                                        String idToken = task.getResult().getToken();
                                        callerHelper.startCall(argsCall.getString("USER_REMOTE_ID"), idBA, convenioCat,
                                                familyId, "", "", "", idToken, new OnVolleyResponse() {
                                                    @Override
                                                    public void onResponse(JSONObject jsonObject) {
                                                        try {
                                                            Bundle bundle = (Bundle) argsCall.clone();
                                                            // JSONObject.get throws JSONException when
                                                            // videoCallId is missing; that is logged and no call
                                                            // is launched.
                                                            bundle.putString("VIDEOLLAMADA_ID", (String) jsonObject.get("videoCallId"));
                                                            view.launchCall(bundle);
                                                        } catch (JSONException ex) {
                                                            Log.e(tag, "startCallChatPTError", ex.fillInStackTrace());
                                                        }
                                                        view.hideLoadingView();

                                                    }

                                                    @Override
                                                    public void onError(VolleyError error) {
                                                        view.hideLoadingView();
                                                        view.showMessage(context.getString(R.string.mdl_videoCall_errorInitCall));
                                                    }
                                                });

                                    } else {
                                        view.hideLoadingView();
                                        view.showMessage(context.getString(R.string.mdl_videoCall_errorInitCall));
                                    }
                                }
                            });
                } else {
                    view.hideLoadingView();
                    view.showMessage(context.getString(R.string.mdl_videoCall_errorInitCall));
                }

            }
        }
    }

    /**
     * Rebuilds the contact source for the current role and loads contacts from it. An ESPECIALISTA
     * gets a ListPTDoctor scoped to their own id and the current agreement, plus a recent doctor
     * conversations feed that refreshes the doctors' unread badge.
     */
    private void getData() {
        if (userRol == Roles.ESPECIALISTA) {
            ListPTDoctor contactsListDoctor = new ListPTDoctor(MiDoctor.getInstance().getUserID(), convenioId, categoriaConvenio);
            contactsListDoctor.getDoctorsRecentConversations(new OnFirebaseValue<HashMap<String, RecentConversation>>() {
                @Override
                public void onResponse(HashMap<String, RecentConversation> response) {
                    recentConversationsDoctors = response;
                    typeUpdate = TypeUpdate.DOCTORSUPDATE;
                    updateViewsWithData();
                }
            });
            if (contactsListDataSource != null)
                contactsListDataSource.finish();
            contactsListDataSource = contactsListDoctor;
        } else {
            // For a user who has not selected a patient yet, the existing data source is kept. If
            // none exists yet, getContacts is skipped below.
            if (selectedPatient != null) {
                if (contactsListDataSource != null)
                    contactsListDataSource.finish();
                contactsListDataSource = new ListPTPatient(selectedPatient, this, convenioId);
            }
        }

        if (contactsListDataSource == null)
            return;
        // A null response is only logged; contacts and contactsReady keep their previous values.
        contactsListDataSource.getContacts(new OnFirebaseValue<List<Contact>>() {
            @Override
            public void onResponse(List<Contact> response) {
                if (response != null) {
                    contacts = response;
                    Log.i(tag, "getContactsRespons: " + contacts);
                    contactsReady = true;
                    typeUpdate = TypeUpdate.CONTACTSUPDATE;
                    updateViewsWithData();
                    // Only an ESPECIALISTA checks the launch option here, because its contacts
                    // must be loaded before getBundleContact can look up the remote user.
                    if (userRol == Roles.ESPECIALISTA) {
                        checkLaunchOption();
                    }
                } else {
                    Log.d("MiDoctor", "onResponse: NUNUNULLLLLLL");
                }
            }
        });
    }

    private void updateViewsWithData() {

        if (view == null) {
            return;
        }

        // Contacts without a message add nothing. Example: unread counts 2, 0 and 5, plus one
        // contact with no message, give a badge of 7.
        int totalUnread = 0;

        for (Contact contact : contacts) {
            if (contact.getMessage() != null) {
                totalUnread += contact.getMessage().getUnreadMessages();
            }
        }
        view.updateContactsUnreadMsg(totalUnread);

        // The running sum is sent after every entry, so the view ends with the total; with no
        // recent conversations the doctors badge is left untouched.
        if (recentConversationsDoctors.size() > 0 && userRol == Roles.ESPECIALISTA) {
            totalUnread = 0;
            for (HashMap.Entry<String, RecentConversation> entry : recentConversationsDoctors.entrySet()) {
                totalUnread += entry.getValue().getUnreadMessages();
                view.updateDoctorsUnreadMsg(totalUnread);
            }
        }

        if (state == ListingState.MYCONTACTS) {
            updateMyContactsListView();
        } else {
            // While firstLoad is still true this branch does nothing. After that, a DOCTORSUPDATE
            // re-sorts from originalDoctors through sortDoctors, which holds the current search
            // and filters, with an empty recent-conversations map.
            if (doctorsReady && !firstLoad) {

                if (typeUpdate == TypeUpdate.DOCTORSUPDATE) {
                    this.doctors = sortDoctors.sort(originalDoctors, new HashMap<String, RecentConversation>());
                    doctorsAdapter.setDoctors(this.doctors);
                    doctorsAdapter.notifyDataSetChanged();
                }
                view.hideLoadingView();
            }
        }

        // Clearing here means a later refresh not tied to new data does not re-sort doctors or
        // reset the contact adapter.
        typeUpdate = TypeUpdate.NONE;
    }

    /**
     * Waits until both doctors and contacts are ready. The first time, an empty contact list jumps
     * to the doctors tab instead of showing nothing. Later, for a USUARIO, an empty contacts
     * update does the same unless the user has just tapped the contacts tab. Example: a USUARIO
     * taps My contacts and updateData returns no contacts; touchShowContact is true, so the empty
     * list stays and the flag resets. Calls with any other typeUpdate change nothing.
     */
    private void updateMyContactsListView() {
        if (doctorsReady && contactsReady) {
            view.hideLoadingView();
            if (firstLoad) {
                firstLoad = false;
                if (contacts.isEmpty()) {
                    showAllDoctors();
                } else {
                    contactAdapter.setContacts(contacts);
                    contactAdapter.notifyDataSetChanged();
                }
            } else if (typeUpdate == TypeUpdate.CONTACTSUPDATE) {
                if (contacts.isEmpty() && userRol == Roles.USUARIO && !touchShowContact)
                    showAllDoctors();
                touchShowContact = false;
                contactAdapter.setContacts(contacts);
                contactAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void showSelectPatient() {
        view.showSelectPatients(patients);
    }

    /**
     * A USER_SELECTED_ID launch argument preselects that patient instead of showing the picker; if
     * no patient has that id, nothing is selected and no picker appears.
     */
    private void validShowSelectPatient() {
        if (args.containsKey("USER_SELECTED_ID")) {
            for (Patient patient : patients) {
                if (patient.getId().equals(args.getString("USER_SELECTED_ID"))) {
                    selectPatient(patient);
                }
            }
        } else {
            view.showSelectPatients(patients);
        }
    }

    //-- OnContactSelectedListener
    @Override
    public void onContactSelected(Integer position) {
        contactSelected = contacts.get(position);
        ChatVW chatVW = new ChatVW();
        chatVW.setArguments(getBundleContact());
        view.navigateToFragment(chatVW);
    }

    // -- OnDoctorSelectedListener
    @Override
    public void onDoctorSelected(Integer position) {
        Log.i(tag, "onDoctorSelected: " + position);
        Doctor doctor = doctors.get(position);

        ChatVW chatVW = new ChatVW();
        Bundle args = getBundleDoctor();
        args.putString("USER_REMOTE_ID", doctor.getId());
        chatVW.setArguments(args);
        view.navigateToFragment(chatVW);
    }

    /**
     * IS_CONVENIO is written as false first, so receivers always find the key; the agreement keys
     * follow only when one is active.
     */
    private Bundle getBundleContact() {
        Bundle args = new Bundle();
        args.putBoolean("IS_CONVENIO", false);
        if (isConvenio) {
            args.putBoolean("IS_CONVENIO", true);
            args.putString("CONVENIO_ID", convenioId);
            args.putString("CONVENIO_CAT", categoriaConvenio);
        }
        // For a USUARIO the local identity is the selected patient, so selectedPatient must be
        // set; a relative also carries the account holder's id as FAMILIAR_ID.
        if (userRol == Roles.USUARIO) {
            if (contactSelected != null)
                args.putString("USER_REMOTE_ID", contactSelected.getUser().getId());
            args.putString("FIREBASE_USERID", selectedPatient.getId());
            args.putBoolean("IS_FAMILIAR", selectedPatient.getFamily());
            if (selectedPatient.getFamily()) {
                args.putString("FAMILIAR_ID", MiDoctor.getInstance().getUserID());
            }
        } else {
            if (contactSelected == null) {
                // Busca el contacto indicado en los argumentos de lanzamiento
                for (Contact contact : contacts) {
                    if (contact.getUser().getId().equals(this.args.getString("USER_REMOTE_ID"))) {
                        contactSelected = contact;
                    }
                }
            }

            // A remote user who is not among the contacts is opened by the launch id alone, as a
            // patient who is not a family member.
            if (contactSelected != null) {
                // A specialist's contact user is cast to Patient, so it must be one; for a
                // relative, FAMILIAR_ID carries the patient's own family id.
                Patient paciente = (Patient) contactSelected.getUser();
                args.putBoolean("IS_FAMILIAR", paciente.getFamily());
                args.putString("USER_REMOTE_ID", paciente.getId());
                if (paciente.getFamily()) {
                    args.putString("FAMILIAR_ID", paciente.getFamilyId());
                }
            }
            args.putString("FIREBASE_USERID", MiDoctor.getInstance().getUserID());
        }

        args.putInt("USER_ROLE", userRol.ordinal());
        return args;
    }

    /**
     * Writes the same agreement and identity keys as getBundleContact but no remote user;
     * selectedPatient must be set for a USUARIO.
     */
    private Bundle getBundleDoctor() {
        Bundle args = new Bundle();
        args.putBoolean("IS_CONVENIO", false);
        if (isConvenio) {
            args.putBoolean("IS_CONVENIO", true);
            args.putString("CONVENIO_ID", convenioId);
            args.putString("CONVENIO_CAT", categoriaConvenio);
        }
        if (userRol == Roles.USUARIO) {
            args.putString("FIREBASE_USERID", selectedPatient.getId());
            args.putBoolean("IS_FAMILIAR", selectedPatient.getFamily());
            if (selectedPatient.getFamily()) {
                args.putString("FAMILIAR_ID", MiDoctor.getInstance().getUserID());

            }
        } else {
            args.putString("FIREBASE_USERID", MiDoctor.getInstance().getUserID());
        }

        args.putInt("USER_ROLE", userRol.ordinal());
        return args;
    }

    /**
     * Linear search by id through originalDoctors; returns null when none matches.
     */
    public Doctor getDoctorFromDoctors(String doctorKey) {
        for (Doctor doc : originalDoctors) {
            if (doc.getId().equals(doctorKey)) {
                return doc;
            }
        }
        return null;
    }

    @Override
    public void showMyContacts() {
        if (state == ListingState.DOCTORS && !tabsLocked) {
            state = ListingState.MYCONTACTS;
            tabsLocked = true;
            view.animateToMyContacts();
            if (userRol == Roles.USUARIO) {
                if (contactsListDataSource != null) {
                    touchShowContact = true;
                    contactsListDataSource.updateData();
                }
            }
        }
    }

    @Override
    public void showAllDoctors() {
        if (state == ListingState.MYCONTACTS && !tabsLocked) {
            state = ListingState.DOCTORS;
            tabsLocked = true;
            view.animateToAllDoctors();
            typeUpdate = TypeUpdate.DOCTORSUPDATE;
            updateViewsWithData();
        }
    }

    @Override
    public void unlockTabChange() {
        this.tabsLocked = false;
    }

    @Override
    public void searchStringChanged(String string) {
        Log.i(tag, "searchStringChanged: " + string);
        this.searchString = string;
        setFilters();
    }

    @Override
    public void setFilters(EnumMap<FilterVW.FilterTypes, SelectableModel> FilterList, Boolean filterByAvailability) {
        this.filterList = FilterList;
        this.filterByAvailability = filterByAvailability;
        setFilters();
        view.setColorIconFilter(false);
        if (FilterList.isEmpty()) {
            if (filterByAvailability) {
                view.setColorIconFilter(true);
            }
        } else {
            view.setColorIconFilter(true);
        }
    }

    /**
     * The contact source and SortDoctors get the same search, filters and availability. On the
     * doctors tab the list is re-sorted at once; on the contacts tab the data source is asked to
     * reload and the pending update is marked as a contacts update.
     */
    private void setFilters() {
        if (contactsListDataSource != null)
            contactsListDataSource.setFilters(searchString, filterList, filterByAvailability);
        sortDoctors.setFilters(searchString, filterList, filterByAvailability);

        if (state == ListingState.DOCTORS) {
            typeUpdate = TypeUpdate.DOCTORSUPDATE;
            updateViewsWithData();
        } else {
            if (contactsListDataSource != null)
                contactsListDataSource.updateData();
            typeUpdate = TypeUpdate.CONTACTSUPDATE;
        }

    }

    @Override
    public void showFilterView() {
        FilterVW filterVW = new FilterVW();
        filterVW.setFilterList(filterList);
        filterVW.setFilterByAvailability(filterByAvailability);
        view.showDialogFragment(filterVW);
    }

    @Override
    public void finish() {
        firebaseManager.finish();
    }

    //-- getter
    public Boolean getDoctorsReady() {
        return doctorsReady;
    }
}

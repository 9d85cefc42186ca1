/*
 * Reads chat-related data from a Firebase Realtime Database, taken once from the MiDoctor
 * singleton, and hands each result to an OnFirebaseValue callback. Most getters read once.
 * getDoctors, getRelations, getFamilyRelations and getRecentConversations instead attach listeners
 * that fire on every change, and they store each reference and listener pair in fields so that
 * finish() can detach them. A repeated call overwrites that pair, so finish() detaches only the
 * most recent listener of each kind. Failures and missing nodes become null or an empty
 * collection; which one depends on the method.
 */
package co.com.quasato.midoctorlibrary.classes.chat.managers;

import android.util.Log;

import androidx.annotation.NonNull;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.chat.model.City;
import co.com.quasato.midoctorlibrary.classes.chat.model.Doctor;
import co.com.quasato.midoctorlibrary.classes.chat.model.Patient;
import co.com.quasato.midoctorlibrary.classes.chat.model.RecentConversation;
import co.com.quasato.midoctorlibrary.classes.chat.model.Roles;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FirebaseManager {
    /**
     * Set once in the constructor from MiDoctor.getInstance().getFir(); every query in this class
     * is built from this instance.
     */
    FirebaseDatabase database;

    /**
     * Used as the log tag for the parse errors below.
     */
    private static String tag = FirebaseManager.class.getSimpleName();

    public FirebaseManager() {
        database = MiDoctor.getInstance().getFir();
    }

    /**
     * Kept as a pair so finish() can call removeEventListener with the same listener object that
     * was added.
     */
    private DatabaseReference doctorsRef;
    private ValueEventListener doctorsValueEvent;
    /**
     * The listener stays attached, so the callback runs again on every change under
     * userSearch/doctors, each time with a freshly rebuilt list.
     */
    public void getDoctors(OnFirebaseValue<List<Doctor>> callback){
        doctorsRef = database.getReference("userSearch/doctors");
        doctorsValueEvent = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.exists()) {
                    List<Doctor> doctors = new ArrayList<>();
                    // Each child's key becomes the doctor id. Children whose Doctor constructor
                    // throws are skipped without logging, so the list can be shorter than the
                    // child count, or even empty while the node exists.
                    for (DataSnapshot ds : snapshot.getChildren()) {
                        String idDoctor = ds.getKey();
                        try {
                            Doctor doctor = new Doctor(ds, idDoctor);
                            doctors.add(doctor);
                        } catch (Exception ignored) { }
                    }
                    // A missing node gives null rather than an empty list, so callers must check
                    // for null.
                    callback.onResponse(doctors);
                } else
                    callback.onResponse(null);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Cancellation is reported as null, the same as a missing node.
                callback.onResponse(null);
            }
        };
        doctorsRef.addValueEventListener(doctorsValueEvent);
    }

    /**
     * Single read of privateUsers/patients/{idUser}/family, passing the node's raw map through
     * unchanged. A missing node gives null, but cancellation gives an empty map, so a caller can
     * tell the two cases apart.
     */
    public void getUserFamily(String idUser, OnFirebaseValue<HashMap<String, Object>> callback){
        String query = String.format("privateUsers/patients/%s/family", idUser);
        database.getReference(query).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.exists()){
                    HashMap<String, Object> family = (HashMap<String, Object>) snapshot.getValue();
                    callback.onResponse(family);
                } else
                    callback.onResponse(null);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onResponse(new HashMap<>());
            }
        });
    }

    public void getPatient(String id, Boolean isChild, OnFirebaseValue<Patient> callback){
        String query = String.format("userSearch/patients/%s", id);
        String queryFamily = String.format("users/family/%s", id);

        // isChild picks the node. For example, id "abc" reads users/family/abc when isChild is
        // true and userSearch/patients/abc otherwise.
        String finalQuery = (isChild) ? queryFamily : query;

        database.getReference(finalQuery).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.exists()) {
                    try {
                        Patient patient = new Patient(snapshot, id, isChild);
                        // A patient whose full name is blank after trimming is reported as absent.
                        // A null name makes trim() throw first, and the catch below turns that
                        // into null as well.
                        if(patient.getFullName().trim().equals("") || patient.getFullName()==null)
                            callback.onResponse(null);
                        else
                            callback.onResponse(patient);
                    } catch (Exception e){
                        // Any failure while building the Patient is reported as null, the same as
                        // a missing node.
                        callback.onResponse(null);
                    }
                } else
                    callback.onResponse(null);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onResponse(null);
            }
        });
    }

    /**
     * The reference and listener for getRelations, kept for finish().
     */
    private DatabaseReference relationsRef;
    private ValueEventListener relationsValueEvent;
    public void getRelations(Roles rol, String idUser, OnFirebaseValue<HashMap<String, Object>> callback){
        // Specialists read the patients linked to them; every other role reads its doctors. For
        // example, ESPECIALISTA with idUser "d1" reads relations/patientsDoctor/d1.
        String relation = (rol == Roles.ESPECIALISTA) ? "patientsDoctor" : "doctorsPatient";
        String query = String.format("relations/%s/%s", relation, idUser);

        relationsValueEvent = new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Log.d("Firebase", "onDataChange: getRelations: " + snapshot);
                // Starts from an empty map so a missing node is delivered as empty, not null.
                HashMap<String, Object> relations = new HashMap<>();
                if(snapshot.exists())
                    relations = (HashMap<String, Object>) snapshot.getValue();
                callback.onResponse(relations);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                HashMap<String, Object> relations = new HashMap<>();
                callback.onResponse(relations);
            }
        };

        // Stored in the field before attaching, so finish() can detach it even if no data has
        // arrived yet.
        relationsRef = database.getReference(query);
        relationsRef.addValueEventListener(relationsValueEvent);
    }

    private DatabaseReference familyRelationsRef;
    private ValueEventListener familyRelationsValueEvent;
    /**
     * Same pattern as getRelations, but over the family relation nodes: familyDoctor for
     * specialists and doctorsFamily for other roles. Missing data and cancellation both yield an
     * empty map.
     */
    public void getFamilyRelations(Roles rol, String idUser, OnFirebaseValue<HashMap<String, Object>> callback){
        String relation = (rol == Roles.ESPECIALISTA) ? "familyDoctor" : "doctorsFamily";
        String query = String.format("relations/%s/%s", relation, idUser);

        familyRelationsValueEvent = new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                HashMap<String, Object> relations = new HashMap<>();
                if(snapshot.exists())
                    relations = (HashMap<String, Object>) snapshot.getValue();
                callback.onResponse(relations);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                HashMap<String, Object> relations = new HashMap<>();
                callback.onResponse(relations);
            }
        };

        // Stored so finish() can detach this listener.
        familyRelationsRef = database.getReference(query);
        familyRelationsRef.addValueEventListener(familyRelationsValueEvent);
    }

    private DatabaseReference recentConversationsRef;
    private ValueEventListener recentConversationsValueEvent;
    public void getRecentConversations(Roles rol, String userId, String baId,OnFirebaseValue<List<RecentConversation>> callback) {
        String idQueryDb = (rol == Roles.ESPECIALISTA) ? "doctors" : "patients";
        // For example, a specialist with userId "u1" reads chat/doctors/u1/recentsConversations.
        // Every other role reads under chat/patients.
        String query = String.format("chat/%s/%s/recentsConversations", idQueryDb, userId);
        Log.d("Firebase", "getRecentConversations: " + query);
        // The listener captures this copy because baId is reassigned below (to "MiDoctor" when
        // empty), which would stop it being effectively final. The copy keeps the original empty
        // value, and that value drives the branching inside the listener.
        String idBA = baId;
        recentConversationsValueEvent = new ValueEventListener(){

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Log.d( "Firebase", "onDataChange: " +  snapshot);
                List<RecentConversation> conversations = new ArrayList<>();
                if(snapshot.exists()){
                    for(DataSnapshot ds : snapshot.getChildren()){
                        try {
                            // With no business agreement, the child key identifies the
                            // conversation. Otherwise the id comes from a field inside the child.
                            if(idBA.equals("")){
                                RecentConversation recentConversation = new RecentConversation(ds, ds.getKey());
                                conversations.add(recentConversation);
                            } else {
                                if(rol == Roles.ESPECIALISTA){
                                    // For specialists, familyId takes precedence over idPatient. A
                                    // child that has neither field is skipped.
                                    if(ds.hasChild("familyId")){
                                        String familyId = ds.child("familyId").getValue(String.class);
                                        RecentConversation recentConversation = new RecentConversation(ds,familyId);
                                        conversations.add(recentConversation);
                                    } else if (ds.hasChild("idPatient")){
                                        String idPatient = ds.child("idPatient").getValue(String.class);
                                        RecentConversation recentConversation = new RecentConversation(ds, idPatient);
                                        conversations.add(recentConversation);
                                    }
                                }else {
                                    // Non-specialists always use idDoctor. If that field is
                                    // absent, getValue returns null and the conversation is built
                                    // with a null id.
                                    String idDoctor = ds.child("idDoctor").getValue(String.class);
                                    RecentConversation recentConversation = new RecentConversation(ds, idDoctor);
                                    conversations.add(recentConversation);
                                }
                            }
                        } catch (NoSuchFieldException e) {
                            // Only NoSuchFieldException is caught: that child is logged and
                            // skipped. Any other exception leaves onDataChange.
                            Log.e(tag,"onDataChangeGetRecentConversation: ", e.getCause());
                        }
                    }
                    // Both branches deliver a list, which is empty when the node is missing, so
                    // this callback never receives null.
                    callback.onResponse(conversations);
                } else
                    callback.onResponse(conversations);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                List<RecentConversation> conversations = new ArrayList<>();
                callback.onResponse(conversations);
            }
        };

        recentConversationsRef = database.getReference(query);
        // Conversations without a business agreement are stored under "MiDoctor"
        if (baId.equals(""))
            baId = "MiDoctor";
        // The filter runs on the server: only children whose idBA field equals baId are delivered.
        // When baId is empty the filter value is "MiDoctor".
        recentConversationsRef.orderByChild("idBA").equalTo(baId).addValueEventListener(recentConversationsValueEvent);
    }

    /**
     * Single read of langs/{language}/CITIES/{iso}/ITEMS ordered by NAME. The results go into a
     * HashMap keyed by CODE, which does not keep that order.
     */
    public void getCities(String language, String iso, OnFirebaseValue<HashMap<String, City>> callback){
        String query = String.format("langs/%s/CITIES/%s/ITEMS", language, iso);
        database.getReference(query).orderByChild("NAME").addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                HashMap<String, City> cities = new HashMap<>();
                if(snapshot.exists()){
                    for(DataSnapshot ds : snapshot.getChildren()){
                        // Children lacking any of CODE, NAME or STATE are skipped. A repeated CODE
                        // overwrites the earlier city.
                        if(ds.hasChild("CODE") && ds.hasChild("NAME") && ds.hasChild("STATE")){
                            try {
                                City city = new City(
                                        ds.child("CODE").getValue(String.class),
                                        ds.child("NAME").getValue(String.class),
                                        ds.child("STATE").getValue(String.class)
                                );
                                cities.put(ds.child("CODE").getValue(String.class), city);
                            } catch (NoSuchFieldException e) {
                                // The failed child is logged and left out; the remaining cities
                                // are still delivered.
                                Log.e( tag,"onDataChange: NO SUCH FIELD EXCEPTION CREATING CITY");
                            }
                        }
                    }
                }
                callback.onResponse(cities);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                HashMap<String, City> cities = new HashMap<>();
                callback.onResponse(cities);
            }
        });
    }

    /**
     * Returns only the child keys under doctorsByBusinessAgreements/{iso}/{baId}; their values are
     * ignored. A missing node has no children, so it yields an empty list, as cancellation does.
     */
    public void getDoctorsByBusinessAgreements(String iso, String baId, OnFirebaseValue<List<String>> callback){
        String query = String.format("doctorsByBusinessAgreements/%s/%s", iso, baId);

        database.getReference(query).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                List<String> list = new ArrayList<>();

                for(DataSnapshot ds: snapshot.getChildren()){
                    list.add(ds.getKey());
                }

                callback.onResponse(list);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onResponse(new ArrayList<>());
            }
        });
    }

    /**
     * Mirrors getDoctorsByBusinessAgreements but reads patientsByBusinessAgreements/{iso}/{baId}.
     */
    public void getPatientsByBusinessAgreements(String iso, String baId, OnFirebaseValue<List<String>> callback){
        String query = String.format("patientsByBusinessAgreements/%s/%s", iso, baId);

        database.getReference(query).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                List<String> list = new ArrayList<>();

                for(DataSnapshot ds: snapshot.getChildren()){
                    list.add(ds.getKey());
                }

                callback.onResponse(list);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onResponse(new ArrayList<>());
            }
        });
    }

    /**
     * Reads businessAgreements/{baId}/name as a String. A missing node makes getValue return null,
     * so the callback gets null for both a missing name and a cancelled read.
     */
    public void getNameBA(String baId, OnFirebaseValue<String> callback){
        String query = String.format("businessAgreements/%s/name", baId);

        database.getReference(query).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String businessAgreementName = snapshot.getValue(String.class);
                callback.onResponse(businessAgreementName);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onResponse(null);
            }
        });
    }

    /**
     * Detaches the four persistent listeners. The null checks cover getters that were never
     * called. The single-read methods remove themselves after one event and need no cleanup here.
     */
    public void finish() {
        if(doctorsRef != null)
            doctorsRef.removeEventListener(doctorsValueEvent);
        if(relationsRef != null)
            relationsRef.removeEventListener(relationsValueEvent);
        if(familyRelationsRef != null)
            familyRelationsRef.removeEventListener(familyRelationsValueEvent);
        if(recentConversationsRef != null)
            recentConversationsRef.removeEventListener(recentConversationsValueEvent);
    }
}

/*
 * Reads single values from Firebase Realtime Database paths built from a user ID, role, device
 * language and stored country, and hands each result to an OnFirebaseValue callback. Every lookup
 * registers a one-shot listener, and each branch of it calls the callback once, on data or on
 * cancellation. Missing nodes and cancelled reads are reported as null, except the key lookup,
 * which reports the literal "error". The specialities lookup reads the country from the MiDoctor
 * singleton, so the country must be stored there before it is called.
 */
package co.com.quasato.midoctorlibrary.api;

import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.chat.model.Roles;
import co.com.quasato.midoctorlibrary.classes.chat.model.Speciality;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ApiFirebaseManager {

    private static final String TAG = ApiFirebaseManager.class.getSimpleName();
    /**
     * Injected database used to resolve every path; all reads share it.
     */
    private FirebaseDatabase database;

    public ApiFirebaseManager(FirebaseDatabase database){
        this.database =  database;
    }

    /**
     * Asynchronous action. OnFirebaseValue is called when callback arrives
     * @param callBack
     */
    public void getUseRol(final String userID, final OnFirebaseValue<Roles> callBack){
        // For user "abc" the path is "userAccess/abc/type".
        String path = String.format("userAccess/%s/type", userID);
        DatabaseReference reference = database.getReference(path);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {//UNA SOLA VEZ
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    try {
                        // The stored value is converted through its string form, so a stored
                        // number 1 or the text "1" both parse to 1.
                        int type = Integer.parseInt(dataSnapshot.getValue().toString());
                        // Type 1 maps to ESPECIALISTA; any other integer, such as 0 or 2, maps to
                        // USUARIO.
                        if(type == 1){
                            callBack.onResponse(Roles.ESPECIALISTA);
                        } else {
                            callBack.onResponse(Roles.USUARIO);
                        }
                    } catch (NullPointerException exception){
                        // A null value from the snapshot is reported the same way as a missing
                        // node.
                        callBack.onResponse(null);
                    }
                } else {
                    callBack.onResponse(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callBack.onResponse(null);
            }
        });
    }

    /**
     * Asynchronous action. OnFirebaseValue is called when callback arrives
     * @param callBack
     */
    void getUserCountry(String userID, final Roles rol, final OnFirebaseValue<String> callBack){
        // The role segment comes from rol.getName(rol), so the same user ID reads a different
        // subtree per role.
        String path = String.format("userSearch/%s/%s/country/CODE", rol.getName(rol), userID);
        DatabaseReference reference = database.getReference(path);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    String countryCode = dataSnapshot.getValue(String.class);
                    callBack.onResponse(countryCode);
                } else {
                    callBack.onResponse(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callBack.onResponse(null);
            }
        });
    }

    /**
     * Asynchronous action. OnFirebaseValue is called when callback arrives
     * @param callBack
     */
    void getSpecialities(final OnFirebaseValue<Map<String, Speciality>> callBack){
        // Language is the device locale's code, such as "es", so the path selects the subtree for
        // the device language.
        String language = Locale.getDefault().getLanguage();
        String userCountry = MiDoctor.getInstance().getUserCountry();
        // With language "es" and country "CO" the path is "langs/es/SPECIALITIES/CO/ITEMS".
        String path = String.format("langs/%s/SPECIALITIES/%s/ITEMS", language, userCountry);
        DatabaseReference reference = database.getReference(path);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    HashMap<String, Speciality> arr = new HashMap<>();
                    for (DataSnapshot item : dataSnapshot.getChildren()){
                        // Children lacking either CODE or NAME are skipped silently; the rest go
                        // through the constructor.
                        if(item.hasChild("CODE") && item.hasChild("NAME")) {
                            try {
                                Speciality s = new Speciality(item.child("CODE").getValue(String.class), item.child("NAME").getValue(String.class));
                                // Keyed by code, so two items with the same code leave only the
                                // later one.
                                arr.put(s.getCode(), s);
                            } catch (NoSuchFieldException e) {
                                Log.e(TAG, "onDataChange: SPECIALITY MALFORMED");
                            }
                        }
                    }
                    // An existing node with no valid children yields an empty map, while an absent
                    // node yields null.
                    callBack.onResponse(arr);
                } else {
                    callBack.onResponse(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callBack.onResponse(null);
            }
        });
    }

    public void getKeyUser(final String userID,final Roles rolUser, final OnFirebaseValue<String> callback){
        // Only USUARIO reads under "patients"; every other role, including null, reads under
        // "doctors".
        String rolString = rolUser == Roles.USUARIO ? "patients" : "doctors";
        String path = String.format("privateUsers/%s/%s/symmetricKey", rolString, userID);
        DatabaseReference reference = database.getReference(path);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {//UNA SOLA VEZ
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    String key = dataSnapshot.getValue(String.class);
                    callback.onResponse(key);
                } else {
                    // Failure is signalled by the string "error" rather than null, so callers must
                    // compare against that text.
                    callback.onResponse("error");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onResponse("error");
                Log.e("Firebase", "onCancelled: ", databaseError.toException().fillInStackTrace());
            }
        });
    }


}

/*
 * Reads the current user's document number from Firebase Realtime Database once. The constructor
 * takes the database instance from the MiDoctor singleton. getDocumentNumber builds the path
 * users/patients/<userID>/documentNumber from the singleton's user ID and passes either the stored
 * string or null to the callback.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.data;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class AutogestionFirebaseManager {

    private FirebaseDatabase database;

    public AutogestionFirebaseManager(){
        database = MiDoctor.getInstance().getFir();
    }

    /**
     * Method that obtains the user document number
     * @param callBack Interface to return the response
     */
    public void getDocumentNumber(OnFirebaseValue<String> callBack){
        String userID = MiDoctor.getInstance().getUserID();
        String ref = String.format("users/patients/%s/documentNumber", userID);

        // A single-value listener fires once and then detaches. The callback gets null both when
        // the node is missing and when the read is cancelled, so a caller cannot tell these two
        // cases apart.
        database.getReference(ref).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.exists()) {
                    String documentNumer = snapshot.getValue(String.class);
                    callBack.onResponse(documentNumer);
                }else{
                    callBack.onResponse(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callBack.onResponse(null);
            }
        });
    }
}

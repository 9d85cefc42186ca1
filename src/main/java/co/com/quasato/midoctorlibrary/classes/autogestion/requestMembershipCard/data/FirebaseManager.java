/*
 * Reads the signed-in patient's document number once from the Firebase Realtime Database and hands
 * it to a callback. Each outcome ends in one callback call, with null standing for both a missing
 * node and a cancelled read.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.requestMembershipCard.data;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * The class to manage the firebase data
 */
public class FirebaseManager {

    private FirebaseDatabase database;

    public FirebaseManager() {
        // The database comes from the MiDoctor singleton, so that instance must be set up before
        // this manager is built.
        database = MiDoctor.getInstance().getFir();
    }

    public void getDocumentNumber(final OnFirebaseValue<String> callBack) {
        String reference = String.format("users/patients/%s/documentNumber", MiDoctor.getInstance().getUserID());

        // A single-value listener fires once and then detaches, so later changes to the node do
        // not call back again.
        database.getReference(reference).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    String documentNumber = dataSnapshot.getValue(String.class);
                    callBack.onResponse(documentNumber);
                } else {
                    callBack.onResponse(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read reports null, the same as an absent node, so callers cannot
                // tell the two apart.
                callBack.onResponse(null);
            }
        });
    }

}

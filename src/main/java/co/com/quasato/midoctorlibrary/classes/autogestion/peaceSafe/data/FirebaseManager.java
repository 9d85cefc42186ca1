/*
 * Reads the signed-in patient's document number once from the Firebase Realtime Database, at
 * users/patients/<user id>/documentNumber, and passes it to an OnFirebaseValue callback. The
 * database handle is taken from MiDoctor when the manager is built, and getDocumentNumber returns
 * nothing, so its result arrives only through the callback.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.peaceSafe.data;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class FirebaseManager {
    private FirebaseDatabase database;

    public FirebaseManager() {
        database = MiDoctor.getInstance().getFir();
    }

    @SuppressWarnings("ALL")
    public void getDocumentNumber(final OnFirebaseValue<String> callBack) {
        // The user ID is read when the call is made, not at construction, so the path follows
        // whichever user MiDoctor reports at that moment.
        String identificationPath = String.format("users/patients/%s/documentNumber", MiDoctor.getInstance().getUserID());

        DatabaseReference refProvider = database.getReference(identificationPath);


        // A single-value listener fires once and then detaches. A missing node and a cancelled
        // read both report null, so callers cannot tell them apart.
        refProvider.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    String response = dataSnapshot.getValue(String.class);

                    callBack.onResponse(response);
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
}

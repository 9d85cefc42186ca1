/*
 * Reads the current patient's document number once from the Realtime Database, at
 * users/patients/<userID>/documentNumber, and passes it to the given callback. A missing node and
 * a cancelled read both deliver null, so callers must treat null as meaning no number is
 * available.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.retentionCertificate.data;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class FirebaseManager {

    private FirebaseDatabase database;

    public FirebaseManager() {
        database = MiDoctor.getInstance().getFir();
    }

    public void getDocumentNumber(final OnFirebaseValue<String> callBack) {
        String reference = String.format("users/patients/%s/documentNumber", MiDoctor.getInstance().getUserID());
        // A single-value listener fires once and then detaches, so later edits to the node are not
        // pushed to the callback.
        database.getReference(reference).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    String numero = dataSnapshot.getValue(String.class);
                    callBack.onResponse(numero);
                } else
                    callBack.onResponse(null);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callBack.onResponse(null);
            }
        });
    }
}

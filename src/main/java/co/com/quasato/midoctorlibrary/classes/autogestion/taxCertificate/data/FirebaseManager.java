/*
 * Reads the signed-in patient's document number once from Firebase Realtime Database and passes it
 * to a callback. The read path is built from the user id held by MiDoctor. A missing node and a
 * cancelled read both report null, so callers must treat null as "no document number" because no
 * separate error path exists.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.taxCertificate.data;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class FirebaseManager {

    /**
     * Taken from the MiDoctor singleton when the manager is constructed, so MiDoctor must already
     * hold its Firebase instance by then.
     */
    private FirebaseDatabase database = MiDoctor.getInstance().getFir();

    /**
     * Funci√≥n que consulta el numero de documento de un usuario en Firebase
     *
     * @param callBack Endpoint de respuesta de Firebase
     */
    public void getDocumentNumber(final OnFirebaseValue<String> callBack) {
        String path = String.format("users/patients/%s/documentNumber", MiDoctor.getInstance().getUserID());
        // A single-value listener detaches after its first event, so each call ends in exactly one
        // callback, from either onDataChange or onCancelled.
        database.getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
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
                callBack.onResponse(null);
            }
        });
    }
}

/*
 * Looks up the signed-in patient's email in the Firebase Realtime Database and hands it to a
 * callback. The constructor takes the database instance from the MiDoctor singleton. getEmailUser
 * then builds the path from the current user ID and reads that path once.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.serviceRequest.data;

import android.util.Log;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * This class is used for firebase database
 */
public class FirebaseManager {

    private FirebaseDatabase database;

    public FirebaseManager() {
        this.database = MiDoctor.getInstance().getFir();
    }

    /**
     * Reads userSearch/patients/<userID>/email with a single-value listener, so the callback runs
     * once and the listener does not stay attached. The callback gets the email string, or null
     * when the node is missing or the read is cancelled, so callers must treat null as no email.
     */
    public void getEmailUser(final OnFirebaseValue<String> callBack) {
        String path = String.format("userSearch/patients/%s/email", MiDoctor.getInstance().getUserID());
        database.getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    String email = dataSnapshot.getValue(String.class);
                    Log.d("TEST_FIREBASE", "Email: " + email);
                    callBack.onResponse(email);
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

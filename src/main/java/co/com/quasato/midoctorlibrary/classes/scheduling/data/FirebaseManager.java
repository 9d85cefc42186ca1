/*
 * Reads a patient's photo and display name from Firebase Realtime Database with one-shot
 * listeners, and reports each result asynchronously through an OnFirebaseValue callback. The
 * database handle is fetched once from the MiDoctor instance in the constructor, and both reads
 * share it. Each read ends in exactly one callback call. It passes the value when the node exists,
 * and null when the node is absent or the read is cancelled, so callers cannot tell those two
 * cases apart.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.data;

import android.support.annotation.NonNull;
import android.util.Log;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class FirebaseManager {

    private FirebaseDatabase database;

    public FirebaseManager() {
        // Both reads go through this handle, which is taken once here rather than on every call.
        database = MiDoctor.getInstance().getFir();
    }

    public void getPatientPhoto(String userId, final OnFirebaseValue<String> callback) {
        // For userId "p1" the path is "users/patients/p1/photo", so only that child is read.
        String key = String.format("users/patients/%s/photo"
                , userId);

        database.getReference(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    String photo = dataSnapshot.getValue(String.class);
                    Log.d("TEST_PHOTO","photo: " + photo);
                    callback.onResponse(photo);
                } else {
                    callback.onResponse(null);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                callback.onResponse(null);
            }
        });
    }

    public void getPatientName(String userId, final OnFirebaseValue<String> callback) {
        // Reads the whole patient node so that both name children arrive in a single fetch.
        String key = "users/patients/" + userId;

        database.getReference(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The name starts empty, so a node with neither child yields "" rather than
                    // null. For example, firstName "Ana" and lastName "Ruiz" give "Ana Ruiz",
                    // while lastName "Ruiz" alone gives "Ruiz".
                    String fullname = "";
                    if (dataSnapshot.child("firstName").exists()) {
                        fullname = dataSnapshot.child("firstName").getValue(String.class);
                    }

                    if (dataSnapshot.child("lastName").exists()) {
                        // The space is added only when a first name is already in place, which
                        // avoids a leading space.
                        if (fullname.length() > 0) {
                            fullname = fullname + " " + dataSnapshot.child("lastName").getValue(String.class);
                        } else {
                            fullname = dataSnapshot.child("lastName").getValue(String.class);
                        }
                    }

                    Log.d("TEST_NAME","Name: " + fullname);
                    callback.onResponse(fullname);
                } else {
                    callback.onResponse(null);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                callback.onResponse(null);
            }
        });
    }
}

/*
 * Looks up the closing message for an appointment in the Firebase Realtime Database by reading the
 * node appointmentMessage/<agreementId>/specialities once. The database comes from the MiDoctor
 * singleton when the manager is built, so that singleton must be ready first. Every outcome ends
 * in one callback: a matching child's value, or null.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingConfirm.data;

import android.util.Log;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.common.models.AppointmentMessageModel;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class FirebaseManager {
    private final FirebaseDatabase database;

    public FirebaseManager() {
        database = MiDoctor.getInstance().getFir();
    }

    /**
     * The callback fires after the single read completes, never before this method returns.
     */
    public void getAppointmentFinalMessage(String agreementId, String specialityCode, OnFirebaseValue<AppointmentMessageModel> onFirebaseValue) {
        String path = String.format("appointmentMessage/%s/specialities", agreementId);
        database.getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Children are scanned in snapshot order, and the first key equal to the
                    // speciality code or to the literal "ALL" wins. An "ALL" child that comes
                    // earlier is therefore returned before a later exact match.
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        try {
                            if (data.getKey().equals(specialityCode)) {
                                onFirebaseValue.onResponse(data.getValue(AppointmentMessageModel.class));
                                return;
                            } else if (data.getKey().equals("ALL")) {
                                onFirebaseValue.onResponse(data.getValue(AppointmentMessageModel.class));
                                return;
                            }
                        } catch (Exception e) {
                            Log.e("ERROR_FINAL_MESSAGE", "Error: " + e);
                        }
                    }
                    // No child matched: reported once, with null.
                    onFirebaseValue.onResponse(null);
                } else {
                    onFirebaseValue.onResponse(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read is reported like a missing node, with null.
                onFirebaseValue.onResponse(null);
            }
        });
    }


}

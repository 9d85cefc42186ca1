/*
 * Reads single values from the Firebase Realtime Database instance supplied by the MiDoctor
 * singleton. Each method builds a path, attaches a one-shot listener and hands the result to an
 * OnFirebaseValue callback asynchronously. A missing node and a cancelled read both yield null, so
 * callers cannot tell them apart.
 */
package co.com.quasato.midoctorlibrary.classes.chat.beneficiary.data;

import android.util.Log;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.common.models.AppointmentMessageModel;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class FirebaseManager {

    private FirebaseDatabase database;

    public FirebaseManager() {
        // The database instance is taken once here, so this manager does not see any later change
        // in what MiDoctor returns.
        this.database = MiDoctor.getInstance().getFir();
    }

    public void getDocumentNumber(OnFirebaseValue<String> callBack) {
        // The path is keyed by the current user ID. For example, ID abc gives
        // users/patients/abc/documentNumber.
        String patientDocumentPath = String.format("users/patients/%s/documentNumber", MiDoctor.getInstance().getUserID());
        // A one-element array lets the anonymous listener store the value into a local.
        final String[] value = new String[1];
        database.getReference(patientDocumentPath).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    value[0] = snapshot.getValue(String.class);
                    callBack.onResponse(value[0]);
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

    public void getAppointmentMessage(String appointmentId, OnFirebaseValue<AppointmentMessageModel> callBack) {
        // appointmentId is appended as is, so an ID containing a slash reaches a deeper node.
        String appointmentPath = "appointmentMessage/" + appointmentId;
        database.getReference(appointmentPath).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // The Firebase mapper fills AppointmentMessageModel's fields from the node's
                    // children.
                    AppointmentMessageModel appointmentMessageModel = snapshot.getValue(AppointmentMessageModel.class);
                    Log.d("TEST_APPOINTMENT", "appointmentMessageModel: " + appointmentMessageModel);
                    callBack.onResponse(appointmentMessageModel);
                } else {
                    Log.d("TEST_APPOINTMENT", "appointmentMessageModel: null");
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

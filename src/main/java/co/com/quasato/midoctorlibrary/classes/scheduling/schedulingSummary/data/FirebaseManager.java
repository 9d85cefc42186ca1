/*
 * Uses the shared database instance taken from MiDoctor to read the appointment reasons for the
 * summary screen. Each call to getScheduleReason attaches a single-value listener, which fires
 * once and is then removed, so every call makes one read and one callback. The result tells three
 * cases apart: null for a missing node or a cancelled read, an empty list, or the names found.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingSummary.data;

import android.support.annotation.NonNull;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the summary screen's catalog from the realtime database.
 */
public class FirebaseManager {

    private FirebaseDatabase database;

    public FirebaseManager() {
        // Fetched once at construction, so every read made by this manager goes through that same
        // instance.
        database = MiDoctor.getInstance().getFir();
    }

    /**
     * Reads the reasons for an appointment once (langs/es/SCHEDULE_REASONS/*{NAME}) and calls back
     * with their names in the database's order, or with null when the node is missing or the read
     * is cancelled.
     */
    public void getScheduleReason(final OnFirebaseValue<List<String>> onResponse) {
        database.getReference("langs/es/SCHEDULE_REASONS").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                List<String> reasonsList;
                if (dataSnapshot.exists()) {
                    reasonsList = new ArrayList<>();
                    for (DataSnapshot value : dataSnapshot.getChildren()) {
                        // Children without a NAME child are skipped, so the list can be shorter
                        // than the node's child count, or empty while the node exists.
                        if (value.hasChild("NAME")) {
                            reasonsList.add((String) value.child("NAME").getValue());
                        }
                    }
                } else {
                    reasonsList = null;
                }
                // A null list here means the node was missing, while an empty list means it exists
                // but no child has NAME.
                onResponse.onResponse(reasonsList);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A cancelled read, for example one denied by database rules, reaches the caller
                // exactly like a missing node.
                onResponse.onResponse(null);
            }
        });
    }
}

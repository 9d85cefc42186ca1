/*
 * Stand-in for com.google.firebase.database.ValueEventListener (firebase-database, not served by
 * any registry here). The in-memory database calls it on the main looper.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}

/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (firebase-database, not served by any
 * registry here): one in-memory database for the whole process, shared by every instance.
 *
 * Besides Firebase's own members it has a few plain ones for the start and the tests, which play the
 * other side (the doctor, the backend): seed(json) / seedFile(file) replace the whole tree, write /
 * update / remove change it as another client would (the app's listeners fire on the main looper),
 * read(path) gives what is stored (as getValue() would), setConnected sets ".info/connected", clear()
 * empties it and drops every listener.
 */
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class FirebaseDatabase {
    /**
     * Every reference's toString starts with this fixed address instead of one taken from the
     * app's options.
     */
    static final String URL = "https://stand-in.firebaseio.com";
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        // The app is ignored: every app shares the one in-memory database, whereas Firebase keeps
        // a separate database per app.
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Store.parse(""));
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Store.parse(path));
    }

    // ------------------------------------------------ the other side (start, tests, backend stand-in)

    /** Replaces the whole database with a JSON object (text). */
    public void seed(String json) {
        try {
            Store.INSTANCE.reset(Mapper.toTree(new JSONObject(json)));
        } catch (JSONException e) {
            throw new DatabaseException("Not a JSON object: " + e.getMessage(), e);
        }
    }

    /** Replaces the whole database with the JSON object in a file. */
    public void seedFile(File file) throws IOException {
        seed(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Empties the database and drops every listener (between tests). */
    public void clear() {
        Store.INSTANCE.clear();
    }

    /** Writes a value (Map, List, JSONObject, model object, String, number, Boolean; null removes) at path. */
    public void write(String path, Object value) {
        Store.INSTANCE.set(Store.parse(path), Mapper.toTree(value));
    }

    /** Writes several children of path at once (keys may be paths). */
    public void update(String path, Map<String, Object> children) {
        Store.INSTANCE.update(Store.parse(path), children);
    }

    public void remove(String path) {
        Store.INSTANCE.set(Store.parse(path), null);
    }

    /** What is stored at path, as DataSnapshot.getValue() gives it (null when nothing). */
    public Object read(String path) {
        return Mapper.toPlain(Store.INSTANCE.get(Store.parse(path)));
    }

    /** What ".info/connected" says (true at the start). */
    public void setConnected(boolean connected) {
        Store.INSTANCE.setConnected(connected);
    }
}

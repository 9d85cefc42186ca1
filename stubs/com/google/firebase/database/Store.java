/*
 * Part of the stand-in for firebase-database (not served by any registry here): the one in-memory
 * database of the process. The tree is never changed in place (each write makes new nodes along its
 * path), so snapshots share it safely. After every write, each lasting listener whose view changed
 * gets its events, posted to the main looper as on a phone.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

final class Store {
    static final Store INSTANCE = new Store();

    private Object root;
    /**
     * Starts true, so .info/connected reads true at once; on a phone it reads false until the
     * client has connected.
     */
    private boolean connected = true;
    private final List<Registration> registrations = new ArrayList<>();

    private Store() {
    }

    // ---------------------------------------------------------------- paths

    static List<String> parse(String path) {
        List<String> out = new ArrayList<>();
        if (path == null) return out;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            boolean info = out.isEmpty() && part.equals(".info");
            if (!info && (part.matches(".*[.#$\\[\\]].*") || part.chars().anyMatch(ch -> ch < 32 || ch == 127))) {
                throw new DatabaseException("Invalid Firebase Database path: " + path
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
            out.add(part);
        }
        return out;
    }

    static List<String> join(List<String> base, String relative) {
        List<String> out = new ArrayList<>(base);
        for (String part : parse(relative)) {
            if (part.equals(".info")) throw new DatabaseException("Invalid path: " + relative);
            out.add(part);
        }
        return out;
    }

    private static boolean isInfo(List<String> path) {
        return !path.isEmpty() && path.get(0).equals(".info");
    }

    @SuppressWarnings("unchecked")
    static Object at(Object tree, List<String> path, int from) {
        Object node = tree;
        for (int i = from; i < path.size(); i++) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(path.get(i));
        }
        return node;
    }

    // ---------------------------------------------------------------- reads and writes

    synchronized Object get(List<String> path) {
        if (isInfo(path)) {
            TreeMap<String, Object> info = Mapper.newNode();
            info.put("connected", connected);
            return at(info, path, 1);
        }
        return at(root, path, 0);
    }

    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Object child = node instanceof Map ? ((Map<String, Object>) node).get(path.get(i)) : null;
        Object newChild = with(child, path, i + 1, value);
        TreeMap<String, Object> copy = Mapper.newNode();
        if (node instanceof Map) copy.putAll((Map<String, Object>) node);
        if (newChild == null) copy.remove(path.get(i));
        else copy.put(path.get(i), newChild);
        return copy.isEmpty() ? null : copy;
    }

    /** Writes a tree (from Mapper.toTree) at path; null removes. */
    synchronized void set(List<String> path, Object tree) {
        if (isInfo(path)) throw new DatabaseException("Invalid write location: " + path);
        root = with(root, path, 0, tree);
        dispatch();
    }

    /** Writes several children at once (keys may be paths), then raises events once. */
    synchronized void update(List<String> path, Map<String, Object> children) {
        if (isInfo(path)) throw new DatabaseException("Invalid write location: " + path);
        Object newRoot = root;
        // Keys that overlap, one a path inside another, are written in map order, and the later
        // one wins; Firebase rejects such an update with an exception.
        for (Map.Entry<String, Object> e : children.entrySet()) {
            newRoot = with(newRoot, join(path, e.getKey()), 0, Mapper.toTree(e.getValue()));
        }
        root = newRoot;
        dispatch();
    }

    synchronized void reset(Object tree) {
        root = tree;
        dispatch();
    }

    /** Empties the database and drops every listener, without events. */
    synchronized void clear() {
        for (Registration reg : registrations) reg.active = false;
        registrations.clear();
        root = null;
        connected = true;
    }

    synchronized void setConnected(boolean value) {
        connected = value;
        dispatch();
    }

    synchronized boolean transaction(List<String> path, Transaction.Handler handler, DatabaseReference ref) {
        MutableData data = new MutableData(path.isEmpty() ? null : path.get(path.size() - 1), get(path));
        Transaction.Result result;
        DatabaseError error = null;
        boolean committed = false;
        try {
            result = handler.doTransaction(data);
            if (result != null && result.isSuccess()) {
                set(path, data.tree());
                committed = true;
            }
        } catch (RuntimeException e) {
            error = DatabaseError.fromException(e);
        }
        final DatabaseError err = error;
        final boolean done = committed;
        final DataSnapshot snapshot = new DataSnapshot(ref, get(path));
        post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(err, done, snapshot);
            }
        });
        return committed;
    }

    // ---------------------------------------------------------------- listeners

    void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    synchronized void addValueListener(Query query, ValueEventListener listener, boolean once) {
        final Registration reg = new Registration(query, listener, null);
        reg.last = view(reg);
        if (!once) registrations.add(reg);
        postValue(reg, reg.last, once);
    }

    synchronized void addChildListener(Query query, ChildEventListener listener) {
        Registration reg = new Registration(query, null, listener);
        reg.last = null;
        registrations.add(reg);
        Object now = view(reg);
        childEvents(reg, null, now);
        reg.last = now;
    }

    synchronized void remove(Query query, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration reg = it.next();
            if ((reg.value == listener || reg.child == listener) && reg.query.path.equals(query.path)
                    && (query.isDefault() || reg.query.sameSpec(query))) {
                reg.active = false;
                it.remove();
            }
        }
    }

    private Object view(Registration reg) {
        return reg.query.view(get(reg.query.path));
    }

    private void dispatch() {
        for (Registration reg : new ArrayList<>(registrations)) {
            Object now = view(reg);
            if (equal(now, reg.last)) continue;
            Object before = reg.last;
            reg.last = now;
            if (reg.value != null) postValue(reg, now, false);
            else childEvents(reg, before, now);
        }
    }

    private static boolean equal(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof Map && b instanceof Map) {
            // order matters for query views
            return new ArrayList<>(((Map<?, ?>) a).entrySet()).equals(new ArrayList<>(((Map<?, ?>) b).entrySet()));
        }
        return a.equals(b);
    }

    private void postValue(final Registration reg, Object view, final boolean once) {
        final DataSnapshot snapshot = new DataSnapshot(reg.query.getRef(), view);
        post(new Runnable() {
            @Override
            public void run() {
                if (once || reg.active) reg.value.onDataChange(snapshot);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void childEvents(final Registration reg, Object before, Object now) {
        Map<String, Object> old = before instanceof Map ? (Map<String, Object>) before : Collections.<String, Object>emptyMap();
        Map<String, Object> cur = now instanceof Map ? (Map<String, Object>) now : Collections.<String, Object>emptyMap();
        final DatabaseReference ref = reg.query.getRef();
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (!cur.containsKey(e.getKey())) {
                final DataSnapshot snap = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (reg.active) reg.child.onChildRemoved(snap);
                    }
                });
            }
        }
        String previous = null;
        // Only added, changed and removed are raised; a child whose place in the query order
        // shifts gets no onChildMoved, unlike Firebase.
        for (Map.Entry<String, Object> e : cur.entrySet()) {
            final String prev = previous;
            previous = e.getKey();
            final boolean added = !old.containsKey(e.getKey());
            if (!added && old.get(e.getKey()).equals(e.getValue())) continue;
            final DataSnapshot snap = new DataSnapshot(ref.child(e.getKey()), e.getValue());
            post(new Runnable() {
                @Override
                public void run() {
                    if (!reg.active) return;
                    if (added) reg.child.onChildAdded(snap, prev);
                    else reg.child.onChildChanged(snap, prev);
                }
            });
        }
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        volatile boolean active = true;
        Object last;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }
    }

    // ---------------------------------------------------------------- push ids

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private final Random random = new Random();
    private long lastPushTime;
    private final int[] lastRandChars = new int[12];

    /** Firebase's push id: 8 characters of time, 12 random ones; later ids sort after earlier ones. */
    synchronized String pushId() {
        long now = System.currentTimeMillis();
        boolean duplicateTime = now == lastPushTime;
        lastPushTime = now;
        char[] timeChars = new char[8];
        for (int i = 7; i >= 0; i--) {
            timeChars[i] = PUSH_CHARS.charAt((int) (now % 64));
            now = now / 64;
        }
        StringBuilder id = new StringBuilder(new String(timeChars));
        if (!duplicateTime) {
            for (int i = 0; i < 12; i++) lastRandChars[i] = random.nextInt(64);
        } else {
            int i;
            for (i = 11; i >= 0 && lastRandChars[i] == 63; i--) lastRandChars[i] = 0;
            if (i >= 0) lastRandChars[i]++;
        }
        for (int i = 0; i < 12; i++) id.append(PUSH_CHARS.charAt(lastRandChars[i]));
        return id.toString();
    }
}

/*
 * Stand-in for com.google.firebase.database.DatabaseReference (firebase-database, not served by any
 * registry here): a location of the in-memory database. Writes change it at once and raise the
 * listeners' events and the completion callbacks on the main looper.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null) throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        return new DatabaseReference(database, Store.join(path, pathString));
    }

    public DatabaseReference push() {
        return child(Store.INSTANCE.pushId());
    }

    public Task<Void> setValue(Object value) {
        Store.INSTANCE.set(path, Mapper.toTree(value));
        // The task is complete as soon as it is returned, while Firebase's completes only once the
        // server has accepted the write.
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        Store.INSTANCE.set(path, Mapper.toTree(value));
        complete(listener);
    }

    public Task<Void> updateChildren(Map<String, Object> children) {
        Store.INSTANCE.update(path, children);
        return Tasks.forResult(null);
    }

    public void updateChildren(Map<String, Object> children, CompletionListener listener) {
        Store.INSTANCE.update(path, children);
        complete(listener);
    }

    public Task<Void> removeValue() {
        Store.INSTANCE.set(path, null);
        return Tasks.forResult(null);
    }

    public void removeValue(CompletionListener listener) {
        Store.INSTANCE.set(path, null);
        complete(listener);
    }

    public void runTransaction(Transaction.Handler handler) {
        Store.INSTANCE.transaction(path, handler, this);
    }

    private void complete(final CompletionListener listener) {
        if (listener == null) return;
        Store.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                // The error is always null, so a write never fails here, whereas Firebase can
                // report errors such as PERMISSION_DENIED.
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder url = new StringBuilder(FirebaseDatabase.URL);
        for (String part : path) url.append('/').append(part);
        return url.toString();
    }
}

/*
 * Stand-in for com.google.firebase.database.Query (firebase-database, not served by any registry
 * here): a location of the in-memory database, optionally ordered by a child and limited to a range
 * of that child's values (Firebase's order: missing, false, true, numbers, strings, objects; then by
 * key). Listeners get their events on the main looper.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderByChild;
    private final boolean hasStart;
    private final Object start;
    private final boolean hasEnd;
    private final Object end;

    Query(FirebaseDatabase database, List<String> path) {
        this(database, path, null, false, null, false, null);
    }

    private Query(FirebaseDatabase database, List<String> path, String orderByChild,
                  boolean hasStart, Object start, boolean hasEnd, Object end) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.hasStart = hasStart;
        this.start = start;
        this.hasEnd = hasEnd;
        this.end = end;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public Query orderByChild(String childPath) {
        if (orderByChild != null) throw new IllegalArgumentException("You can't combine multiple orderBy calls!");
        Store.parse(childPath);
        return new Query(database, path, childPath, hasStart, start, hasEnd, end);
    }

    public Query startAt(double value) {
        if (hasStart) throw new IllegalArgumentException("Can't call startAt() or equalTo() multiple times");
        return new Query(database, path, orderByChild, true, Mapper.toTree(value), hasEnd, end);
    }

    public Query endAt(double value) {
        if (hasEnd) throw new IllegalArgumentException("Can't call endAt() or equalTo() multiple times");
        return new Query(database, path, orderByChild, hasStart, start, true, Mapper.toTree(value));
    }

    public Query equalTo(String value) {
        if (hasStart || hasEnd) throw new IllegalArgumentException("Can't call equalTo() and startAt()/endAt() together");
        return new Query(database, path, orderByChild, true, value, true, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Store.INSTANCE.addValueListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Store.INSTANCE.addValueListener(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Store.INSTANCE.addChildListener(this, listener);
        return listener;
    }

    /** On a plain location this removes the listener from every query at that location too, as Firebase does. */
    public void removeEventListener(ValueEventListener listener) {
        Store.INSTANCE.remove(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Store.INSTANCE.remove(this, listener);
    }

    boolean isDefault() {
        return orderByChild == null && !hasStart && !hasEnd;
    }

    boolean sameSpec(Query other) {
        return Objects.equals(orderByChild, other.orderByChild) && hasStart == other.hasStart
                && Objects.equals(start, other.start) && hasEnd == other.hasEnd && Objects.equals(end, other.end);
    }

    /** What this query sees of the node at its location: the node itself, or its children in order and range. */
    @SuppressWarnings("unchecked")
    Object view(Object node) {
        if (isDefault()) return node;
        if (!(node instanceof Map)) return null;
        final List<String> by = orderByChild == null ? Collections.<String>emptyList() : Store.parse(orderByChild);
        final Map<String, Object> children = (Map<String, Object>) node;
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (Map.Entry<String, Object> e : children.entrySet()) {
            // With no orderByChild call, startAt and endAt are compared against each child's key
            // here, whereas Firebase orders such a query by priority.
            Object v = orderByChild == null ? e.getKey() : Store.at(e.getValue(), by, 0);
            if (hasStart && compareValues(v, start) < 0) continue;
            if (hasEnd && compareValues(v, end) > 0) continue;
            entries.add(e);
        }
        // Without orderByChild the children keep their map order and are not sorted.
        if (orderByChild != null) {
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int c = compareValues(Store.at(a.getValue(), by, 0), Store.at(b.getValue(), by, 0));
                    return c != 0 ? c : Mapper.KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) out.put(e.getKey(), e.getValue());
        return out.isEmpty() ? null : out;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) return ra < rb ? -1 : 1;
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    @Override
    public String toString() {
        return getRef().toString();
    }
}

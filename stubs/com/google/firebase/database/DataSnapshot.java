/*
 * Stand-in for com.google.firebase.database.DataSnapshot (firebase-database, not served by any
 * registry here): an unchanging copy of a location of the in-memory database (its children in the
 * query's order), read as Firebase does (getValue() gives HashMap/ArrayList/Long/Double/String/
 * Boolean; getValue(Class) maps onto the project's model classes).
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object tree;

    DataSnapshot(DatabaseReference ref, Object tree) {
        this.ref = ref;
        this.tree = tree;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return tree != null;
    }

    public Object getValue() {
        return Mapper.toPlain(tree);
    }

    public <T> T getValue(Class<T> valueType) {
        return Mapper.convert(tree, valueType);
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        return new DataSnapshot(childRef, Store.at(tree, Store.parse(path), 0));
    }

    public boolean hasChild(String path) {
        return Store.at(tree, Store.parse(path), 0) != null;
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public long getChildrenCount() {
        return tree instanceof Map ? ((Map<?, ?>) tree).size() : 0;
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (tree instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) tree).entrySet()) {
                children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}

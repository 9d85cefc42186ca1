/*
 * Stand-in for com.google.firebase.database.MutableData (firebase-database, not served by any
 * registry here): the value a transaction reads and replaces.
 */
package com.google.firebase.database;

public class MutableData {
    private final String key;
    private Object tree;

    MutableData(String key, Object tree) {
        this.key = key;
        this.tree = tree;
    }

    Object tree() {
        return tree;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return Mapper.toPlain(tree);
    }

    public <T> T getValue(Class<T> valueType) {
        return Mapper.convert(tree, valueType);
    }

    public void setValue(Object value) {
        tree = Mapper.toTree(value);
    }
}

// Stand-in for the Firebase Realtime Database client (in-memory, one tree per app process).
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The value at a location at one moment. It holds a part of the tree, which is never changed
 * in place, so it stays as it was when taken; getValue() hands out copies.
 */
public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value; // null, a leaf, or a Map whose order is the children's order

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    @Nullable
    public String getKey() {
        return ref.getKey();
    }

    @NonNull
    public DatabaseReference getRef() {
        return ref;
    }

    /** A fresh HashMap for a node; a String, Long, Boolean or Double for a leaf; or null. */
    @Nullable
    public Object getValue() {
        return copy(value);
    }

    /** The value as the given class: String, Long, Integer, Double, Boolean, Map or Object. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getValue(@NonNull Class<T> valueType) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (valueType == Long.class || valueType == long.class) {
                return (T) Long.valueOf(number.longValue());
            } else if (valueType == Integer.class || valueType == int.class) {
                return (T) Integer.valueOf(number.intValue());
            } else if (valueType == Double.class || valueType == double.class) {
                return (T) Double.valueOf(number.doubleValue());
            }
        }
        if (valueType == boolean.class && value instanceof Boolean) {
            return (T) value;
        }
        Object copy = copy(value);
        if (valueType.isInstance(copy)) {
            return (T) copy;
        }
        throw new DatabaseException("Can't convert " + value.getClass().getName()
                + " to " + valueType.getName());
    }

    @NonNull
    public DataSnapshot child(@NonNull String path) {
        return new DataSnapshot(ref.child(path), Store.get(value, Store.splitPath(path)));
    }

    public boolean hasChild(@NonNull String path) {
        return Store.get(value, Store.splitPath(path)) != null;
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** The children in order: the query's order for a query result, else key order. */
    @NonNull
    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> child : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child(child.getKey()), child.getValue()));
            }
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) value).entrySet()) {
            copy.put(child.getKey(), copy(child.getValue()));
        }
        return copy;
    }
}

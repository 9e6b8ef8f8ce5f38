// Stand-in for the Firebase Realtime Database client (in-memory, one tree per app process).
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An immutable view of the children of a location: ordered by key (the default) or by a child's
 * value, optionally cut to a range of that key/value and to the first or last few.
 */
public class Query {

    final List<String> path;
    private final List<String> orderChild; // null: key order
    private final String start;            // null: no bound
    private final String end;
    private final int limit;               // 0: no limit
    private final boolean fromLast;

    Query(List<String> path) {
        this(path, null, null, null, 0, false);
    }

    private Query(List<String> path, List<String> orderChild, String start, String end,
                  int limit, boolean fromLast) {
        this.path = path;
        this.orderChild = orderChild;
        this.start = start;
        this.end = end;
        this.limit = limit;
        this.fromLast = fromLast;
    }

    /**
     * Firebase throws if an order was already set on the query; this stub just replaces the order
     * and keeps any bounds and limit set before.
     */
    @NonNull
    public Query orderByChild(@NonNull String childPath) {
        return new Query(path, Store.splitPath(childPath), start, end, limit, fromLast);
    }

    @NonNull
    public Query orderByKey() {
        return new Query(path, null, start, end, limit, fromLast);
    }

    /**
     * Firebase throws when a start bound or equalTo was set before; here startAt and equalTo
     * simply overwrite the earlier bound.
     */
    @NonNull
    public Query startAt(@NonNull String value) {
        return new Query(path, orderChild, value, end, limit, fromLast);
    }

    @NonNull
    public Query endAt(@NonNull String value) {
        return new Query(path, orderChild, start, value, limit, fromLast);
    }

    @NonNull
    public Query equalTo(@NonNull String value) {
        return new Query(path, orderChild, value, value, limit, fromLast);
    }

    /**
     * Firebase throws an IllegalArgumentException for a count below 1 or when a limit is already
     * set; this stub accepts any count, a later call replaces the earlier limit, and 0 or less
     * means no limit.
     */
    @NonNull
    public Query limitToFirst(int count) {
        return new Query(path, orderChild, start, end, count, false);
    }

    /**
     * Same missing checks as limitToFirst, unlike Firebase.
     */
    @NonNull
    public Query limitToLast(int count) {
        return new Query(path, orderChild, start, end, count, true);
    }

    @NonNull
    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        Store.addListener(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
        Store.addListener(this, listener, null, true);
    }

    @NonNull
    public ChildEventListener addChildEventListener(@NonNull ChildEventListener listener) {
        Store.addListener(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(@NonNull ValueEventListener listener) {
        Store.removeListener(path, listener);
    }

    public void removeEventListener(@NonNull ChildEventListener listener) {
        Store.removeListener(path, listener);
    }

    /** Nothing to do: all the data is local. */
    public void keepSynced(boolean keepSynced) {
    }

    @NonNull
    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    /**
     * What this query holds in the given tree: the matching children in order (a LinkedHashMap,
     * or null if none match), or the node itself for a plain location or a leaf.
     */
    @SuppressWarnings("unchecked")
    Object resultIn(Object root) {
        Object node = Store.get(root, path);
        boolean plain = orderChild == null && start == null && end == null && limit == 0;
        if (plain || !(node instanceof Map)) {
            return node;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
            if ((start == null || compareToBound(child, start) >= 0)
                    && (end == null || compareToBound(child, end) <= 0)) {
                children.add(child);
            }
        }
        children.sort(this::compareChildren);
        if (limit > 0 && children.size() > limit) {
            int size = children.size();
            children = fromLast ? children.subList(size - limit, size) : children.subList(0, limit);
        }
        if (children.isEmpty()) {
            return null;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            result.put(child.getKey(), child.getValue());
        }
        return result;
    }

    private int compareToBound(Map.Entry<String, Object> child, String bound) {
        if (orderChild == null) {
            return Store.compareKeys(child.getKey(), bound);
        }
        return compareValues(Store.get(child.getValue(), orderChild), bound);
    }

    private int compareChildren(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
        if (orderChild != null) {
            int byValue = compareValues(Store.get(a.getValue(), orderChild),
                    Store.get(b.getValue(), orderChild));
            if (byValue != 0) {
                return byValue;
            }
        }
        return Store.compareKeys(a.getKey(), b.getKey());
    }

    /** Missing first, then false, true, numbers, strings, and nodes last. */
    private static int compareValues(Object a, Object b) {
        int byRank = Integer.compare(rank(a), rank(b));
        if (byRank != 0) {
            return byRank;
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        } else if (value instanceof Number) {
            return 3;
        } else if (value instanceof String) {
            return 4;
        }
        return 5;
    }
}

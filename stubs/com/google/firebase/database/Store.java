// Stand-in for the Firebase Realtime Database client (in-memory, one tree per app process).
// Internal: the tree, the listeners and the flush that raises their events.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * The tree is made of leaves (String, Long, Boolean, Double) and nodes (TreeMaps in key order,
 * never empty). A write builds new nodes along its path instead of changing any in place, so a
 * snapshot can keep a part of the tree as it was.
 *
 * Writes apply at once and schedule one flush on the main looper. The flush gives each listener
 * what differs between its query's result now and what it was last given, then completes the
 * tasks of the writes made before it.
 */
final class Store {

    static final Comparator<String> KEY_ORDER = Store::compareKeys;

    private static Object root; // null, a leaf or a node
    private static final List<Registration> registrations = new ArrayList<>();
    private static final List<TaskCompletionSource<Void>> pendingWrites = new ArrayList<>();
    private static final Runnable FLUSH = Store::flush;
    private static Handler mainHandler;
    private static long lastPushTime;

    private Store() {
    }

    // ---- paths, keys and values ----

    /** "a/b/c" as its parts; a part may not contain . # $ [ ]. An empty path names the node itself. */
    static List<String> splitPath(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(checkKey(part));
            }
        }
        return parts;
    }

    private static String checkKey(String key) {
        if (key.isEmpty() || key.matches(".*[/.#$\\[\\]].*")) {
            throw new DatabaseException("Invalid key: '" + key + "'. Keys must be non-empty and "
                    + "may not contain '/', '.', '#', '$', '[', or ']'");
        }
        return key;
    }

    /** A fixed-width key that sorts, as a string, after every key made before it. */
    static synchronized String nextPushKey() {
        lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime + 1);
        return String.format(Locale.ROOT, "-%013d", lastPushTime);
    }

    /** Keys that are 32-bit whole numbers come first, in numeric order; then the rest as strings. */
    static int compareKeys(String a, String b) {
        Integer numberA = keyNumber(a);
        Integer numberB = keyNumber(b);
        if (numberA != null && numberB != null) {
            return numberA.compareTo(numberB);
        } else if (numberA != null) {
            return -1;
        } else if (numberB != null) {
            return 1;
        }
        return a.compareTo(b);
    }

    private static Integer keyNumber(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) {
            return null;
        }
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException tooBig) {
            return null;
        }
    }

    /** A value as stored: whole numbers as Long, others as Double, maps as nodes (null if empty). */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) {
            return value;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        } else if (value instanceof Float) {
            return ((Float) value).doubleValue();
        } else if (value instanceof Map) {
            Map<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Map keys must be Strings, not " + entry.getKey());
                }
                Object child = normalize(entry.getValue());
                if (child != null) {
                    node.put(checkKey((String) entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        throw new DatabaseException("Can't store a value of type " + value.getClass().getName());
    }

    /** The value at the path below the given node, or null. */
    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** A copy of the node with the value at the path replaced; nodes left empty vanish. */
    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        Map<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            children.putAll((Map<String, Object>) node);
        }
        String key = path.get(depth);
        Object child = with(children.get(key), path, depth + 1, value);
        if (child == null) {
            children.remove(key);
        } else {
            children.put(key, child);
        }
        return children.isEmpty() ? null : children;
    }

    // ---- writes and listeners ----

    /** Forgets the tree, the listeners and the pending writes, as a new app process would. */
    static synchronized void reset() {
        root = null;
        for (Registration registration : registrations) {
            registration.removed = true;
        }
        registrations.clear();
        pendingWrites.clear();
    }

    static synchronized Task<Void> write(List<String> path, Object normalizedValue) {
        root = with(root, path, 0, normalizedValue);
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        pendingWrites.add(done);
        scheduleFlush();
        return done.getTask();
    }

    static synchronized void addListener(Query query, ValueEventListener valueListener,
                                         ChildEventListener childListener, boolean once) {
        registrations.add(new Registration(query, valueListener, childListener, once));
        scheduleFlush();
    }

    /** Removes the listener from the queries at this path it was added to. */
    static synchronized void removeListener(List<String> path, Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if ((registration.valueListener == listener || registration.childListener == listener)
                    && registration.query.path.equals(path)) {
                remove(registration);
            }
        }
    }

    /** How many listeners are attached now. */
    static synchronized int listenerCount() {
        return registrations.size();
    }

    private static synchronized void remove(Registration registration) {
        registration.removed = true;
        registrations.remove(registration);
    }

    private static void scheduleFlush() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        // Asks the queue rather than keeping a flag, so a flush dropped with the queue is redone.
        if (!mainHandler.hasCallbacks(FLUSH)) {
            mainHandler.post(FLUSH);
        }
    }

    private static void flush() {
        List<Registration> listeners;
        List<TaskCompletionSource<Void>> writes;
        synchronized (Store.class) {
            listeners = new ArrayList<>(registrations);
            writes = new ArrayList<>(pendingWrites);
            pendingWrites.clear();
        }
        for (Registration registration : listeners) {
            // A callback may write (the next listener then sees that too) or remove listeners.
            registration.raiseChanges();
        }
        for (TaskCompletionSource<Void> write : writes) {
            write.setResult(null);
        }
    }

    /** One listener on one query, with what it was last given. */
    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        boolean removed;
        boolean given;                                     // for a value listener
        Object lastValue;                                  // for a value listener
        Map<String, Object> lastChildren = Collections.emptyMap(); // for a child listener

        Registration(Query query, ValueEventListener valueListener,
                     ChildEventListener childListener, boolean once) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }

        @SuppressWarnings("unchecked")
        void raiseChanges() {
            if (removed) {
                return;
            }
            Object now = query.resultIn(root);
            if (valueListener != null) {
                if (given && Objects.equals(now, lastValue)) {
                    return;
                }
                given = true;
                lastValue = now;
                if (once) {
                    remove(this);
                }
                valueListener.onDataChange(new DataSnapshot(query.getRef(), now));
            } else {
                Map<String, Object> before = lastChildren;
                Map<String, Object> after = now instanceof Map
                        ? (Map<String, Object>) now : Collections.emptyMap();
                lastChildren = after;
                raiseChildEvents(before, after);
            }
        }

        /**
         * Removed children first; then, through the new order, each child that is new (added),
         * out of its old relative order (moved) or of another value (changed), each with the
         * key of the child before it in the new order. Replayed in turn on a list, that turns
         * the old list into the new one.
         */
        private void raiseChildEvents(Map<String, Object> before, Map<String, Object> after) {
            DatabaseReference ref = query.getRef();
            for (Map.Entry<String, Object> child : before.entrySet()) {
                if (!after.containsKey(child.getKey())) {
                    if (removed) {
                        return;
                    }
                    childListener.onChildRemoved(
                            new DataSnapshot(ref.child(child.getKey()), child.getValue()));
                }
            }
            Set<String> inPlace = keptInOrder(before, after);
            String previousKey = null;
            for (Map.Entry<String, Object> child : after.entrySet()) {
                String key = child.getKey();
                DataSnapshot snapshot = new DataSnapshot(ref.child(key), child.getValue());
                if (!before.containsKey(key)) {
                    if (removed) {
                        return;
                    }
                    childListener.onChildAdded(snapshot, previousKey);
                } else {
                    if (!inPlace.contains(key)) {
                        if (removed) {
                            return;
                        }
                        childListener.onChildMoved(snapshot, previousKey);
                    }
                    if (!Objects.equals(before.get(key), child.getValue())) {
                        if (removed) {
                            return;
                        }
                        childListener.onChildChanged(snapshot, previousKey);
                    }
                }
                previousKey = key;
            }
        }

        /**
         * The keys in both maps that need not move: a longest run of them (taken in the new
         * order) whose old positions increase.
         */
        private static Set<String> keptInOrder(Map<String, Object> before, Map<String, Object> after) {
            Map<String, Integer> oldPosition = new HashMap<>();
            for (String key : before.keySet()) {
                oldPosition.put(key, oldPosition.size());
            }
            List<String> common = new ArrayList<>();
            for (String key : after.keySet()) {
                if (oldPosition.containsKey(key)) {
                    common.add(key);
                }
            }
            // tails[n]: the index in common of the run of length n + 1 that ends lowest so far;
            // previous[i]: the index before common[i] in the run that ends at it.
            int[] tails = new int[common.size()];
            int[] previous = new int[common.size()];
            int longest = 0;
            for (int i = 0; i < common.size(); i++) {
                int position = oldPosition.get(common.get(i));
                int low = 0;
                int high = longest;
                while (low < high) {
                    int middle = (low + high) / 2;
                    if (oldPosition.get(common.get(tails[middle])) < position) {
                        low = middle + 1;
                    } else {
                        high = middle;
                    }
                }
                previous[i] = low > 0 ? tails[low - 1] : -1;
                tails[low] = i;
                if (low == longest) {
                    longest++;
                }
            }
            Set<String> kept = new HashSet<>();
            for (int i = longest > 0 ? tails[longest - 1] : -1; i >= 0; i = previous[i]) {
                kept.add(common.get(i));
            }
            return kept;
        }
    }
}

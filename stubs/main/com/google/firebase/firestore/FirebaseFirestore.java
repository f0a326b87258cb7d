// Stand-in for com.google.firebase.firestore.FirebaseFirestore (the Firestore server): an in-memory
// document store, one per database id of a FirebaseApp. Writes replace whole document maps (never
// change one in place), so snapshots can share them. Snapshot listeners get the current snapshot on
// registration and a new one after each write that changes what they see, synchronously on the
// writing thread and outside the store's lock.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.WeakHashMap;

public class FirebaseFirestore {
    private static final Map<FirebaseApp, Map<String, FirebaseFirestore>> instances = new WeakHashMap<>();

    /** Document path ("a/id" or "a/id/b/id2") to its fields; guarded by this. */
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private long version;

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance(FirebaseApp app) {
        return getInstance(app, "(default)");
    }

    public static FirebaseFirestore getInstance(FirebaseApp app, String database) {
        synchronized (instances) {
            return instances.computeIfAbsent(app, key -> new HashMap<>())
                    .computeIfAbsent(database, key -> new FirebaseFirestore());
        }
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /** Runs the function and commits its writes with no other write in between. */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> function) {
        Transaction transaction = new Transaction(this);
        TResult result;
        List<Runnable> deliveries;
        synchronized (this) {
            try {
                // Runs the function once, on the calling thread and under the store's lock;
                // Firestore runs it off the main thread and may retry it.
                result = function.apply(transaction);
                deliveries = applyLocked(transaction.writes);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
        deliveries.forEach(Runnable::run);
        return Tasks.forResult(result);
    }

    enum Kind { SET, MERGE, UPDATE, DELETE }

    static final class Write {
        final String path;
        final Kind kind;
        final Map<?, ?> data;

        Write(String path, Kind kind, Object data) {
            this.path = path;
            this.kind = kind;
            this.data = (Map<?, ?>) data;
        }
    }

    Task<Void> commit(List<Write> writes) {
        List<Runnable> deliveries;
        synchronized (this) {
            try {
                deliveries = applyLocked(writes);
            } catch (FirebaseFirestoreException e) {
                return Tasks.forException(e);
            }
        }
        deliveries.forEach(Runnable::run);
        // The task is already complete when returned; Firestore completes it when the server
        // accepts the writes.
        return Tasks.forResult(null);
    }

    /** Applies all writes or none; returns the snapshot deliveries to run once the lock is released. */
    private List<Runnable> applyLocked(List<Write> writes) throws FirebaseFirestoreException {
        // FieldValue.serverTimestamp() resolves to this local clock reading at once; Firestore
        // fills in the server's time, and pending local reads see null by default.
        Timestamp now = new Timestamp(new Date());
        Map<String, Map<String, Object>> staged = new LinkedHashMap<>();
        for (Write write : writes) {
            Map<String, Object> old = staged.containsKey(write.path) ? staged.get(write.path) : documents.get(write.path);
            if (write.kind == Kind.UPDATE && old == null) {
                throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + write.path);
            }
            // An UPDATE key such as "a.b" is stored as a top-level field of that name; Firestore
            // reads it as a nested path.
            staged.put(write.path, write.kind == Kind.DELETE ? null
                    : merge(write.kind == Kind.SET ? null : old, write.data, now, write.kind == Kind.MERGE));
        }
        staged.forEach((path, data) -> {
            if (data == null) documents.remove(path); else documents.put(path, data);
        });
        version++;
        List<Runnable> deliveries = new ArrayList<>();
        for (Registration registration : registrations) {
            if (registration.watches(staged.keySet())) {
                Runnable delivery = snapshotFor(registration, false);
                if (delivery != null) deliveries.add(delivery);
            }
        }
        return deliveries;
    }

    /** A new map: old with data's fields written over it; nested maps merge when deep. */
    private static Map<String, Object> merge(Map<String, Object> old, Map<?, ?> data, Timestamp now, boolean deep) {
        Map<String, Object> result = old == null ? new LinkedHashMap<>() : new LinkedHashMap<>(old);
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            String field = (String) entry.getKey();
            Object current = result.get(field);
            if (deep && entry.getValue() instanceof Map && current instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> currentMap = (Map<String, Object>) current;
                result.put(field, merge(currentMap, (Map<?, ?>) entry.getValue(), now, true));
            } else {
                result.put(field, convert(entry.getValue(), current, now));
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /** The stored form of a value as Firestore keeps it: integers as Long, decimals as Double. */
    static Object convert(Object value, Object current, Timestamp now) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Timestamp || value instanceof GeoPoint || value instanceof Long) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();
        if (value instanceof Date) return new Timestamp((Date) value);
        if (value instanceof FieldValue) return ((FieldValue) value).resolve(current, now);
        if (value instanceof Map) return merge(null, (Map<?, ?>) value, now, false);
        // Lists inside lists pass here; Firestore rejects nested arrays.
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) value) list.add(convert(element, null, now));
            return Collections.unmodifiableList(list);
        }
        // Plain objects and DocumentReference values also fail here, though Firestore stores both.
        throw new IllegalArgumentException("Unsupported value type for Firestore: " + value.getClass().getName());
    }

    synchronized DocumentSnapshot document(String path) {
        return new DocumentSnapshot(this, path, documents.get(path));
    }

    /** The documents directly in the query's collection that match it, in document id order. */
    synchronized QuerySnapshot query(Query query) {
        List<DocumentSnapshot> matches = new ArrayList<>();
        String prefix = query.collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> entry : documents.tailMap(prefix).entrySet()) {
            if (!entry.getKey().startsWith(prefix) || matches.size() >= query.limit) break;
            if (entry.getKey().indexOf('/', prefix.length()) < 0 && query.matches(entry.getValue())) {
                matches.add(new DocumentSnapshot(this, entry.getKey(), entry.getValue()));
            }
        }
        return new QuerySnapshot(matches);
    }

    @SuppressWarnings("unchecked")
    ListenerRegistration listen(Query query, String documentPath, EventListener<?> listener) {
        Registration registration = new Registration(query, documentPath, (EventListener<Object>) listener);
        Runnable first;
        synchronized (this) {
            registrations.add(registration);
            first = snapshotFor(registration, true);
        }
        first.run();
        return registration;
    }

    /** Called with the lock held: the registration's new snapshot, or null when nothing changed. */
    private Runnable snapshotFor(Registration registration, boolean always) {
        Object snapshot;
        Object content;
        if (registration.query != null) {
            QuerySnapshot querySnapshot = query(registration.query);
            Map<String, Object> paths = new LinkedHashMap<>();
            for (DocumentSnapshot document : querySnapshot.getDocuments()) paths.put(document.path, document.data);
            snapshot = querySnapshot;
            content = paths;
        } else {
            DocumentSnapshot documentSnapshot = document(registration.documentPath);
            snapshot = documentSnapshot;
            content = documentSnapshot.data;
        }
        if (!always && Objects.equals(content, registration.content)) return null;
        registration.content = content;
        long snapshotVersion = version;
        return () -> registration.deliver(snapshot, snapshotVersion);
    }

    private final class Registration implements ListenerRegistration {
        final Query query;
        final String documentPath;
        final EventListener<Object> listener;
        Object content;
        private boolean active = true;
        private long deliveredVersion = -1;

        Registration(Query query, String documentPath, EventListener<Object> listener) {
            this.query = query;
            this.documentPath = documentPath;
            this.listener = listener;
        }

        boolean watches(Collection<String> paths) {
            for (String path : paths) {
                if (query != null ? path.substring(0, path.lastIndexOf('/')).equals(query.collectionPath)
                        : path.equals(documentPath)) {
                    return true;
                }
            }
            return false;
        }

        void deliver(Object snapshot, long snapshotVersion) {
            synchronized (this) {
                // Two writing threads may finish in either order; an older snapshot is dropped.
                if (!active || snapshotVersion <= deliveredVersion) return;
                deliveredVersion = snapshotVersion;
            }
            // Called on whichever thread wrote; Firestore calls listeners on the main thread
            // unless given an executor.
            listener.onEvent(snapshot, null);
        }

        @Override
        public void remove() {
            synchronized (this) {
                active = false;
            }
            synchronized (FirebaseFirestore.this) {
                registrations.remove(this);
            }
        }
    }
}

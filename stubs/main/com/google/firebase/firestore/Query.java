// Stand-in for com.google.firebase.firestore.Query: equality / array-contains filters and a limit
// over the documents directly in one collection, evaluated by the in-memory FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public class Query {
    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Predicate<Map<String, Object>>> filters;
    final long limit;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, new ArrayList<>(), Long.MAX_VALUE);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Predicate<Map<String, Object>>> filters, long limit) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        Object stored = FirebaseFirestore.convert(value, null, null);
        // Stored values compare with equals, so Long 1 misses Double 1.0, which Firestore counts
        // as equal; dotted names aren't nested paths.
        return filtered(data -> data.containsKey(field) && Objects.equals(data.get(field), stored));
    }

    public Query whereArrayContains(String field, Object value) {
        Object stored = FirebaseFirestore.convert(value, null, null);
        return filtered(data -> data.get(field) instanceof List && ((List<?>) data.get(field)).contains(stored));
    }

    public Query limit(long limit) {
        // No check here; Firestore rejects a limit below 1.
        return new Query(firestore, collectionPath, filters, limit);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(firestore.query(this));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(this, null, listener);
    }

    boolean matches(Map<String, Object> data) {
        for (Predicate<Map<String, Object>> filter : filters) {
            if (!filter.test(data)) return false;
        }
        return true;
    }

    private Query filtered(Predicate<Map<String, Object>> filter) {
        List<Predicate<Map<String, Object>>> more = new ArrayList<>(filters);
        more.add(filter);
        return new Query(firestore, collectionPath, more, limit);
    }
}

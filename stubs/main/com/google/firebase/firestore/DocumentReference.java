// Stand-in for com.google.firebase.firestore.DocumentReference: reads and writes one document of
// the in-memory FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(firestore.document(path));
    }

    /**
     * Data must be a Map; Firestore also accepts plain objects.
     */
    public Task<Void> set(Object data) {
        return write(FirebaseFirestore.Kind.SET, data);
    }

    public Task<Void> set(Object data, SetOptions options) {
        return write(FirebaseFirestore.Kind.MERGE, data);
    }

    public Task<Void> update(Map<String, Object> data) {
        return write(FirebaseFirestore.Kind.UPDATE, data);
    }

    public Task<Void> delete() {
        return write(FirebaseFirestore.Kind.DELETE, null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        // Calls the listener before returning; Firestore calls back later, on the main thread.
        return firestore.listen(null, path, listener);
    }

    private Task<Void> write(FirebaseFirestore.Kind kind, Object data) {
        return firestore.commit(Collections.singletonList(new FirebaseFirestore.Write(path, kind, data)));
    }
}

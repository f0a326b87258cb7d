// Stand-in for com.google.firebase.firestore.WriteBatch: writes kept and committed together.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;

public class WriteBatch {
    private final FirebaseFirestore firestore;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch set(DocumentReference documentRef, Object data, SetOptions options) {
        writes.add(new FirebaseFirestore.Write(documentRef.path, FirebaseFirestore.Kind.MERGE, data));
        return this;
    }

    public Task<Void> commit() {
        // Can commit again; Firestore allows a batch one commit.
        return firestore.commit(writes);
    }
}

// Stand-in for com.google.firebase.firestore.Transaction: reads see the committed store, writes
// are kept and committed together by FirebaseFirestore.runTransaction.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public class Transaction {
    private final FirebaseFirestore firestore;
    final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public DocumentSnapshot get(DocumentReference documentRef) {
        // Reads may follow writes here; Firestore fails a transaction that does that.
        return firestore.document(documentRef.path);
    }

    public Transaction set(DocumentReference documentRef, Object data) {
        writes.add(new FirebaseFirestore.Write(documentRef.path, FirebaseFirestore.Kind.SET, data));
        return this;
    }

    public Transaction set(DocumentReference documentRef, Object data, SetOptions options) {
        writes.add(new FirebaseFirestore.Write(documentRef.path, FirebaseFirestore.Kind.MERGE, data));
        return this;
    }
}

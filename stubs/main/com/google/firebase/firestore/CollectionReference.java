// Stand-in for com.google.firebase.firestore.CollectionReference (a Query over all its documents).
package com.google.firebase.firestore;

import java.util.concurrent.ThreadLocalRandom;

public class CollectionReference extends Query {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath);
    }

    /** A reference with a new 20-character auto id, like Firestore's. */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(ThreadLocalRandom.current().nextInt(ID_CHARS.length())));
        return document(id.toString());
    }

    public DocumentReference document(String documentPath) {
        // The path is not checked here; Firestore throws for an invalid document path.
        return new DocumentReference(firestore, collectionPath + "/" + documentPath);
    }
}

// Stand-in for com.google.firebase.Timestamp: what FieldValue.serverTimestamp() becomes when the
// Firestore stand-in applies a write.
package com.google.firebase;

import java.util.Date;

public final class Timestamp {
    private final long millis;

    public Timestamp(Date date) {
        this.millis = date.getTime();
    }

    public Date toDate() {
        return new Date(millis);
    }
}

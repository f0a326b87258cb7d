// Stand-in for com.google.firebase.firestore.FieldValue: sentinels the in-memory FirebaseFirestore
// resolves when it applies a write.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class FieldValue {
    /** The value to store, given the field's current value and the write's time. */
    abstract Object resolve(Object current, Timestamp now);

    public static FieldValue serverTimestamp() {
        return new FieldValue() {
            @Override
            Object resolve(Object current, Timestamp now) {
                // The local clock at commit; Firestore stamps the server's time.
                return now;
            }
        };
    }

    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue() {
            @Override
            Object resolve(Object current, Timestamp now) {
                List<Object> removed = new ArrayList<>();
                for (Object element : elements) removed.add(FirebaseFirestore.convert(element, null, now));
                List<Object> kept = new ArrayList<>();
                if (current instanceof List) {
                    for (Object element : (List<?>) current) if (!removed.contains(element)) kept.add(element);
                }
                return Collections.unmodifiableList(kept);
            }
        };
    }
}

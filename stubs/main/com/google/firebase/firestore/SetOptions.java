// Stand-in for com.google.firebase.firestore.SetOptions: only merge() is used, so any SetOptions
// means a merging set.
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}

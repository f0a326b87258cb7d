// Stand-in for com.google.firebase.FirebaseApp: one default app, usable without initializeApp.
// The Auth and Firestore stand-ins keep their in-memory state per app, so reset() gives a fresh
// "server" (no accounts, no current user, empty databases).
package com.google.firebase;

public class FirebaseApp {
    /**
     * Firebase's getInstance throws before initialization; here it never does.
     */
    private static volatile FirebaseApp instance = new FirebaseApp();

    private FirebaseApp() {
    }

    public static FirebaseApp getInstance() {
        return instance;
    }

    /** Drops all in-memory Auth and Firestore state by replacing the default app. */
    public static void reset() {
        instance = new FirebaseApp();
    }
}

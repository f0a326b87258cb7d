// Stand-in for com.google.firebase.auth.FirebaseAuth (the Firebase sign-in service): accounts live
// in memory, one FirebaseAuth per FirebaseApp (FirebaseApp.reset() starts from none). Failures are
// failed Tasks with Firebase's readable messages.
package com.google.firebase.auth;

import android.app.Activity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Sign-ins and account changes finish before the call returns, so each returned Task is already
 * complete, whereas Firebase checks with its servers.
 */
public class FirebaseAuth {
    private static final Map<FirebaseApp, FirebaseAuth> instances = new WeakHashMap<>();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String NO_USER =
            "There is no user record corresponding to this identifier. The user may have been deleted.";

    private final Map<String, FirebaseUser> accountsByEmail = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        synchronized (instances) {
            return instances.computeIfAbsent(app, key -> new FirebaseAuth());
        }
    }

    /** The user whose getIdToken() issued this token, or null; for the web-service stand-in. */
    public static FirebaseUser getUserForIdToken(String token) {
        FirebaseAuth auth = getInstance(FirebaseApp.getInstance());
        synchronized (auth) {
            for (FirebaseUser user : auth.accountsByEmail.values()) {
                if (token != null && token.equals(user.idToken)) return user;
            }
        }
        return null;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user;
        synchronized (this) {
            user = accountsByEmail.get(email.trim().toLowerCase());
        }
        if (user == null) return failure(NO_USER);
        if (user.password == null || !user.password.equals(password)) {
            return failure("The password is invalid or the user does not have a password.");
        }
        return signIn(user);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = email.trim().toLowerCase();
        if (!EMAIL.matcher(key).matches()) return failure("The email address is badly formatted.");
        if (password.length() < 6) {
            return failure("The given password is invalid. [ Password should be at least 6 characters ]");
        }
        FirebaseUser user = new FirebaseUser(key, password);
        synchronized (this) {
            if (accountsByEmail.putIfAbsent(key, user) != null) {
                return failure("The email address is already in use by another account.");
            }
        }
        return signIn(user);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        synchronized (this) {
            if (!accountsByEmail.containsKey(email.trim().toLowerCase())) return failure(NO_USER);
        }
        // Sends no email; success only means that the account exists.
        return Tasks.forResult(null);
    }

    /** Google credentials sign in to the account of the token's email, creating it if needed. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String email = credential.email();
        if (email == null) return failure("The supplied auth credential is malformed or has expired.");
        FirebaseUser user;
        synchronized (this) {
            user = accountsByEmail.computeIfAbsent(email.toLowerCase(), key -> new FirebaseUser(key, null));
        }
        return signIn(user);
    }

    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        // Always fails, whereas Firebase opens the provider's web sign-in flow.
        return Tasks.forException(new IllegalStateException(
                "Sign-in with provider " + provider.providerId + " is not available: its sign-in service is not part of this build."));
    }

    public void signOut() {
        setCurrentUser(null);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        setCurrentUser(user);
        return Tasks.forResult(new AuthResult(user));
    }

    private void setCurrentUser(FirebaseUser user) {
        synchronized (this) {
            if (currentUser == user) return;
            currentUser = user;
        }
        // Listeners run on the thread that changed the user, before the sign-in Task is returned.
        for (AuthStateListener listener : listeners) listener.onAuthStateChanged(this);
    }

    private static <T> Task<T> failure(String message) {
        // Every failure is an IllegalArgumentException, whereas Firebase uses typed exceptions
        // such as FirebaseAuthInvalidUserException, so code that checks the exception type sees
        // different classes here.
        return Tasks.forException(new IllegalArgumentException(message));
    }
}

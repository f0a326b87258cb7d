// Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    /** Opens the stand-in account chooser. */
    public Intent getSignInIntent() {
        return new Intent().setClassName("com.google.android.gms", AccountChooser.class.getName());
    }

    public Task<Void> signOut() {
        // Clears no signed-in account and returns an already successful Task.
        return Tasks.forResult(null);
    }
}

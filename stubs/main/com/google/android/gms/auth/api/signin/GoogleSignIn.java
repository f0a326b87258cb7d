// Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignIn: reads the
// account the stand-in AccountChooser returned.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        // Ignores the context and the options, and returns a new client on every call.
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountChooser.EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "Sign in action cancelled"));
        }
        return Tasks.forResult(new GoogleSignInAccount(email));
    }
}

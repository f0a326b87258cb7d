// Stand-in for Google's account chooser screen (part of Play services, not rebuilt). The intent of
// GoogleSignInClient.getSignInIntent() names this class; a test or the device stand-in, acting as
// the user, answers it with resultFor(email) (or with no data to cancel).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public final class AccountChooser {
    static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EXTRA_ACCOUNT_EMAIL";

    private AccountChooser() {
    }

    /** The result intent of choosing the Google account with this email. */
    public static Intent resultFor(String email) {
        return new Intent().putExtra(EXTRA_EMAIL, email);
    }
}

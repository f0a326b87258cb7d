// Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
// (Play services' values).
package com.google.android.gms.auth.api.signin;

/**
 * Holds only five codes; Play services defines more, such as SIGN_IN_FAILED.
 */
public final class GoogleSignInStatusCodes {
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final int DEVELOPER_ERROR = 10;
    public static final int SIGN_IN_CANCELLED = 12501;
    public static final int SIGN_IN_CURRENTLY_IN_PROGRESS = 12502;

    private GoogleSignInStatusCodes() {
    }
}

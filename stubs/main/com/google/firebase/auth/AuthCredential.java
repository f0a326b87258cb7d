// Stand-in for com.google.firebase.auth.AuthCredential: only Google credentials exist here; the
// Google ID token is a JWT whose payload carries the account's email.
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthCredential {
    private final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }

    /** The email claim of the ID token, or null when the token cannot be read. */
    String email() {
        try {
            byte[] payload = Base64.getUrlDecoder().decode(idToken.split("\\.")[1]);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8)).optString("email", null);
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }
}

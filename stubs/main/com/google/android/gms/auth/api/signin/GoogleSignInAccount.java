// Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount. Its ID
// token is an unsigned JWT whose payload carries the email, the claim the Firebase Auth stand-in's
// GoogleAuthProvider credential signs in with.
package com.google.android.gms.auth.api.signin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import org.json.JSONObject;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    /**
     * Never null here, unlike Play services without requestIdToken.
     */
    public String getIdToken() {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String header = "{\"alg\":\"none\",\"typ\":\"JWT\"}";
        String payload = new JSONObject(Collections.singletonMap("email", email)).toString();
        return base64.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
    }
}

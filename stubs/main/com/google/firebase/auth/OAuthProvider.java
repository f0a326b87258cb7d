// Stand-in for com.google.firebase.auth.OAuthProvider (+Builder). The providers' sign-in services
// are not rebuilt, so FirebaseAuth.startActivityForSignInWithProvider fails with a clear message.
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.List;

public class OAuthProvider {
    final String providerId;

    private OAuthProvider(String providerId) {
        this.providerId = providerId;
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    public static class Builder {
        private final String providerId;
        private List<String> scopes = new ArrayList<>();

        private Builder(String providerId) {
            this.providerId = providerId;
        }

        public List<String> getScopes() {
            return scopes;
        }

        public void setScopes(List<String> scopes) {
            this.scopes = scopes;
        }

        public Builder addCustomParameter(String key, String value) {
            // Discards the parameter; Firebase sends it to the provider.
            return this;
        }

        public OAuthProvider build() {
            // Scopes are not carried over.
            return new OAuthProvider(providerId);
        }
    }
}

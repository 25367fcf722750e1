package com.google.android.gms.auth.api.signin;

/** Stand-in for a signed-in Google account: the ID token that names it to the app's server. */
public final class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}

package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/** Stand-in for Google Sign-In's client: makes the intent that opens Google's account screen. */
public final class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /** Forgets the signed-in account; the stand-in keeps none between sign-ins, so this is done at once. */
    public Task<Void> signOut() {
        return Task.succeeded(null);
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .setPackage("com.google.android.gms")
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.requestEmail)
                .putExtra("callingPackage", context.getPackageName());
    }
}

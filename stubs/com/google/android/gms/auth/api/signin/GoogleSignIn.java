package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Sign-In (a sign-in service that is not served here): the sign-in intent
 * carries the options to Google's account screen, and its result carries the chosen account
 * ("googleSignInAccount": a Bundle whose "idToken" names the account) or a status code ("googleSignInStatus").
 */
public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** The account of a sign-in result, or the failure that Google's screen reported. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Task.failed(new ApiException(CommonStatusCodes.INTERNAL_ERROR));
        }
        Bundle account = data.getBundleExtra("googleSignInAccount");
        if (account != null) {
            return Task.succeeded(new GoogleSignInAccount(account.getString("idToken")));
        }
        return Task.failed(new ApiException(
                data.getIntExtra("googleSignInStatus", CommonStatusCodes.INTERNAL_ERROR)));
    }
}

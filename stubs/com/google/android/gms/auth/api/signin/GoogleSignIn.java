package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Sign-In and Play Games (a sign-in service, not rebuilt). The account
 * signed in on this install is kept in the app's private preferences: silent sign-in succeeds
 * only for it, the sign-in screen's result carries the account the user signed in with, and
 * sign-out forgets it. Each sign-in gets a new server auth code.
 */
public final class GoogleSignIn {
    static final String ACCOUNT = "account";

    /**
     * The options are ignored here, unlike the real getClient, which configures the client with
     * them (such as a requested server auth code).
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = storage(context).getString(ACCOUNT, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    /**
     * The user's part, called by a test: the result that the sign-in screen returns when the user
     * picks the account (or none) and the service answers with the status. A successful one signs
     * the account in.
     */
    public static Intent signInScreenResult(Context context, String email, Status status) {
        if (email != null && status.isSuccess()) {
            storage(context).edit().putString(ACCOUNT, email).apply();
        }
        return new Intent().putExtra(ACCOUNT, email).putExtra("status", status);
    }

    static SharedPreferences storage(Context context) {
        return context.getSharedPreferences("google-sign-in", Context.MODE_PRIVATE);
    }
}

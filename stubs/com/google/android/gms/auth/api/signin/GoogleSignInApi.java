package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

/** Stand-in for Google Sign-In and Play Games (a sign-in service, not rebuilt): see GoogleSignIn. */
public class GoogleSignInApi {
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) return null;
        String email = data.getStringExtra(GoogleSignIn.ACCOUNT);
        Status status = data.getParcelableExtra("status");
        return new GoogleSignInResult(email == null ? null : new GoogleSignInAccount(email),
                status != null ? status : Status.RESULT_CANCELED);
    }
}

package com.google.android.gms.auth.api.signin;

import java.util.UUID;

/** Stand-in for Google Sign-In and Play Games (a sign-in service, not rebuilt): see GoogleSignIn. */
public class GoogleSignInAccount {
    private final String email;
    /**
     * Always set here; the real account has none unless the options requested a server auth code.
     */
    private final String serverAuthCode = "4/" + UUID.randomUUID();

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}

package com.google.android.gms.games;

import android.net.Uri;

/**
 * Stand-in for Google Sign-In and Play Games (a sign-in service, not rebuilt): the player of an
 * account, named after the account, with an id made from it.
 */
public class Player {
    private final String email;

    Player(String email) {
        this.email = email;
    }

    public String getPlayerId() {
        return "g" + Integer.toUnsignedString(email.hashCode());
    }

    public String getDisplayName() {
        return email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
    }

    public Uri getIconImageUri() {
        return Uri.parse("content://com.google.android.gms.games/images/" + getPlayerId());
    }
}

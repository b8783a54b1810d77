/*
 * Declares sign-in, profile, friends and token access for a flavor's social network. Static native
 * callbacks report results together with the long context the caller supplied. The only concrete
 * method, onResume, calls the one-argument signIn with interactive set to false.
 */
package com.brivoro.InstantWar.interfaces;

import android.content.Intent;

/**
 * Social network sign-in of a flavor. The native callbacks report to the game with the context
 * it passed in.
 */
public abstract class SNSManager {
    public abstract void signIn(boolean interactive);

    /**
     * The context value is opaque here; it is only handed back through onSNSLoginSuccess,
     * onSNSLoginFailed or onSNSFriendsSet.
     */
    public abstract void signIn(boolean interactive, long context);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract boolean isSignedIn();

    public abstract String getUserId();

    public abstract String getUserAvatar();

    public abstract String getUserName();

    public abstract void requestUserFriends(long context);

    public abstract void signOut();

    public abstract String getAccessTokenString();

    /**
     * Restores an earlier session silently when the activity comes back; nothing is reported.
     */
    public void onResume() {
        // Uses the overload without a context, so implementations must allow sign-in with no
        // callback context.
        signIn(false);
    }

    /**
     * Native and static, so subclasses call it with the context they were given.
     */
    protected static native void onSNSLoginSuccess(long context);

    protected static native void onSNSLoginFailed(long context, String error);

    protected static native void onSNSFriendsSet(long context, String[] friends);
}

/*
 * Tests the sign-in manager that InstantWar returns for PlatformGameService, recording its native
 * callbacks through Natives.SignIn. An interactive sign-in starts a screen for a result;
 * userAnswers takes that intent from the activity's shadow and feeds back an answer from
 * GoogleSignIn.signInScreenResult, and the manager reports to the context number given to signIn.
 */
package com.brivoro.InstantWar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Player;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import host.Natives;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Natives.SignIn.class)
public class SNSPlayManagerTest {
    private static final String ANN = "ann@example.com";
    private ActivityController<InstantWar> game;
    private ShadowActivity screen;
    private SNSPlayManager sns;

    @Before
    public void createGame() {
        Natives.calls.clear();
        game = Robolectric.buildActivity(InstantWar.class).setup();
        screen = shadowOf(game.get());
        // The name Facebook yields no manager.
        assertNull(game.get().initSNS("Facebook"));
        sns = (SNSPlayManager) game.get().initSNS("PlatformGameService");
    }

    private void userAnswers(String email, Status status) {
        // The first drain lets the manager start the sign-in screen, the second delivers what
        // follows the result.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = screen.getNextStartedActivityForResult();
        assertEquals(8275001, started.requestCode);
        screen.receiveResult(started.intent, Activity.RESULT_OK, GoogleSignIn.signInScreenResult(game.get(), email, status));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void interactiveSignInReportsTheFetchedPlayer() {
        sns.signIn(true, 5);
        userAnswers(ANN, Status.RESULT_SUCCESS);
        assertEquals(Collections.singletonList("onSNSLoginSuccess 5"), Natives.calls);
        assertTrue(sns.isSignedIn());
        // Expected id: g followed by the email's String hash read as unsigned; expected name: the
        // email's part before the at sign, with the avatar URI ending in the same id.
        String id = "g" + Integer.toUnsignedString(ANN.hashCode());
        assertEquals(id, sns.getUserId());
        assertEquals("ann", sns.getUserName());
        assertEquals("content://com.google.android.gms.games/images/" + id, sns.getUserAvatar());
        assertTrue(sns.getAccessTokenString().startsWith("4/"));
    }

    @Test
    public void failedSignInsReportTheirErrorOnlyToAWaitingCaller() {
        sns.signIn(true, 6);
        // A null email, even with a success status, fails with the Google services message;
        // INTERNAL_ERROR below fails with SignIn failed.
        userAnswers(null, Status.RESULT_SUCCESS);
        sns.signIn(true, 7);
        userAnswers(ANN, new Status(CommonStatusCodes.INTERNAL_ERROR));
        // With no context number there is no waiting caller, so this failure records nothing.
        sns.signIn(true);
        userAnswers(null, Status.RESULT_SUCCESS);
        assertEquals(Arrays.asList("onSNSLoginFailed 6 Google services have stopped.",
                "onSNSLoginFailed 7 SignIn failed"), Natives.calls);
        assertFalse(sns.isSignedIn());
    }

    /**
     * Makes every Player report no icon URI.
     */
    @Implements(Player.class)
    public static class NoAvatar {
        @Implementation
        protected Uri getIconImageUri() {
            return null;
        }
    }

    @Test
    @Config(shadows = NoAvatar.class)
    public void aResolvedSignInOfAPlayerWithoutAvatarReachesTheCaller() {
        sns.signIn(true, 10);
        userAnswers(ANN, new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null,
                PendingIntent.getActivity(game.get(), 0, new Intent(), 0)));
        // RESOLUTION_REQUIRED carrying a PendingIntent reports nothing yet; caller 10 is still
        // waiting.
        assertEquals(Collections.emptyList(), Natives.calls);
        game.get().onActivityResult(8275001, Activity.RESULT_OK,
                GoogleSignIn.signInScreenResult(game.get(), ANN, Status.RESULT_SUCCESS));
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("onSNSLoginSuccess 10"), Natives.calls);
        // A null icon URI becomes an empty avatar string.
        assertEquals("", sns.getUserAvatar());
    }

    @Test
    public void silentSignInAndResumeRestoreOnlyAnEarlierSession() {
        sns.signIn(false, 8);
        ShadowLooper.idleMainLooper();
        // With no earlier account, silent sign-in starts no screen and reports nothing, not even a
        // failure for 8.
        assertNull(screen.getNextStartedActivityForResult());
        assertEquals(Collections.emptyList(), Natives.calls);
        // Called only for its effect: afterwards the resume below finds ANN signed in.
        GoogleSignIn.signInScreenResult(game.get(), ANN, Status.RESULT_SUCCESS);
        game.pause().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(sns.isSignedIn());
        sns.signIn(false, 9);
        ShadowLooper.idleMainLooper();
        assertNull(screen.getNextStartedActivityForResult());
        // Silent sign-in now succeeds from the restored session, still without a screen.
        assertEquals(Collections.singletonList("onSNSLoginSuccess 9"), Natives.calls);
    }

    @Test
    public void friendsAreNullAndSignOutForgetsTheAccount() {
        sns.requestUserFriends(3);
        // Before any sign-in the friends list is null.
        assertEquals(Collections.singletonList("onSNSFriendsSet 3 null"), Natives.calls);
        sns.signIn(true, 4);
        userAnswers(ANN, Status.RESULT_SUCCESS);
        sns.signOut();
        assertNull(GoogleSignIn.getLastSignedInAccount(game.get()));
        assertFalse(sns.isSignedIn());
    }
}

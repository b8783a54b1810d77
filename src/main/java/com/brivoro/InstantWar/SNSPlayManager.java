/*
 * Signs the player in to Google Play Games and keeps the player's id, display name, avatar URI and
 * server auth code for the game. signIn always tries a silent sign-in first and, only for
 * interactive requests, falls back to the sign-in activity, whose result returns through
 * onActivityResult. Both paths end in onSignInSuccess, which loads the current player and then
 * reports to the caller. A caller context travels along each path and a zero context means nothing
 * is reported, so the one-argument signIn never produces a success or failure callback.
 */
package com.brivoro.InstantWar;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.brivoro.InstantWar.interfaces.SNSManager;

import java.text.MessageFormat;

public class SNSPlayManager extends SNSManager {

    private static String TAG = "SNSPlayManager";

    private String _playerId;
    private String _playerUserName;
    /**
     * Set on every successful sign-in from the account; returned by getAccessTokenString and
     * required by isSignedIn.
     */
    private String _serverAuthCode;
    private String _playerAvatar;

    private Activity _activity;

    /**
     * Request code used to invoke sign in user interactions.
     */
    private static int RC_SIGN_IN = 8275001;

    /**
     * Caller context held while the sign-in activity or a resolution is showing, because the
     * activity result carries no context of its own.
     */
    private long _interactiveLoginContext;

    SNSPlayManager(Activity activity)
    {
        super();

        _activity = activity;
    }

    @Override
    public void signIn(boolean interactive) {
        signIn(interactive, 0);
    }

    @Override
    public void signIn(boolean interactive, long context) {
        // The same options are built for silent and interactive sign-in so both request a server
        // auth code.
        GoogleSignInClient signInClient = GoogleSignIn.getClient(_activity,
                getSignInOptions());

        Task<GoogleSignInAccount> task = signInClient.silentSignIn();
        task.addOnCompleteListener( _activity,
                         new OnCompleteListener<GoogleSignInAccount>() {
                             @Override
                             public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                                 if (task.isSuccessful()) {
                                     onSignInSuccess(task.getResult(), context);
                                 } else {
                                     // A failed silent attempt that is not interactive ends here
                                     // with no callback and no log.
                                     if (interactive) {
                                         Exception e = task.getException();
                                         Log.d(TAG, e.toString());
                                         // The exception is only logged; the interactive flow then
                                         // starts whatever the failure reason was.
                                         startSignInIntent(context);
                                     }
                                 }
                             }
                         });
    }

    private GoogleSignInOptions getSignInOptions() {
        // A server auth code is requested for the client id kept in the app resources, on top of
        // the default games sign-in options.
        final String serverClientId = _activity.getResources().getString(R.string.firebase_signin_client_id);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(serverClientId)
                .build();

        return gso;
    }

    private void startSignInIntent(long context) {
        // Saved before launching so onActivityResult can report to this caller.
        _interactiveLoginContext = context;
        GoogleSignInClient signInClient = GoogleSignIn.getClient(_activity, getSignInOptions());
        Intent signInIntent = signInClient.getSignInIntent();
        _activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so a result meant for another component leaves the
        // stored context untouched.
        if (requestCode == RC_SIGN_IN) {
            long context = _interactiveLoginContext;
            // Cleared before handling. A resolution started below stores it again, so its outcome
            // is reported to the same caller.
            _interactiveLoginContext = 0;

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            // A missing result or account is reported as a failure before isSuccess is checked.
            if (result == null || result.getSignInAccount() == null)
            {
                Log.e(TAG, "Login failed because activity result is null account.");
                if(context != 0) // Failures are only reported for interactive login attempts
                    onSNSLoginFailed(context, "Google services have stopped.");
            } else
            if (result.isSuccess()) {
                // The signed in account is stored in the result.
                onSignInSuccess(result.getSignInAccount(), context);
            } else {

                Status status = result.getStatus();
                // A resolution replays the sign-in UI under the same request code, so its result
                // comes back into this method.
                if(status.hasResolution()){
                    try{
                        status.startResolutionForResult(_activity, RC_SIGN_IN);
                        // Set only after the resolution started; if starting it throws, the code
                        // falls through and reports the failure below.
                        _interactiveLoginContext = context;
                        return;
                    }catch (IntentSender.SendIntentException e){
                        e.printStackTrace();
                    }
                }
                Log.e(TAG, String.format("Login failed error=%d", status.getStatusCode()));

                // Example: a status with no message reports "SignIn failed" to a non-zero context.
                String error = status.getStatusMessage();
                if(error==null || error.isEmpty())
                    error = "SignIn failed";
                if(context!=0)
                    onSNSLoginFailed(context, error);
            }
        }
    }

    private void onSignInSuccess(final GoogleSignInAccount googleSignInAccount, final long context) {
        // Stored before the player is loaded, so the auth code is kept even if loading the player
        // fails.
        _serverAuthCode = googleSignInAccount.getServerAuthCode();
        Log.d(TAG,MessageFormat.format("current server auth code: {0}", _serverAuthCode));
        PlayersClient playersClient = Games.getPlayersClient(_activity, googleSignInAccount);
        playersClient.getCurrentPlayer()
                .addOnCompleteListener(
                        new OnCompleteListener<Player>() {

                            @Override
                            public void onComplete(@NonNull Task<Player> task) {
                                if (task.isSuccessful()) {
                                    try {
                                        Player player = task.getResult(ApiException.class);
                                        _playerId = player.getPlayerId();
                                        _playerUserName = player.getDisplayName();
                                        // An absent icon is stored as an empty string.
                                        _playerAvatar = player.getIconImageUri() != null ? player.getIconImageUri().toString() : "";
                                        Log.d(TAG, MessageFormat.format("current player: {0} ({1})", _playerUserName , _playerId));

                                        if (context != 0)
                                            onSNSLoginSuccess(context);
                                    } catch (ApiException apiException) {
                                        Log.e(TAG, "Error getting player: " + apiException);
                                        if(context!=0)
                                            onSNSLoginFailed(context, "Error getting player");
                                    }
                                } else {
                                    Log.e(TAG, "Error getting player");
                                    // A failed task reports an empty error message, unlike the
                                    // ApiException path.
                                    if (context != 0)
                                        onSNSLoginFailed(context, "");
                                }
                            }
                        });
    }

    @Override
    public boolean isSignedIn() {
        // All three must be present, so a signed-in account alone is not enough; a player id and
        // auth code from a completed sign-in are also needed.
        return  GoogleSignIn.getLastSignedInAccount(_activity)!=null &&
                _serverAuthCode != null && _playerId != null;
    }

    @Override
    public String getUserId() {
        return _playerId;
    }

    @Override
    public String getUserAvatar() {
        try {
            return _playerAvatar;
        }
        catch (NullPointerException e) {
            return "";
        }
    }

    @Override
    public String getUserName() {
        try {
            return _playerUserName;
        }
        catch (NullPointerException e) {
            return "";
        }
    }

    @Override
    public void requestUserFriends(final long context) {
        // Friends are not loaded; the callback receives null for the same context.
        onSNSFriendsSet(context, null);
    }

    @Override
    public void signOut() {
        // Uses the default games options without the server client id; the stored player fields
        // and auth code are not cleared here.
        GoogleSignIn.getClient(_activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
    }

    @Override
    public String getAccessTokenString() {
        return _serverAuthCode;
    }
}

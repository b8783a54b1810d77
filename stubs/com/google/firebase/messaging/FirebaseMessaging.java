package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging (a push service, not rebuilt): hands out a registration
 * token made once for this install.
 */
public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    /**
     * This token is new in each process, whereas the real one lasts across restarts until it is
     * deleted or rotated.
     */
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}

// Stand-in for Firebase Instance ID's FirebaseInstanceId (com.google.firebase:firebase-iid). The real
// token comes from Google Play services and Google's servers, which no machine here has, so this one
// makes a random token on the device and keeps it in the app's private SharedPreferences: the same
// token within one install. Only the members the app calls (model/thread/InitSetupThread).
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Gives this install's push token.
 */
public final class FirebaseInstanceId {
    private static final String PREFS_NAME = "stub_firebase_iid";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    /** One instance per process. */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * A task that is already complete with this install's token. Its success listeners, added
     * without an executor, run on the main thread.
     */
    public Task<InstanceIdResult> getInstanceId() {
        final String token = token();
        return Tasks.forResult((InstanceIdResult) () -> token);
    }

    /** Reads the stored token, or makes and stores one on first use. */
    private static synchronized String token() {
        // No context is passed in, so the application's own is used, as the real SDK's
        // start-up provider would.
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}

// Stand-in for Firebase Analytics' FirebaseAnalytics (com.google.firebase:firebase-analytics, not
// served here). Only the members the app calls (util/FirebaseManager); nothing is sent anywhere,
// each event is recorded in this process.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records the events given to {@link #logEvent}.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** Events logged so far, oldest first: the name and a copy of the parameters (null if none). */
    public final List<Pair<String, Bundle>> events =
            Collections.synchronizedList(new ArrayList<Pair<String, Bundle>>());

    private FirebaseAnalytics() {
    }

    /** One instance per process, whatever context is given. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Records the event name and its parameters. */
    public void logEvent(String name, Bundle params) {
        events.add(Pair.create(name, params == null ? null : new Bundle(params)));
    }
}

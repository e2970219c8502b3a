// Stand-in for Firebase Instance ID's InstanceIdResult (com.google.firebase:firebase-iid). Only the
// member the app calls (model/thread/InitSetupThread).
package com.google.firebase.iid;

/**
 * The result of {@link FirebaseInstanceId#getInstanceId()}.
 */
public interface InstanceIdResult {
    /** The push token of this install. */
    String getToken();
}

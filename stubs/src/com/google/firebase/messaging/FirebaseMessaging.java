/*
 * Stand-in for Firebase's FirebaseMessaging (a push service that can't be had here): topic
 * subscriptions are only logged, as no push server is reached.
 */
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        Log.d(TAG, "subscribe " + topic);
    }

    public void unsubscribeFromTopic(String topic) {
        Log.d(TAG, "unsubscribe " + topic);
    }
}

// Stand-in for Firebase's instance id (Google's push service can't run here): only the members the app calls.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private final String mToken = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    /** The push token of this install; the same for the life of the process. */
    public String getToken() {
        // Never null, unlike Firebase's before its token exists.
        return mToken;
    }
}

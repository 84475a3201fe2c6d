// Stand-in for Firebase instance ID (firebase-iid), a client of the Play services app that no machine here has:
// token requests fail.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(null, new IOException("SERVICE_NOT_AVAILABLE"));
    }

    /** The current token, or null while there is none. */
    public String getToken() {
        return null;
    }
}

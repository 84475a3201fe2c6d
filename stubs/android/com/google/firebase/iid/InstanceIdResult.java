// Stand-in for Firebase instance ID (firebase-iid): the token that getInstanceId() delivers.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}

// Stand-in for Firebase instance ID (firebase-iid): the service told when the token changes. The stand-in keeps the
// installation's token, so onTokenRefresh is not called.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

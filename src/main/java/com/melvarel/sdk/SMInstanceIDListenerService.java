package com.melvarel.sdk;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Listens to the Firebase instance ID token refresh event
 * and stores the new token.
 */
public class SMInstanceIDListenerService extends FirebaseInstanceIdService {
    /**@ignore
     *
     */
    FirebaseInstanceId getInstanceId(){
        return FirebaseInstanceId.getInstance();
    }

    /**@ignore
     *
     */
    RegistrationManager createRegistrationManager(){
        return new RegistrationManager(this);
    }

    /**@ignore
     *
     */
    // Called when the instance ID token is updated.
    @Override
    public void onTokenRefresh() {
        // When doNotFetchToken is set, a refreshed token is ignored and nothing is stored.
        if (!SMManager.doNotFetchToken){
            RegistrationManager manager = createRegistrationManager();
            String iid = getInstanceId().getToken();
            manager.storeRegistrationId(iid);
        }
    }
}

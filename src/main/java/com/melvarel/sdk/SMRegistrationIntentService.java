/*
 * Fetches a push registration token from Google on the intent service's worker thread and stores
 * it through RegistrationManager.
 */
package com.melvarel.sdk;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class SMRegistrationIntentService extends IntentService {

	GoogleCloudMessaging getGcmInstance() {
		return GoogleCloudMessaging.getInstance(this);
	}
	
	InstanceID getIidInstance() {
		return InstanceID.getInstance(this);
	}

	RegistrationManager createRegistrationManager() {
		return new RegistrationManager(this);
	}

	public SMRegistrationIntentService() {
		super("SMRegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String token = "";

		int googleServicesVersion = this.getResources().getInteger(
				R.integer.google_play_services_version);
		// The play services version from resources picks the method: at or above this value the
		// InstanceID token call, below it the older GoogleCloudMessaging register call.
		if (googleServicesVersion >= 7500000) {
			try {
				SMLog.i("SM_SDK", this.getString(R.string.sm_gcm_registering));

				token = this.getIidInstance().getToken(
						SMManager.googleApplicationId, "GCM", null); 
				
				SMLog.d("SM_SDK", this.getString(R.string.sm_gcm_token, token));
			} catch (Exception e) {
				SMLog.e("SM_SDK", this.getString(R.string.sm_error_registration),
						e);
			}
		} else {
			try {
				SMLog.i("SM_SDK", this.getString(R.string.sm_gcm_registering));

				token = this.getGcmInstance().register(
						SMManager.googleApplicationId);

				SMLog.d("SM_SDK", this.getString(R.string.sm_gcm_token, token));
			} catch (Exception e) {
				SMLog.e("SM_SDK", this.getString(R.string.sm_error_registration),
						e);
			}
		}

		// The token stays empty when either call throws, so a failed attempt stores nothing.
		if (!token.equals("")) {
			// Store the registration ID to the shared preferences
			this.createRegistrationManager().storeRegistrationId(token);
		}
	}

}

/*
 * Shows a push notification from a scheduled job's extras, first fetching the encryption key when
 * the extras ask for decryption. The value onStartJob returns tells the dispatcher whether work is
 * still pending, and each pending path ends in jobFinished.
 */
package com.melvarel.sdk;

import android.os.Bundle;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class SMNotificationJobService extends JobService {
	SMManager getManager() {
		return SMManager.getInstance();
	}

	SMNotificationManager createNotificationManager() {
		return new SMNotificationManager(this);
	}

	@Override
	public boolean onStartJob(final JobParameters job) {
		boolean wait = false;
		Bundle extras = job.getExtras();
		if (extras != null) {
			SMLog.d("SM_SDK",
					"The job scheduled to display the notification started");

			// The key arrives asynchronously, so the message is built only in the callback and the
			// job reports pending work.
			if (extras.getBoolean("NeedsDecryption") == true) {
				final SMNotificationJobService service = this;
				this.getManager().retrieveEncryptionKey(
						new SMCallback() {

							@Override
							public void onSuccess(String message) {
								NotificationMessage notificationMessage = new NotificationMessage(
										extras);
								if (notificationMessage.messageId != null
										&& !notificationMessage.messageId
												.isEmpty()) {
									if (service
											.createNotificationManager()
											.showNotificationForJob(
													notificationMessage,
													extras, service, job) == false) {
										// False means no image download is pending to finish the
										// job later, so it is finished here.
										service.jobFinished(job, false);
									}
								} else {
									service.jobFinished(job, false);
								}
							}

							@Override
							public void onError(int errorCode,
									Exception exception) {
								SMLog.d("SM_SDK",
										"The encryption key could not be retrieved for the notification job");
								// Asks for the job to be rescheduled so the notification can be
								// tried again.
								service.jobFinished(job, true);
							}
						});
				wait = true;
			}

			if (!wait) {
				NotificationMessage message = new NotificationMessage(extras);

				if (message.messageId != null && !message.messageId.equals("")) {
					// True only while an image download is pending; its callback then calls
					// jobFinished.
					wait = this.createNotificationManager()
							.showNotificationForJob(message, extras, this, job);
				}
			}

		}
		return wait;
	}

	@Override
	public boolean onStopJob(JobParameters job) {
		// A job stopped by the system is not retried.
		return false;
	}
}

/*
 * Builds and posts the SDK's notifications: plain text, with a downloaded picture, or media
 * notifications whose buttons send commands to the media player service. Its three entry points
 * all call buildNotification, differing only in the session token, current media action and job
 * passed in. For picture types posting waits for the download, and the return value then tells a
 * job service to wait for that callback. The message id is the notification's tag, and its hash
 * seeds the request codes of its pending intents.
 */
package com.melvarel.sdk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.firebase.jobdispatcher.JobParameters;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

class SMNotificationManager {

	private final Context context;

	/**
	 * True only when an image download will post the notification later; reset at the start of
	 * each build.
	 */
	private boolean jobOngoing;
	private NotificationCompat.Builder notifBuilder;
	private WebServiceManager webServiceManager;

	/**
	 * Channel for notifications built without a current media action; media ones use
	 * mediaChannelId.
	 */
	final String defaultChannelId = "SMChannel001";
	final String mediaChannelId = "SMChannel002";

	SMNotificationManager(Context context) {
		this.context = context.getApplicationContext();
	}

	Intent newIntent() {
		return new Intent();
	}

	SMManager getManager() {
		return SMManager.getInstance();
	}

	DownloadAsyncTask createDownloadTask(AfterDownload delegate) {
		return new DownloadAsyncTask(delegate);
	}

	NotificationCompat.BigPictureStyle createBigPictureStyle() {
		return new NotificationCompat.BigPictureStyle();
	}

	android.support.v4.media.app.NotificationCompat.MediaStyle createMediaStyle() {
		return new android.support.v4.media.app.NotificationCompat.MediaStyle();
	}

	void showNotification(final NotificationMessage message, Bundle extras) {
		this.buildNotification(message, extras, null, null, null, null);
	}

	boolean showNotificationForJob(final NotificationMessage message,
			Bundle extras, SMNotificationJobService service, JobParameters job) {
		return this.buildNotification(message, extras, null, null, service,
				job);
	}

	void showMediaNotification(final NotificationMessage message,
			Bundle extras, MediaSessionCompat.Token token, String currentAction) {
		this.buildNotification(message, extras, token, currentAction, null,
				null);
	}

	boolean buildNotification(final NotificationMessage message,
			Bundle extras, MediaSessionCompat.Token token,
			String currentAction, final SMNotificationJobService service,
			final JobParameters job) {
		final SMManager manager = this.getManager();

		// Large icon set by the application, if any
		final Bitmap largeIcon = manager.getNotificationLargeIcon();

		// The same message always yields the same number; it is logged and is the base for pending
		// intent request codes.
		final int notificationId = message.messageId.hashCode();

		// Reset so a value left by an earlier build on this instance cannot stop the final post.
		this.jobOngoing = false;

		try {
			// Use NotificationCompat.Builder to display the notification but
			// for API 26 and above, use the notification channel
			try {
				// Probes by reflection for the builder constructor that takes a channel id; if it
				// is absent, the exception falls back to the older constructor without a channel.
				Class<?> nc = NotificationCompat.Builder.class;
				@SuppressWarnings("unused") Constructor<?> c = nc.getConstructor(
						Context.class, String.class);

				// Any current media action means a media notification, which goes to the media
				// channel.
				if (currentAction != null) {
					this.notifBuilder = new NotificationCompat.Builder(
							this.context, this.mediaChannelId);
				} else {
					this.notifBuilder = new NotificationCompat.Builder(
							this.context, this.defaultChannelId);
				}
			} catch (Exception e) {
				this.notifBuilder = new NotificationCompat.Builder(this.context);
			}

			// Set the notification default properties
			this.notifBuilder.setSmallIcon(manager.getNotificationSmallIcon());
			if (largeIcon != null) {
				this.notifBuilder.setLargeIcon(largeIcon);
			}
			this.notifBuilder.setContentTitle(message.notificationTitle);
			this.notifBuilder
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(message.body));
			this.notifBuilder.setContentText(message.body);

			// If not a Media notification and if the API is prior to 26, add
			// the lights, vibration and sound (API 26 and above uses the
			// notification channel for this)
			if (currentAction == null && DeviceManager.getSdkVersion() < Build.VERSION_CODES.O) {
				this.notifBuilder.setLights(Color.GREEN, 1000, 500);
				this.notifBuilder.setVibrate(new long[] { 0, 250 });
				// A missing or empty sound leaves it silent; any name other than demo uses the
				// default sound.
				if (message.sound != null && !message.sound.equals("")) {
					switch (message.sound) {
					case "demo":
						Uri uri = Uri.parse("android.resource://"
								+ this.context.getPackageName()
								+ "/"
								+ manager.getPendingCount());
						this.notifBuilder.setSound(uri);
						break;
					default:
						this.notifBuilder
								.setDefaults(Notification.DEFAULT_SOUND);
						break;
					}
				}
			}

			// Add the buttons (maximum 3 buttons for general notification)
			if (message.notificationButtons != null) {
				// Only the first three buttons become actions; each request code is its button
				// id's hash so their pending intents stay apart.
				int count = 0;
				for (SMNotificationButton button : message.notificationButtons) {
					// At most three extra buttons are added, and any further entries in notificationButtons
					// are ignored.
					if (count >= 3) {
						break;
					}
					PendingIntent buttonPi = this.createButtonIntent(true,
							button.id.hashCode(), button, message, extras);
					this.notifBuilder.addAction(0, button.label, buttonPi);
					count++;
				}
			}

			// Add the Main Action button
			PendingIntent pi = this.createButtonIntent(false, notificationId,
					message.mainAction, message, extras);
			// Tapping the body runs the main action, whose request code is the notification number
			// itself.
			this.notifBuilder.setContentIntent(pi);

			// A missing or empty URL switches on the empty string, which matches no case, so a
			// text notification is posted; the type is lowercased, so PNG and png match alike.
			switch (message.mediaUrl != null && !message.mediaUrl.equals("") ? message.mediaType
					.toLowerCase() : "") {
			case "jpg":
			case "jpeg":
			case "gif":
			case "bmp":
			case "png":
			case "webp":
				// Download the media
				final NotificationCompat.Builder builder = this.notifBuilder;
				DownloadAsyncTask downloadTask = this
						.createDownloadTask(new AfterDownload() {
							@Override
							public void onAfterDownload(Bitmap bitmap) {
								// With a null bitmap the text notification is posted.
								if (bitmap != null) {
									NotificationCompat.BigPictureStyle bigPictureStyle = SMNotificationManager.this
											.createBigPictureStyle();
									bigPictureStyle.bigPicture(bitmap);

									// The picture doubles as the expanded large icon only when the
									// app set no large icon.
									if (largeIcon == null) {
										bigPictureStyle.bigLargeIcon(bitmap);
									}
									builder.setStyle(bigPictureStyle);
								}
								// Posting happens here, after the download, because jobOngoing
								// stops the final post below.
								SMNotificationManager.this.postNotification(
										builder, message.messageId, notificationId);

								// We are done with the notification (only
								// if script was called from a jobShceduler)
								if (service != null) {
									// Ends the job that showNotificationForJob left pending by
									// returning true.
									service.jobFinished(job, false);
								}
							}
						});

				this.jobOngoing = true;

				downloadTask.execute(new String[] { message.mediaUrl });

				break;
			case "mp3":
			case "flac":
			case "mid":
			case "xmf":
			case "mxmf":
			case "rttttl":
			case "rtx":
			case "ota":
			case "imy":
			case "wav":
			case "ogg":
				// Get the notification style
				android.support.v4.media.app.NotificationCompat.MediaStyle style = this
						.createMediaStyle();

				if (token != null) {
					style.setMediaSession(token);
				}

				// Add buttons
				this.notifBuilder.mActions = new ArrayList<>();
				// Buttons follow the state just entered: first shown or stopped offers play;
				// playing offers pause and stop; paused offers play and stop. The indices passed
				// to setShowActionsInCompactView pick which show when collapsed.
				if (currentAction == null
						|| currentAction.equals(SMMediaPlayerService.STOP)) {
					this.notifBuilder
							.addAction(R.drawable.sm_ic_play,
									SMMediaPlayerService.PLAY,
									this.createMediaActionIntent(
											notificationId,
											SMMediaPlayerService.PLAY, extras));

					style.setShowActionsInCompactView(0);
				} else if (currentAction.equals(SMMediaPlayerService.PLAY)) {
					this.notifBuilder
							.addAction(R.drawable.sm_ic_pause,
									SMMediaPlayerService.PAUSE,
									this.createMediaActionIntent(
											notificationId,
											SMMediaPlayerService.PAUSE, extras));

					this.notifBuilder
							.addAction(R.drawable.sm_ic_stop,
									SMMediaPlayerService.STOP,
									this.createMediaActionIntent(
											notificationId,
											SMMediaPlayerService.STOP, extras));

					style.setShowActionsInCompactView(0, 1);
				} else if (currentAction.equals(SMMediaPlayerService.PAUSE)) {
					this.notifBuilder
							.addAction(R.drawable.sm_ic_play,
									SMMediaPlayerService.PLAY,
									this.createMediaActionIntent(
											notificationId,
											SMMediaPlayerService.PLAY, extras));

					this.notifBuilder
							.addAction(R.drawable.sm_ic_stop,
									SMMediaPlayerService.STOP,
									this.createMediaActionIntent(
											notificationId,
											SMMediaPlayerService.STOP, extras));

					style.setShowActionsInCompactView(0, 1);
				}

				this.notifBuilder.setStyle(style);

				// Dismissing sends STOP_SERVICE, which ends the service when this message is the
				// one loaded.
				this.notifBuilder.setDeleteIntent(this
						.createStopServiceIntent(notificationId, extras));

				break;
			// Video types get no special style and are posted as text notifications.
			case "3gp":
			case "mp4":
			case "ts":
			case "webm":
			case "mkv":
				break;
			}

			// Skipped when the download callback will post instead.
			if (!this.jobOngoing) {
				this.postNotification(this.notifBuilder, message.messageId,
						notificationId);
			}

		} catch (Exception e) {
			SMLog.e("SM_SDK",
					this.context.getString(R.string.sm_error_creating_notification),
					e);
		}

		// True tells a job caller to wait for the download callback to call jobFinished.
		return this.jobOngoing;
	}

	void postNotification(NotificationCompat.Builder notifBuilder,
			String messageId, int notificationId) {

		NotificationManager mNM = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = null;

		notif = notifBuilder.build();
		// Auto cancel removes the notification once tapped.
		notif.flags |= Notification.FLAG_AUTO_CANCEL;

		SMLog.d("SM_SDK", "Displaying the notification " + notificationId);
		// The tag is the message id and the id is 0, so a later post for the same message, such as
		// a media state change, replaces the earlier one.
		mNM.notify(messageId, 0, notif);
	}

	PendingIntent createButtonIntent(boolean isAdditionalButton,
			int uniqueId, SMNotificationButton button,
			NotificationMessage message, Bundle extras) {
		// Each intent carries the message id and all extras and opens the activity single top;
		// FLAG_ONE_SHOT lets its pending intent fire only once.
		Intent intent = this.newIntent();

		// Action 13 hands the button's value as a URI to whatever app views it, instead of the SDK
		// activity.
		if (button != null && button.action == 13) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(button.value));
		} else {
			intent.setClass(this.context, SMManager.NOTIFICATION_ACTIVITY);
		}

		// The button id was clicked
		if (isAdditionalButton && button != null) {
			intent.putExtra("buttonId", button.id);
		}

		// AutoDisplay if we clicked on something signifying an interaction and
		// if the main action requires a confirmation popup
		if ((!isAdditionalButton && message.displayType == null)
				|| message.displayType == NotificationMessage.DisplayType.ShowDialog) {
			// True for the main action when the message has no display type, and for any tap when
			// the type is ShowDialog; false otherwise.
			intent.putExtra("DisplayMessage", true);
		} else {
			intent.putExtra("DisplayMessage", false);
		}

		// Add NotificationId
		intent.putExtra("NotificationId", message.messageId);

		// Add the extras
		intent.putExtras(extras);

		// Flags for Android
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Create the pending intent
		return PendingIntent.getActivity(this.context, uniqueId,
				intent, PendingIntent.FLAG_ONE_SHOT);
	}

	PendingIntent createMediaActionIntent(int uniqueId, String currentAction,
			Bundle extras) {
		// An action other than the three constants returns null.
		PendingIntent pi = null;
		Intent intent = this.newIntent();

		// Set the target
		intent.setClass(this.context, SMMediaPlayerService.class);

		intent.setAction(currentAction);

		intent.putExtras(extras);

		// Create the pending intent
		switch (currentAction) {
		// Offsets keep each action's pending intent apart from the others and from the main
		// action: number 500 gives 501 for play, 502 for pause and 503 for stop;
		// FLAG_UPDATE_CURRENT refreshes their extras.
		case SMMediaPlayerService.PLAY:
			pi = PendingIntent.getService(this.context, uniqueId + 1, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case SMMediaPlayerService.PAUSE:
			pi = PendingIntent.getService(this.context, uniqueId + 2, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case SMMediaPlayerService.STOP:
			pi = PendingIntent.getService(this.context, uniqueId + 3, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		default:
			break;
		}

		return pi;
	}

	PendingIntent createStopServiceIntent(int notificationId, Bundle extras) {
		Intent intent = this.newIntent();

		// Set the target
		intent.setClass(this.context, SMMediaPlayerService.class);
		intent.putExtras(extras);
		intent.setAction(SMMediaPlayerService.STOP_SERVICE);
		// Offset 4 follows the three media actions; FLAG_CANCEL_CURRENT replaces any earlier stop
		// intent with this code.
		return PendingIntent.getService(this.context, notificationId + 4,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	@TargetApi(Build.VERSION_CODES.O)
	void ensureChannels() {
		// The media channel, for the player notifications, is made once beside the default one.
		if (DeviceManager.getSdkVersion() >= Build.VERSION_CODES.O) {
			NotificationManager mManager = (NotificationManager) this.context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Created only when absent, so the method can be called repeatedly; low importance
			// posts without sound.
			if (mManager.getNotificationChannel(mediaChannelId) == null) {
				mManager.createNotificationChannel(new NotificationChannel(mediaChannelId,
						"SMMediaChannel", NotificationManager.IMPORTANCE_LOW));
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	void createChannel() {
		if (DeviceManager.getSdkVersion() >= Build.VERSION_CODES.O) {
			boolean exists = false;
			try {
				// Loads the class at run time first and skips channel setup when it cannot be
				// loaded.
				Class.forName("android.app.NotificationChannel");
				exists = true;
			} catch (Exception e) {
				exists = false;
			}

			if (exists) {
				NotificationManager mManager = (NotificationManager) this.context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationChannel mChannel = mManager
						.getNotificationChannel(defaultChannelId);
				// An existing channel is left as is; only a missing one is built, with the same
				// green light and vibration as the pre-26 path.
				if (mChannel == null) {
					String name = "SMDefaultChannel";
					int importance = NotificationManager.IMPORTANCE_DEFAULT;

					mChannel = new NotificationChannel(defaultChannelId, name,
							importance);

					mChannel.enableLights(true);
					mChannel.setLightColor(Color.GREEN);

					mChannel.enableVibration(true);
					mChannel.setVibrationPattern(new long[] { 0, 250 });

					mManager.createNotificationChannel(mChannel);
				}
			}
		}
	}
}

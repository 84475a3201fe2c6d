/*
 * Plays one notification's audio in the background and keeps a media session whose callback drives
 * the player. Each start intent builds a message from its extras, takes it as the current message
 * when a different one arrives, sets the session callback again and turns the intent action into a
 * transport control call, so play, pause and stop all run through that callback. Playback begins
 * only after asynchronous preparation ends, and the prepared flag records whether start can be
 * called directly. After each play, pause or stop the callback asks the notification manager to
 * redraw the media notification with buttons for the new state.
 */
package com.melvarel.sdk;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

public class SMMediaPlayerService extends Service {
	/**
	 * Message whose audio is loaded; its id decides whether a later intent belongs to the same
	 * playback.
	 */
	NotificationMessage currentMessage;
	String mediaUrl;
	MediaPlayer player;
	MediaSessionCompat session;
	/**
	 * True only between onPrepared and the next stop, reset or completion; while false, play must
	 * first prepare from mediaUrl.
	 */
	boolean prepared = false;

	private SMNotificationManager smNotificationManager;
	public static final String PLAY = "Play";
	public static final String PAUSE = "Pause";
	public static final String STOP = "Stop";
	public static final String STOP_SERVICE = "StopService";

	MediaSessionCompat createMediaSession() {
		return new MediaSessionCompat(getApplicationContext(),
				"MelvarelMediaPlayerSession");
	}

	MediaPlayer createMediaPlayer() {
		return new MediaPlayer();
	}

	NotificationMessage createNotificationMessage(Bundle extras) {
		return new NotificationMessage(extras);
	}

	/**
	 * Created on first use and reused for every redraw of the media notification.
	 */
	SMNotificationManager getNotificationManager() {
		if (smNotificationManager == null) {
			smNotificationManager = new SMNotificationManager(
					getApplicationContext());
		}

		return smNotificationManager;
	}

	@Override
	public void onCreate() {
		// Initialize the player and create the media session
		SMLog.i("SM_SDK", "SMMediaPlayerService is starting");
		// The player must exist before any start command arrives, since the session callbacks call
		// it directly.
		this.initPlayer();
		this.session = this.createMediaSession();
		this.session.setActive(true);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent; in that case
		// nothing changes and the service keeps running.
		if (intent != null) {
			String action = intent.getAction();
			final NotificationMessage message = this
					.createNotificationMessage(intent.getExtras());
			// The first message is adopted as is. A later one with a different id replaces it, and
			// the player is stopped and reset so the next play prepares its URL, unless the action
			// is STOP_SERVICE, which leaves the current message and playback untouched.
			if (this.currentMessage == null) {
				this.currentMessage = message;
				this.mediaUrl = message.mediaUrl;
			} else {
				// Check if we have the same notification that we are already
				// playing. If different, kill it and start the new one
				if (!message.messageId.equals(this.currentMessage.messageId)
						&& !action.equals(SMMediaPlayerService.STOP_SERVICE)) {
					// Handle the new and interupts the current
					this.player.stop();
					this.player.reset();
					this.prepared = false;

					this.currentMessage = message;
					this.mediaUrl = message.mediaUrl;
				}
			}

			// The callback is set again on every start command, so the extras used to redraw the
			// notification come from the latest intent.
			session.setCallback(new MediaSessionCompat.Callback() {
				@Override
				public void onPlay() {
					super.onPlay();
					SMLog.i("SM_SDK", "SMMediaPlayerService - Play media");

					// Check if the media is prepared
					if (!SMMediaPlayerService.this.prepared) {
						// prepareAsync starts here and onPrepared starts playback, so no start
						// call is made on this path.
						SMMediaPlayerService.this.prepareMedia();
					} else {
						SMMediaPlayerService.this.player.start();
					}

					// Redrawn with PLAY so the notification offers pause and stop.
					SMMediaPlayerService.this.getNotificationManager()
							.showMediaNotification(
									SMMediaPlayerService.this.currentMessage,
									intent.getExtras(),
									SMMediaPlayerService.this.session
											.getSessionToken(),
									SMMediaPlayerService.PLAY);
				}

				@Override
				public void onPause() {
					super.onPause();
					SMLog.i("SM_SDK", "SMMediaPlayerService - Pause media");
					SMMediaPlayerService.this.player.pause();
					SMMediaPlayerService.this.getNotificationManager()
							.showMediaNotification(
									SMMediaPlayerService.this.currentMessage,
									intent.getExtras(),
									SMMediaPlayerService.this.session
											.getSessionToken(),
									SMMediaPlayerService.PAUSE);
				}

				@Override
				public void onStop() {
					super.onStop();
					SMLog.i("SM_SDK", "SMMediaPlayerService - Stop media");
					SMMediaPlayerService.this.player.stop();
					// Reset returns the player to idle, the state setDataSource needs before the
					// next prepare.
					SMMediaPlayerService.this.player.reset();
					SMMediaPlayerService.this.prepared = false;
					SMMediaPlayerService.this.getNotificationManager()
							.showMediaNotification(
									SMMediaPlayerService.this.currentMessage,
									intent.getExtras(),
									SMMediaPlayerService.this.session
											.getSessionToken(),
									SMMediaPlayerService.STOP);
				}
			});

			// The action string is first mapped to a code; an action matching none of the
			// constants leaves -1 and nothing happens.
			int command = -1;
			switch (action) {
			case SMMediaPlayerService.PLAY:
				command = 0;
				break;
			case SMMediaPlayerService.PAUSE:
				command = 1;
				break;
			case SMMediaPlayerService.STOP:
				command = 2;
				break;
			case SMMediaPlayerService.STOP_SERVICE:
				command = 3;
				break;
			default:
				break;
			}

			switch (command) {
			case 0:
				// Sent through the session's own controller so the callback above handles it, the
				// same path a media button in the notification takes.
				this.session.getController().getTransportControls().play();
				break;
			case 1:
				this.session.getController().getTransportControls().pause();
				break;
			case 2:
				this.session.getController().getTransportControls().stop();
				break;
			// Stops only when nothing is loaded or the dismissed notification is the one loaded;
			// dismissing an older notification leaves current playback running.
			case 3:
				// Kill it
				if (this.currentMessage == null
						|| this.currentMessage.messageId
								.equals(message.messageId)) {
					this.stopSelf();
				}
				
				break;
			default:
				break;
			}
		}

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not offered; the service is driven only through start intents.
		return null;
	}

	// *************************************************************************************//
	// ***************** MEDIAPLAYER FUNCTION
	// **************************************************************// //
	// *************************************************************************************//
	// Function to initialize the Mediaplayer and prepare any needed delegate
	void initPlayer() {
		// Also called to replace a player after MEDIA_ERROR_SERVER_DIED, which is why every
		// listener is registered here and prepared is cleared at the end.
		this.player = this.createMediaPlayer();
		this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);

		// Register the error delegate
		this.player
				.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {

					// Error while trying to play the media
					@Override
					public boolean onError(MediaPlayer mp, int what,
							int extra_code) {
						// The extra code adds a detail to the message; the what code then decides
						// the handling.
						String error = "Error while trying to play media: ";
						boolean newMediaPlayer = false;

						// Log the extra informations
						switch (extra_code) {
						case MediaPlayer.MEDIA_ERROR_IO:
							// File or network error
							error += "File or network error. ";
							break;
						case MediaPlayer.MEDIA_ERROR_MALFORMED:
							// File corrupted
							error += "File corrupted. ";
							break;
						case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
							// File format not supported
							error += "File format not supported. ";
							break;
						case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
							// Timeout
							error += "Time out. ";
							break;
						}

						// Catch the specific errors
						switch (what) {
						case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
							// MediaPlayer died, need to create a new one
							SMMediaPlayerService.this.player.release();
							// The dead player is released and a fresh one with new listeners takes
							// its place; prepared is now false, so the next play prepares again.
							SMMediaPlayerService.this.initPlayer();
							newMediaPlayer = true;
							error = "MediaPlayer died, a new one has been instantiated";
							break;
						case MediaPlayer.MEDIA_ERROR_UNKNOWN:
							error += "Unknown error";
							break;
						}
						SMLog.d("SM_SDK", error);
						// True marks the error as handled; false lets MediaPlayer go on to call
						// the completion listener.
						return newMediaPlayer;
					}
				});

		// Register prepared delegate
		this.player
				.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {

					// Media file is now prepated for playback
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Set before start so a play after a pause resumes instead of preparing
						// again.
						SMMediaPlayerService.this.prepared = true;
						mp.start();
					}
				});

		// Register the completion delegate
		this.player
				.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
					// End of the SMPlayer
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Release the audio
						SMMediaPlayerService.this.player.stop();
						// With prepared cleared, the next play prepares the same URL from the
						// start.
						SMMediaPlayerService.this.player.reset();
						SMMediaPlayerService.this.prepared = false;
					}
				});

		// The new player has no media prepared yet
		this.prepared = false;
	}

	// Function to prepare the specific media
	void prepareMedia() {
		// Prepare the Media
		try {
			// Needs the player in its idle state; a new player is idle, and every path that clears
			// prepared also resets the player.
			this.player.setDataSource(this.mediaUrl);
			this.player.prepareAsync();
		} catch (Exception e) {
			// A failure is only logged; prepared stays false and nothing plays.
			SMLog.e("SM_SDK", "Error while setting media player data source",
					e);
		}
	}

	@Override
	public void onDestroy() {
		// The player and the session hold resources beyond this object, so both are released when
		// the service ends.
		if (this.player != null) {
			this.player.release();
		}
		
		if (this.session != null) {
			this.session.release();
		}
		
		SMLog.i("SM_SDK", "SMMediaPlayerService is being destroyed");
	}
}

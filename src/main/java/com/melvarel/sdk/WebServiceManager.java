/*
 * Turns SDK events and data requests into calls to the web service, choosing the endpoint, the URL
 * suffix and whether the call blocks. Events go through sendEvent, which builds an ordered JSON
 * body, records the event as pending in the cache manager and hands it to sendRequest. A success
 * callback removes the event from the cache, and retryStoredEvents later resends whatever is still
 * stored. sendRequest is the single gate: it checks connectivity and whether the first SetInfo has
 * gone out before building a synchronous or asynchronous caller. Media bytes are uploaded first
 * through sendMedia and then come back as an event that carries the returned names.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

class WebServiceManager {
	/**
	 * Created on first use by getConnectivityManager; the device and storage managers are built
	 * the same way by their getters, so read all three only through those methods.
	 */
	private ConnectivityManager connectivityManager;
	private DeviceManager deviceManager;
	private StorageManager storageManager;
	private final Context context;

	ConnectivityManager getConnectivityManager() {
		if (connectivityManager == null) {
			connectivityManager =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		return connectivityManager;
	}

	/**
	 * Objects are created through these package-private methods instead of constructors, so a
	 * subclass can swap the caller, clock, time zone or manager that sendRequest and sendEvent
	 * use.
	 */
	WebServiceCaller newCaller(String url, SMCallback completionHandler) {
		return new WebServiceCaller(url, completionHandler);
	}

	WebServiceSyncCaller newSyncCaller(String url, SMCallback completionHandler) {
		return new WebServiceSyncCaller(url, completionHandler);
	}

	StorageManager getStorageManager() {

		if (storageManager == null) {
			storageManager = new StorageManager(context);
		}
		return storageManager;
	}

	DeviceManager getDeviceManager() {

		if (deviceManager == null) {
			deviceManager = new DeviceManager(context);
		}
		return deviceManager;
	}

	TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}

	SMManager getSMManager() {
		return SMManager.getInstance();
	}

	GregorianCalendar getCalendar() {
		return new GregorianCalendar();
	}

	WebServiceManager(Context context) {
		this.context = context;
	}

	/***** REQUEST *****/
	void sendRequest(String endPoint, String httpMethod, Object postData, String friendlyName, SMCallback completionHandler) {
		sendRequest(endPoint, httpMethod, postData, friendlyName, completionHandler, "");
	}

	void sendRequest(String endPoint, String httpMethod, Object postData, String friendlyName, SMCallback completionHandler, boolean persistent, boolean synchronously) {
		sendRequest(endPoint, httpMethod, postData, friendlyName, completionHandler, "", persistent, synchronously);
	}

	void sendRequest(String endPoint, String httpMethod, Object postData, String friendlyName, SMCallback completionHandler, String extraParams) {
		sendRequest(endPoint, httpMethod, postData, friendlyName, completionHandler, extraParams, false, false);
	}

	/**
	 * Every overload ends here, with empty extraParams and both flags false unless given. Without
	 * an active connected network the call is dropped and reloadPending is set. If the first
	 * SetInfo has not been sent, only a persistent SetInfo gets through and everything else is
	 * logged and dropped. In both dropped cases the completion handler is never called.
	 */
	void sendRequest(String endPoint, String httpMethod, Object postData, String friendlyName, SMCallback completionHandler, String extraParams, boolean persistent, boolean synchronously) {
		NetworkInfo activeNetwork =
				getConnectivityManager().getActiveNetworkInfo();

		SMManager manager = getSMManager();
		if ((activeNetwork == null) || (!activeNetwork.isConnected())) {
			//No Internet connection
			manager.reloadPending = true;
		} else if (SMManager.firstSetInfoSent ||
				(friendlyName.equals("SetInfo") && persistent)) {//Internet connection available and 1st SetInfo sent
			SMLog.d("SM_SDK", "Execute call: " + friendlyName);

			if (synchronously) {
				WebServiceSyncCaller webServiceCaller = newSyncCaller(endPoint, completionHandler);
				// Every endpoint except these three gets "/" plus the stored SMUniqueID before
				// extraParams, so getMessagesAfter(5000) requests base URL + "/IAM/" + ID +
				// "/date/5000".
				if (endPoint.equals("/Devices/Register") ||
						endPoint.equals("/regions") ||
						endPoint.equals("/triggers")) {
					//1st call without Guid in URL
					CallReturn result = webServiceCaller.execute(httpMethod, postData, friendlyName, extraParams, "");
					// The synchronous caller returns its result here, and handleResult calls the
					// completion handler on this same thread before sendRequest returns.
					webServiceCaller.handleResult(result);
				} else {
					//> 1st call with Guid in URL
					CallReturn result = webServiceCaller.execute(httpMethod, postData, friendlyName, extraParams, "/" + getStorageManager().getPreference("SMUniqueID"));
					webServiceCaller.handleResult(result);
				}
			} else {
				WebServiceCaller webServiceCaller = newCaller(endPoint, completionHandler);
				if (endPoint.equals("/Devices/Register") ||
						endPoint.equals("/regions") ||
						endPoint.equals("/triggers")) {
					//1st call without Guid in URL
					webServiceCaller.execute(httpMethod, postData, friendlyName, extraParams, "");
				} else {
					//> 1st call with Guid in URL
					webServiceCaller.execute(httpMethod, postData, friendlyName, extraParams, "/" + getStorageManager().getPreference("SMUniqueID"));
				}
			}
		} else {
			SMLog.d("SM_SDK", "1st SetInfo not done yet. Call not executed: " + friendlyName);
		}
	}

	/***** EVENTS *****/
	void retryStoredEvents() {
		NetworkInfo activeNetwork =
				getConnectivityManager().getActiveNetworkInfo();

		// Stored events are resent only under the same conditions that sendRequest's gate checks,
		// so the gate does not drop them.
		if ((activeNetwork != null) && (activeNetwork.isConnected()) && SMManager.firstSetInfoSent) {
			CacheManager cacheManager = getSMManager().getCacheManager();
			ArrayList<SMEvent> offlineEvents = cacheManager.getEvents();
			SMLog.d("SM_SDK", "Retry sending stored events");

			for (SMEvent pastEvent : offlineEvents) {
				// The count is raised before the resend, so the rebuilt body's TryCount includes
				// this attempt.
				pastEvent.tryCount++;
				if (pastEvent.getActionType() ==
						SMEventActionEnum.MediaEvent) {
					SMEventMedia pastEventMedia = (SMEventMedia) pastEvent;
					// Media whose bytes were never uploaded goes back through sendMedia. Once
					// uploaded, isUrlContent is set and only the event with the returned names is
					// sent. skipStorage is true in each branch because these events are already
					// cached.
					if (!pastEventMedia.isUrlContent) {
						sendMedia(pastEventMedia, true);
					} else {
						sendEvent(pastEvent, true, false);
					}
				} else {
					sendEvent(pastEvent, true, false);
				}
			}

			// Writes the cache back so the raised try counts are kept.
			cacheManager.saveEventCache();
		}
	}

	void sendEvent(final SMEvent event) {
		sendEvent(event, false, false);
	}

	/**
	 * Returns without sending, caching or calling the event's callback when the SDK is not ready.
	 * A LinkedHashMap keeps insertion order, so keys serialize as Data first, then the
	 * action-specific fields, then the common fields added after the switch.
	 */
	void sendEvent(final SMEvent event, boolean skipStorage, boolean sync) {
		if (!getSMManager().sdkReady) {
			SMLog.d("SM_SDK", context.getString(R.string.sm_error_bad_configuration));
			return;
		}

		SMEventActionEnum action = event.getActionType();
		LinkedHashMap<String, Object> hashParams = new LinkedHashMap<>();
		StorageManager storageManager = getStorageManager();
		DeviceManager deviceManager = getDeviceManager();
		boolean setInfo = false;
		String endPoint = "/Events";

		if (event.Data != null) {
			hashParams.put("Data", event.Data);
		}
		switch (action) {
			case TriggerExecutionRequest:
				SMEventTriggerExecution triggerExecution = (SMEventTriggerExecution) event;
				hashParams.put("InitiatorType", triggerExecution.payload);
				hashParams.put("SourceRegionId", triggerExecution.regionId);
				hashParams.put("TriggerId", triggerExecution.triggerId);
				break;
			case UserRegistration:
			case UserUnregistration:
			case UserLogin:
			case UserLogout:
				hashParams.put("Email", ((SMEventUser) event).Email);
				break;
			// ClickButton has no break. It and MediaEvent fall through the next cases and also get
			// BtnData, BtnID, PushID and the logical-type flags; the action check keeps the media
			// fields to MediaEvent alone.
			case ClickButton:
				hashParams.put("BtnLabel", ((SMEventButtonClick) event).BtnLabel);
			case MediaEvent:
				if (action == SMEventActionEnum.MediaEvent) {
					SMEventMedia mediaEvent = (SMEventMedia) event;
					if (!TextUtils.isEmpty(mediaEvent.mediaName)) {
						try {
							// mediaName holds the JSON array text that sendMedia stored from the
							// upload response. If it does not parse, the error is logged and the
							// event is sent without Medias.
							hashParams.put("Medias", new com.google.gson.JsonParser().parse(mediaEvent.mediaName).getAsJsonArray());
						} catch (Exception jsonException) {
							SMLog.e("SM_SDK", context.getString(R.string.sm_error_reading_JSON), jsonException);
						}
					}
					hashParams.put("MediaText", mediaEvent.mediaUrl);
				}
			case ClickButtonCancel:
				if (((SMEventButtonClick) event).BtnData != null) {
					hashParams.put("BtnData", ((SMEventButtonClick) event).BtnData);
				}
				hashParams.put("BtnID", ((SMEventButtonClick) event).BtnID);
			case PushReceived:
			case PushOpened:
				SMEventAction pushEvent = (SMEventAction) event;
				hashParams.put("PushID", pushEvent.PushID);
				switch (pushEvent.logicalType) {
					case inAppMessage:
						hashParams.put("IsIAM", true);
						break;
					case inAppContent:
						hashParams.put("IsIAC", true);

						if (action.equals(SMEventActionEnum.PushOpened)) {
							SMEventPushOpened pushOpenedEvent = (SMEventPushOpened) pushEvent;
							SMInAppContent.DisplayMode displayMode = pushOpenedEvent.displayMode;
							if (displayMode != null) {
								// Sent as the enum ordinal, so reordering DisplayMode changes the
								// value the server receives.
								hashParams.put("DisplayMode", displayMode.ordinal());
							}
						}
						break;
					default:
						break;
				}
				break;
			case SetInfo:
				// The event's persistent flag goes on to sendRequest. That flag lets this
				// SetInfo out before the first one is done, and it also keeps the event out of the
				// cache.
				setInfo = ((SMEventSetInfo) event).persistent;

				endPoint = "/Devices/Register";

				hashParams.put("PlatformName", "Android");
				hashParams.put("DeviceToken", storageManager.getPreference("RegistrationID"));
				hashParams.put("Identity", Build.MODEL);
				hashParams.put("SystemVersion", Build.VERSION.RELEASE);
				hashParams.put("DeviceType", Build.MANUFACTURER + " " + Build.MODEL);
				hashParams.put("Country", deviceManager.getLocale());
				hashParams.put("SDKVersion", "2.1.0");
				hashParams.put("TimeZone", getTimeZone().getDisplayName(Locale.ENGLISH));
				// Each opt-out flag is "0" when the feature is enabled and "1" otherwise;
				// LocationPermission uses the opposite sense and is "1" when granted.
				hashParams.put("OptOut", storageManager.getPreference("NotificationEnabled").equals("true") ? "0" : "1");
				hashParams.put("IAMOptOut", storageManager.getPreference("InAppMessageEnabled").equals("true") ? "0" : "1");
				hashParams.put("IACOptOut", SMManager.inAppContentsEnabled ? "0" : "1");
				hashParams.put("GeofencingOptOut", getSMManager().isGeolocationEnabled() ? "0" : "1");
				hashParams.put("LocationPermission", storageManager.getPreference("SMLocationPermission").equals("true") ? "1" : "0");
				hashParams.put("ExternalId", storageManager.getPreference("SMExternalId"));
				hashParams.put("Guid", deviceManager.getGuid());
				break;
			case InAppOptOut:
				hashParams.put("InAppOptOut", storageManager.getPreference("InAppMessageEnabled").equals("true") ? "0" : "1");
				break;
			// No break, so an exit event also gets the enter case's Intersection field.
			case RegionIntersectionExit:
				hashParams.put("TimeSpent", ((SMEventRegionIntersectionExit) event).intersectionId);
			case RegionIntersectionEnter:
				hashParams.put("Intersection", ((SMEventRegionTransition) event).regionId);
				break;
			case RegionOnEnter:
			case RegionOnLeave:
				hashParams.put("RegionId", ((SMEventRegionTransition) event).regionId);
				break;
			default:
				break;
		}
		// Common fields come last. LastTry and TryCount are taken at send time, so a retried event
		// reports its current attempt and time, while Time keeps the event's own timestamp.
		hashParams.put("Action", action.toString());
		hashParams.put("DeviceID", storageManager.getPreference("SMUniqueID"));
		hashParams.put("Time", event.timestamp);
		hashParams.put("LastTry", getCalendar().getTimeInMillis());
		hashParams.put("TryCount", event.tryCount);

		// The event is stored before the request, so it survives a dropped or failed call and
		// retryStoredEvents can resend it; retries pass skipStorage so it is not added twice.
		if (!skipStorage && !setInfo) {
			//Save as pending
			getSMManager().getCacheManager().addEvent(event);
		}

		com.google.gson.GsonBuilder jsonBuilder = new com.google.gson.GsonBuilder();
		jsonBuilder.disableHtmlEscaping();
		String postData = jsonBuilder.create().toJson(hashParams);

		SMLog.d("SM_SDK", "Sending event " + action.toString() + " with data : " + postData);

		sendRequest(endPoint, "POST", postData, action.toString(), new SMCallback() {
			@Override
			public void onSuccess(String data) {
				// Only success removes the pending event; on error it stays cached for the next
				// retry.
				getSMManager().getCacheManager().removeEvent(event);
				if (event.Callback != null)
					event.Callback.onSuccess(data);
			}

			@Override
			public void onError(int code, Exception exception) {
				if (event.Callback != null)
					event.Callback.onError(code, exception);
			}
		}, setInfo, sync);
	}

	void sendMedia(final SMEventMedia mediaEvent) {
		sendMedia(mediaEvent, false);
	}

	/**
	 * The raw media is posted to /Medias and stored as pending unless skipStorage is set. On
	 * success the pending entry is removed, the response body becomes mediaName, and sendEvent
	 * sends it as a URL event, which is cached again until that event succeeds. On error the
	 * failure is only logged and the media stays cached.
	 */
	void sendMedia(final SMEventMedia mediaEvent, boolean skipStorage) {
		final CacheManager cacheManager = getSMManager().getCacheManager();
		if (!skipStorage) {
			//Save as pending
			cacheManager.addEvent(mediaEvent);
		}

		sendRequest("/Medias", "POST", mediaEvent.mediaData, "medias", new SMCallback() {
			@Override
			public void onSuccess(String data) {
				//Upload media OK : remove pending event
				cacheManager.removeEvent(mediaEvent);

				//Send Event (url)
				mediaEvent.mediaName = data;
				mediaEvent.isUrlContent = true;//Don't send media again in case of retry
				sendEvent(mediaEvent);
			}

			@Override
			public void onError(int code, Exception exception) {
				SMLog.e("SM_SDK", exception.getMessage(), exception);
			}
		});
	}

	/***** Message *****/
	void getMessageById(String messageId, SMCallback completionHandler) {
		sendRequest("/IAM", "GET", "", "Get message by id", completionHandler, "/id/" + messageId);
	}

	void getMessages(SMCallback completionHandler) {
		getMessagesAfter(0, completionHandler);
	}

	void getMessagesAfter(long tsMillisec, SMCallback completionHandler) {
		// A zero timestamp means no date filter: extraParams stays empty and all messages are
		// requested.
		sendRequest("/IAM", "GET", "", "Get messages after date", completionHandler, tsMillisec == 0 ? "" : "/date/" + tsMillisec);
	}

	/***** In-App Contents *****/
	void getContent(SMCallback completionHandler) {
		sendRequest("/IAC", "GET", "", "Get content", completionHandler);
	}

	void getSecurityKey(final SMCallback completionHandler) {
		sendRequest("/Devices", "GET", "", "Get security key", completionHandler);
	}
}

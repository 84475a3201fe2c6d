/*
 * Reports Plot notification events to the web service as push received or push opened events,
 * tagged with the message and geofence ids packed into the notification id.
 */
package com.melvarel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.plotprojects.retail.android.SentNotification;

import java.util.Hashtable;

public class SMPlotNotificationEventReceiver extends BroadcastReceiver {
	private String MESSAGE_ID_PROPERTY = "MessageId";
	private String GEOFENCE_ID_PROPERTY = "GeofenceId";
	private String INTEGRATOR_PROPERTY = "Integrator";

	private int MESSAGE_ID_INDEX = 0;
	private int GEOFENCE_ID_INDEX = 1;

	WebServiceManager createWebServiceManager(Context context) {
		return new WebServiceManager(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		SentNotification notification = intent.getParcelableExtra("notification");

		WebServiceManager wsManager = this.createWebServiceManager(context);
		Hashtable<String, String> campaignDetails = new Hashtable<>();
		// The id needs at least two semicolon-separated parts: "m42;g7" gives MessageId m42 and
		// GeofenceId g7.
		String[] values = notification.getId().split(";");

		campaignDetails.put(this.INTEGRATOR_PROPERTY, "PLOT");
		campaignDetails.put(this.MESSAGE_ID_PROPERTY,
				values[this.MESSAGE_ID_INDEX]);
		campaignDetails.put(this.GEOFENCE_ID_PROPERTY,
				values[this.GEOFENCE_ID_INDEX]);

		// Matched by substring, so any action containing these names counts; other actions send
		// nothing.
		if (intent.getAction().contains("plot.SentNotification")) {
			wsManager.sendEvent(new SMEventPushReceived(notification.getMatchId(),
					BaseMessage.LogicalType.push, campaignDetails));
		} else if (intent.getAction().contains("plot.OpenedNotification")) {
			wsManager.sendEvent(new SMEventPushOpened(notification.getMatchId(),
					BaseMessage.LogicalType.push, campaignDetails));
		}

	}
}

/*
 * Opens an in-app message inside a given activity. It broadcasts a local will-display event, then
 * opens a full-screen activity or a dialog depending on messageType, then sends an opened event to
 * the web service. The intents, dialog, web service, event and broadcast manager are each created
 * through a small package-private method instead of inline.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Hashtable;

class NotificationMessageDisplayer {

  Activity activity;

  SMDialogFragment createDialogFragment(InternalInAppMessage inAppMessage) {
    return SMDialogFragment.newInstance(inAppMessage);
  }

  Intent createIntent(Class clazz) {
    return new Intent(activity, clazz);
  }

  WebServiceManager createWebServiceManager() {
    return new WebServiceManager(activity);
  }

  NotificationMessageDisplayer(Activity activity) {
    this.activity = activity;
  }

  SMEventPushOpened createPushOpenedEvent(String uid, BaseMessage.LogicalType logicalType,
      Hashtable<String, String> customData) {
    return new SMEventPushOpened(uid, logicalType, customData);
  }

  LocalBroadcastManager getBroadcastManager() {
    return LocalBroadcastManager.getInstance(activity);
  }

  void display(final InternalInAppMessage inAppMessage) {
    Intent intent = new Intent("SMEventWillDisplayNotification");
    SMLog.i("SM_SDK",
        "Sending broadcast SMEventWillDisplayNotification");
    // Sent before the screen opens, whichever branch follows.
    getBroadcastManager().sendBroadcast(intent);

    //region Open notification message
    switch (inAppMessage.messageType == null ? SMMessageType.Undefined : inAppMessage.messageType) {
      case Url:
      case Html:
      case Image:
      case Passbook: {
        Intent viewIntent = createIntent(SMViewActivity.class);
        // Passed as a Serializable extra under "Notification", the key MainActivity reads.
        viewIntent.putExtra("Notification", inAppMessage);
        activity.startActivity(viewIntent);
        break;
      }
      case Map: {
        Intent mapIntent = createIntent(SMMapActivity.class);
        mapIntent.putExtra("Notification", inAppMessage);
        activity.startActivity(mapIntent);
        break;
      }
      // Every other type, such as Undefined, is shown in a dialog fragment over the current
      // activity.
      default: {
        SMDialogFragment dialog = createDialogFragment(inAppMessage);
        dialog.show(activity.getFragmentManager(), "dialog");
        break;
      }
    }

    // The opened event is reported after any of the three branches, with the message id, logical
    // type and custom data.
    createWebServiceManager().sendEvent(
        createPushOpenedEvent(inAppMessage.messageId, inAppMessage.logicalType,
            inAppMessage.customData));
    //endregion
  }
}

/*
 * Handles an incoming push intent. It parses the extras into a NotificationMessage, reports a
 * received event, caches the message, and broadcasts it below API 26. It then either shows the
 * message in-app, shows nothing, shows a system notification at once, or schedules a job. That
 * choice depends on whether the app is in the foreground, SMManager.remoteMessageDisplayType, the
 * message's main action, buttons and media, and needsDecryption. Payloads without a message id
 * stop after parsing and are only logged.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;

import java.util.Hashtable;

class PushManager {

    //region Context wrappers

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    WebServiceManager createWebService(Context context) {
        return new WebServiceManager(context);
    }

    SMEventPushReceived createPushReceivedEvent(String uid, BaseMessage.LogicalType logicalType, Hashtable<String, String> customData) {
        return new SMEventPushReceived(uid, logicalType, customData);
    }

    Intent createIntent(String action) {
        return new Intent(action);
    }

    NotificationMessageDisplayer createDisplayer(Context context) {
        return new NotificationMessageDisplayer((Activity) context);
    }

    SMNotificationManager createNotificationManager(Context context) {
        return new SMNotificationManager(context);
    }

    //endregion

    //region Push handling

    void handlePush(final Intent intent, final Context context) {
        // Foreground state is read once, before any parsing.
        boolean inForeground = !isAppInBackground();
        WebServiceManager wm = createWebService(context);

        SMLog.i("SM_SDK", "Push about to be treated");

        final Bundle extras = intent.getExtras();
        NotificationMessage pushMessage = null;
        if (extras != null) {
            pushMessage = new NotificationMessage(extras);
        }

        // A non-empty id is the test for an SDK push. When parsing stopped early, messageId keeps
        // its default and the push is ignored.
        if (pushMessage != null && pushMessage.messageId != null && !pushMessage.messageId.equals("")) {
            // Sent before the display checks, so hidden messages, and pushes arriving while
            // notifications are disabled, are still reported as received.
            wm.sendEvent(createPushReceivedEvent(pushMessage.messageId, pushMessage.logicalType, pushMessage.customData));

            // A null messageType passes this test, since it is neither Hidden nor Undefined.
            if (pushMessage.displayType != NotificationMessage.DisplayType.Hidden && pushMessage.messageType != SMMessageType.Hidden && pushMessage.messageType != SMMessageType.Undefined && getSMManager().areNotificationEnabled()) {
                //region Cache the last notification
                getSMManager().getCacheManager().saveNotificationCache(pushMessage);
                //endregion

                //region Broadcast push received
                if (DeviceManager.getSdkVersion() < Build.VERSION_CODES.O) {
                    // Sent only below API 26. The explicit package limits receivers to this app.
                    Intent remoteNotificationIntent = createIntent("SMReceivedRemoteNotification");
                    remoteNotificationIntent.setPackage(context.getPackageName());
                    remoteNotificationIntent.putExtra("id", pushMessage.messageId);
                    remoteNotificationIntent.putExtra("title", pushMessage.notificationTitle);
                    remoteNotificationIntent.addCategory(context.getPackageName());
                    SMLog.i("SM_SDK", "Sending broadcast SMReceivedRemoteNotification");
                    context.sendBroadcast(remoteNotificationIntent);
                }
                //endregion

                //region Automatically display message

                // 0 means no main action
                if (inForeground && pushMessage.displayType != NotificationMessage.DisplayType.NotificationOnly && SMManager.remoteMessageDisplayType == SMRemoteMessageDisplayType.Automatic && (pushMessage.mainAction == null || pushMessage.mainAction.action == 0) && (pushMessage.notificationButtons == null || pushMessage.notificationButtons.length <= 0) && (pushMessage.mediaUrl == null || pushMessage.mediaUrl.equals(""))) {

                    // Automatic in-app display requires all of these: foreground, a display type
                    // other than NotificationOnly, automatic mode, no main action (action 0 or
                    // none), no notification buttons and no media. Anything else goes to the
                    // notification branch.
                    if (pushMessage.needsDecryption) {
                        SMLog.i("SM_SDK", "The message needs decrypting");

                        // On success the message is rebuilt from the original extras, so init runs
                        // again with the key now set. The earlier instance only holds
                        // placeholders. On error only a log entry is made and nothing is shown.
                        getSMManager().retrieveEncryptionKey(new SMCallback() {
                            @Override
                            public void onSuccess(String returnValue) {
                                NotificationMessage pushMessage = new NotificationMessage(extras);
                                displayMessage(context, pushMessage, extras);
                            }

                            @Override
                            public void onError(final int errorCode, Exception exception) {
                                SMLog.e("SM_SDK", "Error while retrieving the security key", exception);
                            }
                        });
                    } else {
                        displayMessage(context, pushMessage, extras);
                    }
                } else {
                    // With automatic display ruled out, foreground plus None mode shows nothing.
                    // Caching and the received event have already happened.
                    if (inForeground && SMManager.remoteMessageDisplayType == SMRemoteMessageDisplayType.None) {
                        // Nothing is displayed
                    } else {
                        // Create a notification
                        if ((pushMessage.mediaUrl != null && !pushMessage.mediaUrl.equals("")) || pushMessage.needsDecryption) {

                            // Messages with media, or still needing decryption, are passed to
                            // SMNotificationJobService through the job dispatcher. Class.forName
                            // detects whether the optional dispatcher library is on the classpath;
                            // without it only a warning is logged and no notification appears.
                            boolean jobDispatcherImplemented = false;
                            try {
                                // Check if the class exists (if the user did not add the com.firebase:firebase-jobdispatcher dependency)
                                Class.forName("com.firebase.jobdispatcher.FirebaseJobDispatcher");
                                jobDispatcherImplemented = true;
                            }
                            catch (Exception e) { }

                            if (jobDispatcherImplemented)
                                scheduleJob(pushMessage, extras, context);
                            else
                                SMLog.d("SM_SDK", "WARNING: The SDK cannot instantiate com.firebase.jobdispatcher.FirebaseJobDispatcher class, are you missing the 'com.firebase:firebase-jobdispatcher' dependency?");
                        } else {
                            // Plain messages become a system notification straight away, including
                            // when the app is in the background.
                            SMNotificationManager manager = createNotificationManager(context);
                            manager.showNotification(pushMessage, extras);
                        }
                    }
                }
                //endregion
            }
        } else {
            SMLog.d("SM_SDK", "Not the payload of a Melvarel push, nothing is done.");
        }
    }

    /**
     * Adds the NeedsDecryption flag to the caller's extras Bundle itself, so the job service
     * receives it. The job is tagged with the message id and set to run now. mustSchedule throws
     * when scheduling fails, and that exception is only logged.
     */
    void scheduleJob(NotificationMessage pushMessage, Bundle extras, Context context) {
      try {
        SMLog.d("SM_SDK", "Schedule a job to create the notification");
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Job.Builder jobBuilder = dispatcher.newJobBuilder();
        extras.putBoolean("NeedsDecryption", pushMessage.needsDecryption);
        jobBuilder.setService(SMNotificationJobService.class);
        jobBuilder.setTag(pushMessage.messageId);
        jobBuilder.setExtras(extras);
        jobBuilder.setTrigger(Trigger.NOW);
        dispatcher.mustSchedule(jobBuilder.build());
      }
      catch (Exception e) {
        SMLog.i("SM_SDK", e.getMessage());
      }
    }

    /**
     * Prefers the given context when it is an Activity, and otherwise uses the activity tracked by
     * ApplicationStateHandler. With neither, it falls back to a system notification, so the
     * message is not lost.
     */
    void displayMessage(Context context, NotificationMessage pushMessage, Bundle extras) {
        Activity currentActivity;
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        } else {
            currentActivity = ApplicationStateHandler.getCurrentActivity();
        }

        if (currentActivity != null) {
            NotificationMessageDisplayer displayer = createDisplayer(currentActivity);
            displayer.display(pushMessage);
        } else {
            SMNotificationManager manager = createNotificationManager(context);
            manager.showNotification(pushMessage, extras);
        }
    }

    boolean isAppInBackground() {
        return ApplicationStateHandler.isBackground();
    }

    //endregion
}

/*
 * Fetches in-app messages from the server, caches them and reports each received message as a
 * push-received event. It then announces the new batch by local broadcast. It also shows a single
 * message by id, loading it from the server when the cache lacks it. fetchMessages waits for the
 * message cache to load, asks getFetchTimeIfDue whether a request is due and picks a full or an
 * incremental request; storeMessages parses the reply and records the fetch time. The type name
 * given to the superclass prefixes the last-fetch preference key, giving SMInAppMessageLastFetch.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;

class InAppMessageManager extends InAppManager {
    @Override
    Intent newIntent(String action) {
        return super.newIntent(action);
    }

    @Override
    LocalBroadcastManager getLocalBroadcastManager(Context context) {
        return super.getLocalBroadcastManager(context);
    }

    /**
     * Each event carries the message id, its custom data and the in-app message logical type.
     */
    SMEventPushReceived createPushEvent(String messageId, Hashtable<String,String> customData) {
        return new SMEventPushReceived(messageId, BaseMessage.LogicalType.inAppMessage, customData);
    }

    /**
     * Default constructor
     */
    public InAppMessageManager() {
        super("SMInAppMessage");
    }

    /**
     * Display the in-app message corresponding to the `messageId`
     * If not existing yet in the cache, download it from the server.
     *
     * @param messageId id of the in-app message to display
     * @param activity  context necessary to display the message
     */
    void showMessage(final String messageId, final Activity activity) {
        if (messageId == null || messageId.equals("")) {
            SMLog.i("SM_SDK", "Message id is null, nothing will be done");
        } else {
            final CacheManager cacheManager = getManager().getCacheManager();
            final InternalInAppMessage message = cacheManager.getInAppMessage(messageId);

            if (message == null) {
                // If the message is not in the cache, retrieve it before to display it.
                getWebServiceManager(activity).getMessageById(messageId, new SMCallback() {
                    @Override
                    public void onSuccess(String message) {
                        SMLog.i("SM_SDK", activity.getString(R.string.sm_message_retrieved_from_server));

                        // The reply is parsed and cached before display, so a later showMessage
                        // for the same id finds it in the cache.
                        InternalInAppMessage inAppMessage = new InternalInAppMessage(message);
                        cacheManager.addInAppMessage(inAppMessage);

                        displayMessage(inAppMessage, activity);
                    }

                    @Override
                    public void onError(int code, Exception e) {
                        SMLog.d("SM_SDK", activity.getString(R.string.sm_error_getting_message_from_server));
                    }
                });
            } else {
                displayMessage(message, activity);
            }
        }
    }

    /**
     * Display an internal in-app message.
     *
     * @param message  the message to display
     * @param activity activity to display the notification
     */
    void displayMessage(InternalInAppMessage message, Activity activity) {
        if (message != null) {
            // A new displayer is built for each message, tied to the activity passed in.
            NotificationMessageDisplayer displayer = createDisplayer(activity);
            displayer.display(message);
        } else {
            SMLog.i("SM_SDK", "InternalInAppMessage is null, nothing will be done");
        }
    }

    NotificationMessageDisplayer createDisplayer(Activity activity) {
        return new NotificationMessageDisplayer(activity);
    }

    /**
     * Download in-app messages from the server
     */
    void fetchMessages(final Context context) {
        // The fetch decision runs only after the cache has loaded, and the request itself
        // completes later through the callback.
        getManager().getCacheManager().loadInAppMessageCache(new GlobalCallback() {
            @Override
            public void onAfterProcess(Object arg) {
                long lastFetch = getFetchTimeIfDue(context, SMManager.inAppMessageRefreshType);
                // Captured before the request is sent and stored only after storeMessages parses
                // the reply, so the next incremental request asks for messages after the moment
                // this one began.
                final long timestampOfFetch = getCurrentDate().getTime();

                if (lastFetch != noFetchTime) {
                    SMCallback callback = new SMCallback() {
                        @Override
                        public void onSuccess(String message) {
                            SMLog.i("SM_SDK", context.getString(R.string.sm_messages_retrieved_from_server));
                            storeMessages(context, message, timestampOfFetch);
                        }

                        @Override
                        public void onError(int code, Exception e) {
                            SMLog.d("SM_SDK", context.getString(R.string.sm_error_getting_messages_from_server));
                        }
                    };

                    // getFetchTimeIfDue returns 0 when nothing was fetched yet, so all messages
                    // are requested; otherwise only those after the stored time. With an hourly
                    // refresh and a stored time of 1,000,000 ms, a check at 4,700,000 ms differs
                    // by 3,700,000, above 3,600,000, and requests messages after 1,000,000; a
                    // check at 4,500,000 ms yields -1 and no request.
                    if (lastFetch == initialFetchTime) {
                        getWebServiceManager(context).getMessages(callback);
                    } else {
                        getWebServiceManager(context).getMessagesAfter(lastFetch, callback);
                    }
                } else {
                    SMLog.d("SM_SDK", "In-App messages: no fetch needed");
                }
            }
        });
    }

    /**
     * Store in-app messages in the cache
     *
     * @param context context of the application
     */
    void storeMessages(Context context, String strBody, long timestampOfFetch) {
        // The fetch time is saved only for an empty body or once parsing succeeds, so an
        // unparsable body does not postpone the next fetch.
        if (!TextUtils.isEmpty(strBody)) {
            ArrayList<InternalInAppMessage> messages = new ArrayList<>();
            InternalInAppMessage message;
            WebServiceManager webServiceManager = getWebServiceManager(context);
            try {
                JSONArray jsonArray = new JSONArray(strBody);

                // The summary array is sized from the reply, so an empty JSON array still saves
                // the fetch time and broadcasts an empty array.
                SMInAppMessage[] inAppMessages = new SMInAppMessage[jsonArray.length()];

                // Events are sent inside the loop, so if a later element fails to parse, earlier
                // messages were already reported although nothing is cached and no broadcast is
                // sent.
                for (int i = 0; i < jsonArray.length(); ++i) {
                    message = new InternalInAppMessage(jsonArray.getString(i));
                    messages.add(message);

                    // Messages without a title are summarized by their content text.
                    inAppMessages[i] = new SMInAppMessage(message.messageId, TextUtils.isEmpty(message.title) ? message.content.toString() : message.title);
                    // Send the event to the platform
                    webServiceManager.sendEvent(createPushEvent(message.messageId, message.customData));
                }

                CacheManager cacheManager = getManager().getCacheManager();
                cacheManager.addInAppMessages(messages);
                saveLastFetch(context, timestampOfFetch);

                // Receivers get the id and title summaries under SMDataInAppMessages, not the full
                // messages.
                sendBroadcast(context, "SMReceivedInAppMessage", "SMDataInAppMessages", inAppMessages);
            } catch (Exception e) {
                SMLog.e("SM_SDK", context.getString(R.string.sm_error_parsing_messages), e);
            }
        } else {
            saveLastFetch(context, timestampOfFetch);
        }
    }
}

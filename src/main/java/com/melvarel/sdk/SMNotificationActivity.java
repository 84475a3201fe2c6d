package com.melvarel.sdk;

/**
 * The screen a notification tap opens unless the app sets SMManager.NOTIFICATION_ACTIVITY: the
 * base activity shows the message of the tapped notification.
 */
public class SMNotificationActivity extends SMBaseActivity {
}

package com.melvarel.sdk;

/**
 * Kept by SMManager.setNotificationCallback.
 */
@Deprecated
public interface SMNotificationCallback {
}

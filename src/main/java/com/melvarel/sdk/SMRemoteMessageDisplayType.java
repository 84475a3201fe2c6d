package com.melvarel.sdk;

/**
 * What a push received in the foreground does: Automatic shows the message at once, None shows
 * nothing.
 */
public enum SMRemoteMessageDisplayType {
    Automatic, None
}

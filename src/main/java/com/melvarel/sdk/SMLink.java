package com.melvarel.sdk;

/**@ignore
 * A link of a notification.
 */
public class SMLink extends SMNotificationButton{
    static final long serialVersionUID = 1L;
    /**
     * Transient, so default Java serialization neither writes nor reads this field.
     */
    transient double linkFormatVersion = 1.4;
}

// Stand-in for Play services common (play-services-basement), a client of the Play services app that no machine here
// has: the status codes that GoogleApiAvailability answers.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}

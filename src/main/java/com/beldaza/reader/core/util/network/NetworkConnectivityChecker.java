/*
 * Reports the device's current connection as mobile, wifi or none, and passes connectivity
 * broadcasts on to listeners held in one static list. A listener added through addListener is told
 * the current state at once. Each broadcast the receiver gets afterwards re-reads the active
 * network and passes the same result to every listener in the list.
 */
package com.beldaza.reader.core.util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

public class NetworkConnectivityChecker {

    /**
     * Any active network type other than mobile or wifi maps to NOT_CONNECTED, the same as having
     * no active network at all.
     */
    private static ConnectionType getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        ConnectionType connectionType;

        if (activeNetwork != null) {

            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    connectionType = ConnectionType.MOBILE;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    connectionType = ConnectionType.WIFI;
                    break;
                default:
                    connectionType = ConnectionType.NOT_CONNECTED;
            }

        } else {
            connectionType = ConnectionType.NOT_CONNECTED;
        }
        return connectionType;
    }

    /**
     * Receives connectivity changes. Keeps a list with all registered listeners for receiving
     * notifications.
     */
    public final static class NetworkBroadcastReceiver extends BroadcastReceiver {

        // All registered network listeners
        public final static ArrayList<NetworkStateListener> listeners =
                new ArrayList<NetworkStateListener>();

        /**
         * A listener already in the list is not added twice but is still notified again, so each
         * call yields one immediate callback. hasNetwork is true exactly when the type is MOBILE
         * or WIFI.
         */
        public static void addListener(NetworkStateListener listener, Context context) {
            if (!listeners.contains(listener))
                listeners.add(listener);

            // Immediately notify about current connection status
            ConnectionType connectionType = getConnectionType(context);
            listener.onConnectionStateChanged(connectionType != ConnectionType.NOT_CONNECTED,
                    connectionType);
        }

        public static void removeListener(NetworkStateListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (listeners.size() > 0) {
                // The type is read once per broadcast and shared by all listeners. The loop walks
                // the live static list, so listeners must not add or remove themselves from inside
                // the callback.
                ConnectionType connectionType = getConnectionType(context);
                for (NetworkStateListener listener : listeners)
                    listener.onConnectionStateChanged(connectionType != ConnectionType.NOT_CONNECTED,
                            connectionType);
            }
        }

    }

    public enum ConnectionType {
        NOT_CONNECTED, MOBILE, WIFI
    }

    public interface NetworkStateListener {
        void onConnectionStateChanged(boolean hasNetwork, ConnectionType connectionType);
    }

}

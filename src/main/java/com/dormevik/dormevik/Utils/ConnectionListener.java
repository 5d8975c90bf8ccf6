/*
 * A broadcast receiver that asks ConnectivityManager again on every broadcast and reports only
 * changes from the last known state. The state is first read in the constructor, so a broadcast
 * right after registration with an unchanged state reports nothing. Registering and unregistering
 * the receiver is left to the caller.
 */
package com.dormevik.dormevik.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells its observer when the device loses or regains a network connection. */
public class ConnectionListener extends BroadcastReceiver {

    public enum Status {
        LOST_CONNECTION,
        GAINED_CONNECTION,
    }

    public interface ConnectionObserver {
        void onConnectionStateChange(Status status);
    }

    private final Context context;
    private final ConnectionObserver observer;
    private boolean wasConnected;

    public ConnectionListener(Context context, ConnectionObserver observer) {
        // Keeps the application context rather than the given one, which could be an activity.
        this.context = context.getApplicationContext();
        this.observer = observer;
        this.wasConnected = isConnected();
    }

    /** Asks the system now, so it is valid before the receiver is registered. */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as not connected.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        boolean connected = isConnected();
        // Repeated broadcasts, for instance a switch between networks that stays connected
        // throughout, reach the observer as nothing.
        if (connected == wasConnected) {
            return;
        }
        wasConnected = connected;
        observer.onConnectionStateChange(connected ? Status.GAINED_CONNECTION : Status.LOST_CONNECTION);
    }
}

/*
 * Reports whether the device currently has a connected active network. It asks ConnectivityManager
 * again on every getStatus call, so nothing is cached.
 */
package tasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evvonix.scanwritr.App;
import com.evvonix.scanwritr.AppUtils;

/**
 * The device's network connection: getStatus() is 1 while a network is connected and 0
 * otherwise.
 */
public class ConnectionState {
    public static final int DISCONNECTED = 0;
    public static final int CONNECTED = 1;

    public static final ConnectionState instance = new ConnectionState();

    public int getStatus() {
        try {
            ConnectivityManager manager = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                return CONNECTED;
            }
        } catch (Throwable e) {
            // Any failure, such as a missing service, is logged and then treated as no connection.
            AppUtils.logError(e);
        }
        // Reached when there is no active network, when the network is not connected, or after a
        // failure.
        return DISCONNECTED;
    }
}

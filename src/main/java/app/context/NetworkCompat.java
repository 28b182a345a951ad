package app.context;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Network queries that also work below API 23.
 */
public abstract class NetworkCompat {

    /**
     * Below API 23 the active network is the one whose type matches the active NetworkInfo.
     */
    public static Network getActiveNetwork(ConnectivityManager cm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return cm.getActiveNetwork();

        NetworkInfo active = cm.getActiveNetworkInfo();
        if (active == null)
            return null;
        for (Network network : cm.getAllNetworks()) {
            NetworkInfo info = cm.getNetworkInfo(network);
            if (info != null && info.getType() == active.getType())
                return network;
        }
        return null;
    }

    public static NetworkCapabilities getNetworkCapabilities(ConnectivityManager cm, Network network) {
        return cm.getNetworkCapabilities(network);
    }
}

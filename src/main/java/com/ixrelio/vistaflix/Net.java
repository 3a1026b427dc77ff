/*
 * Reports whether the device has a connected active network, and answers false when the
 * connectivity service is missing or throws.
 */
package com.ixrelio.vistaflix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Net {
    private Net() {}

    public static boolean isOnline(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null NetworkInfo, meaning no active network, reads as offline.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (RuntimeException e) {
            return false;
        }
    }
}

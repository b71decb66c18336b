/*
 * A static helper that asks ConnectivityManager for the active network, reporting true only when
 * one exists and is connected.
 */
package com.bramemex.isfalana.aishwanahlaofflineterbaru;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context when it is created.
 */
public class ConnectivityChecker {

    /**
     * Must be set before isAvailable runs, or the getSystemService call throws
     * NullPointerException.
     */
    static Context context;

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}

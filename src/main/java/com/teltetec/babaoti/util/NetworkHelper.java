/*
 * Reports whether the device currently has a connected network; a missing connectivity service
 * counts as no network.
 */
package com.teltetec.babaoti.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network availability check.
 */
public class NetworkHelper {

    /** True when there is a connected network. */
    public static boolean networkStatusOK(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

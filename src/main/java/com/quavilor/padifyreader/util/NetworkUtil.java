package com.quavilor.padifyreader.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quavilor.padifyreader.PadifyReaderApp;

/**
 * Network state helpers.
 */
public class NetworkUtil
{
    /**
     * @return true when the app context's active network is connected.
     */
    public static boolean hasNetworkConnection()
    {
        ConnectivityManager manager = (ConnectivityManager) PadifyReaderApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null. A network that is still connecting counts as offline.
        return info != null && info.isConnected();
    }
}

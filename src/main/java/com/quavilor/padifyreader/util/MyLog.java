package com.quavilor.padifyreader.util;

import android.util.Log;

import com.quavilor.padifyreader.BuildConfig;

/**
 * Logging wrapper that writes only in debug builds.
 */
public class MyLog
{
    public static void d(String tag, String msg)
    {
        // Release builds write no debug messages.
        if (BuildConfig.DEBUG)
        {
            Log.d(tag, msg);
        }
    }
}

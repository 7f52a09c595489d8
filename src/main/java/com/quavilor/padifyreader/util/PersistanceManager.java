/*
 * Reads and writes single values in the app's default shared preferences, which every method looks
 * up again through the application context. Each write commits at once, and the getters fall back
 * to fixed defaults when a key is absent.
 */
package com.quavilor.padifyreader.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quavilor.padifyreader.PadifyReaderApp;

/**
 * Static access to the app's shared preferences.
 */
public class PersistanceManager
{
    private static SharedPreferences getPreferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(PadifyReaderApp.getAppContext());
    }

    /**
     * @return the stored string, or null when none is stored.
     */
    public static String getString(String key)
    {
        // Null when the key is absent.
        return getPreferences().getString(key, null);
    }

    public static boolean getBoolean(String key)
    {
        // False when the key is absent.
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue)
    {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static long getLong(String key)
    {
        // 0 when absent, so a stored 0 and no value can't be told apart.
        return getPreferences().getLong(key, 0);
    }

    public static void saveString(String key, String value)
    {
        // commit writes synchronously; its success result is dropped, as in every save method
        // here.
        getPreferences().edit().putString(key, value).commit();
    }

    public static void saveBoolean(String key, boolean value)
    {
        getPreferences().edit().putBoolean(key, value).commit();
    }

    public static void saveInt(String key, int value)
    {
        getPreferences().edit().putInt(key, value).commit();
    }

    public static void saveLong(String key, long value)
    {
        getPreferences().edit().putLong(key, value).commit();
    }

    public static void removeString(String key)
    {
        // Removes the key whatever type its value has.
        getPreferences().edit().remove(key).commit();
    }
}

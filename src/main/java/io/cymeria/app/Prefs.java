/*
 * Wraps the app's default SharedPreferences in static typed getters and setters, returning false,
 * an empty string or 0 when a key is absent.
 */
package io.cymeria.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {

    /**
     * Resolved when the class first loads, so APPApplication.getInstance() must already return the
     * application by then.
     */
    private static final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(APPApplication.getInstance());
    private static SharedPreferences getPreferences() {
        return preferences;
    }

    public static void setBoolean(String key, boolean value) {
        // apply() updates memory at once and writes to disk in the background, so a following get
        // already sees the new value.
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return getPreferences().getBoolean(key, false);
    }

    public static void setString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        return getPreferences().getString(key, "");
    }

    public static int getInt(String key) {
        return getPreferences().getInt(key, 0);
    }

    public static void setInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static long getLong(String key) {
        return getPreferences().getLong(key, 0);
    }
}

/*
 * Static wrappers over the default SharedPreferences for the given context. Each getter returns
 * defValue when the key is absent, and each putter writes one key through apply, which updates the
 * in-memory values at once and saves to disk in the background. Reading a key with a getter of
 * another type throws ClassCastException.
 */
package com.pelbelia.racecar.lockscreen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the app's default SharedPreferences.
 */
public class PreferenceUtils {

    /**
     * Index of the lock style confirmed in the preview; the style grid and the wallpaper screens
     * read it.
     */
    public static final String KEY_LOCK_STYLE = "lock_style_index";

    private static SharedPreferences preferences(Context context) {
        // Looked up on every call; the framework caches the instance, so a value put through apply
        // is visible to the next get straight away.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return preferences(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static float getFloat(Context context, String key, float defValue) {
        return preferences(context).getFloat(key, defValue);
    }

    public static void putFloat(Context context, String key, float value) {
        preferences(context).edit().putFloat(key, value).apply();
    }
}

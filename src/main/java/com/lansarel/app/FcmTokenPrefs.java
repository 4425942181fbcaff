/*
 * Stores the last FCM registration token in a private SharedPreferences file under a single key,
 * always through the application context. set ignores null or empty tokens, get falls back to an
 * empty string, and clear removes the key.
 */
package com.lansarel.app;

import android.content.Context;

/** Caches the latest FCM registration token. */
public final class FcmTokenPrefs {
    private static final String PREF = "lansarel_fcm_prefs";
    private static final String KEY_LAST = "last_fcm_token";

    private FcmTokenPrefs() {
    }

    public static void set(Context from, String token) {
        // Blank input returns early, so a stored token is never overwritten with nothing.
        if (token == null || token.isEmpty()) {
            return;
        }
        Context c = from.getApplicationContext();
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate get sees the new value.
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_LAST, token).apply();
    }

    public static String get(Context from) {
        Context c = from.getApplicationContext();
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_LAST, "");
    }

    public static void clear(Context from) {
        Context c = from.getApplicationContext();
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY_LAST).apply();
    }
}

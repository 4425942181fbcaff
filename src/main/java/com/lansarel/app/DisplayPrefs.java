/*
 * Stores one display flag in a private SharedPreferences file; it reads as false until it has been
 * set.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;

/** User-facing list display options (local device). */
public final class DisplayPrefs {
    private static final String PREF = "lansarel_display";
    private static final String K_FULL_PHONES_LIST = "full_phones_contact_list";

    private DisplayPrefs() {
    }

    private static SharedPreferences displayPrefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * When true, contact lists show full phone numbers. Default false.
     */
    public static boolean showFullPhonesInContactList(Context c) {
        return displayPrefs(c).getBoolean(K_FULL_PHONES_LIST, false);
    }

    public static void setShowFullPhonesInContactList(Context c, boolean on) {
        // apply() makes the value readable at once through these preferences but writes it to disk
        // in the background.
        displayPrefs(c).edit().putBoolean(K_FULL_PHONES_LIST, on).apply();
    }
}

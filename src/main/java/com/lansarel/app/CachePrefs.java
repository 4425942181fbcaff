/*
 * Static helpers over one private SharedPreferences file that stores two cache settings: whether
 * automatic clearing is on and when the caches were last cleared.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Налаштування очищення кешу: автоочищення о 3:00 і час останнього очищення. */
public final class CachePrefs {

    private CachePrefs() {
    }

    private static final String PREF = "lansarel_cache";

    private static final String K_AUTO_3AM = "auto_clear_at_3am";

    private static final String K_LAST_CLEARED_MS = "last_cleared_ms";

    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static boolean isAutoClearAt3am(Context ctx) {
        // Defaults to true, so automatic clearing stays on until the user turns it off.
        return getPrefs(ctx).getBoolean(K_AUTO_3AM, true);
    }

    public static void setAutoClearAt3am(Context ctx, boolean enabled) {
        // apply() updates the in-memory values at once and writes them to disk asynchronously.
        getPrefs(ctx).edit().putBoolean(K_AUTO_3AM, enabled).apply();
    }

    public static long getLastClearedMs(Context ctx) {
        // A value of 0 means no clear has been recorded yet.
        return getPrefs(ctx).getLong(K_LAST_CLEARED_MS, 0L);
    }

    public static void markClearedNow(Context ctx) {
        getPrefs(ctx).edit().putLong(K_LAST_CLEARED_MS, System.currentTimeMillis()).apply();
    }
}

/*
 * Keeps one API base URL in private SharedPreferences and lets callers store, read and clear it.
 * Writing strips one trailing slash; reading also trims whitespace and returns null for a missing
 * or blank value, so callers can append paths. A null context returns without effect.
 */
package com.lansarel.app;

import android.content.Context;

/** Хранит активный API base в SharedPreferences. */
public final class ApiBaseStore {
    private static final String PREF = "lansarel_api_endpoints";
    private static final String K_ACTIVE = "active_base";

    private ApiBaseStore() {}

    public static void setActiveBase(Context ctx, String base) {
        if (ctx == null || base == null) return;
        // "/$" removes exactly one trailing slash: "B//" becomes "B/"; surrounding whitespace is
        // kept on write.
        String normalized = base.replaceAll("/$", "");
        android.content.SharedPreferences sp =
                ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        sp.edit().putString(K_ACTIVE, normalized).apply();
    }

    public static String getActiveBase(Context ctx) {
        if (ctx == null) return null;
        android.content.SharedPreferences sp =
                ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String v = sp.getString(K_ACTIVE, null);
        if (v == null) return null;
        v = v.trim();
        // Trimmed before the slash is stripped, so " B/ " is read back as "B".
        return v.isEmpty() ? null : v.replaceAll("/$", "");
    }

    public static void clear(Context ctx) {
        if (ctx == null) return;
        android.content.SharedPreferences sp =
                ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        sp.edit().remove(K_ACTIVE).apply();
    }
}

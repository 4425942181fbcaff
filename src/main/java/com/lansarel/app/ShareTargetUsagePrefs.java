/*
 * Keeps a usage count for each share chooser target package in private preferences, stored as one
 * JSON object string that maps package name to count.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

/** Local counts per chooser target (package). */
public final class ShareTargetUsagePrefs {

    private static final String PREF = "lansarel_share_target_usage_v1";
    private static final String K_MAP = "pkg_counts";

    private ShareTargetUsagePrefs() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Reads the whole map, adds one to this package's count (starting from 0) and writes the map
     * back with apply; an empty package name or a parse error leaves the stored map unchanged.
     */
    public static void note(Context c, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        try {
            SharedPreferences p = prefs(c);
            String raw = p.getString(K_MAP, "{}");
            JSONObject o = new JSONObject(raw != null ? raw : "{}");
            int n = o.optInt(pkg, 0) + 1;
            o.put(pkg, n);
            p.edit().putString(K_MAP, o.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns 0 for an empty package name, a package never noted, or a stored map that does not
     * parse.
     */
    public static int count(Context c, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return 0;
        }
        try {
            String raw = prefs(c).getString(K_MAP, "{}");
            JSONObject o = new JSONObject(raw != null ? raw : "{}");
            return o.optInt(pkg, 0);
        } catch (Exception ignored) {
            return 0;
        }
    }
}

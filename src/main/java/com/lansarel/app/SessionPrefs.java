/*
 * Stores the signed-in session (token, phone, role) and several grid column counts in one private
 * SharedPreferences file, and derives admin status from the stored role. Setters write with
 * apply(), so the disk write is asynchronous while the next read already sees the new value. Each
 * column getter and its setter clamp to the same range, so out-of-range values read back at the
 * bounds.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;

public final class SessionPrefs {
    private static final String PREF = "lansarel_session";
    private static final String K_TOKEN = "token";
    private static final String K_PHONE = "phone";
    private static final String K_ROLE = "role";

    private SessionPrefs() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static void save(Context c, String token, String phone, String role) {
        // All three values are written in one edit so they change together; a null value removes
        // that key, as SharedPreferences does for putString with null.
        prefs(c).edit().putString(K_TOKEN, token).putString(K_PHONE, phone).putString(K_ROLE, role).apply();
    }

    public static void clear(Context c) {
        // Removes every key in the file, including the saved column counts, not only the session.
        prefs(c).edit().clear().apply();
    }

    public static String getToken(Context c) {
        return prefs(c).getString(K_TOKEN, null);
    }

    public static String getPhone(Context c) {
        return prefs(c).getString(K_PHONE, null);
    }

    public static String getRole(Context c) {
        return prefs(c).getString(K_ROLE, null);
    }

    /**
     * Number of avatar columns, saved in session prefs (1–15).
     */
    public static int getBhAllCols(Context c) {
        int v = prefs(c).getInt("bh_all_cols", 5);
        if (v < 1) return 1;
        if (v > 15) return 15;
        return v;
    }

    public static void setBhAllCols(Context c, int cols) {
        if (cols < 1) {
            cols = 1;
        }
        if (cols > 15) {
            cols = 15;
        }
        prefs(c).edit().putInt("bh_all_cols", cols).apply();
    }

    /**
     * Like {@link #getBhAllCols} but separate key {@code bh_store_cols}.
     * If never saved, uses {@code vivoFallback} (2 if below 1, at most 15).
     */
    public static int getBhStoreCols(Context c, int vivoFallback) {
        // Before anything is saved, the caller's fallback is used, set to 2 when below 1 and to 15
        // when above, e.g. 0 gives 2 and 20 gives 15. A saved value is instead clamped to 1–15.
        if (!prefs(c).contains("bh_store_cols")) {
            int d = vivoFallback;
            if (d < 1) {
                d = 2;
            }
            if (d > 15) {
                d = 15;
            }
            return d;
        }
        int ci = prefs(c).getInt("bh_store_cols", vivoFallback > 0 ? vivoFallback : 2);
        if (ci < 1) {
            ci = 1;
        }
        if (ci > 15) {
            return 15;
        }
        return ci;
    }

    public static void setBhStoreCols(Context c, int cols) {
        if (cols < 1) {
            cols = 1;
        }
        if (cols > 15) {
            cols = 15;
        }
        prefs(c).edit().putInt("bh_store_cols", cols).apply();
    }

    /** Колонки сетки галереи (1–10). */
    public static int getMediaGalleryCols(Context c) {
        int v = prefs(c).getInt("media_gallery_cols", 5);
        if (v < 1) return 1;
        if (v > 10) return 10;
        return v;
    }

    public static void setMediaGalleryCols(Context c, int cols) {
        if (cols < 1) {
            cols = 1;
        }
        if (cols > 10) {
            cols = 10;
        }
        prefs(c).edit().putInt("media_gallery_cols", cols).apply();
    }

    /**
     * 1 = one card per row; up to 5 columns.
     */
    public static int getRemindListCols(Context c) {
        int v = prefs(c).getInt("remind_list_cols", 1);
        if (v < 1) {
            v = 1;
        }
        if (v > 5) {
            v = 5;
        }
        return v;
    }

    public static void setRemindListCols(Context c, int cols) {
        if (cols < 1) {
            cols = 1;
        }
        if (cols > 5) {
            cols = 5;
        }
        prefs(c).edit().putInt("remind_list_cols", cols).apply();
    }

    public static boolean isAdmin(Context c) {
        String r = getRole(c);
        // The role match ignores case and surrounding whitespace, so " Admin " counts; a missing
        // role is never admin.
        return r != null && "admin".equalsIgnoreCase(r.trim());
    }

    /** Супер-админ: админ с одним из заданных номеров телефона. */
    public static boolean isSuperAdmin(Context c) {
        if (!isAdmin(c)) {
            return false;
        }
        String p = getPhone(c);
        if (p == null) {
            return false;
        }
        // Non-digits are stripped before comparing, so signs, spaces or dashes in the stored phone
        // do not matter; the digits must equal one of two fixed strings.
        String d = p.replaceAll("\\D", "");
        return "70000000001".equals(d) || "70000000002".equals(d);
    }
}

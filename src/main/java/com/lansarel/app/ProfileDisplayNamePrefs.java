package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Своё отображаемое имя (как его сохранил сервер) — локальная копия. */
public final class ProfileDisplayNamePrefs {

    private static final String PREF = "lansarel_profile_display_name";
    private static final String K_NAME = "display_name";

    private ProfileDisplayNamePrefs() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Никогда не null; без сохранённого имени — пустая строка. */
    public static String get(Context c) {
        String v = prefs(c).getString(K_NAME, "");
        return v != null ? v : "";
    }

    public static void save(Context c, String name) {
        prefs(c).edit().putString(K_NAME, name != null ? name.trim() : "").apply();
    }

    /**
     * Имя, введённое в форме аккаунта: сохраняется, только если телефон формы — телефон сессии.
     */
    public static void save(Context c, String sessionPhone, String formPhone, String name) {
        String me = LansarelApi.normalizePhone(sessionPhone);
        String p = LansarelApi.normalizePhone(formPhone);
        if (me != null && p != null && !me.equals(p)) return;
        save(c, name);
    }

    public static void clear(Context c) {
        prefs(c).edit().clear().apply();
    }
}

/*
 * Keeps the last login phone and PIN in a private SharedPreferences file so they can be read back
 * later. Values are trimmed on save and on read, and a blank stored value reads as null. Each
 * method does nothing, or returns null, when given a null Context.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;

public final class AuthPrefs {

    private static final String PREF = "lansarel_auth_saved";
    private static final String K_PHONE = "phone";
    private static final String K_PIN = "pin";

    private AuthPrefs() {}

    /**
     * Saves only when both values are non-blank after trimming; otherwise the stored pair is left
     * as it was.
     */
    public static void save(Context ctx, String phone, String pin) {
        if (ctx == null) {
            return;
        }
        String p = phone != null ? phone.trim() : "";
        String c = pin != null ? pin.trim() : "";
        if (p.isEmpty() || c.isEmpty()) {
            return;
        }
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        sp.edit().putString(K_PHONE, p).putString(K_PIN, c).apply();
    }

    /** Сохранённый телефон ("логин") или null. */
    public static String getPhone(Context ctx) {
        if (ctx == null) {
            return null;
        }
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String s = sp.getString(K_PHONE, null);
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.isEmpty() ? null : s;
    }

    /** Сохранённый PIN или null. */
    public static String getPin(Context ctx) {
        if (ctx == null) {
            return null;
        }
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String s = sp.getString(K_PIN, null);
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.isEmpty() ? null : s;
    }

    /** Удалить сохранённые учётные данные. */
    public static void clear(Context ctx) {
        if (ctx == null) {
            return;
        }
        // Removes every key in this file, phone and PIN alike.
        ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply();
    }
}

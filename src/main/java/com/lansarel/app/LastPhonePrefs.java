/*
 * Keeps one phone number in app-private shared preferences, trimming it on save and on read so
 * that blank input is never written and reads back as null.
 */
package com.lansarel.app;

import android.content.Context;

/**
 * Last phone number saved by the app, stored trimmed in private preferences.
 */
public final class LastPhonePrefs {
  private static final String PREF = "lansarel_last_phone";
  private static final String K_PHONE = "phone";

  private LastPhonePrefs() {}

  public static void save(Context ctx, String phone) {
    if (ctx == null) return;
    String s = phone != null ? phone.trim() : "";
    // Null or whitespace-only input returns here and leaves any earlier saved number in place.
    if (s.isEmpty()) return;
    ctx.getApplicationContext()
        .getSharedPreferences(PREF, Context.MODE_PRIVATE)
        .edit()
        .putString(K_PHONE, s)
        .apply();
  }

  public static String get(Context ctx) {
    if (ctx == null) return null;
    String v =
        ctx.getApplicationContext()
            .getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(K_PHONE, null);
    if (v == null) return null;
    v = v.trim();
    return v.isEmpty() ? null : v;
  }

  public static void clear(Context ctx) {
    if (ctx == null) return;
    // Clears the whole preference file, not only the phone key.
    ctx.getApplicationContext()
        .getSharedPreferences(PREF, Context.MODE_PRIVATE)
        .edit()
        .clear()
        .apply();
  }
}

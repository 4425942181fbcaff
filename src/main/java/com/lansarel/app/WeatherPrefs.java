/*
 * Stores weather provider choices in a private SharedPreferences file reached through the
 * application context. One key holds the user's preferred provider, limited to the four PROVIDER
 * constants. Another holds the provider of the last successful load. labelFor turns either value
 * into a localized display string.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Hangi hava istemcisi tercih ediliyor; son başarılı sağlayıcı etiketi.
 */
public final class WeatherPrefs {

    public static final String PROVIDER_AUTO = "auto";
    public static final String PROVIDER_ARCHIVE_METNO = "archive_metno";
    public static final String PROVIDER_OPEN_METEO = "open_meteo";
    public static final String PROVIDER_WTTR = "wttr";

    private static final String PREF = "lansarel_weather_prefs_v1";
    private static final String K_PREFERRED = "preferred_provider";
    private static final String K_LAST_OK = "last_ok_provider";

    private WeatherPrefs() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static String getPreferred(Context context) {
        // A missing or empty stored value both read as PROVIDER_AUTO, so callers never get an
        // empty preference.
        String s = prefs(context).getString(K_PREFERRED, PROVIDER_AUTO);
        return !TextUtils.isEmpty(s) ? s : PROVIDER_AUTO;
    }

    public static void setPreferred(Context context, String providerId) {
        // The value is trimmed and checked against the known ids before saving. Null or any other
        // string, for example "OPEN_METEO" in a different case, is stored as PROVIDER_AUTO.
        // apply() writes in the background.
        String v = providerId != null ? providerId.trim() : PROVIDER_AUTO;
        if (!PROVIDER_AUTO.equals(v)
                && !PROVIDER_ARCHIVE_METNO.equals(v)
                && !PROVIDER_OPEN_METEO.equals(v)
                && !PROVIDER_WTTR.equals(v)) {
            v = PROVIDER_AUTO;
        }
        prefs(context).edit().putString(K_PREFERRED, v).apply();
    }

    /** Son başarılı yüklemenin sağlayıcı etiketi; hiç yoksa boş. */
    public static String getLastOk(Context context) {
        String s = prefs(context).getString(K_LAST_OK, "");
        return s != null ? s : "";
    }

    public static void setLastOk(Context context, String providerId) {
        // A null or empty id is ignored, so this method can never clear a stored last-ok value.
        if (TextUtils.isEmpty(providerId)) {
            return;
        }
        prefs(context).edit().putString(K_LAST_OK, providerId.trim()).apply();
    }

    public static String labelFor(Context context, String providerId) {
        if (PROVIDER_ARCHIVE_METNO.equals(providerId)) {
            return context.getString(R.string.weather_provider_archive_metno);
        }
        if (PROVIDER_OPEN_METEO.equals(providerId)) {
            return context.getString(R.string.weather_provider_open_meteo);
        }
        if (PROVIDER_WTTR.equals(providerId)) {
            return context.getString(R.string.weather_provider_wttr);
        }
        // PROVIDER_AUTO, null and any unrecognized id all end up with the auto label.
        return context.getString(R.string.weather_provider_auto);
    }
}

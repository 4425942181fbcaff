package com.lansarel.app;

import android.content.Context;
import android.text.TextUtils;

/** Выбранное оформление (main, fishing, hunting, programmer, plants, rally). */
public final class ThemePrefs {

    private static final String PREF = "lansarel_theme";
    private static final String K_THEME_ID = "theme_id";

    private ThemePrefs() {
    }

    /** Без выбора — "main". */
    public static String getThemeId(Context c) {
        String id = c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(K_THEME_ID, "main");
        return TextUtils.isEmpty(id) ? "main" : id;
    }

    /** Пустой или null id возвращает основное оформление. */
    public static void setThemeId(Context c, String themeId) {
        String id = themeId != null ? themeId.trim() : "";
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString(K_THEME_ID, id.isEmpty() ? "main" : id).apply();
    }
}

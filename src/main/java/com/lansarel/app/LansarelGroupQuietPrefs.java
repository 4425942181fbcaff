package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * «Тихие» группы: счётчик непрочитанного показывается блёкло и не входит в общий бейдж групп.
 */
public final class LansarelGroupQuietPrefs {

    private static final String PREFS = "lansarel_group_quiet";

    private LansarelGroupQuietPrefs() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isQuiet(Context ctx, String groupId) {
        return !TextUtils.isEmpty(groupId) && prefs(ctx).getBoolean(groupId, false);
    }

    /** Returns the new state. */
    public static boolean toggle(Context ctx, String groupId) {
        if (TextUtils.isEmpty(groupId)) return false;
        boolean next = !isQuiet(ctx, groupId);
        prefs(ctx).edit().putBoolean(groupId, next).apply();
        return next;
    }
}

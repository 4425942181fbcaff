package com.lansarel.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Map;

/**
 * Число непрочитанных на значке приложения. Лаунчеры, понимающие широковещательный
 * BADGE_COUNT_UPDATE, показывают его; число 0 снимает значок.
 */
public final class AppBadge {

    private static final String ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
    private static final String PREF = "lansarel_app_badge";
    private static final String K_COUNT = "count";

    private AppBadge() {
    }

    /** Сумма видимых непрочитанных по контактам (без групп). */
    public static void applyFromContacts(Context ctx, List<ContactItem> contacts) {
        Map<String, Integer> nested = LansarelGroupsPrefs.peerNestedUnreadByPhone(ctx);
        int sum = 0;
        if (contacts != null) {
            for (ContactItem c : contacts) {
                if (c == null || c.isGroupTarget) continue;
                int v = LansarelGroupsPrefs.contactVisibleUnread(c.id, c.unreadCount, nested);
                if (v > 0) sum += v;
            }
        }
        set(ctx, sum);
    }

    public static void clear(Context ctx) {
        set(ctx, 0);
    }

    private static void set(Context ctx, int count) {
        Context app = ctx.getApplicationContext();
        // Same count as last time: nothing to tell the launcher.
        if (app.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(K_COUNT, -1) == count) return;
        app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(K_COUNT, count).apply();
        try {
            Intent i = new Intent(ACTION);
            i.putExtra("badge_count", count);
            i.putExtra("badge_count_package_name", app.getPackageName());
            i.putExtra("badge_count_class_name",
                    new ComponentName(app, MainActivity.class).getClassName());
            app.sendBroadcast(i);
        } catch (Exception ignored) {
        }
    }
}

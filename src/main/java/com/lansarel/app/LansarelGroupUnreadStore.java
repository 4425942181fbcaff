package com.lansarel.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

/**
 * Непрочитанное по группам: число сообщений группы на сервере минус число, виденное при последнем
 * открытии. Изменения рассылаются внутри приложения как ACTION_GROUP_UNREAD_CHANGED.
 */
public final class LansarelGroupUnreadStore {

    public static final String ACTION_GROUP_UNREAD_CHANGED = "com.lansarel.app.ACTION_GROUP_UNREAD_CHANGED";

    private static final String PREFS = "lansarel_group_unread";
    /** Last server message count per group. */
    private static final String K_COUNT = "count_";
    /** Message count the user has seen per group (0 until the group is opened). */
    private static final String K_SEEN = "seen_";

    private LansarelGroupUnreadStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stores the server counts; messages of a group never opened here all count as unread. */
    public static void applyServerMessageCounts(Context ctx, List<LansarelGroupsPrefs.LocalGroup> groups) {
        if (groups == null) return;
        SharedPreferences p = prefs(ctx);
        SharedPreferences.Editor e = p.edit();
        boolean changed = false;
        for (LansarelGroupsPrefs.LocalGroup g : groups) {
            if (g == null || TextUtils.isEmpty(g.id)) continue;
            if (p.getInt(K_COUNT + g.id, 0) != g.messageCount) {
                e.putInt(K_COUNT + g.id, g.messageCount);
                changed = true;
            }
        }
        e.apply();
        if (changed) notifyChanged(ctx);
    }

    /** Everything in the group counts as seen. */
    public static void clear(Context ctx, String groupId) {
        if (TextUtils.isEmpty(groupId)) return;
        SharedPreferences p = prefs(ctx);
        boolean had = unread(p, groupId) > 0;
        p.edit().putInt(K_SEEN + groupId, p.getInt(K_COUNT + groupId, 0)).apply();
        if (had) notifyChanged(ctx);
    }

    public static int get(Context ctx, String groupId) {
        return TextUtils.isEmpty(groupId) ? 0 : unread(prefs(ctx), groupId);
    }

    /** Unread over all groups that are not quiet. */
    public static int total(Context ctx) {
        int sum = 0;
        for (Map.Entry<String, ?> en : prefs(ctx).getAll().entrySet()) {
            if (!en.getKey().startsWith(K_COUNT)) continue;
            String gid = en.getKey().substring(K_COUNT.length());
            if (LansarelGroupQuietPrefs.isQuiet(ctx, gid)) continue;
            sum += get(ctx, gid);
        }
        return sum;
    }

    private static int unread(SharedPreferences p, String groupId) {
        return Math.max(0, p.getInt(K_COUNT + groupId, 0) - p.getInt(K_SEEN + groupId, 0));
    }

    private static void notifyChanged(Context ctx) {
        try {
            ctx.getApplicationContext().sendBroadcast(
                    new Intent(ACTION_GROUP_UNREAD_CHANGED).setPackage(ctx.getPackageName()));
        } catch (Exception ignored) {
        }
    }
}

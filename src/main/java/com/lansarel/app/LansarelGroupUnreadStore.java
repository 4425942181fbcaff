package com.lansarel.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

/**
 * Непрочитанное по группам: чужие сообщения после отметки прочтения, как их считает сервер, пока
 * новейшее из них не старше последнего открытия группы. Изменения рассылаются внутри приложения как
 * ACTION_GROUP_UNREAD_CHANGED.
 */
public final class LansarelGroupUnreadStore {

    public static final String ACTION_GROUP_UNREAD_CHANGED = "com.lansarel.app.ACTION_GROUP_UNREAD_CHANGED";

    private static final String PREFS = "lansarel_group_unread";
    /** Unread per group as the server last counted it. */
    private static final String K_UNREAD = "unread_";
    /** When the newest of those messages was sent. */
    private static final String K_LAST_AT = "last_at_";
    /** When the group was last opened here: older messages are read, even before the server has the read mark. */
    private static final String K_SEEN_AT = "seen_at_";

    private LansarelGroupUnreadStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stores the server's unread counts; my own messages are never among them. */
    public static void applyServerMessageCounts(Context ctx, List<LansarelGroupsPrefs.LocalGroup> groups) {
        if (groups == null) return;
        SharedPreferences p = prefs(ctx);
        SharedPreferences.Editor e = p.edit();
        boolean changed = false;
        for (LansarelGroupsPrefs.LocalGroup g : groups) {
            if (g == null || TextUtils.isEmpty(g.id)) continue;
            if (p.getInt(K_UNREAD + g.id, 0) != g.unreadCount || p.getLong(K_LAST_AT + g.id, 0) != g.lastUnreadAt) {
                e.putInt(K_UNREAD + g.id, g.unreadCount).putLong(K_LAST_AT + g.id, g.lastUnreadAt);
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
        p.edit().putLong(K_SEEN_AT + groupId, System.currentTimeMillis()).apply();
        if (had) notifyChanged(ctx);
    }

    public static int get(Context ctx, String groupId) {
        return TextUtils.isEmpty(groupId) ? 0 : unread(prefs(ctx), groupId);
    }

    /** Unread over all groups that are not quiet. */
    public static int total(Context ctx) {
        int sum = 0;
        for (Map.Entry<String, ?> en : prefs(ctx).getAll().entrySet()) {
            if (!en.getKey().startsWith(K_UNREAD)) continue;
            String gid = en.getKey().substring(K_UNREAD.length());
            if (LansarelGroupQuietPrefs.isQuiet(ctx, gid)) continue;
            sum += get(ctx, gid);
        }
        return sum;
    }

    private static int unread(SharedPreferences p, String groupId) {
        if (p.getLong(K_LAST_AT + groupId, 0) < p.getLong(K_SEEN_AT + groupId, 0)) return 0;
        return Math.max(0, p.getInt(K_UNREAD + groupId, 0));
    }

    private static void notifyChanged(Context ctx) {
        try {
            ctx.getApplicationContext().sendBroadcast(
                    new Intent(ACTION_GROUP_UNREAD_CHANGED).setPackage(ctx.getPackageName()));
        } catch (Exception ignored) {
        }
    }
}

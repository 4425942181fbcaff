package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Непрочитанные по собеседникам на момент последней проверки фоновой службы: по нему служба
 * узнаёт, у кого появились новые сообщения. Очищается при выходе из аккаунта.
 */
public final class UnreadSnapshotStore {

    private static final String PREF = "lansarel_unread_snapshot";

    private UnreadSnapshotStore() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Сохраняет новые счётчики и возвращает собеседников, у которых непрочитанных стало больше,
     * с их числом. Первая проверка после очистки только запоминает счётчики.
     */
    public static Map<String, ContactItem> diffAndStore(Context c, List<ContactItem> contacts) {
        SharedPreferences p = prefs(c);
        boolean first = p.getAll().isEmpty();
        Map<String, ContactItem> grown = new HashMap<>();
        SharedPreferences.Editor e = p.edit().clear().putBoolean("_seen", true);
        for (ContactItem it : contacts) {
            if (it == null || it.isGroupTarget) continue;
            int was = p.getInt(it.id, 0);
            if (!first && it.unreadCount > was) grown.put(it.id, it);
            e.putInt(it.id, it.unreadCount);
        }
        e.apply();
        return grown;
    }

    public static void clear(Context c) {
        prefs(c).edit().clear().apply();
    }
}

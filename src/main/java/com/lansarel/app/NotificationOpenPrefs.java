/*
 * Remembers which chat a tapped push notification should open: saveDm and saveGroup each write one
 * target into a private preferences file, and consume reads it once and wipes it. Only one target
 * is kept at a time, because each save removes the keys of the other kind.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/** Какой чат открыть после тапа на push. */
final class NotificationOpenPrefs {
    private static final String PREF = "lansarel_notif_open";
    private static final String K_KIND = "kind";
    private static final String K_GROUP_ID = "group_id";
    private static final String K_GROUP_NAME = "group_name";
    private static final String K_PEER = "peer";
    private static final String K_PEER_TITLE = "peer_title";

    private NotificationOpenPrefs() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Does nothing for a null context or an empty phone. A null title falls back to the trimmed
     * phone.
     */
    static void saveDm(Context c, String peerPhone, String peerTitle) {
        if (c == null || TextUtils.isEmpty(peerPhone)) {
            return;
        }
        // Clearing the group keys matters because consume reads every field, so a leftover group
        // id would otherwise travel with a DM target.
        prefs(c)
                .edit()
                .putString("kind", "dm")
                .putString("peer", peerPhone.trim())
                .putString("peer_title", peerTitle != null ? peerTitle.trim() : peerPhone.trim())
                .remove("group_id")
                .remove("group_name")
                .apply();
    }

    /**
     * A null group name is stored as an empty string. The peer keys are removed for the same
     * reason saveDm removes the group keys.
     */
    static void saveGroup(Context c, String groupId, String groupName) {
        if (c == null || TextUtils.isEmpty(groupId)) {
            return;
        }
        prefs(c)
                .edit()
                .putString("kind", "group")
                .putString("group_id", groupId.trim())
                .putString("group_name", groupName != null ? groupName.trim() : "")
                .remove("peer")
                .remove("peer_title")
                .apply();
    }

    /** Сохранённая цель открытия; читается один раз, после чего сбрасывается. */
    static final class Target {
        String kind;
        String peer;
        String peerTitle;
        String groupId;
        String groupName;
    }

    /**
     * Returns null for a null context, when no kind is saved, or when a target lacks its id
     * (group) or phone (dm). Any other kind is returned as it is.
     */
    static Target consume(Context c) {
        if (c == null) {
            return null;
        }
        SharedPreferences p = prefs(c);
        String kind = p.getString(K_KIND, null);
        if (TextUtils.isEmpty(kind)) {
            return null;
        }
        Target t = new Target();
        t.kind = kind;
        t.peer = p.getString(K_PEER, null);
        t.peerTitle = p.getString(K_PEER_TITLE, null);
        t.groupId = p.getString(K_GROUP_ID, null);
        t.groupName = p.getString(K_GROUP_NAME, null);
        // The file is cleared before validation, so an unusable target is also discarded and the
        // next call returns null.
        p.edit().clear().apply();
        if ("group".equals(kind) && TextUtils.isEmpty(t.groupId)) {
            return null;
        }
        if ("dm".equals(kind) && TextUtils.isEmpty(t.peer)) {
            return null;
        }
        return t;
    }
}

/*
 * Keeps the id of the group chat now on screen in one static field for the whole process, so other
 * code can ask whether a given group's chat is open. Every read and write goes through the same
 * lock.
 */
package com.lansarel.app;

import android.text.TextUtils;

import androidx.annotation.Nullable;

/** Какой групповой диалог сейчас открыт на экране. */
public final class LansarelGroupChatPresence {

    private LansarelGroupChatPresence() {
    }

    private static String openGroupId;
    private static final Object LOCK = new Object();

    public static void setOpenGroupId(@Nullable String groupId) {
        synchronized (LOCK) {
            // Ids are trimmed, and a blank id is stored as null. For example, " 42 " is stored as
            // "42", and "  " clears the field.
            openGroupId = groupId != null ? groupId.trim() : null;
            if (openGroupId != null && openGroupId.isEmpty()) {
                openGroupId = null;
            }
        }
    }

    public static void clearOpenGroupId() {
        setOpenGroupId(null);
    }

    /** {@code true}, если сейчас на экране именно этот групповой чат. */
    public static boolean isGroupCurrentlyOpen(@Nullable String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return false;
        }
        synchronized (LOCK) {
            // The argument is not trimmed before comparison, so " 42 " never matches the stored
            // "42".
            return groupId.equals(openGroupId);
        }
    }
}

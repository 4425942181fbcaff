/*
 * Reads, writes and flips a group's batchClosed flag. The flag lives on the LocalGroup records
 * that LansarelGroupsPrefs stores, not in a separate store. toggle reads the current value through
 * isClosed and writes its negation.
 */
package com.lansarel.app;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Флаг batchClosed группы; хранение делегируется {@link LansarelGroupsPrefs}.
 */
public final class LansarelGroupBatchClosedPrefs {

    private LansarelGroupBatchClosedPrefs() {}

    public static boolean isClosed(@NonNull Context ctx, @Nullable String groupId) {
        // An empty id, or an id with no stored group, reads as not closed.
        if (TextUtils.isEmpty(groupId)) {
            return false;
        }
        LansarelGroupsPrefs.LocalGroup g = LansarelGroupsPrefs.findById(ctx, groupId);
        return g != null && g.batchClosed;
    }

    public static void setClosed(@NonNull Context ctx, @Nullable String groupId, boolean closed) {
        LansarelGroupsPrefs.setBatchClosed(ctx, groupId, closed);
    }

    public static boolean toggle(@NonNull Context ctx, @Nullable String groupId) {
        // For an unknown group isClosed gives false, so toggle always writes and returns true.
        boolean next = !isClosed(ctx, groupId);
        setClosed(ctx, groupId, next);
        return next;
    }
}

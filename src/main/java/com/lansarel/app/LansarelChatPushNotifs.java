/*
 * Derives notification ids for chat alerts and cancels them through NotificationManager.
 * Direct-message ids come from a hash of the peer phone, group ids from a hash of the group id.
 * Empty keys map to the shared alert id 7401.
 */
package com.lansarel.app;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

/**
 * Cancels per-conversation notification ids after the user opens that thread.
 */
public final class LansarelChatPushNotifs {
    private static final int FCM_ALERT_ID = 7401;
    private static final int FCM_DM_ALERT_BASE = 7402;
    private static final int FCM_GROUP_ALERT_BASE = FCM_DM_ALERT_BASE + 2000;

    private LansarelChatPushNotifs() {}

    public static int dmNotifId(String peerPhone) {
        if (TextUtils.isEmpty(peerPhone)) {
            return FCM_ALERT_ID;
        }
        // hashCode % 2000 falls in -1999..1999, so abs gives 0..1999 and ids 7402–9401. For
        // example, a remainder of -5 gives 7407. Different phones can share an id.
        return FCM_DM_ALERT_BASE + Math.abs(peerPhone.hashCode() % 2000);
    }

    public static int groupNotifId(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return FCM_ALERT_ID;
        }
        // Group ids fall in 9402–10401.
        return FCM_GROUP_ALERT_BASE + Math.abs(groupId.hashCode() % 1000);
    }

    public static void cancelDm(Context ctx, String peerPhone) {
        if (TextUtils.isEmpty(peerPhone)) return;
        cancelId(ctx, dmNotifId(peerPhone));
        // One peer can arrive as the raw string, its normalizePhone form, or digits only. Each
        // distinct form hashes to its own id, so every form that differs from those already
        // handled is cancelled.
        String n = LansarelApi.normalizePhone(peerPhone);
        if (n != null && !n.equals(peerPhone)) {
            cancelId(ctx, dmNotifId(n));
        }
        String digits = peerPhone.replaceAll("\\D", "");
        if (!TextUtils.isEmpty(digits) && !digits.equals(peerPhone) && !digits.equals(n)) {
            cancelId(ctx, dmNotifId(digits));
        }
    }

    public static void cancelGroup(Context ctx, String groupId) {
        if (TextUtils.isEmpty(groupId)) return;
        cancelId(ctx, groupNotifId(groupId));
    }

    private static void cancelId(Context ctx, int id) {
        try {
            // Failures are ignored so cancelling never throws to the caller.
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.cancel(id);
            }
        } catch (Exception ignored) {
        }
    }
}

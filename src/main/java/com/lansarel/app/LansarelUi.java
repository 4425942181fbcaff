/*
 * Small UI helpers: one reports whether a Context is still usable for UI work, and one adds the
 * mutability flag that Android 12+ requires on PendingIntents.
 */
package com.lansarel.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public final class LansarelUi {
    private LansarelUi() {}

    public static boolean isContextSafeForGlide(Context ctx) {
        if (ctx == null) return false;
        // Contexts that are not activities, such as the application context, always pass; an
        // activity passes only while it is neither finishing nor destroyed.
        if (!(ctx instanceof Activity)) return true;
        return isActivitySafe((Activity) ctx);
    }

    public static boolean isActivitySafe(Activity activity) {
        if (activity == null) return false;
        if (activity.isFinishing()) return false;
        return !activity.isDestroyed();
    }

    /** Android 12+: обязателен явный FLAG_MUTABLE или FLAG_IMMUTABLE для PendingIntent. */
    public static int pendingIntentFlags(int baseFlags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12+ FLAG_IMMUTABLE is added, so whoever sends the PendingIntent cannot
            // fill in its Intent; older versions get the flags unchanged.
            return baseFlags | PendingIntent.FLAG_IMMUTABLE;
        }
        return baseFlags;
    }
}

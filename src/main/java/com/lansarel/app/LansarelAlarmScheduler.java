/*
 * Arms three kinds of alarm at LansarelAlarmReceiver, each a broadcast PendingIntent with its own
 * request code and op extra: a half-hour inexact repeating slow tick, a self-renewing chain of
 * fast ticks about eight minutes apart, and a one-shot resurrect tick shortly after the task is
 * removed. schedule cancels all three, then arms the slow tick and the first fast tick. The
 * receiver calls onFastAlarmDelivered on each fast tick to arm the next one. Every arming path
 * requires a saved session token, while cancel clears all three regardless.
 */
package com.lansarel.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

/**
 * Alarm policy:
 * 1) One half-hour inexact repeating "slow" tick.
 * 2) Short-window "fast" ticks: after each tick, schedule the next window (~8 min later).
 * The receiver starts the foreground service on every tick.
 */
public final class LansarelAlarmScheduler {
    private LansarelAlarmScheduler() {}

    /**
     * Gap between fast ticks: 8 × 60 × 1000 = 480,000 ms.
     */
    private static final long FAST_INTERVAL_MS = 8 * 60 * 1000L;
    private static final long RESURRECT_MS = 800L;

    static final String EXTRA_OP = "op";
    static final String OP_SLOW = "slow";
    static final String OP_FAST = "fast";
    static final String OP_RESURRECT = "resurrect";

    /**
     * Extras do not make PendingIntents distinct, so these separate request codes are what keep
     * the three alarms apart. With FLAG_UPDATE_CURRENT, re-arming one op replaces only that op's
     * alarm.
     */
    private static final int REQ_SLOW = 9044;
    private static final int REQ_FAST = 9045;
    private static final int REQ_RESURRECT = 9046;

    /** Cancel prior Lansarel alarms and start the slow repeating schedule plus first fast window. */
    public static void schedule(Context context) {
        Context app = context.getApplicationContext();
        if (TextUtils.isEmpty(SessionPrefs.getToken(app))) {
            return;
        }
        // Cancelling first also drops any pending resurrect tick, so after schedule only the slow
        // and fast alarms remain armed.
        cancelAlarmsNoTokenCheck(app);

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }

        Intent slowI = new Intent(app, LansarelAlarmReceiver.class);
        slowI.putExtra(EXTRA_OP, OP_SLOW);
        PendingIntent slowPi = PendingIntent.getBroadcast(app, REQ_SLOW, slowI, LansarelUi.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        /* First slow tick two minutes from now. */
        long firstSlow = SystemClock.elapsedRealtime() + 2 * 60 * 1000L;
        long slowInterval = AlarmManager.INTERVAL_HALF_HOUR;
        try {
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstSlow, slowInterval, slowPi);
        } catch (Exception ignored) {
        }

        // min(180,000, 480,000) = 180,000, so the first fast tick is about three minutes out, one
        // minute after the first slow tick.
        long firstFast = SystemClock.elapsedRealtime() + Math.min(3 * 60 * 1000L, FAST_INTERVAL_MS);
        scheduleNextFastWindow(app, firstFast);
    }

    /**
     * Schedule the next short stay-alive tick.
     */
    static void scheduleNextFastWindow(Context app, long atElapsedRealtime) {
        // Checked again here because the receiver's chain calls in directly. Once the token is
        // gone, the chain simply stops re-arming.
        if (TextUtils.isEmpty(SessionPrefs.getToken(app))) {
            return;
        }
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        Intent fastI = new Intent(app, LansarelAlarmReceiver.class);
        fastI.putExtra(EXTRA_OP, OP_FAST);
        PendingIntent fastPi = PendingIntent.getBroadcast(app, REQ_FAST, fastI, LansarelUi.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                /* One-minute window instead of an exact alarm. */
                am.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, atElapsedRealtime, 60_000L, fastPi);
            } else {
                // Below API 31, setAndAllowWhileIdle lets the tick fire even while the device is
                // idle in Doze.
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, atElapsedRealtime, fastPi);
            }
        } catch (Exception ignored) {
        }
    }

    /** Chain-style: after each fast window, schedule the next. */
    static void onFastAlarmDelivered(Context app) {
        // The next tick is measured from delivery, not from the planned time, so a late tick
        // pushes all later ones back. For example, a tick delivered at t arms the next at t +
        // 480,000 ms.
        long next = SystemClock.elapsedRealtime() + FAST_INTERVAL_MS;
        scheduleNextFastWindow(app, next);
    }

    /** Schedule a one-shot “resurrect” tick after the task is swiped (super quick). */
    public static void scheduleResurrectAfterTaskRemoved(Context context) {
        Context app = context.getApplicationContext();
        if (TextUtils.isEmpty(SessionPrefs.getToken(app))) {
            return;
        }
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        Intent i = new Intent(app, LansarelAlarmReceiver.class);
        i.putExtra(EXTRA_OP, OP_RESURRECT);
        PendingIntent pi = PendingIntent.getBroadcast(app, REQ_RESURRECT, i, LansarelUi.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        // Aimed 800 ms from now. On API 31+ the alarm may fire anywhere in the 30-second window
        // after that.
        long at = SystemClock.elapsedRealtime() + RESURRECT_MS;
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                am.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, 30_000L, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike the arming methods, this clears all three alarms even when no token is saved.
     */
    public static void cancel(Context context) {
        cancelAlarmsNoTokenCheck(context.getApplicationContext());
    }

    /** Always clears every request code we use. */
    private static void cancelAlarmsNoTokenCheck(Context app) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        cancelOne(am, app, REQ_SLOW, OP_SLOW);
        cancelOne(am, app, REQ_FAST, OP_FAST);
        cancelOne(am, app, REQ_RESURRECT, OP_RESURRECT);
    }

    private static void cancelOne(AlarmManager am, Context app, int reqCode, String op) {
        try {
            Intent i = new Intent(app, LansarelAlarmReceiver.class);
            i.putExtra(EXTRA_OP, op);
            // Rebuilds a PendingIntent with the same receiver and request code as the armed one,
            // so AlarmManager.cancel matches it. pi.cancel then invalidates the PendingIntent
            // itself. If none existed, the one created here is cancelled immediately.
            PendingIntent pi = PendingIntent.getBroadcast(app, reqCode, i, LansarelUi.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
            am.cancel(pi);
            pi.cancel();
        } catch (Exception ignored) {
        }
    }
}

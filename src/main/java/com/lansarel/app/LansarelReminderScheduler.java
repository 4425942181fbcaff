/*
 * Sets and cancels AlarmManager alarms for reminders kept in LansarelReminderStore. Each reminder
 * id gets three PendingIntents with distinct request codes. The main one is a broadcast to
 * LansarelReminderReceiver, the nag one is a broadcast with its own action and flag, and the show
 * one opens RemindersActivity for the fired reminder as the alarm-clock target. The schedule,
 * scheduleWake and scheduleNag methods all move the trigger to at least 80 ms from now, and all
 * three go through setWakeUpAlarm, which falls back from an alarm clock to less exact alarm types.
 * cancel removes the main and nag alarms and stops IntervalTickService for that id.
 */
package com.lansarel.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Планирование будильников напоминаний: основной сигнал, повтор (nag) и экран показа.
 */
public final class LansarelReminderScheduler {
    /**
     * The id is added to each base, so each reminder has its own PendingIntent of each kind, and
     * updating one leaves the others alone.
     */
    private static final int REQ_BASE = 93001;
    private static final int REQ_SHOW_BASE = 94001;
    private static final int REQ_NAG_BASE = 96001;
    /**
     * Extra keys carrying the reminder id and marking a broadcast as the nag signal.
     */
    static final String EXTRA_ID = "reminder_id";
    static final String EXTRA_NAG = "reminder_nag";

    private LansarelReminderScheduler() {}

    public static void scheduleAll(Context ctx) {
        Context a = ctx.getApplicationContext();
        // Only items from loadActive are passed on, and schedule still skips any that are
        // disabled, awaiting acknowledgement or without a next time.
        for (LansarelReminderStore.Item it : LansarelReminderStore.loadActive(a)) {
            schedule(a, it);
        }
    }

    public static void schedule(Context ctx, LansarelReminderStore.Item it) {
        if (!it.enabled || it.awaitingAck || it.nextAtMs <= 0) return;
        Context a = ctx.getApplicationContext();
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // A trigger in the past is moved to 80 ms from now, so the alarm still fires right away.
        long safe = System.currentTimeMillis() + 80L;
        long trigger = it.nextAtMs;
        // Precise reminders wake 2 s early, e.g. nextAtMs 10000 becomes 8000, unless that is
        // already earlier than now plus 80 ms.
        if (IntervalTickService.isPrecise(it)) {
            trigger -= 2000L;
        }
        if (trigger < safe) trigger = safe;
        setWakeUpAlarm(a, am, trigger, pending(a, it.id), showPending(a, it.id));
    }

    /** Планирует пробуждение напоминания id на указанное время (не раньше текущего момента). */
    static void scheduleWake(Context ctx, int id, long triggerMs) {
        // Ids of zero or below are ignored; unlike schedule, no early offset for precise reminders
        // is applied.
        if (id <= 0) return;
        Context a = ctx.getApplicationContext();
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long safe = System.currentTimeMillis() + 80L;
        if (triggerMs < safe) triggerMs = safe;
        setWakeUpAlarm(a, am, triggerMs, pending(a, id), showPending(a, id));
    }

    /** Ставит будильник с запасными вариантами, если точный будильник недоступен. */
    private static void setWakeUpAlarm(
            Context a,
            AlarmManager am,
            long trigger,
            PendingIntent wake,
            PendingIntent show
    ) {
        try {
            // On Android 12+ without permission for exact alarms, an inexact alarm allowed in idle
            // mode is set and the alarm-clock path is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, wake);
                return;
            }
            // The alarm clock shows the show intent as its target and fires the wake intent at the
            // trigger time.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(trigger, show), wake);
        } catch (Exception ignored) {
            try {
                // If the alarm clock call throws, an exact idle-allowed alarm is tried, then a
                // plain set; if that also fails, no alarm is set.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, wake);
            } catch (Exception ignored2) {
                try {
                    am.set(AlarmManager.RTC_WAKEUP, trigger, wake);
                } catch (Exception ignored3) {}
            }
        }
    }

    public static void cancel(Context ctx, int id) {
        Context a = ctx.getApplicationContext();
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // Without AlarmManager the method returns before the nag is cancelled or the tick service
        // is stopped.
        if (am == null) return;
        try {
            am.cancel(pending(a, id));
        } catch (Exception ignored) {}
        cancelNag(a, id);
        IntervalTickService.stop(a, id);
    }

    /** Повторный сигнал напоминания на указанное время. */
    public static void scheduleNag(Context ctx, int id, long triggerMs) {
        // A zero or negative time is ignored; the nag PendingIntent fires, but the alarm-clock
        // target is the same show intent as the main alarm.
        if (id <= 0 || triggerMs <= 0) return;
        Context a = ctx.getApplicationContext();
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long safe = System.currentTimeMillis() + 80L;
        if (triggerMs < safe) triggerMs = safe;
        setWakeUpAlarm(a, am, triggerMs, pendingNag(a, id), showPending(a, id));
    }

    public static void cancelNag(Context ctx, int id) {
        Context a = ctx.getApplicationContext();
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        try {
            am.cancel(pendingNag(a, id));
        } catch (Exception ignored) {}
    }

    /**
     * FLAG_UPDATE_CURRENT makes a rebuilt PendingIntent with the same request code reuse the
     * existing one with fresh extras, so rescheduling an id replaces its alarm and cancel can
     * match it.
     */
    private static PendingIntent pending(Context a, int id) {
        Intent i = new Intent(a, LansarelReminderReceiver.class);
        i.putExtra(EXTRA_ID, id);
        return PendingIntent.getBroadcast(
                a,
                REQ_BASE + id,
                i,
                LansarelUi.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        );
    }

    private static PendingIntent showPending(Context a, int id) {
        Intent si = RemindersActivity.intentFired(a, id);
        si.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(
                a,
                REQ_SHOW_BASE + id,
                si,
                LansarelUi.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        );
    }

    private static PendingIntent pendingNag(Context a, int id) {
        Intent i = new Intent(a, LansarelReminderReceiver.class);
        // The action makes this Intent differ from the main one, so a main alarm and a nag alarm
        // can exist at the same time for one id.
        i.setAction("com.lansarel.app.REMIND_NAG");
        i.putExtra(EXTRA_ID, id);
        i.putExtra(EXTRA_NAG, true);
        return PendingIntent.getBroadcast(
                a,
                REQ_NAG_BASE + id,
                i,
                LansarelUi.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        );
    }
}

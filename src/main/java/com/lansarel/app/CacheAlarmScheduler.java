/*
 * Books a one-shot alarm for the next local 03:00 that fires CacheAlarmReceiver, which clears
 * caches and calls scheduleNextDay again; this gives a daily cycle while the setting is on.
 * Scheduling and cancelling build the same broadcast PendingIntent from one request code, so
 * cancel finds the alarm that scheduleNextDay set.
 */
package com.lansarel.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/** Ежедневное окно 3:00 по локальному времени (кэш). */
public final class CacheAlarmScheduler {

    private static final int REQ_CACHE_3AM = 9051;

    private CacheAlarmScheduler() {}

    static void scheduleNextDay(Context context) {
        Context app = context.getApplicationContext();
        if (!CachePrefs.isAutoClearAt3am(app)) {
            cancel(app);
            return;
        }
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        PendingIntent pi = PendingIntent.getBroadcast(
                app,
                REQ_CACHE_3AM,
                new Intent(app, CacheAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long trigger = nextLocalMillisAtHourMinute(3, 0);
        try {
            // If the exact alarm call throws, a one-minute window starting at the trigger time is
            // used instead.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
        } catch (Exception e) {
            try {
                am.setWindow(AlarmManager.RTC_WAKEUP, trigger, 60_000L, pi);
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    /**
     * Cancels first, so turning the setting off removes any pending alarm, and turning it on books
     * a fresh alarm from now.
     */
    public static void updateSchedule(Context context) {
        Context app = context.getApplicationContext();
        cancel(app);
        if (CachePrefs.isAutoClearAt3am(app)) {
            scheduleNextDay(app);
        }
    }

    public static void cancel(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        Intent i = new Intent(context.getApplicationContext(), CacheAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(
                context.getApplicationContext(),
                REQ_CACHE_3AM,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            am.cancel(pi);
        } catch (Exception ignored) {
        }
        pi.cancel();
    }

    /**
     * Returns today's time at hour:minute with zero seconds, or the same time tomorrow if that
     * moment is not in the future. Example: at 02:30 it gives 03:00 today; at 03:00:00.000 or at
     * 10:00 it gives 03:00 tomorrow.
     */
    static long nextLocalMillisAtHourMinute(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return cal.getTimeInMillis();
    }
}

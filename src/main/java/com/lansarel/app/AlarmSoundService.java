/*
 * A foreground service that keeps an already-posted reminder notification in the foreground while
 * the alarm sound plays, holding a partial wake lock. start passes the reminder id. onStartCommand
 * finds the shown notification with the matching id, or builds a silent fallback, marks it ongoing
 * and calls startForeground. It then polls LansarelReminderReceiver.isSoundPlaying. After two
 * silent checks in a row or 5 minutes, the service detaches so the notification stays visible,
 * then stops. stop ends it early but only for the active reminder id. onDestroy removes the
 * notification only when it was not detached.
 */
package com.lansarel.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/** Keeps the posted alarm notification in the foreground while its sound plays. */
public final class AlarmSoundService extends Service {

    private static final String EXTRA_ID = "alarm_sound_id";
    private static final long FIRST_CHECK_MS = 3_000L;
    private static final long CHECK_EVERY_MS = 1_000L;
    /**
     * 5 × 60 × 1000 = 300 000 ms.
     */
    private static final long MAX_PLAY_MS = 5L * 60L * 1_000L;
    /**
     * Static so stop can compare ids without an instance; 0 means no alarm is active.
     */
    private static volatile int activeId;

    private final Handler main = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wakeLock;
    private long startedAt;
    private int silentChecks;
    private boolean detached;

    private final Runnable watch = new Runnable() {
        @Override public void run() {
            if (LansarelReminderReceiver.isSoundPlaying()) silentChecks = 0;
            else silentChecks++;
            // Polling starts 3 s after start, then runs each second; if the sound is already
            // silent, the checks at about 3 s and 4 s stop the service at about 4 s.
            if (silentChecks >= 2
                    || System.currentTimeMillis() - startedAt > MAX_PLAY_MS) {
                finishKeepingNotification();
                return;
            }
            main.postDelayed(this, CHECK_EVERY_MS);
        }
    };

    static void start(Context ctx, int remindId) {
        if (remindId <= 0) return;
        Context app = ctx.getApplicationContext();
        try {
            ContextCompat.startForegroundService(app, new Intent(app, AlarmSoundService.class)
                    .putExtra(EXTRA_ID, remindId));
        } catch (Throwable ignored) {}
    }

    static void stop(Context ctx, int remindId) {
        // An id of 0 or less stops whatever alarm is active; a different positive id leaves the
        // running one alone.
        if (activeId == 0 || (remindId > 0 && remindId != activeId)) return;
        Context app = ctx.getApplicationContext();
        try {
            app.stopService(new Intent(app, AlarmSoundService.class));
        } catch (Throwable ignored) {}
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        int remindId = intent != null ? intent.getIntExtra(EXTRA_ID, 0) : 0;
        // Without a valid id the service stops at once; START_NOT_STICKY keeps the system from
        // restarting it.
        if (remindId <= 0) { stopSelf(); return START_NOT_STICKY; }
        int notifyId = LansarelReminderReceiver.notifId(remindId);
        try {
            Notification n = findShown(notifyId);
            // The ongoing flag keeps the notification from being swiped away while the service is
            // in the foreground.
            n.flags |= Notification.FLAG_ONGOING_EVENT;
            if (Build.VERSION.SDK_INT >= 29) {
                // From API 29 the media playback foreground type is declared explicitly.
                startForeground(notifyId, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(notifyId, n);
            }
        } catch (Throwable ignored) {
            // Foreground start failed: stop; the already-posted notification stays.
            stopSelf();
            return START_NOT_STICKY;
        }
        // State is reset on each start, so a new reminder restarts the timer and the silence
        // count; removeCallbacks prevents two polling loops.
        activeId = remindId;
        detached = false;
        acquireWakeLock();
        startedAt = System.currentTimeMillis();
        silentChecks = 0;
        main.removeCallbacks(watch);
        main.postDelayed(watch, FIRST_CHECK_MS);
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private Notification findShown(int notifyId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        try {
            if (nm != null) for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                // Matches by notification id only and returns the posted notification so
                // startForeground reuses it.
                if (sbn.getId() == notifyId) return sbn.getNotification();
            }
        } catch (Exception ignored) {}
        LansarelReminderReceiver.ensureChannel(this);
        // The fallback is silent so it adds no second sound to the alarm.
        return new NotificationCompat.Builder(this, "lansarel_remind_alarm_v2")
                .setSmallIcon(R.drawable.ic_stat_lansarel)
                .setContentTitle(getString(R.string.remind_notif_title))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setSilent(true)
                .build();
    }

    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm == null) return;
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lansarel:alarmSound");
                // Not reference counted, so repeated starts need only one release; the timeout of
                // MAX_PLAY_MS plus 30 s frees it even if onDestroy never runs.
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire(MAX_PLAY_MS + 30_000L);
        } catch (Exception ignored) {}
    }

    private void finishKeepingNotification() {
        detached = true;
        // DETACH leaves the notification shown after the service stops; the flag tells onDestroy
        // not to remove it.
        stopForeground(STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    @Override public void onDestroy() {
        main.removeCallbacks(watch);
        if (!detached) stopForeground(STOP_FOREGROUND_REMOVE);
        activeId = 0;
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {}
        super.onDestroy();
    }
}

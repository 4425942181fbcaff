/*
 * Runs alert audio inside a foreground service so it keeps playing while the screen is locked. The
 * static helpers put URLs and notification text into an intent and start the service as a
 * foreground service; if that start throws, they call RadioNannyAlertAudioPlayer directly instead.
 * Each start posts an ongoing alarm notification, then hands the URLs to the player, vibrates and
 * tries to open the lock-screen activity. Title, body and room carry over from one start to the
 * next in fields, and onCreate takes CPU and screen wake locks that onDestroy releases. A start
 * that plays nothing, or a call to onPlayerIdle, schedules a check 8 seconds later that stops the
 * service through a static reference if the player is no longer busy.
 */
package com.lansarel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public final class RadioNannyAlertPlaybackService extends Service {

    /**
     * The action picks the branch in onStartCommand; ACTION_ENSURE matches neither branch, so it
     * only brings the service into the foreground and schedules the idle stop.
     */
    public static final String ACTION_VOICE = "com.lansarel.app.RN_PLAY_VOICE";
    public static final String ACTION_ALERT = "com.lansarel.app.RN_PLAY_ALERT";
    public static final String ACTION_ENSURE = "com.lansarel.app.RN_PLAY_ENSURE";

    public static final String EXTRA_VOICE = "voiceUrl";
    public static final String EXTRA_BEEP = "withBeep";
    public static final String EXTRA_PREVIEW = "previewUrl";
    public static final String EXTRA_FULL = "fullUrl";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_ROOM = "roomId";

    /**
     * CHAN ties buildNotification to the channel made in ensureChannel; NOTIF_ID is both the
     * notification id and a PendingIntent request code, and NOTIF_ID + 1 keeps the second
     * PendingIntent from replacing the first.
     */
    private static final String CHAN = "lansarel_rn_lock_play";
    private static final int NOTIF_ID = 7418;

    /**
     * Idle checks are posted to the main looper, so they run on the main thread whichever thread
     * calls onPlayerIdle.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * These keep their last non-empty values across starts, so a start without extras, such as a
     * null-intent restart, still shows the previous text.
     */
    private String lastRoomId;
    private String lastTitle;
    private String lastBody;

    private PowerManager.WakeLock cpuLock;
    private PowerManager.WakeLock screenLock;

    /**
     * The application context keeps the intent from holding the caller; a failed start is ignored
     * and nothing plays.
     */
    public static void ensureStarted(Context ctx) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        Intent i = new Intent(app, RadioNannyAlertPlaybackService.class).setAction(ACTION_ENSURE);
        try {
            ContextCompat.startForegroundService(app, i);
        } catch (Exception ignored) {}
    }

    /**
     * Unlike playVoice this does not check for empty URLs; the service ignores the start when both
     * are empty, while the fallback passes them to the player as given.
     */
    public static void playAlert(Context ctx, String preview, String full, String title, String body, String roomId) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        Intent i = new Intent(app, RadioNannyAlertPlaybackService.class)
            .setAction(ACTION_ALERT)
            .putExtra(EXTRA_PREVIEW, preview)
            .putExtra(EXTRA_FULL, full)
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_BODY, body)
            .putExtra(EXTRA_ROOM, roomId);
        try {
            ContextCompat.startForegroundService(app, i);
        } catch (Exception ignored) {
            RadioNannyAlertAudioPlayer.playAlertSequence(app, preview, full);
        }
    }

    public static void playVoice(Context ctx, String voiceUrl, boolean withBeep, String title, String body, String roomId) {
        if (ctx == null || TextUtils.isEmpty(voiceUrl)) return;
        Context app = ctx.getApplicationContext();
        Intent i = new Intent(app, RadioNannyAlertPlaybackService.class)
            .setAction(ACTION_VOICE)
            .putExtra(EXTRA_VOICE, voiceUrl)
            .putExtra(EXTRA_BEEP, withBeep)
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_BODY, body)
            .putExtra(EXTRA_ROOM, roomId);
        try {
            ContextCompat.startForegroundService(app, i);
        } catch (Exception ignored) {
            RadioNannyAlertAudioPlayer.play(app, voiceUrl, withBeep);
        }
    }

    /**
     * Each call posts its own callback and none are cancelled; the busy check runs when the
     * callback fires, so a clip that starts within the 8 seconds keeps the service alive.
     */
    public static void onPlayerIdle() {
        MAIN.postDelayed(() -> {
            if (RadioNannyAlertAudioPlayer.isBusy()) return;
            IdleStop.stop();
        }, 8000);
    }

    /**
     * Holds the live instance for the static idle stop; it is set in onCreate and onStartCommand
     * and cleared in onDestroy only when it still points at that instance.
     */
    private static final class IdleStop {
        static RadioNannyAlertPlaybackService inst;

        static void stop() {
            RadioNannyAlertPlaybackService s = inst;
            if (s == null) return;
            try {
                // Leaving the foreground with true removes the notification before the service
                // stops itself.
                s.stopForeground(true);
            } catch (Exception ignored) {}
            s.stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IdleStop.inst = this;
        // The channel must exist before the first notification is built in onStartCommand.
        ensureChannel(this);
        acquireLocks();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IdleStop.inst = this;
        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        String body = intent != null ? intent.getStringExtra(EXTRA_BODY) : null;
        String room = intent != null ? intent.getStringExtra(EXTRA_ROOM) : null;
        // Only non-empty extras overwrite the stored values, so an empty title in a later start
        // keeps the earlier one.
        if (!TextUtils.isEmpty(title)) lastTitle = title;
        if (!TextUtils.isEmpty(body)) lastBody = body;
        if (!TextUtils.isEmpty(room)) lastRoomId = room;

        if (TextUtils.isEmpty(lastTitle)) lastTitle = getString(R.string.radio_nanny_title);
        if (TextUtils.isEmpty(lastBody)) lastBody = getString(R.string.radio_nanny_lock_playing);

        // Every start, ACTION_ENSURE included, arrives through startForegroundService, so each one
        // enters the foreground before any playback begins.
        Notification n = buildNotification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later the media-playback type is passed; if that call throws, the plain
                // two-argument form is tried once and a second failure is ignored.
                startForeground(NOTIF_ID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) {
            try {
                startForeground(NOTIF_ID, n);
            } catch (Exception ignored) {}
        }

        String action = intent != null ? intent.getAction() : null;
        boolean playing = false;

        // An alert needs at least one of the two URLs; with both empty playing stays false and the
        // idle stop is scheduled.
        if (ACTION_ALERT.equals(action) && intent != null) {
            String preview = intent.getStringExtra(EXTRA_PREVIEW);
            String full = intent.getStringExtra(EXTRA_FULL);
            if (!TextUtils.isEmpty(preview) || !TextUtils.isEmpty(full)) {
                RadioNannyAlertAudioPlayer.playAlertSequence(this, preview, full);
                playing = true;
                vibrateOnce();
                tryLaunchLockScreen();
            }
        } else if (ACTION_VOICE.equals(action) && intent != null) {
            String url = intent.getStringExtra(EXTRA_VOICE);
            // A voice intent without the beep extra plays with the beep.
            boolean beep = intent.getBooleanExtra(EXTRA_BEEP, true);
            if (!TextUtils.isEmpty(url)) {
                RadioNannyAlertAudioPlayer.play(this, url, beep);
                playing = true;
                vibrateOnce();
                tryLaunchLockScreen();
            }
        }
        // After the system kills the service it recreates it with a null intent. That start
        // re-posts the notification with the last title and body. Any start that plays nothing
        // schedules the idle stop.
        if (!playing) onPlayerIdle();
        return START_STICKY;
    }

    /**
     * Carries the same three extras as the notification's full-screen intent; if the activity
     * start throws, the notification remains the only way to reach that screen.
     */
    private void tryLaunchLockScreen() {
        Intent act = new Intent(this, RadioNannyLockPlayActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        act.putExtra("rn_lock_title", lastTitle);
        act.putExtra("rn_lock_body", lastBody);
        act.putExtra("rn_lock_room", lastRoomId);
        try {
            startActivity(act);
        } catch (Exception ignored) {}
    }

    /**
     * On O and later the waveform is no delay, 220 ms on, 120 ms off, 220 ms on, with -1 meaning
     * no repeat; older versions buzz once for 400 ms.
     */
    private void vibrateOnce() {
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                long[] pat = {0, 220, 120, 220};
                v.vibrate(VibrationEffect.createWaveform(pat, -1));
            } else {
                v.vibrate(400);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds two PendingIntents: the full-screen one opens the lock-screen activity and the
     * content one opens the main activity; FLAG_UPDATE_CURRENT replaces the extras of an earlier
     * PendingIntent with the same request code, so the latest title and room are used.
     */
    private Notification buildNotification() {
        Intent act = new Intent(this, RadioNannyLockPlayActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        act.putExtra("rn_lock_title", lastTitle);
        act.putExtra("rn_lock_body", lastBody);
        act.putExtra("rn_lock_room", lastRoomId);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent fullPi = PendingIntent.getActivity(this, NOTIF_ID, act, piFlags);

        Intent main = new Intent(this, RadioNannyActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!TextUtils.isEmpty(lastRoomId)) {
            main.putExtra("radio_nanny_room_id", lastRoomId);
        }
        // Set on every tap from this notification, whether or not a room id was added.
        main.putExtra("radio_nanny_skip_auto_listen", true);
        PendingIntent contentPi = PendingIntent.getActivity(this, NOTIF_ID + 1, main, piFlags);

        // The notification is ongoing and not auto-cancelled, so it stays until stopForeground
        // removes it; FOREGROUND_SERVICE_IMMEDIATE asks the system to show it at once.
        return new NotificationCompat.Builder(this, CHAN)
            .setSmallIcon(R.drawable.ic_lansarel_launcher)
            .setContentTitle(lastTitle)
            .setContentText(lastBody)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(contentPi)
            .setFullScreenIntent(fullPi, true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build();
    }

    /**
     * Runs in each onCreate; on O and later the channel has high importance, bypasses Do Not
     * Disturb and has a null sound, so audio comes only from the player.
     */
    private static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
            CHAN,
            ctx.getString(R.string.radio_nanny_lock_channel),
            NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(ctx.getString(R.string.radio_nanny_lock_channel_desc));
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[] { 0, 220, 120, 220 });
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setBypassDnd(true);
        ch.setSound(null, new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build());
        nm.createNotificationChannel(ch);
    }

    /**
     * The CPU lock times out after 12 minutes (720000 ms) and the screen lock after 90 seconds;
     * ACQUIRE_CAUSES_WAKEUP turns the screen on. Being called only from onCreate, both timeouts
     * count from creation, not from later starts.
     */
    private void acquireLocks() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            if (cpuLock == null || !cpuLock.isHeld()) {
                cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lansarel:rn_play_cpu");
                cpuLock.acquire(12 * 60 * 1000L);
            }
            if (screenLock == null || !screenLock.isHeld()) {
                int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE;
                screenLock = pm.newWakeLock(flags, "lansarel:rn_play_screen");
                screenLock.acquire(90 * 1000L);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Each field is set to null even when its release throws, so a later acquireLocks makes fresh
     * locks.
     */
    private void releaseLocks() {
        try {
            if (cpuLock != null && cpuLock.isHeld()) cpuLock.release();
        } catch (Exception ignored) {}
        cpuLock = null;
        try {
            if (screenLock != null && screenLock.isHeld()) screenLock.release();
        } catch (Exception ignored) {}
        screenLock = null;
    }

    @Override
    public void onDestroy() {
        if (IdleStop.inst == this) IdleStop.inst = null;
        releaseLocks();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service that cannot be bound.
        return null;
    }
}

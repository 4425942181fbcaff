package com.lansarel.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public final class IntervalTickService extends Service {

    private static final String EXTRA_ID = "interval_tick_id";

    /** Longest interval that is driven by this foreground service. */
    static final long PRECISE_MAX_MS = 5 * 60_000L;
    /** Longest time the service waits for the last sound to finish after the final tick. */
    private static final long TAIL_MAX_MS = 5 * 60_000L;
    /** Extra CPU wakelock hold on top of one interval step. */
    private static final long WAKE_HOLD_MS = 10 * 60_000L;
    /** Busy-spin the final slice of each wait for low start jitter. */
    private static final long SPIN_MS = 25L;
    private static final long WAKE_MIN_STEP_MS = 5_000L;
    /** Pre-wake lead: the fallback wake is scheduled this far before the tick. */
    static final long WAKE_LEAD_MS = 1_500L;
    static final long PREWAKE_MS = 2000L;

    private volatile boolean running;
    private volatile long nextAt;
    private long step;
    private int remaining;
    private boolean firstTickDone;
    private long tailStartedAt;
    // Stop was explicit (user/server dismissed, reminder gone) — do NOT
    // reschedule. Unexpected destruction reschedules as a safety net.
    private boolean explicitStop;
    private int activeId;

    private HandlerThread thread;
    private Handler tickHandler;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MediaPlayer[] players = new MediaPlayer[2];
    private int playerIdx;
    private Ringtone ringtone;
    private PowerManager.WakeLock wakeLock;

    private static volatile IntervalTickService instance;
    private static volatile int tickingId; // 0 = none; fast guards for scheduler/receiver
    private static volatile Runnable tickListener; // foreground screen callback (main thread)
    private static volatile int tickListenerId;

    /** Eligible for service-driven ticking: a custom, non-send interval of at most {@link #PRECISE_MAX_MS}. */
    static boolean isPrecise(LansarelReminderStore.Item it) {
        return it != null
                && "custom".equals(it.repeatMode)
                && !"send".equals(it.kind)
                && it.intervalMs > 0
                && it.intervalMs <= PRECISE_MAX_MS;
    }

    /** Start (or keep running) ticking for this reminder. False = caller must use the alarm path. */
    static boolean start(Context ctx, int id) {
        if (id <= 0) return false;
        int cur = tickingId;
        // Same id already claimed. Report success even if the service has not reached
        // onStartCommand yet.
        if (cur == id) return true;
        if (cur != 0) return false; // ticking for another reminder holds the only slot
        // Claim the id synchronously so two callers cannot both start.
        tickingId = id;
        Context app = ctx.getApplicationContext();
        try {
            ContextCompat.startForegroundService(app,
                    new Intent(app, IntervalTickService.class).putExtra(EXTRA_ID, id));
            return true;
        } catch (Throwable t) {
            // Foreground service start denied — let the alarm path carry this reminder.
            tickingId = 0;
            return false;
        }
    }

    /** Stop only this reminder if it is the one running (id <= 0 stops any). */
    static void stop(Context ctx, int id) {
        if (tickingId == 0) return;
        if (id > 0 && id != tickingId) return;
        // Service state is touched only on the main thread, so the stop is posted there.
        new Handler(Looper.getMainLooper()).post(() -> {
            IntervalTickService s = instance;
            if (s != null && (id <= 0 || id == s.activeId)) {
                s.stopTicker(true);
            } else if (s == null && (id <= 0 || tickingId == id)) {
                tickingId = 0;
            }
        });
    }

    static boolean isTicking(int id) {
        return id > 0 && tickingId == id && instance != null;
    }

    /** Re-aligns a running tick chain to the current time. */
    static void poke() {
        IntervalTickService s = instance;
        if (s == null) return;
        s.resync();
    }

    private void resync() {
        // Re-take the CPU wakelock so the running chain keeps its hold.
        acquireWakeLock();
        Handler th = tickHandler;
        if (th == null || !running) return;
        th.post(() -> {
            th.removeCallbacks(tickRun); // pending self-post is replaced by a fresh schedule
            scheduleNext();
        });
    }

    /** One fallback wake alarm per tick, only for steps of at least {@link #WAKE_MIN_STEP_MS}. */
    private void armWake(long tickAt) {
        if (step < WAKE_MIN_STEP_MS) return;
        long until = tickAt - System.currentTimeMillis();
        // A wake is armed only when the tick is more than 1_800 ms away. A closer tick gets none.
        if (until > WAKE_LEAD_MS + 300L) {
            LansarelReminderScheduler.scheduleWake(getApplicationContext(), activeId, tickAt - WAKE_LEAD_MS);
        }
    }

    /** Bound from the foreground screen; posted on the main thread on every tick of reminder {@code id}. */
    static void setTickListener(int id, Runnable r) {
        tickListenerId = id;
        tickListener = r;
    }

    /** No-op unless `r` is the current listener. */
    static void clearTickListener(Runnable r) {
        if (tickListener == r) {
            tickListener = null;
            tickListenerId = 0;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int id = intent != null ? intent.getIntExtra(EXTRA_ID, 0) : 0;
        LansarelReminderStore.Item item = id > 0 ? LansarelReminderStore.get(this, id) : null;
        // Always go foreground synchronously, before any other decision.
        int targetId = id > 0 ? id : 0;
        int notifId = LansarelReminderReceiver.notifId(targetId);
        try {
            Notification n = foregroundNotification(notifId, item);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Q the foreground type is declared. Media playback matches the alarm sound
                // being played.
                startForeground(notifId, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(notifId, n);
            }
        } catch (Throwable t) {
            // startForeground() refused. start()'s claim is stale: un-claim or every later
            // start is skipped. Must not escape onStartCommand.
            if (tickingId == id) tickingId = 0;
            stopSelf();
            return START_NOT_STICKY;
        }
        instance = this;
        // Already ticking (or in the tail of) this reminder: the running chain is
        // authoritative, so ignore this delivery.
        if (running || tailStartedAt > 0) {
            if (id == activeId) return START_NOT_STICKY;
            // Another reminder's command.
        }
        // The claim must still be this id, and the item must be enabled, not awaiting
        // acknowledgement and still eligible. Otherwise release the claim and leave.
        if (item == null || id != tickingId || !item.enabled || item.awaitingAck || !isPrecise(item)) {
            if (tickingId == id) tickingId = 0;
            explicitStop = true;
            removeAndStop();
            return START_NOT_STICKY;
        }
        begin(item);
        return START_NOT_STICKY;
    }

    private void begin(LansarelReminderStore.Item it) {
        activeId = it.id;
        explicitStop = false;
        firstTickDone = false;
        tailStartedAt = 0;
        acquireWakeLock();
        // Steps shorter than one second are raised to 1_000 ms.
        step = Math.max(1000L, it.intervalMs);
        // -1 means unlimited. Example: 5 repeats with 3 already fired leaves 2.
        remaining = it.customRepeatTimes <= 0 ? -1 : Math.max(0, it.customRepeatTimes - it.fireCount);
        // An exhausted count still fires once, so the chain always ends with a tick.
        if (remaining == 0) remaining = 1; // safety
        long now = System.currentTimeMillis();
        // A stored time at most 500 ms in the past is kept. Older ones are recomputed from now.
        long due = it.nextAtMs >= now - 500 ? it.nextAtMs : LansarelReminderStore.computeNextAt(it, now);
        nextAt = due;
        running = true;
        armWake(due); // always carry a fallback
        // Ticks run on a dedicated urgent-audio thread, apart from main-thread store and UI work.
        HandlerThread t = new HandlerThread("lansarel-interval", Process.THREAD_PRIORITY_URGENT_AUDIO);
        t.start();
        thread = t;
        Handler h = new Handler(t.getLooper());
        tickHandler = h;
        // The handler runs posts in order, so the players are prepared before the first schedule.
        h.post(() -> preparePlayers(it));
        h.post(this::scheduleNext);
    }

    private void scheduleNext() {
        Handler h = tickHandler;
        if (!running || h == null) return;
        // Wakes SPIN_MS early. tickRun waits out the rest, so delivery delay is not added to the
        // edge.
        long wait = nextAt - System.currentTimeMillis() - SPIN_MS;
        h.postDelayed(tickRun, Math.max(0, wait));
    }

    private final Runnable tickRun = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            // Drift-corrected grid: restart exactly on the nominal edge, then re-anchor from it.
            long target = nextAt;
            for (; ; ) {
                long left = target - System.currentTimeMillis();
                if (left <= 0) break;
                // Sleeps 1 ms while more than 2 ms remain, then busy-spins the last couple of
                // milliseconds to start on the edge.
                if (left > 2) SystemClock.sleep(1);
            }
            restartPlayback();
            Runnable l = tickListener;
            // Only the screen bound to this reminder is notified.
            if (l != null && tickListenerId == activeId) main.post(l);
            // An unlimited count (-1) is never decremented, so cont stays true.
            if (remaining > 0) remaining--;
            boolean cont = remaining != 0;
            long nextStep = target + step;
            long now2 = System.currentTimeMillis();
            if (nextStep <= now2) {
                // Task starvation: preserve the edge grid, skip missed slots, never burst.
                long skipped = (now2 - target) / step + 1;
                nextStep = target + skipped * step;
            }
            nextAt = nextStep;
            long firedAt = target;
            long newNext = nextStep;
            boolean hasNext = cont;
            // Values are copied into finals because nextAt may change before the main thread runs
            // this.
            main.post(() -> onTicked(firedAt, newNext, hasNext));
            if (cont) {
                armWake(nextStep);
                scheduleNext();
            } else {
                running = false;
            }
        }
    };

    private void onTicked(long firedAtMs, long nextMs, boolean hasMore) {
        // Once stopped explicitly, a late tick must not write the item back.
        if (explicitStop) return; // do not re-arm after deletion
        Context ctx = getApplicationContext();
        LansarelReminderStore.Item it = LansarelReminderStore.get(ctx, activeId);
        if (it == null || !it.enabled) {
            stopTicker(false);
            return;
        }
        acquireWakeLock(); // extend CPU hold on every tick
        it.lastFiredAtMs = firedAtMs;
        it.fireCount += 1;
        // Series start is recorded only on the first fire of a series.
        if (it.seriesAtMs <= 0L) it.seriesAtMs = firedAtMs;
        it.nagLeft = 0;
        if (hasMore) {
            it.nextAtMs = nextMs;
            it.awaitingAck = false;
            it.enabled = true;
        } else {
            // Finished: wait for acknowledgement instead of scheduling again.
            it.awaitingAck = true;
            it.enabled = false;
        }
        LansarelReminderStore.upsert(ctx, it);
        // History, notification and fired screen happen once per run, not on every tick.
        if (!firstTickDone) {
            firstTickDone = true;
            LansarelReminderStore.addHistory(ctx, it);
            // Notification work off the main thread.
            new Thread(() -> {
                LansarelReminderReceiver.showNotif(ctx, it, false, true);
            }, "lansarel-interval-notif").start();
            LansarelReminderReceiver.launchFiredScreen(ctx, it.id);
        }
        if (!hasMore) {
            // Natural end: let the last sound finish before cleanup.
            tailStartedAt = System.currentTimeMillis();
            main.postDelayed(tailWatch, 1000);
        }
    }

    private final Runnable tailWatch = new Runnable() {
        @Override
        public void run() {
            // Re-checks once a second until every sound source is silent or TAIL_MAX_MS has
            // passed.
            if (isPlaying() && System.currentTimeMillis() - tailStartedAt < TAIL_MAX_MS) {
                main.postDelayed(this, 1000);
                return;
            }
            explicitStop = true; // tail close must not reschedule
            releaseThread();
            if (tickingId == activeId) tickingId = 0;
            // DETACH leaves the last notification in place. The other stop paths remove it.
            stopForeground(STOP_FOREGROUND_DETACH);
            stopSelf();
        }
    };

    /**
     * reschedule=true hands the reminder back to the alarm path. onTicked passes false because the
     * item is gone or disabled.
     */
    private void stopTicker(boolean reschedule) {
        explicitStop = true;
        running = false;
        main.removeCallbacks(tailWatch);
        releaseThread();
        int id = activeId;
        if (tickingId == id) tickingId = 0;
        if (reschedule) rescheduleIfEnabled(id);
        removeAndStop();
    }

    /** Hand a still-enabled reminder back to the normal scheduler path. */
    private void rescheduleIfEnabled(int id) {
        if (id <= 0) return;
        Context ctx = getApplicationContext();
        LansarelReminderStore.Item it = LansarelReminderStore.get(ctx, id);
        if (it == null || !it.enabled || it.awaitingAck) return;
        long next = LansarelReminderStore.computeNextAt(it, System.currentTimeMillis());
        // A non-positive next time is not scheduled, and the item is left unchanged.
        if (next <= 0) return;
        it.nextAtMs = next;
        LansarelReminderStore.upsert(ctx, it);
        LansarelReminderScheduler.schedule(ctx, it);
    }

    private void removeAndStop() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    // ---- Audio ----

    private void preparePlayers(LansarelReminderStore.Item it) {
        Context ctx = getApplicationContext();
        LansarelReminderReceiver.applyAlarmVolume(ctx, it);
        Uri uri = LansarelReminderReceiver.alarmSoundUri(ctx, it);
        if (uri == null) return;
        boolean beep = "beep3".equals(it.soundKind);
        // Volume is clamped to 0..1, so 150 percent plays at 1.0. beep3 always plays at full
        // volume.
        float vol = beep ? 1f : Math.max(0f, Math.min(1f, it.volumePercent / 100f));
        for (int i = 0; i < players.length; i++) players[i] = newPlayer(ctx, uri, vol);
        playerIdx = 0;
        // Ringtone is the fallback only when the first player failed. On releases before P it
        // keeps its default attributes and volume.
        if (players[0] == null) {
            try {
                Ringtone rt = RingtoneManager.getRingtone(ctx, uri);
                if (rt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    rt.setAudioAttributes(alarmAttrs());
                    rt.setLooping(false);
                    rt.setVolume(vol);
                }
                ringtone = rt;
            } catch (Exception ignored) {
            }
        }
    }

    private static MediaPlayer newPlayer(Context ctx, Uri uri, float vol) {
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(alarmAttrs());
            mp.setDataSource(ctx, uri);
            mp.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
            mp.setLooping(false);
            mp.setVolume(vol, vol);
            mp.prepare();
            return mp;
        } catch (Exception e) {
            try {
                mp.release();
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    private static AudioAttributes alarmAttrs() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    /** Retrigger the sound source now (the drift-corrected edge is already here). */
    private void restartPlayback() {
        MediaPlayer cur = players[playerIdx];
        MediaPlayer other = players[1 - playerIdx];
        // Two players alternate. Start the prepared one, then rewind the other so it is ready for
        // the next tick without a fresh prepare.
        if (cur != null && other != null) {
            // Pause (never stop) the other before start.
            try {
                if (other.isPlaying()) other.pause();
            } catch (Exception ignored) {
            }
            try {
                cur.start();
            } catch (Exception ignored) {
            }
            try {
                other.seekTo(0);
            } catch (Exception ignored) {
            }
            // Swap roles. The player just started becomes the one to pause and rewind on the next
            // tick.
            playerIdx = 1 - playerIdx;
            return;
        }
        // Only one player prepared. It must be paused and rewound before restarting, which adds a
        // little latency.
        MediaPlayer only = cur != null ? cur : other;
        if (only != null) {
            try {
                if (only.isPlaying()) only.pause();
                only.seekTo(0);
                only.start();
            } catch (Exception ignored) {
            }
            return;
        }
        if (ringtone != null) {
            try {
                ringtone.stop();
                ringtone.play();
            } catch (Exception ignored) {
            }
        }
    }

    private boolean isPlaying() {
        for (MediaPlayer mp : players) {
            if (mp != null) {
                try {
                    if (mp.isPlaying()) return true;
                } catch (Exception ignored) {
                }
            }
        }
        if (ringtone != null) {
            try {
                return ringtone.isPlaying();
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /** Quit the tick thread and free players on it. */
    private void releaseThread() {
        running = false;
        Handler h = tickHandler;
        HandlerThread t = thread;
        tickHandler = null;
        thread = null;
        if (h != null && t != null) {
            // Pending ticks are dropped first. Players are released on the tick thread itself, so
            // no tick can use a released player.
            h.removeCallbacksAndMessages(null);
            h.post(() -> {
                releasePlayers();
                t.quitSafely();
            });
        } else {
            releasePlayers();
        }
    }

    private void releasePlayers() {
        for (int i = 0; i < players.length; i++) {
            MediaPlayer mp = players[i];
            players[i] = null;
            if (mp != null) {
                try {
                    mp.stop();
                } catch (Exception ignored) {
                }
                try {
                    mp.release();
                } catch (Exception ignored) {
                }
            }
        }
        Ringtone rt = ringtone;
        ringtone = null;
        if (rt != null) {
            try {
                rt.stop();
            } catch (Exception ignored) {
            }
        }
    }

    // ---- Notification ----

    private Notification foregroundNotification(int notifId, LansarelReminderStore.Item item) {
        // Reuse the live notification when present (marked alert-once).
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            try {
                // Reuses the live notification for this id. Alert-once keeps re-posting it through
                // startForeground from sounding again.
                for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                    if (sbn.getId() == notifId) {
                        Notification n = sbn.getNotification();
                        n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                        return n;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        LansarelReminderReceiver.ensureChannel(this);
        String title = item != null && !TextUtils.isEmpty(item.title) ? item.title : getString(R.string.remind_notif_title);
        return new NotificationCompat.Builder(this, "lansarel_remind_alarm_v2")
                .setSmallIcon(R.drawable.ic_stat_lansarel)
                .setContentTitle(title)
                .setContentText(getString(R.string.remind_repeat_custom))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setSilent(true)
                .build();
    }

    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm == null) return;
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lansarel:interval");
                // Not reference-counted, so each acquire just resets the timeout and one release
                // frees it.
                wakeLock.setReferenceCounted(false);
            }
            // Timeout is one step plus the extra hold. Example: a 60_000 ms step holds for 660_000
            // ms, renewed on each tick and on resync.
            wakeLock.acquire(step + WAKE_HOLD_MS);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        main.removeCallbacks(tailWatch);
        // Destruction without an explicit stop hands a still-enabled reminder back to the
        // scheduler.
        boolean wasCrashed = !explicitStop && activeId > 0;
        releaseThread();
        if (tickingId == activeId) tickingId = 0;
        if (wasCrashed) rescheduleIfEnabled(activeId);
        if (instance == this) instance = null;
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Runs a Radio Nanny duty session as a foreground service that polls the room on its own
 * background thread and acts on the results on the main thread. Each start, or request for an
 * immediate poll, goes through onStartCommand. It restores the duty from preferences, promotes the
 * service to the foreground and restarts pollRunnable. Each run calls doPollOnce, which fetches
 * the room state and posts applyPollResult and a notification refresh to the main handler.
 * applyPollResult keeps the timestamps of the last alert and voice clips, so only newer clips
 * reach RadioNannyAlertPlaybackService. The service stops itself when the session is no longer
 * live or the server reports the duty ended.
 */
package com.lansarel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * Foreground service that keeps a Radio Nanny duty session running in the background.
 *
 * It polls the room while the UI is hidden and hands new voice clips and alerts to
 * {@link RadioNannyAlertPlaybackService}. When {@link RadioNannySession#isLive()} is false
 * or the duty has ended, the service stops itself via {@link #stopSelf()}.
 */
public final class RadioNannyBeaconService extends Service {

    private static final String CHAN = "lansarel_rn_beacon";
    private static final int NOTIF_ID = 7120;
    public static final String ACTION_IMMEDIATE_POLL = "com.lansarel.app.RN_IMMEDIATE_POLL";

    /**
     * Delay between polls while the screen is on; nextPollDelay switches to the shorter screen-off
     * delay when the device is not interactive.
     */
    private static final long POLL_MS = 8_000L;
    private static final long POLL_MS_SCREEN_OFF = 3_500L;
    /**
     * Two minutes (120,000 ms). On the first result after a start, an alert or voice clip plays
     * only if its timestamp falls inside this window, so old clips are not replayed.
     */
    private static final long RECENT_MS = 60_000L * 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread pollThread;
    private Handler pollHandler;
    /**
     * Set and cleared on the poll thread around a fetch; doPollOnce returns without work while it
     * is set.
     */
    private volatile boolean pollInFlight;
    /** Set in onDestroy; results posted by a poll that was still running are then dropped. */
    private boolean destroyed;
    /**
     * lastPollAt and lastJoinAt throttle requests on the poll thread. The lastBg* values live on
     * the main thread and stay zero until the first result seeds them as a baseline; after that, a
     * clip plays only when the server timestamp is greater.
     */
    private long lastPollAt;
    private long lastJoinAt;
    private long lastBgAlertAt;
    private long lastBgNannyVoiceAt;
    private long lastBgBeaconVoiceAt;
    private long sessionStartedAt;
    private PowerManager.WakeLock wakeLock;

    /**
     * Runs on the poll thread: check the session, poll once, then reschedule. onStartCommand
     * removes any pending copy before posting, which keeps a single chain of runs.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!RadioNannySession.isLive()) {
                // stopSelf is posted to the main thread instead of being called here, and nothing
                // is rescheduled, so the chain ends.
                mainHandler.post(() -> stopSelf());
                return;
            }
            doPollOnce();
            // Read into a local because onDestroy nulls pollHandler; once it is null the chain is
            // not continued.
            final Handler h = pollHandler;
            if (h != null) {
                h.postDelayed(this, nextPollDelay());
            }
        }
    };

    public static void start(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        ensureChannel(app);
        ContextCompat.startForegroundService(app, new Intent(app, RadioNannyBeaconService.class));
    }

    public static void stop(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        app.stopService(new Intent(app, RadioNannyBeaconService.class));
    }

    /**
     * Uses startForegroundService whether or not the service is running; onStartCommand sees the
     * action and queues an extra doPollOnce before restarting the regular schedule.
     */
    public static void requestImmediatePoll(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        ContextCompat.startForegroundService(app, new Intent(app, RadioNannyBeaconService.class)
                .setAction(ACTION_IMMEDIATE_POLL));
    }

    private static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CHAN,
                ctx.getString(R.string.radio_nanny_beacon_notif_channel),
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription(ctx.getString(R.string.radio_nanny_beacon_notif_channel_desc));
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    /**
     * Skips if a poll is in progress or the last one started under 1.5 s ago. For example, after
     * an immediate-poll request, the pollRunnable posted right behind it arrives within
     * milliseconds and is skipped here. Without a token or room id it returns before the
     * notification refresh.
     */
    private void doPollOnce() {
        if (pollInFlight) return;
        final long now = System.currentTimeMillis();
        if (now - lastPollAt < 1_500) return;
        lastPollAt = now;

        final Context ctx = getApplicationContext();
        final String token = SessionPrefs.getToken(ctx);
        final String roomId = RadioNannySession.roomId;
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(roomId)) return;

        pollInFlight = true;
        try {
            // An observer re-sends the join at most once per 60 s; a failure is ignored so the
            // state fetch still runs.
            if (RadioNannySession.observerActive && now - lastJoinAt > 60_000L) {
                lastJoinAt = now;
                try {
                    LansarelApi.postRadioNannyJoin(ctx, token, roomId);
                } catch (Exception ignored) {
                }
            }
            // The network fetch runs on the poll thread. The result goes to the main thread, where
            // the destroyed check drops it if onDestroy ran in the meantime.
            final LansarelApi.RadioNannyRoom room = LansarelApi.fetchRadioNannyState(ctx, token, roomId);
            mainHandler.post(() -> {
                if (!destroyed) applyPollResult(ctx, room);
            });
        } catch (Exception ignored) {
        } finally {
            // Cleared in finally so a failed fetch does not block every later poll.
            pollInFlight = false;
        }
        // Refreshes the uptime text after every attempt that got past the token check, whether the
        // fetch succeeded or not.
        mainHandler.post(() -> {
            if (!destroyed) updateNotification();
        });
    }

    /**
     * A null room changes nothing. dutyActive false or status "ended" clears the session and both
     * stored links, then stops the service.
     */
    private void applyPollResult(Context ctx, LansarelApi.RadioNannyRoom room) {
        if (room == null) return;
        if (!room.dutyActive || "ended".equals(room.status)) {
            RadioNannySession.clear();
            RadioNannyPrefs.clearBeaconLink(ctx);
            RadioNannyPrefs.clearObserverLink(ctx);
            stopSelf();
            return;
        }
        RadioNannySession.setConnectedObservers(room.connectedObservers);
        if (RadioNannySession.observerActive) {
            final boolean needsAck = room.needsMyAck;
            final String previewUrl = room.lastAlertPreviewMediaUrl;
            final String fullUrl = room.lastAlertMediaUrl;
            final boolean hasAlertMedia = !TextUtils.isEmpty(previewUrl) || !TextUtils.isEmpty(fullUrl);
            // First result after a start: record the current alert time as the baseline, at least
            // 1 so this branch is not taken again when the room has no alert. Playback happens
            // only for an alert still awaiting acknowledgement that is under two minutes old.
            // Example: lastAlertAt 0 gives baseline 1 and nothing plays.
            if (lastBgAlertAt <= 0) {
                lastBgAlertAt = Math.max(room.lastAlertAt, 1L);
                if (needsAck) {
                    RadioNannySession.setAlarmNeedsAck(true);
                    if (hasAlertMedia && isRecent(room.lastAlertAt)) {
                        RadioNannyAlertPlaybackService.playAlert(ctx, previewUrl, fullUrl, null,
                                null, RadioNannySession.roomId);
                    }
                }
            } else {
                // Copies the server's needsMyAck into the session; when both are already true it
                // is set true again.
                if (needsAck != RadioNannySession.alarmNeedsAck) {
                    RadioNannySession.setAlarmNeedsAck(needsAck);
                } else if (needsAck) {
                    RadioNannySession.setAlarmNeedsAck(true);
                }
                // A newer alert with media or a pending ack raises the baseline, marks the alarm
                // as needing ack and plays any media. Example: baseline 1000 and lastAlertAt 1500
                // with a preview URL plays once; the next poll, still at 1500, no longer passes.
                if (room.lastAlertAt > lastBgAlertAt && (hasAlertMedia || needsAck)) {
                    lastBgAlertAt = Math.max(lastBgAlertAt, room.lastAlertAt);
                    RadioNannySession.setAlarmNeedsAck(true);
                    if (hasAlertMedia) {
                        RadioNannyAlertPlaybackService.playAlert(ctx, previewUrl, fullUrl, null,
                                null, RadioNannySession.roomId);
                    }
                } else if (needsAck && !RadioNannySession.uiForeground) {
                    RadioNannySession.setAlarmNeedsAck(true);
                }
            }
            // Beacon voice clips follow the same baseline rule as alerts: the first result plays
            // only a recent clip, and later results play only a strictly newer one. These pass
            // true to playVoice, while nanny clips below pass false.
            if (!TextUtils.isEmpty(room.lastBeaconVoiceMediaUrl)) {
                if (lastBgBeaconVoiceAt <= 0) {
                    lastBgBeaconVoiceAt = Math.max(room.lastBeaconVoiceAt, 1L);
                    if (isRecent(room.lastBeaconVoiceAt)) {
                        RadioNannyAlertPlaybackService.playVoice(ctx, room.lastBeaconVoiceMediaUrl, true,
                                null, null, RadioNannySession.roomId);
                    }
                } else if (room.lastBeaconVoiceAt > lastBgBeaconVoiceAt) {
                    lastBgBeaconVoiceAt = room.lastBeaconVoiceAt;
                    RadioNannyAlertPlaybackService.playVoice(ctx, room.lastBeaconVoiceMediaUrl, true,
                            null, null, RadioNannySession.roomId);
                }
            }
        } else if (RadioNannySession.beaconActive && !TextUtils.isEmpty(room.lastNannyVoiceMediaUrl)) {
            if (lastBgNannyVoiceAt <= 0) {
                lastBgNannyVoiceAt = Math.max(room.lastNannyVoiceAt, 1L);
                if (isRecent(room.lastNannyVoiceAt)) {
                    RadioNannyAlertPlaybackService.playVoice(ctx, room.lastNannyVoiceMediaUrl, false,
                            null, null, RadioNannySession.roomId);
                }
            } else if (room.lastNannyVoiceAt > lastBgNannyVoiceAt) {
                lastBgNannyVoiceAt = room.lastNannyVoiceAt;
                RadioNannyAlertPlaybackService.playVoice(ctx, room.lastNannyVoiceMediaUrl, false,
                        null, null, RadioNannySession.roomId);
            }
        }
    }

    private static boolean isRecent(long ts) {
        // Zero or negative timestamps mean no clip and are never recent.
        if (ts <= 0) return false;
        return System.currentTimeMillis() - ts < RECENT_MS;
    }

    private long nextPollDelay() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isInteractive()) {
                return POLL_MS_SCREEN_OFF;
            }
        } catch (Exception ignored) {
        }
        return POLL_MS;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance, so the poll thread outlives individual start commands
        // until onDestroy quits it.
        ensureChannel(this);
        acquireWakeLock();
        pollThread = new HandlerThread("rn-beacon-poll");
        pollThread.start();
        pollHandler = new Handler(pollThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, including a sticky restart with a null intent, before anything
        // reads RadioNannySession. Uptime counts from the session's stored start time if it has
        // one, otherwise from now.
        RadioNannySession.restoreDutyFromPrefs(this);
        sessionStartedAt = RadioNannySession.sessionStartedAt > 0
                ? RadioNannySession.sessionStartedAt
                : System.currentTimeMillis();

        // Repeated starts call this again; acquireWakeLock returns early while the lock is still
        // held.
        acquireWakeLock();
        if (RadioNannySession.beaconActive) {
            // Make sure the beacon engine is running while the beacon role is active.
            RadioNannyBeaconEngine.get().start(this);
        }

        Notification n = buildNotification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q only the data-sync type is used. From R, media playback is added, plus the
                // microphone type when this device is the beacon.
                int fgsType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && RadioNannySession.beaconActive) {
                    // The beacon also needs the microphone type.
                    fgsType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                }
                startForeground(NOTIF_ID, n, fgsType);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) {
            try {
                // If the typed call throws, the untyped form is tried once; a second failure is
                // swallowed.
                startForeground(NOTIF_ID, n);
            } catch (Exception ignored) {
            }
        }

        final Handler h = pollHandler;
        if (h != null) {
            // An immediate-poll request queues one extra doPollOnce. The regular chain then
            // restarts from now, dropping any pending delayed run.
            if (intent != null && ACTION_IMMEDIATE_POLL.equals(intent.getAction())) {
                h.post(this::doPollOnce);
            }
            h.removeCallbacks(pollRunnable);
            h.post(pollRunnable);
        }
        // START_STICKY lets the system recreate the service after it is killed, calling
        // onStartCommand with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, RadioNannyActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final String roomId = RadioNannySession.roomId;
        if (!TextUtils.isEmpty(roomId)) {
            open.putExtra("radio_nanny_room_id", roomId);
        }
        open.putExtra("radio_nanny_skip_auto_listen", true);
        // Request code 0 with FLAG_UPDATE_CURRENT means each rebuild updates the extras of the
        // same PendingIntent.
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, flags);
        final String uptime = formatUptime(System.currentTimeMillis() - sessionStartedAt);
        final String role = RadioNannySession.beaconActive
                ? getString(R.string.radio_nanny_role_beacon)
                : getString(R.string.radio_nanny_role_observer);
        return new NotificationCompat.Builder(this, CHAN)
                .setSmallIcon(R.drawable.ic_lansarel_launcher)
                .setContentTitle(getString(R.string.radio_nanny_beacon_notif_title))
                .setContentText(role + " · " + getString(R.string.radio_nanny_uptime_fmt, uptime))
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /**
     * Called on the main thread after each poll; notifying with the same id replaces the ongoing
     * notification, and setOnlyAlertOnce keeps updates from alerting again.
     */
    private void updateNotification() {
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.notify(NOTIF_ID, buildNotification());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Splits whole seconds into h:mm:ss, or mm:ss under an hour. Example: 3,725,000 ms is 3725 s,
     * so h=1, m=2, s=5 and the result is "1:02:05". 65,000 ms gives "01:05", and negative input
     * gives "00:00".
     */
    static String formatUptime(long elapsedMs) {
        final long totalSec = Math.max(0, elapsedMs / 1000);
        final long h = totalSec / 3600;
        final long m = (totalSec % 3600) / 60;
        final long s = totalSec % 60;
        if (h > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", m, s);
    }

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            if (wakeLock != null && wakeLock.isHeld()) return;
            // PARTIAL_WAKE_LOCK keeps the polling + audio flowing when the device is locked.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lansarel:rn_beacon_fgs");
            // Not reference-counted, so one release frees it; the lock times out after eight hours
            // if it is never released.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(8L * 60L * 60L * 1000L);
        } catch (Exception ignored) {
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {
        }
        wakeLock = null;
    }

    @Override
    public void onDestroy() {
        // Set first so that results a running poll has already queued on the main thread are
        // ignored. quitSafely lets a poll that is in progress finish before the thread exits.
        destroyed = true;
        final Handler h = pollHandler;
        if (h != null) h.removeCallbacks(pollRunnable);
        final HandlerThread t = pollThread;
        if (t != null) {
            t.quitSafely();
            pollThread = null;
            pollHandler = null;
        }
        releaseWakeLock();
        super.onDestroy();
    }
}

/*
 * Handles an incoming walkie call delivered by push. It forces the listen service into boost mode,
 * stores the room in the "lansarel_walkie" preferences and starts listening. It then wakes the
 * screen, posts a full-screen call notification, opens the walkie screen and can ring for a fixed
 * time. Ringing keeps static state on a main-thread handler: a flag, a generation counter, a tone
 * generator repeated by a self-reposting runnable, and the default phone ringtone. playClip reuses
 * the stored room to queue a received voice clip, and clearCallUi stops the ringing and removes
 * the call notification.
 */
package com.lansarel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

/** Appel walkie reçu par push : boost, sonnerie et notification plein écran. */
final class WalkieBoostHelper {

    private WalkieBoostHelper() {}

    /**
     * Created lazily by the first tick and released and nulled when ringing stops.
     */
    private static ToneGenerator ringTone;
    private static Ringtone phoneRing;
    /**
     * True while ringTick should keep reposting itself; only setRing changes it.
     */
    private static boolean ringing;
    /**
     * Incremented on every request to ring, so a delayed stop from ringFor can tell whether a
     * newer request came after it.
     */
    private static int ringGen;
    /**
     * Main-looper handler, so the tick loop and the delayed stop both run on the main thread.
     */
    private static final Handler RING = new Handler(Looper.getMainLooper());
    private static final String CHAN_CALL = "lansarel_walkie_call";

    /**
     * Used as both the notification id and the PendingIntent request code, so clearCallUi cancels
     * the same notification that notifyBoost posts.
     */
    private static final int NOTIF_ID = 8831;

    /**
     * Every 900 ms it plays a 650 ms tone on the alarm stream at volume 100, which leaves a 250 ms
     * gap; it stops reposting once ringing is false.
     */
    private static final Runnable ringTick = new Runnable() {
        @Override
        public void run() {
            if (!ringing) return;
            try {
                if (ringTone == null) {
                    ringTone = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                }
                // Tone failures are swallowed so the loop still reschedules below.
                ringTone.startTone(93, 650);
            } catch (Exception ignored) {}
            RING.postDelayed(this, 900);
        }
    };

    /** Appel walkie par push : boost auto, ouvre l'écran et sonne si demandé. */
    static void applyFromPush(Context ctx, String roomId, boolean remoteBoost, String audioUrl) {
        // A null context or an empty room id does nothing at all.
        if (ctx == null || TextUtils.isEmpty(roomId)) return;
        Context app = ctx.getApplicationContext();
        // Trimmed before it is saved and passed on, so " abc " is stored and joined as "abc".
        roomId = roomId.trim();

        // On force le boost pour recevoir/écouter immédiatement dans le bon salon.
        WalkieListenService.setSoundEverywhere(app, true);
        WalkieListenService.setBoostForced(app, true);

        SharedPreferences sp = app.getSharedPreferences("lansarel_walkie", Context.MODE_PRIVATE);
        // Saved so that a later playClip, which takes no room argument, listens in this room.
        sp.edit().putString("room", roomId).apply();

        String token = SessionPrefs.getToken(app);
        // Listening starts at once with the stored token, before the server join below; the
        // background thread starts it again after a successful join.
        WalkieListenService.start(app, token, roomId);

        // Réveille l'écran, notification plein écran, sonnerie 20 s si demandée.
        wakeScreen(app);
        // The same intent is wrapped in the notification's PendingIntent and also started
        // directly, so either path opens the walkie screen.
        Intent ui = openWalkieIntent(app, roomId);
        notifyBoost(app, ui);
        try { app.startActivity(ui); } catch (Exception ignored) {}
        // Rings for 20 seconds, unless a newer ring request or clearCallUi changes the ringing
        // state first.
        if (remoteBoost) ringFor(app, 20000);

        if (!TextUtils.isEmpty(audioUrl)) {
            playClip(app, audioUrl);
        }

        // Without a token the room join is skipped; the network call runs on its own thread, off
        // the caller's thread.
        if (!TextUtils.isEmpty(token)) {
            final String rid = roomId;
            new Thread(() -> {
                try {
                    LansarelApi.joinWalkieRoom(app, token, rid);
                    WalkieListenService.start(app, token, rid);
                } catch (Exception e) {
                    String m = e.getMessage();
                    // Only these two exception messages stop listening; any other failure leaves
                    // the service running.
                    if ("kicked".equals(m) || "not_member".equals(m)) {
                        WalkieListenService.stop(app);
                    }
                }
            }, "walkie-boost-join").start();
        }
    }

    /** Lit un vocal reçu par push direct, même si le talkie n'était pas ouvert. */
    static void playClip(Context ctx, String audioUrl) {
        if (ctx == null || TextUtils.isEmpty(audioUrl)) return;
        Context app = ctx.getApplicationContext();
        // Unlike applyFromPush, this path neither rings nor posts a notification; it only raises
        // volume and routes audio to the speaker before queueing.
        WalkieListenService.setBoostForced(app, true);
        WalkieListenService.setSoundEverywhere(app, true);
        loudSpeaker(app);
        SharedPreferences sp = app.getSharedPreferences("lansarel_walkie", Context.MODE_PRIVATE);
        // Falls back to an empty room if no push call has stored one yet.
        String room = sp.getString("room", "");
        String token = SessionPrefs.getToken(app);
        WalkieListenService.start(app, token, room);
        // The URL is trimmed before it is queued.
        WalkieListenService.enqueueClip(app, audioUrl.trim());
        try { app.startActivity(openWalkieIntent(app, room)); } catch (Exception ignored) {}
    }

    /** Coupe sonnerie / notif du push appel walkie. */
    static void clearCallUi(Context ctx) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        // Stops both the tone loop and the phone ringtone before the notification is cancelled.
        setRing(app, false);
        try {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
        } catch (Exception ignored) {}
    }

    /**
     * Each on call bumps ringGen and reapplies the loudspeaker settings even when already ringing,
     * and restarts the ringtone if it has ended; an off call while already off does nothing.
     */
    static void setRing(Context ctx, boolean on) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        if (on) { ringGen++; loudSpeaker(app); }
        if (on == ringing) {
            if (on) startPhoneRingtone(app);
            return;
        }
        ringing = on;
        // Removed first, so switching on never leaves two tick chains posted.
        RING.removeCallbacks(ringTick);
        if (on) {
            startPhoneRingtone(app);
            RING.post(ringTick);
        } else {
            stopPhoneRingtone();
            try {
                // Released so that the next ring builds a fresh generator.
                if (ringTone != null) { ringTone.stopTone(); ringTone.release(); }
            } catch (Exception ignored) {}
            ringTone = null;
        }
    }

    /**
     * Rings for ms milliseconds. The generation captured after setRing lets a later ring request
     * cancel this stop. For example, ringFor at generation 3 is followed by another ringFor at
     * generation 4. When the first timer fires, 3 != 4, so ringing continues until the second
     * timer expires.
     */
    static void ringFor(Context ctx, long ms) {
        if (ctx == null) return;
        setRing(ctx, true);
        final int gen = ringGen;
        final Context a = ctx;
        RING.postDelayed(() -> {
            if (gen == ringGen) setRing(a, false);
        }, ms);
    }

    /** Sonnerie téléphone par défaut, en boucle quand c'est possible. */
    private static void startPhoneRingtone(Context ctx) {
        try {
            // If the ringtone is already playing it is left alone, so repeated setRing(true) calls
            // do not restart it.
            if (phoneRing != null && phoneRing.isPlaying()) return;
            stopPhoneRingtone();
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            phoneRing = RingtoneManager.getRingtone(ctx, uri);
            if (phoneRing == null) return;
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            phoneRing.setAudioAttributes(attrs);
            // Looping is only set on API 28 and above; below that the ringtone plays once while
            // the tone loop goes on.
            if (Build.VERSION.SDK_INT >= 28) {
                phoneRing.setLooping(true);
            }
            phoneRing.play();
        } catch (Exception ignored) {}
    }

    /**
     * Nulls the ringtone even if stop throws, so the next start creates a new one.
     */
    private static void stopPhoneRingtone() {
        try {
            if (phoneRing != null) phoneRing.stop();
        } catch (Exception ignored) {}
        phoneRing = null;
    }

    /** Haut-parleur téléphone (pas la petite oreille). */
    private static void loudSpeaker(Context ctx) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // Communication mode with speakerphone on sends audio to the loud speaker. The alarm,
            // music, ring and notification streams are then set to their maximum without showing
            // any volume UI.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.setSpeakerphoneOn(true);
            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            am.setStreamVolume(AudioManager.STREAM_ALARM,
                    am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            am.setStreamVolume(AudioManager.STREAM_MUSIC,
                    am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            am.setStreamVolume(AudioManager.STREAM_RING,
                    am.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                    am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
        } catch (Exception ignored) {}
    }

    private static Intent openWalkieIntent(Context ctx, String roomId) {
        // A null room becomes an empty extra. The flags allow a start from a non-activity context
        // and bring an existing walkie screen forward instead of stacking a new one.
        return new Intent(ctx, WalkieTalkieActivity.class)
                .putExtra("walkie_room_id", roomId == null ? "" : roomId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** Notification ongoing + plein écran pour ouvrir le talkie. */
    private static void notifyBoost(Context ctx, Intent ui) {
        try {
            // On API 26 and above the channel must exist before notify, or the notification is not
            // shown.
            LansarelForegroundService.ensureNotificationChannels(ctx);
            ensureCallChannel(ctx);
            PendingIntent pi = PendingIntent.getActivity(ctx, NOTIF_ID, ui,
                    LansarelUi.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
            Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // The same PendingIntent serves as content and full-screen intent, so the system can
            // launch the walkie screen over the lock screen where that is allowed.
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHAN_CALL)
                    .setSmallIcon(R.drawable.ic_lansarel_launcher)
                    .setContentTitle(ctx.getString(R.string.walkie_boost_notif))
                    .setContentText(ctx.getString(R.string.walkie_boost_notif_body))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .setFullScreenIntent(pi, true)
                    .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
            // The builder sound only matters below API 26; on newer devices the channel sound set
            // in ensureCallChannel applies.
            if (tone != null) b.setSound(tone);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, b.build());
        } catch (Exception ignored) {}
    }

    /**
     * Recreating a channel with an existing id only updates its name and description, so the
     * vibration, sound and Do Not Disturb settings here take effect only the first time.
     */
    private static void ensureCallChannel(Context ctx) {
        // Notification channels do not exist below API 26.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CHAN_CALL,
                ctx.getString(R.string.walkie_boost_notif),
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(ctx.getString(R.string.walkie_boost_notif_body));
        ch.enableVibration(true);
        // Starts at once, vibrates 400 ms, pauses 200 ms, then vibrates 400 ms.
        ch.setVibrationPattern(new long[]{0, 400, 200, 400});
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setBypassDnd(true);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), attrs);
        nm.createNotificationChannel(ch);
    }

    /** Réveille l'écran le temps de lancer l'UI. */
    private static void wakeScreen(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            // FULL_WAKE_LOCK is deprecated, hence the suppression. ACQUIRE_CAUSES_WAKEUP turns the
            // screen on, and ON_AFTER_RELEASE keeps it on briefly after release.
            @SuppressWarnings("deprecation")
            int flags = PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE;
            PowerManager.WakeLock wl = pm.newWakeLock(flags, "lansarel:walkie_boost");
            // A timed acquire: the lock is released automatically after 60 seconds, since no
            // reference to it is kept.
            wl.acquire(60000);
        } catch (Exception ignored) {}
    }
}

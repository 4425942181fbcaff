package com.lansarel.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayDeque;

/**
 * Plays Radio Nanny clips (voice, alert preview then full clip) one after another on the alarm
 * stream, so they are heard with the screen locked. A new request replaces what is playing. When
 * the queue runs dry RadioNannyAlertPlaybackService is told the player is idle.
 */
final class RadioNannyAlertAudioPlayer {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long BEEP_MS = 250L;

    /** Touched on the main thread only. */
    private static final ArrayDeque<String> queue = new ArrayDeque<>();
    private static MediaPlayer player;
    /** Counts requests, so a beep delay of a replaced request starts nothing. */
    private static int generation;
    private static volatile boolean busy;

    private RadioNannyAlertAudioPlayer() {}

    static boolean isBusy() {
        return busy;
    }

    /** One clip; withBeep sounds a short beep before it. */
    static void play(Context ctx, String url, boolean withBeep) {
        if (ctx == null || TextUtils.isEmpty(url)) return;
        Context app = ctx.getApplicationContext();
        String abs = LansarelApi.absoluteUrl(app, url);
        onMain(() -> startQueue(app, withBeep, abs));
    }

    /** The preview, then the full clip; one that is empty or equal to the preview is skipped. */
    static void playAlertSequence(Context ctx, String previewUrl, String fullUrl) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        String p = TextUtils.isEmpty(previewUrl) ? "" : LansarelApi.absoluteUrl(app, previewUrl);
        String f = TextUtils.isEmpty(fullUrl) ? "" : LansarelApi.absoluteUrl(app, fullUrl);
        if (p.isEmpty() && f.isEmpty()) return;
        onMain(() -> {
            if (p.equals(f) || f.isEmpty()) {
                startQueue(app, false, p);
            } else if (p.isEmpty()) {
                startQueue(app, false, f);
            } else {
                startQueue(app, false, p, f);
            }
        });
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }

    private static void startQueue(Context app, boolean withBeep, String... urls) {
        stopCurrent();
        queue.clear();
        for (String u : urls) queue.add(u);
        busy = true;
        int gen = ++generation;
        if (withBeep) {
            beep();
            MAIN.postDelayed(() -> {
                if (gen == generation) playNext(app);
            }, BEEP_MS);
        } else {
            playNext(app);
        }
    }

    private static void playNext(Context app) {
        String url = queue.poll();
        if (url == null) {
            busy = false;
            RadioNannyAlertPlaybackService.onPlayerIdle();
            return;
        }
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            mp.setDataSource(url);
            mp.setOnPreparedListener(MediaPlayer::start);
            // A clip that ends or fails hands over to the next one.
            mp.setOnCompletionListener(done -> finish(app, done));
            mp.setOnErrorListener((bad, what, extra) -> {
                finish(app, bad);
                return true;
            });
            mp.prepareAsync();
        } catch (Exception e) {
            finish(app, mp);
        }
    }

    private static void finish(Context app, MediaPlayer mp) {
        try {
            mp.release();
        } catch (Exception ignored) {
        }
        // A player replaced by a newer request must not advance the newer queue.
        if (player != mp) return;
        player = null;
        playNext(app);
    }

    private static void stopCurrent() {
        MediaPlayer mp = player;
        player = null;
        if (mp == null) return;
        try {
            mp.release();
        } catch (Exception ignored) {
        }
    }

    private static void beep() {
        try {
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, 90);
            tg.startTone(ToneGenerator.TONE_PROP_BEEP, (int) BEEP_MS - 50);
            MAIN.postDelayed(tg::release, BEEP_MS + 200);
        } catch (Exception ignored) {
        }
    }
}

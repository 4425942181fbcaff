/*
 * Listens to the microphone on a single background thread and turns loud stretches into WAV clips
 * that are uploaded as alerts. Each buffer of 16 kHz mono 16-bit PCM becomes a level from 0 to 100
 * that is compared with a threshold the server returns. After 500 ms of sound at or above it a
 * clip opens in the cache; 3 seconds of quiet or a 3-minute cap closes it. Level posts run on the
 * io executor, and alert start, preview and full uploads run in order on alertIo. Recording state
 * is changed on the monitor thread, and alertIo tasks compare recordStartedAt with their own start
 * time before storing an alert id, so a reply about an older clip is not applied to a newer one.
 */
package com.lansarel.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Ljudnivå och larmklipp (WAV) till server. */
final class RadioNannyBeaconEngine {

    /**
     * Created eagerly, so start, stop and the listener all act on the same instance.
     */
    private static final RadioNannyBeaconEngine INSTANCE = new RadioNannyBeaconEngine();

    /**
     * The sample rate is also written into the WAV header and sets the bytes per second: 16000
     * samples × 2 bytes = 32000.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final long LOUD_START_MS = 500;
    private static final long QUIET_STOP_MS = 3000;
    private static final long PREVIEW_MS = 15000;
    private static final long MAX_RECORD_MS = 3 * 60 * 1000;

    /**
     * Called on the monitor thread once per buffer read.
     */
    interface LevelListener {
        void onLevel(int level, int threshold, boolean aboveThreshold);
    }

    static RadioNannyBeaconEngine get() {
        return INSTANCE;
    }

    /**
     * getAndSet in start makes sure only one monitor thread is launched while this is true.
     */
    private final AtomicBoolean monitoring = new AtomicBoolean(false);
    /**
     * Two single-thread executors keep level posts from waiting behind slow uploads while each
     * queue stays in order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ExecutorService alertIo = Executors.newSingleThreadExecutor();

    /**
     * The loop compares this with its own thread, so stop, or a start that replaces the thread,
     * ends the old loop.
     */
    private volatile Thread monitorThread;
    private Context appCtx;
    private LevelListener levelListener;
    private AudioRecord audioRecord;

    /**
     * Starts at 35, is updated from level-post replies on the io thread, and never goes below 5.
     */
    private int threshold = 35;
    /**
     * A value of 0 means no loud run or quiet run is being timed.
     */
    private long loudSince;
    private long quietSince;
    private boolean recording;
    /**
     * Volatile because alertIo tasks read it to tell which clip is still current.
     */
    private volatile long recordStartedAt;
    private File recordFile;
    private FileOutputStream wavOut;
    private int wavDataBytes;
    private String currentAlertId;
    private boolean previewSent;
    private int peakWhileRecording;

    private long lastLevelPostAt;
    private int lastPostedLevel;

    private RadioNannyBeaconEngine() {}

    boolean isRunning() {
        return monitoring.get();
    }

    void setLevelListener(LevelListener listener) {
        levelListener = listener;
    }

    /**
     * The context is stored even when monitoring is already running; only the first call starts a
     * thread.
     */
    void start(Context ctx) {
        appCtx = ctx.getApplicationContext();
        if (monitoring.getAndSet(true)) return;
        monitorThread = new Thread(this::monitorLoop, "rn-beacon-engine");
        monitorThread.start();
    }

    void stop() {
        monitoring.set(false);
        // No join here; the loop exits on its next pass once it sees the flag cleared or its
        // thread replaced, and then releases its own recorder.
        monitorThread = null;
    }

    /**
     * Runs on the monitor thread until it is stopped, replaced, paused for a call, or a read
     * fails, and always cleans up in the finally block.
     */
    private void monitorLoop() {
        Context ctx = appCtx;
        if (ctx == null) {
            monitoring.set(false);
            return;
        }
        int minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // A zero or negative minimum size falls back to 16000 bytes.
        if (minBuf <= 0) minBuf = SAMPLE_RATE;
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            monitoring.set(false);
            return;
        }
        AudioRecord rec = null;
        try {
            // The recorder gets at least 16000 bytes of buffer; reads use half of minBuf in shorts
            // but never fewer than 512, e.g. minBuf 1280 gives 640 samples, or 40 ms per read.
            rec = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBuf, SAMPLE_RATE));
            audioRecord = rec;
            rec.startRecording();
            short[] buffer = new short[Math.max(512, minBuf / 2)];
            while (monitoring.get() && monitorThread == Thread.currentThread()
                && !RadioNannySession.micPausedForCall) {
                int n = rec.read(buffer, 0, buffer.length);
                // A negative count is an error code and ends the loop; zero is skipped.
                if (n < 0) break;
                if (n == 0) continue;

                // Samples go into the clip before the level check, so the buffer that opens a clip
                // is not written, while the buffer that closes one is. Each sample is stored low
                // byte first, as 16-bit WAV PCM expects.
                if (recording && wavOut != null) {
                    try {
                        byte[] pcm = new byte[n * 2];
                        for (int i = 0; i < n; i++) {
                            pcm[i * 2] = (byte) (buffer[i] & 0xff);
                            pcm[i * 2 + 1] = (byte) ((buffer[i] >> 8) & 0xff);
                        }
                        wavOut.write(pcm);
                        wavDataBytes += pcm.length;
                    } catch (Exception ignored) {}
                }

                double sum = 0;
                for (int i = 0; i < n; i++) {
                    sum += buffer[i] * (double) buffer[i];
                }
                double rms = Math.sqrt(sum / n);
                // An RMS of 4000 maps to 100 and values are clamped to 0–100, e.g. an RMS of 1400
                // gives 35, which equals the default threshold and counts as loud.
                int level = (int) Math.max(0.0, Math.min(100.0, rms / 4000.0 * 100.0));
                int th = threshold;
                long now = System.currentTimeMillis();
                boolean loud = level >= th;

                if (loud) {
                    if (loudSince == 0) loudSince = now;
                    quietSince = 0;
                    // A clip opens only after the loud run has lasted 500 ms; any quiet buffer
                    // resets loudSince and restarts that wait.
                    if (!recording && now - loudSince >= LOUD_START_MS) {
                        startRecordingClip(ctx);
                    }
                    if (recording) {
                        peakWhileRecording = Math.max(peakWhileRecording, level);
                        long elapsed = now - recordStartedAt;
                        // The 15-second preview is sent at most once per clip, on the first loud
                        // buffer past 15 seconds.
                        if (!previewSent && elapsed >= PREVIEW_MS) {
                            previewSent = true;
                            sendAlertPreviewAsync(ctx);
                        }
                        if (elapsed >= MAX_RECORD_MS) {
                            // At the 3-minute cap the clip is closed and a new one opened at once,
                            // so continuous sound becomes a chain of clips.
                            finishSegment(ctx, true);
                        }
                    }
                } else {
                    loudSince = 0;
                    if (recording) {
                        if (quietSince == 0) quietSince = now;
                        // Any loud buffer clears quietSince, so a clip ends only after 3 unbroken
                        // seconds below the threshold.
                        if (now - quietSince >= QUIET_STOP_MS) {
                            finishSegment(ctx, false);
                        }
                    }
                }

                // Aktiv när ett klipp spelas in eller ljudet varit högt tillräckligt länge
                boolean active = recording || (loud && now - loudSince >= LOUD_START_MS);

                LevelListener cb = levelListener;
                if (cb != null) {
                    cb.onLevel(level, th, active);
                }

                // Posts when more than 900 ms have passed or the level moved by 4 or more, e.g. 30
                // to 33 within 900 ms is not posted but 30 to 34 is.
                if (now - lastLevelPostAt > 900 || Math.abs(level - lastPostedLevel) >= 4) {
                    lastLevelPostAt = now;
                    lastPostedLevel = level;
                    postLevelAsync(ctx, level, active);
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Closes and uploads any open clip without restarting, then releases the recorder.
            try { finishSegment(ctx, false); } catch (Exception ignored) {}
            try {
                if (rec != null) {
                    rec.stop();
                    rec.release();
                }
            } catch (Exception ignored) {}
            if (audioRecord == rec) audioRecord = null;
            // Only the owning thread clears the flag, so an old loop exiting late cannot undo a
            // newer start.
            if (monitorThread == Thread.currentThread()) monitoring.set(false);
        }
    }

    void refreshThreshold(int th) {
        threshold = Math.max(5, th);
    }

    /**
     * Room and token are read on the calling thread; the post is skipped when either is empty, and
     * the threshold in the reply takes effect on later buffers.
     */
    private void postLevelAsync(Context ctx, int level, boolean loud) {
        String roomId = RadioNannySession.roomId;
        String token = SessionPrefs.getToken(ctx);
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(token)) return;
        io.execute(() -> {
            try {
                LansarelApi.RadioNannyRoom room =
                    LansarelApi.postRadioNannyLevel(ctx, token, roomId, level, loud);
                if (room != null) refreshThreshold(room.threshold);
            } catch (Exception ignored) {}
        });
    }

    /**
     * The header is written with zero data length and patched in finishSegment; the peak starts at
     * the threshold, and the alert id stays null until the start post replies. If opening the file
     * fails, recording is reset and the stream closed.
     */
    private void startRecordingClip(Context ctx) {
        if (recording) return;
        try {
            File dir = new File(ctx.getCacheDir(), "radio_nanny");
            if (!dir.exists()) dir.mkdirs();
            recordFile = new File(dir, "cry_" + System.currentTimeMillis() + ".wav");
            wavOut = new FileOutputStream(recordFile);
            RadioNannyActivity.writeWavHeaderStatic(wavOut, SAMPLE_RATE, 1, 16, 0);
            wavDataBytes = 0;
            recording = true;
            previewSent = false;
            currentAlertId = null;
            recordStartedAt = System.currentTimeMillis();
            peakWhileRecording = threshold;
            postAlertStartAsync(ctx, recordStartedAt, peakWhileRecording);
        } catch (Exception ignored) {
            recording = false;
            closeWavOut();
        }
    }

    /**
     * Posts a start event, stores its alert id only if this clip is still current, then uploads a
     * generated image and posts it as a preview of the same alert.
     */
    private void postAlertStartAsync(Context ctx, long alertAt, int peak) {
        String token = SessionPrefs.getToken(ctx);
        String roomId = RadioNannySession.roomId;
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(roomId)) return;
        alertIo.execute(() -> {
            try {
                LansarelApi.RadioNannyAlertPostResult r = LansarelApi.postRadioNannyAlert(
                    ctx, token, roomId, "start", null, null, null, null, alertAt, 0, peak);
                if (recordStartedAt == alertAt) currentAlertId = r.alertId;
                File img = RadioNannyAlertHelper.createAlertImageFile(ctx, alertAt);
                Uri imgUri = Uri.fromFile(img);
                String imgUrl =
                    LansarelApi.uploadMediaFromUri(ctx, token, imgUri, img.getName(), "image/png");
                LansarelApi.postRadioNannyAlert(
                    ctx,
                    token,
                    roomId,
                    "preview",
                    r.alertId,
                    null,
                    null,
                    imgUrl,
                    alertAt,
                    0,
                    peak);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Copies the clip's fields on the monitor thread because they change with later buffers, and
     * flushes so the bytes on disk reach the counted length before the task trims the first 15
     * seconds from the partial file.
     */
    private void sendAlertPreviewAsync(Context ctx) {
        if (recordFile == null) return;
        final File src = recordFile;
        final int bytes = wavDataBytes;
        final String alertId = currentAlertId;
        final int peak = peakWhileRecording;
        final long startedAt = recordStartedAt;
        String token = SessionPrefs.getToken(ctx);
        String roomId = RadioNannySession.roomId;
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(roomId)) return;
        try {
            if (wavOut != null) wavOut.flush();
        } catch (Exception ignored) {}
        alertIo.execute(() -> {
            try {
                File preview = RadioNannyAlertHelper.trimWavPreviewFromPartial(src, bytes, 15);
                Uri previewUri = Uri.fromFile(preview);
                String previewUrl =
                    LansarelApi.uploadMediaFromUri(
                        ctx, token, previewUri, preview.getName(), "audio/wav");
                LansarelApi.RadioNannyAlertPostResult r = LansarelApi.postRadioNannyAlert(
                    ctx,
                    token,
                    roomId,
                    "preview",
                    alertId,
                    null,
                    previewUrl,
                    null,
                    System.currentTimeMillis(),
                    0,
                    peak);
                // The new id is kept only when the reply is non-empty and the same clip is still
                // recording.
                if (!TextUtils.isEmpty(r.alertId) && recordStartedAt == startedAt) {
                    currentAlertId = r.alertId;
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Closes the clip, patches the header with the real data length and queues the upload; a
     * separate preview is sent first when none went out or the clip is shorter than 15 seconds.
     */
    private void finishSegment(Context ctx, boolean restart) {
        if (!recording) return;
        recording = false;
        long dur = System.currentTimeMillis() - recordStartedAt;
        File src = recordFile;
        int peak = peakWhileRecording;
        int bytes = wavDataBytes;
        boolean needPreview = !previewSent;
        // Set here so a late loud buffer cannot queue a 15-second preview for a clip that is
        // already closed.
        previewSent = true;
        String alertId = currentAlertId;

        closeWavOut();
        if (src != null && src.exists()) {
            try {
                RadioNannyActivity.patchWavHeaderStatic(src, SAMPLE_RATE, 1, 16, bytes);
            } catch (Exception ignored) {}
        }

        // At 32000 bytes per second, files under 500 bytes hold under a sixtieth of a second and
        // are not uploaded, yet a requested restart still opens the next clip.
        if (src == null || !src.exists() || src.length() < 500) {
            if (restart && monitoring.get()) startRecordingClip(ctx);
            return;
        }

        String token = SessionPrefs.getToken(ctx);
        String roomId = RadioNannySession.roomId;
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(roomId)) {
            if (restart && monitoring.get()) startRecordingClip(ctx);
            return;
        }

        // The full clip goes out after any preview on the same queue and uses the id from the
        // preview reply when it has one.
        alertIo.execute(() -> {
            try {
                String finalAlertId = alertId;
                if (needPreview || dur < PREVIEW_MS) {
                    File preview = RadioNannyAlertHelper.trimWavPreviewFromPartial(src, bytes, 15);
                    Uri previewUri = Uri.fromFile(preview);
                    String previewUrl =
                        LansarelApi.uploadMediaFromUri(
                            ctx, token, previewUri, preview.getName(), "audio/wav");
                    LansarelApi.RadioNannyAlertPostResult r = LansarelApi.postRadioNannyAlert(
                        ctx,
                        token,
                        roomId,
                        "preview",
                        finalAlertId,
                        null,
                        previewUrl,
                        null,
                        System.currentTimeMillis(),
                        0,
                        peak);
                    if (!TextUtils.isEmpty(r.alertId)) finalAlertId = r.alertId;
                }
                Uri fullUri = Uri.fromFile(src);
                String fullUrl =
                    LansarelApi.uploadMediaFromUri(
                        ctx, token, fullUri, src.getName(), "audio/wav");
                LansarelApi.postRadioNannyAlert(
                    ctx,
                    token,
                    roomId,
                    "full",
                    finalAlertId,
                    fullUrl,
                    null,
                    null,
                    System.currentTimeMillis(),
                    dur,
                    peak);
            } catch (Exception ignored) {}
        });

        // Restarts only while monitoring, so the finally block's call with restart false never
        // opens a new clip.
        if (restart && monitoring.get()) {
            startRecordingClip(ctx);
        }
    }

    /**
     * Clears the field even when close throws, so the loop stops writing to that stream.
     */
    private void closeWavOut() {
        try {
            if (wavOut != null) wavOut.close();
        } catch (Exception ignored) {}
        wavOut = null;
    }

    private void releaseAudioRecord() {
        try {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
            }
        } catch (Exception ignored) {}
        audioRecord = null;
    }
}

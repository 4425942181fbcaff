/*
 * Lets the user pick a poster frame from a video and returns it as the activity result. The
 * incoming URI is resolved on one background thread, and remote http/https clips are first
 * downloaded into the cache directory under poster_pick. The clip then plays on a loop in a
 * CenteredVideoView, with a SeekBar for scrubbing that a 200 ms main-thread tick keeps in step
 * with playback. Tapping the use-frame button sends the player's current position to the same
 * background thread, which decodes a frame with MediaMetadataRetriever, scales it and writes it as
 * a JPEG file. The result carries the file path, plus the bytes for small frames, and
 * readPosterResult reads it back, while extractFrameJpeg runs the same decode without the
 * activity.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Play the clip, scrub, grab a frame as JPEG bytes + temp file. */
public final class VideoPosterPickerActivity extends AppCompatActivity {

    /**
     * Required string extra holding the video URI; onCreate finishes immediately when it is
     * missing or empty.
     */
    public static final String EXTRA_VIDEO_URI = "extra_video_uri";
    /** JPEG bytes (only set for small frames). */
    public static final String RESULT_EXTRA_POSTER_JPEG = "result_poster_jpeg";
    /** Absolute path to a temp JPEG in cache (preferred for large frames). */
    public static final String RESULT_EXTRA_POSTER_FILE = "result_poster_file";

    /**
     * Main-looper handler that drives the tickSeek loop; onDestroy removes its pending callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread, so URI resolution and frame capture run one after another in
     * submission order; onDestroy shuts it down with shutdownNow, which tries to interrupt a
     * running task.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private CenteredVideoView videoView;
    private SeekBar seekBar;
    private ProgressBar loadingBar;
    /**
     * Seek bar maximum: first read from the retriever's metadata and forced to at least 1, then
     * replaced by the player's own duration once prepared if that is positive.
     */
    private int durationMs;
    private Uri videoUri;
    /** Uri passed to the player (often a cache copy). */
    private Uri playUri;

    /**
     * Self-reposting 200 ms poll that copies the player position into the seek bar while playing;
     * it keeps rescheduling while paused, so updates resume without another post, and stops only
     * if a view is null or the duration is not positive.
     */
    private final Runnable tickSeek =
            new Runnable() {
                @Override
                public void run() {
                    if (videoView == null || seekBar == null || durationMs <= 0) return;
                    if (videoView.isPlaying()) {
                        int pos = videoView.getCurrentPosition();
                        seekBar.setProgress(pos);
                    }
                    handler.postDelayed(this, 200);
                }
            };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_poster_picker);

        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        tb.setNavigationOnClickListener(v -> finish());

        videoView = findViewById(R.id.poster_picker_video);
        seekBar = findViewById(R.id.poster_picker_seek);
        loadingBar = findViewById(R.id.poster_picker_loading);
        Button use = findViewById(R.id.poster_picker_use_frame);

        String raw = getIntent().getStringExtra(EXTRA_VIDEO_URI);
        if (TextUtils.isEmpty(raw)) {
            finish();
            return;
        }
        videoUri = Uri.parse(raw);
        // playUri starts as the raw URI and is swapped for the local copy once prepareAndStart
        // resolves it, so a capture before resolution finishes uses the original URI.
        playUri = videoUri;

        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player; the setProgress calls from tickSeek
                        // report fromUser false, which keeps the poll from seeking the video to
                        // where it already is.
                        if (fromUser && videoView != null) videoView.seekTo(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Pausing during a drag stops tickSeek from overwriting the thumb, since
                        // it only updates while playing; nothing resumes playback afterwards, so
                        // the chosen frame stays on screen.
                        if (videoView != null) videoView.pause();
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (videoView != null) videoView.seekTo(seekBar.getProgress());
                    }
                });

        use.setOnClickListener(v -> captureAndFinish());

        prepareAndStart();
    }

    /**
     * Resolves the URI off the main thread, then on the UI thread either hides the spinner and
     * shows an error toast or starts playback; the isFinishing check skips UI work if the activity
     * closed during a download.
     */
    private void prepareAndStart() {
        if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
        io.execute(
                () -> {
                    final Uri resolved = ensureLocalVideoUri(VideoPosterPickerActivity.this, videoUri);
                    runOnUiThread(
                            () -> {
                                if (isFinishing()) return;
                                if (resolved == null) {
                                    if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                                    Toast.makeText(
                                                    VideoPosterPickerActivity.this,
                                                    R.string.video_poster_picker_error,
                                                    Toast.LENGTH_SHORT)
                                            .show();
                                    return;
                                }
                                playUri = resolved;
                                startPlayback(resolved);
                            });
                });
    }

    private void startPlayback(Uri resolved) {
        // The metadata read gives the seek bar a range before the player prepares; a result of 0
        // from unreadable metadata becomes 1 so setMax stays positive.
        durationMs = readDurationMs(this, resolved);
        if (durationMs <= 0) durationMs = 1;
        seekBar.setMax(durationMs);
        videoView.setOnPreparedListener(
                mp -> {
                    int rmDur = mp.getDuration();
                    if (rmDur > 0) {
                        durationMs = rmDur;
                        seekBar.setMax(rmDur);
                    }
                    try {
                        // Passes the video's intrinsic size to the view; any failure is ignored so
                        // playback still starts.
                        videoView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
                    } catch (Exception ignored) {
                    }
                    // Looping restarts the clip at its end instead of leaving the player stopped.
                    mp.setLooping(true);
                    if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                    videoView.start();
                    handler.post(tickSeek);
                });
        videoView.setOnErrorListener(
                (mp, what, extra) -> {
                    if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                    Toast.makeText(
                                    VideoPosterPickerActivity.this,
                                    R.string.video_poster_picker_error,
                                    Toast.LENGTH_SHORT)
                            .show();
                    return true;
                });
        videoView.setVideoURI(resolved);
    }

    @Override
    protected void onDestroy() {
        // Removing the tick first stops it from touching the views after destruction.
        handler.removeCallbacks(tickSeek);
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * Captures the frame at the player's current position on the worker thread and finishes with
     * RESULT_OK, or shows a toast and stays open when no usable file was produced.
     */
    private void captureAndFinish() {
        if (playUri == null) {
            Toast.makeText(this, R.string.video_poster_picker_error, Toast.LENGTH_SHORT).show();
            return;
        }
        int posSec = 0;
        // The player position is passed unchanged as the position argument; if the view is null it
        // stays 0.
        if (videoView != null) posSec = videoView.getCurrentPosition();
        if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
        // playUri is read now, so a later change to it does not affect this capture.
        final Uri fUri = playUri;
        final int fPosSec = Math.max(0, posSec);
        io.execute(
                () -> {
                    final File out = writePosterJpegFile(VideoPosterPickerActivity.this, fUri, fPosSec);
                    runOnUiThread(
                            () -> {
                                if (loadingBar != null) loadingBar.setVisibility(View.GONE);
                                // A file shorter than 32 bytes counts as a failed encode.
                                if (out == null || !out.isFile() || out.length() < 32) {
                                    Toast.makeText(
                                                    VideoPosterPickerActivity.this,
                                                    R.string.video_poster_picker_error,
                                                    Toast.LENGTH_SHORT)
                                            .show();
                                    return;
                                }
                                Intent res = new Intent();
                                res.putExtra(RESULT_EXTRA_POSTER_FILE, out.getAbsolutePath());
                                // Also pass bytes when small (<200KB); larger frames rely on the file path.
                                long sz = out.length();
                                if (sz < 200000L) {
                                    byte[] jpeg = readFileBytes(out);
                                    // readFileBytes returns null on a read error, and then only
                                    // the path is sent.
                                    if (jpeg != null) {
                                        res.putExtra(RESULT_EXTRA_POSTER_JPEG, jpeg);
                                    }
                                }
                                setResult(RESULT_OK, res);
                                finish();
                            });
                });
    }

    /**
     * Reads JPEG bytes from the temp file path in the result intent, or from the same intent as a byte array
     * extra if the file was not readable.
     */
    @Nullable
    public static byte[] readPosterResult(@Nullable Intent data) {
        // Prefers the file because large frames travel only by path; an empty or unreadable file
        // falls back to the byte-array extra, which may itself be absent and give null.
        if (data == null) return null;
        String path = data.getStringExtra(RESULT_EXTRA_POSTER_FILE);
        if (!TextUtils.isEmpty(path)) {
            byte[] fromFile = readFileBytes(new File(path));
            if (fromFile != null && fromFile.length > 0) {
                return fromFile;
            }
        }
        return data.getByteArrayExtra(RESULT_EXTRA_POSTER_JPEG);
    }

    @Nullable
    private static byte[] readFileBytes(@Nullable File f) {
        // Reads the whole file into memory in 16 KB chunks; any I/O error yields null rather than
        // a partial array.
        if (f == null || !f.isFile()) return null;
        try (InputStream in = new FileInputStream(f);
                ByteArrayOutputStream o = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) >= 0) o.write(buf, 0, n);
            return o.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * HTTP(S) URIs are downloaded to the app cache first; file, content and other URIs are returned as is.
     * Returns null if the download fails.
     */
    @Nullable
    private static Uri ensureLocalVideoUri(Context ctx, Uri in) {
        // The scheme check ignores case; a URI without a scheme falls through to the final return
        // unchanged.
        String scheme = in.getScheme() != null ? in.getScheme().toLowerCase() : "";
        if ("file".equals(scheme)) return in;
        if ("content".equals(scheme)) return in;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection c = null;
            try {
                File d = new File(ctx.getCacheDir(), "poster_pick");
                if (!d.exists()) d.mkdirs();
                // The name comes from the URI string's hashCode, so the same URL maps to the same
                // file on every call; for example, a hash of 0x1f gives v_1f.vid.
                String name = "v_" + Integer.toHexString(in.toString().hashCode()) + ".vid";
                File dest = new File(d, name);
                // An existing file over 1024 bytes is reused without contacting the server;
                // smaller leftovers are downloaded again.
                if (dest.exists() && dest.length() > 1024) {
                    return Uri.fromFile(dest);
                }
                c = (HttpURLConnection) new URL(in.toString()).openConnection();
                // 25 s to connect and 5 min per read, so slow servers can still deliver large
                // clips.
                c.setConnectTimeout(25000);
                c.setReadTimeout(300000);
                c.setRequestProperty("User-Agent", "LansarelAndroid");
                c.setRequestProperty("Accept", "*/*");
                int code = c.getResponseCode();
                // Any status outside 200–299 returns null after closing the error stream.
                if (code < 200 || code >= 300) {
                    InputStream es = c.getErrorStream();
                    if (es != null) es.close();
                    return null;
                }
                // Copying into a .part file and renaming it only on success keeps the cache check
                // from ever seeing a half-written download.
                File part = new File(d, name + ".part");
                try (InputStream in2 = c.getInputStream();
                        FileOutputStream o = new FileOutputStream(part)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in2.read(buf)) >= 0) o.write(buf, 0, n);
                } catch (Exception e) {
                    // Drop the partial download so it is not reused as a cached copy
                    part.delete();
                    throw e;
                }
                if (!part.renameTo(dest)) {
                    part.delete();
                    return null;
                }
                return Uri.fromFile(dest);
            } catch (Exception ex) {
                return null;
            } finally {
                if (c != null) c.disconnect();
            }
        }
        // Schemes other than file, content, http and https pass through for the player or
        // retriever to handle.
        return in;
    }

    @Nullable
    private static File writePosterJpegFile(Context ctx, Uri ref, int positionSec) {
        // Returns null when no frame could be decoded; otherwise writes a new file in the same
        // poster_pick cache directory that downloads use.
        byte[] jpeg = frameToJpeg(ctx, ref, positionSec);
        if (jpeg == null || jpeg.length == 0) return null;
        try {
            File dir = new File(ctx.getCacheDir(), "poster_pick");
            if (!dir.exists()) dir.mkdirs();
            // Millisecond timestamps give each capture its own file name; earlier posters are not
            // deleted here.
            File out = new File(dir, "poster_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream o = new FileOutputStream(out)) {
                o.write(jpeg);
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the metadata duration, or 0 when the source cannot be opened, the key is absent or
     * the value is not an integer; the retriever is released in every case.
     */
    private static int readDurationMs(Context ctx, Uri uri) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            setRetrieverDataSource(r, ctx, uri);
            String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (d != null && !d.isEmpty()) {
                return Integer.parseInt(d);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                r.release();
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * Decodes one frame as JPEG bytes (same logic as poster capture in this activity).
     */
    @Nullable
    public static byte[] extractFrameJpeg(Context ctx, Uri contentOrFileUri, int positionSec) {
        // When the download fails the original URI is used, and setRetrieverDataSource then reads
        // a remote clip over HTTP directly.
        Uri local = ensureLocalVideoUri(ctx, contentOrFileUri);
        Uri ref = local != null ? local : contentOrFileUri;
        return frameToJpeg(ctx, ref, positionSec);
    }

    private static void setRetrieverDataSource(MediaMetadataRetriever r, Context ctx, Uri uri)
            throws Exception {
        // Remote URIs use the path-plus-headers overload with the same User-Agent as downloads;
        // every other scheme uses the Context overload, which handles content and file URIs.
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
        if ("http".equals(scheme) || "https".equals(scheme)) {
            Map<String, String> h = new HashMap<>();
            h.put("User-Agent", "LansarelAndroid");
            r.setDataSource(uri.toString(), h);
        } else {
            r.setDataSource(ctx, uri);
        }
    }

    @Nullable
    private static byte[] frameToJpeg(Context ctx, Uri uri, int positionSec) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            setRetrieverDataSource(r, ctx, uri);
            // Negative positions clamp to 0, and the cast to long comes before the multiply so
            // large values cannot overflow int; for example, 3,000,000 × 1000 = 3,000,000,000.
            long ts = (long) Math.max(0, positionSec) * 1000L;
            // Tries the nearest sync frame first, then the nearest frame of any kind, then time
            // -1, which lets the retriever choose a representative frame; null from all three
            // means there is no poster.
            Bitmap b =
                    r.getFrameAtTime(ts, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (b == null) {
                b = r.getFrameAtTime(ts, MediaMetadataRetriever.OPTION_CLOSEST);
            }
            if (b == null) {
                b = r.getFrameAtTime(-1);
            }
            if (b == null) {
                return null;
            }
            // Cap the longer side at 960 px
            Bitmap scaled = scaleDown(b, 960);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // JPEG quality is 85; the scaled bitmap is recycled straight after, and scaleDown has
            // already recycled the original when it made a copy.
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, o);
            scaled.recycle();
            return o.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                r.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Scales so the longer side equals maxDim and keeps the aspect ratio, with each side at least
     * 1 px; for example, 1920×1080 with 960 gives s = 0.5 and 960×540. A source already within the
     * limit comes back as is.
     */
    private static Bitmap scaleDown(Bitmap src, int maxDim) {
        int w = src.getWidth();
        int h = src.getHeight();
        int m = Math.max(w, h);
        if (m <= maxDim) return src;
        float s = (float) maxDim / (float) m;
        Bitmap scaled = Bitmap.createScaledBitmap(
                src, Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)), true);
        // createScaledBitmap may return the source itself, so the source is recycled only when a
        // new bitmap was made.
        if (scaled != src) {
            src.recycle();
        }
        return scaled;
    }
}

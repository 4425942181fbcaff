/*
 * Exports a video made of the kept time ranges of one source file as an H.264/AAC MP4 in a newly
 * reserved file in the camera output directory. Each range becomes a clip of the same source URI,
 * and all clips share one chain of effects: optional rotation, then a crop in the rotated frame,
 * then a static bitmap overlay. The Media3 Transformer does the work asynchronously. Every outcome
 * is posted to the caller's Callback on the main thread, including empty input and setup failures.
 * An AtomicBoolean lets only the first terminal listener event report.
 */
package com.lansarel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.BitmapOverlay;
import androidx.media3.effect.Crop;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.ScaleAndRotateTransformation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Экспорт склеенных участков видео через Media3 Transformer + ClippingConfiguration.
 */
public final class VideoEditExporter {

    private static final String TAG = "VideoEditExporter";

    /**
     * Both methods run on the main looper through a Handler. onSuccess receives the file that was
     * reserved before encoding started.
     */
    public interface Callback {
        void onSuccess(File outputFile);

        void onError(Exception error);
    }

    private VideoEditExporter() {
    }

    /**
     * Delegates with rotation 0 and a null crop, so at most the watermark overlay is applied.
     */
    public static void export(
            Context context,
            File sourceFile,
            List<long[]> keepSegmentsMs,
            Bitmap watermarkBitmap,
            Callback callback) {
        export(context, sourceFile, keepSegmentsMs, watermarkBitmap, 0, null, callback);
    }

    /**
     * @param rotationDegrees поворот превью: ScaleAndRotateTransformation.
     * @param cropNorm нормализованный прямоугольник в повёрнутой системе координат (0..1), или null.
     *                 Координаты считаются от верхнего левого угла повёрнутого кадра.
     */
    public static void export(
            Context context,
            File sourceFile,
            List<long[]> keepSegmentsMs,
            Bitmap watermarkBitmap,
            int rotationDegrees,
            RectF cropNorm,
            Callback callback) {
        // The application context feeds both the output directory lookup and the Transformer
        // builder, so the listener lambdas never capture the passed-in context.
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        try {
            // Empty input is rejected before any output file is reserved, so nothing is left on
            // disk in this case.
            if (keepSegmentsMs.isEmpty()) {
                main.post(() -> callback.onError(new IllegalStateException("empty_segments")));
                return;
            }
            File outDir = CameraOutDir.get(app);
            // Stamp has one-second resolution, so two exports in the same second would share a
            // name; the file is reserved atomically and a numeric suffix is added if it is taken.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File candidate = new File(outDir, "video_edit_" + stamp + ".mp4");
            // createNewFile returns false when the name already exists, so the loop tries the
            // names ending in _1, _2 and so on until one is created.
            for (int n = 1; !candidate.createNewFile(); n++) {
                candidate = new File(outDir, "video_edit_" + stamp + "_" + n + ".mp4");
            }
            // An effectively final copy is needed because the listener lambdas below capture it.
            File outputFile = candidate;

            List<Effect> videoEffects = new ArrayList<>();
            // Maps any int into 0..359. For example, -90 gives -90 % 360 = -90, plus 360 is 270,
            // and 270 % 360 is 270. An input of 450 gives 90.
            int rot = ((rotationDegrees % 360) + 360) % 360;
            if (rot != 0) {
                videoEffects.add(new ScaleAndRotateTransformation.Builder()
                        .setRotationDegrees(rot)
                        .build());
            }
            // Effects run in list order, so the crop sees the already rotated frame, as the
            // cropNorm contract requires.
            if (cropNorm != null) {
                // Normalized [0..1] in rotated space → GL clip space [-1..1] (Y вверх).
                float left = clamp01(cropNorm.left);
                float top = clamp01(cropNorm.top);
                float right = clamp01(cropNorm.right);
                float bottom = clamp01(cropNorm.bottom);
                // A crop thinner than 2% of the frame on either axis is skipped, and the full
                // frame is kept.
                if (right - left > 0.02f && bottom - top > 0.02f) {
                    // Worked example: left 0.1, right 0.9, top 0.2, bottom 0.7 give gl -0.8, gr
                    // 0.8, gt 0.6, gb -0.4. Y is flipped, so the top edge gets the larger value.
                    float gl = left * 2f - 1f;
                    float gr = right * 2f - 1f;
                    float gt = 1f - top * 2f;
                    float gb = 1f - bottom * 2f;
                    if (gb < gt) {
                        // Crop takes its arguments in the order left, right, bottom, top in clip
                        // space.
                        videoEffects.add(new Crop(gl, gr, gb, gt));
                    }
                }
            }
            if (watermarkBitmap != null && !watermarkBitmap.isRecycled()) {
                BitmapOverlay overlay = BitmapOverlay.createStaticBitmapOverlay(watermarkBitmap);
                videoEffects.add(new OverlayEffect(ImmutableList.of(overlay)));
            }
            // Audio passes through unchanged. This one Effects instance is shared by every
            // segment, so each clip gets identical video processing.
            Effects effects = new Effects(ImmutableList.of(), ImmutableList.copyOf(videoEffects));

            List<EditedMediaItem> items = new ArrayList<>();
            Uri sourceUri = Uri.fromFile(sourceFile);
            // Each array is read as {startMs, endMs}. An array with fewer than two elements throws
            // here and is reported through the catch below.
            for (long[] seg : keepSegmentsMs) {
                // A negative start becomes 0, and the end is forced to at least 200 ms after the
                // start. For example, {-50, 100} becomes 0..200, and {1000, 900} becomes
                // 1000..1200.
                long startMs = Math.max(0, seg[0]);
                long endMs = Math.max(startMs + 200L, seg[1]);
                MediaItem mediaItem = new MediaItem.Builder()
                        .setUri(sourceUri)
                        .setClippingConfiguration(
                                new MediaItem.ClippingConfiguration.Builder()
                                        .setStartPositionMs(startMs)
                                        .setEndPositionMs(endMs)
                                        .build())
                        .build();
                items.add(new EditedMediaItem.Builder(mediaItem)
                        .setEffects(effects)
                        .build());
            }

            // The clips are concatenated back to back in list order into one output track.
            EditedMediaItemSequence sequence = new EditedMediaItemSequence.Builder(items).build();
            Composition composition = new Composition.Builder(sequence).build();
            // Shared by both listener methods so that only the first terminal event reaches the
            // callback.
            AtomicBoolean finished = new AtomicBoolean(false);

            Transformer transformer = new Transformer.Builder(app)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(new Transformer.Listener() {
                        @Override
                        public void onCompleted(Composition comp, ExportResult result) {
                            // A repeated completion after the first terminal event is dropped.
                            if (!finished.compareAndSet(false, true)) {
                                return;
                            }
                            main.post(() -> callback.onSuccess(outputFile));
                        }

                        @Override
                        public void onError(
                                Composition comp,
                                ExportResult result,
                                ExportException exception) {
                            // On failure the reserved output file is deleted before the error is
                            // posted, so a failed export leaves no file behind.
                            if (!finished.compareAndSet(false, true)) {
                                return;
                            }
                            Log.e(TAG, "export failed", exception);
                            //noinspection ResultOfMethodCallIgnored
                            outputFile.delete();
                            main.post(() -> callback.onError(exception));
                        }
                    })
                    .build();

            // Returns right away; the result arrives only through the listener.
            transformer.start(composition, outputFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "export setup failed", e);
            main.post(() -> callback.onError(e));
        }
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}

/*
 * Turns a tall bitmap into a 1080x1920 H.264 MP4 at 10 fps. The card is scaled to full width and
 * held at eight evenly spaced scroll positions from top to bottom. encode sets up a surface-input
 * encoder, draws each frame onto the input surface with a Canvas, and after each frame calls drain
 * to hand any ready output to a MediaMuxer. drain returns the track index and the muxer-started
 * flag, which encode passes into the next call. After the last frame it signals end of input and
 * drains until end of stream; the codec, surface and muxer are always released in finally.
 */
package com.lansarel.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Builds a short scrolling-card MP4 from a vertically tall bitmap.
 */
final class EcardScrollMp4Encoder {

    private static final int WIDTH = 1080;
    private static final int HEIGHT = 1920;
    private static final int FPS = 10;
    /**
     * With FPS this gives 15000 * 10 / 1000 = 150 frames, which are split evenly across the SLIDES
     * positions.
     */
    private static final int DURATION_MS = 15_000;
    private static final int BITRATE = 3_500_000;
    private static final int SLIDES = 8;

    private EcardScrollMp4Encoder() {}

    /**
     * Returns the file only if the muxer started and the file is non-empty. On any exception, or
     * if nothing was muxed, it deletes the output and returns null.
     */
    @Nullable
    static File encode(@NonNull File outputFile, @NonNull Bitmap card) {
        MediaCodec codec = null;
        Surface surface = null;
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            File parent = outputFile.getParentFile();
            if (parent != null) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            // Any earlier file is removed so a failed run cannot leave stale output looking like a
            // valid result.
            if (outputFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                outputFile.delete();
            }

            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT);
            // Surface color format means frames arrive through createInputSurface rather than
            // through byte input buffers.
            format.setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
            // An interval of one second at 10 fps gives a key frame roughly every 10 frames.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires the input surface to be created after configure and before
            // start.
            surface = codec.createInputSurface();
            codec.start();
            // The muxer is not started here. drain starts it once the encoder reports its real
            // output format.
            muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Stays -1 until drain adds the track; drain writes no samples while it is negative.
            int track = -1;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Advances by 1_000_000 / 10 = 100000 us per frame and is handed to drain as the time
            // of the next sample it writes.
            long ptsUs = 0;

            // Fits the card to the video width; max(1, ...) avoids dividing by zero. Example: a
            // 540x2000 card gives scale 2.0, scaledH 4000 and scrollRange 4000 - 1920 = 2080.
            float scale = WIDTH / (float) Math.max(1, card.getWidth());
            float scaledH = card.getHeight() * scale;
            // A card shorter than the frame after scaling gets a range of 0, so every slide shows
            // it top-aligned over the background fill.
            float scrollRange = Math.max(0f, scaledH - HEIGHT);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Matrix matrix = new Matrix();

            // 150 frames / 8 slides = 18 frames per slide by integer division, so 144 frames (14.4
            // s) are encoded and the remainder is dropped.
            int totalFrames = Math.max(SLIDES, DURATION_MS * FPS / 1000);
            int framesPerSlide = Math.max(1, totalFrames / SLIDES);

            for (int slide = 0; slide < SLIDES; slide++) {
                // Goes 0, 1/7, ... 1, so slide 0 shows the top and slide 7 the bottom. Each slide
                // repeats the same image for framesPerSlide frames, so the video steps rather than
                // scrolls smoothly.
                float progress = slide / (float) (SLIDES - 1);
                float scrollY = scrollRange * progress;
                for (int frame = 0; frame < framesPerSlide; frame++) {
                    // The canvas is posted in finally so the surface is never left locked if
                    // drawing throws.
                    Canvas canvas = surface.lockCanvas(null);
                    try {
                        canvas.drawColor(Color.parseColor("#0D47A1"));
                        // The matrix is reset each frame, then scaled and shifted up by scrollY in
                        // scaled pixels.
                        matrix.reset();
                        matrix.setScale(scale, scale);
                        matrix.postTranslate(0, -scrollY);
                        canvas.drawBitmap(card, matrix, paint);
                    } finally {
                        surface.unlockCanvasAndPost(canvas);
                    }
                    // Non-blocking drain after every frame keeps encoder output from backing up.
                    // The updated track and flag must be carried forward or samples would be
                    // skipped.
                    DrainResult dr = drain(codec, muxer, bufferInfo, track, muxerStarted, false, ptsUs);
                    track = dr.trackIndex;
                    muxerStarted = dr.muxerStarted;
                    ptsUs += 1_000_000L / FPS;
                }
            }

            // With surface input, end of input is signalled here instead of by queuing an empty
            // input buffer.
            codec.signalEndOfInputStream();
            // This drain waits up to 50 ms per dequeue and runs until the end-of-stream flag or 64
            // attempts.
            DrainResult dr = drain(codec, muxer, bufferInfo, track, muxerStarted, true, ptsUs);
            muxerStarted = dr.muxerStarted;

            // If the encoder never reported a format, the muxer never started and the file holds
            // no video.
            if (!muxerStarted) {
                //noinspection ResultOfMethodCallIgnored
                outputFile.delete();
                return null;
            }
            if (outputFile.isFile() && outputFile.length() > 0) {
                return outputFile;
            }
            return null;
        } catch (Exception ignore) {
            //noinspection ResultOfMethodCallIgnored
            outputFile.delete();
            return null;
        } finally {
            if (surface != null) {
                surface.release();
            }
            // stop failures are swallowed so release still runs and the codec is not leaked.
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception ignored) {
                    // ignore
                }
                codec.release();
            }
            if (muxer != null) {
                // stop is called only on a started muxer, because MediaMuxer throws when stopping
                // one that never started.
                if (muxerStarted) {
                    try {
                        muxer.stop();
                    } catch (Exception ignored) {
                       // ignore
                    }
                }
                muxer.release();
            }
        }
    }

    /**
     * Carries the updated track index and started flag back to encode, since drain cannot change
     * the caller's primitives.
     */
    private static final class DrainResult {
        final int trackIndex;
        final boolean muxerStarted;

        DrainResult(int trackIndex, boolean muxerStarted) {
            this.trackIndex = trackIndex;
            this.muxerStarted = muxerStarted;
        }
    }

    /**
     * In per-frame mode (endOfStream false) drain stops at the first empty poll or after handling
     * one output buffer. A format change alone does not stop it, so it polls again. In
     * end-of-stream mode it keeps polling through empty results until the end-of-stream flag is
     * seen or the 64-iteration guard runs out.
     */
    private static DrainResult drain(
            @NonNull MediaCodec codec,
            @NonNull MediaMuxer muxer,
            @NonNull MediaCodec.BufferInfo bufferInfo,
            int trackIndex,
            boolean muxerStarted,
            boolean endOfStream,
            long ptsUs)
            throws Exception {
        int track = trackIndex;
        boolean started = muxerStarted;
        // A negative incoming time is clamped to 0.
        long samplePtsUs = Math.max(0, ptsUs);
        for (int guard = 0; guard < 64; guard++) {
            int index = codec.dequeueOutputBuffer(bufferInfo, endOfStream ? 50_000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A second format change throws; encode catches it, deletes the file and returns
                // null.
                if (started) {
                    throw new IllegalStateException("format changed twice");
                }
                // The track must be added before start, using the codec's actual output format,
                // which carries its codec config data.
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                started = true;
            } else if (index >= 0) {
                ByteBuffer encoded = codec.getOutputBuffer(index);
                // Config buffers are skipped because their data is already in the format passed to
                // addTrack. Data arriving before the muxer starts is dropped.
                if (encoded != null
                        && bufferInfo.size > 0
                        && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                        && started
                        && track >= 0) {
                    // The input surface stamps frames with the system clock, so each sample takes
                    // the caller's frame time, advancing one frame per sample written in this call.
                    bufferInfo.presentationTimeUs = samplePtsUs;
                    ((Buffer) encoded).position(bufferInfo.offset);
                    ((Buffer) encoded).limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(track, encoded, bufferInfo);
                    samplePtsUs += 1_000_000L / FPS;
                }
                // Every dequeued buffer is returned to the codec, including skipped ones, so the
                // codec does not run out of output buffers.
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
                // Per-frame drains handle at most one output buffer per call.
                if (!endOfStream) {
                    break;
                }
            }
        }
        return new DrainResult(track, started);
    }
}

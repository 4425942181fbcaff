/*
 * Draws a horizontal trim bar: a rounded track, a green kept region between start and end, two
 * white handle bars and a yellow playhead line, all mapped linearly from milliseconds to pixels
 * over the view width. Touches near a handle drag that edge and report onTrimChanged; touches
 * elsewhere move the playhead within the kept range and report onSeekRequested. Callers set the
 * duration first, which resets trim and playhead, and may then restore a range with
 * setTrimRangeMs.
 */
package com.lansarel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Start/end trim handles with a highlighted keep region and a playhead. */
public final class VideoTrimBarView extends View {
    public interface Listener {
        void onTrimChanged(long startMs, long endMs);

        void onSeekRequested(long positionMs);
    }

    /**
     * Converted to pixels once in the constructor; the hit area reaches 1.6 times this on either
     * side of a handle, and each drawn bar is 0.7 times as wide.
     */
    private static final float HANDLE_DP = 14f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint keepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint playheadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tmp = new RectF();

    private long durationMs = 1;
    private long trimStartMs;
    private long trimEndMs = 1;
    private long playheadMs;
    private float handlePx;
    /**
     * 0 is idle, 1 drags the start, 2 drags the end and 3 scrubs the playhead; it is chosen on
     * ACTION_DOWN and cleared on up or cancel.
     */
    private int dragMode;
    private Listener listener;

    public VideoTrimBarView(Context context) {
        this(context, null);
    }

    public VideoTrimBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTrimBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float d = getResources().getDisplayMetrics().density;
        handlePx = HANDLE_DP * d;
        trackPaint.setColor(0x66FFFFFF);
        keepPaint.setColor(0xAA4CAF50);
        handlePaint.setColor(0xFFFFFFFF);
        playheadPaint.setColor(0xFFFFEB3B);
        playheadPaint.setStrokeWidth(3f * d);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Durations below 1 become 1 so msToX never divides by zero; the whole range is reset to kept.
     */
    public void setDurationMs(long durationMs) {
        this.durationMs = Math.max(1, durationMs);
        trimStartMs = 0;
        trimEndMs = this.durationMs;
        playheadMs = 0;
        invalidate();
    }

    public long getDurationMs() {
        return durationMs;
    }

    public long getTrimStartMs() {
        return trimStartMs;
    }

    public long getTrimEndMs() {
        return trimEndMs;
    }

    /**
     * Keeps at least 200 ms between start and end where the duration allows, without calling the
     * listener; for example, duration 1000 with (900, 950) gives start 800 and end 1000.
     */
    public void setTrimRangeMs(long startMs, long endMs) {
        trimStartMs = clamp(startMs, 0, Math.max(0, durationMs - 200));
        trimEndMs = clamp(endMs, Math.min(trimStartMs + 200, durationMs), durationMs);
        invalidate();
    }

    public void setPlayheadMs(long positionMs) {
        playheadMs = clamp(positionMs, 0, durationMs);
        invalidate();
    }

    /**
     * True once either edge has moved off the full range.
     */
    public boolean hasTrim() {
        return trimStartMs > 0 || trimEndMs < durationMs;
    }

    private static long clamp(long v, long min, long max) {
        return Math.max(min, Math.min(max, v));
    }

    private float msToX(long ms) {
        int w = Math.max(1, getWidth());
        return (float) ms / (float) durationMs * w;
    }

    private long xToMs(float x) {
        // Touches outside the view clamp to 0 or the full duration; the width is floored at 1
        // before dividing.
        float t = Math.max(0f, Math.min(1f, x / (float) Math.max(1, getWidth())));
        return (long) (t * durationMs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        int w = getWidth();
        // The track fills the middle 44% of the height while the handles span 76%, so they stick
        // out above and below it.
        float top = h * 0.28f;
        float bot = h * 0.72f;
        tmp.set(0, top, w, bot);
        canvas.drawRoundRect(tmp, 8f, 8f, trackPaint);
        float sx = msToX(trimStartMs);
        float ex = msToX(trimEndMs);
        tmp.set(sx, top, ex, bot);
        canvas.drawRect(tmp, keepPaint);
        // Start / end handles
        float hw = handlePx * 0.35f;
        canvas.drawRect(sx - hw, h * 0.12f, sx + hw, h * 0.88f, handlePaint);
        canvas.drawRect(ex - hw, h * 0.12f, ex + hw, h * 0.88f, handlePaint);
        // Playhead
        float px = msToX(playheadMs);
        canvas.drawLine(px, 0, px, h, playheadPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        long t = xToMs(x);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float sx = msToX(trimStartMs);
                float ex = msToX(trimEndMs);
                // When both handles are in reach the nearer one wins, and a tie goes to start, so
                // handles pushed close together can still be grabbed.
                if (Math.abs(x - sx) <= handlePx * 1.6f && Math.abs(x - sx) <= Math.abs(x - ex)) {
                    dragMode = 1;
                } else if (Math.abs(x - ex) <= handlePx * 1.6f) {
                    dragMode = 2;
                } else {
                    dragMode = 3;
                    // A tap away from the handles seeks at once, clamped into the kept range.
                    playheadMs = clamp(t, trimStartMs, trimEndMs);
                    if (listener != null) listener.onSeekRequested(playheadMs);
                    invalidate();
                }
                // Stops parent views from taking over the gesture partway through a drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == 1) {
                    // Start may come no closer than 200 ms to the end, and the end likewise stays
                    // 200 ms after start unless that would pass the duration.
                    trimStartMs = clamp(t, 0, trimEndMs - 200);
                    notifyTrim();
                } else if (dragMode == 2) {
                    trimEndMs = clamp(t, Math.min(trimStartMs + 200, durationMs), durationMs);
                    notifyTrim();
                } else if (dragMode == 3) {
                    playheadMs = clamp(t, trimStartMs, trimEndMs);
                    if (listener != null) listener.onSeekRequested(playheadMs);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = 0;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void notifyTrim() {
        if (listener != null) listener.onTrimChanged(trimStartMs, trimEndMs);
    }
}

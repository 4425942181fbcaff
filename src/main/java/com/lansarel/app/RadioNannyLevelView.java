/*
 * Draws recent mic levels as a bar chart held in a 48-slot ring buffer. pushLevel stores a 0–100
 * value as a fraction and redraws. onDraw lays the bars out oldest to newest, colours each against
 * the threshold, and draws a threshold line on the same vertical scale.
 */
package com.lansarel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/** Tiny rolling mic-level bar chart: green = quiet, orange = hot, line = trigger. */
public final class RadioNannyLevelView extends View {
    private static final int CAP = 48;

    /**
     * write is the next slot to overwrite. count grows to 48 and then stays there, after which
     * each push replaces the oldest sample.
     */
    private final float[] samples = new float[CAP];
    private int write;
    private int count;
    private float threshold = 0.35f;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thrPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadioNannyLevelView(Context c) {
        super(c);
        init();
    }

    public RadioNannyLevelView(Context c, AttributeSet a) {
        super(c, a);
        init();
    }

    private void init() {
        bgPaint.setColor(0xFF263238);
        thrPaint.setColor(0xFFFF7043);
        thrPaint.setStrokeWidth(3f);
        thrPaint.setStyle(Paint.Style.STROKE);
    }

    public void setThresholdPercent(int pct) {
        // Clamped to 0.05–0.95 so the line stays inside the chart; example: 40 becomes 0.40.
        threshold = Math.max(0.05f, Math.min(0.95f, pct / 100f));
        invalidate();
    }

    public void pushLevel(int pct) {
        float v = Math.max(0, Math.min(100, pct)) / 100f;
        samples[write] = v;
        write = (write + 1) % CAP;
        if (count < CAP) count++;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float w = getWidth();
        final float h = getHeight();
        canvas.drawRoundRect(0, 0, w, h, 24, 24, bgPaint);
        if (count <= 0) return;
        // Bars share the width left after 3 px gaps, with a 4 px minimum. Example: width 300 with
        // 48 bars gives 153/48 ≈ 3.2, so 4 is used.
        final float barW = Math.max(4f, (w - (count + 1) * 3f) / count);
        // Index of the oldest sample. Example: write 5 with a full buffer starts at 5; write 10
        // with count 3 starts at 7.
        int start = (write - count + CAP) % CAP;
        for (int i = 0; i < count; i++) {
            float v = samples[(start + i) % CAP];
            // Bars rise from 8 px above the bottom and use the height minus 16 px of padding. The
            // 4 px minimum keeps silence visible.
            float bh = Math.max(4f, (h - 16f) * v);
            float cx = 3f + i * (barW + 3f);
            canvas.drawRoundRect(cx, h - 8f - bh, cx + barW, h - 8f, 4, 4,
                    barPaint(v >= threshold, cx, bh));
        }
        float ty = h - 8f - threshold * (h - 16f);
        canvas.drawLine(8f, ty, w - 8f, ty, thrPaint);
    }

    private Paint barPaint(boolean hot, float cx, float bh) {
        // A new gradient spans each bar from its own top to bottom, so every bar shows the full
        // light-to-dark range.
        barPaint.setShader(new LinearGradient(
                cx, h() - 8f - bh, cx, h() - 8f,
                hot ? 0xFFFF8A65 : 0xFF81C784,
                hot ? 0xFFD84315 : 0xFF2E7D32,
                Shader.TileMode.CLAMP));
        return barPaint;
    }

    private float h() { return getHeight(); }
}

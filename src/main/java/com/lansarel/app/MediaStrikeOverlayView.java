package com.lansarel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Перечёркивание поверх фото, видео или файла: диагональ из угла в угол тем же цветом и типом,
 * что и у текста (1 пунктир, 2 двойная, 3 волна, 4 жирная, иначе тонкая).
 */
public class MediaStrikeOverlayView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color;
    private int type;
    private boolean on;

    public MediaStrikeOverlayView(Context context) {
        super(context);
    }

    public MediaStrikeOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** on false hides the overlay. */
    public void setStrike(int color, int type, boolean on) {
        this.color = color;
        this.type = type;
        this.on = on;
        setVisibility(on ? VISIBLE : GONE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (!on) return;
        float d = getResources().getDisplayMetrics().density;
        float w = getWidth();
        float h = getHeight();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((type == 4 ? 6f : 3f) * d);
        paint.setPathEffect(type == 1 ? new DashPathEffect(new float[]{14f * d, 9f * d}, 0f) : null);
        if (type == 2) {
            float off = 3f * d;
            c.drawLine(0, off, w - off, h, paint);
            c.drawLine(off, 0, w, h - off, paint);
        } else if (type == 3) {
            Path wave = new Path();
            float len = (float) Math.hypot(w, h);
            float step = 12f * d;
            float amp = 5f * d;
            wave.moveTo(0, 0);
            for (float x = 0; x < len; x += step) {
                wave.quadTo(x + step / 4, -amp, x + step / 2, 0);
                wave.quadTo(x + 3 * step / 4, amp, x + step, 0);
            }
            c.save();
            c.rotate((float) Math.toDegrees(Math.atan2(h, w)));
            c.drawPath(wave, paint);
            c.restore();
        } else {
            c.drawLine(0, 0, w, h, paint);
        }
    }
}

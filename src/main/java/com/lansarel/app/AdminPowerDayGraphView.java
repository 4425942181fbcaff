package com.lansarel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/** Столбики среднего тока (мА) по 24 часам текущих суток. */
public final class AdminPowerDayGraphView extends View {

    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axis = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] hourly = new float[24];

    public AdminPowerDayGraphView(Context c) {
        this(c, null);
    }

    public AdminPowerDayGraphView(Context c, @Nullable AttributeSet a) {
        super(c, a);
        bar.setColor(0xff29b6f6);
        axis.setColor(0xff607d8b);
        axis.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setHourlyMa(float[] hourMa) {
        hourly = hourMa != null ? hourMa.clone() : new float[24];
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = hourly.length;
        if (n == 0) return;
        float w = getWidth(), h = getHeight() - axis.getTextSize() - 4;
        float max = 0;
        for (float v : hourly) max = Math.max(max, v);
        float col = w / n;
        for (int i = 0; i < n; i++) {
            float bh = max > 0 ? h * hourly[i] / max : 0;
            canvas.drawRect(i * col + 1, h - bh, (i + 1) * col - 1, h, bar);
            if (i % 6 == 0) canvas.drawText(String.valueOf(i), i * col, getHeight() - 2, axis);
        }
        canvas.drawLine(0, h, w, h, axis);
    }
}

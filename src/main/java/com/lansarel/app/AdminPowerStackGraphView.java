package com.lansarel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/** Расход по часам, столбики сложены из долей приложений (свой цвет у каждой доли). */
public final class AdminPowerStackGraphView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axis = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[][] stacks = new float[24][1];
    private int[] colors = new int[1];

    public AdminPowerStackGraphView(Context c) {
        this(c, null);
    }

    public AdminPowerStackGraphView(Context c, @Nullable AttributeSet a) {
        super(c, a);
        axis.setColor(0xff607d8b);
    }

    /** stacks[час][доля], colors[доля]. */
    public void setStacks(float[][] hourStacks, int[] stackColors) {
        stacks = hourStacks != null ? hourStacks : new float[24][1];
        colors = stackColors != null ? stackColors : new int[1];
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = stacks.length;
        if (n == 0) return;
        float w = getWidth(), h = getHeight();
        float max = 0;
        for (float[] hour : stacks) {
            float sum = 0;
            for (float v : hour) sum += v;
            max = Math.max(max, sum);
        }
        float col = w / n;
        for (int i = 0; i < n && max > 0; i++) {
            float top = h;
            for (int s = 0; s < stacks[i].length; s++) {
                float part = h * stacks[i][s] / max;
                paint.setColor(s < colors.length ? colors[s] : 0xff90a4ae);
                canvas.drawRect(i * col + 1, top - part, (i + 1) * col - 1, top, paint);
                top -= part;
            }
        }
        canvas.drawLine(0, h - 1, w, h - 1, axis);
    }
}

package com.lansarel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Temperature curve with date or hour labels, a weather icon per point (drawn by
 * {@link WeatherIconPainter}), the temperature at peaks and dips, an optional °C scale and a
 * marker on one point.
 */
public class WeatherTempChartView extends View {

    /** How setSeries draws its series. */
    public static class Options {
        /** Small text and margins, for the mini card. */
        public boolean compact;
        public boolean showClouds = true;
        /** The value printed at each local maximum and minimum. */
        public boolean showTempAtPeaks = true;
        public boolean showYScale = true;
        /** A vertical grid line per point, stronger every 6 points (hours). */
        public boolean hourGrid24;
        /** Icons in a row above the curve instead of under it. */
        public boolean stackCloudAboveTemp;
        /** Every n-th label and icon is drawn; at least 1. */
        public int labelEvery = 1;
        /** The highlighted point, -1 for none. */
        public int markerIndex = -1;
    }

    private final List<Float> values = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private final List<Integer> codes = new ArrayList<>();
    private Options opts = new Options();

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint icon = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WeatherTempChartView(Context context) {
        super(context);
        init();
    }

    public WeatherTempChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        line.setColor(0xFFEF6C00);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(dp(2.5f));
        dot.setColor(0xFFEF6C00);
        grid.setColor(0x22000000);
        grid.setStrokeWidth(dp(1));
        text.setColor(0xFF455A64);
        marker.setColor(0x331565C0);
    }

    /** labels and codes go with values by index; missing ones are drawn as none. */
    public void setSeries(List<Float> values, List<String> labels, List<Integer> codes, Options options) {
        this.values.clear();
        this.labels.clear();
        this.codes.clear();
        if (values != null) this.values.addAll(values);
        if (labels != null) this.labels.addAll(labels);
        if (codes != null) this.codes.addAll(codes);
        this.opts = options != null ? options : new Options();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = values.size();
        if (n == 0) return;
        boolean compact = opts.compact;
        int every = Math.max(1, opts.labelEvery);
        float textSize = dp(compact ? 9 : 11);
        text.setTextSize(textSize);
        float iconSize = dp(compact ? 16 : 20);
        float pad = dp(compact ? 4 : 8);

        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (Float v : values) {
            float f = v != null ? v : 0f;
            min = Math.min(min, f);
            max = Math.max(max, f);
        }
        if (max - min < 2f) {
            float mid = (max + min) / 2f;
            min = mid - 1f;
            max = mid + 1f;
        }

        float left = pad + (opts.showYScale ? text.measureText("-00°") + pad : 0);
        float right = getWidth() - pad;
        float labelBand = textSize + pad;
        float iconBand = opts.showClouds ? iconSize + pad : 0;
        float top = pad + textSize + (opts.stackCloudAboveTemp ? iconBand : 0);
        float bottom = getHeight() - labelBand - (opts.stackCloudAboveTemp ? 0 : iconBand) - pad;
        if (bottom <= top || right <= left) return;
        float step = n > 1 ? (right - left) / (n - 1) : 0f;

        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int i = 0; i < n; i++) {
            float v = values.get(i) != null ? values.get(i) : 0f;
            xs[i] = n > 1 ? left + i * step : (left + right) / 2f;
            ys[i] = bottom - (v - min) / (max - min) * (bottom - top);
        }

        if (opts.hourGrid24) {
            for (int i = 0; i < n; i++) {
                grid.setAlpha(i % 6 == 0 ? 0x55 : 0x22);
                canvas.drawLine(xs[i], top, xs[i], bottom, grid);
            }
        }
        if (opts.showYScale) {
            text.setTextAlign(Paint.Align.RIGHT);
            grid.setAlpha(0x22);
            for (int k = 0; k <= 3; k++) {
                float v = min + (max - min) * k / 3f;
                float y = bottom - (bottom - top) * k / 3f;
                canvas.drawLine(left, y, right, y, grid);
                canvas.drawText(String.format(Locale.US, "%.0f°", v), left - pad / 2f, y + textSize / 3f, text);
            }
        }
        if (opts.markerIndex >= 0 && opts.markerIndex < n) {
            marker.setStrokeWidth(Math.max(dp(6), step * 0.6f));
            canvas.drawLine(xs[opts.markerIndex], top - textSize, xs[opts.markerIndex], bottom, marker);
        }

        Path path = new Path();
        path.moveTo(xs[0], ys[0]);
        for (int i = 1; i < n; i++) path.lineTo(xs[i], ys[i]);
        canvas.drawPath(path, line);
        float r = dp(compact ? 2.5f : 3f);
        for (int i = 0; i < n; i++) {
            canvas.drawCircle(xs[i], ys[i], i == opts.markerIndex ? r * 1.8f : r, dot);
        }

        text.setTextAlign(Paint.Align.CENTER);
        if (opts.showTempAtPeaks) {
            for (int i = 0; i < n; i++) {
                float v = values.get(i) != null ? values.get(i) : 0f;
                float prev = i > 0 && values.get(i - 1) != null ? values.get(i - 1) : v;
                float next = i < n - 1 && values.get(i + 1) != null ? values.get(i + 1) : v;
                boolean peak = v >= prev && v >= next && (v > prev || v > next || n == 1);
                boolean dip = v <= prev && v <= next && (v < prev || v < next);
                if (!peak && !dip && i != opts.markerIndex) continue;
                String t = String.format(Locale.US, "%.0f°", v);
                float y = dip && !peak ? ys[i] + textSize + r : ys[i] - r - dp(2);
                canvas.drawText(t, xs[i], y, text);
            }
        }

        for (int i = 0; i < n; i++) {
            if (i % every != 0 && i != n - 1) continue;
            if (i < labels.size() && labels.get(i) != null) {
                canvas.drawText(labels.get(i), xs[i], getHeight() - pad, text);
            }
            if (opts.showClouds && i < codes.size() && codes.get(i) != null) {
                float cy = opts.stackCloudAboveTemp
                        ? pad + textSize + iconSize / 2f
                        : bottom + pad + iconSize / 2f;
                WeatherIconPainter.draw(canvas, xs[i], cy, iconSize, codes.get(i), icon);
            }
        }
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }
}

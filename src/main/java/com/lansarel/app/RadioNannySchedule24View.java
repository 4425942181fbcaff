/*
 * Draws a bar chart of per-slot noise levels on a 0..100 scale, with a horizontal threshold line.
 * Data comes either from a list of schedule entries or from a JSON array of slot objects. Both
 * setters size the three parallel arrays through ensureCapacity, reset every slot to level zero
 * with its index as a two-digit label, copy in up to 48 entries, and then invalidate so onDraw
 * repaints. A bar is orange when its slot is flagged as an alarm or its level reaches the
 * threshold, and green otherwise. With detectionOnly set, empty slots are drawn as thin grey
 * ticks. Ten or more slots switch to a dense layout of 1px bars with sparser labels.
 */
package com.lansarel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Grafic pe sloturi pentru Radio Nanny:
 * - implicit 24 sloturi, pana la 48
 * - verde pentru zgomot sub prag
 * - portocaliu cand depaseste pragul sau este alarma
 * Fiecare bara foloseste gradient vertical.
 */
public final class RadioNannySchedule24View extends View {
    /**
     * The per-slot arrays can be longer than slotCount after the count shrinks, so only the first
     * slotCount entries are meaningful.
     */
    private int[] maxLevels = new int[24];
    private boolean[] alarms = new boolean[24];
    private String[] hourLabels = new String[24];
    private int slotCount = 24;
    private int threshold = 35;
    private boolean detectionOnly = true;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thrPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadioNannySchedule24View(Context context) {
        super(context);
        init();
    }

    public RadioNannySchedule24View(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        bgPaint.setColor(0xFF263238);
        thrPaint.setColor(0xFFFF7043);
        thrPaint.setStrokeWidth(2f);
        hourPaint.setColor(0xFFB0BEC5);
        hourPaint.setTextAlign(Paint.Align.CENTER);
        ensureCapacity(24);
        for (int i = 0; i < 24; i++) hourLabels[i] = String.format(Locale.US, "%02d", i);
    }

    /**
     * Reallocates only when growing, so going from 48 to 24 slots keeps the larger arrays and just
     * lowers slotCount. A count of 0 or less becomes 1.
     */
    private void ensureCapacity(int count) {
        int c = Math.max(1, count);
        if (maxLevels == null || maxLevels.length < c) {
            maxLevels = new int[c];
            alarms = new boolean[c];
            hourLabels = new String[c];
        }
        slotCount = c;
    }

    public void setThreshold(int threshold) {
        this.threshold = Math.max(5, Math.min(90, threshold));
        invalidate();
    }

    /** @param schedule one entry per slot; at most 48 are used. */
    public void setFromSchedule(List<LansarelApi.RadioNannyScheduleHour> schedule) {
        // A null list gives 24 empty slots, an empty list gives a single slot, and a 60-entry list
        // is cut to 48.
        int count = schedule != null ? Math.min(48, Math.max(1, schedule.size())) : 24;
        ensureCapacity(count);
        // clear first
        for (int i = 0; i < slotCount; i++) {
            maxLevels[i] = 0;
            alarms[i] = false;
            hourLabels[i] = String.format(Locale.US, "%02d", i);
        }
        if (schedule != null) {
            int n = Math.min(slotCount, schedule.size());
            for (int i = 0; i < n; i++) {
                LansarelApi.RadioNannyScheduleHour h = schedule.get(i);
                if (h == null) continue;
                maxLevels[i] = h.maxLevel;
                // The alarm flag is tested against the threshold already stored, so setThreshold
                // should come first if slots are to be marked by a new value. onDraw also re-tests
                // each level when drawing.
                alarms[i] = h.alarm || h.maxLevel >= threshold;
                if (h.hourLabel != null && !h.hourLabel.isEmpty()) {
                    // Labels longer than five characters are cut; for example, "14:30:00" shows as
                    // "14:30".
                    hourLabels[i] = h.hourLabel.length() > 5 ? h.hourLabel.substring(0, 5) : h.hourLabel;
                } else {
                    hourLabels[i] = String.format(Locale.US, "%02d", h.hour);
                }
            }
        }
        invalidate();
    }

    /** Fills the slots from a JSONArray of slot objects. */
    public void setFromJson(JSONArray arr, int thresholdPct) {
        this.threshold = Math.max(5, Math.min(90, thresholdPct));
        // Unlike setFromSchedule, an empty or null array falls back to 24 slots. The threshold is
        // set first so the alarm test below already uses it.
        int count = arr != null && arr.length() > 0 ? Math.min(48, arr.length()) : 24;
        ensureCapacity(count);
        for (int i = 0; i < slotCount; i++) {
            maxLevels[i] = 0;
            alarms[i] = false;
            hourLabels[i] = String.format(Locale.US, "%02d", i);
        }
        if (arr != null) {
            int n = Math.min(slotCount, arr.length());
            for (int i = 0; i < n; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                maxLevels[i] = o.optInt("maxLevel", 0);
                alarms[i] = o.optBoolean("alarm", false) || maxLevels[i] >= threshold;
                String lbl = o.optString("hourLabel", "");
                // Falls back to minuteLabel, and then to the numeric hour (the slot index if
                // absent) formatted as two digits.
                if (lbl.isEmpty()) lbl = o.optString("minuteLabel", "");
                if (!lbl.isEmpty()) {
                    hourLabels[i] = lbl.length() > 5 ? lbl.substring(0, 5) : lbl;
                } else {
                    hourLabels[i] = String.format(Locale.US, "%02d", o.optInt("hour", i));
                }
            }
        }
        invalidate();
    }

    public void setDetectionOnly(boolean detectionOnly) {
        this.detectionOnly = detectionOnly;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0 || slotCount <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        float padL = 4f;
        float padR = 4f;
        // The bottom padding reserves room for labels; chartH is the height of the rounded
        // background and of the bar area.
        float padB = density * 14f;
        float chartH = h - padB - 2f;
        canvas.drawRoundRect(0, 0, w, chartH, 12f, 12f, bgPaint);

        // De la 10 sloturi in sus: bare de 1px centrate in sloturi egale pe toata latimea.
        boolean dense = slotCount >= 10;
        float barW;
        float gap;
        float slotSpan;
        if (dense) {
            // In dense mode the full width is split into equal slots with a 1px bar centred in
            // each. For example, 24 slots on 480px give 20px slots with bars at x = 9.5, 29.5, and
            // so on.
            slotSpan = w / slotCount;
            barW = 1f;
            gap = 0f;
        } else {
            // In sparse mode gaps of about 1.2dp sit at both ends and between bars, and bars are
            // at least 2dp wide. For example, 6 slots on 300px at density 2 give gap 2.4 and barW
            // (300 - 7*2.4) / 6 = 47.2.
            gap = Math.max(1f, density * 1.2f);
            barW = Math.max(2f * density, (w - (slotCount + 1) * gap) / slotCount);
            slotSpan = barW + gap;
        }
        float baseY = chartH - 4f;
        // The threshold line sits at the threshold's percentage of (chartH - 12) above baseY. For
        // example, threshold 35 with chartH 112 gives baseY 108 and a line at 108 - 35 = 73.
        float thrY = baseY - (threshold / 100f) * (chartH - 12f);

        float labelTextSize = dense ? Math.max(7f * density, 8f * density)
            : Math.max(7f * density, Math.min(9f * density, barW * 0.9f));
        hourPaint.setTextSize(labelTextSize);

        for (int i = 0; i < slotCount; i++) {
            float x = dense ? i * slotSpan + (slotSpan - barW) * 0.5f
                            : i * slotSpan + gap;
            int v = maxLevels[i];
            // Re-testing the level against the current threshold lets a later setThreshold
            // recolour bars without reloading the data.
            boolean isAlarm = alarms[i] || v >= threshold;

            // Slot fara activitate cand detectionOnly: o linie fina in loc de bara goala
            if (detectionOnly && v <= 0 && !isAlarm) {
                barPaint.setShader(null);
                barPaint.setColor(0xFF37474F);
                float lineW = dense ? 1f : barW * 0.3f;
                float lineX = dense ? x : x + barW * 0.35f;
                canvas.drawRect(lineX, chartH - 8f, lineX + lineW, baseY, barPaint);
            } else {
                float clamped = Math.max(0f, Math.min(100f, v));
                // Minimum heights keep small values visible: 12px for alarms, 8px for a nonzero
                // level in detectionOnly mode, and 2px otherwise. Above those minimums, height
                // scales with the level clamped to 0..100 over (chartH - 14).
                float barH = Math.max(isAlarm ? 12f : (detectionOnly && v > 0 ? 8f : 2f),
                    (clamped / 100f) * (chartH - 14f));
                float y = baseY - barH;
                int topColor = isAlarm ? 0xFFFF8A65 : 0xFF81C784;
                int bottomColor = isAlarm ? 0xFFD84315 : 0xFF2E7D32;
                // A new gradient is built per bar because its vertical span depends on that bar's
                // top.
                barPaint.setShader(new LinearGradient(x, y, x, baseY, topColor, bottomColor, Shader.TileMode.CLAMP));
                if (dense) {
                    canvas.drawRect(x, y, x + barW, baseY, barPaint);
                } else {
                    canvas.drawRoundRect(x, y, x + barW, baseY, 2f, 2f, barPaint);
                }
            }

            // eticheta: pana la 12 sloturi sub fiecare bara, altfel la fiecare (slotCount / 12) slot
            boolean drawHour = !dense || (i % Math.max(1, slotCount / 12) == 0) || slotCount <= 10;
            if (drawHour) {
                float labelX = dense ? i * slotSpan + slotSpan * 0.5f
                                     : x + barW / 2f;
                canvas.drawText(hourLabels[i], labelX, h - 2f, hourPaint);
            }
        }

        // Drawn after the loop so the threshold line lies over the bars.
        canvas.drawLine(padL, thrY, w - padR, thrY, thrPaint);
    }
}

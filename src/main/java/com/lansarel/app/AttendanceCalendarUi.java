/*
 * Builds the attendance calendar from work sessions and closed-period markers found in chat
 * messages. collectPeriodEndsAsc turns `month_reset` attendance metadata into sorted period-end
 * day keys. buildClosedBands turns those keys into colored, labelled time ranges. bind then lays
 * out one grid per month, tinting each day with tintForDay and showing per-day hours from
 * hoursByDay, plus an optional list of closed periods. The static showAllMonths flag and the
 * shared calZoom factor hold state across every call, so all calendars in the process share one
 * view mode and one zoom level.
 */
package com.lansarel.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Календарь смен: сетка месяцев с цветными зонами текущего и закрытых периодов,
 * список закрытых периодов.
 */
public final class AttendanceCalendarUi {

    /** Текущий период. */
    public static final int CURRENT_BG = 0xFFBBDEFB;
    /**
     * Text color paired with CURRENT_BG; tintForDay returns the two together with closedIdx -1.
     */
    public static final int CURRENT_FG = 0xFF0D47A1;

    /** Закрытые периоды; цвета повторяются по кругу. */
    public static final int[] CLOSED_BG = {
            0xFFC8E6C9, // зелёный
            0xFFFFE0B2, // оранжевый
            0xFFE1BEE7, // фиолетовый
            0xFFB2EBF2, // циан
            0xFFFFCDD2, // красный
            0xFFFFF9C4, // жёлтый
    };
    /**
     * Parallel to CLOSED_BG with the same length, so closedBg and closedFg given one index always
     * return a matching background and text pair.
     */
    public static final int[] CLOSED_FG = {
            0xFF1B5E20,
            0xFFE65100,
            0xFF6A1B9A,
            0xFF006064,
            0xFFB71C1C,
            0xFFF57F17,
    };

    /**
     * Only static members, so no instances are ever created.
     */
    private AttendanceCalendarUi() {}

    public static int closedBg(int idx) {
        // floorMod keeps the index in range for any int, including negatives: with six colors, 7
        // maps to 1 and -1 maps to 5, so colors repeat instead of throwing.
        return CLOSED_BG[Math.floorMod(idx, CLOSED_BG.length)];
    }

    public static int closedFg(int idx) {
        // Uses the same wrapping as closedBg so foreground and background stay paired for any
        // index.
        return CLOSED_FG[Math.floorMod(idx, CLOSED_FG.length)];
    }

    /**
     * Концы закрытых периодов (month_reset) не позже текущего конца плюс сам текущий конец.
     * Сортировка по возрастанию.
     */
    public static List<String> collectPeriodEndsAsc(List<ChatMessage> chat, String currentEndDay) {
        // The current end is normalized the same way as each marker's end, so the string
        // comparisons below compare like with like. A null result turns off the upper-bound filter
        // entirely.
        String cur = AttendanceWorkPeriod.normalizeDayKey(currentEndDay);
        // The TreeSet drops duplicate ends, such as two resets for the same day, and keeps string
        // order. Ordering is chronological only because keys share a fixed-width year-first
        // layout, which the yyyyMM prefix handling in this class also relies on.
        TreeSet<String> ends = new TreeSet<>();
        if (chat != null) {
            for (ChatMessage m : chat) {
                if (m == null || m.meta == null) {
                    continue;
                }
                // A malformed metadata object on one message is swallowed here, so it skips only
                // that message and never aborts the scan.
                try {
                    JSONObject att = m.meta.optJSONObject("attendance");
                    if (att == null) {
                        continue;
                    }
                    if (!"month_reset".equals(att.optString("kind", ""))) {
                        continue;
                    }
                    String pe = AttendanceWorkPeriod.normalizeDayKey(att.optString("periodEndDay", ""));
                    if (pe == null) {
                        continue;
                    }
                    // Ends after the current end are dropped. An end equal to it is kept, and the
                    // TreeSet merges it with the current end added below.
                    if (cur != null && pe.compareTo(cur) > 0) {
                        continue;
                    }
                    ends.add(pe);
                } catch (Exception ignored) {}
            }
        }
        // When present, the current end is always the last element because nothing later survives
        // the filter above. An empty chat with a valid current end therefore yields a one-element
        // list.
        if (cur != null) {
            ends.add(cur);
        }
        return new ArrayList<>(ends);
    }

    /** Строит зоны закрытых периодов между последовательными концами. */
    public static List<ClosedBand> buildClosedBands(List<String> ascEndDays) {
        List<ClosedBand> out = new ArrayList<>();
        // Each end closes a band that runs from the day after the previous end to this end. If the
        // previous end is the 15th, the next band starts at 00:00 on the 16th and ends at the
        // close of its own end day.
        for (int i = 0; i < ascEndDays.size(); i++) {
            String endD = ascEndDays.get(i);
            if (TextUtils.isEmpty(endD)) {
                continue;
            }
            long endMs = AttendanceWorkPeriod.endOfDayMs(endD);
            long startMs;
            // The first end has no predecessor, so its start comes from the work period of the
            // month containing that end. If that period would start after the end, the band falls
            // back to the first of the end's calendar month, built from the key's year-month
            // prefix.
            if (i == 0) {
                startMs = AttendanceWorkPeriod.forMonth(endMs).startMsInclusive;
                if (startMs > endMs) {
                    startMs = AttendanceWorkPeriod.startOfDayMs(endD.substring(0, 6) + "01");
                }
            } else {
                startMs = AttendanceWorkPeriod.startOfDayMs(
                        AttendanceWorkPeriod.addDays(ascEndDays.get(i - 1), 1));
            }
            // Skips a band whose start is still after its end, for example when two ends are out
            // of order. Skipped indices are not reused.
            if (startMs > endMs) {
                continue;
            }
            String label;
            try {
                SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                // The label shows both inclusive days in dd.MM.yyyy form. On a formatting failure
                // only the end day is shown, through formatDayKey.
                label = f.format(new Date(startMs)) + " — " + f.format(new Date(endMs));
            } catch (Exception e) {
                label = formatDayKey(endD);
            }
            // The band keeps its list position i as idx and for its colors even when earlier
            // entries were skipped, so indices can have gaps but an end keeps its color.
            out.add(new ClosedBand(endD, startMs, endMs, i, closedBg(i), closedFg(i), label));
        }
        return out;
    }

    /**
     * Immutable description of one closed period. startMs is a start of day and endMs an end of
     * day, both inclusive in tintForDay's range test, with colors chosen from idx.
     */
    public static final class ClosedBand {
        public final String endDay;
        public final long startMs;
        public final long endMs;
        public final int idx;
        public final int bg;
        public final int fg;
        public final String rangeLabel;

        public ClosedBand(String endDay, long startMs, long endMs, int idx, int bg, int fg, String rangeLabel) {
            this.endDay = endDay;
            this.startMs = startMs;
            this.endMs = endMs;
            this.idx = idx;
            this.bg = bg;
            this.fg = fg;
            this.rangeLabel = rangeLabel;
        }
    }

    /**
     * Colors for one day cell, plus the index of the closed band the day belongs to.
     */
    public static final class DayTint {
        public final int bg;
        public final int fg;
        /** &gt;=0 — закрытый период; -1 — текущий. */
        public final int closedIdx;

        public DayTint(int bg, int fg, int closedIdx) {
            this.bg = bg;
            this.fg = fg;
            this.closedIdx = closedIdx;
        }

        public boolean isClosed() {
            return closedIdx >= 0;
        }
    }

    /** Цвет ячейки для дня (null — без цветной подсветки периода). */
    @Nullable
    public static DayTint tintForDay(String dayKey, List<ClosedBand> bands,
                                     @Nullable AttendanceWorkPeriod.BoundarySplit split) {
        // Comparisons use the day's start only. A day counts as inside a band when its midnight
        // lies within the band's inclusive start and end.
        if (TextUtils.isEmpty(dayKey)) {
            return null;
        }
        long dayStart = AttendanceWorkPeriod.startOfDayMs(dayKey);
        // Closed bands are checked before the current period, and the first matching band in list
        // order wins. A day covered by both is therefore painted as closed.
        for (ClosedBand b : bands) {
            if (dayStart >= b.startMs && dayStart <= b.endMs) {
                return new DayTint(b.bg, b.fg, b.idx);
            }
        }
        // Any day from the current start onward gets the current tint; no upper bound is checked,
        // so future days are included too.
        if (split != null && dayStart >= split.currentStartMs) {
            return new DayTint(CURRENT_BG, CURRENT_FG, -1);
        }
        return null;
    }

    private static String formatDayKey(String dayKey) {
        // Only an 8-character yyyyMMdd key is rearranged to dd.MM.yyyy; any other length comes
        // back unchanged.
        if (dayKey.length() != 8) {
            return dayKey;
        }
        return dayKey.substring(6, 8) + "." + dayKey.substring(4, 6) + "." + dayKey.substring(0, 4);
    }

    /**
     * Adds each session's hours to the calendar days it touches, splitting at local midnight. A
     * session from 22:00 to 02:00 adds its 22:00–24:00 part to the first day and its 00:00–02:00
     * part to the next. Null rows and sessions with zero or negative length are skipped.
     */
    private static Map<String, Double> hoursByDay(List<AttendanceSessionPrefs.SessionRow> sessions) {
        Map<String, Double> dayHours = new HashMap<>();
        for (AttendanceSessionPrefs.SessionRow row : sessions) {
            if (row == null || row.endMs <= row.startMs) {
                continue;
            }
            long cur = startOfDayMsLong(row.startMs);
            // Walks day by day from the midnight before the session start. Each segment is the
            // session clipped to [cur, next local midnight), so only the overlapping part is
            // counted for that day.
            while (cur < row.endMs) {
                long nextDay = AttendanceSessionPrefs.nextDayStartMs(cur);
                long segStart = Math.max(row.startMs, cur);
                long segEnd = Math.min(row.endMs, nextDay);
                if (segEnd > segStart) {
                    String dayKey = AttendanceWorkPeriod.dayKeyFromMs(cur);
                    Double prev = dayHours.get(dayKey);
                    dayHours.put(dayKey, (prev != null ? prev : 0d)
                            + AttendanceSessionPrefs.hoursBetween(segStart, segEnd));
                }
                cur = nextDay;
            }
        }
        return dayHours;
    }

    /**
     * Local midnight of the given instant, using the default Calendar time zone.
     */
    private static long startOfDayMsLong(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Месяц yyyyMM пересекается с текущим периодом (для свёрнутого вида). */
    public static boolean ymInCurrentPeriod(String ym, @Nullable AttendanceWorkPeriod.BoundarySplit split) {
        // Missing period data or a short key returns true, so nothing is hidden when there is no
        // way to check.
        if (split == null || ym == null || ym.length() < 6) {
            return true;
        }
        int y = Integer.parseInt(ym.substring(0, 4));
        int mo = Integer.parseInt(ym.substring(4, 6)) - 1;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Calendar.YEAR, y);
        c.set(Calendar.MONTH, mo);
        c.set(Calendar.DAY_OF_MONTH, 1);
        long monthStart = c.getTimeInMillis();
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        long monthEnd = c.getTimeInMillis();
        // The upper edge is the later of the period end and now, so the month containing today
        // still counts after the recorded end has passed.
        long nowMs = Math.max(split.currentEndMs, System.currentTimeMillis());
        // Standard interval-overlap test: a month is excluded only if it ends before the current
        // start or begins after that upper edge.
        return !(monthEnd < split.currentStartMs || monthStart > nowMs);
    }

    /** День не раньше начала текущего периода (или нет данных для проверки). */
    public static boolean dayInCurrentPeriod(String dayKey, @Nullable AttendanceWorkPeriod.BoundarySplit split) {
        // Like tintForDay's current check, this tests only the lower bound, so every later day
        // passes.
        return split == null || TextUtils.isEmpty(dayKey)
                || AttendanceWorkPeriod.startOfDayMs(dayKey) >= split.currentStartMs;
    }

    /** false — свёрнутый вид: только месяцы текущего периода. */
    public static boolean showAllMonths = false;

    /**
     * Zoom factor shared by every calendar, kept between rebinds and clamped to 0.7–2.2 by the
     * pinch handler.
     */
    private static float calZoom = 1f;

    /**
     * Pinch на сетке месяцев — больше/меньше ячейки. Жесты двумя пальцами поглощаются.
     */
    public static void wirePinchZoom(final View calView, final View wideTarget) {
        if (calView == null || wideTarget == null) {
            return;
        }
        // The view tag marks a view that already has the pinch handler. A repeat call only
        // reapplies the stored zoom, so listeners and detectors are never stacked on one view.
        Object wired = calView.getTag(R.id.att_overlay_cal_zoom_wrap);
        if (Boolean.TRUE.equals(wired)) {
            applyCalZoom(wideTarget);
            return;
        }
        calView.setTag(R.id.att_overlay_cal_zoom_wrap, Boolean.TRUE);
        final ScaleGestureDetector pinch = new ScaleGestureDetector(
                calView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Multiplies the running zoom by the gesture's scale and clamps it. At
                        // 2.0, a pinch factor of 1.5 would give 3.0 and is cut to 2.2.
                        calZoom = Math.max(0.7f, Math.min(2.2f, calZoom * detector.getScaleFactor()));
                        applyCalZoom(wideTarget);
                        return true;
                    }
                });
        // Every event goes to the detector first. Events are consumed while a pinch is running or
        // more than one pointer is down, and single-finger events return false so scrolling and
        // taps still reach other handlers.
        calView.setOnTouchListener((v, ev) -> {
            pinch.onTouchEvent(ev);
            if (pinch.isInProgress()) {
                return true;
            }
            if (ev.getPointerCount() > 1) {
                return true;
            }
            return ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN;
        });
        applyCalZoom(wideTarget);
    }

    private static void applyCalZoom(View scale) {
        scale.setScaleX(calZoom);
        scale.setScaleY(calZoom);
    }

    public static void bind(
            Context ctx,
            LinearLayout container,
            LinearLayout closedSummaryContainer,
            List<AttendanceSessionPrefs.SessionRow> sessions,
            List<ClosedBand> closedBands,
            @Nullable AttendanceWorkPeriod.BoundarySplit split) {
        // Both containers are cleared and fully rebuilt on every call, so bind can be repeated
        // after data or mode changes.
        if (container != null) {
            container.removeAllViews();
        }
        if (container != null) {
            Map<String, Double> dayHours = hoursByDay(sessions);
            Set<String> monthKeys = new TreeSet<>();
            // Every month that has recorded hours starts as a candidate, taken from the yyyyMM
            // prefix of its day key.
            for (String dk : dayHours.keySet()) {
                if (dk != null && dk.length() >= 6) {
                    monthKeys.add(dk.substring(0, 6));
                }
            }
            if (showAllMonths) {
                for (ClosedBand b : closedBands) {
                    // In the full view every month a closed band touches is added. Pinning the
                    // cursor to day 1 at noon and the end to noon of its end day makes the loop
                    // include the end month: a band from mid-March to early May yields March,
                    // April and May.
                    Calendar cc = Calendar.getInstance();
                    cc.setTimeInMillis(b.startMs);
                    cc.set(Calendar.DAY_OF_MONTH, 1);
                    cc.set(Calendar.HOUR_OF_DAY, 12);
                    Calendar endCal = Calendar.getInstance();
                    endCal.setTimeInMillis(b.endMs);
                    endCal.set(Calendar.HOUR_OF_DAY, 12);
                    while (!cc.after(endCal)) {
                        monthKeys.add(String.format(Locale.US, "%04d%02d", cc.get(Calendar.YEAR),
                                cc.get(Calendar.MONTH) + 1));
                        cc.add(Calendar.MONTH, 1);
                    }
                }
            }
            if (split != null) {
                Calendar cc = Calendar.getInstance();
                cc.setTimeInMillis(split.currentStartMs);
                cc.set(Calendar.DAY_OF_MONTH, 1);
                cc.set(Calendar.HOUR_OF_DAY, 12);
                Calendar endCal = Calendar.getInstance();
                // The current period runs to the later of its end and now, matching
                // ymInCurrentPeriod, so the month of today is shown even with no sessions yet.
                endCal.setTimeInMillis(Math.max(split.currentEndMs, System.currentTimeMillis()));
                endCal.set(Calendar.HOUR_OF_DAY, 12);
                while (!cc.after(endCal)) {
                    monthKeys.add(String.format(Locale.US, "%04d%02d", cc.get(Calendar.YEAR),
                            cc.get(Calendar.MONTH) + 1));
                    cc.add(Calendar.MONTH, 1);
                }
            }
            // In the collapsed view, months outside the current period are removed, including
            // months that were added only because they had hours.
            if (!showAllMonths && split != null) {
                for (Iterator<String> it = monthKeys.iterator(); it.hasNext(); ) {
                    if (!ymInCurrentPeriod(it.next(), split)) {
                        it.remove();
                    }
                }
            }

            // An empty month set shows a text placeholder and no legend.
            if (monthKeys.isEmpty()) {
                TextView empty = new TextView(ctx);
                empty.setText("Нет дней для календаря");
                empty.setTextColor(0xFF78909C);
                empty.setTextSize(13);
                container.addView(empty);
            } else {
                container.addView(legendRow(ctx, closedBands));
                String[] monthNames = {
                        "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
                        "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"
                };
                // The TreeSet iterates yyyyMM keys in string order, which is chronological, so
                // grids appear oldest first.
                for (String ym : monthKeys) {
                    View mv = monthGrid(ctx, ym, monthNames, dayHours, closedBands, split);
                    container.addView(mv);
                }
            }
            // The rebuilt grids get the stored zoom at once, so a rebind does not reset the
            // visible scale.
            applyCalZoom(container);
        }

        if (closedSummaryContainer != null) {
            closedSummaryContainer.removeAllViews();
            // The closed list appears only in the full view and only when bands exist; otherwise
            // the container is hidden and stays empty.
            if (!showAllMonths || closedBands.isEmpty()) {
                closedSummaryContainer.setVisibility(View.GONE);
            } else {
                closedSummaryContainer.setVisibility(View.VISIBLE);
                TextView title = new TextView(ctx);
                title.setText(R.string.attendance_times_closed_list_title);
                title.setTypeface(null, Typeface.BOLD);
                title.setTextColor(0xFF37474F);
                title.setTextSize(14);
                title.setPadding(0, 0, 0, dp(ctx, 6));
                closedSummaryContainer.addView(title);
                for (int i = 0; i < closedBands.size(); i++) {
                    ClosedBand b = closedBands.get(i);
                    // Hours and worked-day counts are computed from the raw sessions over the
                    // band's own range, not from the per-day map used by the grids.
                    double hrs = AttendanceWorkPeriod.hoursInRange(sessions, b.startMs, b.endMs);
                    int wd = AttendanceWorkPeriod.workDaysFactInRange(sessions, b.startMs, b.endMs);
                    TextView row = new TextView(ctx);
                    // The row number i + 1 matches the legend's closed entry for the same band,
                    // and the row uses that band's colors so the two can be matched visually.
                    row.setText(ctx.getString(R.string.attendance_times_closed_item_fmt,
                            i + 1, b.rangeLabel, wd, AttendanceSessionPrefs.formatHours(hrs)));
                    row.setTextColor(b.fg);
                    row.setBackgroundColor(b.bg);
                    row.setTextSize(13);
                    row.setTypeface(null, Typeface.BOLD);
                    row.setPadding(dp(ctx, 10), dp(ctx, 8), dp(ctx, 10), dp(ctx, 8));
                    LinearLayout.LayoutParams lp =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.bottomMargin = dp(ctx, 6);
                    row.setLayoutParams(lp);
                    closedSummaryContainer.addView(row);
                }
            }
        }
    }

    /**
     * The first two entries always appear. Closed-band entries appear only in the full view, which
     * matches monthGrid dropping closed tints in the collapsed view.
     */
    private static View legendRow(Context ctx, List<ClosedBand> closedBands) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, 0, 0, dp(ctx, 6));
        addLegendLine(ctx, row, CURRENT_BG, "Текущий период");
        addLegendLine(ctx, row, 0xFFF5F7FA, "Без смен");
        if (showAllMonths) {
            for (int i = 0; i < closedBands.size(); i++) {
                addLegendLine(ctx, row, closedBands.get(i).bg, "Закрытый " + (i + 1));
            }
        }
        return row;
    }

    /**
     * One legend entry: a 12 dp square filled with the color, followed by its label.
     */
    private static void addLegendLine(Context ctx, LinearLayout row, int color, String label) {
        LinearLayout line = new LinearLayout(ctx);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, dp(ctx, 2), 0, dp(ctx, 2));
        View sw = new View(ctx);
        LinearLayout.LayoutParams swp = new LinearLayout.LayoutParams(dp(ctx, 12), dp(ctx, 12));
        swp.rightMargin = dp(ctx, 6);
        sw.setLayoutParams(swp);
        sw.setBackgroundColor(color);
        TextView tv = new TextView(ctx);
        tv.setText(label);
        tv.setTextSize(11);
        tv.setTextColor(0xFF546E7A);
        line.addView(sw);
        line.addView(tv);
        row.addView(line);
    }

    private static View monthGrid(
            Context ctx,
            String yyyymm,
            String[] monthNames,
            Map<String, Double> dayHours,
            List<ClosedBand> closedBands,
            @Nullable AttendanceWorkPeriod.BoundarySplit split) {
        // The key is parsed as a four-digit year followed by a two-digit month; non-digit text
        // throws NumberFormatException.
        int y = Integer.parseInt(yyyymm.substring(0, 4));
        int monthIdx = Integer.parseInt(yyyymm.substring(4, 6)) - 1;
        LinearLayout grid = new LinearLayout(ctx);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setBackgroundColor(Color.WHITE);
        grid.setPadding(dp(ctx, 8), dp(ctx, 8), dp(ctx, 8), dp(ctx, 10));
        LinearLayout.LayoutParams glp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        glp.bottomMargin = dp(ctx, 10);
        grid.setLayoutParams(glp);

        TextView title = new TextView(ctx);
        // Falls back to the raw key when the month number is outside 1–12.
        title.setText((monthIdx >= 0 && monthIdx < monthNames.length ? monthNames[monthIdx] : yyyymm)
                + " " + y);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(0xFF0D47A1);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(14);
        title.setPadding(0, 0, 0, dp(ctx, 6));
        grid.addView(title);

        String[] wd = {"пн", "вт", "ср", "чт", "пт", "сб", "вс"};
        LinearLayout wk = new LinearLayout(ctx);
        wk.setOrientation(LinearLayout.HORIZONTAL);
        // Weight sum 7 with weight 1 per label gives seven equal columns, the same split the week
        // rows use.
        wk.setWeightSum(7f);
        for (String s : wd) {
            TextView tv = new TextView(ctx);
            tv.setText(s);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(10);
            tv.setTextColor(0xFF78909C);
            tv.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            tv.setLayoutParams(lp);
            wk.addView(tv);
        }
        grid.addView(wk);

        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(Calendar.YEAR, y);
        cal.set(Calendar.MONTH, monthIdx);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // Смещение первого дня: понедельник — 0
        int first = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        int day = 1;
        int cell = 0;
        LinearLayout current = null;
        // A new week row is started whenever the cell count reaches a multiple of seven, for
        // leading blanks and for days alike. Current is always set before use because cell 0
        // always opens a row.
        while (cell < first) {
            if (cell % 7 == 0) {
                current = newWeekRow(ctx);
                grid.addView(current);
            }
            current.addView(emptyDayCell(ctx));
            cell++;
        }
        while (day <= days) {
            if (cell % 7 == 0) {
                current = newWeekRow(ctx);
                grid.addView(current);
            }
            // Day numbers are zero-padded to two digits so the key has the same yyyyMMdd form used
            // by the per-day hours map and by tintForDay.
            String dayKey = yyyymm + (day < 10 ? "0" + day : String.valueOf(day));
            Double hoursObj = dayHours.get(dayKey);
            double hours = hoursObj != null ? hoursObj : 0d;
            DayTint tint = tintForDay(dayKey, closedBands, split);
            // In the collapsed view closed tints are dropped, leaving such a day to the default or
            // worked-day colors in dayCell.
            if (tint != null && tint.isClosed() && !showAllMonths) {
                tint = null;
            }
            current.addView(dayCell(ctx, day, hours, tint));
            day++;
            cell++;
        }
        // Pads the last week with blanks: a 31-day month with two leading blanks fills 33 cells,
        // so two more complete the fifth row of 35.
        while (cell % 7 != 0) {
            current.addView(emptyDayCell(ctx));
            cell++;
        }
        return grid;
    }

    private static LinearLayout newWeekRow(Context ctx) {
        LinearLayout wk = new LinearLayout(ctx);
        wk.setOrientation(LinearLayout.HORIZONTAL);
        wk.setWeightSum(7f);
        wk.setPadding(0, dp(ctx, 2), 0, dp(ctx, 2));
        return wk;
    }

    /**
     * INVISIBLE rather than GONE keeps the weighted column width so later cells stay aligned under
     * their weekday labels.
     */
    private static View emptyDayCell(Context ctx) {
        View empty = new View(ctx);
        LinearLayout.LayoutParams elp =
                new LinearLayout.LayoutParams(0, dp(ctx, 36), 1f);
        empty.setLayoutParams(elp);
        empty.setVisibility(View.INVISIBLE);
        return empty;
    }

    private static View dayCell(Context ctx, int day, double hours, @Nullable DayTint tint) {
        LinearLayout cell = new LinearLayout(ctx);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams clp =
                new LinearLayout.LayoutParams(0, dp(ctx, 40), 1f);
        clp.setMargins(dp(ctx, 1), dp(ctx, 1), dp(ctx, 1), dp(ctx, 1));
        cell.setLayoutParams(clp);

        int bg = tint != null ? tint.bg : 0xFFF5F7FA;
        int fg = tint != null ? tint.fg : 0xFF90A4AE;
        // More than 0.01 hours counts as worked. A worked day with no period tint gets the same
        // color pair as closed band 0; a tinted day keeps its tint and shows work only through
        // bold text and the hours line.
        if (hours > 0.01 && tint == null) {
            bg = 0xFFC8E6C9;
            fg = 0xFF1B5E20;
        }
        cell.setBackgroundColor(bg);

        TextView num = new TextView(ctx);
        num.setText(String.valueOf(day));
        num.setTextColor(fg);
        num.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        num.setTypeface(null, hours > 0.01 ? Typeface.BOLD : Typeface.NORMAL);
        num.setGravity(Gravity.CENTER);
        cell.addView(num);

        if (hours > 0.01) {
            TextView hr = new TextView(ctx);
            // Hour suffixes are stripped from the formatted value so that only the number fits in
            // the small cell.
            hr.setText(AttendanceSessionPrefs.formatHours(hours).replace(" ч", "").replace("ч", "").trim());
            hr.setTextColor(fg);
            hr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f);
            hr.setTypeface(null, Typeface.BOLD);
            hr.setGravity(Gravity.CENTER);
            cell.addView(hr);
        }
        return cell;
    }

    /**
     * Converts density-independent pixels to pixels for this context's display, rounding to the
     * nearest whole pixel.
     */
    private static int dp(Context ctx, int v) {
        float d = ctx.getResources().getDisplayMetrics().density;
        return Math.round(v * d);
    }
}

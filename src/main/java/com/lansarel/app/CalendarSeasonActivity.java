/*
 * Shows a calendar whose grid can be zoomed from single seconds up to a whole century, with the
 * background, title colour and highlighted cells picked from per-month tables. The focused moment
 * lives in the year, month, dayOfMonth, hourOfDay, minuteOfHour and secondOfMin fields plus the
 * current scale, and every change ends in render(), which rebuilds the grid through the render
 * method for that scale. The prev/next buttons and horizontal flings go through stepPeriod.
 * stepPeriod rebuilds a Calendar from the fields with focusCal, shifts it by one unit of the
 * scale, and writes it back with applyFocus. The zoom buttons and the pinch host change the scale
 * with applyZoomStep, and tapping a cell usually drills down to a finer scale.
 */
package com.lansarel.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Календарь с масштабами от секунд до века; фон и акценты зависят от времени года.
 * По умолчанию — текущая дата и время.
 */
public class CalendarSeasonActivity extends AppCompatActivity {

    /**
     * Scales run from finest to coarsest in steps of one, so applyZoomStep can zoom by adding plus
     * or minus one, and the value doubles as an index into SCALE_NAME.
     */
    private static final int SCALE_SECONDS = 0;
    private static final int SCALE_MINUTES = 1;
    private static final int SCALE_HOURS = 2;
    private static final int SCALE_DAY = 3;
    private static final int SCALE_WEEK = 4;
    private static final int SCALE_MONTH = 5;
    private static final int SCALE_YEAR = 6;
    private static final int SCALE_DECADE = 7;
    private static final int SCALE_CENTURY = 8;

    /**
     * Background colour per month, indexed like Calendar.MONTH (0 is January); render and dayCell
     * clamp the index to 0..11.
     */
    private static final int[] SEASON_BG = {
            0xFFE3F2FD, 0xFFBBDEFB, 0xFFE8F5E9, 0xFFC8E6C9, 0xFFA5D6A7, 0xFFFFF8E1, 0xFFFFECB3,
            0xFFFFE082, 0xFFFFF3E0, 0xFFFFE0B2, 0xFFFFCC80, 0xFFE1F5FE
    };

    /**
     * Accent colour per month index, used for the title, the season hint and the fill of
     * highlighted cells.
     */
    private static final int[] SEASON_ACCENT = {
            0xFF1565C0, 0xFF1976D2, 0xFF2E7D32, 0xFF388E3C, 0xFF43A047, 0xFFF9A825, 0xFFF57F17,
            0xFFEF6C00, 0xFFE65100, 0xFFBF360C, 0xFF6D4C41, 0xFF0277BD
    };

    /**
     * Season label per month index; indexes 11, 0 and 1 share one label, and so do 2–4, 5–7 and
     * 8–10.
     */
    private static final String[] SEASON_NAME = {
            "Зима", "Зима", "Весна", "Весна", "Весна", "Лето", "Лето", "Лето",
            "Осень", "Осень", "Осень", "Зима"
    };

    /**
     * Labels in the same order as the SCALE_ constants, shown after the season label in the hint
     * line.
     */
    private static final String[] SCALE_NAME = {
            "Секунды", "Минуты", "Часы", "День", "Неделя", "Месяц", "Год", "Десятилетие", "Век"
    };

    /**
     * Four-digit year of the focused moment; month below is zero-based as in Calendar.MONTH.
     */
    private int year;
    private int month;
    /** Выбранный день месяца (сохраняется при переходах между месяцами). */
    private int dayOfMonth = 1;
    private int hourOfDay = 12;
    private int minuteOfHour = 0;
    private int secondOfMin = 0;
    /**
     * The screen opens on the month grid; only applyZoomStep and the cell click handlers change
     * this.
     */
    private int scale = SCALE_MONTH;
    /**
     * True while the pinch host reports a pinch or more than one pointer is down; onFling checks
     * it so a two-finger zoom does not also page the calendar.
     */
    private boolean scaling;
    private View root;
    private TextView monthLabel;
    private TextView seasonHint;
    private GridLayout grid;
    private GestureDetector gestureDetector;

    /**
     * Wraps the grid; it reports zoom steps to applyZoomStep and is asked through isScaling
     * whether a pinch is running.
     */
    private CalendarPinchHost pinchHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_season);
        ClockStrip.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's navigation icon closes the screen.
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        // The focus starts at the current date and time, replacing the field defaults above.
        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
        minuteOfHour = cal.get(Calendar.MINUTE);
        secondOfMin = cal.get(Calendar.SECOND);

        root = findViewById(R.id.calendar_season_root);
        monthLabel = findViewById(R.id.cal_month_label);
        seasonHint = findViewById(R.id.cal_season_hint);
        grid = findViewById(R.id.cal_grid);
        pinchHost = findViewById(R.id.cal_pinch_host);

        Button prev = findViewById(R.id.cal_prev);
        Button next = findViewById(R.id.cal_next);
        if (prev != null) {
            // Buttons move by one unit of whatever scale is shown, e.g. one week on the week view.
            prev.setOnClickListener(v -> stepPeriod(-1));
        }
        if (next != null) {
            next.setOnClickListener(v -> stepPeriod(1));
        }
        Button zoomIn = findViewById(R.id.cal_zoom_in);
        Button zoomOut = findViewById(R.id.cal_zoom_out);
        // Zooming in lowers the scale value toward seconds, zooming out raises it toward a
        // century.
        if (zoomIn != null) {
            zoomIn.setOnClickListener(v -> applyZoomStep(-1));
        }
        if (zoomOut != null) {
            zoomOut.setOnClickListener(v -> applyZoomStep(1));
        }

        // Each row opens RemindersActivity; the alarms and send_later extras differ between rows
        // and are read by that activity.
        wireRow(R.id.row_cal_alarms, R.drawable.ic_remind_hub_alarm_photo, R.string.remind_open_alarms,
                () -> startActivity(new Intent(this, RemindersActivity.class).putExtra("alarms", true)));
        wireRow(R.id.row_cal_reminders, R.drawable.ic_remind_hub_remind_photo, R.string.remind_open_reminders,
                () -> startActivity(new Intent(this, RemindersActivity.class)));
        wireRow(R.id.row_cal_history, R.drawable.ic_remind_hub_calendar_photo, R.string.remind_send_at_scheduled,
                () -> startActivity(new Intent(this, RemindersActivity.class).putExtra("send_later", true)));

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The start event can arrive null, and a pinch must never be taken as a swipe.
                if (scaling || e1 == null || e2 == null) {
                    return false;
                }
                if (pinchHost != null && pinchHost.isScaling()) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // A fling counts only if it travels at least 100 px sideways and at least 1.2
                // times its vertical travel: dx = 150 with dy = 100 passes (150 ≥ 120), while dx =
                // 110 with dy = 100 is rejected.
                if (Math.abs(dx) < 100 || Math.abs(dx) < Math.abs(dy) * 1.2f) {
                    return false;
                }
                // Swiping left (negative dx) moves forward in time, swiping right moves back.
                stepPeriod(dx < 0 ? 1 : -1);
                return true;
            }
        });

        if (pinchHost != null) {
            pinchHost.setZoomListener(this::applyZoomStep);
            // The listener never consumes the event, so the host still handles touches itself.
            // Single-pointer events are also fed to the fling detector, while multi-touch only
            // raises the scaling flag.
            pinchHost.setOnTouchListener((v, event) -> {
                if (pinchHost.isScaling() || (event != null && event.getPointerCount() > 1)) {
                    scaling = true;
                    return false;
                }
                scaling = false;
                gestureDetector.onTouchEvent(event);
                return false;
            });
        }

        // The first render happens after all views and fields are set up, because render reads
        // them.
        render();
    }

    private void applyZoomStep(int delta) {
        int next = scale + delta;
        // A step past either end is dropped, e.g. zooming out from the century scale (8 + 1 = 9)
        // leaves the scale unchanged.
        if (next < SCALE_SECONDS || next > SCALE_CENTURY) {
            return;
        }
        scale = next;
        render();
    }

    private void stepPeriod(int dir) {
        Calendar c = focusCal();
        // Calendar.add carries into larger fields and clamps the day, so stepping a month from 31
        // January lands on the last day of February, and dayOfMonth shrinks with it.
        switch (scale) {
            case SCALE_SECONDS:
                c.add(Calendar.SECOND, dir);
                break;
            case SCALE_MINUTES:
                c.add(Calendar.MINUTE, dir);
                break;
            case SCALE_HOURS:
                c.add(Calendar.HOUR_OF_DAY, dir);
                break;
            case SCALE_DAY:
                c.add(Calendar.DAY_OF_MONTH, dir);
                break;
            case SCALE_WEEK:
                c.add(Calendar.WEEK_OF_YEAR, dir);
                break;
            case SCALE_MONTH:
                c.add(Calendar.MONTH, dir);
                break;
            case SCALE_YEAR:
                c.add(Calendar.YEAR, dir);
                break;
            case SCALE_DECADE:
                // A decade or century step moves the same date by 10 or 100 years, e.g. 15 March
                // 2024 becomes 15 March 2034.
                c.add(Calendar.YEAR, dir * 10);
                break;
            case SCALE_CENTURY:
                c.add(Calendar.YEAR, dir * 100);
                break;
            default:
                c.add(Calendar.MONTH, dir);
                break;
        }
        applyFocus(c);
        render();
    }

    /**
     * Starts from the current instant and overwrites every field down to the millisecond, so the
     * result depends only on the focus fields. The lenient calendar would roll an oversized day
     * into the next month (31 February becomes early March), which is why callers clamp dayOfMonth
     * before it gets here.
     */
    private Calendar focusCal() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, Math.max(1, dayOfMonth));
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minuteOfHour);
        c.set(Calendar.SECOND, secondOfMin);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Copies every field back from the calendar, so any carry that Calendar applied, e.g. from
     * 23:59:59 into the next day, reaches the stored focus.
     */
    private void applyFocus(Calendar c) {
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        hourOfDay = c.get(Calendar.HOUR_OF_DAY);
        minuteOfHour = c.get(Calendar.MINUTE);
        secondOfMin = c.get(Calendar.SECOND);
    }

    /**
     * Fills a shared reminder-row layout with an icon and a title and runs the action on click. A
     * row absent from the layout is skipped.
     */
    private void wireRow(int rowId, int iconRes, int titleRes, Runnable action) {
        View row = findViewById(rowId);
        if (row == null) {
            return;
        }
        ImageView icon = row.findViewById(R.id.remind_hub_row_icon);
        TextView title = row.findViewById(R.id.remind_hub_row_title);
        if (icon != null) {
            icon.setImageResource(iconRes);
        }
        if (title != null) {
            title.setText(titleRes);
        }
        row.setOnClickListener(v -> action.run());
    }

    private void render() {
        // The month index is clamped so that the lookups into the per-month tables cannot go out
        // of bounds.
        int seasonIdx = Math.max(0, Math.min(11, month));
        if (root != null) {
            root.setBackgroundColor(SEASON_BG[seasonIdx]);
        }
        if (monthLabel != null) {
            monthLabel.setText(titleForScale());
            monthLabel.setTextColor(SEASON_ACCENT[seasonIdx]);
        }
        if (seasonHint != null) {
            seasonHint.setText(SEASON_NAME[seasonIdx] + " · " + SCALE_NAME[Math.max(0, Math.min(SCALE_NAME.length - 1, scale))]);
            seasonHint.setTextColor(SEASON_ACCENT[seasonIdx]);
        }
        // The labels are still updated when the layout has no grid; only the grid rebuild is
        // skipped.
        if (grid == null) {
            return;
        }
        // Every render method appends cells, so the old ones must be removed first or the grid
        // would keep growing.
        grid.removeAllViews();
        // Cell height of 40 dp converted to pixels, e.g. 80 px at density 2.0.
        int cellH = (int) (getResources().getDisplayMetrics().density * 40);

        switch (scale) {
            case SCALE_SECONDS:
                renderSeconds(cellH);
                break;
            case SCALE_MINUTES:
                renderMinutes(cellH);
                break;
            case SCALE_HOURS:
                renderHours(cellH);
                break;
            case SCALE_DAY:
                renderDayHours(cellH);
                break;
            case SCALE_WEEK:
                renderWeek(cellH);
                break;
            case SCALE_YEAR:
                renderYearMonths(cellH);
                break;
            case SCALE_DECADE:
                renderDecade(cellH);
                break;
            case SCALE_CENTURY:
                renderCentury(cellH);
                break;
            case SCALE_MONTH:
            default:
                renderMonthGrid(cellH);
                break;
        }
    }

    /**
     * Formats the header for the current scale from the same focused moment that the grid uses,
     * with Russian month and weekday names.
     */
    private String titleForScale() {
        Calendar c = focusCal();
        Locale ru = new Locale("ru", "RU");
        switch (scale) {
            case SCALE_SECONDS:
                return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", ru).format(c.getTime());
            case SCALE_MINUTES:
                return new SimpleDateFormat("dd.MM.yyyy HH:mm", ru).format(c.getTime());
            case SCALE_HOURS:
                return new SimpleDateFormat("dd.MM.yyyy HH:00", ru).format(c.getTime());
            case SCALE_DAY:
                return new SimpleDateFormat("EEEE, d MMMM yyyy", ru).format(c.getTime());
            case SCALE_WEEK: {
                // Setting DAY_OF_WEEK to Monday after choosing Monday as the first day moves to
                // the Monday of the focused week, so a focused Sunday maps to the Monday six days
                // earlier. Sunday is then six days after that Monday.
                Calendar monday = (Calendar) c.clone();
                monday.setFirstDayOfWeek(Calendar.MONDAY);
                monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                Calendar sunday = (Calendar) monday.clone();
                sunday.add(Calendar.DAY_OF_MONTH, 6);
                SimpleDateFormat mon = new SimpleDateFormat("d MMM", ru);
                SimpleDateFormat full = new SimpleDateFormat("d MMM yyyy", ru);
                return mon.format(monday.getTime()) + " – " + full.format(sunday.getTime());
            }
            case SCALE_YEAR:
                return String.valueOf(year);
            case SCALE_DECADE:
                // Integer division rounds down to the start of the decade or century, e.g. 2024
                // gives 2020–2029 and 2000–2099.
                int d0 = (year / 10) * 10;
                return d0 + "–" + (d0 + 9);
            case SCALE_CENTURY:
                int c0 = (year / 100) * 100;
                return c0 + "–" + (c0 + 99);
            case SCALE_MONTH:
            default: {
                // Standalone month name plus year, with the first letter upper-cased; the length
                // check guards against an empty result.
                String s = new SimpleDateFormat("LLLL yyyy", ru).format(c.getTime());
                if (s.length() > 0) {
                    s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
                }
                return s;
            }
        }
    }

    /**
     * Draws a Monday-first month grid: a row of weekday headers, blank cells up to the first
     * weekday, then one cell per day.
     */
    private void renderMonthGrid(int cellH) {
        grid.setColumnCount(7);
        String[] dow = {
                getString(R.string.remind_dow_mon), getString(R.string.remind_dow_tue), getString(R.string.remind_dow_wed),
                getString(R.string.remind_dow_thu), getString(R.string.remind_dow_fri), getString(R.string.remind_dow_sat),
                getString(R.string.remind_dow_sun)
        };
        for (String d : dow) {
            grid.addView(dayCell(d, true, false), cellLp(cellH));
        }
        Calendar first = monthCal(1);
        // Calendar numbers Sunday as 1 through Saturday as 7, and (x + 5) % 7 maps Monday to 0 and
        // Sunday to 6. A month starting on Wednesday (4) therefore gets (4 + 5) % 7 = 2 blank
        // cells.
        int firstDow = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar today = Calendar.getInstance();
        for (int i = 0; i < firstDow; i++) {
            grid.addView(dayCell("", false, false), cellLp(cellH));
        }
        for (int d = 1; d <= days; d++) {
            boolean isToday = today.get(Calendar.YEAR) == year
                    && today.get(Calendar.MONTH) == month
                    && today.get(Calendar.DAY_OF_MONTH) == d;
            boolean isSelected = d == dayOfMonth;
            // A cell is highlighted if it is today's date or the selected day, so two cells can be
            // lit at once.
            TextView cell = dayCell(String.valueOf(d), false, isToday || isSelected);
            final int dayPick = d;
            // Picking a day only changes the selection; the scale stays on the month.
            cell.setOnClickListener(v -> {
                dayOfMonth = dayPick;
                render();
            });
            grid.addView(cell, cellLp(cellH));
        }
    }

    private void renderWeek(int cellH) {
        grid.setColumnCount(7);
        Calendar c = focusCal();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        // dow counts days since Monday, and subtracting it moves c back to that Monday; the seven
        // cells may cross into the neighbouring month or year.
        int dow = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        c.add(Calendar.DAY_OF_MONTH, -dow);
        Calendar today = Calendar.getInstance();
        for (int d = 0; d < 7; d++) {
            boolean isToday = today.get(Calendar.YEAR) == c.get(Calendar.YEAR)
                    && today.get(Calendar.MONTH) == c.get(Calendar.MONTH)
                    && today.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH);
            SimpleDateFormat dayFmt = new SimpleDateFormat("EE", new Locale("ru", "RU"));
            String label = c.get(Calendar.DAY_OF_MONTH) + "\n" + dayFmt.format(c.getTime());
            TextView cell = dayCell(label, false, isToday);
            // c keeps advancing in the loop, so each click handler captures its own copy of the
            // day.
            Calendar pick = (Calendar) c.clone();
            cell.setOnClickListener(v -> {
                applyFocus(pick);
                scale = SCALE_DAY;
                render();
            });
            // The extra 12 px (raw pixels, not dp) gives room for the two-line label of date and
            // weekday.
            grid.addView(cell, cellLp(cellH + 12));
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void renderDayHours(int cellH) {
        // Twenty-four hour cells in four columns make six rows; tapping an hour zooms into it.
        grid.setColumnCount(4);
        for (int h = 0; h < 24; h++) {
            boolean cur = h == hourOfDay;
            TextView cell = dayCell(String.format(Locale.US, "%02d:00", h), false, cur);
            final int hour = h;
            cell.setOnClickListener(v -> {
                hourOfDay = hour;
                scale = SCALE_HOURS;
                render();
            });
            grid.addView(cell, cellLp(cellH));
        }
    }

    private void renderHours(int cellH) {
        grid.setColumnCount(4);
        // Twelve five-minute slots. The lit one is the slot holding the current minute, e.g.
        // minute 37 lights 35.
        for (int m = 0; m < 60; m += 5) {
            boolean cur = m == (minuteOfHour / 5) * 5;
            TextView cell = dayCell(String.format(Locale.US, "%02d:%02d", hourOfDay, m), false, cur);
            final int minute = m;
            cell.setOnClickListener(v -> {
                minuteOfHour = minute;
                scale = SCALE_MINUTES;
                render();
            });
            grid.addView(cell, cellLp(cellH));
        }
    }

    /**
     * Same five-minute bucketing applied to seconds, in six columns, so twelve cells make two
     * rows.
     */
    private void renderMinutes(int cellH) {
        grid.setColumnCount(6);
        for (int s = 0; s < 60; s += 5) {
            boolean cur = s == (secondOfMin / 5) * 5;
            TextView cell = dayCell(String.format(Locale.US, "%02d:%02d:%02d", hourOfDay, minuteOfHour, s), false, cur);
            final int sec = s;
            cell.setOnClickListener(v -> {
                secondOfMin = sec;
                scale = SCALE_SECONDS;
                render();
            });
            grid.addView(cell, cellLp(cellH));
        }
    }

    /**
     * All sixty seconds in six columns. This is the finest scale, so a tap only moves the
     * selection.
     */
    private void renderSeconds(int cellH) {
        grid.setColumnCount(6);
        for (int s = 0; s < 60; s++) {
            boolean cur = s == secondOfMin;
            TextView cell = dayCell(String.format(Locale.US, ":%02d", s), false, cur);
            final int sec = s;
            cell.setOnClickListener(v -> {
                secondOfMin = sec;
                render();
            });
            grid.addView(cell, cellLp(cellH));
        }
    }

    private void renderYearMonths(int cellH) {
        grid.setColumnCount(3);
        SimpleDateFormat fmt = new SimpleDateFormat("LLLL", new Locale("ru", "RU"));
        // Index 0 is January, matching Calendar.MONTH. Each name is formatted from day 1 of that
        // month, so the standalone form is used.
        Calendar mc = monthCal(1);
        for (int m = 0; m < 12; m++) {
            mc.set(Calendar.MONTH, m);
            String name = fmt.format(mc.getTime());
            if (name != null && name.length() > 0) {
                name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            }
            boolean cur = m == month;
            TextView cell = dayCell(name, false, cur);
            final int mi = m;
            cell.setOnClickListener(v -> {
                month = mi;
                // month is set before this line, so monthCal measures the new month, and a day of
                // 31 becomes 30 when April is chosen.
                dayOfMonth = Math.min(dayOfMonth, monthCal(1).getActualMaximum(Calendar.DAY_OF_MONTH));
                scale = SCALE_MONTH;
                render();
            });
            grid.addView(cell, cellLp(cellH + 8));
        }
    }

    private void renderDecade(int cellH) {
        grid.setColumnCount(5);
        // The ten years of the decade containing the focus year, rounded down as in titleForScale.
        int start = (year / 10) * 10;
        for (int y = start; y < start + 10; y++) {
            int yy = y;
            TextView cell = dayCell(String.valueOf(yy), false, yy == year);
            cell.setOnClickListener(v -> {
                year = yy;
                // Clamping matters when leaving a leap year, e.g. 29 February becomes the 28th in
                // a non-leap year.
                dayOfMonth = Math.min(dayOfMonth, monthCal(1).getActualMaximum(Calendar.DAY_OF_MONTH));
                scale = SCALE_YEAR;
                render();
            });
            grid.addView(cell, cellLp(cellH));
        }
    }

    private void renderCentury(int cellH) {
        grid.setColumnCount(5);
        // Ten decade cells covering the century, with the cell containing the focus year
        // highlighted.
        int start = (year / 100) * 100;
        for (int i = 0; i < 10; i++) {
            int d0 = start + i * 10;
            String label = d0 + "–" + (d0 + 9);
            TextView cell = dayCell(label, false, year >= d0 && year <= d0 + 9);
            final int dec = d0;
            cell.setOnClickListener(v -> {
                // A decade is picked by moving to its first year, e.g. choosing 2050–2059 sets
                // year to 2050 before the decade view opens.
                year = dec;
                dayOfMonth = Math.min(dayOfMonth, monthCal(1).getActualMaximum(Calendar.DAY_OF_MONTH));
                scale = SCALE_DECADE;
                render();
            });
            grid.addView(cell, cellLp(cellH + 4));
        }
    }

    /**
     * Builds a date in the focused year and month at noon, so callers that read only date fields,
     * e.g. the weekday of day 1 or the month length, are not affected by the focused time.
     */
    private Calendar monthCal(int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private GridLayout.LayoutParams cellLp(int heightPx) {
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        // Zero width combined with weight 1 makes every column take an equal share of the grid
        // width.
        lp.width = 0;
        lp.height = heightPx;
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        lp.setMargins(2, 2, 2, 2);
        return lp;
    }

    /**
     * Builds one grid cell in one of three styles: bold header, bold white text on the month
     * accent for highlighted cells, or plain.
     */
    private TextView dayCell(String text, boolean header, boolean highlight) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, header ? 11f : 13f);
        int seasonIdx = Math.max(0, Math.min(11, month));
        if (header) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setTextColor(0xFF546E7A);
            tv.setBackgroundColor(0x33FFFFFF);
        } else if (highlight) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setTextColor(0xFFFFFFFF);
            tv.setBackgroundColor(SEASON_ACCENT[seasonIdx]);
        } else {
            tv.setTextColor(0xFF1A2332);
            tv.setBackgroundColor(0x66FFFFFF);
        }
        return tv;
    }
}

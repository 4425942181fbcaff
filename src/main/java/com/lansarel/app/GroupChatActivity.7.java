package com.lansarel.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class GroupChatActivity extends AppCompatActivity {
    private String groupId = "";

    private String groupDisplayName = "";
    private String token = "";
    private String myPhone = "";
    private View attendanceShiftHud;
    private FrameLayout attendanceHudsHost;
    private TextView attendanceShiftHudHms;
    private TextView attendanceShiftHudDay;
    private TextView attendanceShiftHudTotal;
    private ImageView attendanceShiftHudIcon;
    private boolean attendanceHudDragBound;

    private boolean attendanceTimesLiveRunning;
    private String attendanceTimesPhone;
    private boolean attendanceTimesDetailed = true;
    private boolean attendanceTimesSimple = false;

    /** Авто-закрытие: локальное отложенное значение для periodEndDay нового месяца. */
    private String pendingNewMonthEndDay = null;
    private final Map<String, Boolean> attendanceDayExpanded = new HashMap<>();
    private final Handler attendanceHudHandler = new Handler(Looper.getMainLooper());

    /**
     * Авто-закрытие периода: если момент авто-закрытия уже прошёл и в prefs нет пометки
     * для текущего auto-close периода, помечаем его как закрытый.
     * Админ закрывает период с новым periodEndDay = последняя среда,
     * остальные только локально сбрасывают часы месяца.
     */
    private void maybeAutoCloseAttendancePeriod() {
        if (!AttendanceStampHelper.isAttendanceGroupName(groupDisplayName)) return;
        if (TextUtils.isEmpty(groupId)) return;
        long now = System.currentTimeMillis();
        if (!AttendanceWorkPeriod.isPastAutoClose(now)) return;
        String key = AttendanceWorkPeriod.autoClosePeriodKey(now);
        if (AttendanceSessionPrefs.wasAutoClosed(this, groupId, key)) return;
        // Помечаем как «автоматика сработала» чтобы не повторять.
        AttendanceSessionPrefs.markAutoClosed(this, groupId, key);
        // An admin without a token falls through to the local reset, like any other member.
        if (SessionPrefs.isAdmin(this) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(groupId)) {
            // Админ закрывает период; новый periodEndDay — последняя среда.
            pendingNewMonthEndDay = AttendanceWorkPeriod.lastWednesdayDayKey(now);
            closeAttendanceMonth();
        } else {
            // Не-админ: только локально сбрасываем часы месяца для группы.
            AttendanceSessionPrefs.resetMonthHoursForGroup(this, groupId);
        }
    }

    private void ensureAttendanceShiftHud() {
        if (attendanceHudsHost == null) {
            attendanceHudsHost = findViewById(R.id.attendance_huds_host);
        }
        if (attendanceShiftHud == null) {
            attendanceShiftHud = findViewById(R.id.attendance_shift_hud);
            attendanceShiftHudIcon = findViewById(R.id.attendance_shift_hud_icon);
            attendanceShiftHudHms = findViewById(R.id.attendance_shift_hud_hms);
            attendanceShiftHudDay = findViewById(R.id.attendance_shift_hud_day);
            attendanceShiftHudTotal = findViewById(R.id.attendance_shift_hud_total);
        }
        // The flag is set before binding, so repeated calls never stack click listeners. View
        // lookups above repeat only while a field is still null.
        if (attendanceHudDragBound) {
            return;
        }
        attendanceHudDragBound = true;
        View back = findViewById(R.id.attendance_times_back);
        if (back != null) {
            back.setOnClickListener(v -> hideAttendanceTimesPanel());
        }
        Button allMonthsBtn = findViewById(R.id.attendance_times_all_months_btn);
        if (allMonthsBtn != null) {
            allMonthsBtn.setOnClickListener(v -> {
                AttendanceCalendarUi.showAllMonths = !AttendanceCalendarUi.showAllMonths;
                // The panel is redrawn only while a member is shown; hiding the panel clears the
                // phone.
                if (!TextUtils.isEmpty(attendanceTimesPhone)) {
                    showAttendanceTimesPanelFor(attendanceTimesPhone);
                }
            });
        }
        Button modeBtn = findViewById(R.id.attendance_times_mode_btn);
        if (modeBtn != null) {
            modeBtn.setOnClickListener(v -> {
                // Switching between detailed and brief always leaves simple mode.
                attendanceTimesDetailed = !attendanceTimesDetailed;
                attendanceTimesSimple = false;
                if (!TextUtils.isEmpty(attendanceTimesPhone)) {
                    showAttendanceTimesPanelFor(attendanceTimesPhone);
                }
            });
        }
        Button simpleBtn = findViewById(R.id.attendance_times_simple_btn);
        if (simpleBtn != null) {
            simpleBtn.setOnClickListener(v -> {
                attendanceTimesSimple = !attendanceTimesSimple;
                if (!TextUtils.isEmpty(attendanceTimesPhone)) {
                    showAttendanceTimesPanelFor(attendanceTimesPhone);
                }
            });
        }
        View gotoSettings = findViewById(R.id.attendance_times_goto_settings);
        if (gotoSettings != null) {
            gotoSettings.setOnClickListener(v -> {
                Intent i = new Intent(this, SettingsActivity.class);
                i.putExtra("highlight_att_everywhere", true);
                startActivity(i);
            });
        }
    }

    private void hideAttendanceTimesPanel() {
        attendanceTimesLiveRunning = false;
        // The tick is stopped before hiding, so it cannot redraw a closed panel.
        attendanceHudHandler.removeCallbacks(attendanceTimesTick);
        View panel = findViewById(R.id.attendance_times_panel);
        if (panel != null) {
            panel.setVisibility(View.GONE);
        }
        // With the phone cleared, the panel buttons no longer redraw anything.
        attendanceTimesPhone = null;
        refreshAttendanceShiftHud(true);
        // A failure to bind the global HUD is ignored, so hiding the panel always completes.
        try {
            AttendanceGlobalHud.bind(this);
        } catch (Exception ignored) {
        }
    }

    private void showAttendanceTimesPanel() {
        showAttendanceTimesPanelFor(myPhone);
    }

    private void showAttendanceTimesPanelFor(String phone) {
        View panel = findViewById(R.id.attendance_times_panel);
        TableLayout table = findViewById(R.id.attendance_times_table);
        TextView monthTotal = findViewById(R.id.attendance_times_month_total);
        TextView memberLabel = findViewById(R.id.attendance_times_member);
        Button modeBtn = findViewById(R.id.attendance_times_mode_btn);
        Button simpleBtn = findViewById(R.id.attendance_times_simple_btn);
        if (panel == null || table == null) {
            return;
        }
        // An empty phone falls back to the user's own phone, or to "" when that is null.
        String target = !TextUtils.isEmpty(phone) ? phone : (myPhone != null ? myPhone : "");
        String norm = LansarelApi.normalizePhone(target);
        attendanceTimesPhone = norm;
        // Sessions are imported from the chat before messages are read. Period end days are
        // applied before the member state is built.
        importAttendanceSessionsFromChat();
        List<ChatMessage> chatMessages = attendanceChatMessages();
        AttendanceSessionPrefs.applyPeriodEndDaysFromMessages(this, groupId, chatMessages);
        AttendanceChatAggregator.MemberState state =
                AttendanceChatAggregator.buildMemberState(chatMessages, norm);
        List<AttendanceSessionPrefs.SessionRow> sessions =
                new ArrayList<>(state.sessionsWithLive());
        List<AttendanceSessionPrefs.SessionRow> saved = AttendanceSessionPrefs.loadSessionHistory(this, groupId, norm);
        // Saved rows are merged only when no row has the same start and end. The list grows while
        // merging, so repeated rows inside saved are dropped too.
        for (AttendanceSessionPrefs.SessionRow row : saved) {
            boolean dup = false;
            for (AttendanceSessionPrefs.SessionRow existing : sessions) {
                if (existing.startMs == row.startMs && existing.endMs == row.endMs) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                sessions.add(row);
            }
        }
        // The pending start in prefs is used only when the chat shows no running start. It adds an
        // open session that ends at this moment.
        if (AttendanceSessionPrefs.hasPendingStart(this, groupId, norm)
                && state.pendingStartMs <= 0L) {
            long ps = AttendanceSessionPrefs.getPendingStartMs(this, groupId, norm);
            long pe = System.currentTimeMillis();
            sessions.add(new AttendanceSessionPrefs.SessionRow(
                    ps, pe, AttendanceSessionPrefs.hoursBetween(ps, pe)));
        }
        List<AttendanceSessionPrefs.DayTotal> days = AttendanceSessionPrefs.aggregateByDay(sessions);
        Map<String, List<AttendanceSessionPrefs.SessionRow>> byDay =
                AttendanceChatAggregator.sessionsByDay(sessions);
        double monthHours = AttendanceSessionPrefs.sumHours(sessions);
        // This applies only to the user's own phone. The stored month hours win when they are
        // larger, but only while no session is pending.
        if (norm.equals(LansarelApi.normalizePhone(myPhone != null ? myPhone : ""))) {
            double prefMonth = AttendanceSessionPrefs.getMonthHours(this, groupId, myPhone);
            if (!AttendanceSessionPrefs.hasPendingStart(this, groupId, myPhone)
                    && prefMonth > monthHours) {
                monthHours = prefMonth;
            }
        }
        String displayName = attendanceDisplayName(norm);
        if (memberLabel != null) {
            memberLabel.setText(getString(R.string.attendance_times_member_fmt, displayName));
        }

        // ====== Календарь с закрытыми периодами ======
        AttendanceWorkPeriod.BoundarySplit calSplit = attendanceBoundarySplitOrNull();
        // Берём все periodEndDay из сообщений и добавляем prevPeriodEndDay,
        // если он раньше текущего и ещё не в списке.
        String calCurrentPed = calSplit != null ? calSplit.periodEndDay : null;
        List<String> calPeriodEnds =
                AttendanceCalendarUi.collectPeriodEndsAsc(chatMessages, calCurrentPed);
        String calPrev = AttendanceSessionPrefs.getPrevPeriodEndDay(this, groupId);
        // Day keys have the fixed-width form yyyyMMdd, so string compareTo follows date order. The
        // re-sort keeps the list ascending after the extra entry is added.
        if (!TextUtils.isEmpty(calPrev)
                && (calSplit == null || calPrev.compareTo(calSplit.periodEndDay) < 0)
                && !calPeriodEnds.contains(calPrev)) {
            calPeriodEnds.add(calPrev);
            java.util.Collections.sort(calPeriodEnds);
        }
        List<AttendanceCalendarUi.ClosedBand> closedBands =
                AttendanceCalendarUi.buildClosedBands(calPeriodEnds);
        LinearLayout calHost = findViewById(R.id.attendance_times_cal_host);
        LinearLayout calClosedList = findViewById(R.id.attendance_times_closed_list);
        AttendanceCalendarUi.bind(this, calHost, calClosedList, sessions, closedBands, calSplit);
        AttendanceCalendarUi.wirePinchZoom(
                findViewById(R.id.attendance_times_cal_zoom_wrap), calHost);

        // Шапка итогов
        if (monthTotal != null) {
            if (calSplit != null) {
                // With a split, only hours from the start of the current period up to now are
                // counted.
                double inCurrent = AttendanceWorkPeriod.hoursInRange(
                        sessions, calSplit.currentStartMs, System.currentTimeMillis());
                double planned = calSplit.currentPlannedHours;
                monthTotal.setText(getString(R.string.attendance_times_month_total_row_fmt,
                        AttendanceSessionPrefs.formatHours(inCurrent),
                        AttendanceSessionPrefs.formatHours(planned)));
            } else {
                java.util.Calendar nowC = java.util.Calendar.getInstance();
                double plannedNow = AttendanceWorkPeriod.plannedHoursInCalendarMonth(
                        nowC.get(java.util.Calendar.YEAR), nowC.get(java.util.Calendar.MONTH));
                // Calendar.MONTH is zero-based, hence the +1. For the fourth month this gives a
                // key ending in 04, which matches calendarMonthKeyFromDayKey.
                String curMonthKey = String.format(java.util.Locale.US, "%04d%02d",
                        nowC.get(java.util.Calendar.YEAR), nowC.get(java.util.Calendar.MONTH) + 1);
                double h = 0;
                for (AttendanceSessionPrefs.DayTotal dt : days) {
                    String mk = AttendanceWorkPeriod.calendarMonthKeyFromDayKey(dt.dayKey);
                    if (curMonthKey.equals(mk)) h += Math.max(0, dt.hours);
                }
                // Если за текущий месяц часов нет — берём итог месяца.
                if (h <= 0) h = monthHours;
                monthTotal.setText(getString(R.string.attendance_times_month_total_row_fmt,
                        AttendanceSessionPrefs.formatHours(h),
                        AttendanceSessionPrefs.formatHours(plannedNow)));
            }
        }

        // Кнопка «Вся история / Текущий период»
        Button allMonthsBtn = findViewById(R.id.attendance_times_all_months_btn);
        if (allMonthsBtn != null) {
            allMonthsBtn.setText(AttendanceCalendarUi.showAllMonths
                    ? R.string.attendance_times_only_current
                    : R.string.attendance_times_all_months);
        }

        if (modeBtn != null) {
            modeBtn.setVisibility(attendanceTimesSimple ? View.GONE : View.VISIBLE);
            modeBtn.setText(
                    attendanceTimesDetailed
                            ? R.string.attendance_times_mode_brief
                            : R.string.attendance_times_mode_detail);
        }
        if (simpleBtn != null) {
            simpleBtn.setText(attendanceTimesSimple
                    ? R.string.attendance_times_mode_simple_off
                    : R.string.attendance_times_mode_simple);
        }
        table.removeAllViews();
        // Simple mode returns early and removes the tick without posting a new one, so nothing
        // refreshes live here.
        if (attendanceTimesSimple) {
            AttendanceWorkPeriod.BoundarySplit simpleSplit = calSplit;
            paintAttendanceSimpleSummary(table, sessions, simpleSplit, closedBands);
            bindAttendanceTimesFooter(sessions, simpleSplit);
            if (attendanceHudsHost != null) {
                attendanceHudsHost.setVisibility(View.GONE);
            }
            try {
                AttendanceGlobalHud.hide(this);
            } catch (Exception ignored) {
            }
            panel.setVisibility(View.VISIBLE);
            panel.bringToFront();
            attendanceHudHandler.removeCallbacks(attendanceTimesTick);
            return;
        }
        TableRow header = new TableRow(this);
        header.addView(attendanceTimesCell(getString(R.string.attendance_times_col_date), true));
        header.addView(attendanceTimesCell(getString(R.string.attendance_times_col_hours), true));
        header.addView(attendanceTimesCell(getString(R.string.attendance_times_col_sessions), true));
        table.addView(header);
        // Фильтруем дни по выбранному диапазону календаря.
        // - «Текущий период»: только дни текущего периода.
        // - «Вся история»: все дни.
        AttendanceWorkPeriod.BoundarySplit filterSplit = calSplit;
        // Days are filtered only in current-period mode and only when a split exists. Otherwise
        // every day is listed.
        if (!AttendanceCalendarUi.showAllMonths && filterSplit != null) {
            List<AttendanceSessionPrefs.DayTotal> filtered = new ArrayList<>();
            for (AttendanceSessionPrefs.DayTotal dt : days) {
                if (AttendanceCalendarUi.dayInCurrentPeriod(dt.dayKey, filterSplit)) {
                    filtered.add(dt);
                }
            }
            days = filtered;
        }
        if (days.isEmpty()) {
            // Пустой текущий период — строка-заглушка, затем строки границ периодов.
            TableRow empty = new TableRow(this);
            TextView cell = attendanceTimesCell(getString(R.string.attendance_times_empty_current), false);
            TableRow.LayoutParams lp = new TableRow.LayoutParams();
            // A span of 3 lets the placeholder cover the date, hours and sessions columns.
            lp.span = 3;
            cell.setLayoutParams(lp);
            empty.addView(cell);
            table.addView(empty);
            if (filterSplit != null) appendAttendanceBoundaryRows(table, sessions, filterSplit, closedBands);
        } else {
            // The running start comes from the chat state first, then from the pending start
            // stored in prefs.
            long runStart = state.isRunning() ? state.pendingStartMs : 0L;
            if (runStart <= 0L && AttendanceSessionPrefs.hasPendingStart(this, groupId, norm)) {
                runStart = AttendanceSessionPrefs.getPendingStartMs(this, groupId, norm);
            }
            attendanceTimesLiveRunning = runStart > 0L;
            final boolean liveOnThisPanel = attendanceTimesLiveRunning;
            final long nowMs = System.currentTimeMillis();
            final java.text.SimpleDateFormat timeFmt =
                    new java.text.SimpleDateFormat("HH:mm", Locale.getDefault());
            final java.text.SimpleDateFormat timeFmtLive =
                    new java.text.SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            final String todayKey = new java.text.SimpleDateFormat("yyyyMMdd", Locale.US)
                    .format(new Date(nowMs));
            // Группировка по календарному месяцу: когда переходим в новый month —
            // вставляем строку с итогом часов по сравнению с планом за прошлый month.
            boolean multiWindow = filterSplit != null;
            double accumHoursForMonth = 0;
            String lastMonthKeyDays = "";
            for (int i = 0; i < days.size(); i++) {
                AttendanceSessionPrefs.DayTotal dt = days.get(i);
                String mk = AttendanceWorkPeriod.calendarMonthKeyFromDayKey(dt.dayKey);
                // A subtotal row is emitted whenever the month key changes from the previous day.
                // If a month shows up again later in the list, it starts a new subtotal. Subtotals
                // are skipped when a period split exists, because boundary rows are appended at
                // the end instead.
                if (!multiWindow && !TextUtils.isEmpty(lastMonthKeyDays)
                        && !lastMonthKeyDays.equals(mk)) {
                    int oy = AttendanceWorkPeriod.yearFromMonthKey(lastMonthKeyDays);
                    int om = AttendanceWorkPeriod.month0FromMonthKey(lastMonthKeyDays);
                    double plan = AttendanceWorkPeriod.plannedHoursInCalendarMonth(oy, om);
                    table.addView(attendanceMonthTotalRow(accumHoursForMonth, plan));
                    accumHoursForMonth = 0;
                }
                lastMonthKeyDays = mk;
                // Negative day hours add nothing to the month subtotal.
                accumHoursForMonth += Math.max(0, dt.hours);
                TableRow dayRow = new TableRow(this);
                String dayLabel = dt.dayLabel;
                AttendanceCalendarUi.DayTint dayTint =
                        AttendanceCalendarUi.tintForDay(dt.dayKey, closedBands, filterSplit);
                // Окраску закрытых периодов показываем только в режиме «Вся история».
                if (dayTint != null && dayTint.isClosed() && !AttendanceCalendarUi.showAllMonths) {
                    dayTint = null;
                }
                if (dayTint != null) {
                    if (dayTint.isClosed()) {
                        // closedIdx is zero-based, so it is shown counted from 1.
                        dayLabel = dayLabel +
                                getString(R.string.attendance_times_period_closed_tag,
                                        dayTint.closedIdx + 1);
                    } else {
                        dayLabel = dayLabel + getString(R.string.attendance_times_period_current_tag);
                    }
                    dayRow.setBackgroundColor(dayTint.bg);
                }
                if (liveOnThisPanel && todayKey.equals(dt.dayKey)) {
                    dayLabel = dayLabel + "\n" + getString(R.string.attendance_times_running_row);
                }
                TextView c1 = attendanceTimesCell(dayLabel, false);
                TextView c2 = attendanceTimesCell(AttendanceSessionPrefs.formatHours(dt.hours), false);
                TextView c3 = attendanceTimesCell(String.valueOf(dt.sessions), false);
                if (dayTint != null) {
                    c1.setTextColor(dayTint.fg);
                    c2.setTextColor(dayTint.fg);
                    c3.setTextColor(dayTint.fg);
                }
                dayRow.addView(c1);
                dayRow.addView(c2);
                dayRow.addView(c3);
                // Detailed mode expands every day. Otherwise the per-day map decides. A click
                // flips the map entry and rebuilds the whole panel, so in detailed mode a click
                // has no visible effect until brief mode is chosen.
                final boolean expanded = attendanceTimesDetailed
                        || Boolean.TRUE.equals(attendanceDayExpanded.get(dt.dayKey));
                final String expandDayKey = dt.dayKey;
                final String pnAttendance = norm;
                dayRow.setOnClickListener(v -> {
                    boolean open = Boolean.TRUE.equals(attendanceDayExpanded.get(expandDayKey));
                    attendanceDayExpanded.put(expandDayKey, !open);
                    showAttendanceTimesPanelFor(pnAttendance);
                });
                table.addView(dayRow);
                if (expanded) {
                    List<AttendanceSessionPrefs.SessionRow> dayRows = byDay.get(dt.dayKey);
                    if (dayRows != null) {
                        for (AttendanceSessionPrefs.SessionRow sr : dayRows) {
                            TableRow ivRow = new TableRow(this);
                            boolean isLive = liveOnThisPanel && todayKey.equals(dt.dayKey)
                                    && Math.abs(sr.endMs - nowMs) < 2500;
                            long endMs = isLive ? nowMs : sr.endMs;
                            String endLabel = isLive
                                    ? timeFmtLive.format(new Date(endMs))
                                    : timeFmt.format(new Date(sr.endMs));
                            double segH = isLive
                                    ? AttendanceSessionPrefs.hoursBetween(sr.startMs, endMs)
                                    : sr.hours;
                            TextView ivCell = attendanceTimesCell(getString(
                                    R.string.attendance_times_interval_fmt,
                                    timeFmt.format(new Date(sr.startMs)),
                                    endLabel,
                                    AttendanceSessionPrefs.formatHours(segH)), false);
                            ivCell.setTextSize(11f);
                            ivCell.setTextColor(isLive ? 0xFF1565C0 : 0xFF455A64);
                            TableRow.LayoutParams ivCellSpan = new TableRow.LayoutParams();
                            ivCellSpan.span = 3;
                            ivCell.setLayoutParams(ivCellSpan);
                            ivRow.addView(ivCell);
                            table.addView(ivRow);
                        }
                    }
                    TableRow barRow = new TableRow(this);
                    TableRow.LayoutParams barSpan = new TableRow.LayoutParams();
                    barSpan.span = 3;
                    LinearLayout barWrap = new LinearLayout(this);
                    barWrap.setOrientation(LinearLayout.VERTICAL);
                    barWrap.setPadding(dp(8), dp(2), dp(8), dp(8));
                    barWrap.setLayoutParams(barSpan);
                    TextView barLabel = new TextView(this);
                    barLabel.setText(getString(R.string.attendance_times_day_hours_fmt,
                            AttendanceSessionPrefs.formatHours(dt.hours)));
                    barLabel.setTextSize(11f);
                    barLabel.setTextColor(0xFF0D47A1);
                    barWrap.addView(barLabel);
                    barWrap.addView(buildAttendanceDayHoursBar(dt.hours));
                    barRow.addView(barWrap);
                    table.addView(barRow);
                }
            }
            // Финальные строки: границы периодов или итог последнего месяца
            if (multiWindow) {
                appendAttendanceBoundaryRows(table, sessions, filterSplit, closedBands);
            } else if (!TextUtils.isEmpty(lastMonthKeyDays)) {
                int oy = AttendanceWorkPeriod.yearFromMonthKey(lastMonthKeyDays);
                int om = AttendanceWorkPeriod.month0FromMonthKey(lastMonthKeyDays);
                double plan = AttendanceWorkPeriod.plannedHoursInCalendarMonth(oy, om);
                table.addView(attendanceMonthTotalRow(accumHoursForMonth, plan));
            }
        }
        bindAttendanceTimesFooter(sessions, filterSplit);
        if (attendanceHudsHost != null) {
            attendanceHudsHost.setVisibility(View.GONE);
        }
        try {
            AttendanceGlobalHud.hide(this);
        } catch (Exception ignored) {
        }
        panel.setVisibility(View.VISIBLE);
        panel.bringToFront();
        attendanceHudHandler.removeCallbacks(attendanceTimesTick);
        // Callbacks are removed first, so this path leaves at most one pending tick. The tick is
        // posted only while a session is running.
        if (attendanceTimesLiveRunning) {
            attendanceHudHandler.postDelayed(attendanceTimesTick, 1000);
        }
    }

    private View buildAttendanceDayHoursBar(double hours) {
        FrameLayout bar = new FrameLayout(this);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(16));
        bar.setLayoutParams(barLp);
        bar.setBackgroundColor(0xFFECEFF1);
        final View fill = new View(this);
        fill.setBackgroundColor(0xFF43A047);
        final View marker = new View(this);
        marker.setBackgroundColor(0xFF1565C0);
        bar.addView(fill);
        bar.addView(marker);
        final double hWork = Math.max(0, hours);
        // Width is read in post() because it is zero until layout. The scale is at least 14 h. For
        // example, 7 h on a 280 px bar fills 140 px and puts the 8 h marker at 160 px. For 20 h
        // the fill takes the full width and the marker sits at 112 px.
        bar.post(() -> {
            int w = bar.getWidth();
            double max = Math.max(14.0, hWork);
            double scale = max > 0 ? max : 14.0;
            int fillW = Math.max(0, (int) Math.round((hWork / scale) * w));
            fill.setLayoutParams(new FrameLayout.LayoutParams(fillW, ViewGroup.LayoutParams.MATCH_PARENT));
            // Маркер на отметке 8 часов
            int mx = (int) Math.round((8.0 / scale) * w);
            FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(dp(2),
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // The marker is clamped so its 2 dp width stays inside the bar.
            mlp.leftMargin = Math.max(0, Math.min(w - dp(2), mx));
            marker.setLayoutParams(mlp);
        });
        return bar;
    }

}

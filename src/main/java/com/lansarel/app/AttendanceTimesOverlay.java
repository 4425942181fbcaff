/*
 * Shows a full-screen dialog with one group member's attendance: a calendar, a per-day table of
 * hours and sessions, blocks for the current and closed work periods, and a footer comparing
 * planned and actual hours. show() builds the dialog and wires its buttons. Each button flips a
 * static view flag and calls bindContent, which rebuilds every view from AttendanceSessionPrefs.
 * While a start is pending, a one-second main-thread tick re-binds the view. A background thread
 * syncs pending starts and period ends from group messages, caches the ends, and re-binds on the
 * UI thread only if the same dialog is still showing. All state is static, so one overlay exists
 * at a time, and the mode flags and expanded days carry over to the next opening.
 */
package com.lansarel.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Полноэкранный оверлей с таблицей по дням из сохранённых сессий.
 */
public final class AttendanceTimesOverlay {

    /**
     * Bound to the main looper so liveTick runs on the UI thread and may touch views; dismiss()
     * and scheduleLive use this same handler to cancel it.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * The overlay currently open, or null. The dismiss listener, the live tick and the background
     * refresh all compare against it to decide whether they still own the screen.
     */
    @Nullable
    private static Dialog openDlg;
    /**
     * The one-second rebind callback; null when no tick is scheduled.
     */
    @Nullable
    private static Runnable liveTick;
    /**
     * When true, every day row shows its sessions and hour bar. When false, only days toggled in
     * dayExpanded do.
     */
    private static boolean detailed = true;
    /** Простой режим: только блоки периодов без таблицы сессий. */
    private static boolean simpleMode = false;
    /**
     * Keyed by day key and toggled by row clicks. Nothing here clears it, so expanded days stay
     * expanded across re-binds and later overlays.
     */
    private static final Map<String, Boolean> dayExpanded = new HashMap<>();
    /** Границы периодов из сообщений группы (для закрытых периодов). */
    private static List<String> cachedPeriodEnds = new ArrayList<>();
    /** Группа, к которой относятся cachedPeriodEnds. */
    @Nullable
    private static String cachedPeriodEndsGroupId;

    /**
     * Static-only holder; never instantiated.
     */
    private AttendanceTimesOverlay() {
    }

    /**
     * Entry point; must be called on the UI thread because it creates and shows a dialog. Any
     * overlay already open is closed first.
     */
    public static void show(@NonNull Activity activity, @NonNull String groupId,
                            @NonNull String phoneNorm, @NonNull String groupName) {
        // A finishing activity can no longer host a dialog window.
        if (activity.isFinishing()) {
            return;
        }
        // Closes the previous overlay and its tick, so openDlg and liveTick below belong only to
        // this one.
        dismiss();
        View content = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_attendance_times_overlay, null, false);

        // A fullscreen theme plus the MATCH_PARENT layout below make the content cover the screen,
        // with the window behind dimmed to 45%.
        Dialog dlg = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dlg.setContentView(content);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.45f);
        }
        // Assigned before the first bind and before scheduleLive and refreshFromServer, because
        // both check openDlg to see whether their dialog is still current.
        openDlg = dlg;

        View back = content.findViewById(R.id.att_overlay_back);
        if (back != null) {
            back.setOnClickListener(v -> dismiss());
        }
        // Opening the chat closes the overlay first, then starts the chat screen with the group id
        // and name as extras. A null name is sent as an empty string.
        ImageView openChat = content.findViewById(R.id.att_overlay_open_chat);
        if (openChat != null) {
            openChat.setOnClickListener(v -> {
                dismiss();
                Intent i = new Intent(activity, GroupChatActivity.class);
                i.putExtra("lansarel_gc_group_id", groupId);
                i.putExtra("lansarel_gc_group_name", groupName == null ? "" : groupName);
                activity.startActivity(i);
            });
        }
        // Closes the overlay and opens settings with a flag asking that screen to highlight an
        // entry.
        View gotoSettings = content.findViewById(R.id.att_overlay_goto_settings);
        if (gotoSettings != null) {
            gotoSettings.setOnClickListener(v -> {
                dismiss();
                Intent i = new Intent(activity, SettingsActivity.class);
                i.putExtra("highlight_att_everywhere", true);
                activity.startActivity(i);
            });
        }

        // The all-months flag lives in AttendanceCalendarUi, so toggling it changes both the
        // calendar and this table on the next bind.
        Button allMonthsBtn = content.findViewById(R.id.att_overlay_all_months_btn);
        if (allMonthsBtn != null) {
            allMonthsBtn.setOnClickListener(v -> {
                AttendanceCalendarUi.showAllMonths = !AttendanceCalendarUi.showAllMonths;
                bindContent(activity, content, groupId, phoneNorm);
            });
        }

        Button modeBtn = content.findViewById(R.id.att_overlay_mode_btn);
        if (modeBtn != null) {
            // Switching between brief and detailed also leaves simple mode, because the mode
            // button is hidden while simple mode is on.
            modeBtn.setOnClickListener(v -> {
                detailed = !detailed;
                simpleMode = false;
                bindContent(activity, content, groupId, phoneNorm);
            });
        }
        Button simpleBtn = content.findViewById(R.id.att_overlay_simple_btn);
        if (simpleBtn != null) {
            simpleBtn.setOnClickListener(v -> {
                simpleMode = !simpleMode;
                bindContent(activity, content, groupId, phoneNorm);
            });
        }

        // First bind happens before show(), so the dialog opens already filled.
        bindContent(activity, content, groupId, phoneNorm);

        dlg.setOnDismissListener(d -> {
            // A newer overlay already owns the live tick and the HUD state.
            if (openDlg != null && openDlg != d) {
                return;
            }
            stopLive();
            // When dismiss() caused this callback, openDlg is already null, so only the tick stop
            // and the HUD rebind run here.
            if (openDlg == d) {
                openDlg = null;
            }
            // Restores the global HUD that was hidden while the overlay was up; any failure is
            // ignored.
            try {
                AttendanceGlobalHud.bind(activity);
            } catch (Exception ignored) {
            }
        });
        dlg.show();

        try {
            // Hides the global HUD only after the dialog is shown; the dismiss listener brings it
            // back.
            AttendanceGlobalHud.hide(activity);
        } catch (Exception ignored) {
        }

        // The tick starts from local state at once. The server refresh later re-binds and calls
        // scheduleLive again with the synced pending state.
        scheduleLive(activity, content, groupId, phoneNorm);
        refreshFromServer(activity, content, groupId, phoneNorm);
    }

    /**
     * Clears openDlg before dismissing, so the dismiss listener sees no newer owner and does not
     * return early. Calling this with nothing open only stops the tick.
     */
    public static void dismiss() {
        stopLive();
        Dialog d = openDlg;
        openDlg = null;
        if (d != null) {
            try {
                d.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Removing the posted callback is enough to end the loop, because the tick re-posts only from
     * inside its own run.
     */
    private static void stopLive() {
        if (liveTick != null) {
            HANDLER.removeCallbacks(liveTick);
            liveTick = null;
        }
    }

    /**
     * Schedules a self-repeating rebind every second, and only while a pending start is stored for
     * this member. stopLive first means a second call replaces the loop instead of adding another.
     * Once the pending start disappears, the next run re-binds one last time and does not re-post.
     */
    private static void scheduleLive(Activity activity, View root, String groupId, String phoneNorm) {
        stopLive();
        if (!AttendanceSessionPrefs.hasPendingStart(activity, groupId, phoneNorm)) {
            return;
        }
        liveTick = new Runnable() {
            @Override
            public void run() {
                // If the activity is finishing or the dialog is closed, the run ends without
                // re-posting, which stops the loop.
                if (activity.isFinishing() || openDlg == null || !openDlg.isShowing()) {
                    return;
                }
                bindContent(activity, root, groupId, phoneNorm);
                if (AttendanceSessionPrefs.hasPendingStart(activity, groupId, phoneNorm)) {
                    HANDLER.postDelayed(this, 1000L);
                }
            }
        };
        HANDLER.postDelayed(liveTick, 1000L);
    }

    /** Вытягивает свежие start/stop из чата и обновляет таблицу. */
    private static void refreshFromServer(final Activity activity, final View root,
                                          final String groupId, final String phoneNorm) {
        // Without a session token no sync runs, and the overlay keeps showing locally stored
        // sessions.
        String token = SessionPrefs.getToken(activity);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        // The background calls get the application context; the activity is used only to post the
        // result back to the UI thread.
        final Context app = activity.getApplicationContext();
        // Captured now, so the result is applied only if this exact dialog is still the open one.
        final Dialog owner = openDlg;
        new Thread(() -> {
            try {
                LansarelGroupsPrefs.LocalGroup group = LansarelGroupsPrefs.findById(app, groupId);
                if (group == null) {
                    return;
                }
                // These phones are passed on with the messages to syncPendingFromMessages. If none
                // resolve, the viewed member's phone alone is used.
                List<String> trackers = AttendanceStampHelper.resolveTrackers(
                        app,
                        group.id,
                        group.name,
                        group.memberPhonesNormalized,
                        group.founderPhoneNormalized);
                if (trackers.isEmpty()) {
                    trackers = new ArrayList<>();
                    trackers.add(phoneNorm);
                }
                // Order matters: pending starts are synced first, then period-end days are applied
                // from the same messages and read back, so periodEnd reflects this fetch.
                List<ChatMessage> messages = LansarelApi.fetchGroupMessages(
                        app, token, groupId, null, null, 120);
                AttendanceSessionPrefs.syncPendingFromMessages(app, groupId, messages, trackers);
                AttendanceSessionPrefs.applyPeriodEndDaysFromMessages(app, groupId, messages);
                String periodEnd = AttendanceSessionPrefs.getPeriodEndDay(app, groupId);
                List<String> ends = AttendanceCalendarUi.collectPeriodEndsAsc(messages, periodEnd);
                String prevEnd = AttendanceSessionPrefs.getPrevPeriodEndDay(app, groupId);
                // The previous period end joins the list when it is missing and is earlier than
                // the current end by string comparison, or when there is no current end. Sorting
                // keeps the list ascending for buildClosedBands.
                if (!TextUtils.isEmpty(prevEnd) && !ends.contains(prevEnd)
                        && (TextUtils.isEmpty(periodEnd) || prevEnd.compareTo(periodEnd) < 0)) {
                    ends.add(prevEnd);
                    Collections.sort(ends);
                }
                // The cache is written on the UI thread, where bindContent reads it. It is tagged
                // with the group even if the dialog has closed, so a later overlay for the same
                // group can use it.
                activity.runOnUiThread(() -> {
                    cachedPeriodEnds = ends;
                    cachedPeriodEndsGroupId = groupId;
                    // Skips the rebind when a newer overlay has replaced this one, or when the
                    // activity or dialog is gone.
                    if (activity.isFinishing() || openDlg == null || openDlg != owner
                            || !openDlg.isShowing()) {
                        return;
                    }
                    bindContent(activity, root, groupId, phoneNorm);
                    // The sync may have created or cleared a pending start, so the tick is
                    // re-evaluated.
                    scheduleLive(activity, root, groupId, phoneNorm);
                });
            } catch (Exception ignored) {
            }
        }, "att-overlay-sync").start();
    }

    /**
     * Rebuilds every view from stored state. It runs on open, on each button or row click, on each
     * tick and after a refresh, and it clears the table first so repeated calls never stack rows.
     */
    private static void bindContent(@NonNull final Activity activity, @NonNull View root,
                                    @NonNull final String groupId, @NonNull final String phoneNorm) {
        TextView member = root.findViewById(R.id.att_overlay_member);
        TextView monthTotal = root.findViewById(R.id.att_overlay_month_total);
        Button allMonthsBtn = root.findViewById(R.id.att_overlay_all_months_btn);
        Button modeBtn = root.findViewById(R.id.att_overlay_mode_btn);
        Button simpleBtn = root.findViewById(R.id.att_overlay_simple_btn);
        TableLayout table = root.findViewById(R.id.att_overlay_table);

        // The user's own normalized phone; memberDisplayName compares it with phoneNorm.
        String own = LansarelApi.normalizePhone(SessionPrefs.getPhone(activity));
        String name = memberDisplayName(activity, phoneNorm, own);
        if (member != null) {
            member.setText(activity.getString(R.string.attendance_times_member_fmt, name));
        }
        if (allMonthsBtn != null) {
            allMonthsBtn.setText(AttendanceCalendarUi.showAllMonths
                    ? R.string.attendance_times_only_current
                    : R.string.attendance_times_all_months);
        }
        if (modeBtn != null) {
            modeBtn.setVisibility(simpleMode ? View.GONE : View.VISIBLE);
            modeBtn.setText(detailed
                    ? R.string.attendance_times_mode_brief
                    : R.string.attendance_times_mode_detail);
        }
        if (simpleBtn != null) {
            simpleBtn.setText(simpleMode
                    ? R.string.attendance_times_mode_simple_off
                    : R.string.attendance_times_mode_simple);
        }

        // Session rows include the live pending session, which the running-row logic below relies
        // on.
        List<AttendanceSessionPrefs.SessionRow> rows =
                AttendanceSessionPrefs.sessionsWithLivePending(activity, groupId, phoneNorm);
        double hintHours = AttendanceSessionPrefs.getMonthHours(activity, groupId, phoneNorm);
        long pendingStart = AttendanceSessionPrefs.getPendingStartMs(activity, groupId, phoneNorm);
        // Hours elapsed since a pending start, or zero when none is stored.
        double livePending = pendingStart > 0L
                ? AttendanceSessionPrefs.hoursBetween(pendingStart, System.currentTimeMillis())
                : 0.0;
        // totalHours is only the fallback month fact used further down. With no pending start, a
        // stored hint of 30 beats a session sum of 25. With a pending start, a hint of 30 plus 2
        // live hours beats a sum of 31, giving 32. Otherwise the session sum stands.
        double totalHours = AttendanceSessionPrefs.sumHours(rows);
        if (!AttendanceSessionPrefs.hasPendingStart(activity, groupId, phoneNorm)
                && hintHours > totalHours) {
            totalHours = hintHours;
        } else if (hintHours + livePending > totalHours) {
            totalHours = hintHours + livePending;
        }

        // Null when no period-end day is stored for the group, which switches every later section
        // to calendar-month logic.
        AttendanceWorkPeriod.BoundarySplit split = boundarySplit(activity, groupId);
        // The cache counts only for the same group and is copied, so the additions below never
        // change the cached list.
        List<String> periodEnds = groupId.equals(cachedPeriodEndsGroupId)
                ? new ArrayList<String>(cachedPeriodEnds) : new ArrayList<String>();
        // Makes sure the current period end is in the list even before any server refresh has
        // cached it.
        if (split != null && !periodEnds.contains(split.periodEndDay)) {
            periodEnds.add(split.periodEndDay);
            Collections.sort(periodEnds);
        }
        if (periodEnds.isEmpty() && split != null) {
            periodEnds = AttendanceCalendarUi.collectPeriodEndsAsc(null, split.periodEndDay);
            String prevEnd = AttendanceSessionPrefs.getPrevPeriodEndDay(activity, groupId);
            if (!TextUtils.isEmpty(prevEnd) && prevEnd.compareTo(split.periodEndDay) < 0
                    && !periodEnds.contains(prevEnd)) {
                periodEnds.add(prevEnd);
                Collections.sort(periodEnds);
            }
        }
        // Closed bands come from the ascending ends and are shared by the calendar, the day tints
        // and the closed blocks.
        List<AttendanceCalendarUi.ClosedBand> closedBands =
                AttendanceCalendarUi.buildClosedBands(periodEnds);

        LinearLayout calHost = root.findViewById(R.id.att_overlay_cal_host);
        LinearLayout closedList = root.findViewById(R.id.att_overlay_closed_list);
        // The calendar is bound from the same rows and bands as the table; pinch zoom is wired
        // again on every bind.
        AttendanceCalendarUi.bind(activity, calHost, closedList, rows, closedBands, split);
        AttendanceCalendarUi.wirePinchZoom(root.findViewById(R.id.att_overlay_cal_zoom_wrap), calHost);

        // With a split, the header shows hours from the current period start to now against that
        // period's plan. Without one, it shows calendar-month hours against the month's plan.
        if (monthTotal != null) {
            if (split != null) {
                double factHours = AttendanceWorkPeriod.hoursInRange(rows,
                        split.currentStartMs, System.currentTimeMillis());
                monthTotal.setText(activity.getString(R.string.attendance_times_month_total_row_fmt,
                        AttendanceSessionPrefs.formatHours(factHours),
                        AttendanceSessionPrefs.formatHours(split.currentPlannedHours)));
            } else {
                Calendar now = Calendar.getInstance();
                double plannedCal = AttendanceWorkPeriod.plannedHoursInCalendarMonth(
                        now.get(Calendar.YEAR), now.get(Calendar.MONTH));
                // Calendar.MONTH is zero-based, hence the +1: month index 2 gives the suffix 03
                // after the four-digit year.
                String keyCur = String.format(Locale.US, "%04d%02d",
                        now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
                double sum = 0;
                for (AttendanceSessionPrefs.DayTotal dt : AttendanceSessionPrefs.aggregateByDay(rows)) {
                    if (keyCur.equals(AttendanceWorkPeriod.calendarMonthKeyFromDayKey(dt.dayKey))) {
                        // Negative day totals count as zero.
                        sum += Math.max(0, dt.hours);
                    }
                }
                // If no day in this month has positive hours, the header falls back to totalHours
                // computed above.
                double factHours = sum > 0 ? sum : totalHours;
                monthTotal.setText(activity.getString(R.string.attendance_times_month_total_row_fmt,
                        AttendanceSessionPrefs.formatHours(factHours),
                        AttendanceSessionPrefs.formatHours(plannedCal)));
            }
        }

        // Without a table in the layout, the header and calendar are still updated, but the table
        // and footer are not.
        if (table == null) {
            return;
        }
        table.removeAllViews();

        // Simple mode shows only the period blocks, or a notice when no boundary exists, plus the
        // footer.
        if (simpleMode) {
            if (split == null) {
                TableRow emptySimple = new TableRow(activity);
                TextView noData = cell(activity,
                        activity.getString(R.string.attendance_times_no_boundary), false);
                TableRow.LayoutParams sp = new TableRow.LayoutParams();
                // Spanning three columns lets the notice fill the table width under the
                // three-column layout.
                sp.span = 3;
                noData.setLayoutParams(sp);
                emptySimple.addView(noData);
                table.addView(emptySimple);
            } else {
                appendBoundaryRows(activity, table, rows, split, closedBands);
            }
            bindFooter(activity, root, rows, split);
            return;
        }

        // The header row is built only in table mode.
        TableRow head = new TableRow(activity);
        head.addView(cell(activity, activity.getString(R.string.attendance_times_col_date), true));
        head.addView(cell(activity, activity.getString(R.string.attendance_times_col_hours), true));
        head.addView(cell(activity, activity.getString(R.string.attendance_times_col_sessions), true));
        table.addView(head);

        List<AttendanceSessionPrefs.DayTotal> days = AttendanceSessionPrefs.aggregateByDay(rows);
        // Unless all months are shown, only days in the current period are kept when a split
        // exists. Without a split, every day stays.
        if (!AttendanceCalendarUi.showAllMonths && split != null) {
            List<AttendanceSessionPrefs.DayTotal> curOnly = new ArrayList<>();
            for (AttendanceSessionPrefs.DayTotal dt : days) {
                if (AttendanceCalendarUi.dayInCurrentPeriod(dt.dayKey, split)) {
                    curOnly.add(dt);
                }
            }
            days = curOnly;
        }
        // Sessions grouped by day key, read when a day row is expanded.
        Map<String, List<AttendanceSessionPrefs.SessionRow>> sessionsByDay =
                AttendanceChatAggregator.sessionsByDay(rows);
        long nowMs = System.currentTimeMillis();
        boolean hasPending = pendingStart > 0L;
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        SimpleDateFormat tfSec = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // Today's key uses the US locale with the yyyyMMdd pattern so it matches dayKey strings;
        // the running-row checks compare against it.
        String todayKey = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(nowMs));

        // With no days, a spanning placeholder is shown, followed by the period blocks when a
        // boundary exists.
        if (days.isEmpty()) {
            TableRow emptyRow = new TableRow(activity);
            TextView empty = cell(activity,
                    activity.getString(R.string.attendance_times_empty_current), false);
            TableRow.LayoutParams sp = new TableRow.LayoutParams();
            sp.span = 3;
            empty.setLayoutParams(sp);
            emptyRow.addView(empty);
            table.addView(emptyRow);
            if (split != null) {
                appendBoundaryRows(activity, table, rows, split, closedBands);
            }
        } else {
            // Month subtotals appear only without a boundary. A subtotal is emitted each time the
            // month key changes, so a month split across two runs of days gets two subtotal rows.
            String curMonthKey = "";
            double monthSum = 0;
            boolean hasBoundary = split != null;
            for (AttendanceSessionPrefs.DayTotal dt : days) {
                String mk = AttendanceWorkPeriod.calendarMonthKeyFromDayKey(dt.dayKey);
                if (!hasBoundary && !TextUtils.isEmpty(curMonthKey) && !curMonthKey.equals(mk)) {
                    table.addView(monthTotalRow(activity, monthSum,
                            AttendanceWorkPeriod.plannedHoursInCalendarMonth(
                                    AttendanceWorkPeriod.yearFromMonthKey(curMonthKey),
                                    AttendanceWorkPeriod.month0FromMonthKey(curMonthKey))));
                    monthSum = 0;
                }
                curMonthKey = mk;
                // Negative day hours are clamped out of the subtotal, though the day row still
                // shows the raw value.
                monthSum += Math.max(0, dt.hours);

                TableRow r = new TableRow(activity);
                String dayLabel = dt.dayLabel;
                AttendanceCalendarUi.DayTint dayTint =
                        AttendanceCalendarUi.tintForDay(dt.dayKey, closedBands, split);
                // Closed-period tints and tags appear only in all-months mode; the current-period
                // tint always shows.
                if (dayTint != null && dayTint.isClosed() && !AttendanceCalendarUi.showAllMonths) {
                    dayTint = null;
                }
                if (dayTint != null) {
                    if (dayTint.isClosed()) {
                        // closedIdx is zero-based, so the first closed period is tagged as 1.
                        dayLabel += activity.getString(R.string.attendance_times_period_closed_tag,
                                dayTint.closedIdx + 1);
                    } else {
                        dayLabel += activity.getString(R.string.attendance_times_period_current_tag);
                    }
                    r.setBackgroundColor(dayTint.bg);
                }
                // Only today's row gets the running marker, and only while a start is pending.
                boolean runningDay = hasPending && todayKey.equals(dt.dayKey);
                if (runningDay) {
                    dayLabel = dayLabel + "\n"
                            + activity.getString(R.string.attendance_times_running_row);
                }
                TextView date = cell(activity, dayLabel, false);
                TextView hours = cell(activity, AttendanceSessionPrefs.formatHours(dt.hours), false);
                TextView sess = cell(activity, String.valueOf(dt.sessions), false);
                if (dayTint != null) {
                    date.setTextColor(dayTint.fg);
                    hours.setTextColor(dayTint.fg);
                    sess.setTextColor(dayTint.fg);
                }
                r.addView(date);
                r.addView(hours);
                r.addView(sess);
                final String dayKeyClick = dt.dayKey;
                // Clicking a day flips its stored expansion, with a missing entry read as
                // collapsed, then re-binds everything. This has no visible effect in detailed
                // mode, where all days expand anyway.
                r.setOnClickListener(v -> {
                    dayExpanded.put(dayKeyClick, !Boolean.TRUE.equals(dayExpanded.get(dayKeyClick)));
                    bindContent(activity, root, groupId, phoneNorm);
                });
                table.addView(r);

                boolean expandDay = detailed || Boolean.TRUE.equals(dayExpanded.get(dt.dayKey));
                if (expandDay) {
                    List<AttendanceSessionPrefs.SessionRow> daySessions =
                            sessionsByDay.get(dt.dayKey);
                    if (daySessions != null) {
                        for (AttendanceSessionPrefs.SessionRow s : daySessions) {
                            TableRow ir = new TableRow(activity);
                            // On today's date with a start pending, the session ending within 2.5
                            // s of now is the live one. Its end is shown with seconds and its
                            // hours are recomputed up to now, so each tick advances it.
                            boolean dayRunning = hasPending && todayKey.equals(dt.dayKey)
                                    && Math.abs(s.endMs - nowMs) < 2500L;
                            String endStr;
                            double liveHours;
                            if (dayRunning) {
                                endStr = tfSec.format(new Date(nowMs));
                                liveHours = AttendanceSessionPrefs.hoursBetween(s.startMs, nowMs);
                            } else {
                                endStr = tf.format(new Date(s.endMs));
                                liveHours = s.hours;
                            }
                            String line = activity.getString(
                                    R.string.attendance_times_interval_fmt,
                                    tf.format(new Date(s.startMs)),
                                    endStr,
                                    AttendanceSessionPrefs.formatHours(liveHours));
                            TextView t = cell(activity, line, false);
                            t.setTextSize(11);
                            // Blue marks the running session; grey marks finished ones.
                            t.setTextColor(dayRunning ? 0xFF1565C0 : 0xFF455A64);
                            TableRow.LayoutParams sp = new TableRow.LayoutParams();
                            sp.span = 3;
                            t.setLayoutParams(sp);
                            ir.addView(t);
                            table.addView(ir);
                        }
                    }
                    // Under each expanded day: a line with the day's hours and a bar with an
                    // 8-hour marker.
                    TableRow barRow = new TableRow(activity);
                    TableRow.LayoutParams barSpan = new TableRow.LayoutParams();
                    barSpan.span = 3;
                    android.widget.LinearLayout wrap = new android.widget.LinearLayout(activity);
                    wrap.setOrientation(android.widget.LinearLayout.VERTICAL);
                    wrap.setPadding(dp(activity, 8), dp(activity, 2), dp(activity, 8), dp(activity, 8));
                    wrap.setLayoutParams(barSpan);
                    TextView hint = new TextView(activity);
                    hint.setText(activity.getString(R.string.attendance_times_day_hours_fmt,
                            AttendanceSessionPrefs.formatHours(dt.hours)));
                    hint.setTextSize(11);
                    hint.setTextColor(0xFF0D47A1);
                    wrap.addView(hint);
                    wrap.addView(buildDayHoursBar(activity, dt.hours));
                    barRow.addView(wrap);
                    table.addView(barRow);
                }
            }
            // With a boundary, the period blocks follow the days. Otherwise the last month's
            // subtotal is added here, because the loop emits a subtotal only when the month
            // changes.
            if (hasBoundary) {
                appendBoundaryRows(activity, table, rows, split, closedBands);
            } else if (!TextUtils.isEmpty(curMonthKey)) {
                table.addView(monthTotalRow(activity, monthSum,
                        AttendanceWorkPeriod.plannedHoursInCalendarMonth(
                                AttendanceWorkPeriod.yearFromMonthKey(curMonthKey),
                                AttendanceWorkPeriod.month0FromMonthKey(curMonthKey))));
            }
        }

        bindFooter(activity, root, rows, split);
    }

    /**
     * Returns null when no period end is stored. An empty previous end is passed as null, and the
     * split is computed relative to the current time.
     */
    @Nullable
    private static AttendanceWorkPeriod.BoundarySplit boundarySplit(Activity activity, String groupId) {
        String periodEnd = AttendanceSessionPrefs.getPeriodEndDay(activity, groupId);
        if (TextUtils.isEmpty(periodEnd)) {
            return null;
        }
        String prevEnd = AttendanceSessionPrefs.getPrevPeriodEndDay(activity, groupId);
        return AttendanceWorkPeriod.splitFromPeriodEnd(
                periodEnd,
                TextUtils.isEmpty(prevEnd) ? null : prevEnd,
                System.currentTimeMillis());
    }

    /**
     * The current-period block is always added. Closed blocks follow only in all-months mode.
     * Bands are walked from the end of the ascending list, so the newest closed period comes first
     * while its label number counts from the oldest. A band's plan is its working days times 8, so
     * 21 days gives 168 h.
     */
    private static void appendBoundaryRows(@NonNull Activity activity,
                                           @NonNull TableLayout table,
                                           @NonNull List<AttendanceSessionPrefs.SessionRow> rows,
                                           @NonNull AttendanceWorkPeriod.BoundarySplit split,
                                           @Nullable List<AttendanceCalendarUi.ClosedBand> closedBands) {
        long now = System.currentTimeMillis();
        double currentFact = AttendanceWorkPeriod.hoursInRange(rows, split.currentStartMs, now);
        int currentWorkDays = AttendanceWorkPeriod.workDaysFactInRange(rows, split.currentStartMs, now);
        table.addView(splitBlockRow(activity,
                activity.getString(R.string.attendance_times_current_title),
                split.formatCurrentRange(),
                currentWorkDays,
                currentFact,
                split.currentPlannedDays,
                split.currentPlannedHours,
                0xFFBBDEFB,
                0xFF0D47A1));
        if (!AttendanceCalendarUi.showAllMonths) {
            return;
        }
        // With no bands, a single closed block is built from the split's own closed range and
        // plan.
        if (closedBands == null || closedBands.isEmpty()) {
            double closedFact = AttendanceWorkPeriod.hoursInRange(rows,
                    split.closedStartMs, split.closedEndMs);
            int closedWorkDays = AttendanceWorkPeriod.workDaysFactInRange(rows,
                    split.closedStartMs, split.closedEndMs);
            table.addView(splitBlockRow(activity,
                    activity.getString(R.string.attendance_times_closed_title),
                    split.formatClosedRange(),
                    closedWorkDays,
                    closedFact,
                    split.closedPlannedDays,
                    split.closedPlannedHours,
                    0xFFE8F5E9,
                    0xFF1B5E20));
            return;
        }
        for (int i = closedBands.size() - 1; i >= 0; i--) {
            AttendanceCalendarUi.ClosedBand band = closedBands.get(i);
            double fact = AttendanceWorkPeriod.hoursInRange(rows, band.startMs, band.endMs);
            int workDaysFact = AttendanceWorkPeriod.workDaysFactInRange(rows, band.startMs, band.endMs);
            int planDays = AttendanceWorkPeriod.workDaysInclusive(band.startMs, band.endMs);
            table.addView(splitBlockRow(activity,
                    activity.getString(R.string.attendance_times_closed_n_title, i + 1),
                    band.rangeLabel,
                    workDaysFact,
                    fact,
                    planDays,
                    planDays * 8.0,
                    band.bg,
                    band.fg));
        }
    }

    /**
     * A single bold, padded cell spanning all three columns, holding the title, range, fact days
     * and hours, and planned days and hours.
     */
    private static TableRow splitBlockRow(@NonNull Activity activity,
                                          String title,
                                          String rangeLabel,
                                          int factWorkDays,
                                          double factHours,
                                          int plannedDays,
                                          double plannedHours,
                                          int bg,
                                          int fg) {
        TableRow row = new TableRow(activity);
        TextView block = cell(activity,
                activity.getString(R.string.attendance_times_split_block_fmt,
                        title,
                        rangeLabel,
                        factWorkDays,
                        AttendanceSessionPrefs.formatHours(factHours),
                        plannedDays,
                        AttendanceSessionPrefs.formatHours(plannedHours)),
                false);
        block.setTypeface(block.getTypeface(), Typeface.BOLD);
        block.setTextColor(fg);
        block.setBackgroundColor(bg);
        block.setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10));
        TableRow.LayoutParams sp = new TableRow.LayoutParams();
        sp.span = 3;
        block.setLayoutParams(sp);
        row.addView(block);
        return row;
    }

    /**
     * Footer figures use the split's current period when present, otherwise the work period for
     * now. Fact hours and days run from that period's start to the current time.
     */
    private static void bindFooter(@NonNull Activity activity,
                                   @NonNull View root,
                                   @NonNull List<AttendanceSessionPrefs.SessionRow> rows,
                                   @Nullable AttendanceWorkPeriod.BoundarySplit split) {
        TextView periodEl = root.findViewById(R.id.att_overlay_period_info);
        TextView planEl = root.findViewById(R.id.att_overlay_plan_info);
        View barPlan = root.findViewById(R.id.att_overlay_bar_plan);
        View barActual = root.findViewById(R.id.att_overlay_bar_actual);

        long now = System.currentTimeMillis();
        String rangeLabel;
        int planDays;
        double planHours;
        long startMs;
        if (split != null) {
            rangeLabel = split.formatCurrentRange();
            planDays = split.currentPlannedDays;
            planHours = split.currentPlannedHours;
            startMs = split.currentStartMs;
        } else {
            AttendanceWorkPeriod w = AttendanceWorkPeriod.forNow();
            rangeLabel = w.formatRangeLabel();
            planDays = w.plannedWorkDays;
            planHours = w.plannedHours;
            startMs = w.startMsInclusive;
        }
        double factHours = AttendanceWorkPeriod.hoursInRange(rows, startMs, now);
        int factDays = AttendanceWorkPeriod.workDaysFactInRange(rows, startMs, now);

        if (periodEl != null) {
            periodEl.setText(activity.getString(R.string.attendance_times_period_current_fmt,
                    rangeLabel,
                    planDays,
                    AttendanceSessionPrefs.formatHours(factHours)));
        }
        if (planEl != null) {
            planEl.setText(activity.getString(R.string.attendance_times_plan_fmt,
                    planDays,
                    AttendanceSessionPrefs.formatHours(planHours),
                    factDays,
                    AttendanceSessionPrefs.formatHours(factHours)));
        }
        if (barActual != null && barPlan != null) {
            double planned = planHours;
            final double actual = factHours;
            ((View) barPlan.getParent()).post(() -> {
                int max = ((View) barPlan.getParent()).getWidth();
                double scale = Math.max(planned, actual);
                if (scale <= 0) {
                    scale = 8.0;
                }
                ViewGroup.LayoutParams pLp = barPlan.getLayoutParams();
                pLp.width = Math.max(0, Math.min(max, (int) Math.round(max * (planned / scale))));
                barPlan.setLayoutParams(pLp);
                ViewGroup.LayoutParams aLp = barActual.getLayoutParams();
                aLp.width = Math.max(0, Math.min(max, (int) Math.round(max * (actual / scale))));
                barActual.setLayoutParams(aLp);
            });
        }
    }

    /**
     * Draws a 16 dp track with a green fill for the day's hours and a 2 dp blue marker at 8 hours.
     * The scale is at least 14 hours, so at width 280, 7 hours fills 140 and the marker sits at
     * 160. At 20 hours the scale becomes 20: the fill takes 280 and the marker moves to 112.
     */
    private static View buildDayHoursBar(Activity activity, double dayHours) {
        FrameLayout host = new FrameLayout(activity);
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 16));
        host.setLayoutParams(lp);
        host.setBackgroundColor(0xFFECEFF1);
        View fill = new View(activity);
        fill.setBackgroundColor(0xFF43A047);
        View baseline = new View(activity);
        baseline.setBackgroundColor(0xFF1565C0);
        host.addView(fill);
        host.addView(baseline);
        // Negative day hours draw an empty bar.
        double h = Math.max(0, dayHours);
        host.post(() -> {
            int w = host.getWidth();
            double scale = Math.max(14.0, h); // показываем хотя бы до базовой нормы + запас
            if (scale <= 0) {
                scale = 14.0;
            }
            int fillW = Math.max(0, (int) Math.round(w * (h / scale)));
            FrameLayout.LayoutParams fLp = new FrameLayout.LayoutParams(fillW, ViewGroup.LayoutParams.MATCH_PARENT);
            fill.setLayoutParams(fLp);
            int baseX = (int) Math.round(w * (8.0 / scale));
            FrameLayout.LayoutParams bLp = new FrameLayout.LayoutParams(dp(activity, 2), ViewGroup.LayoutParams.MATCH_PARENT);
            // The marker is clamped so its 2 dp width stays inside the track.
            bLp.leftMargin = Math.max(0, Math.min(w - dp(activity, 2), baseX));
            baseline.setLayoutParams(bLp);
        });
        return host;
    }

    /**
     * A bold full-width subtotal row with fact and plan hours, in the same format as the header
     * month total.
     */
    private static TableRow monthTotalRow(Activity activity, double factHours, double planHours) {
        TableRow total = new TableRow(activity);
        TextView mt = cell(activity,
                activity.getString(R.string.attendance_times_month_total_row_fmt,
                        AttendanceSessionPrefs.formatHours(factHours),
                        AttendanceSessionPrefs.formatHours(planHours)),
                true);
        TableRow.LayoutParams sp = new TableRow.LayoutParams();
        sp.span = 3;
        mt.setLayoutParams(sp);
        mt.setBackgroundColor(0xFFE3F2FD);
        total.addView(mt);
        return total;
    }

    /**
     * Shared table cell: headers get smaller bold dark-grey text, body cells get normal text. Both
     * use 8 dp padding and vertical centering.
     */
    private static TextView cell(Activity activity, String text, boolean header) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(header ? 13 : 14);
        tv.setTypeface(null, header ? Typeface.BOLD : Typeface.NORMAL);
        tv.setTextColor(header ? 0xFF37474F : 0xFF263238);
        int p = dp(activity, 8);
        tv.setPadding(p, p, p, p);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        return tv;
    }

    private static int dp(Activity a, int dp) {
        // Converts dp to pixels with the display density, rounded to the nearest pixel.
        return Math.round(dp * a.getResources().getDisplayMetrics().density);
    }

    private static String memberDisplayName(Activity activity, String phoneNorm, String ownPhoneNorm) {
        // For the user's own phone this returns the saved profile name, trimmed, or "Я" when none
        // is saved. For others it returns the contact's title, or else the phone with its tail
        // masked.
        if (phoneNorm.equals(ownPhoneNorm)) {
            String saved = ProfileDisplayNamePrefs.get(activity);
            return !TextUtils.isEmpty(saved) ? saved.trim() : "Я";
        }
        ContactItem c = ContactProfileDialog.findContactByPhone(phoneNorm);
        if (c != null && !TextUtils.isEmpty(c.title)) {
            return c.title.trim();
        }
        return PhonePrivacy.maskTailThree(phoneNorm);
    }
}

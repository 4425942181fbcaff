package com.lansarel.app;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public final class GroupChatActivity extends AppCompatActivity {

    private String groupId = "";
    private String groupDisplayName = "";
    private String myPhone = "";

    private FrameLayout attendanceHudsHost;
    private final LinkedHashMap<String, View> attendanceHudByPhone = new LinkedHashMap<>();
    private final Map<String, String> attendanceNameCache = new HashMap<>();

    private final Handler attendanceHudHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second. refreshAttendanceShiftHud cancels pending ticks when it hides
     * the HUDs, and only schedules a new one while some tracker is running.
     */
    private final Runnable attendanceHudTick = new Runnable() {
        @Override
        public void run() {
            refreshAttendanceShiftHud(false);
            attendanceHudHandler.postDelayed(this, 1000L);
        }
    };

    private final Map<String, ContactItem> contactByPhoneNorm = new HashMap<>();
    private final List<ChatMessage> loadedRawMessages = new ArrayList<>();

    private ChatAdapter adapter;

    private void bindAttendanceTimesFooter(
            List<AttendanceSessionPrefs.SessionRow> sessions,
            AttendanceWorkPeriod.BoundarySplit freshSplit) {
        TextView periodInfo = findViewById(R.id.attendance_times_period_info);
        TextView planInfo = findViewById(R.id.attendance_times_plan_info);
        View planBar = findViewById(R.id.attendance_times_bar_plan);
        View actualBar = findViewById(R.id.attendance_times_bar_actual);
        long now = System.currentTimeMillis();
        String rangeLabel;
        int planDays;
        double planHours;
        long curStart;
        // A stored period boundary takes priority. Without one, the calendar period containing now
        // is used.
        if (freshSplit != null) {
            rangeLabel = freshSplit.formatCurrentRange();
            planDays = freshSplit.currentPlannedDays;
            planHours = freshSplit.currentPlannedHours;
            curStart = freshSplit.currentStartMs;
        } else {
            AttendanceWorkPeriod p = AttendanceWorkPeriod.forNow();
            rangeLabel = p.formatRangeLabel();
            planDays = p.plannedWorkDays;
            planHours = p.plannedHours;
            curStart = p.startMsInclusive;
        }
        double fact = AttendanceWorkPeriod.hoursInRange(sessions, curStart, now);
        int factDays = AttendanceWorkPeriod.workDaysFactInRange(sessions, curStart, now);
        if (periodInfo != null) {
            periodInfo.setText(getString(R.string.attendance_times_period_current_fmt,
                    rangeLabel, planDays, AttendanceSessionPrefs.formatHours(fact)));
        }
        if (planInfo != null) {
            planInfo.setText(getString(R.string.attendance_times_plan_fmt,
                    planDays,
                    AttendanceSessionPrefs.formatHours(planHours),
                    factDays,
                    AttendanceSessionPrefs.formatHours(fact)));
        }
        if (actualBar != null && planBar != null) {
            // The larger of plan and fact is the full track width, so neither bar can overflow.
            // For example, plan 160 h, fact 40 h and a 400 px track give bars of 400 and 100 px.
            double maxScale = Math.max(planHours, fact);
            // With both values at zero the divisor would be zero. 8.0 keeps it positive, so both
            // bars get width 0.
            if (maxScale <= 0.0) {
                maxScale = 8.0;
            }
            final double scale = maxScale;
            final double pf = planHours;
            final double af = fact;
            final View parent = (View) planBar.getParent();
            // Posted so the parent has been laid out. Before layout getWidth returns 0 and both
            // bars would collapse.
            parent.post(() -> {
                int trackW = parent.getWidth();
                ViewGroup.LayoutParams pb = planBar.getLayoutParams();
                pb.width = Math.max(0, Math.min(trackW, (int) Math.round(pf / scale * trackW)));
                planBar.setLayoutParams(pb);
                ViewGroup.LayoutParams ab = actualBar.getLayoutParams();
                ab.width = Math.max(0, Math.min(trackW, (int) Math.round(trackW * (af / scale))));
                actualBar.setLayoutParams(ab);
            });
        }
    }

    private TableRow attendanceMonthTotalRow(double planHours, double factHours) {
        TableRow row = new TableRow(this);
        TextView cell = attendanceTimesCell(getString(R.string.attendance_times_month_total_row_fmt,
                AttendanceSessionPrefs.formatHours(planHours),
                AttendanceSessionPrefs.formatHours(factHours)), false);
        cell.setTypeface(cell.getTypeface(), android.graphics.Typeface.BOLD);
        cell.setTextColor(0xFF1B5E20);
        cell.setBackgroundColor(0xFFE8F5E9);
        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        lp.span = 3;
        cell.setLayoutParams(lp);
        row.addView(cell);
        return row;
    }

    private AttendanceWorkPeriod.BoundarySplit attendanceBoundarySplitOrNull() {
        String pe = AttendanceSessionPrefs.getPeriodEndDay(this, groupId);
        if (TextUtils.isEmpty(pe)) {
            return null;
        }
        String pp = AttendanceSessionPrefs.getPrevPeriodEndDay(this, groupId);
        // An empty stored previous end is passed as null, never as an empty string.
        return AttendanceWorkPeriod.splitFromPeriodEnd(pe, TextUtils.isEmpty(pp) ? null : pp, System.currentTimeMillis());
    }

    private void paintAttendanceSimpleSummary(
            TableLayout rows,
            List<AttendanceSessionPrefs.SessionRow> sessions,
            AttendanceWorkPeriod.BoundarySplit s,
            List<AttendanceCalendarUi.ClosedBand> closed) {
        if (s == null) {
            TableRow hintRow = new TableRow(this);
            TextView hint = attendanceTimesCell(getString(R.string.attendance_times_no_boundary), false);
            TableRow.LayoutParams hintLp = new TableRow.LayoutParams();
            hintLp.span = 3;
            hint.setLayoutParams(hintLp);
            hintRow.addView(hint);
            rows.addView(hintRow);
            return;
        }
        appendAttendanceBoundaryRows(rows, sessions, s, closed);
    }

    private void appendAttendanceBoundaryRows(
            TableLayout rows,
            List<AttendanceSessionPrefs.SessionRow> sessions,
            AttendanceWorkPeriod.BoundarySplit s,
            List<AttendanceCalendarUi.ClosedBand> closed) {
        long now = System.currentTimeMillis();
        double fCur = AttendanceWorkPeriod.hoursInRange(sessions, s.currentStartMs, now);
        int dCur = AttendanceWorkPeriod.workDaysFactInRange(sessions, s.currentStartMs, now);
        rows.addView(attendanceSplitBlockRow(
                getString(R.string.attendance_times_current_title),
                s.formatCurrentRange(),
                dCur,
                fCur,
                s.currentPlannedDays,
                s.currentPlannedHours,
                0xFFBBDEFB,
                0xFF0D47A1));
        // When showAllMonths is off, only the current block is shown.
        if (!AttendanceCalendarUi.showAllMonths) {
            return;
        }
        if (closed != null && !closed.isEmpty()) {
            // Walks the bands from last to first. The title number i + 1 is the band's list
            // position, not its place on screen.
            for (int i = closed.size() - 1; i >= 0; i--) {
                AttendanceCalendarUi.ClosedBand b = closed.get(i);
                double f = AttendanceWorkPeriod.hoursInRange(sessions, b.startMs, b.endMs);
                int dFact = AttendanceWorkPeriod.workDaysFactInRange(sessions, b.startMs, b.endMs);
                int pd = AttendanceWorkPeriod.workDaysInclusive(b.startMs, b.endMs);
                // Planned hours assume 8 per work day, so 21 work days give 168 h.
                double ph = pd * 8.0;
                rows.addView(attendanceSplitBlockRow(
                        getString(R.string.attendance_times_closed_n_title, i + 1),
                        b.rangeLabel,
                        dFact,
                        f,
                        pd,
                        ph,
                        b.bg,
                        b.fg));
            }
            // Per-band rows replace the single closed block from the split.
            return;
        }
        double fClosed = AttendanceWorkPeriod.hoursInRange(sessions, s.closedStartMs, s.closedEndMs);
        int dClosed = AttendanceWorkPeriod.workDaysFactInRange(sessions, s.closedStartMs, s.closedEndMs);
        rows.addView(attendanceSplitBlockRow(
                getString(R.string.attendance_times_closed_title),
                s.formatClosedRange(),
                dClosed,
                fClosed,
                s.closedPlannedDays,
                s.closedPlannedHours,
                0xFFE8F5E9,
                0xFF1B5E20));
    }

    private TableRow attendanceSplitBlockRow(
            String title,
            String rangeLine,
            int factDays,
            double factHours,
            int planDays,
            double planHours,
            int bg,
            int fg) {
        TableRow row = new TableRow(this);
        TextView block = attendanceTimesCell(
                getString(R.string.attendance_times_split_block_fmt,
                        title, rangeLine, factDays,
                        AttendanceSessionPrefs.formatHours(factHours),
                        planDays,
                        AttendanceSessionPrefs.formatHours(planHours)),
                false);
        block.setTypeface(block.getTypeface(), android.graphics.Typeface.BOLD);
        block.setTextColor(fg);
        block.setBackgroundColor(bg);
        block.setPadding(dp(10), dp(10), dp(10), dp(10));
        TableRow.LayoutParams bLp = new TableRow.LayoutParams();
        bLp.span = 3;
        block.setLayoutParams(bLp);
        row.addView(block);
        return row;
    }

    private TextView attendanceTimesCell(String text, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setPadding(dp(8), dp(8), dp(8), dp(8));
        tv.setTextSize(bold ? 13 : 12);
        tv.setTextColor(bold ? 0xFF0D47A1 : 0xFF212121);
        if (bold) {
            tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
            tv.setBackgroundColor(0xFFE3F2FD);
        }
        return tv;
    }

    private int dp(int v) {
        // Rounds to whole pixels. For example, 10 dp at density 2.75 gives 27.5, which becomes 28.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Falls back to the adapter's items when the raw list is empty. Adapter failures are ignored,
     * and the result is never null.
     */
    private List<ChatMessage> attendanceChatMessages() {
        List<ChatMessage> src = loadedRawMessages;
        if (src == null || src.isEmpty()) {
            try {
                if (adapter != null) {
                    src = adapter.getItems();
                }
            } catch (Exception ignored) {
            }
        }
        return src == null ? Collections.emptyList() : src;
    }

    /**
     * Lookup order: own phone gives the profile name (or "Я" when it is empty), then the cache,
     * then the contact title, then the masked phone. An empty phone gives a dash.
     */
    private String attendanceDisplayName(String phoneNorm) {
        String p = LansarelApi.normalizePhone(phoneNorm == null ? "" : phoneNorm);
        if (TextUtils.isEmpty(p)) {
            return "—";
        }
        String me = LansarelApi.normalizePhone(myPhone != null ? myPhone : "");
        if (p.equals(me)) {
            String prof = ProfileDisplayNamePrefs.get(this);
            return TextUtils.isEmpty(prof) ? "Я" : prof.trim();
        }
        String cached = attendanceNameCache.get(p);
        if (!TextUtils.isEmpty(cached)) {
            return cached;
        }
        ContactItem c = contactByPhoneNorm.get(p);
        if (c != null && !TextUtils.isEmpty(c.title)) {
            return c.title.trim();
        }
        return PhonePrivacy.maskTailThree(p);
    }

    /**
     * Догоняет локальную историю работы из завершённых смен в чате.
     * Не дублирует отрезки с тем же startMs/endMs.
     */
    private void importAttendanceSessionsFromChat() {
        // Session history is keyed by group and phone, so both must be known.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(myPhone)) {
            return;
        }
        List<AttendanceSessionPrefs.SessionRow> cur = AttendanceSessionPrefs.loadSessionHistory(this, groupId, myPhone);
        HashSet<String> seen = new HashSet<>();
        for (AttendanceSessionPrefs.SessionRow r : cur) {
            // Dedup key is "start_end" in milliseconds; for example 1000 and 5000 give
            // "1000_5000".
            seen.add(r.startMs + "_" + r.endMs);
        }
        List<ChatMessage> src = loadedRawMessages;
        if (src == null || src.isEmpty()) {
            try {
                // If the adapter is null or fails, the exception ends the import with nothing
                // added.
                src = adapter.getItems();
            } catch (Exception ignored) {
                return;
            }
        }
        for (ChatMessage m : src) {
            if (m == null || m.meta == null) {
                continue;
            }
            if (!isMessageFromMe(m)) {
                continue;
            }
            JSONObject att = m.meta.optJSONObject("attendance");
            if (att == null || !"finish".equals(att.optString("kind", ""))) {
                continue;
            }
            // Finish time falls back to the message timestamp.
            long at = att.optLong("at", m.ts);
            long startedAt = att.optLong("startedAt", 0L);
            double hours = att.optDouble("sessionHours", 0);
            // Skips sessions with no start or with zero or negative length.
            if (startedAt <= 0 || at <= startedAt) {
                continue;
            }
            String key = startedAt + "_" + at;
            if (seen.contains(key)) {
                continue;
            }
            // Recorded before storing, so repeated finish messages for the same session import
            // once.
            seen.add(key);
            // Non-positive or absent sessionHours are recomputed from the two timestamps.
            if (hours <= 0) {
                hours = AttendanceSessionPrefs.hoursBetween(startedAt, at);
            }
            AttendanceSessionPrefs.addSessionHistory(this, groupId, myPhone, startedAt, at, hours);
        }
    }

    private void refreshAttendanceShiftHud(boolean removeFromParentFirst) {
        ensureAttendanceShiftHud();
        if (attendanceHudsHost == null) {
            return;
        }
        View panel = findViewById(R.id.attendance_times_panel);
        // While the times panel is open, HUDs are hidden and the tick is stopped, but the cards
        // are kept for later reuse.
        if (panel != null && panel.getVisibility() == View.VISIBLE) {
            attendanceHudsHost.setVisibility(View.GONE);
            attendanceHudHandler.removeCallbacks(attendanceHudTick);
            return;
        }
        // Outside an attendance group, every card and its map entry is dropped.
        if (!AttendanceStampHelper.isAttendanceGroupName(groupDisplayName) || TextUtils.isEmpty(groupId)) {
            attendanceHudsHost.setVisibility(View.GONE);
            attendanceHudsHost.removeAllViews();
            attendanceHudByPhone.clear();
            attendanceHudHandler.removeCallbacks(attendanceHudTick);
            return;
        }

        // Show-everywhere mode replaces the per-chat cards with the global HUD. Pending starts are
        // still synced first, and failures in either step are ignored.
        if (UiSettingsPrefs.attendanceShowEverywhere(this)) {
            attendanceHudsHost.setVisibility(View.GONE);
            attendanceHudsHost.removeAllViews();
            attendanceHudByPhone.clear();
            attendanceHudHandler.removeCallbacks(attendanceHudTick);
            try {
                LansarelGroupsPrefs.LocalGroup g = LansarelGroupsPrefs.findById(this, groupId);
                ArrayList<String> members = g != null
                        ? new ArrayList<>(g.memberPhonesNormalized)
                        : new ArrayList<>();
                String founder = g != null ? g.founderPhoneNormalized : null;
                List<String> trackers = AttendanceStampHelper.resolveTrackers(
                        this, groupId, groupDisplayName, members, founder);
                AttendanceSessionPrefs.syncPendingFromMessages(this, groupId, attendanceChatMessages(), trackers);
            } catch (Exception ignored) {
            }
            try {
                AttendanceGlobalHud.bind(this);
            } catch (Exception ignored) {
            }
            return;
        }
        attendanceHudsHost.setVisibility(View.VISIBLE);

        LansarelGroupsPrefs.LocalGroup g = LansarelGroupsPrefs.findById(this, groupId);
        ArrayList<String> members = g != null
                ? new ArrayList<>(g.memberPhonesNormalized)
                : new ArrayList<>();
        String founder = g != null ? g.founderPhoneNormalized : null;
        List<String> trackers = AttendanceStampHelper.resolveTrackers(
                this, groupId, groupDisplayName, members, founder);

        List<ChatMessage> msgs = attendanceChatMessages();
        try {
            AttendanceSessionPrefs.syncPendingFromMessages(this, groupId, msgs, trackers);
        } catch (Exception ignored) {
        }
        // Cards of phones that are no longer trackers are removed. They are collected first so the
        // map is not modified while its keys are iterated.
        HashSet<String> trackerSet = new HashSet<>(trackers);
        ArrayList<String> gone = new ArrayList<>();
        for (String p : attendanceHudByPhone.keySet()) {
            if (!trackerSet.contains(p)) {
                gone.add(p);
            }
        }
        for (String p : gone) {
            View v = attendanceHudByPhone.remove(p);
            if (v != null) {
                attendanceHudsHost.removeView(v);
            }
        }

        final float density = getResources().getDisplayMetrics().density;
        int slot = 0;
        boolean anyRunning = false;
        for (String phone : trackers) {
            AttendanceChatAggregator.MemberState st = AttendanceChatAggregator.buildMemberState(msgs, phone);
            String me = LansarelApi.normalizePhone(myPhone != null ? myPhone : "");
            // A locally stored pending start is used only for the own phone, and only when the
            // chat shows none.
            if (phone.equals(me) && AttendanceSessionPrefs.hasPendingStart(this, groupId, myPhone)
                    && st.pendingStartMs <= 0) {
                st = new AttendanceChatAggregator.MemberState(phone, st.sessions,
                        AttendanceSessionPrefs.getPendingStartMs(this, groupId, myPhone));
            }
            View card = attendanceHudByPhone.get(phone);
            if (card == null) {
                card = LayoutInflater.from(this).inflate(R.layout.item_attendance_member_hud,
                        attendanceHudsHost, false);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                // A saved position wins. Otherwise cards cascade down by tracker index: slot 2
                // lands at 10 dp, 154 dp.
                if (AttendanceSessionPrefs.hasHudPosition(this, groupId, phone)) {
                    card.setX(AttendanceSessionPrefs.getHudX(this, groupId, phone));
                    card.setY(AttendanceSessionPrefs.getHudY(this, groupId, phone));
                } else {
                    card.setX(10 * density);
                    card.setY((10 + slot * 72) * density);
                }
                attendanceHudsHost.addView(card, lp);
                attendanceHudByPhone.put(phone, card);
                bindAttendanceHudDrag(card, phone);
            }
            bindAttendanceHudContent(card, phone, st);
            if (st.isRunning()) {
                anyRunning = true;
            }
            // Counts every tracker, including ones whose card already exists, so default positions
            // follow the tracker order.
            slot++;
        }

        // Removing first leaves at most one tick pending from this method. Without a running
        // tracker, nothing is scheduled.
        attendanceHudHandler.removeCallbacks(attendanceHudTick);
        if (anyRunning) {
            attendanceHudHandler.postDelayed(attendanceHudTick, 1000L);
        }
    }

    /** true, если касание попало по видимому дочернему View (кнопка «чат» и т.п.). */
    private static boolean isTouchInsideChild(View root, MotionEvent ev) {
        // A null or hidden child never counts as hit.
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] loc = new int[2];
        root.getLocationOnScreen(loc);
        float x = ev.getRawX();
        float y = ev.getRawY();
        // Compares raw screen coordinates, so the test holds wherever the card has been dragged.
        return x >= loc[0] && y >= loc[1]
                && x < loc[0] + root.getWidth()
                && y < loc[1] + root.getHeight();
    }

    private void bindAttendanceHudDrag(View card, String phoneNorm) {
        // One-element arrays hold mutable state captured by the listener. p is the last pointer
        // position, d is the down position, and mv is the accumulated path length.
        float[] p = new float[2];
        float[] d = new float[2];
        float[] mv = new float[1];
        boolean[] openChat = new boolean[1];
        float slop = 12f * getResources().getDisplayMetrics().density;
        View chatBtn = card.findViewById(R.id.att_hud_open_chat);
        card.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A touch on the chat button is declined, so the card is not dragged and no
                    // tap is recognised.
                    if (openChat[0] = isTouchInsideChild(chatBtn, ev)) {
                        return false;
                    }
                    p[0] = ev.getRawX();
                    p[1] = ev.getRawY();
                    d[0] = ev.getRawX();
                    d[1] = ev.getRawY();
                    mv[0] = 0f;
                    // Raises the card above the other HUDs while it is dragged.
                    v.bringToFront();
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = ev.getRawX() - p[0];
                    float dy = ev.getRawY() - p[1];
                    // Path length is summed as |dx| + |dy| per move, so moving away and back still
                    // counts.
                    mv[0] += Math.abs(dx) + Math.abs(dy);
                    v.setX(v.getX() + dx);
                    v.setY(v.getY() + dy);
                    p[0] = ev.getRawX();
                    p[1] = ev.getRawY();
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    try {
                        // The position is saved on every release, taps included. Save failures are
                        // ignored.
                        AttendanceSessionPrefs.saveHudPosition(this, groupId, phoneNorm, v.getX(), v.getY());
                    } catch (Exception ignored) {
                    }
                    float tap = Math.abs(ev.getRawX() - d[0]) + Math.abs(ev.getRawY() - d[1]);
                    // A tap needs both the total path and the net displacement below 12 dp. For
                    // example, a path of 8 dp with a net move of 3 dp opens the panel.
                    if (mv[0] < slop && tap < slop) {
                        showAttendanceTimesPanelFor(phoneNorm);
                    }
                    return true;
                }
                default:
                    // Other actions, cancel included, are not consumed and do not save the
                    // position.
                    return false;
            }
        });
    }
}

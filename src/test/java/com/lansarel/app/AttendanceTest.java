package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Shifts and period closing in an attendance group, its cards on any screen and the timesheet, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AttendanceTest extends ChatTestBase {

    private static final long HOUR = 3600_000L;

    private String attendanceGroup() throws Exception {
        String gid = LansarelGroupsPrefs.addGroup(ctx, "Посещаемость цех", Collections.singletonList(peer.phone), "", false);
        LansarelGroupsPrefs.setAttendanceTrackers(ctx, gid, Collections.singletonList(me.phone));
        LansarelApi.syncGroupOnServer(ctx, me.token, gid, "Посещаемость цех", java.util.Arrays.asList(me.phone, peer.phone),
                "", null, false, "");
        return gid;
    }

    private void shift(String gid, JSONObject att) throws Exception {
        LansarelApi.sendGroupMessage(ctx, me.token, gid, "image", "Смена", null, null,
                new JSONObject().put("attendance", att));
    }

    private static View card(View content) {
        ViewGroup host = content.findViewWithTag("AttendanceGlobalHudHost");
        return host != null && host.getChildCount() > 0 ? host.getChildAt(0) : null;
    }

    @Test
    @Config(application = LansarelApplication.class)
    public void cardsFollowTheGroupShiftsOnAnyScreenAndOpenTheTimesheet() throws Exception {
        UiSettingsPrefs.setAttendanceShowEverywhere(ctx, true);
        UiSettingsPrefs.setAttendanceShowWhenInactive(ctx, true);
        String gid = attendanceGroup();
        long start = System.currentTimeMillis() - 2 * HOUR;
        shift(gid, new JSONObject().put("kind", "start").put("at", start));

        WeatherSettingsActivity screen = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        View content = screen.findViewById(android.R.id.content);
        long end = System.currentTimeMillis() + 10_000;
        while (AttendanceSessionPrefs.getPendingStartMs(ctx, gid, me.phone) != start) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        View card = card(content);
        assertNotNull(card);
        assertTrue(((TextView) card.findViewById(R.id.att_hud_hms)).getText().toString().startsWith("02:00"));

        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 300, 0));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertTrue(((TableLayout) sheet.findViewById(R.id.att_overlay_table)).getChildCount() > 1);
        sheet.dismiss();

        shift(gid, new JSONObject().put("kind", "finish").put("at", start + 2 * HOUR)
                .put("startedAt", start).put("sessionHours", 2.0));
        end = System.currentTimeMillis() + 10_000;
        while (AttendanceSessionPrefs.hasPendingStart(ctx, gid, me.phone)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
            Thread.sleep(100);
        }
        assertEquals(2.0, AttendanceSessionPrefs.getMonthHours(ctx, gid, me.phone), 0.01);
        assertEquals(1, AttendanceSessionPrefs.loadSessionHistory(ctx, gid, me.phone).size());
    }

    @Test
    public void cardsStayOffWhenTheSettingIsOff() throws Exception {
        String gid = attendanceGroup();
        AttendanceSessionPrefs.setPendingStart(ctx, gid, me.phone, System.currentTimeMillis() - HOUR);
        UiSettingsPrefs.setAttendanceShowEverywhere(ctx, false);
        WeatherSettingsActivity screen = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        AttendanceGlobalHud.bind(screen);
        assertEquals(null, card(screen.findViewById(android.R.id.content)));
        assertFalse(AttendanceSessionPrefs.listHudEntriesForGlobal(ctx).isEmpty());
    }
    @Test
    public void timesheetShowsItsThreeFormsPlanAgainstFactAndClosedDaysInAllMonths() throws Exception {
        String gid = attendanceGroup();
        long now = System.currentTimeMillis();
        String end = AttendanceWorkPeriod.dayKeyFromMs(now - 240 * HOUR);
        long closedDay = AttendanceWorkPeriod.startOfDayMs(end) + 9 * HOUR;
        long currentDay = AttendanceSessionPrefs.startOfDayMs(now - 48 * HOUR) + 9 * HOUR;
        AttendanceSessionPrefs.addSessionHistory(ctx, gid, me.phone, closedDay, closedDay + 8 * HOUR, 8.0);
        AttendanceSessionPrefs.addSessionHistory(ctx, gid, me.phone, currentDay, currentDay + 6 * HOUR, 6.0);
        AttendanceSessionPrefs.setPeriodEndDay(ctx, gid, end);
        WeatherSettingsActivity screen = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        AttendanceTimesOverlay.show(screen, gid, me.phone, "Посещаемость цех");
        Dialog sheet = ShadowDialog.getLatestDialog();
        View table = sheet.findViewById(R.id.att_overlay_table);
        String session = ctx.getString(R.string.attendance_times_interval_fmt, "09:00", "15:00",
                AttendanceSessionPrefs.formatHours(6.0));
        double plan = AttendanceWorkPeriod.splitFromPeriodEnd(end, null, now).currentPlannedHours;
        assertEquals(ctx.getString(R.string.attendance_times_month_total_row_fmt, AttendanceSessionPrefs.formatHours(6.0),
                AttendanceSessionPrefs.formatHours(plan)),
                ((TextView) sheet.findViewById(R.id.att_overlay_month_total)).getText().toString());
        // Detailed: the current period's days with their sessions; the closed day stays out.
        assertTrue(texts(table), texts(table).contains(session));
        assertFalse(texts(table).contains(" · закрыт "));
        sheet.findViewById(R.id.att_overlay_mode_btn).performClick(); // brief
        assertFalse(texts(table).contains(session));
        sheet.findViewById(R.id.att_overlay_simple_btn).performClick(); // period blocks only
        assertFalse(texts(table).contains(ctx.getString(R.string.attendance_times_col_date)));
        sheet.findViewById(R.id.att_overlay_simple_btn).performClick();
        sheet.findViewById(R.id.att_overlay_all_months_btn).performClick();
        assertTrue(texts(table), texts(table).contains(" · закрыт "));
        // The view settings live for the process: back to the defaults.
        sheet.findViewById(R.id.att_overlay_all_months_btn).performClick();
        sheet.findViewById(R.id.att_overlay_mode_btn).performClick();
        sheet.dismiss();
    }

    @Test
    public void timesPanelAskedForANameInsteadOfAPhoneOpensWithADash() throws Exception {
        // The app-wide cards stay off: their throttled background sync would hold off the next test's.
        UiSettingsPrefs.setAttendanceShowEverywhere(ctx, false);
        String gid = attendanceGroup();
        GroupChatActivity a = Robolectric.buildActivity(GroupChatActivity.class, new Intent(ctx, GroupChatActivity.class)
                .putExtra(GroupChatActivity.EXTRA_GROUP_ID, gid)
                .putExtra(GroupChatActivity.EXTRA_GROUP_NAME, "Посещаемость цех")
                .putExtra(GroupChatActivity.EXTRA_OPEN_ATTENDANCE_TIMES, true)
                .putExtra(GroupChatActivity.EXTRA_OPEN_ATTENDANCE_PHONE, "Анна")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450)); // the panel opens 450 ms after the start
        assertEquals(View.VISIBLE, a.findViewById(R.id.attendance_times_panel).getVisibility());
        assertEquals(ctx.getString(R.string.attendance_times_member_fmt, "—"),
                ((TextView) a.findViewById(R.id.attendance_times_member)).getText().toString());
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private GroupChatActivity openGroup(String gid) {
        return Robolectric.buildActivity(GroupChatActivity.class, new Intent(ctx, GroupChatActivity.class)
                .putExtra(GroupChatActivity.EXTRA_GROUP_ID, gid)
                .putExtra(GroupChatActivity.EXTRA_GROUP_NAME, "Посещаемость цех")).setup().get();
    }

    private ChatMessage last(String gid) throws Exception {
        List<ChatMessage> all = LansarelApi.fetchGroupMessages(ctx, me.token, gid, null, null, 100);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private String lastKind(String gid) {
        try {
            ChatMessage m = last(gid);
            return m == null || m.meta == null ? "" : m.meta.getJSONObject("attendance").getString("kind");
        } catch (Exception e) {
            return "";
        }
    }

    /** Taps a shift button; the camera's shot (a planted white photo) comes back as the camera returns it. */
    private void shoot(GroupChatActivity a, int button, String kind) throws Exception {
        // A poll answer fetched before the last shot went up may still clear the pending start
        // for a moment (the next load brings it back); the tap is repeated, as a user would.
        Intent[] started = new Intent[1];
        waitUntil(() -> {
            a.findViewById(button).performClick();
            started[0] = shadowOf(a).getNextStartedActivity();
            if (started[0] == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            return started[0] != null;
        });
        Intent cam = started[0];
        assertEquals(kind, cam.getStringExtra(ChatCameraVideoActivity.EXTRA_ATTENDANCE_KIND));
        Bitmap white = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        File jpg = new File(CameraOutDir.get(ctx), "photo_" + kind + ".jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            white.compress(Bitmap.CompressFormat.JPEG, 92, out);
        }
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shiftStartAndFinishFromTheGroupSendStampedPhotos() throws Exception {
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.CAMERA);
        // The cards stay in the chat: the app-wide cards' background sync, which reads the server's
        // messages on its own thread, would race the shots below.
        UiSettingsPrefs.setAttendanceShowEverywhere(ctx, false);
        String gid = attendanceGroup();
        GroupChatActivity a = openGroup(gid);
        shoot(a, R.id.btn_attendance_start, "start");
        waitUntil(() -> "start".equals(lastKind(gid)) && AttendanceSessionPrefs.hasPendingStart(ctx, gid, me.phone));
        ChatMessage start = last(gid);
        assertTrue(start.text, start.text.contains(" пришел : "));
        assertEquals(start.meta.getJSONObject("attendance").getLong("at"),
                AttendanceSessionPrefs.getPendingStartMs(ctx, gid, me.phone));
        // The stamp's initials circle sits in the top left corner of the white shot.
        try (Response r = LansarelApi.httpClient().newCall(new Request.Builder()
                .url(LansarelApi.absoluteUrl(ctx, start.mediaUrl)).build()).execute()) {
            byte[] b = r.body().bytes();
            int px = BitmapFactory.decodeByteArray(b, 0, b.length).getPixel(28, 52);
            // (Native decodeFile needs --add-opens java.base/java.io=ALL-UNNAMED in surefire's argLine.)
            assertTrue("not stamped: " + Integer.toHexString(px), Color.red(px) < 140);
        }

        waitUntil(() -> a.findViewById(R.id.btn_attendance_finish).isEnabled());
        shoot(a, R.id.btn_attendance_finish, "finish");
        waitUntil(() -> "finish".equals(lastKind(gid)) && !AttendanceSessionPrefs.hasPendingStart(ctx, gid, me.phone));
        ChatMessage fin = last(gid);
        assertTrue(fin.text, fin.text.contains(" завершил : "));
        assertEquals(start.meta.getJSONObject("attendance").getLong("at"),
                fin.meta.getJSONObject("attendance").getLong("startedAt"));
        assertEquals(1, AttendanceSessionPrefs.loadSessionHistory(ctx, gid, me.phone).size());
    }

    @Test
    public void adminClosesThePeriodFromTheGroupWithAMonthResetMessage() throws Exception {
        SessionPrefs.save(ctx, me.token, me.phone, "admin");
        String gid = attendanceGroup();
        long now = System.currentTimeMillis();
        AttendanceSessionPrefs.markAutoClosed(ctx, gid, AttendanceWorkPeriod.autoClosePeriodKey(now));
        shift(gid, new JSONObject().put("kind", "finish").put("at", now - HOUR)
                .put("startedAt", now - 8 * HOUR - HOUR / 2).put("sessionHours", 7.5));
        GroupChatActivity a = openGroup(gid);
        waitUntil(() -> AttendanceSessionPrefs.getMonthHours(ctx, gid, me.phone) == 7.5);
        ScreenChecks.assertUsable(a.getWindow().getDecorView(), R.id.btn_attendance_start,
                R.id.btn_attendance_finish, R.id.btn_attendance_new_month);

        a.findViewById(R.id.btn_attendance_new_month).performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(2024, 2, 27);
        click(dp);
        click((android.app.AlertDialog) ShadowDialog.getLatestDialog());
        android.app.AlertDialog sure = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        click(sure);
        assertTrue(sure.isShowing()); // the box is not ticked yet
        CheckBox box = (CheckBox) find(sure.getWindow().getDecorView(), CheckBox.class);
        box.setChecked(true);
        click(sure);

        waitUntil(() -> "month_reset".equals(lastKind(gid)));
        JSONObject att = last(gid).meta.getJSONObject("attendance");
        assertEquals("20240327", att.getString("periodEndDay"));
        assertEquals(7.5, att.getDouble("monthTotalHours"), 0.001);
        assertEquals("20240327", AttendanceSessionPrefs.getPeriodEndDay(ctx, gid));
        waitUntil(() -> AttendanceSessionPrefs.getMonthHours(ctx, gid, me.phone) == 0.0);
    }

    private static void click(android.app.AlertDialog d) {
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }
}

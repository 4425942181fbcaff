package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Attendance cards on any screen and the timesheet, synced from the group's messages on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AttendanceTest extends ChatTestBase {

    private static final long HOUR = 3600_000L;

    private String attendanceGroup() throws Exception {
        String gid = LansarelGroupsPrefs.addGroup(ctx, "Посещаемость цех", Collections.singletonList(peer.phone), "", false);
        LansarelGroupsPrefs.setAttendanceTrackers(ctx, gid, Collections.singletonList(me.phone));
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
    public void cardsFollowTheGroupShiftsOnAnyScreenAndOpenTheTimesheet() throws Exception {
        UiSettingsPrefs.setAttendanceShowEverywhere(ctx, true);
        UiSettingsPrefs.setAttendanceShowWhenInactive(ctx, true);
        String gid = attendanceGroup();
        long start = System.currentTimeMillis() - 2 * HOUR;
        shift(gid, new JSONObject().put("kind", "start").put("at", start));

        WeatherSettingsActivity screen = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        View content = screen.findViewById(android.R.id.content);
        AttendanceGlobalHud.bind(screen);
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
}

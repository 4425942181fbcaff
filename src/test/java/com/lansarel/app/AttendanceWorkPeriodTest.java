package com.lansarel.app;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

/** The timesheet's period rules: Thursday after last month's last Wednesday to this month's last Wednesday. */
public class AttendanceWorkPeriodTest {

    private static long at(int y, int m1, int d, int h) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m1 - 1, d, h, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void periodRunsFromLastThursdayToLastWednesdayAcrossTheYear() {
        AttendanceWorkPeriod march = AttendanceWorkPeriod.forMonth(at(2024, 3, 10, 12));
        assertEquals("20240229", AttendanceWorkPeriod.dayKeyFromMs(march.startMsInclusive));
        assertEquals("20240327", AttendanceWorkPeriod.dayKeyFromMs(march.endMsInclusive));
        assertEquals(20, march.plannedWorkDays);
        AttendanceWorkPeriod january = AttendanceWorkPeriod.forMonth(at(2024, 1, 5, 12));
        assertEquals("20231228", AttendanceWorkPeriod.dayKeyFromMs(january.startMsInclusive));
        assertEquals("20240131", AttendanceWorkPeriod.dayKeyFromMs(january.endMsInclusive));
    }

    @Test
    public void closingSplitsClosedAndCurrentWithoutSharingTheBoundaryDay() {
        AttendanceWorkPeriod.BoundarySplit s =
                AttendanceWorkPeriod.splitFromPeriodEnd("27.03.2024", "20240228", at(2024, 4, 10, 9));
        assertEquals("20240229", AttendanceWorkPeriod.dayKeyFromMs(s.closedStartMs));
        assertEquals("20240327", AttendanceWorkPeriod.dayKeyFromMs(s.closedEndMs));
        assertEquals("20240328", AttendanceWorkPeriod.dayKeyFromMs(s.currentStartMs));
        assertEquals("20240424", AttendanceWorkPeriod.dayKeyFromMs(s.currentEndMs));
        assertEquals(20, s.closedPlannedDays);
        assertEquals(20 * 8.0, s.closedPlannedHours, 0.001);
    }

    @Test
    public void sessionsAreClippedToTheRangeAndCountTheirDays() {
        java.util.List<AttendanceSessionPrefs.SessionRow> rows = Arrays.asList(
                new AttendanceSessionPrefs.SessionRow(at(2024, 3, 4, 22), at(2024, 3, 5, 2), 4.0),
                new AttendanceSessionPrefs.SessionRow(at(2024, 3, 6, 22), at(2024, 3, 7, 0), 2.0));
        assertEquals(2.0, AttendanceWorkPeriod.hoursInRange(rows, at(2024, 3, 4, 0), at(2024, 3, 5, 0)), 0.001);
        assertEquals(3, AttendanceWorkPeriod.workDaysFactInRange(rows, at(2024, 3, 1, 0), at(2024, 3, 31, 0)));
    }
}

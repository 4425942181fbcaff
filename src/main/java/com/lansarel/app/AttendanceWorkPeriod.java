/*
 * Computes the attendance accounting period, from the last Thursday of the previous month to the
 * last Wednesday of the reference month, and measures work sessions against it. forMonth builds an
 * immutable instance with inclusive millisecond bounds and a Monday–Friday planned-day count. Its
 * instance methods sum hours, or count distinct days, for sessions whose end falls inside those
 * bounds. Static helpers convert between milliseconds and yyyyMMdd or yyyyMM keys in the default
 * time zone and locate month-end Wednesdays for auto-closing. splitFromPeriodEnd divides time into
 * a closed range ending on a chosen day and a current range starting the next day.
 */
package com.lansarel.app;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Учётный период табеля: от последнего четверга прошлого месяца до последней среды текущего.
 */
public final class AttendanceWorkPeriod {

    /**
     * Multiplier that turns each planned working day into hours, both here and in BoundarySplit;
     * only Saturday and Sunday are treated as non-working.
     */
    public static final double PLANNED_HOURS_PER_DAY = 8.0;

    /** Число часов на шкале дневного графика. */
    public static final double DAY_CHART_HOURS = 14.0;

    /**
     * Midnight of the period's first day; sessions are matched by their end time against this and
     * endMsInclusive, with both bounds included.
     */
    public final long startMsInclusive;
    /**
     * Set to 23:59:59.999 on the period's last day, so a session ending in that final millisecond
     * still counts.
     */
    public final long endMsInclusive;
    public final int plannedWorkDays;
    public final double plannedHours;

    private AttendanceWorkPeriod(long startMs, long endMs, int plannedDays) {
        this.startMsInclusive = startMs;
        this.endMsInclusive = endMs;
        // The clamp keeps plannedHours non-negative even if a negative count is passed.
        this.plannedWorkDays = Math.max(0, plannedDays);
        this.plannedHours = this.plannedWorkDays * PLANNED_HOURS_PER_DAY;
    }

    /** Рабочие дни (пн–пт) в календарном месяце. */
    public static int plannedWorkDaysInCalendarMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes the time fields so only the date matters; month is zero-based (0 =
        // January), as Calendar expects.
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int n = 0;
        // Example: year 2024 with month 2 (March) has 31 days, 21 of them Monday to Friday, giving
        // 168 planned hours.
        for (int d = 1; d <= maxDay; d++) {
            cal.set(Calendar.DAY_OF_MONTH, d);
            int w = cal.get(Calendar.DAY_OF_WEEK);
            if (w != Calendar.SATURDAY && w != Calendar.SUNDAY) n++;
        }
        return n;
    }

    /** Пн–пт: {@code WD × PLANNED_HOURS_PER_DAY}. */
    public static double plannedHoursInCalendarMonth(int year, int month) {
        return plannedWorkDaysInCalendarMonth(year, month) * PLANNED_HOURS_PER_DAY;
    }

    /** {@code yyyyMM} из ключа дня {@code yyyyMMdd}. */
    public static String calendarMonthKeyFromDayKey(String dayKey) {
        // A null key or one shorter than six characters yields an empty string instead of
        // throwing.
        if (dayKey == null || dayKey.length() < 6) return "";
        return dayKey.substring(0, 6);
    }

    public static int yearFromMonthKey(String monthKey) {
        // Any failure, including a null or short key, falls back to the current year.
        try {
            return Integer.parseInt(monthKey.substring(0, 4));
        } catch (Exception e) {
            return Calendar.getInstance().get(Calendar.YEAR);
        }
    }

    /** Календарный месяц 0…11 из {@code yyyyMM}. */
    public static int month0FromMonthKey(String monthKey) {
        try {
            // The result is zero-based, and a failed parse falls back to the current month.
            return Integer.parseInt(monthKey.substring(4, 6)) - 1;
        } catch (Exception e) {
            return Calendar.getInstance().get(Calendar.MONTH);
        }
    }

    /** Период по текущей дате. */
    public static AttendanceWorkPeriod forNow() {
        return forMonth(System.currentTimeMillis());
    }

    /** Календарный месяц учёта: чт (прошлый месяц) … ср (текущий). */
    public static AttendanceWorkPeriod forMonth(long refMs) {
        // Example: a reference on 10 March 2024 gives 29 Feb 2024 00:00 through 27 Mar 2024
        // 23:59:59.999, with 20 planned days (160 hours). Only the reference's month is used, so a
        // reference on 29 March gives the same period.
        Calendar ref = Calendar.getInstance();
        ref.setTimeInMillis(refMs);
        int year = ref.get(Calendar.YEAR);
        int month1 = ref.get(Calendar.MONTH);

        // For January the month here is -1, which lastWeekdayOfMonth wraps to December of the
        // previous year.
        Calendar start = lastWeekdayOfMonth(year, month1 - 1, Calendar.THURSDAY);
        startOfDay(start);

        Calendar end = lastWeekdayOfMonth(year, month1, Calendar.WEDNESDAY);
        endOfDay(end);

        int plannedDays = 0;
        // Working on a clone keeps start unchanged for the constructor; the end day is counted
        // because end sits at 23:59:59.999.
        Calendar cur = (Calendar) start.clone();
        while (!cur.after(end)) {
            int dow = cur.get(Calendar.DAY_OF_WEEK);
            if (dow != Calendar.SATURDAY && dow != Calendar.SUNDAY) plannedDays++;
            cur.add(Calendar.DATE, 1);
        }
        return new AttendanceWorkPeriod(start.getTimeInMillis(), end.getTimeInMillis(), plannedDays);
    }

    /**
     * Returns midnight on the last given weekday of a month. Out-of-range months are wrapped into
     * the year first, e.g. -1 becomes month 11 of year-1. Starting from the month's last day, the
     * loop steps back at most six days.
     */
    private static Calendar lastWeekdayOfMonth(int year, int month0, int targetDow) {
        Calendar c = Calendar.getInstance();
        c.clear();
        int y = year;
        int m = month0;
        while (m < 0) {
            m += 12;
            y--;
        }
        while (m > 11) {
            m -= 12;
            y++;
        }
        c.set(Calendar.YEAR, y);
        c.set(Calendar.MONTH, m);
        int last = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, last);
        while (c.get(Calendar.DAY_OF_WEEK) != targetDow) {
            c.add(Calendar.DATE, -1);
        }
        return c;
    }

    private static void startOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /**
     * The last millisecond of the day, on which all inclusive end bounds depend.
     */
    private static void endOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
    }

    public String formatRangeLabel() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        return sdf.format(new Date(startMsInclusive)) + " — " + sdf.format(new Date(endMsInclusive));
    }

    public String formatStartDateTime() {
        return formatDateTime(startMsInclusive);
    }

    public String formatEndDateTime() {
        return formatDateTime(endMsInclusive);
    }

    private static String formatDateTime(long ms) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(new Date(ms));
    }

    /**
     * A session is attributed wholly to the period by its end time alone, whatever its start. Its
     * stored hours are added, with negatives counted as zero. Null rows are skipped, but a null
     * list throws NullPointerException.
     */
    public double actualHoursInPeriod(List<AttendanceSessionPrefs.SessionRow> sessions) {
        double h = 0.0;
        for (AttendanceSessionPrefs.SessionRow r : sessions) {
            if (r == null) continue;
            if (r.endMs < startMsInclusive || r.endMs > endMsInclusive) continue;
            h += Math.max(0.0, r.hours);
        }
        return h;
    }

    /**
     * Counts distinct end dates inside the period, so two sessions ending on the same day count
     * once.
     */
    public int actualWorkDaysInPeriod(List<AttendanceSessionPrefs.SessionRow> sessions) {
        Set<String> days = new HashSet<>();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
        for (AttendanceSessionPrefs.SessionRow r : sessions) {
            if (r == null) continue;
            if (r.endMs < startMsInclusive || r.endMs > endMsInclusive) continue;
            days.add(fmt.format(new Date(r.endMs)));
        }
        return days.size();
    }

    /** Момент автозакрытия: сразу после конца последней среды месяца. */
    public static long autoCloseAtMs(long closedPeriodRefMs) {
        Calendar ref = Calendar.getInstance();
        ref.setTimeInMillis(closedPeriodRefMs);
        Calendar c = lastWeekdayOfMonth(ref.get(Calendar.YEAR), ref.get(Calendar.MONTH), Calendar.WEDNESDAY);
        endOfDay(c);
        return c.getTimeInMillis() + 1L;
    }

    public static String autoClosePeriodKey(long refMs) {
        Calendar ref = Calendar.getInstance();
        ref.setTimeInMillis(refMs);
        Calendar c = lastWeekdayOfMonth(ref.get(Calendar.YEAR), ref.get(Calendar.MONTH), Calendar.WEDNESDAY);
        // The one-based month of that Wednesday, which is always the reference's own month, e.g.
        // "202403".
        return String.format(Locale.US, "%04d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
    }

    /** {@code yyyyMMdd} последней **среды** месяца. */
    public static String lastWednesdayDayKey(long refMs) {
        Calendar ref = Calendar.getInstance();
        ref.setTimeInMillis(refMs);
        Calendar c = lastWeekdayOfMonth(ref.get(Calendar.YEAR), ref.get(Calendar.MONTH), Calendar.WEDNESDAY);
        startOfDay(c);
        return dayKeyFromMs(c.getTimeInMillis());
    }

    /**
     * The close moment is computed from nowMs's own month. Example: for 2024 this is true on 28–31
     * March and false again on 1 April.
     */
    public static boolean isPastAutoClose(long nowMs) {
        return nowMs >= autoCloseAtMs(nowMs);
    }

    /**
     * Uses the default time zone; Locale.US keeps the digits ASCII, so keys compare and parse
     * consistently.
     */
    public static String dayKeyFromMs(long ms) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(ms));
    }

    /** {@code yyyyMMdd} последней **среды** прошлого месяца. */
    public static String defaultPeriodEndDayKey(long nowMs) {
        Calendar ref = Calendar.getInstance();
        ref.setTimeInMillis(nowMs);
        Calendar c = lastWeekdayOfMonth(ref.get(Calendar.YEAR), ref.get(Calendar.MONTH) - 1, Calendar.WEDNESDAY);
        startOfDay(c);
        return dayKeyFromMs(c.getTimeInMillis());
    }

    public static String defaultPeriodEndDayKey() {
        return defaultPeriodEndDayKey(System.currentTimeMillis());
    }

    /**
     * Accepts yyyyMMdd, yyyy-MM-dd or dd.MM.yyyy after trimming, e.g. "05.03.2024" becomes
     * "20240305". Null and any other shape return null, and the digits are not checked as a real
     * date.
     */
    public static String normalizeDayKey(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.matches("\\d{8}")) return s;
        if (s.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return s.substring(0, 4) + s.substring(5, 7) + s.substring(8, 10);
        }
        if (s.matches("\\d{2}\\.\\d{2}\\.\\d{4}")) {
            return s.substring(6, 10) + s.substring(3, 5) + s.substring(0, 2);
        }
        return null;
    }

    /**
     * Throws on a null, short or non-numeric key, since calendarFromDayKey parses it directly.
     */
    public static long startOfDayMs(String dayKey) {
        Calendar c = calendarFromDayKey(dayKey);
        startOfDay(c);
        return c.getTimeInMillis();
    }

    public static long endOfDayMs(String dayKey) {
        Calendar c = calendarFromDayKey(dayKey);
        endOfDay(c);
        return c.getTimeInMillis();
    }

    /**
     * Stepping through Calendar rolls across month and year ends, e.g. "20240229" plus 1 gives
     * "20240301".
     */
    public static String addDays(String dayKey, int delta) {
        Calendar c = calendarFromDayKey(dayKey);
        c.add(Calendar.DATE, delta);
        return dayKeyFromMs(c.getTimeInMillis());
    }

    /**
     * Builds local midnight on a cleared Calendar. Calendar's default leniency rolls out-of-range
     * values forward, e.g. day 31 of April becomes 1 May.
     */
    private static Calendar calendarFromDayKey(String dayKey) {
        Calendar c = Calendar.getInstance();
        c.clear();
        int y = Integer.parseInt(dayKey.substring(0, 4));
        int m = Integer.parseInt(dayKey.substring(4, 6)) - 1;
        int d = Integer.parseInt(dayKey.substring(6, 8));
        c.set(Calendar.YEAR, y);
        c.set(Calendar.MONTH, m);
        c.set(Calendar.DAY_OF_MONTH, d);
        return c;
    }

    /**
     * Both ends are first moved to midnight, so any part of a day counts as a whole day; returns 0
     * when end precedes start. Example: Friday 18:00 to the next Monday 09:00 gives 2.
     */
    public static int workDaysInclusive(long startMs, long endMs) {
        if (endMs < startMs) return 0;
        int n = 0;
        Calendar cur = Calendar.getInstance();
        cur.setTimeInMillis(startMs);
        startOfDay(cur);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(endMs);
        startOfDay(end);
        while (!cur.after(end)) {
            int dow = cur.get(Calendar.DAY_OF_WEEK);
            if (dow != Calendar.SATURDAY && dow != Calendar.SUNDAY) n++;
            cur.add(Calendar.DATE, 1);
        }
        return n;
    }

    private static String formatDayRange(long startMs, long endMs) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        return sdf.format(new Date(startMs)) + " — " + sdf.format(new Date(endMs));
    }

    /**
     * Immutable result of splitFromPeriodEnd: a closed range ending on periodEndDay and a current
     * range starting the next day. Planned days and hours are derived in the constructor via
     * workDaysInclusive.
     */
    public static final class BoundarySplit {
        public final String periodEndDay;
        public final long closedStartMs;
        public final long closedEndMs;
        public final long currentStartMs;
        public final long currentEndMs;
        public final int closedPlannedDays;
        public final double closedPlannedHours;
        public final int currentPlannedDays;
        public final double currentPlannedHours;

        private BoundarySplit(String periodEndDay, long closedStartMs, long closedEndMs,
                              long currentStartMs, long currentEndMs) {
            this.periodEndDay = periodEndDay;
            this.closedStartMs = closedStartMs;
            this.closedEndMs = closedEndMs;
            this.currentStartMs = currentStartMs;
            this.currentEndMs = currentEndMs;
            this.closedPlannedDays = workDaysInclusive(closedStartMs, closedEndMs);
            this.closedPlannedHours = closedPlannedDays * PLANNED_HOURS_PER_DAY;
            this.currentPlannedDays = workDaysInclusive(currentStartMs, currentEndMs);
            this.currentPlannedHours = currentPlannedDays * PLANNED_HOURS_PER_DAY;
        }

        public String formatClosedRange() {
            return formatDayRange(closedStartMs, closedEndMs);
        }

        public String formatCurrentRange() {
            return formatDayRange(currentStartMs, currentEndMs);
        }
    }

    /**
     * Два периода: закрытый (до включительно {@code periodEndDay}) и текущий — со следующего дня
     * (без дублирования границы). Закрытый начинается со дня после прошлой границы, иначе — с начала учётного периода.
     */
    public static BoundarySplit splitFromPeriodEnd(String periodEndDayRaw, String rawPrevClosedEnd, long nowMs) {
        String periodEndDay = normalizeDayKey(periodEndDayRaw);
        // A missing or unparseable end day falls back to today.
        if (periodEndDay == null) periodEndDay = dayKeyFromMs(nowMs);
        long periodEndMs = endOfDayMs(periodEndDay);
        String prevDay = normalizeDayKey(rawPrevClosedEnd);
        long closedStartMs;
        // Plain string comparison works because both values are eight-digit yyyyMMdd keys. The
        // closed range resumes the day after the previous boundary, so no day lands in two closed
        // ranges.
        if (prevDay != null && prevDay.compareTo(periodEndDay) < 0
                && startOfDayMs(addDays(prevDay, 1)) <= periodEndMs) {
            closedStartMs = startOfDayMs(addDays(prevDay, 1));
        } else {
            // Without a usable previous boundary, the closed range starts with the accounting
            // period containing the end day; the first of that calendar month is a further
            // fallback.
            AttendanceWorkPeriod month = forMonth(periodEndMs);
            closedStartMs = month.startMsInclusive;
            if (closedStartMs > periodEndMs) {
                closedStartMs = startOfDayMs(periodEndDay.substring(0, 6) + "01");
            }
        }
        long nextStartMs = startOfDayMs(addDays(periodEndDay, 1));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nowMs);
        endOfDay(cal);
        AttendanceWorkPeriod month = forMonth(nowMs);
        // The current range runs to the later of end of today and end of today's accounting
        // period. If that still precedes the next start, as with an end day in the future, it is
        // cut to end of today and its planned days become 0.
        long currentEndMs = Math.max(cal.getTimeInMillis(), month.endMsInclusive);
        if (currentEndMs < nextStartMs) {
            currentEndMs = cal.getTimeInMillis();
        }
        return new BoundarySplit(periodEndDay, closedStartMs, periodEndMs, nextStartMs, currentEndMs);
    }

    /** Сумма часов сессий, обрезанных по интервалу. */
    public static double hoursInRange(List<AttendanceSessionPrefs.SessionRow> sessions, long startMs, long endMs) {
        if (endMs < startMs) return 0.0;
        double h = 0.0;
        for (AttendanceSessionPrefs.SessionRow r : sessions) {
            if (r == null || r.endMs <= r.startMs) continue;
            long from = Math.max(r.startMs, startMs);
            long to = Math.min(r.endMs, endMs);
            if (to > from) h += AttendanceSessionPrefs.hoursBetween(from, to);
        }
        return h;
    }

    /** Уникальные календарные дни, в которые попадала хотя бы одна сессия в интервале. */
    public static int workDaysFactInRange(List<AttendanceSessionPrefs.SessionRow> sessions, long startMs, long endMs) {
        if (endMs < startMs) return 0;
        Set<String> days = new HashSet<>();
        for (AttendanceSessionPrefs.SessionRow r : sessions) {
            if (r == null || r.endMs <= r.startMs) continue;
            long from = Math.max(r.startMs, startMs);
            long to = Math.min(r.endMs, endMs);
            if (to <= from) continue;
            String d = dayKeyFromMs(from);
            // Using to - 1 keeps a session that ends exactly at midnight from marking the next
            // day: 22:00 Monday to 00:00 Tuesday counts Monday only, while 22:00 to 02:00 counts
            // both days.
            long endDayMs = startOfDayMs(dayKeyFromMs(to - 1L));
            long cur = startOfDayMs(d);
            while (cur <= endDayMs) {
                days.add(dayKeyFromMs(cur));
                // Advancing by day keys rather than adding 24 hours steps one calendar day even
                // across clock changes.
                cur = startOfDayMs(addDays(dayKeyFromMs(cur), 1));
            }
        }
        return days.size();
    }
}

/*
 * Keeps per-group, per-phone attendance state in one private SharedPreferences file: the start
 * time of a running shift, the month's accumulated hours, the last finished shift, a JSON history
 * of finished shifts, period-end days, auto-close marks and HUD positions. Keys are a prefix plus
 * the trimmed group id and phone, and the group resets find a group's data by those prefixes. Chat
 * messages feed the store through syncPendingFromMessages, which rebuilds running shifts and
 * history per participant, and through applyPeriodEndDaysFromMessages. Month resets clear hours,
 * running shifts and history, and record a reset time that later syncs use to leave out
 * closed-month shifts. Static helpers split shifts by local calendar day and format hours and
 * durations for display.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Состояние учёта смен посекундно и сумма за текущий месяц (календарный).
 */
public final class AttendanceSessionPrefs {

    /**
     * Name of the single preferences file that holds every key below; renaming it leaves
     * previously saved shifts, totals and history unread.
     */
    private static final String PREF = "lansarel_attendance_session_v1";

    /**
     * Завершённая смена: начало, конец и длительность в часах.
     */
    public static final class SessionRow {
        public final long startMs;
        public final long endMs;
        /**
         * Duration as supplied by the caller; loadSessionHistory rebuilds it from the timestamps
         * when it is not positive, so it need not equal endMs minus startMs.
         */
        public final double hours;

        public SessionRow(long startMs, long endMs, double hours) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.hours = hours;
        }
    }

    /** Запись HUD: группа, телефон участника и начало активной смены (0 — смена не идёт). */
    public static final class HudEntry {
        public final String groupId;
        public final String phoneNorm;
        /**
         * Zero marks an idle tracker, listed only when the show-when-inactive setting is on; see
         * listHudEntriesForGlobal.
         */
        public final long startMs;

        public HudEntry(String groupId, String phoneNorm, long startMs) {
            this.groupId = groupId;
            this.phoneNorm = phoneNorm;
            this.startMs = startMs;
        }

        public boolean isRunning() {
            return startMs > 0;
        }
    }

    /**
     * One running shift recovered from a pending_ key: group, normalized phone and start time in
     * epoch milliseconds, which is always positive when listAllPending builds it.
     */
    public static final class PendingShift {
        public final String groupId;
        public final String phoneNorm;
        public final long startMs;

        public PendingShift(String groupId, String phoneNorm, long startMs) {
            this.groupId = groupId;
            this.phoneNorm = phoneNorm;
            this.startMs = startMs;
        }
    }

    private AttendanceSessionPrefs() {}

    private static SharedPreferences prefs(Context context) {
        // The application context makes every caller open the same file whatever component it
        // passes; MODE_PRIVATE keeps the file to this app.
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static String pendingKey(String groupId, String phoneNorm) {
        // listAllPending parses these keys back by splitting at the last underscore, so the phone
        // part must contain no underscore.
        return "pending_" + safe(groupId) + "_" + safe(phoneNorm);
    }

    private static String monthHoursKey(String groupId, String phoneNorm) {
        // The value is a double stored as raw long bits, and resetMonthHoursForGroup finds all of
        // a group's totals by the monthh_<group>_ prefix.
        return "monthh_" + safe(groupId) + "_" + safe(phoneNorm);
    }

    private static String monthResetAppliedKey(String groupId) {
        // Holds the epoch-millisecond time of the latest month reset applied to the group, whether
        // it was made locally or received remotely.
        return "month_reset_applied_" + safe(groupId);
    }

    private static String autoCloseKey(String groupId) {
        // Holds a single day per group, so marking a new day replaces the previous mark.
        return "att_auto_close_" + safe(groupId);
    }

    /**
     * Последний день закрытия периода группы.
     */
    private static String periodEndDayKey(String groupId) {
        return "period_end_day_" + safe(groupId);
    }

    /** Предыдущий день закрытия периода группы. */
    private static String periodEndDayPrevKey(String groupId) {
        return "period_end_day_prev_" + safe(groupId);
    }

    public static String getPeriodEndDay(Context context, String groupId) {
        // An empty string means no period end has been recorded.
        if (TextUtils.isEmpty(groupId)) return "";
        return prefs(context).getString(periodEndDayKey(groupId), "");
    }

    public static String getPrevPeriodEndDay(Context context, String groupId) {
        if (TextUtils.isEmpty(groupId)) return "";
        return prefs(context).getString(periodEndDayPrevKey(groupId), "");
    }

    public static void setPeriodEndDay(Context context, String groupId, String yyyyMMdd) {
        if (TextUtils.isEmpty(groupId)) return;
        // Input that normalizeDayKey rejects is dropped without touching the stored days.
        String norm = AttendanceWorkPeriod.normalizeDayKey(yyyyMMdd);
        if (norm == null) return;
        SharedPreferences p = prefs(context);
        String prevCur = p.getString(periodEndDayKey(groupId), "");
        String prevPrev = p.getString(periodEndDayPrevKey(groupId), "");
        SharedPreferences.Editor ed = p.edit();
        // Days are compared as strings, which follows calendar order for fixed-width yyyyMMdd
        // keys. Moving forward, e.g. stored 20240131 and new 20240229, shifts the old day into
        // prev; setting the same or an earlier day removes a prev that is not before the new day,
        // so prev always stays earlier than current.
        if (!TextUtils.isEmpty(prevCur) && !prevCur.equals(norm) && prevCur.compareTo(norm) < 0) {
            ed.putString(periodEndDayPrevKey(groupId), prevCur);
        } else if (!TextUtils.isEmpty(prevPrev) && prevPrev.compareTo(norm) >= 0) {
            ed.remove(periodEndDayPrevKey(groupId));
        }
        // apply() writes to disk asynchronously, but reads in this process see the new value at
        // once.
        ed.putString(periodEndDayKey(groupId), norm).apply();
    }

    /**
     * Восстанавливает текущий и предыдущий день закрытия периода из сообщений month_reset в чате
     * (самое позднее → текущий, самое позднее из более ранних дней → prev).
     */
    public static void applyPeriodEndDaysFromMessages(
            Context context, String groupId, java.util.List<ChatMessage> messages) {
        // With no group or no messages the stored days stay as they were.
        if (TextUtils.isEmpty(groupId) || messages == null || messages.isEmpty()) return;
        String bestEnd = "";
        long bestEndAt = 0L;
        String prevCandidate = "";
        long prevCandidateAt = 0L;
        java.util.ArrayList<String> endDays = new java.util.ArrayList<>();
        java.util.ArrayList<Long> endAts = new java.util.ArrayList<>();
        for (ChatMessage msg : messages) {
            // Only messages whose meta has an attendance object of kind month_reset with a valid
            // periodEndDay count; a parsing exception skips just that message.
            if (msg == null || msg.meta == null) continue;
            try {
                org.json.JSONObject att = msg.meta.optJSONObject("attendance");
                if (att == null || !"month_reset".equals(att.optString("kind", ""))) continue;
                String endDay = AttendanceWorkPeriod.normalizeDayKey(att.optString("periodEndDay", ""));
                if (endDay == null) continue;
                long at = att.optLong("at", 0L);
                // A missing or non-positive at falls back to the message timestamp; if both are
                // absent, at stays 0 and the message still takes part.
                if (at <= 0L && msg.ts > 0L) at = msg.ts;
                // With >=, a later message with an equal at wins. A displaced best goes into the
                // candidate lists unless it names the same day, and older messages go there
                // directly. Example: 20240131 at 100, 20240229 at 300, 20240115 at 200 give best
                // 20240229 and candidates 20240131@100 and 20240115@200.
                if (at >= bestEndAt) {
                    if (!TextUtils.isEmpty(bestEnd) && !endDay.equals(bestEnd)) {
                        endDays.add(bestEnd);
                        endAts.add(bestEndAt);
                    }
                    bestEnd = endDay;
                    bestEndAt = at;
                } else {
                    endDays.add(endDay);
                    endAts.add(at);
                }
            } catch (Exception ignored) {
            }
        }
        if (!TextUtils.isEmpty(bestEnd)) {
            // Prev is the candidate with the largest at among days strictly before the best day;
            // in the example that is 20240115, picked by message time rather than by calendar day.
            for (int i = 0; i < endDays.size(); i++) {
                String d = endDays.get(i);
                long at = endAts.get(i);
                if (d != null && d.compareTo(bestEnd) < 0 && at >= prevCandidateAt) {
                    prevCandidate = d;
                    prevCandidateAt = at;
                }
            }
        }
        // Both keys are written only when some month_reset was found; prev is removed when no
        // earlier day qualifies, so an old prev does not survive the restore.
        if (!TextUtils.isEmpty(bestEnd)) {
            SharedPreferences.Editor ed = prefs(context).edit();
            ed.putString(periodEndDayKey(groupId), bestEnd);
            if (!TextUtils.isEmpty(prevCandidate)) {
                ed.putString(periodEndDayPrevKey(groupId), prevCandidate);
            } else {
                ed.remove(periodEndDayPrevKey(groupId));
            }
            ed.apply();
        }
    }

    public static boolean wasAutoClosed(Context context, String groupId, String dayYmd) {
        // A missing group or day reports not closed.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(dayYmd)) return false;
        String last = prefs(context).getString(autoCloseKey(groupId), "");
        return dayYmd.equals(last);
    }

    public static void markAutoClosed(Context context, String groupId, String dayYmd) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(dayYmd)) return;
        prefs(context).edit().putString(autoCloseKey(groupId), dayYmd).apply();
    }

    private static String safe(String value) {
        // Null becomes empty and whitespace is trimmed, so " g1 " and "g1" share keys; callers run
        // their empty checks on the untrimmed value before this.
        return value != null ? value.trim() : "";
    }

    public static void setPendingStart(Context context, String groupId, String phoneNorm, long startMs) {
        // A non-positive start is ignored because 0 is the stored default meaning no running
        // shift.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(phoneNorm) || startMs <= 0) return;
        prefs(context).edit().putLong(pendingKey(groupId, phoneNorm), startMs).apply();
    }

    public static long getPendingStartMs(Context context, String groupId, String phoneNorm) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(phoneNorm)) return 0;
        // Returns 0 when no shift is running or the arguments are empty.
        return prefs(context).getLong(pendingKey(groupId, phoneNorm), 0);
    }

    public static boolean hasPendingStart(Context context, String groupId, String phoneNorm) {
        return getPendingStartMs(context, groupId, phoneNorm) > 0;
    }

    public static void clearPendingStart(Context context, String groupId, String phoneNorm) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(phoneNorm)) return;
        prefs(context).edit().remove(pendingKey(groupId, phoneNorm)).apply();
    }

    /** Накопленные часы за месяц. */
    public static double getMonthHours(Context context, String groupId, String phoneNorm) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(phoneNorm)) return 0;
        // SharedPreferences has no double type, so the value is kept as the raw bits of a double
        // in a long; the default bits decode to 0.0 when nothing is stored.
        return Double.longBitsToDouble(
                prefs(context).getLong(monthHoursKey(groupId, phoneNorm), Double.doubleToRawLongBits(0)));
    }

    public static void setMonthHours(Context context, String groupId, String phoneNorm, double hours) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(phoneNorm)) return;
        // Negative, NaN or infinite input is stored as 0.
        double h = (hours < 0 || !Double.isFinite(hours)) ? 0 : hours;
        prefs(context).edit()
                .putLong(monthHoursKey(groupId, phoneNorm), Double.doubleToRawLongBits(h))
                .apply();
    }

    /** @deprecated Используйте {@link #getMonthHours} */
    @Deprecated
    public static double getDayHours(Context context, String groupId, String phoneNorm) {
        return getMonthHours(context, groupId, phoneNorm);
    }

    /** Добавляет к месячной сумме. */
    public static double addMonthHours(Context context, String groupId, String phoneNorm, double deltaHours) {
        // A negative delta adds nothing, so this call never lowers the total; with 3.5 stored, a
        // delta of 1.25 stores and returns 4.75.
        double add = deltaHours < 0 ? 0 : deltaHours;
        double prev = getMonthHours(context, groupId, phoneNorm);
        double next = prev + add;
        prefs(context).edit()
                .putLong(monthHoursKey(groupId, phoneNorm), Double.doubleToRawLongBits(next))
                .apply();
        return next;
    }

    /** @deprecated Используйте {@link #addMonthHours} */
    @Deprecated
    public static double addDayHours(Context context, String groupId, String phoneNorm, double deltaHours) {
        return addMonthHours(context, groupId, phoneNorm, deltaHours);
    }

    /**
     * Сброс всех сумм за месяц в группе (по всем сотрудникам).
     * Смены (pending_*, истории hist_* для группы) очищаются.
     */
    public static double resetMonthHoursForGroup(Context context, String groupId) {
        // Only keys with this group's exact prefixes are touched; lastend_ values, period-end
        // days, auto-close marks and HUD positions remain.
        if (TextUtils.isEmpty(groupId)) return 0;
        String prefixHours = "monthh_" + safe(groupId) + "_";
        String prefixPending = "pending_" + safe(groupId) + "_";
        SharedPreferences pref = prefs(context);
        double removedTotal = 0;
        SharedPreferences.Editor edit = pref.edit();
        // Removals are queued on the editor while iterating the getAll() snapshot, so the loop is
        // not disturbed.
        for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
            String key = entry.getKey();
            if (key == null) continue;
            // Only Long values are decoded, matching how setMonthHours stores them; the return is
            // the hours removed, e.g. totals 10.0 and 2.5 give 12.5.
            if (key.startsWith(prefixHours) && entry.getValue() instanceof Long) {
                removedTotal += Double.longBitsToDouble((Long) entry.getValue());
                edit.remove(key);
            } else if (key.startsWith(prefixPending)
                    || key.startsWith("hist_" + safe(groupId) + "_")) {
                edit.remove(key);
            }
        }
        // Stamped with the local clock so applyRemoteMonthReset and syncPendingFromMessages can
        // compare against it.
        edit.putLong(monthResetAppliedKey(groupId), System.currentTimeMillis());
        edit.apply();
        return removedTotal;
    }

    public static long getAppliedMonthResetAt(Context context, String groupId) {
        if (TextUtils.isEmpty(groupId)) return 0;
        return prefs(context).getLong(monthResetAppliedKey(groupId), 0);
    }

    /** Применяет сброс месяца с отметкой resetAt, если он новее уже применённого. */
    public static void applyRemoteMonthReset(Context context, String groupId, long resetAt) {
        if (TextUtils.isEmpty(groupId) || resetAt <= 0) return;
        // A reset at or before the recorded one is skipped, so receiving the same reset twice
        // clears nothing the second time and later totals survive.
        if (resetAt <= getAppliedMonthResetAt(context, groupId)) return;
        String prefixHours = "monthh_" + safe(groupId) + "_";
        String prefixPending = "pending_" + safe(groupId) + "_";
        SharedPreferences pref = prefs(context);
        SharedPreferences.Editor edit = pref.edit();
        for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
            String key = entry.getKey();
            if (key == null) continue;
            if (key.startsWith(prefixHours)
                    || key.startsWith(prefixPending)
                    || key.startsWith("hist_" + safe(groupId) + "_")) {
                edit.remove(key);
            }
        }
        // The received time is stored instead of the local clock, so later comparisons use the
        // reset's own timestamp.
        edit.putLong(monthResetAppliedKey(groupId), resetAt);
        edit.apply();
    }

    public static String formatHours(double hours) {
        double h = hours < 0 ? 0 : hours;
        // Two decimals with a comma separator and a unit suffix character; 7.5 becomes 7,50
        // followed by the suffix, and negatives print as 0,00.
        return String.format(Locale.US, "%.2f", h).replace('.', ',') + "\u0447";
    }

    public static String formatHms(long ms) {
        // Negative durations count as zero and leftover milliseconds are truncated; hours do not
        // wrap, so 3,725,000 ms gives 01:02:05 and 90,000 s gives 25:00:00.
        long totalSec = Math.max(0, ms) / 1000;
        long hh = totalSec / 3600;
        long mm = (totalSec % 3600) / 60;
        long ss = totalSec % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hh, mm, ss);
    }

    // -------- Последняя завершённая смена: начало, конец и длительность --------

    private static String lastEndKey(String groupId, String phoneNorm) {
        // Base key; the four values of the last finished shift use the suffixes _s, _e, _sh and
        // _th.
        return "lastend_" + safe(groupId) + "_" + safe(phoneNorm);
    }

    /** Записывает начало и конец последней смены (epoch мс), её длительность и сумму за месяц. */
    public static void setLastFinished(Context context, String groupId, String phoneNorm,
                                       long startMs, long endMs,
                                       double sessionHours, double totalMonthHours) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(phoneNorm)) return;
        // The hours are stored as raw double bits like the month total and are not checked, so
        // negative values are kept as given.
        String base = lastEndKey(groupId, phoneNorm);
        prefs(context).edit()
                .putLong(base + "_s", startMs)
                .putLong(base + "_e", endMs)
                .putLong(base + "_sh", Double.doubleToRawLongBits(sessionHours))
                .putLong(base + "_th", Double.doubleToRawLongBits(totalMonthHours))
                .apply();
    }

    public static long getLastFinishedStartMs(Context context, String groupId, String phoneNorm) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(phoneNorm)) return 0;
        return prefs(context).getLong(lastEndKey(groupId, phoneNorm) + "_s", 0);
    }

    public static long getLastFinishedEndMs(Context context, String groupId, String phoneNorm) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(phoneNorm)) return 0;
        return prefs(context).getLong(lastEndKey(groupId, phoneNorm) + "_e", 0);
    }

    public static double getLastFinishedSessionHours(Context context, String groupId, String phoneNorm) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(phoneNorm)) return 0;
        return Double.longBitsToDouble(
                prefs(context).getLong(lastEndKey(groupId, phoneNorm) + "_sh", Double.doubleToRawLongBits(0)));
    }

    public static double getLastFinishedTotalHours(Context context, String groupId, String phoneNorm) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(phoneNorm)) return 0;
        return Double.longBitsToDouble(
                prefs(context).getLong(lastEndKey(groupId, phoneNorm) + "_th", Double.doubleToRawLongBits(0)));
    }

    public static void clearLastFinished(Context context, String groupId, String phoneNorm) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(phoneNorm)) return;
        // Removes all four values together, so every getter returns 0 again.
        String base = lastEndKey(groupId, phoneNorm);
        prefs(context).edit()
                .remove(base + "_s")
                .remove(base + "_e")
                .remove(base + "_sh")
                .remove(base + "_th")
                .apply();
    }

    // -------- История завершённых смен --------

    private static String histKey(String groupId, String phoneNorm) {
        return "hist_" + safe(groupId) + "_" + safe(phoneNorm);
    }

    /** Добавляет завершённую смену в историю (без дубликатов по startMs+endMs, не более 400 записей). */
    public static void addSessionHistory(Context context, String groupId, String phoneNorm,
                                         long startMs, long endMs, double sessionHours) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(phoneNorm)) return;
        // Empty or reversed intervals are never stored.
        if (endMs <= startMs) return;
        // A negative duration is replaced by the timestamp difference; zero is kept as given, and
        // loadSessionHistory recomputes it when reading.
        double h = sessionHours < 0 ? hoursBetween(startMs, endMs) : sessionHours;
        List<SessionRow> rows = loadSessionHistory(context, groupId, phoneNorm);
        // Duplicates are found by exact start and end, so re-syncing the same chat adds nothing,
        // while the same shift with a different end becomes a new row.
        String fp = startMs + "_" + endMs;
        for (SessionRow row : rows) {
            if ((row.startMs + "_" + row.endMs).equals(fp)) return;
        }
        // Rows keep insertion order, not time order, so past 400 the earliest inserted rows are
        // dropped first.
        rows.add(new SessionRow(startMs, endMs, h));
        while (rows.size() > 400) rows.remove(0);
        // The whole list is rewritten as one JSON string under the hist_ key.
        saveSessionHistory(context, groupId, phoneNorm, rows);
    }

    /** Загружает историю завершённых смен. */
    public static List<SessionRow> loadSessionHistory(Context context, String groupId, String phoneNorm) {
        ArrayList<SessionRow> out = new ArrayList<>();
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(phoneNorm)) return out;
        String json = prefs(context).getString(histKey(groupId, phoneNorm), "");
        if (TextUtils.isEmpty(json)) return out;
        try {
            // The stored form is an array of objects with s, e and h; a string that does not parse
            // as an array gives an empty list.
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                long s = o.optLong("s", 0);
                long e = o.optLong("e", 0);
                double h = o.optDouble("h", 0);
                // Rows without a positive start, or whose end is not after the start, are skipped,
                // and a non-positive h is rebuilt from the timestamps.
                if (s <= 0 || e <= s) continue;
                out.add(new SessionRow(s, e, h > 0 ? h : hoursBetween(s, e)));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private static void saveSessionHistory(Context context, String groupId, String phoneNorm, List<SessionRow> rows) {
        try {
            JSONArray arr = new JSONArray();
            for (SessionRow row : rows) {
                JSONObject o = new JSONObject();
                o.put("s", row.startMs);
                o.put("e", row.endMs);
                o.put("h", row.hours);
                arr.put(o);
            }
            // A JSON failure leaves the stored history unchanged.
            prefs(context).edit().putString(histKey(groupId, phoneNorm), arr.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    public static void clearSessionHistory(Context context, String groupId, String phoneNorm) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(phoneNorm)) return;
        prefs(context).edit().remove(histKey(groupId, phoneNorm)).apply();
    }

    /** Полночь (локально) для YYYYMMDD; при ошибке — начало сегодняшнего дня. */
    public static long dayKeyToStartMs(String dayKey) {
        // Strings shorter than eight characters or with non-digits fall back to today's midnight;
        // characters after the eighth are ignored.
        if (dayKey == null || dayKey.length() < 8) return startOfTodayMs();
        try {
            int y = Integer.parseInt(dayKey.substring(0, 4));
            int m = Integer.parseInt(dayKey.substring(4, 6));
            int d = Integer.parseInt(dayKey.substring(6, 8));
            Calendar cal = Calendar.getInstance();
            // clear() drops the current time fields before the date is set. Calendar is lenient by
            // default, so an out-of-range day like 20240231 rolls into March.
            cal.clear();
            cal.set(y, m - 1, d, 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTimeInMillis();
        } catch (Exception ignored) {
            return startOfTodayMs();
        }
    }

    /** Начало дня (локальное, 00:00:00). */
    public static long startOfDayMs(long anyTimeMsInDay) {
        // Uses the default time zone, so the same instant can fall on different days on devices in
        // different zones.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(anyTimeMsInDay);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The local midnight one calendar day after the given one: 23 or 25 h later across a clock change. */
    static long nextDayStartMs(long dayStartMs) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dayStartMs);
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    /** Сумма часов пересечения смен с интервалом [dayStartMs, dayEndMs). */
    public static double hoursOnCalendarDay(List<SessionRow> rows, long dayStartMs, long dayEndMs) {
        // An empty or reversed window gives 0.
        if (dayEndMs <= dayStartMs) return 0;
        double sum = 0;
        for (SessionRow r : rows) {
            if (r == null) continue;
            // Each shift is clipped to the window; a shift from 22:00 to 02:00, measured against
            // the next day's midnight-to-midnight window, adds 2 hours.
            long a = Math.max(r.startMs, dayStartMs);
            long b = Math.min(r.endMs, dayEndMs);
            if (b > a) sum += hoursBetween(a, b);
        }
        return sum;
    }

    /** Группировка смен по локальным календарным дням (смена, переходящая через полночь, делится по дням). */
    public static List<DayTotal> aggregateByDay(List<SessionRow> rows) {
        // Day keys use Locale.US so they are always plain digits and sort as strings, while the
        // label uses the device locale for the weekday name.
        SimpleDateFormat keyFmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat labelFmt = new SimpleDateFormat("dd.MM.yyyy (EEE)", Locale.getDefault());
        Map<String, double[]> hoursByDay = new LinkedHashMap<>();
        Map<String, Long> mondayMsByDay = new LinkedHashMap<>();
        for (SessionRow row : rows) {
            if (row == null || row.endMs <= row.startMs) continue;
            // Walks from the local midnight of the shift start one calendar day at a time;
            // nextDayStartMs keeps the steps correct across 23- and 25-hour days.
            long cursor = startOfDayMs(row.startMs);
            while (cursor < row.endMs) {
                long nextDay = nextDayStartMs(cursor);
                long segStart = Math.max(row.startMs, cursor);
                long segEnd = Math.min(row.endMs, nextDay);
                // A shift from 22:00 on day 1 to 02:00 on day 2 gives 2 hours on each day, and
                // each piece counts as one session of its day.
                if (segEnd > segStart) {
                    String key = keyFmt.format(new Date(cursor));
                    double[] agg = hoursByDay.get(key);
                    if (agg == null) {
                        agg = new double[]{0, 0};
                        hoursByDay.put(key, agg);
                        // This map holds the latest segment start seen for each day; the label is
                        // formatted from it.
                        mondayMsByDay.put(key, segStart);
                    }
                    agg[0] += hoursBetween(segStart, segEnd);
                    // The count is kept as a double in the same array and rounded back to int when
                    // the result is built.
                    agg[1] += 1;
                    Long seenAt = mondayMsByDay.get(key);
                    if (seenAt == null || segStart > seenAt) mondayMsByDay.put(key, segStart);
                }
                cursor = nextDay;
            }
        }
        ArrayList<String> keys = new ArrayList<>(hoursByDay.keySet());
        // Reverse string order puts the newest day first.
        Collections.sort(keys, (a, b) -> b.compareTo(a));
        List<DayTotal> result = new ArrayList<>();
        for (String key : keys) {
            double[] agg = hoursByDay.get(key);
            Long dayMs = mondayMsByDay.get(key);
            String label = labelFmt.format(new Date(dayMs != null ? dayMs : System.currentTimeMillis()));
            if (!label.isEmpty()) {
                label = Character.toUpperCase(label.charAt(0)) + label.substring(1);
            }
            result.add(new DayTotal(key, label, agg != null ? agg[0] : 0, agg != null ? (int) Math.round(agg[1]) : 0));
        }
        return result;
    }

    /**
     * One row of aggregateByDay: yyyyMMdd key, display label, hours on that day and the number of
     * shift pieces that fell on it.
     */
    public static final class DayTotal {
        public final String dayKey;
        public final String dayLabel;
        public final double hours;
        public final int sessions;

        public DayTotal(String dayKey, String dayLabel, double hours, int sessions) {
            this.dayKey = dayKey;
            this.dayLabel = dayLabel;
            this.hours = hours;
            this.sessions = sessions;
        }
    }

    public static double sumHours(List<SessionRow> rows) {
        double t = 0;
        // Negative durations add nothing; the stored hours are summed, not recomputed from the
        // timestamps.
        for (SessionRow r : rows) t += Math.max(0, r.hours);
        return t;
    }

    public static double hoursBetween(long startMs, long endMs) {
        // A non-positive start, or an end not after the start, gives 0; a span of 5,400,000 ms
        // gives 1.5.
        if (startMs <= 0 || endMs <= startMs) return 0;
        return (endMs - startMs) / 3600000.0;
    }

    private static String hudPosKey(String groupId, String phoneNorm) {
        return "hudxy_" + safe(groupId) + "_" + safe(phoneNorm);
    }

    /** Сохранить позицию HUD таймера участника группы. */
    public static void saveHudPosition(Context context, String groupId, String phoneNorm, float x, float y) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(phoneNorm)) return;
        // Each float's int bits are widened to a long; getHudX and getHudY cast back to int before
        // decoding, which restores the exact float.
        prefs(context).edit()
                .putLong(hudPosKey(groupId, phoneNorm) + "_x", Float.floatToRawIntBits(x))
                .putLong(hudPosKey(groupId, phoneNorm) + "_y", Float.floatToRawIntBits(y))
                .apply();
    }

    public static boolean hasHudPosition(Context context, String groupId, String phoneNorm) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(phoneNorm)) return false;
        // Only the x key is checked, since saveHudPosition writes both keys in one edit.
        return prefs(context).contains(hudPosKey(groupId, phoneNorm) + "_x");
    }

    public static float getHudX(Context context, String groupId, String phoneNorm) {
        // With nothing stored, the default bits decode to 0.
        return Float.intBitsToFloat((int) prefs(context).getLong(hudPosKey(groupId, phoneNorm) + "_x", Float.floatToRawIntBits(0f)));
    }

    public static float getHudY(Context context, String groupId, String phoneNorm) {
        return Float.intBitsToFloat((int) prefs(context).getLong(hudPosKey(groupId, phoneNorm) + "_y", Float.floatToRawIntBits(0f)));
    }

    /** Начало локального дня сегодня (00:00:00). */
    public static long startOfTodayMs() {
        // Same as startOfDayMs applied to the current time.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Все активные смены участника с данным телефоном во всех группах. */
    public static List<PendingShift> listPendingForPhone(Context context, String phoneNorm) {
        ArrayList<PendingShift> out = new ArrayList<>();
        // The argument is normalized so callers may pass a raw phone; listAllPending normalizes
        // stored phones before they are compared.
        String myNorm = LansarelApi.normalizePhone(phoneNorm != null ? phoneNorm : "");
        if (TextUtils.isEmpty(myNorm)) return out;
        for (PendingShift p : listAllPending(context)) {
            if (myNorm.equals(p.phoneNorm)) out.add(p);
        }
        return out;
    }

    /** Все активные смены, сохранённые под ключами pending_*. */
    public static List<PendingShift> listAllPending(Context context) {
        ArrayList<PendingShift> out = new ArrayList<>();
        // Scans every key in the file, so the cost grows with all stored data, not only with
        // running shifts.
        Map<String, ?> all = prefs(context).getAll();
        for (Map.Entry<String, ?> e : all.entrySet()) {
            String key = e.getKey();
            if (key == null || !key.startsWith("pending_")) continue;
            Object val = e.getValue();
            if (!(val instanceof Long)) continue;
            long startMs = (Long) val;
            if (startMs <= 0) continue;
            String rest = key.substring("pending_".length());
            // Splits at the last underscore: pending_g_1_123 gives group g_1 and phone 123. Keys
            // with nothing before or after that underscore are skipped.
            int sep = rest.lastIndexOf('_');
            if (sep <= 0 || sep >= rest.length() - 1) continue;
            String groupId = rest.substring(0, sep);
            String phoneNorm = LansarelApi.normalizePhone(rest.substring(sep + 1));
            // Also skips keys whose phone part normalizes to empty.
            if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(phoneNorm)) continue;
            out.add(new PendingShift(groupId, phoneNorm, startMs));
        }
        return out;
    }

    /** Активные смены в группах учёта, где текущий пользователь — основатель или участник. */
    public static List<PendingShift> listActiveInMyAttendanceGroups(Context context) {
        ArrayList<PendingShift> out = new ArrayList<>();
        String myPh = LansarelApi.normalizePhone(SessionPrefs.getPhone(context));
        if (TextUtils.isEmpty(myPh)) return out;
        for (PendingShift p : listAllPending(context)) {
            // Shifts of groups missing from the local group list, or whose name is not an
            // attendance group name, are left out.
            LansarelGroupsPrefs.LocalGroup g = LansarelGroupsPrefs.findById(context, p.groupId);
            if (g == null || !AttendanceStampHelper.isAttendanceGroupName(g.name)) continue;
            // The user counts as a member as the founder or as any listed member, all compared
            // after normalization.
            boolean mine = myPh.equals(LansarelApi.normalizePhone(g.founderPhoneNormalized));
            if (!mine && g.memberPhonesNormalized != null) {
                for (String m : g.memberPhonesNormalized) {
                    if (myPh.equals(LansarelApi.normalizePhone(m))) {
                        mine = true;
                        break;
                    }
                }
            }
            if (mine) out.add(p);
        }
        return out;
    }

    private static boolean isMemberOfAttendanceGroup(String myPh, LansarelGroupsPrefs.LocalGroup g) {
        if (g == null || TextUtils.isEmpty(myPh)) return false;
        if (myPh.equals(LansarelApi.normalizePhone(g.founderPhoneNormalized))) return true;
        if (g.memberPhonesNormalized == null) return false;
        for (String m : g.memberPhonesNormalized) {
            if (myPh.equals(LansarelApi.normalizePhone(m))) return true;
        }
        return false;
    }

    /**
     * Глобальный HUD: трекеры всех групп учёта, где текущий пользователь — основатель или участник.
     * С настройкой «только мои» остаётся только свой телефон; неактивные показываются по настройке.
     */
    public static List<HudEntry> listHudEntriesForGlobal(Context context) {
        ArrayList<HudEntry> out = new ArrayList<>();
        String myPh = LansarelApi.normalizePhone(SessionPrefs.getPhone(context));
        if (TextUtils.isEmpty(myPh)) return out;
        // onlyMine keeps only the user's own phone; showIdle also adds trackers with no running
        // shift.
        boolean onlyMine = UiSettingsPrefs.attendanceShowOnlyMine(context);
        boolean showIdle = UiSettingsPrefs.attendanceShowWhenInactive(context);
        Set<String> seen = new HashSet<>();
        for (LansarelGroupsPrefs.LocalGroup g : LansarelGroupsPrefs.loadAll(context)) {
            if (g == null || !AttendanceStampHelper.isAttendanceGroupName(g.name)) continue;
            if (!isMemberOfAttendanceGroup(myPh, g)) continue;
            List<String> trackers = AttendanceStampHelper.resolveTrackers(
                    context, g.id, g.name, g.memberPhonesNormalized, g.founderPhoneNormalized);
            // When the group resolves no trackers and only own entries are wanted, the user's
            // phone is tracked anyway so their own timer still appears.
            if (trackers.isEmpty() && onlyMine) {
                trackers = new ArrayList<>();
                trackers.add(myPh);
            }
            for (String t : trackers) {
                String pn = LansarelApi.normalizePhone(t != null ? t : "");
                if (TextUtils.isEmpty(pn)) continue;
                if (onlyMine && !pn.equals(myPh)) continue;
                String key = g.id + "|" + pn;
                // The group|phone key drops a tracker listed twice in the same group.
                if (!seen.add(key)) continue;
                long pending = getPendingStartMs(context, g.id, pn);
                // Running shifts are always listed; idle trackers only with showIdle, carrying
                // start 0.
                if (pending > 0) {
                    out.add(new HudEntry(g.id, pn, pending));
                } else if (showIdle) {
                    out.add(new HudEntry(g.id, pn, 0));
                }
            }
        }
        return out;
    }

    /** Пересобирает pending-смены, историю и суммы за текущий месяц из истории чата группы. */
    public static void syncPendingFromMessages(
            Context context, String groupId, List<ChatMessage> messages, List<String> participantPhones) {
        // Without a group or participants nothing changes.
        if (TextUtils.isEmpty(groupId) || participantPhones == null || participantPhones.isEmpty()) return;
        for (String phone : participantPhones) {
            String phoneNorm = LansarelApi.normalizePhone(phone != null ? phone : "");
            if (TextUtils.isEmpty(phoneNorm)) continue;
            AttendanceChatAggregator.MemberState state =
                    AttendanceChatAggregator.buildMemberState(messages, phoneNorm);
            // The chat's running state replaces the stored start, and a finished or absent shift
            // clears it.
            if (state.isRunning()) {
                setPendingStart(context, groupId, phoneNorm, state.pendingStartMs);
            } else {
                clearPendingStart(context, groupId, phoneNorm);
            }
            if (state.sessions != null) {
                for (AttendanceSessionPrefs.SessionRow row : state.sessions) {
                    if (row == null) continue;
                    // addSessionHistory drops duplicates, so repeated syncs of the same messages
                    // keep one row per shift.
                    addSessionHistory(context, groupId, phoneNorm, row.startMs, row.endMs, row.hours);
                }
            }
            // Sessions that ended before the last month reset belong to a closed month.
            double fromHistory = 0;
            // With no reset recorded, resetAt is 0 and every stored shift counts.
            long resetAt = getAppliedMonthResetAt(context, groupId);
            for (SessionRow row : loadSessionHistory(context, groupId, phoneNorm)) {
                if (row.endMs > resetAt) fromHistory += Math.max(0, row.hours);
            }
            double cached = getMonthHours(context, groupId, phoneNorm);
            // The total only grows here, so hours added locally beyond the history stay: cached
            // 6.0 and history 8.5 store 8.5, while a cached 9.0 is kept.
            if (fromHistory > cached) {
                setMonthHours(context, groupId, phoneNorm, fromHistory);
            }
        }
    }

    /** История смен плюс незакрытая смена, отсчитанная до текущего момента. */
    public static List<SessionRow> sessionsWithLivePending(Context context, String groupId, String phoneNorm) {
        List<SessionRow> out = new ArrayList<>(loadSessionHistory(context, groupId, phoneNorm));
        long pending = getPendingStartMs(context, groupId, phoneNorm);
        if (pending > 0) {
            long now = System.currentTimeMillis();
            // The live row ends at the current time, so each call yields a longer duration; this
            // method does not save it.
            out.add(new SessionRow(pending, now, hoursBetween(pending, now)));
        }
        return out;
    }
}

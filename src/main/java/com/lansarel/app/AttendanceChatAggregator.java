/*
 * Turns attendance entries carried in chat message metadata into work sessions per member.
 * collectMemberPhones gathers normalized phones from a member list and from senders of attendance
 * messages. buildMemberState replays one member's "start" and "finish" entries into sorted,
 * de-duplicated session rows, plus a pending start when the latest start is not covered by any
 * finished row. sessionsByDay then cuts rows at calendar-day boundaries under yyyyMMdd keys, and
 * MemberState can append a live row ending at the current time.
 */
package com.lansarel.app;

import android.text.TextUtils;

import com.lansarel.app.AttendanceSessionPrefs.SessionRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class AttendanceChatAggregator {

    private AttendanceChatAggregator() {
    }

    /**
     * The result lists member phones first, in list order, then senders in message order; the
     * LinkedHashSet keeps the first occurrence of a duplicate. Phones that normalize to empty are
     * dropped, and null lists add nothing, so the result is never null.
     */
    public static List<String> collectMemberPhones(List<String> members, List<ChatMessage> messages) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (members != null) {
            for (String p : members) {
                String n = LansarelApi.normalizePhone(p == null ? "" : p);
                if (!TextUtils.isEmpty(n)) out.add(n);
            }
        }
        if (messages != null) {
            for (ChatMessage m : messages) {
                // Any message whose meta has an "attendance" object counts here, whatever its
                // kind.
                if (m == null || m.meta == null) continue;
                JSONObject att = m.meta.optJSONObject("attendance");
                if (att == null) continue;
                String from = LansarelApi.normalizePhone(m.from != null ? m.from : "");
                if (!TextUtils.isEmpty(from)) out.add(from);
            }
        }
        return new ArrayList<>(out);
    }

    public static MemberState buildMemberState(List<ChatMessage> messages, String rawPhone) {
        String phone = LansarelApi.normalizePhone(rawPhone != null ? rawPhone : "");
        List<SessionRow> sessions = new ArrayList<>();
        // An empty phone or a null message list gives an empty state with no pending start.
        if (TextUtils.isEmpty(phone) || messages == null) {
            return new MemberState(phone, sessions, 0L);
        }

        List<long[]> starts = new ArrayList<>();
        List<JSONObject> finishes = new ArrayList<>();
        List<Long> finishTs = new ArrayList<>();

        for (ChatMessage m : messages) {
            if (m == null || m.meta == null) continue;
            String from = LansarelApi.normalizePhone(m.from != null ? m.from : "");
            if (!phone.equals(from)) continue;
            JSONObject att = m.meta.optJSONObject("attendance");
            if (att == null) continue;
            String kind = att.optString("kind", "");
            if ("start".equals(kind)) {
                // The start time is the entry's "at", falling back to the message timestamp;
                // non-positive values are discarded.
                long at = att.optLong("at", m.ts);
                if (at > 0) starts.add(new long[]{at, m.ts});
            } else if ("finish".equals(kind)) {
                // finishes and finishTs are filled together, so index i in one matches index i in
                // the other.
                finishes.add(att);
                finishTs.add(m.ts);
            }
        }

        Set<String> seen = new HashSet<>();
        for (int i = 0; i < finishes.size(); i++) {
            JSONObject att = finishes.get(i);
            // The end falls back to the message timestamp, and a row is kept only when startedAt
            // is positive and the end is strictly later.
            long at = att.optLong("at", finishTs.get(i));
            long startedAt = att.optLong("startedAt", 0L);
            double hours = att.optDouble("sessionHours", 0);
            if (startedAt <= 0 || at <= startedAt) continue;
            // The id joins start and end, for example "1000_5000", so repeated finish messages for
            // the same span give one row, the first in message order.
            String id = startedAt + "_" + at;
            if (!seen.add(id)) continue;
            // A missing or non-positive sessionHours is recomputed from the two timestamps.
            if (hours <= 0) hours = AttendanceSessionPrefs.hoursBetween(startedAt, at);
            sessions.add(new SessionRow(startedAt, at, hours));
        }

        Collections.sort(sessions, (a, b) -> Long.compare(a.startMs, b.startMs));

        // Only the latest start is checked; earlier starts without a finish never become pending.
        long pendingStart = 0;
        long latestStart = 0;
        for (long[] s : starts) {
            if (s[0] > latestStart) latestStart = s[0];
        }
        if (latestStart > 0) {
            boolean closed = false;
            for (SessionRow s : sessions) {
                // A start counts as closed if a row begins at it or spans it. With a row from 9:00
                // to 17:00, a latest start at 12:00 is closed, while one at 18:00 becomes
                // pendingStart.
                if (s.startMs == latestStart || (s.startMs <= latestStart && s.endMs > latestStart)) {
                    closed = true;
                    break;
                }
            }
            if (!closed) pendingStart = latestStart;
        }

        return new MemberState(phone, sessions, pendingStart);
    }

    public static Map<String, List<SessionRow>> sessionsByDay(List<SessionRow> sessions) {
        // A new formatter on each call means no formatter state is shared between callers; keys
        // follow the default time zone.
        SimpleDateFormat dayKeyFmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Map<String, List<SessionRow>> out = new HashMap<>();
        for (SessionRow s : sessions) {
            // Null rows and rows of zero or negative length are skipped.
            if (s == null || s.endMs <= s.startMs) continue;
            // A session is cut at day boundaries, and the cursor steps by one calendar day. For
            // example, 22:00–02:00 gives 2 h under the first day's key and 2 h under the next.
            long cursor = AttendanceSessionPrefs.startOfDayMs(s.startMs);
            while (cursor < s.endMs) {
                long dayEnd = AttendanceSessionPrefs.nextDayStartMs(cursor);
                long segStart = Math.max(s.startMs, cursor);
                long segEnd = Math.min(s.endMs, dayEnd);
                if (segEnd > segStart) {
                    // The key is the day start formatted as eight digits, so every piece of a day
                    // shares one key.
                    String key = dayKeyFmt.format(new Date(cursor));
                    List<SessionRow> row = out.get(key);
                    if (row == null) {
                        row = new ArrayList<>();
                        out.put(key, row);
                    }
                    row.add(new SessionRow(segStart, segEnd,
                            AttendanceSessionPrefs.hoursBetween(segStart, segEnd)));
                }
                cursor = dayEnd;
            }
        }
        // Pieces from different sessions are appended in input order, so each day's list is sorted
        // by start afterwards.
        for (List<SessionRow> rows : out.values()) {
            Collections.sort(rows, (a, b) -> Long.compare(a.startMs, b.startMs));
        }
        return out;
    }

    /**
     * The result of buildMemberState. The sessions list is stored as given, and a pendingStartMs
     * of 0 means no open session.
     */
    public static final class MemberState {
        public final String phoneNorm;
        public final List<SessionRow> sessions;
        public final long pendingStartMs;

        public MemberState(String phoneNorm, List<SessionRow> sessions, long pendingStartMs) {
            this.phoneNorm = phoneNorm;
            this.sessions = sessions;
            this.pendingStartMs = pendingStartMs;
        }

        public boolean isRunning() {
            return pendingStartMs > 0L;
        }

        /**
         * The copy leaves the stored list unchanged, and the live row ends at the current clock,
         * so each call can return a different end and hour count.
         */
        public List<SessionRow> sessionsWithLive() {
            List<SessionRow> rows = new ArrayList<>(sessions);
            if (pendingStartMs > 0L) {
                long now = System.currentTimeMillis();
                rows.add(new SessionRow(pendingStartMs, now,
                        AttendanceSessionPrefs.hoursBetween(pendingStartMs, now)));
            }
            return rows;
        }
    }
}

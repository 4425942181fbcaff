/*
 * Keeps a per-scope history of search queries in one SharedPreferences file, stored as a JSON
 * array under the scope's key, plus one shared sort mode. note merges a query case-insensitively,
 * increments its count, stamps the current time and keeps the newest MAX entries. list loads the
 * entries, sorts them by mode and returns only the query texts. loadEntries also reads objects
 * with the keys query, count and at, and plain string elements.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Historial de búsquedas únicas por ámbito, con conteo y última vez.
 */
public final class SearchHistoryPrefs {

    private static final String PREF = "lansarel_search_history_v1";
    private static final String KEY_SORT = "sort_mode";
    public static final String SORT_FREQ = "freq";
    public static final String SORT_RECENT = "recent";
    public static final String SORT_ALPHA = "alpha";

    /**
     * The cap is applied only when note writes the history; list returns whatever is stored.
     */
    private static final int MAX = 24;

    public static final String SCOPE_CHAT = "chat";
    public static final String SCOPE_CONTACTS = "contacts";
    public static final String SCOPE_GROUPS = "groups";

    private SearchHistoryPrefs() {}

    private static SharedPreferences prefs(final Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static String getSort(final Context ctx) {
        // A missing or unknown stored value falls back to the recent sort.
        final String s = prefs(ctx).getString(KEY_SORT, SORT_RECENT);
        if (SORT_FREQ.equals(s) || SORT_ALPHA.equals(s) || SORT_RECENT.equals(s)) return s;
        return SORT_RECENT;
    }

    /**
     * Any value other than the three mode names is saved as the recent sort.
     */
    public static void setSort(final Context ctx, final String mode) {
        final String m;
        if (SORT_FREQ.equals(mode)) m = SORT_FREQ;
        else if (SORT_ALPHA.equals(mode)) m = SORT_ALPHA;
        else m = SORT_RECENT;
        prefs(ctx).edit().putString(KEY_SORT, m).apply();
    }

    private static final class Entry {
        final String q;
        int count;
        long at;

        /**
         * A count of zero or less becomes 1, and a time of zero or less becomes 0.
         */
        Entry(final String query, final int c, final long t) {
            q = query;
            count = c <= 0 ? 1 : c;
            at = t <= 0 ? 0L : t;
        }
    }

    private static List<Entry> loadEntries(final Context ctx, final String scope) {
        final ArrayList<Entry> acc = new ArrayList<>();
        // Text that is not a JSON array, or any other failure, ends the read and returns the
        // entries collected so far, which is empty when the parse itself fails.
        try {
            final String raw = prefs(ctx).getString(scope, "[]");
            final JSONArray arr = new JSONArray(raw != null ? raw : "[]");
            for (int i = 0; i < arr.length(); i++) {
                final Object o = arr.opt(i);
                if (o instanceof JSONObject) {
                    final JSONObject jo = (JSONObject) o;
                    String q = jo.optString("q", "").trim();
                    if (q.isEmpty()) q = jo.optString("query", "").trim();
                    if (!q.isEmpty()) {
                        // Short keys are tried before long ones; {"query":"ana","count":3} becomes
                        // an entry for ana with count 3 and time 0.
                        acc.add(new Entry(q, jo.optInt("c", jo.optInt("count", 1)),
                                jo.optLong("t", jo.optLong("at", 0L))));
                    }
                } else {
                    String legacy = arr.optString(i, "").trim();
                    // A plain string element counts as one use at time 0, so it sorts last under
                    // the recent order.
                    if (!legacy.isEmpty()) acc.add(new Entry(legacy, 1, 0L));
                }
            }
        } catch (Exception ignored) {
        }
        return acc;
    }

    /**
     * Alpha compares lowercased text in the default locale; recent puts the newest first; any
     * other mode sorts by count, highest first, and breaks ties by time, newest first.
     */
    private static void sortEntries(final List<Entry> acc, final String sort) {
        if (SORT_ALPHA.equals(sort)) {
            Collections.sort(acc, (a, b) -> a.q.toLowerCase(Locale.getDefault())
                    .compareTo(b.q.toLowerCase(Locale.getDefault())));
            return;
        }
        if (SORT_RECENT.equals(sort)) {
            Collections.sort(acc, (a, b) -> Long.compare(b.at, a.at));
            return;
        }
        Collections.sort(acc, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                int cc = Integer.compare(b.count, a.count);
                if (cc != 0) return cc;
                return Long.compare(b.at, a.at);
            }
        });
    }

    public static List<String> list(final Context ctx, final String scope) {
        return list(ctx, scope, getSort(ctx));
    }

    public static List<String> list(final Context ctx, final String scope, final String sort) {
        // An unknown sort argument falls back to the saved mode.
        final String effective = (SORT_FREQ.equals(sort)
                || SORT_RECENT.equals(sort)
                || SORT_ALPHA.equals(sort)) ? sort : getSort(ctx);
        final List<Entry> acc = loadEntries(ctx, scope);
        sortEntries(acc, effective);
        final ArrayList<String> out = new ArrayList<>();
        for (final Entry e : acc) {
            if (!TextUtils.isEmpty(e.q)) out.add(e.q);
        }
        return out;
    }

    public static void note(final Context ctx,
                            final String scope,
                            final String query) {
        // A null or blank query is ignored.
        final String q = query == null ? "" : query.trim();
        if (q.isEmpty()) return;
        final long now = System.currentTimeMillis();
        final ArrayList<Entry> acc = new ArrayList<>();
        Entry hit = null;
        for (final Entry e : loadEntries(ctx, scope)) {
            // A match drops the stored entry and keeps the new spelling; stored Ana with count 2
            // noted as ana becomes ana with count 3 and time now. If several entries match, all
            // are dropped and the count comes from the last one.
            if (q.equalsIgnoreCase(e.q)) {
                hit = new Entry(q, e.count + 1, now);
            } else {
                acc.add(e);
            }
        }
        if (hit == null) hit = new Entry(q, 1, now);
        acc.add(hit);
        // Sorting by time before trimming keeps the newest MAX entries; the new entry has the
        // latest time and comes first, and entries with time 0 are dropped first.
        sortEntries(acc, SORT_RECENT);
        List<Entry> trimmed = acc.size() > MAX ? new ArrayList<>(acc.subList(0, MAX)) : acc;
        final JSONArray arr = new JSONArray();
        for (final Entry e : trimmed) {
            try {
                final JSONObject jo = new JSONObject();
                jo.put("q", e.q);
                jo.put("c", e.count);
                jo.put("t", e.at);
                arr.put(jo);
            } catch (Exception ignored) {
                // On a failure the bare query is written, which loadEntries later reads as a plain
                // string element.
                arr.put(e.q);
            }
        }
        prefs(ctx).edit().putString(scope, arr.toString()).apply();
    }
}

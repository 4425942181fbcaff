/*
 * Keeps a local record of which reaction keys the user has tapped, how often and when, and orders
 * sticker and emoji lists from it for the picker and the rate menu. Two JSON objects are stored in
 * one SharedPreferences file: one maps each key to a tap count, the other maps it to its last tap
 * time in epoch milliseconds. note writes both objects, and every list and sort method reads them
 * back on each call. Separate sort modes are stored for the picker and for the rate menu. Date
 * ordering reads custom sticker creation times.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Локально запоминает, какие эмодзи пользователь выбирал и сколько раз (tap) —
 * для сортировки в ячейках и топа в пикере.
 */
public final class ReactionEmojiFreqPrefs {

    /**
     * Private preferences file that holds both JSON maps and both sort modes.
     */
    private static final String PREF = "lansarel_react_emoji_freq_v1";
    private static final String KEY_JSON = "freq_json";
    private static final String KEY_LAST = "last_json";
    private static final String KEY_SORT = "picker_sort";
    private static final String KEY_RATE_SORT = "rate_sort";

    /**
     * Accepted values for both stored sort modes. Any other value is read back as SORT_FREQ.
     */
    public static final String SORT_FREQ = "freq";
    public static final String SORT_RECENT = "recent";
    public static final String SORT_ALPHA = "alpha";
    public static final String SORT_DATE = "date";

    /**
     * Default list length used when a caller passes max of zero or less.
     */
    private static final int TOP_LIMIT = 16;

    /**
     * Returns the stored picker mode. Unknown or missing values become SORT_FREQ, so callers can
     * compare against the four constants only.
     */
    public static String getPickerSort(Context c) {
        String v = prefs(c).getString(KEY_SORT, SORT_FREQ);
        if (SORT_RECENT.equals(v) || SORT_ALPHA.equals(v) || SORT_DATE.equals(v)) return v;
        return SORT_FREQ;
    }

    /**
     * Normalises the mode before saving: null or unrecognised input is stored as SORT_FREQ, so
     * only the four constants are ever written.
     */
    public static void setPickerSort(Context c, String mode) {
        String m;
        if (SORT_RECENT.equals(mode)) {
            m = SORT_RECENT;
        } else if (SORT_ALPHA.equals(mode)) {
            m = SORT_ALPHA;
        } else if (SORT_DATE.equals(mode)) {
            m = SORT_DATE;
        } else {
            m = SORT_FREQ;
        }
        prefs(c).edit().putString(KEY_SORT, m).apply();
    }

    /**
     * Same normalising read as getPickerSort, but for the independent rate menu setting.
     */
    public static String getRateSort(Context c) {
        String v = prefs(c).getString(KEY_RATE_SORT, SORT_FREQ);
        if (SORT_RECENT.equals(v) || SORT_ALPHA.equals(v) || SORT_DATE.equals(v)) return v;
        return SORT_FREQ;
    }

    public static void setRateSort(Context c, String mode) {
        String m;
        if (SORT_RECENT.equals(mode)) {
            m = SORT_RECENT;
        } else if (SORT_ALPHA.equals(mode)) {
            m = SORT_ALPHA;
        } else if (SORT_DATE.equals(mode)) {
            m = SORT_DATE;
        } else {
            m = SORT_FREQ;
        }
        prefs(c).edit().putString(KEY_RATE_SORT, m).apply();
    }

    /**
     * Empty keys are rejected. A key with no matching custom sticker item is allowed, as is a
     * shared item. Any other item is allowed only when isMine reports it belongs to the user.
     */
    private static boolean allowedInRateMenu(Context c, String emoji) {
        if (TextUtils.isEmpty(emoji)) return false;
        ReactionCustomStickersPrefs.Item it = ReactionCustomStickersPrefs.findByReactionKey(c, emoji);
        if (it == null) return true;
        if (it.shared) return true;
        return it.isMine(c);
    }

    /**
     * Меню быстрого выбора: свои + публичные авторские стикеры, встроенные и недавние только с публичных паков.
     */
    public static List<String> rateMenuStickers(Context c, int max) {
        // Zero or negative max means a limit of 80 entries here, not TOP_LIMIT.
        int lim = max > 0 ? max : 80;
        ReactionCustomStickersPrefs.listMerged(c);
        // Insertion-ordered set, so a key found in several sources is kept once, at its first
        // position. The sort below then sets the final order.
        LinkedHashSet<String> pool = new LinkedHashSet<>();
        for (String s : ReactionCustomStickersPrefs.reactionKeys(c)) {
            if (!TextUtils.isEmpty(s) && allowedInRateMenu(c, s)) pool.add(s);
        }
        for (String em : ChatReactionPicker.allTextStickers()) {
            if (!TextUtils.isEmpty(em) && allowedInRateMenu(c, em)) pool.add(em);
        }
        // Keys seen in the count map or the time map are added too, which brings in previously
        // used keys that the two lists above did not supply. If reading the maps fails, the pool
        // built so far is still used.
        try {
            JSONObject jo = loadMap(c);
            JSONObject lo = loadLastMap(c);
            Iterator<String> it = jo.keys();
            while (it.hasNext()) {
                String em = it.next();
                if (!TextUtils.isEmpty(em) && allowedInRateMenu(c, em)) pool.add(em);
            }
            it = lo.keys();
            while (it.hasNext()) {
                String em = it.next();
                if (!TextUtils.isEmpty(em) && allowedInRateMenu(c, em)) pool.add(em);
            }
        } catch (Exception ignored) {
        }
        List<String> list = new ArrayList<>(pool);
        String sort = getRateSort(c);
        // Every mode falls back to alphaKey order for ties, so keys with equal counts, times or
        // dates keep a stable, readable order.
        if (SORT_ALPHA.equals(sort)) {
            Collections.sort(list, (a, b) -> alphaKey(a).compareToIgnoreCase(alphaKey(b)));
        } else if (SORT_DATE.equals(sort)) {
            // Newest creation time first. Keys without a custom item get 0 and go last.
            Collections.sort(
                    list,
                    (a, b) -> {
                        long da = createdAtForEmoji(c, a);
                        long db = createdAtForEmoji(c, b);
                        if (da != db) return Long.compare(db, da);
                        return alphaKey(a).compareToIgnoreCase(alphaKey(b));
                    });
        } else if (SORT_RECENT.equals(sort)) {
            // Most recent tap first. Keys never tapped read 0 and sort after all tapped ones.
            JSONObject lo = loadLastMap(c);
            Collections.sort(
                    list,
                    (a, b) -> {
                        long ta = lo.optLong(a, 0L);
                        long tb = lo.optLong(b, 0L);
                        if (ta != tb) return Long.compare(tb, ta);
                        return alphaKey(a).compareToIgnoreCase(alphaKey(b));
                    });
        } else {
            // Frequency mode, highest count first. For example, counts {"b":5, "a":3} plus an
            // untapped "c" give b, a, c.
            JSONObject jo = loadMap(c);
            Collections.sort(
                    list,
                    (a, b) -> {
                        int na = jo.optInt(a, 0);
                        int nb = jo.optInt(b, 0);
                        if (na != nb) return Integer.compare(nb, na);
                        return alphaKey(a).compareToIgnoreCase(alphaKey(b));
                    });
        }
        // Copies the sublist so the caller does not get a view backed by the full list.
        if (list.size() > lim) return new ArrayList<>(list.subList(0, lim));
        return list;
    }

    private ReactionEmojiFreqPrefs() {
    }

    /**
     * Records one tap. The key is trimmed, its count is raised by one and its time is set to now,
     * and both maps go out in a single apply. Blank keys are ignored, and any failure drops the
     * tap silently.
     */
    public static void note(Context c, String emojiKey) {
        if (TextUtils.isEmpty(emojiKey)) return;
        String k = emojiKey.trim();
        if (k.isEmpty()) return;
        try {
            JSONObject jo = loadMap(c);
            int n = jo.optInt(k, 0) + 1;
            jo.put(k, n);
            JSONObject lo = loadLastMap(c);
            lo.put(k, System.currentTimeMillis());
            prefs(c).edit().putString(KEY_JSON, jo.toString()).putString(KEY_LAST, lo.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * A null filter keeps both text stickers and plain emoji.
     */
    public static List<String> topFrequent(Context c, int max) {
        return topFrequentFiltered(c, max, null);
    }

    public static List<String> topFrequentPlain(Context c, int max) {
        return topFrequentFiltered(c, max, Boolean.FALSE);
    }

    public static List<String> topFrequentStickers(Context c, int max) {
        return topFrequentFiltered(c, max, Boolean.TRUE);
    }

    public static List<String> topRecentStickers(Context c, int max) {
        return topRecentFiltered(c, max, Boolean.TRUE);
    }

    public static List<String> topRecentPlain(Context c, int max) {
        return topRecentFiltered(c, max, Boolean.FALSE);
    }

    /**
     * Recent mode falls through to frequency order when nothing has been tapped yet. Alpha and
     * date modes list all text stickers whether or not they were used.
     */
    public static List<String> pickerStickers(Context c, int max) {
        String sort = getPickerSort(c);
        if (SORT_RECENT.equals(sort)) {
            List<String> r = topRecentStickers(c, max);
            if (!r.isEmpty()) return r;
        } else if (SORT_ALPHA.equals(sort)) {
            List<String> all = new ArrayList<>(ChatReactionPicker.allTextStickers());
            Collections.sort(all, (a, b) -> alphaKey(a).compareToIgnoreCase(alphaKey(b)));
            int lim = max > 0 ? max : TOP_LIMIT;
            if (all.size() > lim) return new ArrayList<>(all.subList(0, lim));
            return all;
        } else if (SORT_DATE.equals(sort)) {
            List<String> all = new ArrayList<>(ChatReactionPicker.allTextStickers());
            Collections.sort(
                    all,
                    (a, b) -> {
                        long da = createdAtForEmoji(c, a);
                        long db = createdAtForEmoji(c, b);
                        if (da != db) return Long.compare(db, da);
                        return alphaKey(a).compareToIgnoreCase(alphaKey(b));
                    });
            int lim = max > 0 ? max : TOP_LIMIT;
            if (all.size() > lim) return new ArrayList<>(all.subList(0, lim));
            return all;
        }
        return topFrequentStickers(c, max);
    }

    /**
     * Plain emoji have no full catalogue here, so alpha and date modes reorder the most frequent
     * plain emoji instead. At least 64 are fetched before reordering and trimming.
     */
    public static List<String> pickerPlain(Context c, int max) {
        String sort = getPickerSort(c);
        if (SORT_RECENT.equals(sort)) {
            List<String> r = topRecentPlain(c, max);
            if (!r.isEmpty()) return r;
        } else if (SORT_ALPHA.equals(sort) || SORT_DATE.equals(sort)) {
            // With max of zero or less this still fetches 64, and the trim below then applies
            // TOP_LIMIT.
            List<String> f = topFrequentPlain(c, Math.max(max, 64));
            if (f.isEmpty()) f = new ArrayList<>();
            if (SORT_DATE.equals(sort)) {
                Collections.sort(
                        f,
                        (a, b) -> {
                            long da = createdAtForEmoji(c, a);
                            long db = createdAtForEmoji(c, b);
                            if (da != db) return Long.compare(db, da);
                            return alphaKey(a).compareToIgnoreCase(alphaKey(b));
                        });
            } else {
                Collections.sort(f, (a, b) -> alphaKey(a).compareToIgnoreCase(alphaKey(b)));
            }
            int lim = max > 0 ? max : TOP_LIMIT;
            if (f.size() > lim) return new ArrayList<>(f.subList(0, lim));
            return f;
        }
        // Frequency mode, and recent mode when no recent plain emoji exist.
        return topFrequentPlain(c, max);
    }

    /**
     * Orders a caller-supplied set using the picker mode. Arrays of length 0 or 1 are returned as
     * the same instance. Longer arrays give a new array with null and empty entries dropped. A
     * null array throws.
     */
    public static String[] sortEmojiArray(Context c, String[] pick) {
        if (pick.length <= 1) return pick;
        String sort = getPickerSort(c);
        List<String> l = new ArrayList<>(pick.length);
        for (String x : pick) {
            if (x != null && !x.isEmpty()) l.add(x);
        }
        if (SORT_ALPHA.equals(sort)) {
            Collections.sort(l, (a, b) -> alphaKey(a).compareToIgnoreCase(alphaKey(b)));
        } else if (SORT_DATE.equals(sort)) {
            Collections.sort(
                    l,
                    (a, b) -> {
                        long da = createdAtForEmoji(c, a);
                        long db = createdAtForEmoji(c, b);
                        if (da != db) return Long.compare(db, da);
                        return alphaKey(a).compareToIgnoreCase(alphaKey(b));
                    });
        } else if (SORT_RECENT.equals(sort)) {
            JSONObject lo = loadLastMap(c);
            Collections.sort(
                    l,
                    (a, b) -> {
                        long ta = lo.optLong(a, 0L);
                        long tb = lo.optLong(b, 0L);
                        if (ta != tb) return Long.compare(tb, ta);
                        return alphaKey(a).compareToIgnoreCase(alphaKey(b));
                    });
        } else {
            JSONObject jo = loadMap(c);
            Collections.sort(
                    l,
                    (a, b) -> {
                        int na = jo.optInt(a, 0);
                        int nb = jo.optInt(b, 0);
                        if (na != nb) return Integer.compare(nb, na);
                        return alphaKey(a).compareToIgnoreCase(alphaKey(b));
                    });
        }
        return l.toArray(new String[0]);
    }

    /** Слова в строке инпута: подстрока в самом «слове» и совпадение по `alphaKey` стикера. */
    public static boolean matchesWordSearch(String em, String query) {
        if (TextUtils.isEmpty(query)) return true;
        String q = query.trim().toLowerCase(Locale.getDefault());
        if (q.isEmpty()) return true;
        String e = em != null ? em : "";
        if (e.toLowerCase(Locale.getDefault()).contains(q)) return true;
        return alphaKey(e).toLowerCase(Locale.getDefault()).contains(q);
    }

    /**
     * Creation time of the custom sticker for this key, or 0 when there is none, so such keys sort
     * as oldest.
     */
    private static long createdAtForEmoji(Context c, String em) {
        if (TextUtils.isEmpty(em)) return 0L;
        ReactionCustomStickersPrefs.Item it = ReactionCustomStickersPrefs.findByReactionKey(c, em);
        return it != null ? it.createdAtMs : 0L;
    }

    /**
     * For a text sticker with a space after its first character, the text after the first space is
     * moved to the front, so sorting goes by the words rather than the leading symbol. For
     * example, "😀 кот" becomes "кот 😀 кот", and the full string at the end breaks ties.
     */
    private static String alphaKey(String em) {
        if (em == null) return "";
        String t = em.trim();
        int sp = t.indexOf(' ');
        if (sp > 0 && isTextSticker(t)) {
            return t.substring(sp + 1).trim() + " " + t;
        }
        return t;
    }

    /**
     * True when any character falls in the Unicode Cyrillic block U+0400 to U+04FF. That test is
     * the only thing dividing text stickers from plain emoji.
     */
    public static boolean isTextSticker(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= '\u0400' && ch <= '\u04FF') return true;
        }
        return false;
    }

    /**
     * A null textOnly keeps all keys. TRUE keeps only text stickers and FALSE only plain emoji.
     * Keys with a count of zero or less are skipped.
     */
    private static List<String> topFrequentFiltered(Context c, int max, Boolean textOnly) {
        int lim = max > 0 ? max : TOP_LIMIT;
        List<Entry> pairs = new ArrayList<>();
        try {
            JSONObject jo = loadMap(c);
            Iterator<String> it = jo.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (TextUtils.isEmpty(k)) continue;
                if (textOnly != null && isTextSticker(k) != textOnly) continue;
                int n = jo.optInt(k, 0);
                if (n > 0) pairs.add(new Entry(k, n));
            }
        } catch (Exception ignored) {
        }
        Collections.sort(
                pairs,
                new Comparator<Entry>() {
                    @Override
                    public int compare(Entry a, Entry b) {
                        if (a.n != b.n) return Integer.compare(b.n, a.n);
                        // Ties use case-sensitive natural String order, unlike the alphaKey ties
                        // used by the public sort methods.
                        return a.em.compareTo(b.em);
                    }
                });
        List<String> out = new ArrayList<>();
        for (int i = 0; i < pairs.size() && out.size() < lim; i++) {
            out.add(pairs.get(i).em);
        }
        return out;
    }

    /**
     * Pairs a key with its tap count for sorting.
     */
    private static final class Entry {
        final String em;
        final int n;

        Entry(String em, int n) {
            this.em = em;
            this.n = n;
        }
    }

    /**
     * Pairs a key with its last tap time in milliseconds for sorting.
     */
    private static final class LastEntry {
        final String em;
        final long t;

        LastEntry(String em, long t) {
            this.em = em;
            this.t = t;
        }
    }

    /**
     * Same filtering as topFrequentFiltered, but over the time map. Keys with no positive
     * timestamp are left out, and the newest come first.
     */
    private static List<String> topRecentFiltered(Context c, int max, Boolean textOnly) {
        int lim = max > 0 ? max : TOP_LIMIT;
        List<LastEntry> easy = new ArrayList<>();
        try {
            JSONObject lo = loadLastMap(c);
            Iterator<String> it = lo.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (TextUtils.isEmpty(k)) continue;
                if (textOnly != null && isTextSticker(k) != textOnly) continue;
                long t = lo.optLong(k, 0L);
                if (t > 0L) easy.add(new LastEntry(k, t));
            }
        } catch (Exception ignored) {
        }
        Collections.sort(
                easy,
                (a, b) -> {
                    if (a.t != b.t) return Long.compare(b.t, a.t);
                    return a.em.compareTo(b.em);
                });
        List<String> out = new ArrayList<>();
        for (int i = 0; i < easy.size() && out.size() < lim; i++) {
            out.add(easy.get(i).em);
        }
        return out;
    }

    private static JSONObject loadMap(Context c) {
        String raw = prefs(c).getString(KEY_JSON, "{}");
        return parseJsonObject(raw);
    }

    private static JSONObject loadLastMap(Context c) {
        return parseJsonObject(prefs(c).getString(KEY_LAST, "{}"));
    }

    /**
     * Empty or unparsable stored text yields a new empty object, so callers never receive null and
     * corrupt data reads as no history.
     */
    private static JSONObject parseJsonObject(String raw) {
        if (TextUtils.isEmpty(raw)) return new JSONObject();
        try {
            return new JSONObject(raw);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Opens the private file through the application context, so any Context passed in reaches the
     * same store.
     */
    private static android.content.SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}

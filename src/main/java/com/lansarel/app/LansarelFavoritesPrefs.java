/*
 * Keeps the favorite phone numbers in SharedPreferences as one JSON array string, normalized and
 * without duplicates, in the order they were first added. Reads parse that string back and
 * normalize each entry again. Local writes rebuild the whole array. The methods that also push to
 * the server go through LansarelFavoritesSync, which takes its lock and counts the edit. toggle
 * does a read, a flip and a write back. commaJoined and parseCommaPhones convert the set to and
 * from comma-separated text.
 */
package com.lansarel.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;

/** Local favorite phone set, stored as a JSON array of phones normalized by {@link LansarelApi#normalizePhone}. */
public final class LansarelFavoritesPrefs {
    /**
     * The file name and key locate the stored favorites; changing either makes existing favorites
     * unreadable.
     */
    private static final String PREF = "lansarel_favorites_v1";
    private static final String K_JSON = "phones_json";

    private LansarelFavoritesPrefs() {
    }

    @NonNull
    public static Set<String> getNormalizedSet(@NonNull Context ctx) {
        JSONArray arr = readArray(ctx);
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (int i = 0; i < arr.length(); i++) {
            String s = arr.optString(i, "").trim();
            // Entries are normalized again on read, so lookups in isFavorite compare like with
            // like.
            if (!s.isEmpty()) out.add(LansarelApi.normalizePhone(s));
        }
        return out;
    }

    public static boolean isFavorite(@NonNull Context ctx, @Nullable String phone) {
        String n = LansarelApi.normalizePhone(phone);
        // A phone that normalizes to null or empty is never a favorite.
        if (n == null || n.isEmpty()) return false;
        return getNormalizedSet(ctx).contains(n);
    }

    /** Replace local store and push to server when logged in. */
    public static void replaceAllNormalized(@NonNull Context ctx, @Nullable Collection<String> phones) {
        // Through the sync class, so that a pull running meanwhile keeps this edit.
        LansarelFavoritesSync.replaceAndPush(ctx, phones);
    }

    /** Local cache only (no network) — used after pull from server. */
    public static void replaceAllNormalizedLocalOnly(@NonNull Context ctx, @Nullable Collection<String> phones) {
        // A null collection writes an empty array, which clears all favorites.
        JSONArray arr = new JSONArray();
        if (phones != null) {
            LinkedHashSet<String> uniq = new LinkedHashSet<>();
            for (String p : phones) {
                if (p == null || p.trim().isEmpty()) continue;
                String n = LansarelApi.normalizePhone(p.trim());
                if (n == null || n.isEmpty()) continue;
                // Only the first input that normalizes to a given value is kept; later ones that
                // normalize to the same string are dropped, so the order of first appearance is
                // preserved.
                if (uniq.add(n)) arr.put(n);
            }
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(K_JSON, arr.toString()).apply();
    }

    /**
     * Writes locally only. Use LansarelFavoritesSync.toggleAndPush to also upload.
     */
    public static void toggle(@NonNull Context ctx, @Nullable String phone) {
        String n = LansarelApi.normalizePhone(phone);
        if (n == null || n.isEmpty()) return;
        // The set is copied so it can be changed. toggleAndPush calls this method under the sync
        // lock, so a pull cannot replace the set between this read and the write below.
        LinkedHashSet<String> cur = new LinkedHashSet<>(getNormalizedSet(ctx));
        if (cur.contains(n)) cur.remove(n);
        else cur.add(n);
        replaceAllNormalizedLocalOnly(ctx, cur);
    }

    /** Comma-separated list of the normalized favorite phones. */
    @NonNull
    static String commaJoined(@NonNull Context ctx) {
        Set<String> s = getNormalizedSet(ctx);
        // An empty set gives ""; a set {a, b} gives "a,b".
        if (s.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String k : s) {
            if (sb.length() > 0) sb.append(',');
            sb.append(k);
        }
        return sb.toString();
    }

    @NonNull
    static Set<String> parseCommaPhones(@Nullable String csv) {
        // Null or blank text gives an immutable empty set; " 1, ,2 " gives the normalized forms of
        // "1" and "2".
        if (csv == null || csv.trim().isEmpty()) return Collections.emptySet();
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String part : csv.split(",")) {
            String p = part.trim();
            if (!p.isEmpty()) out.add(LansarelApi.normalizePhone(p));
        }
        return out;
    }

    @NonNull
    private static JSONArray readArray(@NonNull Context ctx) {
        String raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(K_JSON, "");
        if (raw == null || raw.trim().isEmpty()) return new JSONArray();
        try {
            return new JSONArray(raw.trim());
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}

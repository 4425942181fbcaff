/*
 * Keeps, in private SharedPreferences, the phone numbers invited to each game room. Every room has
 * a combined set under its base key, plus "|P" and "|O" sets for player and observer invites. The
 * record methods add to these sets, the isInvitedAs methods search one role set, and
 * getInvitedPhones merges all three. Phones are normalized through LansarelApi.normalizePhone when
 * possible and otherwise kept as trimmed text.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Local memory of contacts invited to a given game room (same game + room code).
 *
 * <p><b>Играчи и наблюдатели (шах):</b> {@link #recordInvitedPlayer} / {@link #recordInvitedObserver}
 * добавят телефона към отделните си списъци и към <em>основния</em> списък.
 */
public final class GameRoomParticipantsStore {

    private static final String PREF = "lansarel_game_room_invites_v1";

    private GameRoomParticipantsStore() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Builds the base key "game|CODE" from a trimmed, uppercased code; for example, "chess" and "
     * ab12 " give "chess|AB12". A null game becomes an empty prefix.
     */
    private static String storeKey(String game, String roomCode) {
        return (game != null ? game : "") + "|" + (roomCode != null ? roomCode.trim().toUpperCase() : "");
    }

    /** Call after sending an invite. */
    public static void recordInvited(Context ctx, String game, String roomCode, String phone) {
        // A null context, empty room code or empty phone stores nothing.
        if (ctx == null || TextUtils.isEmpty(roomCode) || TextUtils.isEmpty(phone)) {
            return;
        }
        String p = LansarelApi.normalizePhone(phone.trim());
        if (p == null) {
            p = phone.trim();
        }
        // A plain invite goes only into the combined set, so isInvitedAsPlayer and
        // isInvitedAsObserver stay false for it.
        addToSet(ctx, storeKey(game, roomCode), p);
    }

    /** Покана като играч — също в общия списък. */
    public static void recordInvitedPlayer(Context ctx, String game, String roomCode, String phone) {
        if (ctx == null || TextUtils.isEmpty(roomCode) || TextUtils.isEmpty(phone)) {
            return;
        }
        String p = LansarelApi.normalizePhone(phone.trim());
        if (p == null) {
            p = phone.trim();
        }
        String base = storeKey(game, roomCode);
        addToSet(ctx, base + "|P", p);
        addToSet(ctx, base, p);
    }

    /** Покана само за наблюдение — също в общия списък. */
    public static void recordInvitedObserver(Context ctx, String game, String roomCode, String phone) {
        if (ctx == null || TextUtils.isEmpty(roomCode) || TextUtils.isEmpty(phone)) {
            return;
        }
        String p = LansarelApi.normalizePhone(phone.trim());
        if (p == null) {
            p = phone.trim();
        }
        String base = storeKey(game, roomCode);
        addToSet(ctx, base + "|O", p);
        addToSet(ctx, base, p);
    }

    /**
     * Copies the stored set into a new HashSet before adding, because the set returned by
     * getStringSet must not be modified in place. A phone that is already present leaves the set
     * unchanged. apply writes to storage asynchronously.
     */
    private static void addToSet(Context ctx, String key, String p) {
        SharedPreferences pr = prefs(ctx);
        Set<String> old = pr.getStringSet(key, null);
        Set<String> n = new HashSet<>();
        if (old != null) {
            n.addAll(old);
        }
        n.add(p);
        pr.edit().putStringSet(key, n).apply();
    }

    public static boolean isInvitedAsPlayer(Context ctx, String game, String roomCode, String phone) {
        if (ctx == null || TextUtils.isEmpty(phone)) {
            return false;
        }
        String p = LansarelApi.normalizePhone(phone.trim());
        if (p == null) {
            p = phone.trim();
        }
        Set<String> s = prefs(ctx).getStringSet(storeKey(game, roomCode) + "|P", null);
        if (s == null) {
            return false;
        }
        // Scans with phonesEqual, so a stored number in another format still matches the
        // normalized query.
        for (String x : s) {
            if (phonesEqual(x, p)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInvitedAsObserver(Context ctx, String game, String roomCode, String phone) {
        if (ctx == null || TextUtils.isEmpty(phone)) {
            return false;
        }
        String p = LansarelApi.normalizePhone(phone.trim());
        if (p == null) {
            p = phone.trim();
        }
        Set<String> s = prefs(ctx).getStringSet(storeKey(game, roomCode) + "|O", null);
        if (s == null) {
            return false;
        }
        for (String x : s) {
            if (phonesEqual(x, p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two nulls do not count as equal. After an exact match fails, both sides are normalized, and
     * a number that cannot be normalized matches nothing but its exact text.
     */
    private static boolean phonesEqual(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        String na = LansarelApi.normalizePhone(a);
        String nb = LansarelApi.normalizePhone(b);
        return na != null && na.equals(nb);
    }

    /** Основен списък + |P| + |O| обединени (без дубликати). */
    public static List<String> getInvitedPhones(Context ctx, String game, String roomCode) {
        // An empty room code returns an empty list without reading storage.
        ArrayList<String> out = new ArrayList<>();
        if (ctx == null || TextUtils.isEmpty(roomCode)) {
            return out;
        }
        String k0 = storeKey(game, roomCode);
        HashSet<String> seen = new HashSet<>();
        // The combined set is read first, then "|P", then "|O". The order within each set follows
        // HashSet iteration. Duplicates are dropped only on exact text, so the same number in two
        // formats appears twice.
        mergeSet(ctx, k0, seen, out);
        mergeSet(ctx, k0 + "|P", seen, out);
        mergeSet(ctx, k0 + "|O", seen, out);
        return out;
    }

    private static void mergeSet(Context ctx, String key, HashSet<String> seen, List<String> out) {
        Set<String> s = prefs(ctx).getStringSet(key, null);
        if (s == null) {
            return;
        }
        for (String x : s) {
            // Null or empty stored entries are skipped.
            if (x == null || x.isEmpty()) {
                continue;
            }
            if (seen.add(x)) {
                out.add(x);
            }
        }
    }
}

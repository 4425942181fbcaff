package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

/**
 * Persistent per-conversation in-chat mute, kept in shared preferences, plus
 * the key of the chat that is currently open. A chat counts as silenced only
 * while it is both open and muted.
 */
public final class ChatInChatMute {

    private static final String PREFS = "chat_in_chat_mute";

    /** Key of the currently open chat, or null. */
    private static volatile String openKey;

    private ChatInChatMute() {}

    /** 1:1 key — {@code "dm:<normalized-phone>"}, falling back to the trimmed input; null when blank. */
    @Nullable
    public static String dmKey(@Nullable String peerPhone) {
        String normalized = LansarelApi.normalizePhone(peerPhone);
        // If normalization yields null, the trimmed raw input is used, so a non-phone identifier
        // still gets a key.
        if (normalized == null && peerPhone != null) {
            normalized = peerPhone.trim();
        }
        return TextUtils.isEmpty(normalized) ? null : "dm:" + normalized;
    }

    /** Group key — {@code "g:<id>"}; null for an empty id. */
    @Nullable
    public static String groupKey(@Nullable String jmapId) {
        return TextUtils.isEmpty(jmapId) ? null : "g:" + jmapId.trim();
    }

    private static SharedPreferences prefs(Context c) {
        // The application context is used so that any Context gives the same prefs file.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isMuted(Context c, @Nullable String key) {
        return key != null && prefs(c).getBoolean(key, false);
    }

    /** Returns the new muted state. No-op (returns false) for a null key. */
    public static boolean toggle(Context c, @Nullable String key) {
        if (key == null) return false;
        boolean next = !isMuted(c, key);
        if (next) {
            prefs(c).edit().putBoolean(key, true).apply();
        } else {
            // Unmuting removes the entry instead of storing false, because a missing key already
            // reads as not muted.
            prefs(c).edit().remove(key).apply();
        }
        return next;
    }

    /** Marks the chat with this key as the open one. */
    public static void setOpen(@Nullable String key) {
        openKey = key;
    }

    /** Clears the open chat, but only if it is still this key. */
    public static void clearOpen(@Nullable String key) {
        // The compare keeps an older chat closing late from clearing a newer one. If A opens and
        // then B opens, clearOpen(A) leaves B open.
        if (key != null && key.equals(openKey)) openKey = null;
    }

    /** True only when {@code key} is the open chat AND muted. */
    public static boolean isSilencedNow(Context c, @Nullable String key) {
        // A chat that is muted but not open is not silenced, and neither is an open chat that is
        // not muted.
        return key != null && key.equals(openKey) && isMuted(c, key);
    }
}

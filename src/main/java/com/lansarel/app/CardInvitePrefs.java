/*
 * Stores, in one private SharedPreferences file, a single pending card invite (the owner's phone
 * and a write flag) and a per-phone flag recording that a greeting was sent. A null context or an
 * empty phone makes writes do nothing and reads return null or false.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Хранит последнее пришедшее приглашение {@code lansarel://card/?p=…&w=1}
 * ({@code p} — телефон владельца визитки) и отметки об уже отправленных приветствиях.
 */
final class CardInvitePrefs {

    private CardInvitePrefs() {
    }

    private static final String PREF = "lansarel_card_invite";
    private static final String K_PEER = "pending_peer";
    private static final String K_WRITE = "pending_write";
    private static final String K_GREETED = "greeted_";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    static void savePending(Context c, String peerPhone, boolean write) {
        if (c == null || TextUtils.isEmpty(peerPhone)) {
            return;
        }
        // Both keys are written in one edit, so the peer and its write flag stay paired; apply()
        // writes asynchronously.
        prefs(c).edit()
                .putString(K_PEER, peerPhone)
                .putBoolean(K_WRITE, write)
                .apply();
    }

    static String peekPeer(Context c) {
        return c != null ? prefs(c).getString(K_PEER, null) : null;
    }

    static boolean peekWrite(Context c) {
        return c != null && prefs(c).getBoolean(K_WRITE, false);
    }

    static void clearPending(Context c) {
        if (c == null) {
            return;
        }
        prefs(c).edit().remove(K_PEER).remove(K_WRITE).apply();
    }

    static boolean alreadyGreeted(Context c, String peerPhone) {
        return c != null && !TextUtils.isEmpty(peerPhone) && prefs(c).getBoolean(K_GREETED + peerPhone, false);
    }

    static void markGreeted(Context c, String peerPhone) {
        if (c == null || TextUtils.isEmpty(peerPhone)) {
            return;
        }
        // The flag key is "greeted_" plus the normalized phone, so each card owner is greeted at
        // most once per install, and nothing here clears it.
        prefs(c).edit().putBoolean(K_GREETED + peerPhone, true).apply();
    }
}

/*
 * Turns a card-invite deep link into a pending invite, then opens a chat with the card owner's
 * phone number. The phone comes from the p query parameter, or from phone if p is empty. It is
 * normalized, with a digits-only retry, and saved through CardInvitePrefs together with the write
 * flag. tryOpen then consumes the invite. Without a session it opens the account screen and leaves
 * the invite stored, so a later tryOpen can finish. With a session it clears the invite,
 * optionally sends a one-time greeting on a background thread, and then starts ChatActivity.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Ссылки {@code lansarel://card/?p=…}: сохраняем приглашение и открываем чат с владельцем визитки,
 * при {@code w=1} / {@code w=write} предварительно отправляя приветствие.
 */
final class CardInvite {

    private CardInvite() {
    }

    /** Приветствие, отправляемое владельцу визитки при {@code w=1}. */
    static final String GREETING = "Добрый день, готов обсудить варианты сотрудничества!";

    /**
     * Если intent содержит lansarel://card/ — сохраняем приглашение и пытаемся сразу открыть чат.
     */
    static void ingest(@Nullable Activity activity, @Nullable Intent intent) {
        if (activity == null || intent == null) {
            return;
        }
        Uri u = intent.getData();
        if (u == null || !"lansarel".equalsIgnoreCase(u.getScheme())) {
            return;
        }
        if (!"card".equalsIgnoreCase(u.getHost())) {
            return;
        }
        // If normalizePhone rejects the raw value, a second try keeps only the digits with a
        // leading plus: "7 (900) 123" is retried as "+7900123".
        String p = u.getQueryParameter("p");
        if (TextUtils.isEmpty(p)) {
            p = u.getQueryParameter("phone");
        }
        String peer = LansarelApi.normalizePhone(p);
        if (peer == null && !TextUtils.isEmpty(p)) {
            peer = LansarelApi.normalizePhone("+" + p.replaceAll("\\D", ""));
        }
        if (TextUtils.isEmpty(peer)) {
            return;
        }
        // The write flag is on only for w=1 or w=write (case-insensitive); any other value just
        // opens the chat.
        boolean write = "1".equals(u.getQueryParameter("w"))
                || "write".equalsIgnoreCase(u.getQueryParameter("w"));
        // A new invite replaces any earlier pending one, because the prefs hold a single slot.
        CardInvitePrefs.savePending(activity, peer, write);
        tryOpen(activity);
    }

    /**
     * Открывает сохранённое приглашение, если есть токен; без токена — экран аккаунта.
     * Ошибка отправки приветствия игнорируется.
     */
    static void tryOpen(@Nullable Activity activity) {
        if (activity == null || !LansarelUi.isActivitySafe(activity)) {
            return;
        }
        String peer = CardInvitePrefs.peekPeer(activity);
        if (TextUtils.isEmpty(peer)) {
            return;
        }
        String tok = SessionPrefs.getToken(activity);
        // The invite stays saved here, so a later tryOpen called after login can still open the
        // chat; the account screen is not started again if it is already the current activity.
        if (TextUtils.isEmpty(tok)) {
            if (!(activity instanceof AccountActivity)) {
                activity.startActivity(new Intent(activity, AccountActivity.class));
            }
            return;
        }
        boolean write = CardInvitePrefs.peekWrite(activity);
        // Clearing before the own-number check and before the send means a given invite is acted
        // on once, even if its owner is the user or the greeting fails.
        CardInvitePrefs.clearPending(activity);
        String myPhone = LansarelApi.normalizePhone(SessionPrefs.getPhone(activity));
        if (myPhone != null && myPhone.equals(peer)) {
            return;
        }
        // The greeted mark is set only after sendMessage returns without throwing, so after a
        // failure a later invite from the same card tries again. The chat opens in either case,
        // once back on the UI thread and only if the activity is still usable.
        if (write && !CardInvitePrefs.alreadyGreeted(activity, peer)) {
            new Thread(() -> {
                try {
                    LansarelApi.sendMessage(activity, tok, peer, "text", GREETING, null, null);
                    CardInvitePrefs.markGreeted(activity, peer);
                } catch (Exception ignored) {
                }
                activity.runOnUiThread(() -> {
                    if (!LansarelUi.isActivitySafe(activity)) {
                        return;
                    }
                    openChat(activity, peer);
                });
            }).start();
            return;
        }
        openChat(activity, peer);
    }

    private static void openChat(@NonNull Activity activity, @NonNull String peer) {
        Intent ci = new Intent(activity, ChatActivity.class);
        ci.putExtra("extra_phone", peer);
        ci.putExtra("extra_title", peer);
        ci.putExtra("extra_unread", 0);
        ci.putExtra("extra_peer_avatar", "");
        // REORDER_TO_FRONT brings an existing ChatActivity instance forward instead of stacking a
        // second one.
        ci.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(ci);
    }
}

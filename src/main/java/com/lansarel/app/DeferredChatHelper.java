/*
 * Shows scheduled "send" reminders as chat messages and lets the user create, reschedule or cancel
 * them from a chat screen. Creating and rescheduling go through pickDateTime, which opens a date
 * dialog and then a time dialog and passes the chosen epoch millis to a callback; that callback
 * fills a LansarelReminderStore.Item, upserts it and schedules it. mergePending reads the store
 * back and appends synthetic ChatMessages with id "defer_<reminder id>" and the meta keys
 * deferredSend, remindId and sendAtMs. isDeferred, remindIdOf and sendAtMsOf read those same
 * markers, so they must stay in step with what mergePending writes. cancelPending and
 * changeSendTime find their reminder through remindIdOf.
 */
package com.lansarel.app;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Deferred outbound chat: reminders of kind {@code send}, shown inline in the chat thread.
 */
public final class DeferredChatHelper {

    private DeferredChatHelper() {
    }

    /**
     * Either marker is enough, so a message with a "defer_" id counts as deferred even when its
     * meta is null.
     */
    public static boolean isDeferred(ChatMessage m) {
        if (m == null) return false;
        if (m.id != null && m.id.startsWith("defer_")) return true;
        return m.meta != null && m.meta.optBoolean("deferredSend", false);
    }

    /**
     * A positive meta remindId wins; otherwise the text after the six-character "defer_" prefix is
     * parsed, so "defer_42" gives 42. The result is 0 when neither source works, and callers treat
     * 0 as "no reminder".
     */
    public static int remindIdOf(ChatMessage m) {
        if (m == null) return 0;
        if (m.meta != null) {
            int id = m.meta.optInt("remindId", 0);
            if (id > 0) return id;
        }
        if (m.id != null && m.id.startsWith("defer_")) {
            try {
                // An id such as "defer_abc" fails to parse and falls through to 0.
                return Integer.parseInt(m.id.substring(6));
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * Falls back to the message timestamp when meta has no positive sendAtMs; mergePending sets ts
     * and sendAtMs to the same nextAtMs, so both paths agree for its messages.
     */
    public static long sendAtMsOf(ChatMessage m) {
        if (m == null) return 0L;
        if (m.meta != null) {
            long v = m.meta.optLong("sendAtMs", 0L);
            if (v > 0L) return v;
        }
        return m.ts;
    }

    /**
     * Times in the past clamp to zero seconds. The label is worked out against the current clock,
     * so it only stays current if it is recomputed.
     */
    public static String remainLabel(Context ctx, long fireAtMs) {
        long deltaSec = Math.max(0L, (fireAtMs - System.currentTimeMillis()) / 1000L);
        long d = deltaSec / 86400L;
        long h = (deltaSec % 86400L) / 3600L;
        // Taking the remainder by 3600 before dividing keeps minutes within 0–59. For 90061 s this
        // gives d=1, h=1, m=1, s=1 and the day/hour/minute format; for 125 s it gives m=2, s=5 and
        // the minute/second format.
        long m = (deltaSec % 3600L) / 60L;
        long s = deltaSec % 60L;
        if (d > 0) {
            return ctx.getString(R.string.chat_defer_remain_dh, d, h, m);
        }
        if (h > 0) {
            return ctx.getString(R.string.chat_defer_remain_hm, h, m);
        }
        if (m > 0) {
            return ctx.getString(R.string.chat_defer_remain_ms, m, s);
        }
        return ctx.getString(R.string.chat_defer_remain_s, s);
    }

    /**
     * Joins the locale's medium date and time formats with the live countdown from remainLabel.
     */
    public static String badgeLabel(Context ctx, long fireAtMs) {
        DateFormat df = android.text.format.DateFormat.getMediumDateFormat(ctx);
        DateFormat tf = android.text.format.DateFormat.getTimeFormat(ctx);
        Date d = new Date(fireAtMs);
        String stamp = df.format(d) + " " + tf.format(d);
        return ctx.getString(R.string.chat_defer_badge, stamp, remainLabel(ctx, fireAtMs));
    }

    /** Merge future pending deferred sends into the visible thread. */
    public static List<ChatMessage> mergePending(Context ctx, String peerDisplay, String groupId, List<ChatMessage> server) {
        // Copies the server list so the caller's list is left unchanged. Without a stored own
        // phone the copy is returned with nothing merged, because that phone is the sender of
        // every synthetic message.
        List<ChatMessage> out = new ArrayList<>();
        if (server != null) out.addAll(server);
        String myDigits = SessionPrefs.getPhone(ctx);
        final String myNorm = LansarelApi.normalizePhone(myDigits == null ? "" : myDigits);
        if (TextUtils.isEmpty(myNorm)) return out;

        final String wantPeer = LansarelApi.normalizePhone(peerDisplay != null ? peerDisplay : "");
        long nowMs = System.currentTimeMillis();
        List<LansarelReminderStore.Item> all = LansarelReminderStore.loadAll(ctx);
        // Keeps only reminders of kind "send" that are enabled, not awaiting acknowledgement and
        // still due in the future.
        for (LansarelReminderStore.Item it : all) {
            if (it == null) continue;
            if (!"send".equals(it.kind)) continue;
            if (it.awaitingAck) continue;
            if (!it.enabled) continue;
            if (it.nextAtMs <= nowMs) continue;
            // Called before the recipient fields below are read.
            it.syncPrimaryRecipients();
            boolean match = false;
            // A group chat matches on the list of group ids or on the single groupId. A one-on-one
            // chat compares normalized phones and uses the raw value when normalizing returns
            // null. When both groupId and the peer are empty, nothing matches.
            if (!TextUtils.isEmpty(groupId)) {
                if (it.groupIds.contains(groupId) || groupId.equals(it.groupId)) match = true;
            } else if (!TextUtils.isEmpty(wantPeer)) {
                for (String p : it.peers) {
                    String np = LansarelApi.normalizePhone(p);
                    if (wantPeer.equals(np != null ? np : p)) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    String np = LansarelApi.normalizePhone(it.peer);
                    match = wantPeer.equals(np != null ? np : it.peer);
                }
            }
            if (!match) continue;

            // The synthetic id is also the duplicate key. A reminder is skipped if the server list
            // or an earlier reminder already added this id.
            String gid = "defer_" + it.id;
            boolean dup = false;
            for (ChatMessage msg : out) {
                if (msg != null && gid.equals(msg.id)) {
                    dup = true;
                    break;
                }
            }
            if (dup) continue;

            JSONObject meta = new JSONObject();
            try {
                meta.put("deferredSend", true);
                meta.put("remindId", it.id);
                meta.put("sendAtMs", it.nextAtMs);
            } catch (Exception ignored) {
            }
            // The recipient is "__group__" in group chats and the peer otherwise. The timestamp is
            // the fire time, and the text prefers sendText, then body, then an empty string.
            ChatMessage g = new ChatMessage(
                    gid,
                    myNorm,
                    !TextUtils.isEmpty(groupId) ? "__group__" : wantPeer,
                    it.nextAtMs,
                    "text",
                    !TextUtils.isEmpty(it.sendText) ? it.sendText : (it.body != null ? it.body : ""),
                    !TextUtils.isEmpty(it.chatMediaUrl) ? it.chatMediaUrl : null,
                    null,
                    0L,
                    false,
                    false,
                    meta
            );
            out.add(g);
        }
        return out;
    }

    /**
     * Gets the picked moment as epoch milliseconds.
     */
    public interface AtPicked {
        void onPicked(long fireAtMs);
    }

    /**
     * Empty text is rejected before any dialog opens. The picker starts one hour ahead.
     */
    public static void scheduleFromComposer(
            AppCompatActivity act,
            String bodyText,
            String oneOnOnePhone,
            String groupId,
            Runnable after
    ) {
        if (TextUtils.isEmpty(bodyText)) {
            Toast.makeText(act, R.string.chat_defer_need_text, Toast.LENGTH_SHORT).show();
            return;
        }
        long seed = System.currentTimeMillis() + 3600000L;
        pickDateTime(act, seed, fireAtMs -> {
            // The picked time must be more than 5 s ahead at the moment of picking. Seconds are
            // zeroed, so picking the current minute is usually rejected.
            if (fireAtMs <= System.currentTimeMillis() + 5000L) {
                Toast.makeText(act, R.string.chat_defer_need_future, Toast.LENGTH_SHORT).show();
                return;
            }
            LansarelReminderStore.Item it = new LansarelReminderStore.Item();
            // seriesAtMs starts equal to nextAtMs. The nag settings are 0 repeats at 300000 ms (5
            // minutes).
            it.id = LansarelReminderStore.nextId(act);
            it.createdAtMs = System.currentTimeMillis();
            it.kind = "send";
            it.title = act.getString(R.string.remind_send_later);
            it.body = bodyText;
            it.sendText = bodyText;
            it.enabled = true;
            it.awaitingAck = false;
            it.nextAtMs = fireAtMs;
            it.seriesAtMs = fireAtMs;
            it.nagTimes = 0;
            it.nagEveryMs = 300_000L;

            List<String> peers = new ArrayList<>();
            List<String> gids = new ArrayList<>();
            // A group id takes precedence over the phone. The phone is normalized, or trimmed when
            // normalizing returns null.
            if (!TextUtils.isEmpty(groupId)) {
                gids.add(groupId);
            } else if (!TextUtils.isEmpty(oneOnOnePhone)) {
                String np = LansarelApi.normalizePhone(oneOnOnePhone);
                peers.add(np != null ? np : oneOnOnePhone.trim());
            }
            it.setRecipients(peers, gids);

            // Stored before it is scheduled, so the new item is in the store when the scheduler is
            // given it.
            LansarelReminderStore.upsert(act, it);
            LansarelReminderScheduler.schedule(act, it);
            Toast.makeText(act, R.string.chat_defer_scheduled, Toast.LENGTH_SHORT).show();
            if (after != null) after.run();
        });
    }

    /**
     * Returns false and touches nothing when the message carries no reminder id; otherwise it
     * cancels the schedule before deleting from the store.
     */
    public static boolean cancelPending(Context ctx, ChatMessage m) {
        int id = remindIdOf(m);
        if (id <= 0) return false;
        LansarelReminderScheduler.cancel(ctx, id);
        LansarelReminderStore.delete(ctx, id);
        return true;
    }

    /**
     * Does a linear search of every stored reminder for the id, and shows a toast and stops when
     * none is found.
     */
    public static void changeSendTime(AppCompatActivity act, ChatMessage m, Runnable after) {
        int id = remindIdOf(m);
        if (id <= 0) return;
        LansarelReminderStore.Item found = null;
        for (LansarelReminderStore.Item x : LansarelReminderStore.loadAll(act)) {
            if (x != null && x.id == id) {
                found = x;
                break;
            }
        }
        final LansarelReminderStore.Item it = found;
        if (it == null) {
            Toast.makeText(act, R.string.chat_defer_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        // The picker starts at the current send time, or one hour ahead if none is set.
        long seed = it.nextAtMs > 0L ? it.nextAtMs : (System.currentTimeMillis() + 3600000L);
        pickDateTime(act, seed, fireAtMs -> {
            if (fireAtMs <= System.currentTimeMillis() + 5000L) {
                Toast.makeText(act, R.string.chat_defer_need_future, Toast.LENGTH_SHORT).show();
                return;
            }
            // Re-enables the reminder and clears awaitingAck, so mergePending shows it as pending
            // again.
            it.nextAtMs = fireAtMs;
            it.seriesAtMs = fireAtMs;
            it.awaitingAck = false;
            it.enabled = true;
            LansarelReminderStore.upsert(act, it);
            LansarelReminderScheduler.schedule(act, it);
            Toast.makeText(act, R.string.chat_defer_time_updated, Toast.LENGTH_SHORT).show();
            if (after != null) after.run();
        });
    }

    /**
     * A non-positive initialMs keeps the current time. Both dialog callbacks share the one
     * Calendar: the date is set first, then the time dialog opens at that Calendar's hour and
     * minute. If either dialog is dismissed without a choice, picked is never called.
     */
    public static void pickDateTime(AppCompatActivity act, long initialMs, AtPicked picked) {
        final Calendar chosen = Calendar.getInstance();
        if (initialMs > 0L) {
            chosen.setTimeInMillis(initialMs);
        }
        DatePickerDialog dpd = new DatePickerDialog(
                act,
                (view1, year, month, day) -> {
                    chosen.set(Calendar.YEAR, year);
                    // Calendar and DatePickerDialog both count months from 0, so the value passes
                    // through unchanged.
                    chosen.set(Calendar.MONTH, month);
                    chosen.set(Calendar.DAY_OF_MONTH, day);
                    TimePickerDialog tpd = new TimePickerDialog(
                            act,
                            (view2, hour, minute) -> {
                                chosen.set(Calendar.HOUR_OF_DAY, hour);
                                chosen.set(Calendar.MINUTE, minute);
                                // Seconds and milliseconds are zeroed, so the result always falls
                                // on a whole minute.
                                chosen.set(Calendar.SECOND, 0);
                                chosen.set(Calendar.MILLISECOND, 0);
                                picked.onPicked(chosen.getTimeInMillis());
                            },
                            chosen.get(Calendar.HOUR_OF_DAY),
                            chosen.get(Calendar.MINUTE),
                            android.text.format.DateFormat.is24HourFormat(act)
                    );
                    tpd.show();
                },
                chosen.get(Calendar.YEAR),
                chosen.get(Calendar.MONTH),
                chosen.get(Calendar.DAY_OF_MONTH)
        );
        dpd.show();
    }
}

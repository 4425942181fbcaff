/*
 * Turns a push data map into two actions: an immediate preview entry in LansarelPushPreviewStore
 * and a network-bound WorkManager job running LansarelPushSyncWorker for the same chat.
 * onIncomingPush handles only the new_message and new_group_message kinds. It takes each field
 * from the first non-empty of several alternative keys and parses the timestamp, falling back to
 * now. The enqueue methods pack the chat kind and id into worker input under the public KEY_
 * constants, which the worker reads back. They give each chat its own unique work name, so a newer
 * push replaces that chat's pending sync.
 */
package com.lansarel.app;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Быстрый sync после push до открытия приложения:
 * при входящем сообщении сразу забираем тред с сервера и кладём в кэш.
 */
public final class LansarelPushSyncHelper {
    /**
     * Kind values and input-data keys shared with LansarelPushSyncWorker, which reads them back;
     * both sides must use the same strings.
     */
    public static final String KIND_DM = "dm";
    public static final String KIND_GROUP = "group";
    public static final String KEY_KIND = "kind";
    public static final String KEY_PEER = "peer";
    public static final String KEY_GROUP_ID = "groupId";

    private LansarelPushSyncHelper() {}

    /** Обрабатывает push-данные с kind=new_message или kind=new_group_message. */
    public static void onIncomingPush(Context ctx, Map<String, String> data) {
        if (data == null || data.isEmpty()) return;
        String kind = data.get("kind");
        if ("new_message".equals(kind)) {
            // For direct messages the sender is both the chat key and the from field; whichever of
            // the four alternative keys is first non-empty wins.
            String peer = first(data.get("sender"), data.get("from"), data.get("senderPhone"), data.get("fromPhone"));
            if (TextUtils.isEmpty(peer)) return;
            // A missing or non-numeric msgTs falls back to the current time.
            long ts = parseLong(data.get("msgTs"), System.currentTimeMillis());
            String text = first(data.get("msgText"), data.get("msg_text"), data.get("pushBody"));
            if (!TextUtils.isEmpty(text)) {
                // When the text came only from pushBody, a leading "Sender: " prefix is cut, e.g.
                // "Sender: hi" becomes "hi". Text with nothing after ": " is kept whole, and text
                // from msgText or msg_text is never cut.
                int idx = text.indexOf(": ");
                if (idx >= 0 && idx + 2 < text.length()
                        && (TextUtils.isEmpty(data.get("msgText")) && TextUtils.isEmpty(data.get("msg_text")))) {
                    text = text.substring(idx + 2);
                }
            }
            LansarelPushPreviewStore.rememberDm(
                    ctx,
                    peer,
                    first(data.get("msgId"), data.get("msg_id")),
                    peer,
                    text,
                    first(data.get("msgType"), data.get("msg_type")),
                    first(data.get("mediaUrl"), data.get("media_url")),
                    ts
            );
            // The preview is stored before the sync is queued, so the chat can show it while the
            // worker waits for network.
            enqueueDm(ctx, peer);
            return;
        }
        if ("new_group_message".equals(kind)) {
            String gid = first(data.get("groupId"), data.get("group_id"));
            // Group pushes without an id are dropped. The sender may be missing and is then stored
            // as empty, and group text is kept as received with no prefix cut.
            if (TextUtils.isEmpty(gid)) return;
            String from = first(data.get("sender"), data.get("from"), data.get("senderPhone"), data.get("fromPhone"));
            long ts = parseLong(data.get("msgTs"), System.currentTimeMillis());
            String text = first(data.get("msgText"), data.get("msg_text"), data.get("pushBody"));
            LansarelPushPreviewStore.rememberGroup(
                    ctx,
                    gid,
                    first(data.get("msgId"), data.get("msg_id")),
                    from,
                    text,
                    first(data.get("msgType"), data.get("msg_type")),
                    first(data.get("mediaUrl"), data.get("media_url")),
                    ts
            );
            enqueueGroup(ctx, gid);
        }
    }

    public static void enqueueDm(Context ctx, String peerPhone) {
        // The peer is normalized the same way as in the preview store, and that value also ends up
        // in the unique work name.
        String peer = LansarelApi.normalizePhone(peerPhone);
        if (peer == null || peer.isEmpty()) return;
        Data input = new Data.Builder()
                .putString(KEY_KIND, KIND_DM)
                .putString(KEY_PEER, peer)
                .build();
        enqueue(ctx, "push_sync_dm_" + peer, input);
    }

    public static void enqueueGroup(Context ctx, String groupId) {
        String gid = groupId != null ? groupId.trim() : "";
        if (gid.isEmpty()) return;
        Data input = new Data.Builder()
                .putString(KEY_KIND, KIND_GROUP)
                .putString(KEY_GROUP_ID, gid)
                .build();
        enqueue(ctx, "push_sync_g_" + gid, input);
    }

    /**
     * REPLACE cancels a queued or running job of the same name and starts this one, so a burst of
     * pushes for one chat ends in one fresh sync. The job waits for a connected network and backs
     * off exponentially from 15 seconds; any WorkManager error is swallowed.
     */
    private static void enqueue(Context ctx, String uniqueName, Data input) {
        try {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(LansarelPushSyncWorker.class)
                    .setConstraints(constraints)
                    .setInputData(input)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                    .build();
            WorkManager.getInstance(ctx.getApplicationContext()).enqueueUniqueWork(
                    uniqueName,
                    ExistingWorkPolicy.REPLACE,
                    req
            );
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the first value that is non-null and non-empty, trimmed, or null if there is none. A
     * value made only of spaces is still chosen and comes back as an empty string.
     */
    private static String first(String... vals) {
        if (vals == null) return null;
        for (String v : vals) {
            if (!TextUtils.isEmpty(v)) return v.trim();
        }
        return null;
    }

    /**
     * Returns def for null, empty or unparsable input, e.g. "12x" gives def.
     */
    private static long parseLong(String s, long def) {
        if (TextUtils.isEmpty(s)) return def;
        try {
            return Long.parseLong(s.trim());
        } catch (Exception ignored) {
            return def;
        }
    }
}

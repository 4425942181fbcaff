/*
 * Stores the latest messages of each direct chat and group as a JSON array file under the app's
 * files directory, one file per conversation named from the sanitized phone or group id. save
 * writes the newest slice of the given list, and load parses it back. The mergeOffline methods
 * combine that file with entries from LansarelPushPreviewStore, de-duplicated by message id and
 * ordered by timestamp. Write and read errors are swallowed, so a failed load yields an empty or
 * partial list.
 */
package com.lansarel.app;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists a <strong>rolling window</strong> of each conversation on device, so opening a thread shows the last
 * messages immediately.
 *
 * <p>We only store up to {@link #MAX_SAVE} messages per DM/group file (oldest trimmed).</p>
 *
 * <p>Join this with {@link LansarelPushPreviewStore} for messages that arrived while the client was killed.</p>
 */
public final class LansarelChatTailCache {
    /** Maximum number of messages kept per conversation file. */
    private static final int MAX_SAVE = 80;

    private static final String DIR = "chat_tail_v1";

    private LansarelChatTailCache() {}

    public static void saveDm(Context ctx, String phoneE164, List<ChatMessage> msgs) {
        // Keyed by the normalizePhone result. A null or empty key, or an empty message list,
        // writes nothing, so an existing file is left as it was.
        String e = LansarelApi.normalizePhone(phoneE164);
        if (e == null || e.isEmpty() || msgs == null || msgs.isEmpty()) return;
        write(fileDm(ctx, e), msgs);
    }

    public static void saveGroup(Context ctx, String groupId, List<ChatMessage> msgs) {
        // Group ids are trimmed, so " g1 " and "g1" share a file.
        String g = groupId != null ? groupId.trim() : "";
        if (g.isEmpty() || msgs == null || msgs.isEmpty()) return;
        write(fileGroup(ctx, g), msgs);
    }

    public static List<ChatMessage> loadDm(Context ctx, String phoneE164) {
        String e = LansarelApi.normalizePhone(phoneE164);
        if (e == null || e.isEmpty()) return new ArrayList<>();
        return read(fileDm(ctx, e));
    }

    public static List<ChatMessage> loadGroup(Context ctx, String groupId) {
        String g = groupId != null ? groupId.trim() : "";
        if (g.isEmpty()) return new ArrayList<>();
        return read(fileGroup(ctx, g));
    }

    /**
     * Tail file from disk merged with messages from {@link LansarelPushPreviewStore}, sorted by timestamp.
     */
    public static List<ChatMessage> mergeOfflineDm(Context ctx, String peerDigits) {
        // loadDm normalizes peerDigits itself, while listDm receives it exactly as given.
        List<ChatMessage> tail = loadDm(ctx, peerDigits);
        List<ChatMessage> pushed = LansarelPushPreviewStore.listDm(ctx, peerDigits);
        return merge(tail, pushed);
    }

    public static List<ChatMessage> mergeOfflineGroup(Context ctx, String groupId) {
        List<ChatMessage> tail = loadGroup(ctx, groupId);
        List<ChatMessage> pushed = LansarelPushPreviewStore.listGroup(ctx, groupId);
        return merge(tail, pushed);
    }

    private static List<ChatMessage> merge(List<ChatMessage> tail, List<ChatMessage> pushed) {
        LinkedHashMap<String, ChatMessage> byKey = new LinkedHashMap<>();
        for (ChatMessage m : tail) {
            if (m == null) continue;
            // Messages without an id fall back to a key built from timestamp and sender, e.g. ts
            // 5000 from x gives "ts_5000_x".
            String k = !TextUtils.isEmpty(m.id) ? m.id : ("ts_" + m.ts + "_" + m.from);
            byKey.put(k, m);
        }
        for (ChatMessage m : pushed) {
            if (m == null) continue;
            String k = !TextUtils.isEmpty(m.id) ? m.id : ("ts_" + m.ts + "_" + m.from);
            /* Pushed copy replaces a tail entry with the same key */
            byKey.put(k, m);
        }
        // LinkedHashMap keeps the first-insertion position when a key is overwritten, and
        // List.sort is stable. So at equal timestamps, tail entries come first and push-only
        // entries follow in their own order.
        ArrayList<ChatMessage> out = new ArrayList<>(byKey.values());
        out.sort((a, b) -> Long.compare(a.ts, b.ts));
        return out;
    }

    private static void write(File f, List<ChatMessage> msgs) {
        try {
            File p = f.getParentFile();
            if (p != null && !p.exists()) //noinspection ResultOfMethodCallIgnored
                p.mkdirs();
            JSONArray arr = new JSONArray();
            // Keeps the newest MAX_SAVE entries by list position: 100 messages give from = 20,
            // indexes 20..99. Null entries are skipped, so the file can hold fewer.
            int from = Math.max(0, msgs.size() - MAX_SAVE);
            for (int i = from; i < msgs.size(); i++) {
                ChatMessage m = msgs.get(i);
                if (m == null) continue;
                JSONObject o = new JSONObject();
                // Null fields become empty strings and a null type becomes "text". Empty mediaUrl
                // and fileName are left out of the object.
                o.put("id", m.id != null ? m.id : "");
                o.put("from", m.from != null ? m.from : "");
                o.put("to", m.to != null ? m.to : "");
                o.put("ts", m.ts);
                o.put("type", m.type != null ? m.type : "text");
                o.put("text", m.text != null ? m.text : "");
                if (!TextUtils.isEmpty(m.mediaUrl)) o.put("mediaUrl", m.mediaUrl);
                if (!TextUtils.isEmpty(m.fileName)) o.put("fileName", m.fileName);
                o.put("fileSize", m.fileSize);
                o.put("delivered", m.delivered);
                o.put("read", m.read);
                o.put("deleted", m.deleted);
                o.put("viewCount", m.viewCount);
                arr.put(o);
            }
            byte[] data = arr.toString().getBytes(StandardCharsets.UTF_8);
            // Opening FileOutputStream truncates the file, so each save replaces the whole file
            // rather than appending.
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(data);
            }
        } catch (Exception e) {
            /* non-fatal: in-memory copy still works */
        }
    }

    private static List<ChatMessage> read(File f) {
        ArrayList<ChatMessage> list = new ArrayList<>();
        // A missing path, a directory, or an empty file gives an empty list.
        if (!f.isFile() || f.length() == 0) return list;
        try (FileInputStream in = new FileInputStream(f)) {
            // The buffer is capped at 2,000,000 bytes and filled by one read call; only the n
            // bytes actually read are parsed.
            byte[] b = new byte[(int) Math.min(f.length(), 2_000_000)];
            int n = in.read(b);
            if (n <= 0) return list;
            JSONArray arr = new JSONArray(new String(b, 0, n, StandardCharsets.UTF_8));
            for (int i = 0; i < arr.length(); i++) {
                // Elements that are not JSON objects are skipped.
                JSONObject o = arr.optJSONObject(i);
                if (o != null) list.add(ChatMessage.fromJson(o));
            }
        } catch (Exception e) {
            /* ignore corrupted file */
        }
        return list;
    }

    private static File fileDm(Context ctx, String e164) {
        return new File(dir(ctx), "dm_" + safe(e164) + ".json");
    }

    private static File fileGroup(Context ctx, String gid) {
        return new File(dir(ctx), "g_" + safe(gid) + ".json");
    }

    private static File dir(Context ctx) {
        return new File(ctx.getApplicationContext().getFilesDir(), DIR);
    }

    private static String safe(String s) {
        // Any character other than letters, digits, underscore and hyphen becomes an underscore,
        // e.g. "a+b c" becomes "a_b_c". Distinct ids can therefore map to the same file.
        return s.replaceAll("[^0-9A-Za-z_-]", "_");
    }
}

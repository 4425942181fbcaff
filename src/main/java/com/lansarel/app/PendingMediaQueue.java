/*
 * Keeps a persistent queue of videos waiting to be sent to a peer, stored as one JSON array string
 * in a private preferences file. enqueueVideo adds entries, listForPeer turns the matching ones
 * into Item objects, and removeById deletes one by its generated id. Every public method is
 * synchronized on the class and reads, changes and writes the whole array. As a result, calls from
 * several threads in one process do not overwrite each other's changes.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PendingMediaQueue {
    private static final String PREF = "lansarel_pending_media_queue";
    private static final String K_ITEMS = "items";

    private PendingMediaQueue() {}

    /**
     * Immutable snapshot of one queue entry as built by listForPeer. Later changes to the queue do
     * not alter items already returned.
     */
    public static final class Item {
        public final String id;
        public final String peer;
        public final String filePath;
        public final String fileName;
        public final String mime;
        public final long sizeBytes;
        public final long lastModifiedMs;
        public final long createdAtMs;

        Item(
                String id,
                String peer,
                String filePath,
                String fileName,
                String mime,
                long sizeBytes,
                long lastModifiedMs,
                long createdAtMs) {
            this.id = id;
            this.peer = peer;
            this.filePath = filePath;
            this.fileName = fileName;
            this.mime = mime;
            this.sizeBytes = sizeBytes;
            this.lastModifiedMs = lastModifiedMs;
            this.createdAtMs = createdAtMs;
        }
    }

    /**
     * Ignores a null context, a blank peer or a blank path. The path is trimmed before it is saved
     * and compared, but the peer is stored and compared exactly as passed.
     */
    public static synchronized void enqueueVideo(
            Context c,
            String peer,
            String filePath,
            String fileName,
            String mime,
            long sizeBytes,
            long lastModifiedMs) {
        if (c == null || peer == null || peer.trim().isEmpty() || filePath == null || filePath.trim().isEmpty()) {
            return;
        }
        JSONArray items = readArray(c);
        final String fp = filePath.trim();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            String fpo = o.optString("filePath", "");
            String peo = o.optString("peer", "");
            // A second call with the same trimmed path and peer does nothing, so retries do not
            // queue the same video twice. The same file for a different peer is still added.
            if (fp.equals(fpo) && peer.equals(peo)) return;
        }
        JSONObject one = new JSONObject();
        try {
            one.put("id", UUID.randomUUID().toString());
            one.put("peer", peer);
            one.put("filePath", fp);
            // A missing name and type fall back to video.mp4 and video/mp4. A negative size or
            // time is clamped to 0.
            one.put("fileName", fileName == null ? "video.mp4" : fileName);
            one.put("mime", mime == null ? "video/mp4" : mime);
            one.put("sizeBytes", Math.max(0L, sizeBytes));
            one.put("lastModifiedMs", Math.max(0L, lastModifiedMs));
            one.put("createdAtMs", System.currentTimeMillis());
            // If building the entry throws, that entry is dropped silently and the stored array
            // stays as it was.
            items.put(one);
            writeArray(c, items);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns a new list in insertion order, empty for a null context or a blank peer. Entries
     * without an id or path are skipped instead of being returned half-filled.
     */
    public static synchronized List<Item> listForPeer(Context c, String peer) {
        List<Item> out = new ArrayList<>();
        if (c == null || peer == null || peer.trim().isEmpty()) return out;
        JSONArray items = readArray(c);
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            // Peer matching is exact, so a peer that differs only by surrounding spaces has a
            // separate queue.
            if (!peer.equals(o.optString("peer", ""))) continue;
            String id = o.optString("id", "");
            String fp = o.optString("filePath", "");
            if (id.isEmpty() || fp.isEmpty()) continue;
            out.add(new Item(
                    id,
                    peer,
                    fp,
                    o.optString("fileName", "video.mp4"),
                    o.optString("mime", "video/mp4"),
                    o.optLong("sizeBytes", 0L),
                    o.optLong("lastModifiedMs", 0L),
                    o.optLong("createdAtMs", 0L)));
        }
        return out;
    }

    /**
     * Rebuilds the array without any entry whose id matches and writes it back even when nothing
     * matched. Null elements are dropped as well.
     */
    public static synchronized void removeById(Context c, String id) {
        if (c == null || id == null || id.trim().isEmpty()) return;
        JSONArray items = readArray(c);
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            if (id.equals(o.optString("id", ""))) continue;
            out.put(o);
        }
        writeArray(c, out);
    }

    /**
     * A stored string that cannot be parsed gives an empty array, so the next write replaces a
     * corrupt queue.
     */
    private static JSONArray readArray(Context c) {
        SharedPreferences sp = c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String raw = sp.getString(K_ITEMS, "[]");
        try {
            return new JSONArray(raw != null ? raw : "[]");
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void writeArray(Context c, JSONArray arr) {
        SharedPreferences sp = c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but SharedPreferences updates its in-memory copy at
        // once, so the next readArray in this process sees the new array.
        sp.edit().putString(K_ITEMS, arr != null ? arr.toString() : "[]").apply();
    }
}

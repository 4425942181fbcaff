/*
 * Keeps a small per-chat list of messages taken from push payloads in private shared preferences,
 * so a chat can show an incoming message before the background sync finishes. The remember methods
 * build a key from the chat (normalized phone for direct chats, trimmed id for groups) and hand
 * off to put. put reads the stored JSON array, skips a duplicate id, appends a flagged entry and
 * trims the list to the newest twenty. The list methods decode the same array into ChatMessage
 * objects through load, and the clear methods drop the whole key. An empty chat key makes every
 * public method do nothing or return an empty list.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Локальное хранилище раннего preview для push: пока фоновый sync ещё не завершился,
 * чат уже может показать входящее сообщение сразу.
 */
public final class LansarelPushPreviewStore {
    /**
     * Every chat's previews live in this one preferences file, each stored as one JSON array
     * string under its own key.
     */
    private static final String PREFS = "lansarel_push_preview_v1";
    /**
     * Cap on stored previews per chat; adding a 21st entry makes put remove the entry at index 0.
     */
    private static final int MAX_PER_CHAT = 20;
    /**
     * Key prefixes keep direct and group chats apart in the same file, giving keys such as
     * dm:<normalized phone> and g:<group id>.
     */
    private static final String KEY_DM = "dm:";
    private static final String KEY_GROUP = "g:";

    private LansarelPushPreviewStore() {}

    public static void rememberDm(
            Context ctx,
            String peerPhone,
            String messageId,
            String fromPhone,
            String text,
            String msgType,
            String mediaUrl,
            long tsMs
    ) {
        // The normalized peer is both the key suffix and the stored to field, so listDm and
        // clearDm must normalize the same way to reach the same entry.
        String peer = LansarelApi.normalizePhone(peerPhone);
        if (peer == null || peer.isEmpty()) return;
        put(ctx, KEY_DM + peer, messageId, fromPhone, peer, text, msgType, mediaUrl, tsMs);
    }

    public static void rememberGroup(
            Context ctx,
            String groupId,
            String messageId,
            String fromPhone,
            String text,
            String msgType,
            String mediaUrl,
            long tsMs
    ) {
        String gid = groupId != null ? groupId.trim() : "";
        if (gid.isEmpty()) return;
        // Group entries get an empty to field; the group is identified only by the key.
        put(ctx, KEY_GROUP + gid, messageId, fromPhone, "", text, msgType, mediaUrl, tsMs);
    }

    public static List<ChatMessage> listDm(Context ctx, String peerPhone) {
        String peer = LansarelApi.normalizePhone(peerPhone);
        if (peer == null || peer.isEmpty()) return new ArrayList<>();
        return load(ctx, KEY_DM + peer);
    }

    public static List<ChatMessage> listGroup(Context ctx, String groupId) {
        String gid = groupId != null ? groupId.trim() : "";
        if (gid.isEmpty()) return new ArrayList<>();
        return load(ctx, KEY_GROUP + gid);
    }

    public static void clearDm(Context ctx, String peerPhone) {
        String peer = LansarelApi.normalizePhone(peerPhone);
        if (peer == null || peer.isEmpty()) return;
        prefs(ctx).edit().remove(KEY_DM + peer).apply();
    }

    public static void clearGroup(Context ctx, String groupId) {
        String gid = groupId != null ? groupId.trim() : "";
        if (gid.isEmpty()) return;
        prefs(ctx).edit().remove(KEY_GROUP + gid).apply();
    }

    private static void put(
            Context ctx,
            String key,
            String messageId,
            String fromPhone,
            String toPhone,
            String text,
            String msgType,
            String mediaUrl,
            long tsMs
    ) {
        try {
            JSONArray arr = readArr(ctx, key);
            // Without a message id, a synthetic one is built from the later of tsMs and the
            // current time plus the sender, e.g. push_<now>_<from>. Because it uses the clock, the
            // same id-less push stored again in a later millisecond gets a different id and is
            // kept twice.
            String mid = !TextUtils.isEmpty(messageId)
                    ? messageId.trim()
                    : ("push_" + Math.max(tsMs, System.currentTimeMillis()) + "_" + (fromPhone != null ? fromPhone : ""));
            // Linear scan for an entry with the same id; a match returns without writing, so a
            // push delivered twice with one id is stored once.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject e = arr.optJSONObject(i);
                if (e != null && mid.equals(e.optString("id", ""))) {
                    return;
                }
            }
            JSONObject m = new JSONObject();
            m.put("id", mid);
            m.put("from", fromPhone != null ? fromPhone : "");
            m.put("to", toPhone != null ? toPhone : "");
            // A zero or negative timestamp is replaced by the current time.
            m.put("ts", tsMs > 0 ? tsMs : System.currentTimeMillis());
            m.put("type", !TextUtils.isEmpty(msgType) ? msgType : "text");
            m.put("text", text != null ? text : "");
            if (!TextUtils.isEmpty(mediaUrl)) m.put("mediaUrl", mediaUrl);
            // Status flags start false, and _pushPreview marks the entry as coming from a push
            // payload.
            m.put("delivered", false);
            m.put("read", false);
            m.put("deleted", false);
            m.put("_pushPreview", true);
            arr.put(m);
            // Entries are appended in arrival order, so removing index 0 repeatedly drops the
            // oldest until at most MAX_PER_CHAT remain.
            while (arr.length() > MAX_PER_CHAT) {
                arr.remove(0);
            }
            // apply writes in the background; any exception earlier in the block is swallowed
            // before this line, leaving the stored value unchanged.
            prefs(ctx).edit().putString(key, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Decodes entries oldest first and skips elements that are not objects; on an exception it
     * returns whatever was decoded up to that point.
     */
    private static List<ChatMessage> load(Context ctx, String key) {
        ArrayList<ChatMessage> out = new ArrayList<>();
        try {
            JSONArray arr = readArr(ctx, key);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(ChatMessage.fromJson(o));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * A missing key or unparsable stored text yields an empty array, so put and load start from a
     * fresh list instead of failing.
     */
    private static JSONArray readArr(Context ctx, String key) {
        SharedPreferences sp = prefs(ctx);
        String raw = sp.getString(key, "[]");
        try {
            return new JSONArray(raw != null ? raw : "[]");
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        // The application context is used, so every caller reaches the same preferences file
        // whatever component it runs in.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

/*
 * Chat message model whose fields are final, built from server JSON by `fromJson`. Parsing turns
 * reactions and read receipts into read-only collections. Each shorter constructor passes defaults
 * to the next longer one, and in the end all of them reach the full constructor, which fills in
 * missing values. Helpers derive the name shown for an attachment, check whether a given phone
 * reacted, and detect changes in visible content by comparing fields and reaction fingerprints.
 */
package com.lansarel.app;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatMessage {

    /** Отметка о прочтении сообщения. */
    public static final class ReadReceipt {
        public final String phone;
        public final String name;
        public final String avatar;
        public final long at;
        public final boolean read;

        /**
         * Null strings become empty and a non-positive time becomes 0, so readers of a receipt
         * never see null or a negative time.
         */
        public ReadReceipt(String phone, String name, String avatar, long at, boolean read) {
            this.phone = phone != null ? phone : "";
            this.name = name != null ? name : "";
            this.avatar = avatar != null ? avatar : "";
            this.at = at > 0 ? at : 0L;
            this.read = read;
        }
    }

    /**
     * The id can be empty when the JSON has none; the media statistics dialog refuses such
     * messages.
     */
    public final String id;
    public final String from;
    public final String to;
    public final long ts;
    public final String type;
    public final String text;
    public final String mediaUrl;
    public final String fileName;
    public final long fileSize;
    public final boolean delivered;
    public final boolean read;
    public final boolean deleted;
    /**
     * The meta object is kept as given and may be null.
     */
    public final JSONObject meta;
    /** emoji → номера, поставившие реакцию. */
    public final Map<String, List<String>> reactions;
    /** Счётчик просмотров. */
    public final int viewCount;
    /** Время прочтения; 0 = ещё нет. */
    public final long readAt;
    /** Отметки о прочтении. */
    public final List<ReadReceipt> receipts;

    /**
     * Имя файла вложения: из fileName или из basename URL (если в fileName нет расширения).
     */
    public static String displayAttachmentFileName(ChatMessage msg) {
        if (msg == null) {
            return "";
        }
        // The stored name is trimmed and URL-decoded; if decoding throws, the trimmed raw name is
        // kept.
        String fn = msg.fileName != null ? msg.fileName.trim() : "";
        if (!fn.isEmpty()) {
            try {
                String dec = URLDecoder.decode(fn.replace("+", "%20"), "UTF-8");
                fn = dec;
            } catch (Exception ignored) {}
            String fromUrl = basenameFromMediaUrl(msg.mediaUrl);
            // A name without an extension gives way to a URL basename that has one; for example,
            // "report" with a URL ending in "/files/report.pdf" yields "report.pdf".
            if (fn.indexOf('.') < 0 && fromUrl.indexOf('.') >= 0) {
                return fromUrl;
            }
            // The URL basename also wins when it starts with the stored name and is more than
            // three characters longer; for example, "doc.v1" (6 chars) against "doc.v1-final.pdf"
            // (16 > 9) yields the URL form.
            if (fromUrl.length() > fn.length() + 3 && fromUrl.startsWith(fn)) {
                return fromUrl;
            }
            return fn;
        }
        // With no usable stored name, the result comes only from the media URL and is empty if
        // that is missing.
        return basenameFromMediaUrl(msg.mediaUrl);
    }

    private static String basenameFromMediaUrl(String mediaUrl) {
        if (mediaUrl == null || mediaUrl.isEmpty()) {
            return "";
        }
        String s = mediaUrl;
        try {
            s = URLDecoder.decode(s.replace("+", "%20"), "UTF-8");
        } catch (Exception ignored) {}
        int q = s.indexOf('?');
        if (q >= 0) {
            s = s.substring(0, q);
        }
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            int pathStart = s.indexOf('/', scheme + 3);
            if (pathStart >= 0) {
                s = s.substring(pathStart);
            }
        }
        int slash = s.lastIndexOf('/');
        if (slash >= 0 && slash < s.length() - 1) {
            return s.substring(slash + 1);
        }
        return s;
    }

    /**
     * Shortest form: the message is not deleted, has no reactions, zero views, no read time and no
     * receipts.
     */
    public ChatMessage(
            String id,
            String from,
            String to,
            long ts,
            String type,
            String text,
            String mediaUrl,
            String fileName,
            long fileSize,
            boolean delivered,
            boolean read,
            JSONObject meta
    ) {
        this(
                id,
                from,
                to,
                ts,
                type,
                text,
                mediaUrl,
                fileName,
                fileSize,
                delivered,
                read,
                false,
                meta,
                null
        );
    }

    public ChatMessage(
            String id,
            String from,
            String to,
            long ts,
            String type,
            String text,
            String mediaUrl,
            String fileName,
            long fileSize,
            boolean delivered,
            boolean read,
            JSONObject meta,
            Map<String, List<String>> reactions
    ) {
        this(id, from, to, ts, type, text, mediaUrl, fileName, fileSize, delivered, read, false, meta, reactions, 0);
    }

    public ChatMessage(
            String id,
            String from,
            String to,
            long ts,
            String type,
            String text,
            String mediaUrl,
            String fileName,
            long fileSize,
            boolean delivered,
            boolean read,
            boolean deleted,
            JSONObject meta,
            Map<String, List<String>> reactions
    ) {
        this(id, from, to, ts, type, text, mediaUrl, fileName, fileSize, delivered, read, deleted, meta, reactions, 0);
    }

    public ChatMessage(
            String id,
            String from,
            String to,
            long ts,
            String type,
            String text,
            String mediaUrl,
            String fileName,
            long fileSize,
            boolean delivered,
            boolean read,
            boolean deleted,
            JSONObject meta,
            Map<String, List<String>> reactions,
            int viewCount
    ) {
        this(id, from, to, ts, type, text, mediaUrl, fileName, fileSize,
                delivered, read, deleted, meta, reactions, viewCount, 0L, null);
    }

    public ChatMessage(
            String id,
            String from,
            String to,
            long ts,
            String type,
            String text,
            String mediaUrl,
            String fileName,
            long fileSize,
            boolean delivered,
            boolean read,
            boolean deleted,
            JSONObject meta,
            Map<String, List<String>> reactions,
            int viewCount,
            long readAt,
            List<ReadReceipt> receipts
    ) {
        // Text, reactions, view count, read time and receipts are normalized here. Receipts are
        // copied into an unmodifiable list, so later changes to the caller's list do not show.
        // Other fields, including the reactions map when not null, are stored as passed, and
        // mediaUrl, fileName and meta may stay null.
        this.id = id;
        this.from = from;
        this.to = to;
        this.ts = ts;
        this.type = type;
        this.text = text != null ? text : "";
        this.mediaUrl = mediaUrl;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.delivered = delivered;
        this.read = read;
        this.deleted = deleted;
        this.meta = meta;
        this.reactions = reactions != null ? reactions : Collections.emptyMap();
        this.viewCount = Math.max(0, viewCount);
        this.readAt = readAt > 0 ? readAt : 0L;
        this.receipts = receipts != null ? Collections.unmodifiableList(new ArrayList<>(receipts)) : Collections.emptyList();
    }

    /**
     * Each stored phone is compared both normalized and raw. `myPhone` itself is used as given, so
     * matching a normalized entry needs `myPhone` to be in normalized form already.
     */
    public boolean hasMyReaction(String emoji, String myPhone) {
        if (emoji == null || emoji.isEmpty() || myPhone == null || myPhone.isEmpty()) {
            return false;
        }
        List<String> who = reactions.get(emoji);
        if (who == null || who.isEmpty()) {
            return false;
        }
        for (String p : who) {
            if (myPhone.equals(LansarelApi.normalizePhone(p != null ? p : "")) || myPhone.equals(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds "key=user1,user2;" for each entry in the map's iteration order, so maps with the same
     * content but a different order give different strings. A null user list gives "key=;" and a
     * null user adds nothing between its commas.
     */
    public static String reactionsFingerprint(Map<String, List<String>> reactions) {
        if (reactions == null || reactions.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(64);
        for (Map.Entry<String, List<String>> e : reactions.entrySet()) {
            sb.append(e.getKey()).append('=');
            List<String> users = e.getValue();
            if (users != null) {
                for (int i = 0; i < users.size(); i++) {
                    if (i > 0) sb.append(',');
                    sb.append(users.get(i) != null ? users.get(i) : "");
                }
            }
            sb.append(';');
        }
        return sb.toString();
    }

    /**
     * Drops empty keys, missing or empty arrays, empty user strings and any emoji left with no
     * users. The map keeps the order in which the JSON keys are iterated, and every result is
     * read-only.
     */
    static Map<String, List<String>> parseReactions(JSONObject o) {
        if (o == null) {
            return Collections.emptyMap();
        }
        JSONObject rx = o.optJSONObject("reactions");
        if (rx == null) {
            return Collections.emptyMap();
        }
        LinkedHashMap<String, List<String>> out = new LinkedHashMap<>();
        Iterator<String> keys = rx.keys();
        while (keys.hasNext()) {
            String emoji = keys.next();
            if (emoji == null || emoji.isEmpty()) {
                continue;
            }
            JSONArray arr = rx.optJSONArray(emoji);
            if (arr == null || arr.length() == 0) {
                continue;
            }
            ArrayList<String> users = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                String p = arr.optString(i, "");
                if (!p.isEmpty()) {
                    users.add(p);
                }
            }
            if (!users.isEmpty()) {
                out.put(emoji, Collections.unmodifiableList(users));
            }
        }
        return out.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(out);
    }

    /**
     * Only timestamp, deletion flag, size, type, text, media URL, file name and reactions are
     * compared. Id, sender, recipient, delivery and read flags, meta, view count, read time and
     * receipts are ignored.
     */
    boolean sameThreadContent(ChatMessage other) {
        if (other == null) {
            return false;
        }
        if (ts != other.ts || deleted != other.deleted || fileSize != other.fileSize) {
            return false;
        }
        if (!eq(type, other.type) || !eq(text, other.text) || !eq(mediaUrl, other.mediaUrl)
                || !eq(fileName, other.fileName)) {
            return false;
        }
        return reactionsFingerprint(reactions).equals(reactionsFingerprint(other.reactions));
    }

    /**
     * Null and the empty string count as equal, so a field that is absent on one side and empty on
     * the other does not count as a change.
     */
    private static boolean eq(String a, String b) {
        if (a == null || a.isEmpty()) {
            return b == null || b.isEmpty();
        }
        return a.equals(b);
    }

    /**
     * Missing strings become empty and the type defaults to "text"; an empty media URL or file
     * name becomes null, so null means absent for those two fields.
     */
    static ChatMessage fromJson(JSONObject o) {
        String mediaUrl = o.optString("mediaUrl", "");
        if (mediaUrl.isEmpty()) {
            mediaUrl = null;
        }
        String fn = o.optString("fileName", "");
        if (fn.isEmpty()) {
            fn = null;
        }
        JSONObject meta = o.optJSONObject("meta");
        return new ChatMessage(
                o.optString("id", ""),
                o.optString("from", ""),
                o.optString("to", ""),
                o.optLong("ts", 0),
                o.optString("type", "text"),
                o.optString("text", ""),
                mediaUrl,
                fn,
                o.optLong("fileSize", 0),
                o.optBoolean("delivered", false),
                o.optBoolean("read", false),
                o.optBoolean("deleted", false),
                meta,
                parseReactions(o),
                o.optInt("viewCount", 0),
                o.optLong("readAt", 0),
                parseReceipts(o)
        );
    }

    /**
     * Skips entries that are not objects and those whose phone is blank after trimming; the
     * trimmed phone is what gets stored.
     */
    private static List<ReadReceipt> parseReceipts(JSONObject o) {
        ArrayList<ReadReceipt> out = new ArrayList<>();
        JSONArray arr = o.optJSONArray("receipts");
        if (arr == null) {
            return out;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject r = arr.optJSONObject(i);
            if (r == null) {
                continue;
            }
            String phone = r.optString("phone", "").trim();
            if (phone.isEmpty()) {
                continue;
            }
            out.add(new ReadReceipt(
                    phone,
                    r.optString("name", ""),
                    r.optString("avatar", ""),
                    r.optLong("at", 0),
                    r.optBoolean("read", false)
            ));
        }
        return out;
    }
}

// Stands in for the Lansarel backend's storage: accounts, sessions, messages, groups and uploaded
// media, kept in memory for as long as the stand-in runs.
package com.lansarel.stubs;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Everything the stand-in knows. Callers lock the instance around reads and writes. */
public final class StubState {

    public static final int PIN_ATTEMPTS = 5;
    public static final long PIN_LOCK_MS = 5 * 60_000L;

    public static final String[] PROFILE_TEXTS = {"displayName", "avatarUrl", "city", "activity", "comment", "website"};
    public static final String[] PROFILE_LISTS = {"phones", "whatsapp", "telegram", "instagram", "youtube", "emails"};

    public static final class Account {
        public final String phone;
        public final String pin;
        public final String role;
        /** displayName, avatarUrl, city, ... and the lists phones, whatsapp, ... */
        public final JSONObject profile = new JSONObject();
        public int failedPins;
        public long lockedUntil;
        public long lastSeen;

        Account(String phone, String pin, String role) {
            this.phone = phone;
            this.pin = pin;
            this.role = role;
        }

        public String name() {
            return profile.optString("displayName", "");
        }
    }

    public static final class Message {
        public final String id;
        public final String from;
        public final String to;
        public final long ts;
        public final JSONObject body;
        public boolean delivered;
        public long readAt;

        Message(String id, String from, String to, long ts, JSONObject body) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.ts = ts;
            this.body = body;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject(body.toString());
            o.put("id", id).put("from", from).put("to", to).put("ts", ts)
                    .put("delivered", delivered).put("read", readAt > 0).put("readAt", readAt);
            return o;
        }
    }

    public static final class Group {
        public final String id;
        public final String founder;
        public final Set<String> members = new HashSet<>();

        Group(String id, String founder) {
            this.id = id;
            this.founder = founder;
            members.add(founder);
        }
    }

    public static final class Media {
        public final String id;
        public final String owner;
        public final String name;
        public final String mime;
        public final byte[] bytes;
        public final long mtime;

        Media(String id, String owner, String name, String mime, byte[] bytes, long mtime) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.mime = mime;
            this.bytes = bytes;
            this.mtime = mtime;
        }
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, String> tokens = new LinkedHashMap<>();
    /** Thread key ("dm:a|b" or "g:id") to its messages, oldest first. */
    public final Map<String, List<Message>> threads = new LinkedHashMap<>();
    public final Map<String, Group> groups = new LinkedHashMap<>();
    public final Map<String, Media> media = new LinkedHashMap<>();

    /** FCM token to the phone that registered it. */
    public final Map<String, String> pushTokens = new LinkedHashMap<>();

    private final AtomicLong nextId = new AtomicLong(1);
    private final SecureRandom random = new SecureRandom();

    /** The first account made is the admin. */
    public Account createAccount(String phone, String pin) {
        Account a = new Account(phone, pin, accounts.isEmpty() ? "admin" : "user");
        accounts.put(phone, a);
        return a;
    }

    public String newToken(String phone) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), phone);
        return sb.toString();
    }

    /** The account of a token, or null; a hit counts as the account being seen now. */
    public Account byToken(String token) {
        String phone = token != null ? tokens.get(token) : null;
        Account a = phone != null ? accounts.get(phone) : null;
        if (a != null) a.lastSeen = System.currentTimeMillis();
        return a;
    }

    public static String dmKey(String a, String b) {
        return a.compareTo(b) < 0 ? "dm:" + a + "|" + b : "dm:" + b + "|" + a;
    }

    public List<Message> thread(String key) {
        return threads.computeIfAbsent(key, k -> new ArrayList<>());
    }

    /** Stores a message with a new id and the current time; ts never goes backwards in a thread. */
    public Message addMessage(String key, String from, String to, JSONObject body) {
        List<Message> list = thread(key);
        long ts = System.currentTimeMillis();
        if (!list.isEmpty()) ts = Math.max(ts, list.get(list.size() - 1).ts + 1);
        Message m = new Message(String.valueOf(nextId.getAndIncrement()), from, to, ts, body);
        list.add(m);
        return m;
    }

    public Group createGroup(String id, String founder) {
        Group g = new Group(id, founder);
        groups.put(id, g);
        return g;
    }

    public Media addMedia(String owner, String name, String mime, byte[] bytes, long mtime) {
        if (mtime > 0) {
            for (Media m : media.values()) {
                if (m.owner.equals(owner) && m.name.equals(name) && m.mtime == mtime
                        && java.util.Arrays.equals(m.bytes, bytes)) {
                    return m;
                }
            }
        }
        byte[] b = new byte[8];
        random.nextBytes(b);
        StringBuilder id = new StringBuilder();
        for (byte x : b) id.append(String.format("%02x", x));
        Media m = new Media(id.toString(), owner, name, mime, bytes, mtime);
        media.put(m.id, m);
        return m;
    }

    /** The account's profile as the client reads it ("me" and each contact). */
    public static JSONObject profileJson(Account a) throws JSONException {
        JSONObject o = new JSONObject().put("phone", a.phone);
        for (String k : PROFILE_TEXTS) o.put(k, a.profile.optString(k, ""));
        for (String k : PROFILE_LISTS) {
            JSONArray arr = a.profile.optJSONArray(k);
            o.put(k, arr != null ? arr : new JSONArray());
        }
        return o;
    }
}

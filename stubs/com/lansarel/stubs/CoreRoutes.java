// Stands in for the backend's core API: health, accounts and sessions (phone + PIN), profiles and
// contacts, 1:1 and group messages, and media upload and download.
package com.lansarel.stubs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lansarel.stubs.LansarelStubServer.ApiError;
import com.lansarel.stubs.LansarelStubServer.Exchange;
import com.lansarel.stubs.StubState.Account;
import com.lansarel.stubs.StubState.Group;
import com.lansarel.stubs.StubState.Media;
import com.lansarel.stubs.StubState.Message;

final class CoreRoutes {

    private static final Pattern PHONE = Pattern.compile("\\+\\d{8,15}");
    private static final Pattern PIN = Pattern.compile("\\d{4,8}");
    private static final Pattern GROUP_ID = Pattern.compile("[A-Za-z0-9_.:-]{1,80}");
    private static final int MAX_NAME = 40;
    private static final long MAX_UPLOAD = 100L * 1024 * 1024;
    private static final long ONLINE_MS = 90_000L;

    private CoreRoutes() {}

    static void register(LansarelStubServer s) {
        s.route("GET", "/api/v1/health", x -> LansarelStubServer.ok(
                new JSONObject().put("service", "lansarel-stub").put("time", System.currentTimeMillis())));
        s.route("POST", "/api/v1/auth", CoreRoutes::auth);
        s.route("POST", "/api/v1/auth/create", CoreRoutes::authCreate);
        s.route("GET", "/api/v1/contacts", CoreRoutes::contacts);
        s.route("GET", "/api/v1/messages", CoreRoutes::dmFetch);
        s.route("POST", "/api/v1/messages", CoreRoutes::dmSend);
        s.route("GET", "/api/v1/groups/messages", CoreRoutes::groupFetch);
        s.route("POST", "/api/v1/groups/messages", CoreRoutes::groupSend);
        s.route("POST", "/api/v1/media", CoreRoutes::upload);
        s.routePrefix("GET", "/media/", CoreRoutes::download);
    }

    /** Unknown phone: needCreate. Wrong PIN: attemptsLeft, then a lock for PIN_LOCK_MS. */
    private static MockResponse auth(Exchange x) throws Exception {
        JSONObject in = x.json();
        String phone = in.optString("phone", "").trim();
        String pin = in.optString("pin", "").trim();
        if (!PHONE.matcher(phone).matches() || !PIN.matcher(pin).matches()) {
            throw new ApiError(400, "bad_phone_or_pin");
        }
        Account a = x.state.accounts.get(phone);
        if (a == null) {
            return LansarelStubServer.json(404, LansarelStubServer.error("account_not_found").put("needCreate", true));
        }
        long now = System.currentTimeMillis();
        if (a.lockedUntil > now) return locked(a.lockedUntil - now);
        if (!a.pin.equals(pin)) {
            a.failedPins++;
            int left = StubState.PIN_ATTEMPTS - a.failedPins;
            if (left > 0) {
                return LansarelStubServer.json(403, LansarelStubServer.error("wrong_pin").put("attemptsLeft", left));
            }
            a.failedPins = 0;
            a.lockedUntil = now + StubState.PIN_LOCK_MS;
            return locked(StubState.PIN_LOCK_MS);
        }
        a.failedPins = 0;
        return session(x.state, a, false);
    }

    private static MockResponse authCreate(Exchange x) throws Exception {
        JSONObject in = x.json();
        String phone = in.optString("phone", "").trim();
        String pin = in.optString("pin", "").trim();
        if (!PHONE.matcher(phone).matches() || !PIN.matcher(pin).matches()) {
            throw new ApiError(400, "bad_phone_or_pin");
        }
        if (x.state.accounts.containsKey(phone)) throw new ApiError(409, "phone_taken");
        String raw = in.optString("displayName", "").trim();
        String name = raw.replaceAll("\\s+", " ");
        if (name.length() > MAX_NAME) name = name.substring(0, MAX_NAME).trim();
        String city = in.optString("city", "").trim();
        if (name.isEmpty() || city.isEmpty()) throw new ApiError(400, "need_name_and_city");
        if (nameTaken(x.state, name)) {
            String suggested = name;
            for (int n = 2; nameTaken(x.state, suggested); n++) suggested = name + " " + n;
            return LansarelStubServer.json(409,
                    LansarelStubServer.error("display_name_taken").put("suggestedName", suggested));
        }
        Account a = x.state.createAccount(phone, pin);
        a.profile.put("displayName", name).put("city", city).put("activity", in.optString("activity", "").trim());
        return session(x.state, a, !name.equals(raw));
    }

    /** The accounts this one added and those it shares a thread with, with unread and message counts of it. */
    private static MockResponse contacts(Exchange x) throws Exception {
        Account me = x.account();
        long now = System.currentTimeMillis();
        JSONArray list = new JSONArray();
        Set<String> added = AccountRoutes.extra(x.state).added.getOrDefault(me.phone, Collections.emptySet());
        for (Account a : x.state.accounts.values()) {
            if (a == me) continue;
            List<Message> thread = existing(x.state, StubState.dmKey(me.phone, a.phone));
            if (thread.isEmpty() && !added.contains(a.phone)) continue;
            int unread = 0;
            for (Message m : thread) {
                if (m.to.equals(me.phone) && m.readAt == 0) unread++;
            }
            list.put(StubState.profileJson(a)
                    .put("online", now - a.lastSeen < ONLINE_MS)
                    .put("unread", unread)
                    .put("messageCount", thread.size()));
        }
        return LansarelStubServer.ok(new JSONObject().put("me", StubState.profileJson(me)).put("contacts", list));
    }

    private static MockResponse dmSend(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        String to = in.optString("to", "").trim();
        if (!x.state.accounts.containsKey(to)) throw new ApiError(404, "peer_not_found");
        Message m = x.state.addMessage(StubState.dmKey(me.phone, to), me.phone, to, messageBody(x.state, in));
        if (to.equals(me.phone)) {
            m.delivered = true;
            m.readAt = m.ts;
        }
        return LansarelStubServer.ok(new JSONObject().put("message", m.toJson()));
    }

    /** The page asked for; the peer's messages in it count as delivered (read only through /messages/read). */
    private static MockResponse dmFetch(Exchange x) throws Exception {
        Account me = x.account();
        String peer = x.query("peer");
        if (!x.state.accounts.containsKey(peer)) throw new ApiError(404, "peer_not_found");
        List<Message> page = page(existing(x.state, StubState.dmKey(me.phone, peer)), x);
        for (Message m : page) {
            if (m.to.equals(me.phone)) m.delivered = true;
        }
        return LansarelStubServer.ok(new JSONObject().put("messages", toJson(page)));
    }

    /** A group the server has not seen yet is created by its first message, with the sender in it. */
    private static MockResponse groupSend(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        Group g = group(x, me, in.optString("groupId", "").trim(), true);
        Message m = x.state.addMessage("g:" + g.id, me.phone, g.id, messageBody(x.state, in));
        m.delivered = true;
        return LansarelStubServer.ok(new JSONObject().put("message", m.toJson()));
    }

    /** The page asked for; the messages of others in it count as delivered to the caller. */
    private static MockResponse groupFetch(Exchange x) throws Exception {
        Account me = x.account();
        Group g = group(x, me, x.query("groupId"), false);
        List<Message> page = page(existing(x.state, "g:" + g.id), x);
        long now = System.currentTimeMillis();
        for (Message m : page) {
            if (!m.from.equals(me.phone)) GroupRoutes.receipt(m, me, now, false);
        }
        return LansarelStubServer.ok(new JSONObject().put("messages", toJson(page)));
    }

    /** The body is the file; ?name= its name. Answers the path it is served at. */
    private static MockResponse upload(Exchange x) throws Exception {
        Account me = x.account();
        byte[] data = x.bytes();
        if (data.length == 0) throw new ApiError(400, "empty_file");
        if (data.length > MAX_UPLOAD) throw new ApiError(413, "file_too_large");
        String name = x.query("name").replace('/', '_').replace('\\', '_');
        if (name.isEmpty()) name = "file.bin";
        String mime = x.request.getHeader("Content-Type");
        if (mime == null || mime.isEmpty()) mime = "application/octet-stream";
        long mtime;
        try {
            mtime = Long.parseLong(x.query("mtime"));
        } catch (NumberFormatException e) {
            mtime = 0;
        }
        Media m = x.state.addMedia(me.phone, name, mime, data, mtime);
        String url = "/media/" + m.id + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8.name()).replace("+", "%20");
        return LansarelStubServer.ok(new JSONObject().put("url", url).put("size", data.length).put("mime", mime));
    }

    /** /media/{id}/{name}: the stored bytes, open to whoever has the path. */
    private static MockResponse download(Exchange x) throws Exception {
        Media m = mediaOf(x.state, x.url.encodedPath());
        if (m == null) throw new ApiError(404, "not_found");
        return new MockResponse()
                .setHeader("Content-Type", m.mime)
                .setBody(new Buffer().write(m.bytes));
    }

    private static MockResponse session(StubState st, Account a, boolean nameAdjusted) throws JSONException {
        return LansarelStubServer.ok(new JSONObject()
                .put("token", st.newToken(a.phone))
                .put("phone", a.phone)
                .put("role", a.role)
                .put("nameAdjusted", nameAdjusted)
                .put("me", StubState.profileJson(a)));
    }

    private static MockResponse locked(long ms) throws JSONException {
        return LansarelStubServer.json(429,
                LansarelStubServer.error("pin_locked").put("retryAfterSec", (ms + 999) / 1000));
    }

    private static boolean nameTaken(StubState st, String name) {
        for (Account a : st.accounts.values()) {
            if (a.name().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    private static Group group(Exchange x, Account me, String groupId, boolean createIfNew) throws ApiError {
        if (!GROUP_ID.matcher(groupId).matches()) throw new ApiError(400, "bad_group_id");
        Group g = x.state.groups.get(groupId);
        if (g == null && createIfNew) g = x.state.createGroup(groupId, me.phone);
        if (g == null || !g.members.contains(me.phone)) throw new ApiError(403, "not_in_group");
        return g;
    }

    /** type, text, mediaUrl, fileName, meta; fileSize is the stored file's when mediaUrl is ours. */
    private static JSONObject messageBody(StubState st, JSONObject in) throws Exception {
        String text = in.optString("text", "");
        String mediaUrl = in.optString("mediaUrl", "").trim();
        JSONObject meta = in.optJSONObject("meta");
        if (text.trim().isEmpty() && mediaUrl.isEmpty() && (meta == null || meta.length() == 0)) {
            throw new ApiError(400, "empty_message");
        }
        String type = in.optString("type", "").trim();
        JSONObject b = new JSONObject().put("type", type.isEmpty() ? "text" : type).put("text", text);
        if (!mediaUrl.isEmpty()) {
            b.put("mediaUrl", mediaUrl);
            Media m = mediaOf(st, mediaUrl);
            if (m != null) b.put("fileSize", m.bytes.length).put("fileName", m.name);
        }
        String fileName = in.optString("fileName", "").trim();
        if (!fileName.isEmpty()) b.put("fileName", fileName);
        if (meta != null) b.put("meta", meta);
        return b;
    }

    private static Media mediaOf(StubState st, String path) {
        if (!path.startsWith("/media/")) return null;
        String rest = path.substring("/media/".length());
        int slash = rest.indexOf('/');
        return st.media.get(slash >= 0 ? rest.substring(0, slash) : rest);
    }

    private static List<Message> existing(StubState st, String key) {
        List<Message> t = st.threads.get(key);
        return t != null ? t : Collections.emptyList();
    }

    /**
     * Oldest first: after= the messages after that id, before= the ones before it, around= a page
     * with it in the middle, none of them the newest. limit is 1–500 (50 by default). An unknown
     * before= id gives nothing; an unknown after= or around= id gives the newest page.
     */
    private static List<Message> page(List<Message> list, Exchange x) {
        int limit;
        try {
            limit = Math.max(1, Math.min(500, Integer.parseInt(x.query("limit"))));
        } catch (NumberFormatException e) {
            limit = 50;
        }
        int around = indexOf(list, x.query("around"));
        int after = indexOf(list, x.query("after"));
        int before = indexOf(list, x.query("before"));
        int from;
        if (around >= 0) {
            from = Math.max(0, Math.min(around - limit / 2, list.size() - limit));
        } else if (after >= 0) {
            from = after + 1;
        } else if (!x.query("before").isEmpty()) {
            from = Math.max(0, before - limit);
            return list.subList(from, Math.max(from, before));
        } else {
            from = Math.max(0, list.size() - limit);
        }
        return list.subList(from, Math.min(list.size(), from + limit));
    }

    private static int indexOf(List<Message> list, String id) {
        for (int i = 0; !id.isEmpty() && i < list.size(); i++) {
            if (list.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    private static JSONArray toJson(List<Message> page) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Message m : page) arr.put(m.toJson());
        return arr;
    }
}

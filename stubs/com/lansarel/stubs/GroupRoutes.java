// Stands in for the backend's groups and group-chat API: the user's groups with their properties
// and tree (sync, delete, batch-closed flags), read marks and receipts, editing, deleting and
// reacting to group messages, search in a thread and across conversations, link previews read
// from the linked page, media view statistics, and the user's own reaction stickers.
package com.lansarel.stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lansarel.stubs.LansarelStubServer.ApiError;
import com.lansarel.stubs.LansarelStubServer.Exchange;
import com.lansarel.stubs.StubState.Account;
import com.lansarel.stubs.StubState.Group;
import com.lansarel.stubs.StubState.Message;

final class GroupRoutes {

    private static final Pattern GROUP_ID = Pattern.compile("[A-Za-z0-9_.:-]{1,80}");
    private static final Pattern URL_IN_TEXT = Pattern.compile("(https?://|www\\.)[^\\s<>\"]+", Pattern.CASE_INSENSITIVE);
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** What a group holds beyond StubState.Group: its properties and each member's read mark. */
    static final class Props {
        String name = "";
        String comment = "";
        String avatarUrl = "";
        String parentGroupId = "";
        String parentPeerPhone = "";
        boolean showAllNested = true;
        boolean batchClosed;
        JSONArray attendanceTrackers = new JSONArray();
        final Map<String, Long> readUpTo = new HashMap<>();
    }

    /** Per stand-in instance: group properties and each account's own stickers. */
    static final class Data {
        final Map<String, Props> props = new HashMap<>();
        final Map<String, Map<String, JSONObject>> stickers = new HashMap<>();
    }

    private static final Map<StubState, Data> DATA = Collections.synchronizedMap(new WeakHashMap<>());

    private GroupRoutes() {}

    static void register(LansarelStubServer s) {
        s.route("GET", "/api/v1/groups", GroupRoutes::myGroups);
        s.route("POST", "/api/v1/groups/sync", GroupRoutes::sync);
        s.route("POST", "/api/v1/groups/delete", GroupRoutes::delete);
        s.route("GET", "/api/v1/groups/batch-closed", GroupRoutes::batchClosedMap);
        s.route("POST", "/api/v1/groups/batch-closed", GroupRoutes::setBatchClosed);
        s.route("POST", "/api/v1/groups/messages/read", GroupRoutes::markRead);
        s.route("POST", "/api/v1/groups/messages/edit", GroupRoutes::edit);
        s.route("POST", "/api/v1/groups/messages/delete", GroupRoutes::deleteMessage);
        s.route("POST", "/api/v1/groups/messages/react", GroupRoutes::react);
        s.route("GET", "/api/v1/search/thread", GroupRoutes::searchThread);
        s.route("GET", "/api/v1/search/inbox", GroupRoutes::searchInbox);
        s.route("POST", "/api/v1/link-preview/ensure", GroupRoutes::ensureLinkPreview);
        s.route("GET", "/api/v1/link/analyze", GroupRoutes::analyzeLink);
        s.route("GET", "/api/v1/media/views", GroupRoutes::mediaViews);
        s.route("POST", "/api/v1/reactions/stickers/mine", GroupRoutes::publishSticker);
    }

    static Data data(StubState st) {
        return DATA.computeIfAbsent(st, k -> new Data());
    }

    static Props props(StubState st, String groupId) {
        return data(st).props.computeIfAbsent(groupId, k -> new Props());
    }

    // ---- Groups ----

    private static MockResponse myGroups(Exchange x) throws Exception {
        Account me = x.account();
        JSONArray arr = new JSONArray();
        for (Group g : x.state.groups.values()) {
            if (g.members.contains(me.phone)) arr.put(groupJson(x.state, g, me));
        }
        return LansarelStubServer.ok(new JSONObject().put("groups", arr));
    }

    /** Creates the group (founded by the caller) or changes what the body names; founders only. */
    private static MockResponse sync(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        String id = in.optString("id", "").trim();
        if (!GROUP_ID.matcher(id).matches()) throw new ApiError(400, "bad_group_id");
        Group g = x.state.groups.get(id);
        if (g == null) {
            g = x.state.createGroup(id, me.phone);
        } else if (!g.members.contains(me.phone)) {
            throw new ApiError(403, "not_in_group");
        } else if (!g.founder.equals(me.phone)) {
            throw new ApiError(403, "not_group_admin");
        }
        Props p = props(x.state, id);
        if (in.has("name")) p.name = in.optString("name", "").trim();
        if (in.has("comment")) p.comment = in.optString("comment", "");
        if (in.has("avatarUrl")) p.avatarUrl = in.optString("avatarUrl", "").trim();
        if (in.has("parentGroupId")) {
            String parent = in.optString("parentGroupId", "").trim();
            if (!parent.isEmpty() && !x.state.groups.containsKey(parent)) throw new ApiError(404, "parent_not_found");
            p.parentGroupId = parent;
        }
        if (in.has("parentPeerPhone")) p.parentPeerPhone = in.optString("parentPeerPhone", "").trim();
        if (in.has("show_all_nested_subgroups")) p.showAllNested = in.optBoolean("show_all_nested_subgroups", true);
        if (in.has("attendanceTrackers")) {
            JSONArray t = in.optJSONArray("attendanceTrackers");
            p.attendanceTrackers = t != null ? t : new JSONArray();
        }
        JSONArray members = in.optJSONArray("members");
        if (members != null) {
            g.members.clear();
            g.members.add(g.founder);
            for (int i = 0; i < members.length(); i++) {
                String m = members.optString(i, "").trim();
                if (!m.isEmpty()) g.members.add(m);
            }
        }
        return LansarelStubServer.ok(new JSONObject().put("group", groupJson(x.state, g, me)));
    }

    /** The group goes with its subgroups and their messages. */
    private static MockResponse delete(Exchange x) throws Exception {
        Account me = x.account();
        Group g = member(x, me, x.json().optString("groupId", "").trim());
        if (!g.founder.equals(me.phone)) throw new ApiError(403, "not_group_admin");
        List<String> gone = new ArrayList<>();
        gone.add(g.id);
        for (int i = 0; i < gone.size(); i++) {
            for (Entry<String, Props> e : data(x.state).props.entrySet()) {
                if (gone.get(i).equals(e.getValue().parentGroupId) && !gone.contains(e.getKey())) gone.add(e.getKey());
            }
        }
        for (String id : gone) {
            x.state.groups.remove(id);
            x.state.threads.remove("g:" + id);
            data(x.state).props.remove(id);
        }
        return LansarelStubServer.ok(new JSONObject().put("deleted", new JSONArray(gone)));
    }

    private static MockResponse batchClosedMap(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject map = new JSONObject();
        for (Group g : x.state.groups.values()) {
            if (g.members.contains(me.phone)) map.put(g.id, props(x.state, g.id).batchClosed);
        }
        return LansarelStubServer.ok(new JSONObject().put("groups", map));
    }

    private static MockResponse setBatchClosed(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        Group g = member(x, me, in.optString("groupId", "").trim());
        Props p = props(x.state, g.id);
        p.batchClosed = in.optBoolean("closed", false);
        return LansarelStubServer.ok(new JSONObject().put("closed", p.batchClosed));
    }

    // ---- Group messages ----

    /** The caller has read up to upTo: receipts of the messages of others are brought up to date. */
    private static MockResponse markRead(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        Group g = member(x, me, in.optString("groupId", "").trim());
        Props p = props(x.state, g.id);
        long upTo = in.optLong("upTo", 0);
        long before = p.readUpTo.getOrDefault(me.phone, 0L);
        if (upTo > before) p.readUpTo.put(me.phone, upTo);
        long now = System.currentTimeMillis();
        for (Message m : thread(x.state, g.id)) {
            if (m.from.equals(me.phone) || m.ts > upTo || m.ts <= before) continue;
            receipt(m, me, now, true);
        }
        return LansarelStubServer.ok(new JSONObject());
    }

    /** me's receipt on m: a read one takes the place of theirs; a delivery only goes where they have none. */
    static void receipt(Message m, Account me, long at, boolean read) throws JSONException {
        JSONArray old = m.body.optJSONArray("receipts");
        JSONArray next = new JSONArray();
        for (int i = 0; old != null && i < old.length(); i++) {
            JSONObject r = old.optJSONObject(i);
            if (r == null) continue;
            if (!me.phone.equals(r.optString("phone"))) next.put(r);
            else if (!read) return;
        }
        m.body.put("receipts", next.put(new JSONObject().put("phone", me.phone).put("name", me.name())
                .put("avatar", me.profile.optString("avatarUrl", "")).put("at", at).put("read", read)));
    }

    private static MockResponse edit(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        Message m = ownMessage(x, me, in);
        String text = in.optString("text", "");
        if (text.trim().isEmpty() && m.body.optString("mediaUrl", "").isEmpty()) throw new ApiError(400, "empty_message");
        m.body.put("text", text).put("edited", true);
        return LansarelStubServer.ok(new JSONObject().put("message", m.toJson()));
    }

    /** A deleted message stays as a placeholder without its content. */
    private static MockResponse deleteMessage(Exchange x) throws Exception {
        Account me = x.account();
        Message m = ownMessage(x, me, x.json());
        for (String k : new String[]{"mediaUrl", "fileName", "fileSize", "meta", "reactions"}) m.body.remove(k);
        m.body.put("text", "").put("deleted", true);
        return LansarelStubServer.ok(new JSONObject().put("message", m.toJson()));
    }

    /** Adds the caller's emoji to the message, or takes it off when it is there. */
    private static MockResponse react(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        Group g = member(x, me, in.optString("groupId", "").trim());
        Message m = find(thread(x.state, g.id), in.optString("id", ""));
        String emoji = in.optString("emoji", "").trim();
        if (emoji.isEmpty()) throw new ApiError(400, "empty_emoji");
        if (m.body.optBoolean("deleted", false)) throw new ApiError(400, "message_deleted");
        JSONObject rx = m.body.optJSONObject("reactions");
        if (rx == null) rx = new JSONObject();
        JSONArray users = rx.optJSONArray(emoji);
        JSONArray next = new JSONArray();
        boolean had = false;
        for (int i = 0; users != null && i < users.length(); i++) {
            if (me.phone.equals(users.optString(i))) had = true;
            else next.put(users.optString(i));
        }
        if (!had) next.put(me.phone);
        if (next.length() == 0) rx.remove(emoji);
        else rx.put(emoji, next);
        m.body.put("reactions", rx);
        return LansarelStubServer.ok(new JSONObject().put("message", m.toJson()));
    }

    // ---- Search ----

    /** Ids of the matching messages of one thread (groupId= or peer=), oldest first. */
    private static MockResponse searchThread(Exchange x) throws Exception {
        Account me = x.account();
        String q = x.query("q").toLowerCase(Locale.ROOT);
        List<Message> list;
        if (!x.query("groupId").isEmpty()) {
            list = thread(x.state, member(x, me, x.query("groupId")).id);
        } else {
            List<Message> t = x.state.threads.get(StubState.dmKey(me.phone, x.query("peer")));
            list = t != null ? t : Collections.emptyList();
        }
        JSONArray ids = new JSONArray();
        for (Message m : list) {
            if (!q.isEmpty() && matches(m, q)) ids.put(m.id);
        }
        return LansarelStubServer.ok(new JSONObject().put("ids", ids));
    }

    /** The caller's groups (scope groups) or 1:1 peers (scope contacts) with a matching message. */
    private static MockResponse searchInbox(Exchange x) throws Exception {
        Account me = x.account();
        String q = x.query("q").toLowerCase(Locale.ROOT);
        boolean groups = "groups".equals(x.query("scope"));
        JSONArray out = new JSONArray();
        if (!q.isEmpty() && groups) {
            for (Group g : x.state.groups.values()) {
                if (g.members.contains(me.phone) && anyMatches(thread(x.state, g.id), q)) out.put(g.id);
            }
        } else if (!q.isEmpty()) {
            for (Account a : x.state.accounts.values()) {
                List<Message> t = x.state.threads.get(StubState.dmKey(me.phone, a.phone));
                if (a != me && t != null && anyMatches(t, q)) out.put(a.phone);
            }
        }
        return LansarelStubServer.ok(new JSONObject().put(groups ? "groupIds" : "phones", out));
    }

    // ---- Links ----

    /** Reads the page of the first link in the message and stores what it says as meta.linkPreview. */
    private static MockResponse ensureLinkPreview(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        String conv = in.optString("conversationId", "").trim();
        List<Message> list = x.state.groups.containsKey(conv)
                ? thread(x.state, member(x, me, conv).id)
                : x.state.threads.getOrDefault(StubState.dmKey(me.phone, conv), Collections.emptyList());
        Message m = find(list, in.optString("id", ""));
        Matcher u = URL_IN_TEXT.matcher(m.body.optString("text", ""));
        if (!u.find()) throw new ApiError(400, "no_link");
        String link = u.group().toLowerCase(Locale.ROOT).startsWith("www.") ? "http://" + u.group() : u.group();
        JSONObject page = readPage(link);
        JSONObject meta = m.body.optJSONObject("meta");
        if (meta == null) meta = new JSONObject();
        meta.put("linkPreview", new JSONObject()
                .put("url", page.optString("url"))
                .put("title", page.optString("title"))
                .put("summary", page.optString("summary"))
                .put("imageUrl", page.optString("imageUrl"))
                .put("siteName", page.optString("siteName")));
        m.body.put("meta", meta);
        return LansarelStubServer.ok(new JSONObject().put("message", m.toJson()));
    }

    private static MockResponse analyzeLink(Exchange x) throws Exception {
        x.account();
        String url = x.query("url");
        if (!url.matches("(?i)https?://.+")) throw new ApiError(400, "bad_url");
        JSONObject page = readPage(url);
        page.remove("imageUrl");
        return LansarelStubServer.ok(page);
    }

    /** title, summary, imageUrl, siteName and url (after redirects) of an HTML page. */
    private static JSONObject readPage(String link) throws Exception {
        HttpURLConnection c;
        String html;
        String finalUrl;
        try {
            c = (HttpURLConnection) new URL(link).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setInstanceFollowRedirects(true);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0 && buf.size() < 512 * 1024) buf.write(b, 0, n);
                html = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
            finalUrl = c.getURL().toString();
        } catch (Exception e) {
            throw new ApiError(502, "page_unreachable");
        }
        String title = metaContent(html, "og:title");
        if (title.isEmpty()) {
            Matcher t = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
            if (t.find()) title = t.group(1).trim();
        }
        String summary = metaContent(html, "og:description");
        if (summary.isEmpty()) summary = metaContent(html, "description");
        String site = metaContent(html, "og:site_name");
        if (site.isEmpty()) site = new URL(finalUrl).getHost();
        return new JSONObject().put("url", finalUrl).put("title", title).put("summary", summary)
                .put("imageUrl", metaContent(html, "og:image")).put("siteName", site);
    }

    private static String metaContent(String html, String key) {
        Matcher m = Pattern.compile("(?is)<meta[^>]+(?:property|name)=[\"']" + Pattern.quote(key)
                + "[\"'][^>]*content=[\"']([^\"']*)[\"']").matcher(html);
        return m.find() ? m.group(1).trim() : "";
    }

    // ---- Media views ----

    /**
     * Who has seen a media message: in a group, the members whose read mark covers it (by their
     * receipts); in a 1:1 thread, the peer once it is read. Days are the last 30 (UTC).
     */
    private static MockResponse mediaViews(Exchange x) throws Exception {
        Account me = x.account();
        String conv = x.query("conversationId");
        List<Message> list = x.state.groups.containsKey(conv)
                ? thread(x.state, member(x, me, conv).id)
                : x.state.threads.getOrDefault(StubState.dmKey(me.phone, conv), Collections.emptyList());
        Message m = find(list, x.query("messageId"));
        Map<String, Long> seen = new LinkedHashMap<>();
        JSONArray receipts = m.body.optJSONArray("receipts");
        for (int i = 0; receipts != null && i < receipts.length(); i++) {
            JSONObject r = receipts.optJSONObject(i);
            if (r != null && r.optBoolean("read", false)) seen.put(r.optString("phone"), r.optLong("at", 0));
        }
        if (!x.state.groups.containsKey(conv) && m.readAt > 0) seen.put(m.to, m.readAt);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        JSONArray days = new JSONArray();
        for (int d = 29; d >= 0; d--) {
            String key = day.format(new Date(now - d * DAY_MS));
            int count = 0;
            for (long at : seen.values()) {
                if (key.equals(day.format(new Date(at)))) count++;
            }
            days.put(new JSONObject().put("day", key).put("count", count));
        }
        JSONArray viewers = new JSONArray();
        for (String phone : seen.keySet()) {
            Account a = x.state.accounts.get(phone);
            viewers.put(new JSONObject().put("phone", phone)
                    .put("authorName", a != null ? a.name() : "")
                    .put("authorAvatarUrl", a != null ? a.profile.optString("avatarUrl", "") : "")
                    .put("count", 1));
        }
        return LansarelStubServer.ok(new JSONObject().put("viewCount", seen.size()).put("days", days)
                .put("viewers", viewers));
    }

    // ---- Stickers ----

    /** Keeps (or with deleted, drops) one of the caller's reaction stickers. */
    private static MockResponse publishSticker(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        String id = in.optString("id", "").trim();
        if (id.isEmpty()) throw new ApiError(400, "bad_sticker_id");
        Map<String, JSONObject> mine = data(x.state).stickers.computeIfAbsent(me.phone, k -> new LinkedHashMap<>());
        if (in.optBoolean("deleted", false)) {
            mine.remove(id);
        } else {
            if (in.optString("text", "").trim().isEmpty() || in.optString("imageJpegBase64", "").isEmpty()) {
                throw new ApiError(400, "bad_sticker");
            }
            in.put("authorPhone", me.phone);
            mine.put(id, in);
        }
        return LansarelStubServer.ok(new JSONObject().put("count", mine.size()));
    }

    // ---- Helpers ----

    /** The group as me sees it: unreadCount is the others' messages after my read mark, the newest sent at lastUnreadAt. */
    private static JSONObject groupJson(StubState st, Group g, Account me) throws JSONException {
        Props p = props(st, g.id);
        long readUpTo = p.readUpTo.getOrDefault(me.phone, 0L);
        int unread = 0;
        long lastUnreadAt = 0;
        List<Message> messages = thread(st, g.id);
        for (Message m : messages) {
            if (m.from.equals(me.phone) || m.ts <= readUpTo) continue;
            unread++;
            lastUnreadAt = Math.max(lastUnreadAt, m.ts);
        }
        JSONArray members = new JSONArray();
        members.put(g.founder);
        for (String m : g.members) {
            if (!m.equals(g.founder)) members.put(m);
        }
        return new JSONObject()
                .put("id", g.id)
                .put("name", p.name.isEmpty() ? g.id : p.name)
                .put("comment", p.comment)
                .put("avatarUrl", p.avatarUrl)
                .put("members", members)
                .put("founder", g.founder)
                .put("parentGroupId", p.parentGroupId)
                .put("parentPeerPhone", p.parentPeerPhone)
                .put("show_all_nested_subgroups", p.showAllNested)
                .put("batchClosed", p.batchClosed)
                .put("attendanceTrackers", p.attendanceTrackers)
                .put("messageCount", messages.size())
                .put("unreadCount", unread)
                .put("lastUnreadAt", lastUnreadAt);
    }

    private static Group member(Exchange x, Account me, String groupId) throws ApiError {
        if (!GROUP_ID.matcher(groupId).matches()) throw new ApiError(400, "bad_group_id");
        Group g = x.state.groups.get(groupId);
        if (g == null || !g.members.contains(me.phone)) throw new ApiError(403, "not_in_group");
        return g;
    }

    private static Message ownMessage(Exchange x, Account me, JSONObject in) throws ApiError {
        Group g = member(x, me, in.optString("groupId", "").trim());
        Message m = find(thread(x.state, g.id), in.optString("id", ""));
        if (!m.from.equals(me.phone)) throw new ApiError(403, "not_own_message");
        if (m.body.optBoolean("deleted", false)) throw new ApiError(400, "message_deleted");
        return m;
    }

    private static List<Message> thread(StubState st, String groupId) {
        List<Message> t = st.threads.get("g:" + groupId);
        return t != null ? t : Collections.emptyList();
    }

    private static Message find(List<Message> list, String id) throws ApiError {
        for (Message m : list) {
            if (m.id.equals(id)) return m;
        }
        throw new ApiError(404, "message_not_found");
    }

    private static boolean anyMatches(List<Message> list, String q) {
        for (Message m : list) {
            if (matches(m, q)) return true;
        }
        return false;
    }

    /** Text, file name or voice-message text contain q (lower case); deleted messages never match. */
    private static boolean matches(Message m, String q) {
        if (m.body.optBoolean("deleted", false)) return false;
        JSONObject meta = m.body.optJSONObject("meta");
        String hay = m.body.optString("text", "") + "\n" + m.body.optString("fileName", "") + "\n"
                + (meta != null ? meta.optString("rationText", "") : "");
        return hay.toLowerCase(Locale.ROOT).contains(q);
    }
}

// Stands in for the backend's video channels and e-cards. Channels: each account owns up to
// MAX_CHANNELS channels (name, description, links, cover) with videos (file, poster, texts, link
// pins, reactions, comments, views); every viewer has a "seen" time per channel, from which the
// unread counts come; video stats count views per day and the chat invites (meta.vcInvite) sent
// for the video. E-cards: the public card page /card?p= (HTML with the LansarelCardShare bridge
// calls), its picture /card/shot (also served as the share picture /api/v1/card/scroll-mp4), the
// owner's card media and the visits of the page (by link or by QR code, src=qr) per day, and the
// admin's page of all cards' visits /ext-visits.html.
package com.lansarel.stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lansarel.stubs.LansarelStubServer.ApiError;
import com.lansarel.stubs.LansarelStubServer.Exchange;
import com.lansarel.stubs.StubState.Account;
import com.lansarel.stubs.StubState.Media;
import com.lansarel.stubs.StubState.Message;

final class VideoChannelRoutes {

    static final int MAX_CHANNELS = 5;
    static final int STATS_DAYS = 30;
    static final long DAY_MS = 24 * 3600_000L;

    static final class Video {
        String id;
        String file = "";
        String url = "";
        String posterUrl = "";
        String title = "";
        String description = "";
        long uploadedAt;
        JSONArray links = new JSONArray();
        /** emoji to phones, in order of first use. */
        final Map<String, List<String>> reactions = new LinkedHashMap<>();
        final JSONArray comments = new JSONArray();
        /** One entry per recorded view: {phone, at}. */
        final List<Object[]> views = new ArrayList<>();
    }

    static final class Channel {
        String id;
        String owner;
        String name = "";
        String description = "";
        JSONArray links = new JSONArray();
        String coverUrl = "";
        final List<Video> videos = new ArrayList<>();
    }

    /** Owner phone to its channels, in creation order. */
    private final Map<String, List<Channel>> channels = new LinkedHashMap<>();
    /** viewer|owner|channelId to the time the viewer last saw the channel. */
    private final Map<String, Long> seen = new HashMap<>();
    /** Card owner to its media items {id, kind, url, name, poster}. */
    private final Map<String, JSONArray> cardMedia = new HashMap<>();
    /** Card owner to its visits {at, src}. */
    private final Map<String, List<Object[]>> visits = new HashMap<>();
    private long nextId = 1;

    private VideoChannelRoutes() {}

    static void register(LansarelStubServer s) {
        new VideoChannelRoutes().routes(s);
    }

    private void routes(LansarelStubServer s) {
        s.route("GET", "/api/v1/video-channels", x -> {
            Account me = x.account();
            JSONArray arr = new JSONArray();
            for (List<Channel> list : channels.values()) {
                for (Channel c : list) arr.put(item(x.state, c, me));
            }
            return LansarelStubServer.ok(new JSONObject().put("channels", arr));
        });
        s.route("GET", "/api/v1/video-channels/mine", x -> {
            Account me = x.account();
            JSONArray arr = new JSONArray();
            for (Channel c : mine(me.phone)) arr.put(item(x.state, c, me));
            return LansarelStubServer.ok(new JSONObject().put("channels", arr));
        });
        s.route("GET", "/api/v1/video-channels/feed", x -> {
            Account me = x.account();
            List<JSONObject> all = new ArrayList<>();
            for (List<Channel> list : channels.values()) {
                for (Channel c : list) {
                    for (Video v : c.videos) all.add(videoJson(x.state, c, v, me));
                }
            }
            all.sort((a, b) -> Long.compare(b.optLong("uploadedAt"), a.optLong("uploadedAt")));
            return LansarelStubServer.ok(new JSONObject().put("videos", new JSONArray(all)));
        });
        s.route("GET", "/api/v1/video-channels/channel", x -> {
            Account me = x.account();
            Channel c = find(ownerOf(x.query("phoneKey")), x.query("channelId"));
            JSONObject out = new JSONObject();
            if (c != null) out.put("channel", detail(x.state, c, me));
            return LansarelStubServer.ok(out);
        });
        s.route("GET", "/api/v1/video-channels/mine/channel", x -> {
            Account me = x.account();
            Channel c = find(me.phone, x.query("channelId"));
            JSONObject out = new JSONObject();
            if (c != null) out.put("channel", detail(x.state, c, me));
            return LansarelStubServer.ok(out);
        });
        s.route("POST", "/api/v1/video-channels/mine/save", this::save);
        s.route("POST", "/api/v1/video-channels/seen", x -> {
            Account me = x.account();
            JSONObject in = x.json();
            Channel c = find(ownerOf(in.optString("phoneKey")), in.optString("channelId"));
            if (c == null) throw new ApiError(404, "channel_not_found");
            seen.put(me.phone + "|" + c.owner + "|" + c.id, System.currentTimeMillis());
            return LansarelStubServer.ok(new JSONObject().put("unreadTotal", unreadTotal(me.phone)));
        });
        s.route("POST", "/api/v1/video-channels/seen-all", x -> {
            Account me = x.account();
            long now = System.currentTimeMillis();
            for (List<Channel> list : channels.values()) {
                for (Channel c : list) seen.put(me.phone + "|" + c.owner + "|" + c.id, now);
            }
            return LansarelStubServer.ok(new JSONObject().put("unreadTotal", unreadTotal(me.phone)));
        });
        s.route("POST", "/api/v1/video-channels/videos/upload", this::upload);
        s.route("POST", "/api/v1/video-channels/videos/update", this::update);
        s.route("POST", "/api/v1/video-channels/videos/link-image", this::linkImage);
        s.route("POST", "/api/v1/video-channels/videos/delete", x -> {
            Account me = x.account();
            JSONObject in = x.json();
            Channel c = own(me, in.optString("channelId"));
            c.videos.remove(video(c, in.optString("videoId")));
            return LansarelStubServer.ok(new JSONObject());
        });
        s.route("POST", "/api/v1/video-channels/cover", x -> {
            Account me = x.account();
            JSONObject in = x.json();
            Channel c = own(me, in.optString("channelId"));
            c.coverUrl = store(x.state, me, "cover.jpg", "image/jpeg", in.optString("imageBase64"));
            return LansarelStubServer.ok(new JSONObject().put("coverUrl", c.coverUrl));
        });
        s.route("POST", "/api/v1/video-channels/cover/delete", x -> {
            Account me = x.account();
            own(me, x.json().optString("channelId")).coverUrl = "";
            return LansarelStubServer.ok(new JSONObject());
        });
        s.route("POST", "/api/v1/video-channels/videos/react", x -> {
            Account me = x.account();
            JSONObject in = x.json();
            Video v = video(channelOf(in), in.optString("videoId"));
            String emoji = in.optString("emoji", "").trim();
            if (emoji.isEmpty()) throw new ApiError(400, "bad_emoji");
            List<String> users = v.reactions.computeIfAbsent(emoji, k -> new ArrayList<>());
            if (!users.remove(me.phone)) users.add(me.phone);
            if (users.isEmpty()) v.reactions.remove(emoji);
            return LansarelStubServer.ok(new JSONObject().put("reactions", reactionsJson(v)));
        });
        s.route("POST", "/api/v1/video-channels/videos/comment", x -> {
            Account me = x.account();
            JSONObject in = x.json();
            Video v = video(channelOf(in), in.optString("videoId"));
            String text = in.optString("text", "").trim();
            if (text.isEmpty()) throw new ApiError(400, "empty_text");
            v.comments.put(new JSONObject().put("id", "c" + (nextId++)).put("parentId", in.optString("parentId", ""))
                    .put("phone", me.phone).put("text", text).put("authorName", me.name())
                    .put("authorAvatarUrl", me.profile.optString("avatarUrl", "")));
            return LansarelStubServer.ok(new JSONObject().put("comments", v.comments));
        });
        s.route("POST", "/api/v1/video-channels/videos/view", x -> {
            Account me = x.account();
            JSONObject in = x.json();
            Video v = video(channelOf(in), in.optString("videoId"));
            v.views.add(new Object[]{me.phone, System.currentTimeMillis()});
            return LansarelStubServer.ok(new JSONObject().put("viewCount", v.views.size()));
        });
        s.route("GET", "/api/v1/video-channels/videos/stats", this::stats);
        s.route("GET", "/api/v1/card/visits", x -> visitsAnswer(x.state, x.account()));
        s.route("GET", "/api/v1/card/media", x ->
                LansarelStubServer.ok(new JSONObject().put("media", cardMediaOf(x.account().phone))));
        s.route("POST", "/api/v1/card/media", x -> {
            Account me = x.account();
            JSONObject in = x.json();
            String url = in.optString("url", "").trim();
            if (!url.startsWith("/media/")) throw new ApiError(400, "bad_url");
            String mime = in.optString("mime", "");
            cardMediaOf(me.phone).put(new JSONObject().put("id", "m" + (nextId++))
                    .put("kind", mime.startsWith("video") ? "video" : "image")
                    .put("url", url).put("name", in.optString("name", "")).put("poster", ""));
            return LansarelStubServer.ok(new JSONObject().put("media", cardMediaOf(me.phone)));
        });
        s.route("POST", "/api/v1/card/media/order", x -> {
            Account me = x.account();
            JSONArray order = x.json().optJSONArray("order");
            JSONArray cur = cardMediaOf(me.phone);
            JSONArray next = new JSONArray();
            for (int i = 0; order != null && i < order.length(); i++) {
                for (int k = 0; k < cur.length(); k++) {
                    JSONObject m = cur.getJSONObject(k);
                    if (m.optString("id").equals(order.optString(i)) && !contains(next, m)) next.put(m);
                }
            }
            for (int k = 0; k < cur.length(); k++) {
                if (!contains(next, cur.getJSONObject(k))) next.put(cur.getJSONObject(k));
            }
            cardMedia.put(me.phone, next);
            return LansarelStubServer.ok(new JSONObject().put("media", next));
        });
        s.route("POST", "/api/v1/card/media/delete", x -> {
            Account me = x.account();
            String id = x.json().optString("id", "");
            JSONArray cur = cardMediaOf(me.phone);
            boolean found = false;
            for (int k = cur.length() - 1; k >= 0; k--) {
                if (cur.getJSONObject(k).optString("id").equals(id)) {
                    cur.remove(k);
                    found = true;
                }
            }
            if (!found) throw new ApiError(404, "media_not_found");
            return LansarelStubServer.ok(new JSONObject().put("media", cur));
        });
        s.route("GET", "/card", this::cardPage);
        s.route("GET", "/card/shot", this::cardShot);
        s.route("GET", "/ext-visits.html", this::visitsPage);
        // The app saves this answer as its share picture (warm.png) and sends it as an image.
        s.route("GET", "/api/v1/card/scroll-mp4", this::cardShot);
    }

    // ---- channels ----

    private MockResponse save(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        String name = in.optString("name", "").trim();
        if (name.isEmpty()) throw new ApiError(400, "name_required");
        Channel c;
        if (in.optBoolean("createNew", false)) {
            if (mine(me.phone).size() >= MAX_CHANNELS) throw new ApiError(400, "max_channels");
            c = new Channel();
            c.id = mine(me.phone).isEmpty() ? "default" : "ch" + (nextId++);
            c.owner = me.phone;
            mine(me.phone).add(c);
        } else {
            c = own(me, in.optString("channelId"));
        }
        c.name = name;
        c.description = in.optString("description", "").trim();
        JSONArray links = new JSONArray();
        JSONArray inLinks = in.optJSONArray("links");
        for (int i = 0; inLinks != null && i < inLinks.length(); i++) {
            JSONObject l = inLinks.optJSONObject(i);
            String url = l != null ? l.optString("url", "").trim() : "";
            if (!url.isEmpty()) links.put(new JSONObject().put("url", url).put("title", l.optString("title", "")));
        }
        c.links = links;
        return LansarelStubServer.ok(new JSONObject().put("channel", detail(x.state, c, me)));
    }

    private MockResponse upload(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        Channel c = own(me, in.optString("channelId"));
        String url = in.optString("url", "").trim();
        if (!url.startsWith("/media/")) throw new ApiError(400, "bad_url");
        Video v;
        String replaceId = in.optString("videoId", "").trim();
        if (!replaceId.isEmpty()) {
            v = video(c, replaceId);
        } else {
            v = new Video();
            v.id = "v" + (nextId++);
            v.uploadedAt = System.currentTimeMillis();
            c.videos.add(0, v);
        }
        v.url = url;
        v.file = in.optString("file", "").trim();
        v.title = in.optString("title", "").trim();
        v.description = in.optString("description", "").trim();
        return LansarelStubServer.ok(new JSONObject().put("videoId", v.id));
    }

    private MockResponse update(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        Channel c = own(me, in.optString("channelId"));
        Video v = video(c, in.optString("videoId"));
        if (in.has("title")) v.title = in.optString("title", "").trim();
        if (in.has("description")) v.description = in.optString("description", "").trim();
        if (in.has("links")) v.links = in.optJSONArray("links");
        if (in.has("posterUrl")) v.posterUrl = in.optString("posterUrl", "");
        if (in.has("url")) {
            v.url = in.optString("url", "");
            v.file = in.optString("file", v.file);
        }
        return LansarelStubServer.ok(new JSONObject().put("channel", detail(x.state, c, me)).put("posterUrl", v.posterUrl));
    }

    private MockResponse linkImage(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        Channel c = own(me, in.optString("channelId"));
        Video v = video(c, in.optString("videoId"));
        String url = in.optString("url", "");
        if (url.isEmpty()) url = store(x.state, me, "link.jpg", "image/jpeg", in.optString("imageBase64"));
        String linkId = in.optString("linkId", "");
        for (int i = 0; i < v.links.length(); i++) {
            JSONObject l = v.links.getJSONObject(i);
            if (l.optString("id").equals(linkId)) l.put("imageUrl", url);
        }
        return LansarelStubServer.ok(new JSONObject().put("imageUrl", url));
    }

    /** Owner only: views per day and chat invites sent for the video per day (last 30 days). */
    private MockResponse stats(Exchange x) throws Exception {
        Account me = x.account();
        Channel c = find(ownerOf(x.query("phoneKey")), x.query("channelId"));
        if (c == null) throw new ApiError(404, "channel_not_found");
        if (!c.owner.equals(me.phone)) throw new ApiError(403, "not_owner");
        Video v = video(c, x.query("videoId"));
        List<Object[]> shares = new ArrayList<>();
        for (List<Message> thread : x.state.threads.values()) {
            for (Message m : thread) {
                JSONObject meta = m.body.optJSONObject("meta");
                JSONObject inv = meta != null ? meta.optJSONObject("vcInvite") : null;
                if (inv != null && v.id.equals(inv.optString("videoId"))
                        && c.owner.substring(1).equals(inv.optString("phoneKey").replaceAll("\\D", ""))) {
                    shares.add(new Object[]{m.from, m.ts});
                }
            }
        }
        return LansarelStubServer.ok(new JSONObject()
                .put("viewCount", v.views.size()).put("days", perDay(x.state, v.views))
                .put("shareCount", shares.size()).put("shareDays", perDay(x.state, shares)));
    }

    private Channel channelOf(JSONObject in) throws ApiError {
        Channel c = find(ownerOf(in.optString("phoneKey")), in.optString("channelId"));
        if (c == null) throw new ApiError(404, "channel_not_found");
        return c;
    }

    private List<Channel> mine(String phone) {
        return channels.computeIfAbsent(phone, k -> new ArrayList<>());
    }

    /** The caller's channel; not_found when the caller has no such channel. */
    private Channel own(Account me, String channelId) throws ApiError {
        Channel c = find(me.phone, channelId);
        if (c == null) throw new ApiError(404, "channel_not_found");
        return c;
    }

    private Channel find(String owner, String channelId) {
        if (owner == null) return null;
        String id = channelId == null || channelId.trim().isEmpty() ? "default" : channelId.trim();
        for (Channel c : channels.getOrDefault(owner, new ArrayList<>())) {
            if (c.id.equals(id)) return c;
        }
        return null;
    }

    private static Video video(Channel c, String id) throws ApiError {
        for (Video v : c.videos) {
            if (v.id.equals(id) || (!v.file.isEmpty() && v.file.equals(id))) return v;
        }
        throw new ApiError(404, "video_not_found");
    }

    /** phoneKey is the owner's phone in digits, with or without "+". */
    private static String ownerOf(String phoneKey) {
        String d = phoneKey == null ? "" : phoneKey.replaceAll("\\D", "");
        return d.isEmpty() ? null : "+" + d;
    }

    private int unread(String viewer, Channel c) {
        if (c.owner.equals(viewer)) return 0;
        long since = seen.getOrDefault(viewer + "|" + c.owner + "|" + c.id, 0L);
        int n = 0;
        for (Video v : c.videos) {
            if (v.uploadedAt > since) n++;
        }
        return n;
    }

    private int unreadTotal(String viewer) {
        int n = 0;
        for (List<Channel> list : channels.values()) {
            for (Channel c : list) n += unread(viewer, c);
        }
        return n;
    }

    private JSONObject item(StubState st, Channel c, Account me) throws JSONException {
        Account owner = st.accounts.get(c.owner);
        return new JSONObject().put("phoneKey", c.owner.substring(1)).put("phone", c.owner)
                .put("channelId", c.id).put("channelName", c.name).put("description", c.description)
                .put("coverUrl", c.coverUrl).put("videoCount", c.videos.size())
                .put("ownerName", owner != null ? owner.name() : "")
                .put("ownerAvatarUrl", owner != null ? owner.profile.optString("avatarUrl", "") : "")
                .put("unread", unread(me.phone, c));
    }

    private JSONObject detail(StubState st, Channel c, Account me) throws JSONException {
        Account owner = st.accounts.get(c.owner);
        JSONArray videos = new JSONArray();
        for (Video v : c.videos) videos.put(videoJson(st, c, v, me));
        JSONObject o = item(st, c, me).put("links", c.links).put("videos", videos)
                .put("isOwner", c.owner.equals(me.phone));
        if (owner != null) {
            o.put("ownerCity", owner.profile.optString("city", ""))
                    .put("ownerComment", owner.profile.optString("comment", ""))
                    .put("ownerWebsite", owner.profile.optString("website", ""));
        }
        return o;
    }

    private JSONObject videoJson(StubState st, Channel c, Video v, Account me) throws JSONException {
        Account owner = st.accounts.get(c.owner);
        JSONArray people = new JSONArray();
        for (Map.Entry<String, List<String>> e : v.reactions.entrySet()) {
            for (String ph : e.getValue()) {
                Account a = st.accounts.get(ph);
                people.put(new JSONObject().put("phone", ph).put("emoji", e.getKey())
                        .put("authorName", a != null ? a.name() : "")
                        .put("authorAvatarUrl", a != null ? a.profile.optString("avatarUrl", "") : ""));
            }
        }
        return new JSONObject().put("id", v.id).put("file", v.file).put("url", v.url).put("posterUrl", v.posterUrl)
                .put("title", v.title).put("description", v.description)
                .put("uploadedAt", String.valueOf(v.uploadedAt)).put("viewCount", v.views.size()).put("exists", true)
                .put("phoneKey", c.owner.substring(1)).put("phone", c.owner).put("channelId", c.id)
                .put("channelName", c.name).put("ownerName", owner != null ? owner.name() : "")
                .put("ownerAvatarUrl", owner != null ? owner.profile.optString("avatarUrl", "") : "")
                .put("isOwner", c.owner.equals(me.phone)).put("links", v.links)
                .put("reactions", reactionsJson(v)).put("reactionPeople", people).put("comments", v.comments);
    }

    private static JSONObject reactionsJson(Video v) throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, List<String>> e : v.reactions.entrySet()) o.put(e.getKey(), new JSONArray(e.getValue()));
        return o;
    }

    /** The last STATS_DAYS days (UTC), oldest first: {day, count, people [{phone, authorAvatarUrl}]}. */
    private static JSONArray perDay(StubState st, List<Object[]> events) throws JSONException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long today = System.currentTimeMillis() / DAY_MS;
        JSONArray days = new JSONArray();
        for (long d = today - STATS_DAYS + 1; d <= today; d++) {
            int count = 0;
            JSONArray people = new JSONArray();
            List<String> who = new ArrayList<>();
            for (Object[] e : events) {
                if ((Long) e[1] / DAY_MS != d) continue;
                count++;
                String ph = (String) e[0];
                if (who.contains(ph)) continue;
                who.add(ph);
                Account a = st.accounts.get(ph);
                people.put(new JSONObject().put("phone", ph)
                        .put("authorAvatarUrl", a != null ? a.profile.optString("avatarUrl", "") : ""));
            }
            days.put(new JSONObject().put("day", f.format(new Date(d * DAY_MS))).put("count", count).put("people", people));
        }
        return days;
    }

    private static String store(StubState st, Account me, String name, String mime, String base64) throws ApiError {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(base64 == null ? "" : base64.trim());
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "bad_image");
        }
        if (bytes.length == 0) throw new ApiError(400, "empty_file");
        Media m = st.addMedia(me.phone, name, mime, bytes, 0);
        return "/media/" + m.id + "/" + name;
    }

    // ---- e-card ----

    private JSONArray cardMediaOf(String phone) {
        return cardMedia.computeIfAbsent(phone, k -> new JSONArray());
    }

    private static boolean contains(JSONArray arr, JSONObject o) {
        for (int i = 0; i < arr.length(); i++) {
            if (arr.opt(i) == o) return true;
        }
        return false;
    }

    private MockResponse visitsAnswer(StubState st, Account me) throws JSONException {
        List<Object[]> list = visits.getOrDefault(me.phone, new ArrayList<>());
        int qr = 0;
        List<Object[]> asEvents = new ArrayList<>();
        for (Object[] v : list) {
            if ("qr".equals(v[1])) qr++;
            asEvents.add(new Object[]{"", v[0]});
        }
        JSONArray days = perDay(st, asEvents);
        for (int i = 0; i < days.length(); i++) days.getJSONObject(i).put("people", new JSONArray());
        return LansarelStubServer.ok(new JSONObject().put("total", list.size()).put("link", list.size() - qr)
                .put("qr", qr).put("days", days));
    }

    /** The admin's page of every card's visits: by link, by QR code, the last one. */
    private MockResponse visitsPage(Exchange x) throws Exception {
        if (!"admin".equals(x.account().role)) throw new ApiError(403, "admin_only");
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[]{"Визитка", "Телефон", "Всего", "По ссылке", "По QR-коду", "Последнее"});
        for (Map.Entry<String, List<Object[]>> e : visits.entrySet()) {
            int qr = 0;
            for (Object[] v : e.getValue()) if ("qr".equals(v[1])) qr++;
            Account a = x.state.accounts.get(e.getKey());
            rows.add(new Object[]{a != null ? a.name() : "", e.getKey(), e.getValue().size(), e.getValue().size() - qr, qr,
                    e.getValue().get(e.getValue().size() - 1)[0]});
        }
        return LansarelStubServer.table("Посещения", rows);
    }

    private Account cardOwner(Exchange x) throws ApiError {
        String p = x.query("p").isEmpty() ? x.query("phone") : x.query("p");
        String owner = ownerOf(p);
        Account a = owner != null ? x.state.accounts.get(owner) : null;
        if (a == null) throw new ApiError(404, "card_not_found");
        return a;
    }

    /** The public card page; each load counts as a visit (src=qr: by QR code). */
    private MockResponse cardPage(Exchange x) throws Exception {
        Account a = cardOwner(x);
        visits.computeIfAbsent(a.phone, k -> new ArrayList<>())
                .add(new Object[]{System.currentTimeMillis(), "qr".equals(x.query("src")) ? "qr" : "link"});
        String digits = a.phone.substring(1);
        String base = "http://" + x.request.getHeader("Host");
        String cardUrl = base + "/card?p=" + digits;
        String shotUrl = base + "/card/shot?p=" + digits;
        StringBuilder media = new StringBuilder();
        JSONArray items = cardMediaOf(a.phone);
        for (int i = 0; i < items.length(); i++) {
            JSONObject m = items.getJSONObject(i);
            media.append("video".equals(m.optString("kind")) ? "<video src=\"" : "<img src=\"")
                    .append(esc(m.optString("url"))).append("\">\n");
        }
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + esc(a.name()) + "</title></head><body>\n"
                + "<h1>" + esc(a.name()) + "</h1>\n<p>" + esc(a.phone) + "</p>\n<p>" + esc(a.profile.optString("city", "")) + "</p>\n"
                + media
                + "<a id=\"write\" href=\"lansarel://card/?p=" + digits + "&w=1\">Написать</a>\n"
                + "<button id=\"copy\" onclick=\"LansarelCardShare.copyLink('" + cardUrl + "')\">Скопировать ссылку</button>\n"
                + "<button id=\"share\" onclick=\"lansarelAutoShare()\">Поделиться</button>\n"
                + "<script>function lansarelAutoShare(){LansarelCardShare.shareWithShotUrl('" + cardUrl + "','"
                + shotUrl + "','" + esc(a.name()).replace("'", "") + "');}</script>\n</body></html>";
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "text/html; charset=utf-8").setBody(html);
    }

    /** The card as a PNG: name and phone on a plain background. */
    private MockResponse cardShot(Exchange x) throws Exception {
        Account a = cardOwner(x);
        BufferedImage img = new BufferedImage(720, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x1565C0));
        g.fillRect(0, 0, 720, 400);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
        g.drawString(a.name(), 40, 160);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 30));
        g.drawString(a.phone, 40, 230);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "image/png")
                .setBody(new okio.Buffer().write(out.toByteArray()));
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

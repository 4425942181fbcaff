// Stands in for the backend's account and home services: profile editing (name, details, avatar)
// with the live "phone or name taken" check, adding a contact by phone, favourites, the client
// error log, app and add-on releases (publish, latest, what's new, the APK itself) and the admin
// server and storage statistics, client errors and client statuses pages.
package com.lansarel.stubs;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lansarel.stubs.LansarelStubServer.ApiError;
import com.lansarel.stubs.LansarelStubServer.Exchange;
import com.lansarel.stubs.StubState.Account;
import com.lansarel.stubs.StubState.Group;
import com.lansarel.stubs.StubState.Media;
import com.lansarel.stubs.StubState.Message;

final class AccountRoutes {

    private static final Pattern PHONE = Pattern.compile("\\+\\d{8,15}");
    private static final int MAX_NAME = 40;
    private static final int MAX_ERRORS = 1000;

    /** A published build of the app ("app") or of an add-on. */
    static final class Release {
        int versionCode;
        String versionName;
        String notes;
        Media apk;
    }

    /** What this area keeps beside StubState, per server. */
    static final class Extra {
        final Map<String, Set<String>> favorites = new LinkedHashMap<>();
        final Map<String, Set<String>> added = new LinkedHashMap<>();
        final List<JSONObject> clientErrors = new ArrayList<>();
        final Map<String, Release> releases = new LinkedHashMap<>();
        /** Every release ever published, oldest first, for the what's-new catalog. */
        final List<Release> history = new ArrayList<>();
    }

    private static final Map<StubState, Extra> EXTRA = new WeakHashMap<>();

    private AccountRoutes() {}

    static synchronized Extra extra(StubState st) {
        return EXTRA.computeIfAbsent(st, k -> new Extra());
    }

    static void register(LansarelStubServer s) {
        s.route("POST", "/api/v1/profile", AccountRoutes::profile);
        s.route("POST", "/api/v1/profile/name", AccountRoutes::profileName);
        s.route("POST", "/api/v1/profile/avatar", AccountRoutes::profileAvatar);
        s.route("GET", "/api/v1/profile/check", AccountRoutes::profileCheck);
        s.route("POST", "/api/v1/contacts/add", AccountRoutes::addContact);
        s.route("GET", "/api/v1/favorites", AccountRoutes::favoritesGet);
        s.route("POST", "/api/v1/favorites", AccountRoutes::favoritesPut);
        s.route("POST", "/api/v1/client-errors", AccountRoutes::clientErrors);
        s.route("GET", "/client-errors.html", AccountRoutes::clientErrorsPage);
        s.route("GET", "/client-statuses.html", AccountRoutes::clientStatusesPage);
        s.route("POST", "/api/v1/app/update/publish", AccountRoutes::publish);
        s.route("GET", "/api/v1/app/update/latest", x -> latest(x, "app"));
        s.route("GET", "/api/v1/addons/latest", x -> latest(x, x.query("addon")));
        s.route("GET", "/api/v1/app/update/info", AccountRoutes::info);
        s.route("GET", "/api/v1/admin/server-stats", AccountRoutes::serverStats);
        s.route("GET", "/api/v1/admin/storage/by-contact", AccountRoutes::storageByContact);
        s.route("GET", "/api/v1/admin/storage/contact", AccountRoutes::storageContact);
        s.route("GET", "/api/v1/admin/storage/group", AccountRoutes::storageGroup);
    }

    /** City, comment, website, activity and the six lists; displayName too when sent, refused when another holds it. */
    private static MockResponse profile(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        if (in.has("displayName")) setName(x.state, me, in.optString("displayName", ""), true);
        for (String k : new String[]{"city", "comment", "website", "activity"}) {
            if (in.has(k)) me.profile.put(k, in.optString(k, "").trim());
        }
        for (String k : StubState.PROFILE_LISTS) {
            if (!in.has(k)) continue;
            JSONArray out = new JSONArray();
            JSONArray arr = in.optJSONArray(k);
            for (int i = 0; arr != null && i < arr.length(); i++) {
                String v = arr.optString(i, "").trim();
                if (!v.isEmpty()) out.put(v);
            }
            me.profile.put(k, out);
        }
        return LansarelStubServer.ok(new JSONObject().put("me", StubState.profileJson(me)));
    }

    /** A name another account holds gets " 2", " 3", ... and adjusted=true. */
    private static MockResponse profileName(Exchange x) throws Exception {
        Account me = x.account();
        String raw = x.json().optString("displayName", "");
        boolean adjusted = setName(x.state, me, raw, false);
        return LansarelStubServer.ok(new JSONObject().put("displayName", me.name()).put("adjusted", adjusted));
    }

    private static boolean setName(StubState st, Account me, String raw, boolean refuseTaken) throws Exception {
        String name = raw.trim().replaceAll("\\s+", " ");
        if (name.length() > MAX_NAME) name = name.substring(0, MAX_NAME).trim();
        if (name.isEmpty()) throw new ApiError(400, "need_name");
        if (refuseTaken && takenByOther(st, name, me)) throw new ApiError(409, "display_name_taken");
        String base = name;
        for (int n = 2; takenByOther(st, name, me); n++) name = base + " " + n;
        me.profile.put("displayName", name);
        return !name.equals(raw.trim());
    }

    private static boolean takenByOther(StubState st, String name, Account me) {
        for (Account a : st.accounts.values()) {
            if (a != me && a.name().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /** Only a file this account uploaded can become its avatar. */
    private static MockResponse profileAvatar(Exchange x) throws Exception {
        Account me = x.account();
        String url = x.json().optString("avatarUrl", "").trim();
        Media m = mediaOf(x.state, url);
        if (m == null || !m.owner.equals(me.phone)) throw new ApiError(400, "bad_avatar");
        if (!m.mime.startsWith("image/")) throw new ApiError(415, "not_an_image");
        me.profile.put("avatarUrl", url);
        return LansarelStubServer.ok(new JSONObject().put("avatarUrl", url));
    }

    /** No session needed: the create form asks before an account exists. exclude= is the asker's phone. */
    private static MockResponse profileCheck(Exchange x) throws Exception {
        String phone = x.query("phone");
        String name = x.query("name").replaceAll("\\s+", " ");
        Account exclude = x.state.accounts.get(x.query("exclude"));
        boolean phoneExists = !phone.equals(x.query("exclude")) && x.state.accounts.containsKey(phone);
        boolean nameTaken = !name.isEmpty() && takenByOther(x.state, name, exclude);
        return LansarelStubServer.ok(new JSONObject().put("phoneExists", phoneExists).put("nameTaken", nameTaken));
    }

    /** Errors come back as ok=false with the code, which the settings dialog shows. */
    private static MockResponse addContact(Exchange x) throws Exception {
        Account me = x.account();
        String phone = x.json().optString("phone", "").trim();
        if (!PHONE.matcher(phone).matches()) return refuse("bad_phone");
        if (phone.equals(me.phone)) return refuse("self");
        Account peer = x.state.accounts.get(phone);
        if (peer == null) return refuse("not_found");
        boolean already = !extra(x.state).added.computeIfAbsent(me.phone, k -> new LinkedHashSet<>()).add(phone);
        return LansarelStubServer.ok(new JSONObject().put("phone", phone)
                .put("displayName", peer.name().isEmpty() ? phone : peer.name()).put("already", already));
    }

    private static MockResponse refuse(String code) throws Exception {
        return LansarelStubServer.json(200, LansarelStubServer.error(code));
    }

    private static MockResponse favoritesGet(Exchange x) throws Exception {
        Account me = x.account();
        Set<String> fav = extra(x.state).favorites.get(me.phone);
        return LansarelStubServer.ok(new JSONObject().put("phones", new JSONArray(fav != null ? fav : new LinkedHashSet<>())));
    }

    /** Replaces the list; only phones of existing accounts are kept. */
    private static MockResponse favoritesPut(Exchange x) throws Exception {
        Account me = x.account();
        JSONArray arr = x.json().optJSONArray("phones");
        Set<String> fav = new LinkedHashSet<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            String p = arr.optString(i, "").trim();
            if (x.state.accounts.containsKey(p) && !p.equals(me.phone)) fav.add(p);
        }
        extra(x.state).favorites.put(me.phone, fav);
        return LansarelStubServer.ok(new JSONObject().put("phones", new JSONArray(fav)));
    }

    /** Keeps the last MAX_ERRORS entries with the sender and its device. */
    private static MockResponse clientErrors(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        JSONArray errors = in.optJSONArray("errors");
        List<JSONObject> log = extra(x.state).clientErrors;
        for (int i = 0; errors != null && i < errors.length(); i++) {
            JSONObject e = errors.optJSONObject(i);
            if (e == null) continue;
            log.add(new JSONObject(e.toString()).put("phone", me.phone).put("client", in.optJSONObject("client")));
        }
        while (log.size() > MAX_ERRORS) log.remove(0);
        return LansarelStubServer.ok(new JSONObject().put("stored", errors != null ? errors.length() : 0));
    }

    /** The admin's page of the stored client errors, newest first, with the sender's phone and device. */
    private static MockResponse clientErrorsPage(Exchange x) throws Exception {
        admin(x);
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[]{"Время", "Телефон", "Устройство", "Уровень", "Где", "Сообщение", "Стек"});
        List<JSONObject> log = extra(x.state).clientErrors;
        for (int i = log.size() - 1; i >= 0; i--) {
            JSONObject e = log.get(i);
            rows.add(new Object[]{e.optLong("ts"), e.optString("phone"), device(e), e.optString("level"),
                    e.optString("where"), e.optString("msg"), e.optString("stack")});
        }
        return LansarelStubServer.table("Ошибки приложения", rows);
    }

    /** The admin's page of each account's last status: when it was last seen, its last reported device, push. */
    private static MockResponse clientStatusesPage(Exchange x) throws Exception {
        admin(x);
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[]{"Телефон", "Имя", "Последний раз в сети", "Устройство", "Push"});
        for (Account a : x.state.accounts.values()) {
            JSONObject last = null;
            for (JSONObject e : extra(x.state).clientErrors) if (e.optString("phone").equals(a.phone)) last = e;
            rows.add(new Object[]{a.phone, a.name(), a.lastSeen, last != null ? device(last) : "—",
                    x.state.pushTokens.containsValue(a.phone) ? "да" : "нет"});
        }
        return LansarelStubServer.table("Состояния приложения", rows);
    }

    /** "model, Android release, app version" of the client an error came from. */
    private static String device(JSONObject error) {
        JSONObject c = error.optJSONObject("client");
        return c == null ? "—" : c.optString("model") + ", Android " + c.optString("android") + ", " + c.optString("appVersion");
    }

    /** Admins publish a build: the body is the APK; ?addon= (app by default), versionCode, versionName, notes. */
    private static MockResponse publish(Exchange x) throws Exception {
        Account me = admin(x);
        byte[] apk = x.bytes();
        if (apk.length == 0) throw new ApiError(400, "empty_file");
        int code;
        try {
            code = Integer.parseInt(x.query("versionCode"));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "bad_version");
        }
        String addon = x.query("addon").isEmpty() ? "app" : x.query("addon");
        Release r = new Release();
        r.versionCode = code;
        r.versionName = x.query("versionName");
        r.notes = x.query("notes");
        r.apk = x.state.addMedia(me.phone, addon + "_" + code + ".apk", "application/vnd.android.package-archive", apk, 0);
        Release prev = extra(x.state).releases.get(addon);
        if (prev == null || prev.versionCode <= code) extra(x.state).releases.put(addon, r);
        extra(x.state).history.add(r);
        return LansarelStubServer.ok(new JSONObject().put("downloadUrl", url(r.apk)));
    }

    /** ok with an empty downloadUrl when nothing is published. */
    private static MockResponse latest(Exchange x, String addon) throws Exception {
        Release r = extra(x.state).releases.get(addon);
        JSONObject o = new JSONObject();
        if (r != null) {
            o.put("versionCode", r.versionCode).put("versionName", r.versionName)
                    .put("downloadUrl", url(r.apk)).put("size", r.apk.bytes.length).put("filename", r.apk.name);
        } else {
            o.put("versionCode", 0).put("versionName", "").put("downloadUrl", "");
        }
        return LansarelStubServer.ok(o);
    }

    /** One line per published build with notes, newest first: "versionName (versionCode): notes". */
    private static MockResponse info(Exchange x) throws Exception {
        StringBuilder sb = new StringBuilder();
        List<Release> h = extra(x.state).history;
        for (int i = h.size() - 1; i >= 0; i--) {
            Release r = h.get(i);
            if (r.notes == null || r.notes.isEmpty()) continue;
            sb.append(r.versionName).append(" (").append(r.versionCode).append("): ").append(r.notes).append('\n');
        }
        return LansarelStubServer.ok(new JSONObject().put("text", sb.toString().trim()));
    }

    private static MockResponse serverStats(Exchange x) throws Exception {
        admin(x);
        Runtime rt = Runtime.getRuntime();
        File root = new File(".").getAbsoluteFile();
        double load = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
        long dmBytes = 0, groupBytes = 0;
        for (Map.Entry<String, List<Message>> t : x.state.threads.entrySet()) {
            long n = 0;
            for (Message m : t.getValue()) n += m.toJson().toString().length();
            if (t.getKey().startsWith("g:")) groupBytes += n; else dmBytes += n;
        }
        long uploads = 0;
        for (Media m : x.state.media.values()) uploads += m.bytes.length;
        JSONObject server = new JSONObject()
                .put("hostname", "lansarel-stub")
                .put("nodeVersion", "java " + System.getProperty("java.version"))
                .put("cpu", new JSONObject().put("cores", rt.availableProcessors())
                        .put("loadPercent", load < 0 ? 0 : Math.round(load * 100.0 / rt.availableProcessors())))
                .put("memory", new JSONObject().put("totalBytes", rt.totalMemory())
                        .put("freeBytes", rt.freeMemory()).put("usedBytes", rt.totalMemory() - rt.freeMemory()))
                .put("diskLansarelData", new JSONObject().put("totalBytes", root.getTotalSpace())
                        .put("freeBytes", root.getUsableSpace()).put("usedBytes", root.getTotalSpace() - root.getUsableSpace()))
                .put("diskBreakdown", new JSONObject().put("clients", new JSONObject()
                        .put("uploadsBytes", uploads).put("privateChatJsonBytes", dmBytes)
                        .put("groupChatJsonBytes", groupBytes).put("totalBytes", uploads + dmBytes + groupBytes)));
        return LansarelStubServer.ok(new JSONObject().put("server", server).put("users", new JSONObject()
                .put("total", x.state.accounts.size()).put("sessions", x.state.tokens.size())));
    }

    /** Bytes of uploaded files per owner and per group (files sent in the group). */
    private static MockResponse storageByContact(Exchange x) throws Exception {
        admin(x);
        JSONArray contacts = new JSONArray();
        for (Account a : x.state.accounts.values()) {
            long total = 0;
            for (Media m : x.state.media.values()) if (m.owner.equals(a.phone)) total += m.bytes.length;
            contacts.put(new JSONObject().put("phone", a.phone).put("displayName", a.name())
                    .put("avatarUrl", a.profile.optString("avatarUrl", "")).put("totalBytes", total)
                    .put("lastSeenTs", a.lastSeen));
        }
        JSONArray groups = new JSONArray();
        for (Group g : x.state.groups.values()) {
            long total = 0;
            for (Media m : groupMedia(x.state, g)) total += m.bytes.length;
            groups.put(new JSONObject().put("groupId", g.id).put("displayName", g.id).put("avatarUrl", "")
                    .put("totalBytes", total).put("membersCount", g.members.size()));
        }
        return LansarelStubServer.ok(new JSONObject().put("contacts", contacts).put("groups", groups));
    }

    private static MockResponse storageContact(Exchange x) throws Exception {
        admin(x);
        Account a = x.state.accounts.get(x.query("phone"));
        if (a == null) throw new ApiError(404, "no_contact");
        List<Media> files = new ArrayList<>();
        for (Media m : x.state.media.values()) if (m.owner.equals(a.phone)) files.add(m);
        JSONObject row = detail(files).put("displayName", a.name())
                .put("avatarUrl", a.profile.optString("avatarUrl", "")).put("lastSeenTs", a.lastSeen);
        return LansarelStubServer.ok(new JSONObject().put("contact", row));
    }

    private static MockResponse storageGroup(Exchange x) throws Exception {
        admin(x);
        Group g = x.state.groups.get(x.query("groupId"));
        if (g == null) throw new ApiError(404, "no_group");
        JSONObject row = detail(groupMedia(x.state, g)).put("displayName", g.id).put("membersCount", g.members.size());
        return LansarelStubServer.ok(new JSONObject().put("group", row));
    }

    /** byKind (photos, videos, other, total) and the files, biggest first. */
    private static JSONObject detail(List<Media> files) throws Exception {
        long photos = 0, videos = 0, other = 0;
        files.sort((p, q) -> Integer.compare(q.bytes.length, p.bytes.length));
        JSONArray arr = new JSONArray();
        for (Media m : files) {
            String kind = m.mime.startsWith("image/") ? "photo" : m.mime.startsWith("video/") ? "video" : "other";
            if (kind.equals("photo")) photos += m.bytes.length;
            else if (kind.equals("video")) videos += m.bytes.length;
            else other += m.bytes.length;
            arr.put(new JSONObject().put("kind", kind).put("name", m.name).put("bytes", m.bytes.length));
        }
        long total = photos + videos + other;
        return new JSONObject().put("byKind", new JSONObject().put("photos", photos).put("videos", videos)
                .put("other", other).put("total", total)).put("totalBytes", total).put("files", arr);
    }

    private static List<Media> groupMedia(StubState st, Group g) {
        List<Media> out = new ArrayList<>();
        List<Message> thread = st.threads.get("g:" + g.id);
        for (Message m : thread != null ? thread : new ArrayList<Message>()) {
            Media md = mediaOf(st, m.body.optString("mediaUrl", ""));
            if (md != null && !out.contains(md)) out.add(md);
        }
        return out;
    }

    private static Account admin(Exchange x) throws ApiError {
        Account me = x.account();
        if (!"admin".equals(me.role)) throw new ApiError(403, "admin_only");
        return me;
    }

    private static Media mediaOf(StubState st, String path) {
        if (path == null || !path.startsWith("/media/")) return null;
        String rest = path.substring("/media/".length());
        int slash = rest.indexOf('/');
        return st.media.get(slash >= 0 ? rest.substring(0, slash) : rest);
    }

    private static String url(Media m) throws Exception {
        return "/media/" + m.id + "/" + URLEncoder.encode(m.name, StandardCharsets.UTF_8.name()).replace("+", "%20");
    }
}

package com.lansarel.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.database.Cursor;
import android.provider.OpenableColumns;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Iterator;
import java.util.HashMap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collection;

/**
 * HTTP-клиент к серверу приложения: телефоны и адреса, выбор сервера, вход, контакты, сообщения и
 * медиа. Ошибки сервера доходят до вызывающих как текст исключения: invalid_token, not_in_group,
 * bad_group_id, http_NNN.
 */
public final class LansarelApi {

    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    private static final String PREF_SERVER = "lansarel_api_server_choice";
    private static final String K_MANUAL = "manual";
    private static final String K_MANUAL_BASE = "manual_base";
    private static final int[] PHONE_COLORS = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF7986CB, 0xFF4FC3F7,
            0xFF4DB6AC, 0xFF81C784, 0xFFFFB74D, 0xFFA1887F, 0xFF90A4AE
    };

    /** One client for the whole app; Glide gets it too, so both share the connection pool. */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();
    /** Health pings must answer quickly, or the base counts as unreachable. */
    private static final OkHttpClient PING = HTTP.newBuilder()
            .callTimeout(3, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build();

    /** The last contacts answer per token. */
    private static final ConcurrentHashMap<String, ContactsFetchResult> CONTACTS_CACHE = new ConcurrentHashMap<>();

    private LansarelApi() {}

    public static OkHttpClient httpClient() {
        return HTTP;
    }

    /** Выгрузка: процент отправленного, 0–100. */
    public interface UploadProgressListener {
        void onProgress(int percent);
    }

    /**
     * Own profile fields as the server sent them. has*Field tells whether the answer held the
     * field at all, so an absent field never overwrites what is stored locally.
     */
    public static class MyProfileFields {
        public boolean hasMyAvatarUrlField;
        public String myAvatarUrl;
        public boolean hasMyDisplayNameField;
        public String myDisplayName;
        public boolean hasMyCityField;
        public String myCity;
        public boolean hasMyCommentField;
        public String myComment;
        public boolean hasMyWebsiteField;
        public String myWebsite;
        public boolean hasMyActivityField;
        public String myActivity;
        public boolean hasMyPhonesField;
        public List<String> myPhones;
        public boolean hasMyWhatsappField;
        public List<String> myWhatsapp;
        public boolean hasMyTelegramField;
        public List<String> myTelegram;
        public boolean hasMyInstagramField;
        public List<String> myInstagram;
        public boolean hasMyYoutubeField;
        public List<String> myYoutube;
        public boolean hasMyEmailsField;
        public List<String> myEmails;

        void readMe(JSONObject me) {
            if (me == null) return;
            hasMyAvatarUrlField = me.has("avatarUrl");
            myAvatarUrl = str(me, "avatarUrl");
            hasMyDisplayNameField = me.has("displayName");
            myDisplayName = str(me, "displayName");
            hasMyCityField = me.has("city");
            myCity = str(me, "city");
            hasMyCommentField = me.has("comment");
            myComment = str(me, "comment");
            hasMyWebsiteField = me.has("website");
            myWebsite = str(me, "website");
            hasMyActivityField = me.has("activity");
            myActivity = str(me, "activity");
            hasMyPhonesField = me.has("phones");
            myPhones = strings(me.optJSONArray("phones"));
            hasMyWhatsappField = me.has("whatsapp");
            myWhatsapp = strings(me.optJSONArray("whatsapp"));
            hasMyTelegramField = me.has("telegram");
            myTelegram = strings(me.optJSONArray("telegram"));
            hasMyInstagramField = me.has("instagram");
            myInstagram = strings(me.optJSONArray("instagram"));
            hasMyYoutubeField = me.has("youtube");
            myYoutube = strings(me.optJSONArray("youtube"));
            hasMyEmailsField = me.has("emails");
            myEmails = strings(me.optJSONArray("emails"));
        }
    }

    /** Ответ входа или создания аккаунта. ok только при выданном токене. */
    public static final class AuthResult extends MyProfileFields {
        public boolean ok;
        public String token;
        public String phone;
        public String role;
        /** Server code (wrong_pin, pin_locked, ...) or a client one (empty_response, html_response, invalid_json, bad_response). */
        public String error;
        public boolean needCreate;
        public String suggestedName;
        /** -1 when the server did not say. */
        public int attemptsLeft = -1;
        public long retryAfterSec;
        /** The start of an answer that was not JSON. */
        public String responsePreview;
        public boolean nameAdjusted;
    }

    /** Контакты и собственный профиль. contacts никогда не null. */
    public static final class ContactsFetchResult extends MyProfileFields {
        public final List<ContactItem> contacts = new ArrayList<>();
    }

    /** Одна проверка /api/v1/health. */
    public static final class PingResult {
        /** An HTTP answer arrived, whatever its status. */
        public boolean completed;
        public String error;
        public long roundTripMs;
        public int httpCode;
        public boolean jsonOk;
        public String service = "";
        public String url = "";
    }

    // ---- Phones and URLs ----

    /**
     * "+" and 8–15 digits, or null for what is no phone. Without "+" only Russian forms are
     * taken: 8XXXXXXXXXX and 7XXXXXXXXXX become +7XXXXXXXXXX, and 9XXXXXXXXX gets +7. Spaces,
     * brackets, dots and dashes are ignored. Normalizing a result again gives the same result.
     */
    public static String normalizePhone(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty() || !s.matches("\\+?[0-9 ()\\-.]+")) return null;
        String d = s.replaceAll("\\D", "");
        if (!s.startsWith("+")) {
            if (d.length() == 11 && (d.charAt(0) == '8' || d.charAt(0) == '7')) {
                d = "7" + d.substring(1);
            } else if (d.length() == 10 && d.charAt(0) == '9') {
                d = "7" + d;
            } else {
                return null;
            }
        }
        if (d.length() < 8 || d.length() > 15) return null;
        return "+" + d;
    }

    /** A stable colour per phone: differently written copies of one number get the same one. */
    public static int colorForPhone(String phone) {
        String n = normalizePhone(phone);
        String key = n != null ? n : (phone != null ? phone.trim() : "");
        return PHONE_COLORS[(key.hashCode() & 0x7fffffff) % PHONE_COLORS.length];
    }

    /**
     * A server path becomes a URL on the working base. URLs with a scheme (http, content, file,
     * data) and local file paths are returned trimmed; null or blank gives "".
     */
    public static String absoluteUrl(Context ctx, String path) {
        if (path == null) return "";
        String p = path.trim();
        if (p.isEmpty() || p.matches("(?s)^[A-Za-z][A-Za-z0-9+.-]*:.*")) return p;
        if (p.startsWith("/storage/") || p.startsWith("/data/") || p.startsWith("/sdcard/")) return p;
        return workingBase(ctx) + (p.startsWith("/") ? p : "/" + p);
    }

    /** Glide source for an avatar: "" when there is none, a preview URL capped at 512 otherwise. */
    public static String avatarGlideUrl(Context ctx, String avatarPath) {
        if (avatarPath == null || avatarPath.trim().isEmpty()) return "";
        return mediaUrlWithServerPreviewMax(absoluteUrl(ctx, avatarPath), 512);
    }

    /**
     * Asks the server for a preview no larger than maxSide by setting max= on an http(s) URL of
     * the server's /media/. Any other URL, and maxSide <= 0, leave the input unchanged.
     */
    public static String mediaUrlWithServerPreviewMax(String url, int maxSide) {
        if (url == null || maxSide <= 0) return url;
        String u = url.trim();
        String lower = u.toLowerCase(Locale.ROOT);
        if (!(lower.startsWith("http://") || lower.startsWith("https://")) || !u.contains("/media/")) {
            return url;
        }
        u = u.replaceAll("([?&])max=[^&]*(&|$)", "$1");
        if (u.endsWith("?") || u.endsWith("&")) u = u.substring(0, u.length() - 1);
        return u + (u.indexOf('?') >= 0 ? "&" : "?") + "max=" + maxSide;
    }

    /**
     * The form the API stores media in: "/media/..." without host and query. For example,
     * "http://h:1/media/a/b.jpg?max=512" gives "/media/a/b.jpg". Anything else comes back
     * trimmed; null gives "".
     */
    public static String normalizeMediaPathForApi(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (u.startsWith("media/")) u = "/" + u;
        int scheme = u.indexOf("://");
        if (scheme > 0 && u.toLowerCase(Locale.ROOT).startsWith("http")) {
            int slash = u.indexOf('/', scheme + 3);
            if (slash < 0) return u;
            String path = u.substring(slash);
            if (!path.startsWith("/media/")) return u;
            u = path;
        }
        if (!u.startsWith("/media/")) return u;
        int q = u.indexOf('?');
        return q >= 0 ? u.substring(0, q) : u;
    }

    /** The other configured base, for a second try at media; "" when there is no other. */
    public static String alternateMediaBase(Context ctx) {
        String working = workingBase(ctx);
        String primary = primaryApiBase(ctx);
        String alt = working.equals(primary) ? backupApiBase(ctx) : primary;
        return alt.isEmpty() || alt.equals(working) ? "" : alt;
    }

    /**
     * Card page of a phone (or of a card id that is no phone) on the public base, with the query
     * already open, e.g. "http://h/card?p=79123456789". Blank input gives "".
     */
    public static String cardPageUrl(Context ctx, String phoneOrCardId) {
        if (phoneOrCardId == null || phoneOrCardId.trim().isEmpty()) return "";
        String n = normalizePhone(phoneOrCardId);
        String p = n != null ? n.substring(1) : phoneOrCardId.trim();
        return publicBaseUrl(ctx) + "/card?p=" + Uri.encode(p);
    }

    /** The base others can reach, for links that leave the app: the backup (external) one. */
    public static String publicBaseUrl(Context ctx) {
        String backup = backupApiBase(ctx);
        return backup.isEmpty() ? primaryApiBase(ctx) : backup;
    }

    /** Null or blank gives "default"; anything else is trimmed. */
    public static String normalizeChannelId(String channelId) {
        if (channelId == null || channelId.trim().isEmpty()) return "default";
        return channelId.trim();
    }

    // ---- Which server ----

    public static String primaryApiBase(Context ctx) {
        return trimBase(ctx.getString(R.string.lansarel_api_base));
    }

    public static String backupApiBase(Context ctx) {
        return trimBase(ctx.getString(R.string.lansarel_api_base_backup));
    }

    /** The manual choice when it is on, else the stored active base, else the primary. Never null. */
    public static String workingBase(Context ctx) {
        if (isManualServerSelection(ctx)) return getManualSelectedBase(ctx);
        String active = ApiBaseStore.getActiveBase(ctx);
        return !TextUtils.isEmpty(active) ? active : primaryApiBase(ctx);
    }

    /** True when the app works through the external base, where polling is slower and lighter. */
    public static boolean shouldPreferPublicApiBase(Context ctx) {
        String working = workingBase(ctx);
        return !working.equals(primaryApiBase(ctx)) && working.equals(backupApiBase(ctx));
    }

    public static boolean isManualServerSelection(Context ctx) {
        return serverPrefs(ctx).getBoolean(K_MANUAL, false);
    }

    public static void setManualServerSelection(Context ctx, boolean manual) {
        serverPrefs(ctx).edit().putBoolean(K_MANUAL, manual).apply();
    }

    /** The stored manual base, or the primary when none is stored. */
    public static String getManualSelectedBase(Context ctx) {
        String v = trimBase(serverPrefs(ctx).getString(K_MANUAL_BASE, null));
        return v.isEmpty() ? primaryApiBase(ctx) : v;
    }

    public static void setManualSelectedBase(Context ctx, String base) {
        serverPrefs(ctx).edit().putString(K_MANUAL_BASE, trimBase(base)).apply();
    }

    /**
     * Pings the stored active base, the primary and the backup, and stores the fastest one that
     * answers as the active base. Nothing changes when none answers or when the choice is manual.
     * Returns the base in use afterwards.
     */
    public static String pickFastestReachableBase(Context ctx) {
        if (isManualServerSelection(ctx)) return getManualSelectedBase(ctx);
        String best = null;
        long bestMs = Long.MAX_VALUE;
        for (String base : candidateBases(ctx)) {
            PingResult r = pingHealthFixedBase(ctx, base);
            if (r.completed && r.jsonOk && r.roundTripMs < bestMs) {
                best = base;
                bestMs = r.roundTripMs;
            }
        }
        if (best != null) ApiBaseStore.setActiveBase(ctx, best);
        return workingBase(ctx);
    }

    public static PingResult pingHealth(Context ctx) {
        return pingHealthFixedBase(ctx, workingBase(ctx));
    }

    public static PingResult pingHealthFixedBase(Context ctx, String base) {
        PingResult r = new PingResult();
        r.url = trimBase(base) + "/api/v1/health";
        long t0 = System.nanoTime();
        try (Response resp = PING.newCall(new Request.Builder().url(r.url).build()).execute()) {
            r.httpCode = resp.code();
            String body = resp.body() != null ? resp.body().string() : "";
            r.completed = true;
            try {
                JSONObject j = new JSONObject(body);
                r.jsonOk = j.optBoolean("ok", false);
                r.service = j.optString("service", "");
            } catch (JSONException ignored) {
            }
        } catch (Exception e) {
            r.error = e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
        }
        r.roundTripMs = (System.nanoTime() - t0) / 1_000_000L;
        return r;
    }

    /** A socket or call timeout anywhere in the cause chain. A cancelled upload is no timeout. */
    public static boolean isTimeoutError(Throwable t) {
        for (int depth = 0; t != null && depth < 8; depth++, t = t.getCause()) {
            if (t instanceof SocketTimeoutException) return true;
            String m = t.getMessage() != null ? t.getMessage().toLowerCase(Locale.ROOT) : "";
            if (m.contains("timeout") || m.contains("timed out")) return true;
        }
        return false;
    }

    // ---- Session and contacts ----

    /**
     * Logs in. An unknown phone answers needCreate; a wrong PIN answers error "wrong_pin" with
     * attemptsLeft. Only a network failure throws.
     */
    public static AuthResult auth(Context ctx, String phone, String pin) throws Exception {
        JSONObject body = new JSONObject()
                .put("phone", phoneOrTrimmed(phone))
                .put("pin", pin != null ? pin.trim() : "");
        return authCall(ctx, "/api/v1/auth", body);
    }

    /** Creates the account with its PIN, name, city and activity, and logs in. */
    public static AuthResult authCreate(Context ctx, String phone, String pin, String displayName,
            String city, String activity) throws Exception {
        JSONObject body = new JSONObject()
                .put("phone", phoneOrTrimmed(phone))
                .put("pin", pin != null ? pin.trim() : "")
                .put("displayName", displayName != null ? displayName : "")
                .put("city", city != null ? city : "")
                .put("activity", activity != null ? activity : "");
        return authCall(ctx, "/api/v1/auth/create", body);
    }

    /** Throws Exception("invalid_token") when the server rejects the session. */
    public static ContactsFetchResult fetchContacts(Context ctx, String token) throws Exception {
        JSONObject j;
        try {
            j = getJson(ctx, "/api/v1/contacts", token);
        } catch (Exception e) {
            if ("invalid_token".equals(e.getMessage()) && token != null) CONTACTS_CACHE.remove(token);
            throw e;
        }
        ContactsFetchResult r = new ContactsFetchResult();
        r.readMe(j.optJSONObject("me"));
        JSONArray arr = j.optJSONArray("contacts");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null && !o.optString("phone", "").isEmpty()) r.contacts.add(contactFromJson(o));
        }
        if (token != null) CONTACTS_CACHE.put(token, r);
        return r;
    }

    /** The last fetchContacts answer for this token, or null; no network. */
    public static ContactsFetchResult peekContactsCache(String token) {
        return token != null ? CONTACTS_CACHE.get(token) : null;
    }

    // ---- Messages and media ----

    /** A 1:1 page in ascending order: after afterId, or before beforeId, or the newest. */
    public static List<ChatMessage> fetchMessages(Context ctx, String token, String peer,
            String afterId, String beforeId, int limit) throws Exception {
        return messagesFrom(getJson(ctx, "/api/v1/messages", token,
                "peer", phoneOrTrimmed(peer), "after", afterId, "before", beforeId,
                "limit", String.valueOf(limit)));
    }

    public static List<ChatMessage> fetchGroupMessages(Context ctx, String token, String groupId,
            String afterId, String beforeId, int limit) throws Exception {
        return fetchGroupMessages(ctx, token, groupId, afterId, beforeId, limit, null);
    }

    /** Like the 6-argument form; aroundId asks for the page around that message. */
    public static List<ChatMessage> fetchGroupMessages(Context ctx, String token, String groupId,
            String afterId, String beforeId, int limit, String aroundId) throws Exception {
        return messagesFrom(getJson(ctx, "/api/v1/groups/messages", token,
                "groupId", groupId, "after", afterId, "before", beforeId, "around", aroundId,
                "limit", String.valueOf(limit)));
    }

    public static ChatMessage sendMessage(Context ctx, String token, String to, String type,
            String text, String mediaUrl, String fileName) throws Exception {
        return sendMessage(ctx, token, to, type, text, mediaUrl, fileName, null);
    }

    /** Returns the message as the server stored it, with its id and time. */
    public static ChatMessage sendMessage(Context ctx, String token, String to, String type,
            String text, String mediaUrl, String fileName, JSONObject meta) throws Exception {
        JSONObject body = messageBody(type, text, mediaUrl, fileName, meta).put("to", phoneOrTrimmed(to));
        return ChatMessage.fromJson(postJson(ctx, "/api/v1/messages", token, body).getJSONObject("message"));
    }

    /** meta may be null. Returns the stored message. */
    public static ChatMessage sendGroupMessage(Context ctx, String token, String groupId, String type,
            String text, String mediaUrl, String fileName, JSONObject meta) throws Exception {
        JSONObject body = messageBody(type, text, mediaUrl, fileName, meta).put("groupId", groupId);
        return ChatMessage.fromJson(postJson(ctx, "/api/v1/groups/messages", token, body).getJSONObject("message"));
    }

    /** Uploads bytes; returns the server path of the stored file ("/media/..."). */
    public static String uploadMedia(Context ctx, String token, byte[] data, String fileName, String mime)
            throws Exception {
        RequestBody body = RequestBody.create(data != null ? data : new byte[0], mediaTypeOf(mime));
        return upload(ctx, token, fileName, -1L, body);
    }

    public static String uploadMediaFromUri(Context ctx, String token, Uri uri, String fileName, String mime)
            throws Exception {
        return uploadMediaFromUri(ctx, token, uri, fileName, mime, null, null, -1L, -1L);
    }

    /**
     * Streams the content of uri to the server. contentLength (when > 0) only scales progress.
     * Setting cancel stops the upload with InterruptedIOException. lastModifiedMs (when > 0) lets
     * the server recognise a file it already holds and answer with the same path.
     */
    public static String uploadMediaFromUri(Context ctx, String token, Uri uri, String fileName, String mime,
            AtomicBoolean cancel, UploadProgressListener progress, long contentLength, long lastModifiedMs)
            throws Exception {
        final ContentResolver cr = ctx.getContentResolver();
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaTypeOf(mime);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (InputStream in = cr.openInputStream(uri)) {
                    if (in == null) throw new FileNotFoundException(String.valueOf(uri));
                    byte[] buf = new byte[64 * 1024];
                    long done = 0;
                    int lastPct = -1;
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        if (cancel != null && cancel.get()) throw new InterruptedIOException("upload_cancelled");
                        sink.write(buf, 0, n);
                        done += n;
                        int pct = contentLength > 0 ? (int) Math.min(100L, done * 100L / contentLength) : -1;
                        if (progress != null && pct >= 0 && pct != lastPct) {
                            lastPct = pct;
                            progress.onProgress(pct);
                        }
                    }
                }
            }
        };
        if (cancel != null && cancel.get()) throw new InterruptedIOException("upload_cancelled");
        return upload(ctx, token, fileName, lastModifiedMs, body);
    }

    /** Up to 3 tries with growing pauses; a permanent error or a cancel ends it at once. */
    public static String uploadMediaFromUriWithRetry(Context ctx, String token, Uri uri, String fileName,
            String mime, AtomicBoolean cancel, UploadProgressListener progress, long contentLength,
            long lastModifiedMs) throws Exception {
        Exception last = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                return uploadMediaFromUri(ctx, token, uri, fileName, mime, cancel, progress,
                        contentLength, lastModifiedMs);
            } catch (Exception e) {
                last = e;
                if (isPermanentUploadError(e)) throw e;
            }
            if (attempt < 3) Thread.sleep(1500L * attempt);
        }
        throw last;
    }

    /** Errors a retry cannot fix: cancel, missing file, bad session, size, and 4xx but 408/429. */
    public static boolean isPermanentUploadError(Exception e) {
        if (e == null) return false;
        if (e instanceof InterruptedIOException && !isTimeoutError(e)) return true;
        if (e instanceof FileNotFoundException || e instanceof SecurityException) return true;
        String m = e.getMessage() != null ? e.getMessage() : "";
        if ("invalid_token".equals(m) || "file_too_large".equals(m) || "empty_file".equals(m)) return true;
        return m.startsWith("http_4") && !"http_408".equals(m) && !"http_429".equals(m);
    }

    /** Downloads a media preview (maxSide) and returns it as "data:<mime>;base64,...". */
    public static String fetchMediaDataUri(Context ctx, String token, String url, int maxSide) throws Exception {
        String abs = mediaUrlWithServerPreviewMax(absoluteUrl(ctx, url), maxSide);
        HttpUrl.Builder b = HttpUrl.get(abs).newBuilder();
        if (!TextUtils.isEmpty(token)) b.addQueryParameter("token", token);
        try (Response resp = HTTP.newCall(new Request.Builder().url(b.build()).build()).execute()) {
            if (!resp.isSuccessful() || resp.body() == null) throw new Exception("http_" + resp.code());
            String mime = resp.header("Content-Type", "application/octet-stream");
            int semi = mime.indexOf(';');
            if (semi >= 0) mime = mime.substring(0, semi).trim();
            return "data:" + mime + ";base64," + Base64.encodeToString(resp.body().bytes(), Base64.NO_WRAP);
        }
    }

    // ---- Transport ----

    private interface RequestForBase {
        Request build(String base);
    }

    /**
     * Sends to the working base. If it refuses the connection and the choice is automatic, the
     * other bases are tried in turn, and the first that answers becomes the active base.
     */
    private static Response execute(Context ctx, RequestForBase factory) throws IOException {
        String base = workingBase(ctx);
        try {
            return HTTP.newCall(factory.build(base)).execute();
        } catch (ConnectException | UnknownHostException | NoRouteToHostException e) {
            if (isManualServerSelection(ctx)) throw e;
            for (String other : candidateBases(ctx)) {
                if (other.equals(base)) continue;
                try {
                    Response r = HTTP.newCall(factory.build(other)).execute();
                    ApiBaseStore.setActiveBase(ctx, other);
                    return r;
                } catch (ConnectException | UnknownHostException | NoRouteToHostException ignored) {
                }
            }
            throw e;
        }
    }

    private static JSONObject getJson(Context ctx, String path, String token, String... params) throws Exception {
        try (Response resp = execute(ctx, base -> new Request.Builder().url(url(base, path, token, params)).build())) {
            return readJson(resp);
        }
    }

    private static JSONObject postJson(Context ctx, String path, String token, JSONObject body) throws Exception {
        RequestBody rb = RequestBody.create(body.toString(), JSON_TYPE);
        try (Response resp = execute(ctx, base -> new Request.Builder().url(url(base, path, token)).post(rb).build())) {
            return readJson(resp);
        }
    }

    private static String upload(Context ctx, String token, String fileName, long lastModifiedMs, RequestBody body)
            throws Exception {
        String name = fileName != null && !fileName.trim().isEmpty() ? fileName.trim() : "file.bin";
        String mtime = lastModifiedMs > 0 ? String.valueOf(lastModifiedMs) : null;
        try (Response resp = execute(ctx, base -> new Request.Builder()
                .url(url(base, "/api/v1/media", token, "name", name, "mtime", mtime)).post(body).build())) {
            String path = readJson(resp).optString("url", "");
            if (path.isEmpty()) throw new Exception("bad_response");
            return path;
        }
    }

    /** Pairs of query names and values; null or empty values are left out. */
    private static HttpUrl url(String base, String path, String token, String... params) {
        HttpUrl.Builder b = HttpUrl.get(base + path).newBuilder();
        if (!TextUtils.isEmpty(token)) b.addQueryParameter("token", token);
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (!TextUtils.isEmpty(params[i + 1])) b.addQueryParameter(params[i], params[i + 1]);
        }
        return b.build();
    }

    /** The error code of the answer becomes the exception message; 401 is always invalid_token. */
    private static JSONObject readJson(Response resp) throws Exception {
        String text = resp.body() != null ? resp.body().string() : "";
        JSONObject j = null;
        try {
            j = new JSONObject(text);
        } catch (JSONException ignored) {
        }
        String err = j != null ? j.optString("error", "") : "";
        if (resp.code() == 401 || "invalid_token".equals(err)) throw new Exception("invalid_token");
        if (!resp.isSuccessful()) throw new Exception(!err.isEmpty() ? err : "http_" + resp.code());
        if (j == null) throw new Exception("bad_response");
        if (!j.optBoolean("ok", true)) throw new Exception(!err.isEmpty() ? err : "bad_response");
        return j;
    }

    private static AuthResult authCall(Context ctx, String path, JSONObject body) throws Exception {
        AuthResult r = new AuthResult();
        int code;
        String text;
        RequestBody rb = RequestBody.create(body.toString(), JSON_TYPE);
        try (Response resp = execute(ctx, base -> new Request.Builder().url(base + path).post(rb).build())) {
            code = resp.code();
            text = resp.body() != null ? resp.body().string().trim() : "";
        }
        JSONObject j = null;
        if (text.isEmpty()) {
            r.error = code >= 300 ? "http_" + code : "empty_response";
        } else if (text.startsWith("<")) {
            r.error = "html_response";
        } else {
            try {
                j = new JSONObject(text);
            } catch (JSONException e) {
                r.error = "invalid_json";
            }
        }
        if (j == null) {
            r.responsePreview = text.length() > 160 ? text.substring(0, 160) : text;
            return r;
        }
        r.token = str(j, "token");
        r.ok = j.optBoolean("ok", false) && !TextUtils.isEmpty(r.token);
        r.phone = str(j, "phone");
        r.role = str(j, "role");
        r.error = str(j, "error");
        r.needCreate = j.optBoolean("needCreate", false);
        r.suggestedName = str(j, "suggestedName");
        r.attemptsLeft = j.optInt("attemptsLeft", -1);
        r.retryAfterSec = j.optLong("retryAfterSec", 0L);
        r.nameAdjusted = j.optBoolean("nameAdjusted", false);
        r.readMe(j.optJSONObject("me"));
        if (!r.ok && r.error == null && !r.needCreate) r.error = code >= 300 ? "http_" + code : "bad_response";
        return r;
    }

    // ---- Helpers ----

    private static SharedPreferences serverPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF_SERVER, Context.MODE_PRIVATE);
    }

    private static String trimBase(String base) {
        return base == null ? "" : base.trim().replaceAll("/+$", "");
    }

    /** The active base, the primary and the backup, each once, blanks left out. */
    private static List<String> candidateBases(Context ctx) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        String active = trimBase(ApiBaseStore.getActiveBase(ctx));
        if (!active.isEmpty()) set.add(active);
        set.add(primaryApiBase(ctx));
        set.add(backupApiBase(ctx));
        set.remove("");
        return new ArrayList<>(set);
    }

    private static String phoneOrTrimmed(String phone) {
        String n = normalizePhone(phone);
        return n != null ? n : (phone != null ? phone.trim() : "");
    }

    private static MediaType mediaTypeOf(String mime) {
        MediaType t = mime != null ? MediaType.parse(mime) : null;
        return t != null ? t : MediaType.get("application/octet-stream");
    }

    private static JSONObject messageBody(String type, String text, String mediaUrl, String fileName,
            JSONObject meta) throws JSONException {
        JSONObject body = new JSONObject()
                .put("type", TextUtils.isEmpty(type) ? "text" : type)
                .put("text", text != null ? text : "");
        if (!TextUtils.isEmpty(mediaUrl)) body.put("mediaUrl", normalizeMediaPathForApi(mediaUrl));
        if (!TextUtils.isEmpty(fileName)) body.put("fileName", fileName);
        if (meta != null) body.put("meta", meta);
        return body;
    }

    private static List<ChatMessage> messagesFrom(JSONObject j) {
        ArrayList<ChatMessage> out = new ArrayList<>();
        JSONArray arr = j.optJSONArray("messages");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(ChatMessage.fromJson(o));
        }
        return out;
    }

    private static ContactItem contactFromJson(JSONObject o) {
        String phone = o.optString("phone", "");
        String name = o.optString("displayName", "").trim();
        String initials;
        if (!name.isEmpty()) {
            String[] words = name.split("\\s+");
            initials = words.length >= 2
                    ? words[0].substring(0, 1) + words[1].substring(0, 1)
                    : name.substring(0, Math.min(2, name.length()));
        } else {
            initials = phone.length() >= 2 ? phone.substring(phone.length() - 2) : phone;
        }
        ContactItem c = new ContactItem(
                phone,
                name.isEmpty() ? phone : name,
                initials.toUpperCase(Locale.ROOT),
                colorForPhone(phone),
                o.optInt("unread", 0),
                o.optString("avatarUrl", ""),
                o.optBoolean("online", false),
                false,
                PhonePrivacy.maskTailThree(phone),
                o.optInt("messageCount", 0),
                o.optString("city", ""),
                o.optString("comment", ""),
                o.optString("website", ""));
        c.activity = o.optString("activity", "");
        c.adminInvisible = o.optBoolean("adminInvisible", false);
        c.phones.addAll(strings(o.optJSONArray("phones")));
        c.whatsapp.addAll(strings(o.optJSONArray("whatsapp")));
        c.telegram.addAll(strings(o.optJSONArray("telegram")));
        c.instagram.addAll(strings(o.optJSONArray("instagram")));
        c.youtube.addAll(strings(o.optJSONArray("youtube")));
        c.emails.addAll(strings(o.optJSONArray("emails")));
        return c;
    }

    /** A JSON null or a missing key gives null, unlike optString. */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key, null);
    }

    private static List<String> strings(JSONArray arr) {
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            String s = arr.optString(i, "").trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }
    // ---- 1:1 chat and push ----

    /** The peer's messages up to readUpTo (ms) count as read. */
    public static void markMessagesRead(Context ctx, String token, String peer, long readUpTo) throws Exception {
        postJson(ctx, "/api/v1/messages/read", token,
                new JSONObject().put("peer", phoneOrTrimmed(peer)).put("upTo", readUpTo));
    }

    /** Toggles my reaction emoji on a 1:1 message; returns the updated message. */
    public static ChatMessage reactMessage(Context ctx, String token, String peer, String messageId, String emoji)
            throws Exception {
        JSONObject body = new JSONObject().put("peer", phoneOrTrimmed(peer)).put("id", messageId).put("emoji", emoji);
        return ChatMessage.fromJson(postJson(ctx, "/api/v1/messages/react", token, body).getJSONObject("message"));
    }

    /** Replaces the text (or caption) of my 1:1 message; returns it as stored. */
    public static ChatMessage editMessage(Context ctx, String token, String peer, String messageId, String text)
            throws Exception {
        JSONObject body = new JSONObject().put("peer", phoneOrTrimmed(peer)).put("id", messageId)
                .put("text", text != null ? text : "");
        return ChatMessage.fromJson(postJson(ctx, "/api/v1/messages/edit", token, body).getJSONObject("message"));
    }

    /** Deletes my 1:1 message; the server keeps a deleted placeholder, which is returned. */
    public static ChatMessage deleteMessage(Context ctx, String token, String peer, String messageId)
            throws Exception {
        JSONObject body = new JSONObject().put("peer", phoneOrTrimmed(peer)).put("id", messageId);
        return ChatMessage.fromJson(postJson(ctx, "/api/v1/messages/delete", token, body).getJSONObject("message"));
    }

    /** Tells the server where to push for this session. */
    public static void registerFcmToken(Context ctx, String token, String fcmToken) throws Exception {
        postJson(ctx, "/api/v1/push/register", token, new JSONObject().put("fcmToken", fcmToken));
    }

    public static void unregisterFcmToken(Context ctx, String token, String fcmToken) throws Exception {
        postJson(ctx, "/api/v1/push/unregister", token, new JSONObject().put("fcmToken", fcmToken));
    }
    // ---- radio nanny ----

    /** Комната радионяни, как её видит спрашивающий: needsMyAck и activeAlertId — для него. */
    public static final class RadioNannyRoom {
        public String id = "";
        public String title = "";
        public String ownerPhone = "";
        public String beaconPhone = "";
        public final List<String> observers = new ArrayList<>();
        public final List<String> connectedObservers = new ArrayList<>();
        /** "active" or "ended". */
        public String status = "";
        public boolean dutyActive;
        public int threshold = 35;
        public int level;
        public boolean alarming;
        public long sessionStartedAt;
        public long lastAlertAt;
        public String lastAlertPreviewMediaUrl = "";
        public String lastAlertMediaUrl = "";
        public String activeAlertId = "";
        public boolean needsMyAck;
        public long lastNannyVoiceAt;
        public String lastNannyVoiceMediaUrl = "";
        public long lastBeaconVoiceAt;
        public String lastBeaconVoiceMediaUrl = "";
        public String lastBeaconVoiceTo = "";
        public String audioRequestId = "";
        public String audioRequestFrom = "";
        public long audioRequestDurationMs;
        public final List<RadioNannyScheduleHour> schedule24h = new ArrayList<>();
        public final List<RadioNannyScheduleHour> schedule10m = new ArrayList<>();
        public final List<RadioNannyAlertEntry> alertHistory = new ArrayList<>();
    }

    /** Один слот графика: максимум уровня и была ли тревога. */
    public static final class RadioNannyScheduleHour {
        public int hour;
        public String hourLabel = "";
        public int maxLevel;
        public boolean alarm;
    }

    /** Строка истории тревог. */
    public static final class RadioNannyAlertEntry {
        public int num;
        public long at;
        public long durationMs;
        public boolean ongoing;
        public int peakLevel;
    }

    public static final class RadioNannyAlertPostResult {
        public String alertId = "";
        public RadioNannyRoom room;
    }

    public static final class RadioNannyLeaveResult {
        /** The room's duty ended with this leave (no observer was left). */
        public boolean dutyEnded;
    }

    /** Creates the room and sends its invite cards to the observers and the beacon. */
    public static RadioNannyRoom createRadioNannyRoom(Context ctx, String token, String title,
            String beaconPhone, List<String> observers, int threshold) throws Exception {
        JSONObject body = new JSONObject()
                .put("title", title != null ? title : "")
                .put("beaconPhone", phoneOrTrimmed(beaconPhone))
                .put("observers", phonesArray(observers))
                .put("threshold", threshold);
        return radioNannyRoomFrom(postJson(ctx, "/api/v1/radio-nanny/rooms", token, body));
    }

    public static void saveRadioNannyPrefsRemote(Context ctx, String token, List<String> observers,
            String beaconPhone, int threshold) throws Exception {
        JSONObject body = new JSONObject()
                .put("observers", phonesArray(observers))
                .put("beaconPhone", phoneOrTrimmed(beaconPhone))
                .put("threshold", threshold);
        postJson(ctx, "/api/v1/radio-nanny/prefs", token, body);
    }

    public static RadioNannyRoom fetchRadioNannyState(Context ctx, String token, String roomId) throws Exception {
        return radioNannyRoomFrom(getJson(ctx, "/api/v1/radio-nanny/state", token, "roomId", roomId));
    }

    public static RadioNannyRoom postRadioNannyJoin(Context ctx, String token, String roomId) throws Exception {
        return radioNannyRoomFrom(radioNannyPost(ctx, token, "join", roomId, new JSONObject()));
    }

    public static RadioNannyLeaveResult postRadioNannyLeave(Context ctx, String token, String roomId) throws Exception {
        RadioNannyLeaveResult r = new RadioNannyLeaveResult();
        r.dutyEnded = radioNannyPost(ctx, token, "leave", roomId, new JSONObject()).optBoolean("dutyEnded", false);
        return r;
    }

    public static RadioNannyRoom postRadioNannyEndDuty(Context ctx, String token, String roomId) throws Exception {
        return radioNannyRoomFrom(radioNannyPost(ctx, token, "end", roomId, new JSONObject()));
    }

    /** Beacon only: the current level (0–100) and whether it is recording a cry. */
    public static RadioNannyRoom postRadioNannyLevel(Context ctx, String token, String roomId, int level,
            boolean crying) throws Exception {
        JSONObject body = new JSONObject().put("level", level).put("crying", crying);
        return radioNannyRoomFrom(radioNannyPost(ctx, token, "level", roomId, body));
    }

    public static RadioNannyRoom postRadioNannyThreshold(Context ctx, String token, String roomId,
            int percent) throws Exception {
        return radioNannyRoomFrom(radioNannyPost(ctx, token, "threshold", roomId,
                new JSONObject().put("threshold", percent)));
    }

    /**
     * One phase of an alert: "start" opens it (alertId null), "preview" adds the first seconds
     * (previewMediaUrl) or the alert picture (imageUrl), "full" adds the whole clip (mediaUrl) and
     * its duration. The answer carries the alert's id.
     */
    public static RadioNannyAlertPostResult postRadioNannyAlert(Context ctx, String token, String roomId,
            String phase, String alertId, String mediaUrl, String previewMediaUrl, String imageUrl,
            long at, long durationMs, int peakLevel) throws Exception {
        JSONObject body = new JSONObject()
                .put("phase", phase)
                .put("alertId", alertId != null ? alertId : "")
                .put("mediaUrl", mediaOrEmpty(mediaUrl))
                .put("previewMediaUrl", mediaOrEmpty(previewMediaUrl))
                .put("imageUrl", mediaOrEmpty(imageUrl))
                .put("at", at)
                .put("durationMs", durationMs)
                .put("peakLevel", peakLevel);
        JSONObject j = radioNannyPost(ctx, token, "alert", roomId, body);
        RadioNannyAlertPostResult r = new RadioNannyAlertPostResult();
        r.alertId = j.optString("alertId", "");
        r.room = j.optJSONObject("room") != null ? radioNannyRoomFrom(j) : null;
        return r;
    }

    /** alertId null or empty acknowledges every alert of the room for this observer. */
    public static RadioNannyRoom postRadioNannyAckAlert(Context ctx, String token, String roomId,
            String alertId) throws Exception {
        return radioNannyRoomFrom(radioNannyPost(ctx, token, "ack", roomId,
                new JSONObject().put("alertId", alertId != null ? alertId : "")));
    }

    /** Observer's push-to-talk clip for the beacon. */
    public static void postRadioNannyNannyVoice(Context ctx, String token, String roomId, String mediaUrl,
            long durationMs) throws Exception {
        radioNannyPost(ctx, token, "nanny-voice", roomId, new JSONObject()
                .put("mediaUrl", mediaOrEmpty(mediaUrl)).put("durationMs", durationMs));
    }

    public static void postRadioNannyBeaconVoice(Context ctx, String token, String roomId, String toPhone,
            String mediaUrl, long durationMs) throws Exception {
        postRadioNannyBeaconVoice(ctx, token, roomId, toPhone, mediaUrl, durationMs, false);
    }

    /** Beacon's clip for one observer; audioReply marks the answer to an audio request. */
    public static void postRadioNannyBeaconVoice(Context ctx, String token, String roomId, String toPhone,
            String mediaUrl, long durationMs, boolean audioReply) throws Exception {
        radioNannyPost(ctx, token, "beacon-voice", roomId, new JSONObject()
                .put("to", phoneOrTrimmed(toPhone))
                .put("mediaUrl", mediaOrEmpty(mediaUrl))
                .put("durationMs", durationMs)
                .put("audioReply", audioReply));
    }

    /** Observer asks the beacon for an audio snapshot; returns the request id. */
    public static String postRadioNannyAudioRequest(Context ctx, String token, String roomId) throws Exception {
        return radioNannyPost(ctx, token, "audio-request", roomId, new JSONObject()).optString("requestId", "");
    }

    public static void postRadioNannyAudioRequestAck(Context ctx, String token, String roomId,
            String requestId) throws Exception {
        radioNannyPost(ctx, token, "audio-request/ack", roomId,
                new JSONObject().put("requestId", requestId != null ? requestId : ""));
    }

    /** mode: "listen" or "talk". */
    public static void postRadioNannyListenRequest(Context ctx, String token, String roomId, String mode)
            throws Exception {
        radioNannyPost(ctx, token, "listen", roomId, new JSONObject().put("mode", mode != null ? mode : "listen"));
    }

    /** Sends the room's invite card again to its members; withImage sends it as a picture card. */
    public static void postRadioNannyInvite(Context ctx, String token, String roomId, boolean withImage)
            throws Exception {
        radioNannyPost(ctx, token, "invite", roomId, new JSONObject().put("image", withImage));
    }

    private static JSONObject radioNannyPost(Context ctx, String token, String action, String roomId,
            JSONObject body) throws Exception {
        return postJson(ctx, "/api/v1/radio-nanny/" + action, token, body.put("roomId", roomId != null ? roomId : ""));
    }

    private static String mediaOrEmpty(String url) {
        return TextUtils.isEmpty(url) ? "" : normalizeMediaPathForApi(url);
    }

    private static JSONArray phonesArray(List<String> phones) {
        JSONArray arr = new JSONArray();
        for (int i = 0; phones != null && i < phones.size(); i++) {
            String p = phoneOrTrimmed(phones.get(i));
            if (!p.isEmpty()) arr.put(p);
        }
        return arr;
    }

    private static RadioNannyRoom radioNannyRoomFrom(JSONObject j) throws Exception {
        JSONObject o = j.optJSONObject("room");
        if (o == null) throw new Exception("bad_response");
        RadioNannyRoom r = new RadioNannyRoom();
        r.id = o.optString("id", "");
        r.title = o.optString("title", "");
        r.ownerPhone = o.optString("ownerPhone", "");
        r.beaconPhone = o.optString("beaconPhone", "");
        r.observers.addAll(strings(o.optJSONArray("observers")));
        r.connectedObservers.addAll(strings(o.optJSONArray("connectedObservers")));
        r.status = o.optString("status", "");
        r.dutyActive = o.optBoolean("dutyActive", false);
        r.threshold = o.optInt("threshold", 35);
        r.level = o.optInt("level", 0);
        r.alarming = o.optBoolean("alarming", false);
        r.sessionStartedAt = o.optLong("sessionStartedAt", 0L);
        r.lastAlertAt = o.optLong("lastAlertAt", 0L);
        r.lastAlertPreviewMediaUrl = o.optString("lastAlertPreviewMediaUrl", "");
        r.lastAlertMediaUrl = o.optString("lastAlertMediaUrl", "");
        r.activeAlertId = o.optString("activeAlertId", "");
        r.needsMyAck = o.optBoolean("needsMyAck", false);
        r.lastNannyVoiceAt = o.optLong("lastNannyVoiceAt", 0L);
        r.lastNannyVoiceMediaUrl = o.optString("lastNannyVoiceMediaUrl", "");
        r.lastBeaconVoiceAt = o.optLong("lastBeaconVoiceAt", 0L);
        r.lastBeaconVoiceMediaUrl = o.optString("lastBeaconVoiceMediaUrl", "");
        r.lastBeaconVoiceTo = o.optString("lastBeaconVoiceTo", "");
        r.audioRequestId = o.optString("audioRequestId", "");
        r.audioRequestFrom = o.optString("audioRequestFrom", "");
        r.audioRequestDurationMs = o.optLong("audioRequestDurationMs", 0L);
        readRadioNannySchedule(o.optJSONArray("schedule24h"), r.schedule24h);
        readRadioNannySchedule(o.optJSONArray("schedule10m"), r.schedule10m);
        JSONArray alerts = o.optJSONArray("alertHistory");
        for (int i = 0; alerts != null && i < alerts.length(); i++) {
            JSONObject a = alerts.optJSONObject(i);
            if (a == null) continue;
            RadioNannyAlertEntry e = new RadioNannyAlertEntry();
            e.num = a.optInt("num", i + 1);
            e.at = a.optLong("at", 0L);
            e.durationMs = a.optLong("durationMs", 0L);
            e.ongoing = a.optBoolean("ongoing", false);
            e.peakLevel = a.optInt("peakLevel", 0);
            r.alertHistory.add(e);
        }
        return r;
    }

    private static void readRadioNannySchedule(JSONArray arr, List<RadioNannyScheduleHour> out) {
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject s = arr.optJSONObject(i);
            if (s == null) continue;
            RadioNannyScheduleHour h = new RadioNannyScheduleHour();
            h.hour = s.optInt("hour", i);
            h.hourLabel = s.optString("hourLabel", "");
            h.maxLevel = s.optInt("maxLevel", 0);
            h.alarm = s.optBoolean("alarm", false);
            out.add(h);
        }
    }
    // ---- video channels and e-card ----

    /** Выгрузка в байтах: отправлено и всего (total 0, когда размер неизвестен). */
    public interface BytesProgressListener {
        void onProgress(long sent, long total);
    }

    /** Ссылка канала или метка-ссылка на видео (x, y в процентах кадра). */
    public static final class VideoChannelLink {
        public String id = "";
        public String title = "";
        public String url = "";
        public String imageUrl = "";
        public int x = 82;
        public int y = 18;
        public float scale = 1f;
        public float rotation = 0f;
    }

    public static final class VideoChannelReactionPerson {
        public String phone = "";
        public String emoji = "";
        public String authorName = "";
        public String authorAvatarUrl = "";
    }

    public static final class VideoChannelComment {
        public String id = "";
        public String parentId = "";
        public String phone = "";
        public String text = "";
        public String authorName = "";
        public String authorAvatarUrl = "";
    }

    /** Ролик канала; reactions: эмодзи → телефоны поставивших. */
    public static final class VideoChannelVideo {
        public String id = "";
        public String file = "";
        public String url = "";
        public String posterUrl = "";
        public String title = "";
        public String description = "";
        public String uploadedAt = "";
        public int viewCount;
        public boolean exists = true;
        public String phoneKey = "";
        public String phone = "";
        public String channelId = "default";
        public String channelName = "";
        public String ownerName = "";
        public String ownerAvatarUrl = "";
        public boolean isOwner;
        public final List<VideoChannelLink> links = new ArrayList<>();
        public final LinkedHashMap<String, List<String>> reactions = new LinkedHashMap<>();
        public final List<VideoChannelReactionPerson> reactionPeople = new ArrayList<>();
        public final List<VideoChannelComment> comments = new ArrayList<>();

        /** Есть ли среди поставивших emoji телефон myPhone (сравнение после нормализации). */
        public boolean hasMyReaction(String emoji, String myPhone) {
            List<String> users = reactions.get(emoji);
            if (users == null || TextUtils.isEmpty(myPhone)) return false;
            String me = phoneOrTrimmed(myPhone);
            for (String u : users) {
                if (me.equals(phoneOrTrimmed(u))) return true;
            }
            return false;
        }
    }

    /** Карточка канала в списке; unread — новые ролики с последнего просмотра. */
    public static final class VideoChannelListItem {
        public String phoneKey = "";
        public String phone = "";
        public String channelId = "default";
        public String channelName = "";
        public String description = "";
        public String coverUrl = "";
        public String ownerName = "";
        public String ownerAvatarUrl = "";
        public int videoCount;
        public int unread;
    }

    public static final class VideoChannelDetail {
        public String phoneKey = "";
        public String phone = "";
        public String channelId = "default";
        public String channelName = "";
        public String description = "";
        public String coverUrl = "";
        public String ownerName = "";
        public String ownerAvatarUrl = "";
        public String ownerCity = "";
        public String ownerComment = "";
        public String ownerWebsite = "";
        public boolean isOwner;
        public final List<VideoChannelLink> links = new ArrayList<>();
        public final List<VideoChannelVideo> videos = new ArrayList<>();
    }

    public static final class VideoChannelStatsPerson {
        public String phone = "";
        public String authorAvatarUrl = "";
    }

    /** Один день графика: "yyyy-MM-dd", число и кто. */
    public static final class VideoChannelStatsDay {
        public String day = "";
        public int count;
        public final List<VideoChannelStatsPerson> people = new ArrayList<>();
    }

    public static final class VideoChannelVideoStats {
        public int viewCount;
        public int shareCount;
        public final List<VideoChannelStatsDay> days = new ArrayList<>();
        public final List<VideoChannelStatsDay> shareDays = new ArrayList<>();
    }

    public static List<VideoChannelListItem> fetchVideoChannels(Context ctx, String token) throws Exception {
        return channelItemsFrom(getJson(ctx, "/api/v1/video-channels", token));
    }

    /** Лента ALL: все ролики всех каналов, новые первыми. */
    public static List<VideoChannelVideo> fetchVideoChannelsFeed(Context ctx, String token) throws Exception {
        JSONArray arr = getJson(ctx, "/api/v1/video-channels/feed", token).optJSONArray("videos");
        ArrayList<VideoChannelVideo> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(channelVideoFromJson(o, o.optString("phoneKey", "")));
        }
        return out;
    }

    /** Канал владельца phoneKey; null, когда его нет. */
    public static VideoChannelDetail fetchVideoChannel(Context ctx, String token, String phoneKey, String channelId)
            throws Exception {
        return channelDetailFrom(getJson(ctx, "/api/v1/video-channels/channel", token,
                "phoneKey", phoneKey, "channelId", normalizeChannelId(channelId)));
    }

    public static List<VideoChannelListItem> fetchMyVideoChannelsList(Context ctx, String token) throws Exception {
        return channelItemsFrom(getJson(ctx, "/api/v1/video-channels/mine", token));
    }

    public static VideoChannelDetail fetchMyVideoChannel(Context ctx, String token, String channelId) throws Exception {
        return channelDetailFrom(getJson(ctx, "/api/v1/video-channels/mine/channel", token,
                "channelId", normalizeChannelId(channelId)));
    }

    /** createNew: новый канал (сервер даёт id), иначе правка channelId. */
    public static VideoChannelDetail saveMyVideoChannel(Context ctx, String token, String name, String description,
            List<VideoChannelLink> links, String channelId, boolean createNew) throws Exception {
        JSONObject body = new JSONObject()
                .put("name", name != null ? name : "")
                .put("description", description != null ? description : "")
                .put("links", linksJson(links))
                .put("createNew", createNew);
        if (!createNew) body.put("channelId", normalizeChannelId(channelId));
        return channelDetailFrom(postJson(ctx, "/api/v1/video-channels/mine/save", token, body));
    }

    /** Отмечает канал просмотренным; возвращает новое общее число непросмотренных. */
    public static int markVideoChannelSeen(Context ctx, String token, String phoneKey, String channelId)
            throws Exception {
        return postJson(ctx, "/api/v1/video-channels/seen", token, new JSONObject()
                .put("phoneKey", phoneKey).put("channelId", normalizeChannelId(channelId)))
                .optInt("unreadTotal", 0);
    }

    public static int markVideoChannelsAllSeen(Context ctx, String token) throws Exception {
        return postJson(ctx, "/api/v1/video-channels/seen-all", token, new JSONObject()).optInt("unreadTotal", 0);
    }

    /** Новый ролик: файл, затем запись в канале. Возвращает id ролика. */
    public static String uploadChannelVideoFromUri(Context ctx, String token, Uri uri, String fileName, String title,
            String description, String channelId, UploadProgressListener progress) throws Exception {
        return uploadChannelVideoFromUri(ctx, token, uri, fileName, title, description, channelId, null, progress);
    }

    /** videoId не пуст: файл ролика videoId заменяется, id остаётся. */
    public static String uploadChannelVideoFromUri(Context ctx, String token, Uri uri, String fileName, String title,
            String description, String channelId, String videoId, UploadProgressListener progress) throws Exception {
        String path = uploadMediaFromUri(ctx, token, uri, fileName, "video/mp4", null, progress,
                contentSize(ctx, uri), -1L);
        JSONObject body = new JSONObject()
                .put("channelId", normalizeChannelId(channelId))
                .put("url", path)
                .put("file", fileName != null ? fileName : "")
                .put("title", title != null ? title : "")
                .put("description", description != null ? description : "");
        if (!TextUtils.isEmpty(videoId)) body.put("videoId", videoId);
        String id = postJson(ctx, "/api/v1/video-channels/videos/upload", token, body).optString("videoId", "");
        if (id.isEmpty()) throw new Exception("bad_response");
        return id;
    }

    public static String uploadChannelPosterFromBytes(Context ctx, String token, String videoId, byte[] jpeg,
            String channelId) throws Exception {
        String path = uploadMedia(ctx, token, jpeg, "poster.jpg", "image/jpeg");
        return postJson(ctx, "/api/v1/video-channels/videos/update", token, new JSONObject()
                .put("channelId", normalizeChannelId(channelId)).put("videoId", videoId).put("posterUrl", path))
                .optString("posterUrl", path);
    }

    public static void updateChannelVideo(Context ctx, String token, String videoId, String title, String description,
            String channelId) throws Exception {
        updateChannelVideoWithLinks(ctx, token, videoId, title, description, null, channelId);
    }

    /** null в title, description или links оставляет поле как было. */
    public static VideoChannelDetail updateChannelVideoWithLinks(Context ctx, String token, String videoId, String title,
            String description, List<VideoChannelLink> links, String channelId) throws Exception {
        JSONObject body = new JSONObject().put("channelId", normalizeChannelId(channelId)).put("videoId", videoId);
        if (title != null) body.put("title", title);
        if (description != null) body.put("description", description);
        if (links != null) body.put("links", linksJson(links));
        return channelDetailFrom(postJson(ctx, "/api/v1/video-channels/videos/update", token, body));
    }

    /**
     * Правка ролика за один вызов: новый файл (когда uriCtx и fileUri заданы), постер, название и
     * описание. Возвращает канал после правки.
     */
    public static VideoChannelDetail editVideoChannelVideo(Context ctx, String token, String channelId, String videoId,
            Context uriCtx, Uri fileUri, String fileName, byte[] posterJpeg, String title, String description,
            BytesProgressListener progress) throws Exception {
        JSONObject body = new JSONObject().put("channelId", normalizeChannelId(channelId)).put("videoId", videoId)
                .put("title", title != null ? title : "").put("description", description != null ? description : "");
        if (uriCtx != null && fileUri != null) {
            long size = contentSize(uriCtx, fileUri);
            String path = uploadMediaFromUri(uriCtx, token, fileUri, fileName, "video/mp4", null,
                    pct -> { if (progress != null) progress.onProgress(size * pct / 100L, size); },
                    size, -1L);
            body.put("url", path).put("file", fileName != null ? fileName : "");
        }
        if (posterJpeg != null && posterJpeg.length > 0) {
            body.put("posterUrl", uploadMedia(ctx, token, posterJpeg, "poster.jpg", "image/jpeg"));
        }
        return channelDetailFrom(postJson(ctx, "/api/v1/video-channels/videos/update", token, body));
    }

    /** Картинка метки-ссылки как base64 в JSON; возвращает её адрес. */
    public static String uploadChannelLinkImageBase64(Context ctx, String token, String videoId, String linkId,
            byte[] jpeg, String channelId) throws Exception {
        return postJson(ctx, "/api/v1/video-channels/videos/link-image", token, new JSONObject()
                .put("channelId", normalizeChannelId(channelId)).put("videoId", videoId).put("linkId", linkId)
                .put("imageBase64", Base64.encodeToString(jpeg, Base64.NO_WRAP)))
                .optString("imageUrl", "");
    }

    /** То же через обычную выгрузку медиа. */
    public static String uploadChannelLinkImageFromBytes(Context ctx, String token, String videoId, String linkId,
            byte[] jpeg, String channelId) throws Exception {
        String path = uploadMedia(ctx, token, jpeg, "link.jpg", "image/jpeg");
        return postJson(ctx, "/api/v1/video-channels/videos/link-image", token, new JSONObject()
                .put("channelId", normalizeChannelId(channelId)).put("videoId", videoId).put("linkId", linkId)
                .put("url", path))
                .optString("imageUrl", path);
    }

    /**
     * Адрес картинки метки: пусто остаётся пустым, путь или URL — как есть, голое имя файла —
     * файл из папки ссылок канала владельца ("/media/vc/79001234567/links/a.jpg").
     */
    public static String resolveLinkImageUrl(String phoneKey, String image) {
        if (image == null || image.trim().isEmpty()) return "";
        String s = image.trim();
        if (s.startsWith("/") || s.matches("(?s)^[A-Za-z][A-Za-z0-9+.-]*:.*")) return s;
        String pk = phoneKey != null ? phoneKey.replaceAll("\\D", "") : "";
        return "/media/vc/" + pk + "/links/" + s;
    }

    public static void deleteChannelVideo(Context ctx, String token, String videoId, String channelId) throws Exception {
        postJson(ctx, "/api/v1/video-channels/videos/delete", token, new JSONObject()
                .put("channelId", normalizeChannelId(channelId)).put("videoId", videoId));
    }

    /** Обложка канала (JPEG) как base64; возвращает её адрес. */
    public static String uploadChannelCoverBase64(Context ctx, String token, byte[] jpeg, String channelId)
            throws Exception {
        return postJson(ctx, "/api/v1/video-channels/cover", token, new JSONObject()
                .put("channelId", normalizeChannelId(channelId))
                .put("imageBase64", Base64.encodeToString(jpeg, Base64.NO_WRAP)))
                .optString("coverUrl", "");
    }

    public static void deleteChannelCover(Context ctx, String token, String channelId) throws Exception {
        postJson(ctx, "/api/v1/video-channels/cover/delete", token, new JSONObject()
                .put("channelId", normalizeChannelId(channelId)));
    }

    /** Ставит или снимает реакцию; возвращает все реакции ролика. */
    public static LinkedHashMap<String, List<String>> reactChannelVideo(Context ctx, String token, String phoneKey,
            String videoId, String emoji, String channelId) throws Exception {
        JSONObject j = postJson(ctx, "/api/v1/video-channels/videos/react", token, new JSONObject()
                .put("phoneKey", phoneKey).put("channelId", normalizeChannelId(channelId))
                .put("videoId", videoId).put("emoji", emoji));
        LinkedHashMap<String, List<String>> out = new LinkedHashMap<>();
        readReactions(j.optJSONObject("reactions"), out);
        return out;
    }

    /** parentId пуст — комментарий, иначе ответ. Возвращает все комментарии ролика. */
    public static ArrayList<VideoChannelComment> commentChannelVideo(Context ctx, String token, String phoneKey,
            String videoId, String text, String parentId, String channelId) throws Exception {
        JSONObject j = postJson(ctx, "/api/v1/video-channels/videos/comment", token, new JSONObject()
                .put("phoneKey", phoneKey).put("channelId", normalizeChannelId(channelId))
                .put("videoId", videoId).put("text", text != null ? text : "")
                .put("parentId", parentId != null ? parentId : ""));
        ArrayList<VideoChannelComment> out = new ArrayList<>();
        readComments(j.optJSONArray("comments"), out);
        return out;
    }

    /** Засчитывает просмотр; возвращает новое число просмотров. */
    public static int recordChannelVideoView(Context ctx, String token, String phoneKey, String videoId,
            String channelId) throws Exception {
        return postJson(ctx, "/api/v1/video-channels/videos/view", token, new JSONObject()
                .put("phoneKey", phoneKey).put("channelId", normalizeChannelId(channelId)).put("videoId", videoId))
                .optInt("viewCount", 0);
    }

    /** Просмотры и пересылки ролика по дням (только владельцу). */
    public static VideoChannelVideoStats fetchChannelVideoStats(Context ctx, String token, String phoneKey,
            String videoId, String videoFile, String channelId) throws Exception {
        JSONObject j = getJson(ctx, "/api/v1/video-channels/videos/stats", token, "phoneKey", phoneKey,
                "channelId", normalizeChannelId(channelId), "videoId", videoId, "file", videoFile);
        VideoChannelVideoStats st = new VideoChannelVideoStats();
        st.viewCount = j.optInt("viewCount", 0);
        st.shareCount = j.optInt("shareCount", 0);
        readStatsDays(j.optJSONArray("days"), st.days);
        readStatsDays(j.optJSONArray("shareDays"), st.shareDays);
        return st;
    }

    /** Всего посещений своей визитки. */
    public static int fetchCardVisitTotal(Context ctx, String token) throws Exception {
        return getJson(ctx, "/api/v1/card/visits", token).optInt("total", 0);
    }

    /** Медиа визитки по порядку: {id, kind, url, name, poster}. */
    public static JSONArray fetchCardMedia(Context ctx, String token) throws Exception {
        return cardMediaFrom(getJson(ctx, "/api/v1/card/media", token));
    }

    public static JSONArray uploadCardMedia(Context ctx, String token, Uri uri, String fileName, String mime)
            throws Exception {
        String path = uploadMediaFromUri(ctx, token, uri, fileName, mime);
        return cardMediaFrom(postJson(ctx, "/api/v1/card/media", token, new JSONObject()
                .put("url", path).put("name", fileName != null ? fileName : "")
                .put("mime", mime != null ? mime : "")));
    }

    /** order: id медиа в новом порядке. */
    public static JSONArray orderCardMedia(Context ctx, String token, JSONArray order) throws Exception {
        return cardMediaFrom(postJson(ctx, "/api/v1/card/media/order", token, new JSONObject().put("order", order)));
    }

    public static JSONArray deleteCardMedia(Context ctx, String token, String id) throws Exception {
        return cardMediaFrom(postJson(ctx, "/api/v1/card/media/delete", token, new JSONObject().put("id", id)));
    }

    /** "12.5 / 50.0 МБ"; без известного размера — только отправленное. */
    public static String formatBytesProgress(long sent, long total) {
        double mb = 1024.0 * 1024.0;
        if (total <= 0) return String.format(Locale.US, "%.1f МБ", sent / mb);
        return String.format(Locale.US, "%.1f / %.1f МБ", Math.min(sent, total) / mb, total / mb);
    }

    private static long contentSize(Context ctx, Uri uri) {
        try (Cursor c = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Exception ignored) {
        }
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) return new java.io.File(uri.getPath()).length();
        return -1L;
    }

    private static JSONArray linksJson(List<VideoChannelLink> links) throws JSONException {
        JSONArray arr = new JSONArray();
        for (int i = 0; links != null && i < links.size(); i++) {
            VideoChannelLink l = links.get(i);
            if (l == null) continue;
            arr.put(new JSONObject().put("id", l.id != null ? l.id : "").put("title", l.title != null ? l.title : "")
                    .put("url", l.url != null ? l.url : "").put("imageUrl", l.imageUrl != null ? l.imageUrl : "")
                    .put("x", l.x).put("y", l.y).put("scale", (double) l.scale).put("rotation", (double) l.rotation));
        }
        return arr;
    }

    private static void readLinks(JSONArray arr, String phoneKey, List<VideoChannelLink> out) {
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            VideoChannelLink l = new VideoChannelLink();
            l.id = o.optString("id", "");
            l.title = o.optString("title", "");
            l.url = o.optString("url", "");
            l.imageUrl = resolveLinkImageUrl(phoneKey, o.optString("imageUrl", o.optString("image", "")));
            l.x = o.optInt("x", 82);
            l.y = o.optInt("y", 18);
            l.scale = (float) o.optDouble("scale", 1.0);
            l.rotation = (float) o.optDouble("rotation", 0.0);
            out.add(l);
        }
    }

    private static void readReactions(JSONObject o, Map<String, List<String>> out) {
        if (o == null) return;
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String emoji = it.next();
            out.put(emoji, strings(o.optJSONArray(emoji)));
        }
    }

    private static void readComments(JSONArray arr, List<VideoChannelComment> out) {
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            VideoChannelComment c = new VideoChannelComment();
            c.id = o.optString("id", "");
            c.parentId = o.optString("parentId", "");
            c.phone = o.optString("phone", "");
            c.text = o.optString("text", "");
            c.authorName = o.optString("authorName", "");
            c.authorAvatarUrl = o.optString("authorAvatarUrl", "");
            out.add(c);
        }
    }

    private static void readStatsDays(JSONArray arr, List<VideoChannelStatsDay> out) {
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            VideoChannelStatsDay d = new VideoChannelStatsDay();
            d.day = o.optString("day", "");
            d.count = o.optInt("count", 0);
            JSONArray people = o.optJSONArray("people");
            for (int k = 0; people != null && k < people.length(); k++) {
                JSONObject p = people.optJSONObject(k);
                if (p == null) continue;
                VideoChannelStatsPerson sp = new VideoChannelStatsPerson();
                sp.phone = p.optString("phone", "");
                sp.authorAvatarUrl = p.optString("authorAvatarUrl", "");
                d.people.add(sp);
            }
            out.add(d);
        }
    }

    private static VideoChannelVideo channelVideoFromJson(JSONObject o, String phoneKey) {
        VideoChannelVideo v = new VideoChannelVideo();
        v.id = o.optString("id", "");
        v.file = o.optString("file", "");
        v.url = o.optString("url", "");
        v.posterUrl = o.optString("posterUrl", "");
        v.title = o.optString("title", "");
        v.description = o.optString("description", "");
        v.uploadedAt = o.optString("uploadedAt", "");
        v.viewCount = o.optInt("viewCount", 0);
        v.exists = o.optBoolean("exists", true);
        v.phoneKey = o.optString("phoneKey", phoneKey != null ? phoneKey : "");
        v.phone = o.optString("phone", "");
        v.channelId = normalizeChannelId(o.optString("channelId", ""));
        v.channelName = o.optString("channelName", "");
        v.ownerName = o.optString("ownerName", "");
        v.ownerAvatarUrl = o.optString("ownerAvatarUrl", "");
        v.isOwner = o.optBoolean("isOwner", false);
        readLinks(o.optJSONArray("links"), v.phoneKey, v.links);
        readReactions(o.optJSONObject("reactions"), v.reactions);
        JSONArray people = o.optJSONArray("reactionPeople");
        for (int i = 0; people != null && i < people.length(); i++) {
            JSONObject p = people.optJSONObject(i);
            if (p == null) continue;
            VideoChannelReactionPerson rp = new VideoChannelReactionPerson();
            rp.phone = p.optString("phone", "");
            rp.emoji = p.optString("emoji", "");
            rp.authorName = p.optString("authorName", "");
            rp.authorAvatarUrl = p.optString("authorAvatarUrl", "");
            v.reactionPeople.add(rp);
        }
        readComments(o.optJSONArray("comments"), v.comments);
        return v;
    }

    private static List<VideoChannelListItem> channelItemsFrom(JSONObject j) {
        ArrayList<VideoChannelListItem> out = new ArrayList<>();
        JSONArray arr = j.optJSONArray("channels");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            VideoChannelListItem it = new VideoChannelListItem();
            it.phoneKey = o.optString("phoneKey", "");
            it.phone = o.optString("phone", "");
            it.channelId = normalizeChannelId(o.optString("channelId", ""));
            it.channelName = o.optString("channelName", "");
            it.description = o.optString("description", "");
            it.coverUrl = o.optString("coverUrl", "");
            it.ownerName = o.optString("ownerName", "");
            it.ownerAvatarUrl = o.optString("ownerAvatarUrl", "");
            it.videoCount = o.optInt("videoCount", 0);
            it.unread = o.optInt("unread", 0);
            out.add(it);
        }
        return out;
    }

    private static VideoChannelDetail channelDetailFrom(JSONObject j) {
        JSONObject o = j.optJSONObject("channel");
        if (o == null) return null;
        VideoChannelDetail d = new VideoChannelDetail();
        d.phoneKey = o.optString("phoneKey", "");
        d.phone = o.optString("phone", "");
        d.channelId = normalizeChannelId(o.optString("channelId", ""));
        d.channelName = o.optString("channelName", "");
        d.description = o.optString("description", "");
        d.coverUrl = o.optString("coverUrl", "");
        d.ownerName = o.optString("ownerName", "");
        d.ownerAvatarUrl = o.optString("ownerAvatarUrl", "");
        d.ownerCity = o.optString("ownerCity", "");
        d.ownerComment = o.optString("ownerComment", "");
        d.ownerWebsite = o.optString("ownerWebsite", "");
        d.isOwner = o.optBoolean("isOwner", false);
        readLinks(o.optJSONArray("links"), d.phoneKey, d.links);
        JSONArray arr = o.optJSONArray("videos");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject v = arr.optJSONObject(i);
            if (v != null) d.videos.add(channelVideoFromJson(v, d.phoneKey));
        }
        return d;
    }

    private static JSONArray cardMediaFrom(JSONObject j) {
        JSONArray arr = j.optJSONArray("media");
        return arr != null ? arr : new JSONArray();
    }
    // ---- walkie-talkie and calls ----

    /**
     * Новая комната рации с приглашёнными. Ответ — состояние комнаты: id, host, members
     * [{phone, name, avatarUrl, self, joined, talking, calling, boosted}], clips [{id, from,
     * mediaUrl, durationMs}].
     */
    public static JSONObject createWalkieRoom(Context ctx, String token, List<String> invitePhones) throws Exception {
        return postJson(ctx, "/api/v1/walkie/create", token,
                new JSONObject().put("invite", new JSONArray(invitePhones != null ? invitePhones : new ArrayList<String>())));
    }

    /** Вход в комнату; ошибки kicked и not_member — текст исключения. */
    public static JSONObject joinWalkieRoom(Context ctx, String token, String roomId) throws Exception {
        return postJson(ctx, "/api/v1/walkie/join", token, new JSONObject().put("roomId", roomId));
    }

    public static JSONObject fetchWalkieRoom(Context ctx, String token, String roomId) throws Exception {
        return getJson(ctx, "/api/v1/walkie/room", token, "roomId", roomId);
    }

    public static void inviteWalkie(Context ctx, String token, String roomId, List<String> phones) throws Exception {
        postJson(ctx, "/api/v1/walkie/invite", token, new JSONObject().put("roomId", roomId)
                .put("phones", new JSONArray(phones != null ? phones : new ArrayList<String>())));
    }

    public static void setWalkieTalking(Context ctx, String token, String roomId, boolean on) throws Exception {
        postJson(ctx, "/api/v1/walkie/talking", token, new JSONObject().put("roomId", roomId).put("on", on));
    }

    public static void setWalkieCalling(Context ctx, String token, String roomId, boolean on) throws Exception {
        postJson(ctx, "/api/v1/walkie/calling", token, new JSONObject().put("roomId", roomId).put("on", on));
    }

    /** mediaUrl: путь выгруженного клипа ("/media/..."). */
    public static void postWalkieClip(Context ctx, String token, String roomId, String mediaUrl, long durationMs)
            throws Exception {
        postJson(ctx, "/api/v1/walkie/clip", token, new JSONObject().put("roomId", roomId)
                .put("mediaUrl", normalizeMediaPathForApi(mediaUrl)).put("durationMs", durationMs));
    }

    /** Только хозяин комнаты; ответ — комната после удаления. */
    public static JSONObject kickWalkieMember(Context ctx, String token, String roomId, String phone) throws Exception {
        return postJson(ctx, "/api/v1/walkie/kick", token, new JSONObject().put("roomId", roomId).put("phone", phone));
    }

    /** Включает участнику звук везде; неверный PIN — bad_pin. */
    public static void boostWalkieMember(Context ctx, String token, String roomId, String phone, String pin)
            throws Exception {
        postJson(ctx, "/api/v1/walkie/boost", token, new JSONObject().put("roomId", roomId)
                .put("phone", phone).put("pin", pin));
    }

    public static void leaveWalkieRoom(Context ctx, String token, String roomId) throws Exception {
        postJson(ctx, "/api/v1/walkie/leave", token, new JSONObject().put("roomId", roomId));
    }

    /** ICE-серверы сервера ([{urls, username, credential}]); null без входа или при ошибке. */
    public static JSONArray fetchWebRtcIceServersOrNull(Context ctx) {
        String token = SessionPrefs.getToken(ctx);
        if (TextUtils.isEmpty(token)) return null;
        try {
            return getJson(ctx, "/api/v1/webrtc/ice", token).optJSONArray("iceServers");
        } catch (Exception e) {
            return null;
        }
    }
    // ---- e-card stats ----

    /** Посещения визитки: всего, по ссылке, по QR-коду и по дням. */
    public static final class CardVisitStats {
        public int total;
        public int byLink;
        public int byQr;
        public final List<VideoChannelStatsDay> days = new ArrayList<>();
    }

    public static CardVisitStats fetchCardVisitStats(Context ctx, String token) throws Exception {
        JSONObject j = getJson(ctx, "/api/v1/card/visits", token);
        CardVisitStats st = new CardVisitStats();
        st.total = j.optInt("total", 0);
        st.byLink = j.optInt("link", 0);
        st.byQr = j.optInt("qr", 0);
        readStatsDays(j.optJSONArray("days"), st.days);
        return st;
    }
    // ---- group chat and groups ----

    /** Ids of the conversations whose messages match a search (searchInbox). */
    public static final class InboxSearchResult {
        public final List<String> phones = new ArrayList<>();
        public final List<String> groupIds = new ArrayList<>();
    }

    /** One viewer of a chat media message. */
    public static final class ChatMediaViewerStat {
        public String phone = "";
        public String authorName = "";
        public String authorAvatarUrl = "";
        public int count;
    }

    /** Views of a chat media message: the total, per day for the last 30 days, and who. */
    public static final class ChatMediaViewStats {
        public int viewCount;
        public final List<VideoChannelStatsDay> days = new ArrayList<>();
        public final List<ChatMediaViewerStat> viewers = new ArrayList<>();
    }

    /** The groups the user is in, as the server holds them. */
    public static List<LansarelGroupsPrefs.LocalGroup> fetchMyGroups(Context ctx, String token) throws Exception {
        JSONArray arr = getJson(ctx, "/api/v1/groups", token).optJSONArray("groups");
        ArrayList<LansarelGroupsPrefs.LocalGroup> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null && !o.optString("id", "").trim().isEmpty()) out.add(LansarelGroupsPrefs.LocalGroup.fromJson(o));
        }
        return out;
    }

    public static void syncGroupOnServer(Context ctx, String token, String groupId, String name, List<String> members,
            String comment, String avatarUrl, boolean clearAvatar, String parentGroupId) throws Exception {
        syncGroupOnServer(ctx, token, groupId, name, members, comment, avatarUrl, clearAvatar, parentGroupId,
                null, null, null);
    }

    public static void syncGroupOnServer(Context ctx, String token, String groupId, String name, List<String> members,
            String comment, String avatarUrl, boolean clearAvatar, String parentGroupId, Boolean showAllNested)
            throws Exception {
        syncGroupOnServer(ctx, token, groupId, name, members, comment, avatarUrl, clearAvatar, parentGroupId,
                showAllNested, null, null);
    }

    public static void syncGroupOnServer(Context ctx, String token, String groupId, String name, List<String> members,
            String comment, String avatarUrl, boolean clearAvatar, String parentGroupId, Boolean showAllNested,
            List<String> attendanceTrackers) throws Exception {
        syncGroupOnServer(ctx, token, groupId, name, members, comment, avatarUrl, clearAvatar, parentGroupId,
                showAllNested, attendanceTrackers, null);
    }

    /**
     * Creates the group on the server or updates it. A null argument leaves that property as the
     * server has it; clearAvatar removes the avatar.
     */
    public static void syncGroupOnServer(Context ctx, String token, String groupId, String name, List<String> members,
            String comment, String avatarUrl, boolean clearAvatar, String parentGroupId, Boolean showAllNested,
            List<String> attendanceTrackers, String parentPeerPhone) throws Exception {
        JSONObject body = new JSONObject().put("id", groupId);
        if (name != null) body.put("name", name);
        if (members != null) {
            JSONArray arr = new JSONArray();
            for (String m : members) arr.put(phoneOrTrimmed(m));
            body.put("members", arr);
        }
        if (comment != null) body.put("comment", comment);
        if (avatarUrl != null) body.put("avatarUrl", normalizeMediaPathForApi(avatarUrl));
        if (clearAvatar) body.put("avatarUrl", "");
        if (parentGroupId != null) body.put("parentGroupId", parentGroupId);
        if (showAllNested != null) body.put("show_all_nested_subgroups", showAllNested.booleanValue());
        if (attendanceTrackers != null) {
            JSONArray arr = new JSONArray();
            for (String t : attendanceTrackers) arr.put(phoneOrTrimmed(t));
            body.put("attendanceTrackers", arr);
        }
        if (parentPeerPhone != null) body.put("parentPeerPhone", phoneOrTrimmed(parentPeerPhone));
        postJson(ctx, "/api/v1/groups/sync", token, body);
    }

    /** Founders only (else "not_group_admin"); the subgroups go with it. */
    public static void deleteGroupOnServer(Context ctx, String token, String groupId) throws Exception {
        postJson(ctx, "/api/v1/groups/delete", token, new JSONObject().put("groupId", groupId));
    }

    /** batchClosed of every group the user is in. */
    public static Map<String, Boolean> fetchBatchClosedMap(Context ctx, String token) throws Exception {
        JSONObject map = getJson(ctx, "/api/v1/groups/batch-closed", token).optJSONObject("groups");
        LinkedHashMap<String, Boolean> out = new LinkedHashMap<>();
        for (Iterator<String> it = map != null ? map.keys() : null; it != null && it.hasNext(); ) {
            String k = it.next();
            out.put(k, map.optBoolean(k, false));
        }
        return out;
    }

    /** Returns the flag as the server stored it. */
    public static boolean setGroupBatchClosed(Context ctx, String token, String groupId, boolean closed) throws Exception {
        return postJson(ctx, "/api/v1/groups/batch-closed", token,
                new JSONObject().put("groupId", groupId).put("closed", closed)).optBoolean("closed", closed);
    }

    /** The group's messages up to readUpTo (ms) count as read by the user. */
    public static void markGroupMessagesRead(Context ctx, String token, String groupId, long readUpTo) throws Exception {
        postJson(ctx, "/api/v1/groups/messages/read", token,
                new JSONObject().put("groupId", groupId).put("upTo", readUpTo));
    }

    /** Replaces the text (or caption) of my group message; returns it as stored. */
    public static ChatMessage editGroupMessage(Context ctx, String token, String groupId, String messageId, String text)
            throws Exception {
        JSONObject body = new JSONObject().put("groupId", groupId).put("id", messageId)
                .put("text", text != null ? text : "");
        return ChatMessage.fromJson(postJson(ctx, "/api/v1/groups/messages/edit", token, body).getJSONObject("message"));
    }

    /** Deletes my group message; the deleted placeholder is returned. */
    public static ChatMessage deleteGroupMessage(Context ctx, String token, String groupId, String messageId)
            throws Exception {
        JSONObject body = new JSONObject().put("groupId", groupId).put("id", messageId);
        return ChatMessage.fromJson(postJson(ctx, "/api/v1/groups/messages/delete", token, body).getJSONObject("message"));
    }

    /** Toggles my reaction on a group message; returns the updated message. */
    public static ChatMessage reactGroupMessage(Context ctx, String token, String groupId, String messageId, String emoji)
            throws Exception {
        JSONObject body = new JSONObject().put("groupId", groupId).put("id", messageId).put("emoji", emoji);
        return ChatMessage.fromJson(postJson(ctx, "/api/v1/groups/messages/react", token, body).getJSONObject("message"));
    }

    /** Ids of the messages of the 1:1 thread with peer, or of the group, that match query. */
    public static List<String> searchThread(Context ctx, String token, String peer, String groupId, String query)
            throws Exception {
        JSONObject j = getJson(ctx, "/api/v1/search/thread", token,
                "peer", peer != null ? phoneOrTrimmed(peer) : null, "groupId", groupId, "q", query);
        return strings(j.optJSONArray("ids"));
    }

    /** The contacts (scope "contacts") or groups ("groups") whose messages match query. */
    public static InboxSearchResult searchInbox(Context ctx, String token, String query, String scope) throws Exception {
        JSONObject j = getJson(ctx, "/api/v1/search/inbox", token, "q", query, "scope", scope);
        InboxSearchResult r = new InboxSearchResult();
        r.phones.addAll(strings(j.optJSONArray("phones")));
        r.groupIds.addAll(strings(j.optJSONArray("groupIds")));
        return r;
    }

    /**
     * Asks baseUrl to fill meta.linkPreview of a message in conversationId (a group id or a peer);
     * the answer holds ok and the updated message.
     */
    public static JSONObject ensureLinkPreview(Context ctx, String baseUrl, String messageId, String token,
            String conversationId) throws Exception {
        JSONObject body = new JSONObject().put("id", messageId).put("conversationId", conversationId);
        RequestBody rb = RequestBody.create(body.toString(), JSON_TYPE);
        try (Response resp = HTTP.newCall(new Request.Builder()
                .url(url(trimBase(baseUrl), "/api/v1/link-preview/ensure", token)).post(rb).build()).execute()) {
            return readJson(resp);
        }
    }

    /** title, summary, siteName and url of the page at url, as the server read it. */
    public static JSONObject analyzeLink(Context ctx, String token, String url) throws Exception {
        return getJson(ctx, "/api/v1/link/analyze", token, "url", url);
    }

    /** Views of a media message of the 1:1 thread with peer, or of the group peer names. */
    public static ChatMediaViewStats fetchChatMediaViewStats(Context ctx, String token, String myPhone, String peer,
            String messageId) throws Exception {
        JSONObject j = getJson(ctx, "/api/v1/media/views", token, "conversationId", peer, "messageId", messageId);
        ChatMediaViewStats s = new ChatMediaViewStats();
        s.viewCount = j.optInt("viewCount", 0);
        readStatsDays(j.optJSONArray("days"), s.days);
        JSONArray arr = j.optJSONArray("viewers");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            ChatMediaViewerStat v = new ChatMediaViewerStat();
            v.phone = o.optString("phone", "");
            v.authorName = o.optString("authorName", "");
            v.authorAvatarUrl = o.optString("authorAvatarUrl", "");
            v.count = o.optInt("count", 0);
            s.viewers.add(v);
        }
        return s;
    }

    /** Stores one of my custom reaction stickers on the server (deleted removes it there). */
    public static void publishMineRateSticker(Context ctx, String token, String id, String text, String emoji,
            String imageJpegBase64, boolean shared, boolean deleted, long createdAtMs) throws Exception {
        postJson(ctx, "/api/v1/reactions/stickers/mine", token, new JSONObject()
                .put("id", id)
                .put("text", text != null ? text : "")
                .put("emoji", emoji != null ? emoji : "")
                .put("imageJpegBase64", imageJpegBase64 != null ? imageJpegBase64 : "")
                .put("shared", shared)
                .put("deleted", deleted)
                .put("createdAtMs", createdAtMs));
    }
    // ---- baraholka (market) ----

    /** Сообщения о ходе «подтянуть товар по артикулу»: t, pct, etaSec, detail. */
    public interface BaraholkaPullProgress {
        void onProgress(JSONObject msg);
    }

    /** Просмотры товара за период (для владельца). */
    public static final class BaraholkaProductStats {
        public int viewCount;
        public String granularity = "";
        public String anchor = "";
        public String label = "";
        public String yearMonth = "";
        public int periodCount;
        public int monthCount;
        public final List<VideoChannelStatsDay> days = new ArrayList<>();
    }

    /** Все видимые товары страницами: items, hasMore. */
    public static JSONObject fetchBaraholkaAllItems(Context ctx, String token, int offset, int limit) throws Exception {
        return getJson(ctx, "/api/v1/baraholka/all", token,
                "offset", String.valueOf(offset), "limit", String.valueOf(limit));
    }

    public static List<JSONObject> fetchBaraholkaStores(Context ctx, String token) throws Exception {
        return jsonList(getJson(ctx, "/api/v1/baraholka/stores", token).optJSONArray("stores"));
    }

    public static JSONObject fetchBaraholkaStore(Context ctx, String token, String phoneKey, String storeId)
            throws Exception {
        return fetchBaraholkaStore(ctx, token, phoneKey, storeId, null);
    }

    /** Витрина с товарами; productId (если задан) — товар, ради которого открыта витрина. */
    public static JSONObject fetchBaraholkaStore(Context ctx, String token, String phoneKey, String storeId,
            String productId) throws Exception {
        return getJson(ctx, "/api/v1/baraholka/store", token,
                "phoneKey", phoneKey, "storeId", storeId, "productId", productId).getJSONObject("store");
    }

    public static JSONObject fetchMyBaraholkaStore(Context ctx, String token, String storeId) throws Exception {
        return getJson(ctx, "/api/v1/baraholka/my/store", token, "storeId", storeId).getJSONObject("store");
    }

    public static List<JSONObject> fetchMyBaraholkaStoresList(Context ctx, String token) throws Exception {
        return jsonList(getJson(ctx, "/api/v1/baraholka/my/stores", token).optJSONArray("stores"));
    }

    /** Создать (createNew) или изменить магазин; ответ: storeId и store. */
    public static JSONObject saveBaraholkaStore(Context ctx, String token, JSONObject body) throws Exception {
        return postJson(ctx, "/api/v1/baraholka/my/store", token, body);
    }

    public static JSONObject uploadBaraholkaCoverBase64(Context ctx, String token, String storeId, byte[] jpeg)
            throws Exception {
        return postJson(ctx, "/api/v1/baraholka/my/cover", token, new JSONObject()
                .put("storeId", storeId)
                .put("imageBase64", Base64.encodeToString(jpeg, Base64.NO_WRAP)));
    }

    /** Создать (без id) или изменить товар; ответ: product. */
    public static JSONObject upsertBaraholkaProduct(Context ctx, String token, JSONObject body) throws Exception {
        return postJson(ctx, "/api/v1/baraholka/my/product", token, body);
    }

    /** Фото товара; ответ: fileName для списка photos. */
    public static JSONObject uploadBaraholkaProductPhotoBase64(Context ctx, String token, String storeId,
            String productId, byte[] jpeg) throws Exception {
        return postJson(ctx, "/api/v1/baraholka/my/product/photo", token, new JSONObject()
                .put("storeId", storeId)
                .put("productId", productId)
                .put("imageBase64", Base64.encodeToString(jpeg, Base64.NO_WRAP)));
    }

    /** Видео товара: файл уходит потоком в медиа, затем прикрепляется к товару; ответ: fileName. */
    public static JSONObject uploadBaraholkaProductVideoFromUri(Context ctx, String token, String storeId,
            String productId, Uri uri, String fileName) throws Exception {
        String media = uploadMediaFromUri(ctx, token, uri, fileName, "video/mp4");
        return postJson(ctx, "/api/v1/baraholka/my/product/video", token, new JSONObject()
                .put("storeId", storeId)
                .put("productId", productId)
                .put("mediaUrl", media)
                .put("name", fileName));
    }

    public static void deleteBaraholkaProduct(Context ctx, String token, String storeId, String productId)
            throws Exception {
        postJson(ctx, "/api/v1/baraholka/my/product/delete", token,
                new JSONObject().put("storeId", storeId).put("productId", productId));
    }

    /**
     * Сервер открывает страницу товара на сайте магазина по коду (артикулу) и сохраняет товар
     * (productId null — новый). Ответ идёт строками JSON: ход работы (в progress), последняя —
     * итог (ok, product, title, price, ...).
     */
    public static JSONObject pullBaraholkaProduct(Context ctx, String token, String storeId, String productId,
            String site, String code, BaraholkaPullProgress progress) throws Exception {
        JSONObject body = new JSONObject().put("storeId", storeId).put("site", site != null ? site : "")
                .put("code", code != null ? code : "");
        if (!TextUtils.isEmpty(productId)) body.put("productId", productId);
        RequestBody rb = RequestBody.create(body.toString(), JSON_TYPE);
        try (Response resp = execute(ctx, base -> new Request.Builder()
                .url(url(base, "/api/v1/baraholka/my/product/pull", token)).post(rb).build())) {
            if (!resp.isSuccessful() || resp.body() == null) return readJson(resp);
            JSONObject last = null;
            okio.BufferedSource src = resp.body().source();
            String line;
            while ((line = src.readUtf8Line()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                JSONObject msg = new JSONObject(line);
                if ("done".equals(msg.optString("t"))) {
                    last = msg;
                } else if (progress != null) {
                    progress.onProgress(msg);
                }
            }
            if (last == null) throw new Exception("bad_response");
            if (!last.optBoolean("ok", false)) {
                String err = last.optString("error", "");
                throw new Exception(!err.isEmpty() ? err : "bad_response");
            }
            return last;
        }
    }

    public static void recordBaraholkaProductView(Context ctx, String token, String phoneKey, String storeId,
            String productId) throws Exception {
        postJson(ctx, "/api/v1/baraholka/product/view", token, new JSONObject()
                .put("phoneKey", phoneKey).put("storeId", storeId).put("productId", productId));
    }

    /** gran: year, month, week или day; anchor "yyyy-MM-dd" (пусто — сегодня); markSeen сбрасывает счётчик новых. */
    public static BaraholkaProductStats fetchBaraholkaProductStats(Context ctx, String token, String phoneKey,
            String storeId, String productId, String gran, String anchor, boolean markSeen) throws Exception {
        JSONObject j = getJson(ctx, "/api/v1/baraholka/product/stats", token, "phoneKey", phoneKey,
                "storeId", storeId, "productId", productId, "gran", gran, "anchor", anchor,
                "markSeen", markSeen ? "1" : "0");
        BaraholkaProductStats st = new BaraholkaProductStats();
        st.viewCount = j.optInt("viewCount", 0);
        st.granularity = j.optString("granularity", "");
        st.anchor = j.optString("anchor", "");
        st.label = j.optString("label", "");
        st.yearMonth = j.optString("yearMonth", "");
        st.periodCount = j.optInt("periodCount", 0);
        st.monthCount = j.optInt("monthCount", 0);
        readStatsDays(j.optJSONArray("days"), st.days);
        return st;
    }

    /** Сколько новых товаров в чужих витринах с прошлого просмотра. */
    public static int fetchBaraholkaUnreadTotal(Context ctx, String token) throws Exception {
        return getJson(ctx, "/api/v1/baraholka/unread", token).optInt("total", 0);
    }

    /** Всё просмотрено; ответ — оставшееся число новых. */
    public static int markBaraholkaAllSeen(Context ctx, String token) throws Exception {
        return postJson(ctx, "/api/v1/baraholka/seen", token, new JSONObject()).optInt("total", 0);
    }

    public static void markBaraholkaStoreSeen(Context ctx, String token, String phoneKey, String storeId)
            throws Exception {
        postJson(ctx, "/api/v1/baraholka/seen", token,
                new JSONObject().put("phoneKey", phoneKey).put("storeId", storeId));
    }

    /**
     * Предложение владельцу товара (kind: buy, trade, gift): сервер шлёт ему сообщение в чат
     * с meta.baraholkaOffer. offers — свои товары для обмена, takeQty — сколько беру.
     */
    public static JSONObject sendBaraholkaOffer(Context ctx, String token, String kind, String phoneKey,
            String storeId, String productId, String comment, JSONArray offers, String takeQty) throws Exception {
        return postJson(ctx, "/api/v1/baraholka/offer", token, new JSONObject()
                .put("kind", kind)
                .put("phoneKey", phoneKey)
                .put("storeId", storeId)
                .put("productId", productId)
                .put("comment", comment != null ? comment : "")
                .put("offerItems", offers != null ? offers : new JSONArray())
                .put("quantity", takeQty != null ? takeQty : ""));
    }

    private static List<JSONObject> jsonList(JSONArray arr) {
        ArrayList<JSONObject> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }
    // ---- games hub and admin ----

    /** Счётчики файлов на сервере по владельцам: byPhone {phone: {videoSources, posters, previews}}. */
    public static JSONObject fetchAdminPreviewDerivatives(Context ctx, String token) throws Exception {
        return getJson(ctx, "/api/v1/admin/preview-derivatives", token);
    }

    /** Нажатие на плитку сервиса в хабе. */
    public static void recordServiceClick(Context ctx, String token, String serviceKey) throws Exception {
        postJson(ctx, "/api/v1/service-stats/click", token, new JSONObject().put("service", serviceKey));
    }

    /** Всего нажатий по каждому сервису. */
    public static HashMap<String, Integer> fetchServiceStatsTotals(Context ctx, String token) throws Exception {
        JSONObject totals = getJson(ctx, "/api/v1/service-stats/totals", token).optJSONObject("totals");
        HashMap<String, Integer> out = new HashMap<>();
        for (Iterator<String> it = totals != null ? totals.keys() : null; it != null && it.hasNext(); ) {
            String k = it.next();
            out.put(k, totals.optInt(k, 0));
        }
        return out;
    }

    /** Нажатия на один сервис: всего (viewCount) и по дням с нажавшими. */
    public static VideoChannelVideoStats fetchServiceStats(Context ctx, String token, String serviceKey)
            throws Exception {
        JSONObject j = getJson(ctx, "/api/v1/service-stats", token, "service", serviceKey);
        VideoChannelVideoStats st = new VideoChannelVideoStats();
        st.viewCount = j.optInt("total", 0);
        readStatsDays(j.optJSONArray("days"), st.days);
        return st;
    }
    // ---- start, account, settings ----

    /** Последняя версия приложения или дополнения на сервере. ok без downloadUrl не обновляет. */
    public static class AddonLatestInfo {
        public boolean ok;
        public int versionCode;
        public String versionName = "";
        public String downloadUrl = "";
        public long size;
        public String filename = "";
        public String error;

        void read(JSONObject j) {
            ok = j.optBoolean("ok", false);
            versionCode = j.optInt("versionCode", 0);
            versionName = j.optString("versionName", "");
            downloadUrl = j.optString("downloadUrl", "");
            size = j.optLong("size", 0L);
            filename = j.optString("filename", "");
            error = str(j, "error");
        }
    }

    public static final class AppUpdateLatestInfo extends AddonLatestInfo {
    }

    /** Ход скачивания, 0–100. */
    public interface DownloadProgressListener {
        void onProgress(int percent);
    }

    /** Строка хода проверки загрузки картинки. */
    public interface DiagLineListener {
        void onLine(String line);
    }

    /** Итог проверки загрузки картинки: время, data-URI аватарки и отчёт. */
    public static final class ImageNetDiag {
        public boolean avatarOk;
        public String dataUri;
        public long avatarMs;
        public String report = "";
    }

    public static final class DisplayNameSaveResult {
        public String name = "";
        public boolean adjusted;
    }

    /** Профиль, как его сохранил сервер. */
    public static final class ProfileDetailsResult extends MyProfileFields {
    }

    /** Живая проверка формы: номер уже зарегистрирован, имя уже занято. */
    public static final class ProfileCheckResult {
        public boolean phoneExists;
        public boolean nameTaken;
    }

    public static AppUpdateLatestInfo fetchAppUpdateLatest(Context ctx) throws Exception {
        AppUpdateLatestInfo info = new AppUpdateLatestInfo();
        info.read(getJson(ctx, "/api/v1/app/update/latest", null));
        return info;
    }

    public static AddonLatestInfo fetchAddonLatest(Context ctx, String addonId) throws Exception {
        AddonLatestInfo info = new AddonLatestInfo();
        info.read(getJson(ctx, "/api/v1/addons/latest", null, "addon", addonId));
        return info;
    }

    /** Каталог «что нового»: по строке на версию, «версия: текст». */
    public static String fetchAppUpdateInfoText(Context ctx) throws Exception {
        return getJson(ctx, "/api/v1/app/update/info", null).optString("text", "");
    }

    /** Строка каталога для этой версии (по имени или по «(код)»), без метки версии; иначе "". */
    public static String pickUpdateInfoLineForVersion(String catalog, String versionName, int versionCode) {
        String line = catalogLine(catalog, versionName);
        if (line.isEmpty() && versionCode > 0) line = catalogLine(catalog, "(" + versionCode + ")");
        return line;
    }

    /** «Что нового» дополнения этой версии из того же каталога; иначе "". */
    public static String pickAddonWhatsNew(String catalog, String version) {
        return catalogLine(catalog, version);
    }

    private static String catalogLine(String catalog, String key) {
        if (TextUtils.isEmpty(catalog) || TextUtils.isEmpty(key)) return "";
        for (String raw : catalog.split("\n")) {
            String l = raw.trim();
            int at = l.indexOf(key);
            while (at >= 0 && !isWholeKey(l, at, key)) at = l.indexOf(key, at + 1);
            if (at < 0) continue;
            int colon = l.indexOf(':', at + key.length());
            String text = colon >= 0 ? l.substring(colon + 1) : l.substring(at + key.length());
            text = text.replaceFirst("^[\\s\\-—:()0-9]*(?=\\D)", "").trim();
            if (!text.isEmpty()) return text;
        }
        return "";
    }

    /** key at position at is not part of a longer version number. */
    private static boolean isWholeKey(String l, int at, String key) {
        int end = at + key.length();
        if (at > 0 && Character.isLetterOrDigit(key.charAt(0))) {
            char b = l.charAt(at - 1);
            if (Character.isDigit(b) || b == '.') return false;
        }
        if (end >= l.length() || !Character.isLetterOrDigit(key.charAt(key.length() - 1))) return true;
        char c = l.charAt(end);
        return !Character.isLetterOrDigit(c)
                && !(c == '.' && end + 1 < l.length() && Character.isDigit(l.charAt(end + 1)));
    }

    public static void downloadAppUpdateApk(Context ctx, String url, File out) throws Exception {
        downloadAppUpdateApk(ctx, url, out, 0L, null);
    }

    /** Скачивает APK (путь сервера или полный адрес) в файл; expectedSize — для хода, если сервер не сказал. */
    public static void downloadAppUpdateApk(Context ctx, String url, File out, long expectedSize,
            DownloadProgressListener progress) throws Exception {
        if (TextUtils.isEmpty(url)) throw new Exception("no_apk_url");
        String abs = url.startsWith("http") ? url : absoluteUrl(ctx, url);
        try (Response resp = HTTP.newCall(new Request.Builder().url(abs).build()).execute()) {
            if (!resp.isSuccessful() || resp.body() == null) throw new Exception("http_" + resp.code());
            long total = resp.body().contentLength() > 0 ? resp.body().contentLength() : expectedSize;
            File tmp = new File(out.getPath() + ".part");
            try (InputStream in = resp.body().byteStream(); OutputStream os = new FileOutputStream(tmp)) {
                byte[] buf = new byte[64 * 1024];
                long done = 0;
                int lastPct = -1;
                for (int n; (n = in.read(buf)) > 0; ) {
                    os.write(buf, 0, n);
                    done += n;
                    int pct = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                    if (progress != null && pct != lastPct) {
                        lastPct = pct;
                        progress.onProgress(pct);
                    }
                }
            }
            if (tmp.length() == 0 || (out.exists() && !out.delete()) || !tmp.renameTo(out)) {
                throw new Exception("apk_write_failed");
            }
        }
    }

    /** Сохраняет весь профиль; null — успех, иначе текст ошибки. Пустые списки передаются null. */
    public static String updateProfile(Context ctx, String token, String displayName, String city,
            String activity, String comment, String website, List<String> phones, List<String> whatsapp,
            List<String> telegram, List<String> instagram, List<String> youtube, List<String> emails) {
        try {
            JSONObject body = profileBody(city, comment, website, activity,
                    phones, whatsapp, telegram, instagram, youtube, emails)
                    .put("displayName", displayName != null ? displayName : "");
            postJson(ctx, "/api/v1/profile", token, body);
            return null;
        } catch (Exception e) {
            return e.getMessage() != null ? e.getMessage() : "error";
        }
    }

    public static DisplayNameSaveResult setProfileDisplayName(Context ctx, String token, String name)
            throws Exception {
        JSONObject j = postJson(ctx, "/api/v1/profile/name", token,
                new JSONObject().put("displayName", name != null ? name : ""));
        DisplayNameSaveResult r = new DisplayNameSaveResult();
        r.name = j.optString("displayName", "");
        r.adjusted = j.optBoolean("adjusted", false);
        return r;
    }

    public static ProfileDetailsResult setProfileDetails(Context ctx, String token, String city, String comment,
            String website, String activity, List<String> phones, List<String> whatsapp, List<String> telegram,
            List<String> instagram, List<String> youtube, List<String> emails) throws Exception {
        JSONObject j = postJson(ctx, "/api/v1/profile", token, profileBody(city, comment, website, activity,
                phones, whatsapp, telegram, instagram, youtube, emails));
        ProfileDetailsResult r = new ProfileDetailsResult();
        r.readMe(j.optJSONObject("me"));
        return r;
    }

    /** Загружает картинку и делает её аватаркой; null — успех, иначе текст ошибки. */
    public static String uploadAvatar(Context ctx, String token, Context reader, Uri uri) {
        try {
            uploadLocalAvatarAndRegister(reader, token, uri);
            return null;
        } catch (Exception e) {
            return e.getMessage() != null ? e.getMessage() : "error";
        }
    }

    public static String uploadLocalAvatarAndRegister(Context ctx, String token, Uri uri) throws Exception {
        String path = uploadMediaFromUri(ctx, token, uri, "avatar.jpg", "image/jpeg");
        JSONObject j = postJson(ctx, "/api/v1/profile/avatar", token, new JSONObject().put("avatarUrl", path));
        String url = j.optString("avatarUrl", path);
        AvatarPrefs.saveServerAvatarUrl(ctx, url);
        return url;
    }

    public static ProfileCheckResult checkProfile(Context ctx, String phone, String name, String excludePhone)
            throws Exception {
        JSONObject j = getJson(ctx, "/api/v1/profile/check", null,
                "phone", phoneOrTrimmed(phone), "name", name != null ? name.trim() : "",
                "exclude", phoneOrTrimmed(excludePhone));
        ProfileCheckResult r = new ProfileCheckResult();
        r.phoneExists = j.optBoolean("phoneExists", false);
        r.nameTaken = j.optBoolean("nameTaken", false);
        return r;
    }

    /** Ответ как есть, и при ошибке: ok, error (not_found, self, bad_phone, invalid_token), already, displayName. */
    public static JSONObject addContactByPhone(Context ctx, String token, String phone) throws Exception {
        String norm = normalizePhone(phone);
        if (norm == null) return new JSONObject().put("ok", false).put("error", "bad_phone");
        RequestBody rb = RequestBody.create(new JSONObject().put("phone", norm).toString(), JSON_TYPE);
        try (Response resp = execute(ctx, base -> new Request.Builder()
                .url(url(base, "/api/v1/contacts/add", token)).post(rb).build())) {
            String text = resp.body() != null ? resp.body().string() : "";
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                return new JSONObject().put("ok", false).put("error", "http_" + resp.code());
            }
        }
    }

    /** Проверка: доступен ли сервер и за сколько приходит своя аватарка. */
    public static ImageNetDiag runImageNetDiag(Context ctx, String token, String serverPath,
            DiagLineListener lines) throws Exception {
        ImageNetDiag r = new ImageNetDiag();
        StringBuilder rep = new StringBuilder();
        PingResult ping = pingHealth(ctx);
        String l1 = "Сервер " + workingBase(ctx) + ": " + (ping.completed ? ping.roundTripMs + " мс" : ping.error);
        rep.append(l1);
        if (lines != null) lines.onLine(l1);
        if (TextUtils.isEmpty(serverPath)) {
            rep.append("\nНа сервере нет аватарки");
            r.report = rep.toString();
            return r;
        }
        long t0 = System.currentTimeMillis();
        try {
            r.dataUri = fetchMediaDataUri(ctx, token, serverPath, 1024);
            r.avatarOk = r.dataUri != null;
        } catch (Exception e) {
            rep.append("\nАватарка: ").append(e.getMessage());
        }
        r.avatarMs = System.currentTimeMillis() - t0;
        String l2 = "Аватарка: " + r.avatarMs + " мс";
        rep.append("\n").append(l2);
        if (lines != null) lines.onLine(l2);
        r.report = rep.toString();
        return r;
    }

    public static List<String> fetchFavorites(Context ctx, String token) throws Exception {
        return strings(getJson(ctx, "/api/v1/favorites", token).optJSONArray("phones"));
    }

    public static void putFavorites(Context ctx, String token, Collection<String> phones) throws Exception {
        JSONArray arr = new JSONArray();
        if (phones != null) for (String p : phones) if (!TextUtils.isEmpty(p)) arr.put(p);
        postJson(ctx, "/api/v1/favorites", token, new JSONObject().put("phones", arr));
    }

    public static void postClientErrors(Context ctx, String token, JSONObject client, JSONArray errors)
            throws Exception {
        postJson(ctx, "/api/v1/client-errors", token,
                new JSONObject().put("client", client).put("errors", errors));
    }

    public static JSONObject fetchAdminServerStats(Context ctx, String token) throws Exception {
        return getJson(ctx, "/api/v1/admin/server-stats", token);
    }

    public static JSONObject fetchAdminStorageByContact(Context ctx, String token) throws Exception {
        return getJson(ctx, "/api/v1/admin/storage/by-contact", token);
    }

    public static JSONObject fetchAdminStorageContactDetail(Context ctx, String token, String phone)
            throws Exception {
        return getJson(ctx, "/api/v1/admin/storage/contact", token, "phone", phoneOrTrimmed(phone));
    }

    public static JSONObject fetchAdminStorageGroupDetail(Context ctx, String token, String groupId)
            throws Exception {
        return getJson(ctx, "/api/v1/admin/storage/group", token, "groupId", groupId);
    }

    private static JSONObject profileBody(String city, String comment, String website, String activity,
            List<String> phones, List<String> whatsapp, List<String> telegram, List<String> instagram,
            List<String> youtube, List<String> emails) throws JSONException {
        JSONObject b = new JSONObject()
                .put("city", city != null ? city : "")
                .put("comment", comment != null ? comment : "")
                .put("website", website != null ? website : "")
                .put("activity", activity != null ? activity : "");
        List<?>[] lists = {phones, whatsapp, telegram, instagram, youtube, emails};
        String[] keys = {"phones", "whatsapp", "telegram", "instagram", "youtube", "emails"};
        for (int i = 0; i < keys.length; i++) {
            JSONArray arr = new JSONArray();
            if (lists[i] != null) for (Object o : lists[i]) if (o != null) arr.put(o.toString().trim());
            b.put(keys[i], arr);
        }
        return b;
    }
}

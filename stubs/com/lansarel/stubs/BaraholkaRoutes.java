// Stands in for the backend's market ("Baraholka") and Ozon parts: stores (at most 10 an owner)
// with contacts, visibility and cover; products with photos and videos, views and their stats;
// the "All" grid, unread counts of new products, offers sent to the owner as chat messages with
// meta.baraholkaOffer, "pull by article" from an outside shop (answered from the stand-in's own
// catalogue, streamed as JSON lines), the share QR image, and Ozon visibility, its bootstrap and
// the ozon.html page.
package com.lansarel.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lansarel.stubs.LansarelStubServer.ApiError;
import com.lansarel.stubs.LansarelStubServer.Exchange;
import com.lansarel.stubs.StubState.Account;
import com.lansarel.stubs.StubState.Media;

final class BaraholkaRoutes {

    static final int MAX_STORES = 10;
    static final int MAX_PHOTOS = 25;
    static final int MAX_VIDEOS = 3;
    private static final String[] STORE_TEXTS = {"description", "website", "email", "telegram", "whatsapp",
            "instagram", "youtube"};
    private static final String[] PRODUCT_TEXTS = {"name", "price", "website", "sku", "description", "condition"};

    static final class Store {
        final String id;
        final String owner;
        final JSONObject f = new JSONObject();
        String coverUrl = "";
        final Map<String, Product> products = new LinkedHashMap<>();

        Store(String id, String owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    static final class Product {
        final String id;
        final JSONObject f = new JSONObject();
        final List<String> photos = new ArrayList<>();
        final List<String> videos = new ArrayList<>();
        final long createdAt = System.currentTimeMillis();
        /** Views by others: time and viewer phone. */
        final List<Object[]> views = new ArrayList<>();
        int newViews;

        Product(String id) {
            this.id = id;
        }
    }

    /** One product page of an outside shop, as the stand-in knows it. */
    private static final class ShopItem {
        final String title;
        final String price;
        final String description;

        ShopItem(String title, String price, String description) {
            this.title = title;
            this.price = price;
            this.description = description;
        }
    }

    private final StubState state;
    /** Stores in creation order. */
    private final List<Store> stores = new ArrayList<>();
    /** viewer phone -> "phoneKey/storeId" -> time of the last visit. */
    private final Map<String, Map<String, Long>> seen = new HashMap<>();
    /** Outside shops by site host, then product code. */
    private final Map<String, Map<String, ShopItem>> shops = new HashMap<>();
    private final Set<String> ozonAcked = new HashSet<>();
    private long nextId = 1;

    private BaraholkaRoutes(StubState state) {
        this.state = state;
        Map<String, ShopItem> shop = new HashMap<>();
        shop.put("100200", new ShopItem("Дрель ударная 750 Вт", "3490", "Патрон 13 мм, реверс, кейс."));
        shop.put("100300", new ShopItem("Набор отвёрток 12 шт.", "890", "Хром-ванадиевая сталь."));
        shop.put("555111", new ShopItem("Чайник электрический 1,7 л", "1990", "Стекло, подсветка."));
        shops.put("shop.example", shop);
    }

    static void register(LansarelStubServer s) {
        BaraholkaRoutes r = new BaraholkaRoutes(s.state());
        s.route("GET", "/api/v1/baraholka/all", r::all);
        s.route("GET", "/api/v1/baraholka/stores", r::storesList);
        s.route("GET", "/api/v1/baraholka/store", r::store);
        s.route("GET", "/api/v1/baraholka/my/stores", r::myStores);
        s.route("GET", "/api/v1/baraholka/my/store", r::myStore);
        s.route("POST", "/api/v1/baraholka/my/store", r::saveStore);
        s.route("POST", "/api/v1/baraholka/my/cover", r::cover);
        s.route("POST", "/api/v1/baraholka/my/product", r::upsertProduct);
        s.route("POST", "/api/v1/baraholka/my/product/photo", r::productPhoto);
        s.route("POST", "/api/v1/baraholka/my/product/video", r::productVideo);
        s.route("POST", "/api/v1/baraholka/my/product/delete", r::deleteProduct);
        s.route("POST", "/api/v1/baraholka/my/product/pull", r::pull);
        s.route("POST", "/api/v1/baraholka/product/view", r::view);
        s.route("GET", "/api/v1/baraholka/product/stats", r::stats);
        s.route("GET", "/api/v1/baraholka/unread", x -> LansarelStubServer.ok(
                new JSONObject().put("total", r.unreadTotal(x.account().phone))));
        s.route("POST", "/api/v1/baraholka/seen", r::markSeen);
        s.route("POST", "/api/v1/baraholka/offer", r::offer);
        s.route("GET", "/api/v1/share/qr", BaraholkaRoutes::qr);
        s.route("GET", "/api/v1/ozon/visible", r::ozonVisible);
        s.route("POST", "/api/v1/ozon/bootstrap-ack", x -> {
            r.ozonAcked.add(x.account().phone);
            return LansarelStubServer.ok(new JSONObject());
        });
        s.route("GET", "/ozon.html", r::ozonPage);
    }

    // ---- reading ----

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private boolean canSee(String viewer, String owner, JSONObject f) {
        if (viewer.equals(owner)) return true;
        if (!f.optBoolean("active", true)) return false;
        String vis = f.optString("visibility", "all");
        if ("nobody".equals(vis)) return false;
        if (!"contacts".equals(vis)) return true;
        JSONArray list = f.optJSONArray("contactPhones");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (digits(list.optString(i)).equals(digits(viewer))) return true;
        }
        return false;
    }

    private Store find(String phoneKey, String storeId) throws ApiError {
        for (Store st : stores) {
            if (digits(st.owner).equals(digits(phoneKey)) && st.id.equals(storeId)) return st;
        }
        throw new ApiError(404, "store_not_found");
    }

    private Store mine(Account me, String storeId) throws ApiError {
        Store st = find(me.phone, storeId);
        if (!st.owner.equals(me.phone)) throw new ApiError(403, "not_owner");
        return st;
    }

    private List<Product> visibleProducts(String viewer, Store st) {
        List<Product> out = new ArrayList<>();
        for (Product p : st.products.values()) {
            if (canSee(viewer, st.owner, p.f)) out.add(p);
        }
        return out;
    }

    private String seenKey(Store st) {
        return digits(st.owner) + "/" + st.id;
    }

    private int unread(String viewer, Store st) {
        if (viewer.equals(st.owner)) return 0;
        long at = seen.getOrDefault(viewer, new HashMap<>()).getOrDefault(seenKey(st), 0L);
        int n = 0;
        for (Product p : visibleProducts(viewer, st)) {
            if (p.createdAt > at) n++;
        }
        return n;
    }

    private int unreadTotal(String viewer) {
        int n = 0;
        for (Store st : stores) {
            if (canSee(viewer, st.owner, st.f)) n += unread(viewer, st);
        }
        return n;
    }

    private JSONObject storeJson(String viewer, Store st, boolean withProducts) throws JSONException {
        JSONObject o = new JSONObject(st.f.toString());
        Account owner = state.accounts.get(st.owner);
        o.put("storeId", st.id).put("phoneKey", digits(st.owner)).put("phone", st.owner)
                .put("ownerName", owner != null ? owner.name() : "")
                .put("ownerAvatarUrl", owner != null ? owner.profile.optString("avatarUrl", "") : "")
                .put("coverUrl", st.coverUrl).put("isOwner", viewer.equals(st.owner))
                .put("unread", unread(viewer, st));
        List<Product> list = visibleProducts(viewer, st);
        o.put("productCount", list.size());
        if (withProducts) {
            JSONArray arr = new JSONArray();
            for (Product p : list) arr.put(productJson(viewer, st, p));
            o.put("products", arr);
        }
        return o;
    }

    private JSONObject productJson(String viewer, Store st, Product p) throws JSONException {
        JSONObject o = new JSONObject(p.f.toString());
        boolean own = viewer.equals(st.owner);
        o.put("id", p.id).put("productId", p.id).put("storeId", st.id).put("phoneKey", digits(st.owner))
                .put("storeName", st.f.optString("storeName", "")).put("isOwner", own)
                .put("code", p.f.optString("sku", ""))
                .put("photos", new JSONArray(p.photos)).put("photoUrls", new JSONArray(p.photos))
                .put("photoUrl", p.photos.isEmpty() ? "" : p.photos.get(0))
                .put("videos", new JSONArray(p.videos)).put("videoUrls", new JSONArray(p.videos))
                .put("videoPosterUrls", new JSONArray());
        if (own) o.put("newViews", p.newViews);
        return o;
    }

    /** Every visible product of every visible store, newest first, a page at a time. */
    private MockResponse all(Exchange x) throws Exception {
        String me = x.account().phone;
        int offset = Math.max(0, parseInt(x.query("offset"), 0));
        int limit = Math.max(1, Math.min(200, parseInt(x.query("limit"), 60)));
        List<JSONObject> rows = new ArrayList<>();
        for (Store st : stores) {
            if (!canSee(me, st.owner, st.f)) continue;
            for (Product p : visibleProducts(me, st)) rows.add(productJson(me, st, p));
        }
        rows.sort((a, b) -> Long.compare(Long.parseLong(b.optString("id")), Long.parseLong(a.optString("id"))));
        JSONArray items = new JSONArray();
        for (int i = offset; i < rows.size() && i < offset + limit; i++) items.put(rows.get(i));
        return LansarelStubServer.ok(new JSONObject().put("items", items).put("hasMore", offset + limit < rows.size()));
    }

    private MockResponse storesList(Exchange x) throws Exception {
        String me = x.account().phone;
        JSONArray arr = new JSONArray();
        for (Store st : stores) {
            if (canSee(me, st.owner, st.f)) arr.put(storeJson(me, st, false));
        }
        return LansarelStubServer.ok(new JSONObject().put("stores", arr));
    }

    private MockResponse store(Exchange x) throws Exception {
        String me = x.account().phone;
        Store st = find(x.query("phoneKey"), x.query("storeId"));
        if (!canSee(me, st.owner, st.f)) throw new ApiError(403, "store_hidden");
        return LansarelStubServer.ok(new JSONObject().put("store", storeJson(me, st, true)));
    }

    private MockResponse myStores(Exchange x) throws Exception {
        Account me = x.account();
        JSONArray arr = new JSONArray();
        for (Store st : stores) {
            if (st.owner.equals(me.phone)) arr.put(storeJson(me.phone, st, false));
        }
        return LansarelStubServer.ok(new JSONObject().put("stores", arr));
    }

    private MockResponse myStore(Exchange x) throws Exception {
        Account me = x.account();
        return LansarelStubServer.ok(new JSONObject().put("store", storeJson(me.phone, mine(me, x.query("storeId")), true)));
    }

    // ---- owner's changes ----

    private MockResponse saveStore(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        Store st;
        boolean create = in.optBoolean("createNew", false);
        if (create) {
            int n = 0;
            for (Store s : stores) if (s.owner.equals(me.phone)) n++;
            if (n >= MAX_STORES) throw new ApiError(409, "max_stores");
            st = new Store(String.valueOf(nextId++), me.phone);
            st.f.put("active", true).put("visibility", "all");
        } else {
            st = mine(me, in.optString("storeId", ""));
        }
        String name = in.optString("name", in.optString("storeName", st.f.optString("storeName", ""))).trim();
        if (name.isEmpty()) throw new ApiError(400, "need_name");
        st.f.put("storeName", name);
        for (String k : STORE_TEXTS) if (in.has(k)) st.f.put(k, in.optString(k, "").trim());
        for (String k : new String[] {"phones", "contactPhones"}) {
            if (in.has(k)) st.f.put(k, in.optJSONArray(k) != null ? in.optJSONArray(k) : new JSONArray());
        }
        if (in.has("active")) st.f.put("active", in.optBoolean("active", true));
        if (in.has("visibility")) st.f.put("visibility", visibility(in.optString("visibility")));
        if (in.has("productsPerRow")) st.f.put("productsPerRow", in.optInt("productsPerRow", 2));
        // A new store is kept only once its fields passed the checks.
        if (create) stores.add(st);
        return LansarelStubServer.ok(new JSONObject().put("storeId", st.id).put("store", storeJson(me.phone, st, false)));
    }

    private static String visibility(String v) throws ApiError {
        if ("all".equals(v) || "contacts".equals(v) || "nobody".equals(v)) return v;
        throw new ApiError(400, "bad_visibility");
    }

    private String storeImage(Account me, String b64, String name) throws ApiError {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "bad_image");
        }
        if (data.length < 4 || (data[0] & 0xff) != 0xff || (data[1] & 0xff) != 0xd8) {
            throw new ApiError(400, "bad_image");
        }
        Media m = state.addMedia(me.phone, name, "image/jpeg", data, 0);
        return "/media/" + m.id + "/" + name;
    }

    private MockResponse cover(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        Store st = mine(me, in.optString("storeId", ""));
        st.coverUrl = storeImage(me, in.optString("imageBase64", ""), "cover.jpg");
        return LansarelStubServer.ok(new JSONObject().put("coverUrl", st.coverUrl));
    }

    private Product product(Store st, String id) throws ApiError {
        Product p = st.products.get(id);
        if (p == null) throw new ApiError(404, "product_not_found");
        return p;
    }

    private MockResponse upsertProduct(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        Store st = mine(me, in.optString("storeId", ""));
        String id = in.optString("id", "").trim();
        Product p;
        if (id.isEmpty()) {
            p = new Product(String.valueOf(nextId++));
            p.f.put("active", true).put("visibility", "all").put("sale", true).put("exchange", false).put("gift", false);
        } else {
            p = product(st, id);
        }
        for (String k : PRODUCT_TEXTS) if (in.has(k)) p.f.put(k, in.optString(k, "").trim());
        if (p.f.optString("name", "").isEmpty()) throw new ApiError(400, "need_name");
        for (String k : new String[] {"sale", "exchange", "gift", "active"}) {
            if (in.has(k)) p.f.put(k, in.optBoolean(k));
        }
        if (in.has("visibility")) p.f.put("visibility", visibility(in.optString("visibility")));
        if (in.has("contactPhones")) p.f.put("contactPhones", in.optJSONArray("contactPhones"));
        List<String> photos = files(in.optJSONArray("photos"), p.photos, in.has("photos"));
        List<String> videos = files(in.optJSONArray("videos"), p.videos, in.has("videos"));
        if (photos.size() > MAX_PHOTOS) throw new ApiError(400, "too_many_photos");
        if (videos.size() > MAX_VIDEOS) throw new ApiError(400, "too_many_videos");
        p.photos.clear();
        p.photos.addAll(photos);
        p.videos.clear();
        p.videos.addAll(videos);
        st.products.put(p.id, p);
        return LansarelStubServer.ok(new JSONObject().put("product", productJson(me.phone, st, p)));
    }

    /** The list sent, in its order (only files this server holds), or the old one when none was sent. */
    private List<String> files(JSONArray arr, List<String> old, boolean sent) throws ApiError {
        if (!sent) return new ArrayList<>(old);
        List<String> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            String f = arr.optString(i, "").trim();
            if (!f.startsWith("/media/") || !state.media.containsKey(f.substring(7).split("/")[0])) {
                throw new ApiError(400, "unknown_file");
            }
            if (!out.contains(f)) out.add(f);
        }
        return out;
    }

    private MockResponse productPhoto(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        Store st = mine(me, in.optString("storeId", ""));
        Product p = product(st, in.optString("productId", ""));
        if (p.photos.size() >= MAX_PHOTOS) throw new ApiError(400, "too_many_photos");
        return LansarelStubServer.ok(new JSONObject().put("fileName",
                storeImage(me, in.optString("imageBase64", ""), "photo.jpg")));
    }

    private MockResponse productVideo(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        Store st = mine(me, in.optString("storeId", ""));
        Product p = product(st, in.optString("productId", ""));
        if (p.videos.size() >= MAX_VIDEOS) throw new ApiError(400, "too_many_videos");
        String url = in.optString("mediaUrl", "");
        Media m = url.startsWith("/media/") ? state.media.get(url.substring(7).split("/")[0]) : null;
        if (m == null || !m.owner.equals(me.phone)) throw new ApiError(400, "unknown_file");
        return LansarelStubServer.ok(new JSONObject().put("fileName", url));
    }

    private MockResponse deleteProduct(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        Store st = mine(me, in.optString("storeId", ""));
        if (st.products.remove(in.optString("productId", "")) == null) throw new ApiError(404, "product_not_found");
        return LansarelStubServer.ok(new JSONObject());
    }

    /**
     * "Pull by article": looks the code up in the outside shop's catalogue (here the stand-in's
     * own), reports its steps as JSON lines and saves the product into the store.
     */
    private MockResponse pull(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        Store st = mine(me, in.optString("storeId", ""));
        String code = digits(in.optString("code", ""));
        String site = in.optString("site", "").trim().replaceAll("^https?://", "").replaceAll("/.*$", "")
                .replaceAll("^www\\.", "");
        StringBuilder out = new StringBuilder();
        out.append(line("t", "status", "pct", 10, "etaSec", 6, "detail", "Открываем " + site));
        Map<String, ShopItem> shop = shops.get(site);
        ShopItem item = shop != null ? shop.get(code) : null;
        if (item == null) {
            out.append(line("t", "done", "ok", false, "error", shop == null ? "site_unknown" : "code_not_found"));
            return new MockResponse().setHeader("Content-Type", "application/x-ndjson").setBody(out.toString());
        }
        out.append(line("t", "status", "pct", 50, "etaSec", 3, "detail", "Страница товара " + code));
        Product p;
        String id = in.optString("productId", "").trim();
        if (id.isEmpty()) {
            p = new Product(String.valueOf(nextId++));
            p.f.put("active", true).put("visibility", "all").put("sale", true).put("exchange", false).put("gift", false)
                    .put("condition", "new");
        } else {
            p = product(st, id);
        }
        p.f.put("name", item.title).put("price", item.price).put("description", item.description)
                .put("sku", code).put("website", "https://" + site + "/product/" + code);
        Media photo = state.addMedia(me.phone, "pull_" + code + ".png", "image/png", png(code, 96), 0);
        if (p.photos.size() < MAX_PHOTOS) p.photos.add("/media/" + photo.id + "/pull_" + code + ".png");
        st.products.put(p.id, p);
        out.append(line("t", "status", "pct", 100, "etaSec", 0, "detail", "Фото загружено"));
        JSONObject done = new JSONObject().put("t", "done").put("ok", true).put("product", productJson(me.phone, st, p))
                .put("title", item.title).put("price", item.price).put("description", item.description);
        out.append(done).append('\n');
        return new MockResponse().setHeader("Content-Type", "application/x-ndjson").setBody(out.toString());
    }

    private static String line(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o + "\n";
    }

    // ---- views, stats, unread ----

    private MockResponse view(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        Store st = find(in.optString("phoneKey", ""), in.optString("storeId", ""));
        Product p = product(st, in.optString("productId", ""));
        if (!canSee(me.phone, st.owner, st.f) || !canSee(me.phone, st.owner, p.f)) throw new ApiError(403, "product_hidden");
        if (!me.phone.equals(st.owner)) {
            p.views.add(new Object[] {System.currentTimeMillis(), me.phone});
            p.newViews++;
        }
        return LansarelStubServer.ok(new JSONObject());
    }

    /** Views per bucket of the period around anchor: months of a year, days of a month or week, hours of a day. */
    private MockResponse stats(Exchange x) throws Exception {
        Account me = x.account();
        Store st = find(x.query("phoneKey"), x.query("storeId"));
        if (!st.owner.equals(me.phone)) throw new ApiError(403, "not_owner");
        Product p = product(st, x.query("productId"));
        String gran = x.query("gran");
        if (!gran.matches("year|month|week|day")) gran = "month";
        LocalDate anchor;
        try {
            // The year view sends a bare "yyyy"; a "yyyy-MM" anchor is read as that month's first day.
            String a = x.query("anchor");
            a = a.matches("\\d{4}") ? a + "-01-01" : a.matches("\\d{4}-\\d{2}") ? a + "-01" : a;
            anchor = a.isEmpty() ? LocalDate.now(ZoneOffset.UTC) : LocalDate.parse(a);
        } catch (Exception e) {
            throw new ApiError(400, "bad_anchor");
        }
        List<String> keys = new ArrayList<>();
        String label;
        if ("year".equals(gran)) {
            for (int m = 1; m <= 12; m++) keys.add(String.format("%d-%02d", anchor.getYear(), m));
            label = String.valueOf(anchor.getYear());
        } else if ("month".equals(gran)) {
            for (int d = 1; d <= anchor.lengthOfMonth(); d++) keys.add(anchor.withDayOfMonth(d).toString());
            label = anchor.toString().substring(0, 7);
        } else if ("week".equals(gran)) {
            LocalDate mon = anchor.minusDays(anchor.getDayOfWeek().getValue() - 1);
            for (int d = 0; d < 7; d++) keys.add(mon.plusDays(d).toString());
            label = mon + " – " + mon.plusDays(6);
        } else {
            for (int h = 0; h < 24; h++) keys.add(anchor + String.format("T%02d", h));
            label = anchor.toString();
        }
        Map<String, JSONObject> days = new LinkedHashMap<>();
        for (String k : keys) days.put(k, new JSONObject().put("day", k).put("count", 0).put("people", new JSONArray()));
        int total = 0;
        for (Object[] v : p.views) {
            Instant t = Instant.ofEpochMilli((Long) v[0]);
            String day = t.atZone(ZoneOffset.UTC).toLocalDate().toString();
            String k = "year".equals(gran) ? day.substring(0, 7)
                    : "day".equals(gran) ? day + String.format("T%02d", t.atZone(ZoneOffset.UTC).getHour()) : day;
            JSONObject d = days.get(k);
            if (d == null) continue;
            total++;
            d.put("count", d.optInt("count") + 1);
            Account who = state.accounts.get((String) v[1]);
            d.getJSONArray("people").put(new JSONObject().put("phone", v[1])
                    .put("authorAvatarUrl", who != null ? who.profile.optString("avatarUrl", "") : ""));
        }
        if ("1".equals(x.query("markSeen"))) p.newViews = 0;
        return LansarelStubServer.ok(new JSONObject().put("viewCount", p.views.size()).put("periodViews", total)
                .put("granularity", gran).put("anchor", anchor.toString()).put("label", label)
                .put("yearMonth", anchor.toString().substring(0, 7)).put("periodCount", keys.size())
                .put("monthCount", "year".equals(gran) ? 12 : 1)
                .put("days", new JSONArray(days.values())));
    }

    /** With phoneKey and storeId: that store; without: every visible store. Answers the unread left. */
    private MockResponse markSeen(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        Map<String, Long> mySeen = seen.computeIfAbsent(me.phone, k -> new HashMap<>());
        long now = System.currentTimeMillis();
        if (in.has("storeId")) {
            mySeen.put(seenKey(find(in.optString("phoneKey", ""), in.optString("storeId", ""))), now);
        } else {
            for (Store st : stores) if (canSee(me.phone, st.owner, st.f)) mySeen.put(seenKey(st), now);
        }
        return LansarelStubServer.ok(new JSONObject().put("total", unreadTotal(me.phone)));
    }

    // ---- offers ----

    /** The offer reaches the owner as a chat message from the buyer, with meta.baraholkaOffer. */
    private MockResponse offer(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        String kind = in.optString("kind", "");
        if (!kind.matches("buy|trade|gift")) throw new ApiError(400, "bad_kind");
        Store st = find(in.optString("phoneKey", ""), in.optString("storeId", ""));
        Product p = product(st, in.optString("productId", ""));
        if (!canSee(me.phone, st.owner, st.f) || !canSee(me.phone, st.owner, p.f)) throw new ApiError(403, "product_hidden");
        if (st.owner.equals(me.phone)) throw new ApiError(400, "own_product");
        JSONArray items = in.optJSONArray("offerItems");
        if ("trade".equals(kind) && (items == null || items.length() == 0)) throw new ApiError(400, "need_offer_items");
        JSONObject offer = new JSONObject().put("kind", kind).put("ownerPhoneKey", digits(st.owner))
                .put("buyerPhoneKey", digits(me.phone)).put("storeId", st.id).put("productId", p.id)
                .put("productName", p.f.optString("name", "")).put("productCode", p.f.optString("sku", ""))
                .put("photoUrl", p.photos.isEmpty() ? "" : p.photos.get(0)).put("photoUrls", new JSONArray(p.photos))
                .put("sale", p.f.optBoolean("sale", true)).put("exchange", p.f.optBoolean("exchange", true))
                .put("gift", p.f.optBoolean("gift", true))
                .put("offerItems", offerItems(me, items))
                .put("takeQty", in.optString("quantity", ""));
        String comment = in.optString("comment", "").trim();
        JSONObject body = new JSONObject().put("type", "text")
                .put("text", comment.isEmpty() ? p.f.optString("name", "") : comment)
                .put("meta", new JSONObject().put("baraholkaOffer", offer));
        StubState.Message m = state.addMessage(StubState.dmKey(me.phone, st.owner), me.phone, st.owner, body);
        return LansarelStubServer.ok(new JSONObject().put("message", m.toJson()));
    }

    /** The buyer's own products offered in trade, with the names, codes and photos the chat card shows. */
    private JSONArray offerItems(Account me, JSONArray items) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            Store st = mine(me, it.optString("storeId", ""));
            Product p = product(st, it.optString("productId", ""));
            out.put(new JSONObject().put("storeId", st.id).put("productId", p.id).put("ownerPhoneKey", digits(me.phone))
                    .put("productName", p.f.optString("name", "")).put("productCode", p.f.optString("sku", ""))
                    .put("photoUrl", p.photos.isEmpty() ? "" : p.photos.get(0))
                    .put("quantity", it.optString("quantity", "1")));
        }
        return out;
    }

    // ---- share QR ----

    /** A PNG picture of the link (?u=): its bytes drawn as a square grid of dark and light cells. */
    private static MockResponse qr(Exchange x) throws Exception {
        String u = x.query("u");
        if (u.isEmpty()) throw new ApiError(400, "need_u");
        okio.Buffer b = new okio.Buffer().write(png(u, 8));
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(b);
    }

    static byte[] png(String text, int cell) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        int bits = data.length * 8;
        int side = Math.max(8, (int) Math.ceil(Math.sqrt(bits)));
        BufferedImage img = new BufferedImage(side * cell, side * cell, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < side * side; i++) {
            boolean on = i < bits && ((data[i / 8] >> (7 - i % 8)) & 1) == 1;
            int rgb = on ? 0x000000 : 0xffffff;
            for (int dy = 0; dy < cell; dy++) {
                for (int dx = 0; dx < cell; dx++) img.setRGB((i % side) * cell + dx, (i / side) * cell + dy, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- Ozon ----

    /** Visible to admins; a new viewer's first answer asks for the bootstrap until it is acknowledged. */
    private MockResponse ozonVisible(Exchange x) throws Exception {
        Account me = x.account();
        boolean visible = "admin".equals(me.role);
        return LansarelStubServer.ok(new JSONObject().put("visible", visible)
                .put("bootstrapPending", visible && !ozonAcked.contains(me.phone))
                .put("defaults", new JSONObject().put("allPages", true)
                        .put("statusFilters", new JSONArray().put("ordered").put("assembling"))));
    }

    private MockResponse ozonPage(Exchange x) throws Exception {
        Account me = x.account();
        if (!"admin".equals(me.role)) throw new ApiError(403, "ozon_hidden");
        String q = x.query("q").replace("<", "&lt;").replace(">", "&gt;");
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Ozon</title></head><body>"
                + "<h1>Ozon</h1><form><input name=\"q\" value=\"" + q + "\"></form>"
                + "<p>Статусы: " + x.query("sf").replace("<", "&lt;") + "</p><p>Заказов нет</p></body></html>";
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html);
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}

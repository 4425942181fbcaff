/*
 * Keeps the reaction panel's stickers on the device as three JSON lists in one SharedPreferences
 * file: personal stickers, a cache of shared stickers and a cache of asset stickers. Reads go
 * through static in-memory copies guarded by CACHE_LOCK; each list is parsed on first use, and
 * writes through saveLocal, purgeCachesById and the replace methods clear every copy so the next
 * read reparses. ensureMergedIndex combines the three lists into one ordered list, one entry per
 * reaction key, plus a lookup index used by findByReactionKey. Personal sticker images are also
 * kept as JPEG files named after the sticker id, and their JSON records the file instead of inline
 * base64. Decoded picker thumbnails are held in a shared LRU cache.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stockage local des stickers du panneau réaction :
 * - cache des stickers « communs » (serveur) ;
 * - cache des stickers assets ;
 * - stickers perso (images en fichiers, listes JSON sans blob lourd).
 */
public final class ReactionCustomStickersPrefs {

    private static final String PREF = "lansarel_react_custom_stickers_v1";
    /**
     * Personal list written by saveLocal; entries whose image file exists carry "imageFile"
     * instead of inline base64, and the image is read back from the file by id.
     */
    private static final String KEY = "items_json";
    private static final String KEY_SHARED_CACHE = "shared_cache_json";
    private static final String KEY_ASSETS_CACHE = "assets_cache_json";
    /**
     * Only returned by getAssetsVersion while the asset cache holds something other than "[]".
     */
    private static final String KEY_ASSETS_VER = "assets_cache_ver";
    /** Côté long par défaut de la vignette dans le panneau (px). */
    public static final int PICKER_THUMB_SIDE = 72;
    /**
     * add and update drop the oldest entries from the tail and delete their image files;
     * mergeMineFromServer and replaceLocal trim the tail without deleting files.
     */
    private static final int MAX_ITEMS = 40;
    /**
     * Longer image side before JPEG encoding, e.g. 4000x3000 is scaled by 0.32 to 1280x960;
     * smaller images keep their size.
     */
    private static final int MAX_JPEG_SIDE = 1280;
    private static final int JPEG_Q = 90;

    /**
     * Guards the five cache fields below; a null field means "reparse from preferences on next
     * access".
     */
    private static final Object CACHE_LOCK = new Object();
    private static List<Item> cacheLocal;
    private static List<Item> cacheShared;
    private static List<Item> cacheAssets;
    private static List<Item> cacheMerged;
    /**
     * Maps reaction keys, plain texts and their ✨-prefixed or unprefixed variants to merged items;
     * built together with cacheMerged.
     */
    private static Map<String, Item> cacheByKey;

    /** Vignettes décodées pour le picker (évite re-décoder base64 à chaque ouverture). */
    private static final android.util.LruCache<String, Bitmap> THUMB_LRU = new android.util.LruCache<String, Bitmap>(64) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Size is counted in KB, so the capacity of 64 is about 64 KB of pixels, not 64
            // bitmaps: a 72x72 RGB_565 thumbnail is 10,368 bytes, i.e. 10 units, so about six such
            // thumbnails fit. The floor of 1 keeps tiny bitmaps from counting as zero.
            return Math.max(1, value.getByteCount() / 1024);
        }
    };

    /**
     * Drops the merged list and index along with the three lists, so the merge is redone from
     * freshly parsed data after any write.
     */
    private static void invalidateMemoryCache() {
        synchronized (CACHE_LOCK) {
            cacheLocal = null;
            cacheShared = null;
            cacheAssets = null;
            cacheMerged = null;
            cacheByKey = null;
        }
    }

    private ReactionCustomStickersPrefs() {}

    /**
     * Immutable sticker record; the reaction string it stands for is derived from emoji and text,
     * and ownership is derived from authorPhone and fromServer.
     */
    public static final class Item {
        public final String id;
        public final String text;
        public final String emoji;
        public final String imageJpegBase64;
        public final boolean shared;
        public final String authorPhone;
        public final boolean fromServer;
        /** Date de création (ms) ; maintenant si inconnue. */
        public final long createdAtMs;

        /**
         * Passing 0 makes the other constructor stamp the current time as creation date.
         */
        public Item(String id, String text, String emoji, String imageJpegBase64, boolean shared, String authorPhone, boolean fromServer) {
            this(id, text, emoji, imageJpegBase64, shared, authorPhone, fromServer, 0L);
        }

        public Item(String id, String text, String emoji, String imageJpegBase64, boolean shared, String authorPhone, boolean fromServer, long createdAtMs) {
            this.id = id;
            this.text = text;
            this.emoji = emoji;
            this.imageJpegBase64 = imageJpegBase64;
            this.shared = shared;
            // authorPhone is never null, so callers can test it with isEmpty or TextUtils alike.
            this.authorPhone = authorPhone != null ? authorPhone.trim() : "";
            this.fromServer = fromServer;
            // Any non-positive timestamp, including a missing "createdAt" parsed as 0, becomes the
            // current time, so createdAtMs is always positive.
            this.createdAtMs = createdAtMs > 0 ? createdAtMs : System.currentTimeMillis();
        }

        /**
         * Joins emoji and text with one space, or returns whichever is non-empty: emoji "🎉" and
         * text "Youpi" give "🎉 Youpi", empty emoji gives "Youpi".
         */
        public String reactionKey() {
            String e = emoji.trim();
            String t = text.trim();
            if (e.isEmpty()) return t;
            if (t.isEmpty()) return e;
            return e + " " + t;
        }

        /**
         * Compares normalized phone numbers; with no session phone or no author phone it falls
         * back to !fromServer, so entries parsed from the personal list (fromServer false) count
         * as mine and cached shared or asset entries do not.
         */
        public boolean isMine(Context ctx) {
            String me = LansarelApi.normalizePhone(SessionPrefs.getPhone(ctx));
            if (TextUtils.isEmpty(me)) return !fromServer;
            if (!TextUtils.isEmpty(authorPhone)) {
                return me.equals(LansarelApi.normalizePhone(authorPhone));
            }
            return !fromServer;
        }

        /**
         * Owner or session admin.
         */
        public boolean canEdit(Context ctx) {
            return isMine(ctx) || SessionPrefs.isAdmin(ctx);
        }
    }

    /** Copie modifiable des stickers perso. */
    public static List<Item> listLocal(Context ctx) {
        // Images missing from the JSON are reloaded from their files on first parse. The returned
        // list is a fresh copy, which add, update and deleteLocal mutate before passing to
        // saveLocal.
        synchronized (CACHE_LOCK) {
            if (cacheLocal == null) {
                List<Item> parsed = parseList(prefs(ctx).getString(KEY, "[]"), false);
                cacheLocal = hydrateImagesFromFiles(ctx, parsed);
            }
            return new ArrayList<>(cacheLocal);
        }
    }

    /** Cache local des stickers communs. */
    public static List<Item> listSharedCache(Context ctx) {
        // Parsed with fromServer true and not hydrated from files; images are only what the cached
        // JSON contains.
        synchronized (CACHE_LOCK) {
            if (cacheShared == null) {
                cacheShared = parseList(prefs(ctx).getString(KEY_SHARED_CACHE, "[]"), true);
            }
            return new ArrayList<>(cacheShared);
        }
    }

    /** Cache local des stickers assets. */
    public static List<Item> listAssetsCache(Context ctx) {
        synchronized (CACHE_LOCK) {
            if (cacheAssets == null) {
                cacheAssets = parseList(prefs(ctx).getString(KEY_ASSETS_CACHE, "[]"), true);
            }
            return new ArrayList<>(cacheAssets);
        }
    }

    /** Liste fusionnée : perso, puis communs, puis assets (une entrée par clé de réaction). */
    public static List<Item> listMerged(Context ctx) {
        // Builds the merged list if needed, then copies it under the lock so callers can mutate
        // the result.
        ensureMergedIndex(ctx);
        synchronized (CACHE_LOCK) {
            return cacheMerged != null ? new ArrayList<>(cacheMerged) : new ArrayList<>();
        }
    }

    /**
     * Returns early only when both the merged list and the index exist; otherwise loads any
     * missing list the same way the list methods do and rebuilds both.
     */
    private static void ensureMergedIndex(Context ctx) {
        synchronized (CACHE_LOCK) {
            if (cacheMerged != null && cacheByKey != null) return;
            if (cacheLocal == null) {
                List<Item> parsed = parseList(prefs(ctx).getString(KEY, "[]"), false);
                cacheLocal = hydrateImagesFromFiles(ctx, parsed);
            }
            if (cacheShared == null) {
                cacheShared = parseList(prefs(ctx).getString(KEY_SHARED_CACHE, "[]"), true);
            }
            if (cacheAssets == null) {
                cacheAssets = parseList(prefs(ctx).getString(KEY_ASSETS_CACHE, "[]"), true);
            }
            // Insertion order gives precedence: personal first, then shared, then assets. ids
            // records every id already placed so the same sticker cannot appear again under a
            // different key.
            LinkedHashMap<String, Item> map = new LinkedHashMap<>();
            java.util.HashSet<String> ids = new java.util.HashSet<>();
            // Duplicate keys among personal stickers keep the position of the first one but the
            // value of the last, as LinkedHashMap.put does on an existing key.
            for (Item x : cacheLocal) {
                String k = x.reactionKey();
                if (TextUtils.isEmpty(k)) continue;
                map.put(k, x);
                if (!TextUtils.isEmpty(x.id)) ids.add(x.id);
            }
            for (Item x : cacheShared) {
                String k = x.reactionKey();
                if (TextUtils.isEmpty(k)) continue;
                // A shared entry whose id is already placed is skipped even if its key differs.
                if (!TextUtils.isEmpty(x.id) && ids.contains(x.id)) continue;
                if (!map.containsKey(k)) {
                    map.put(k, x);
                    if (!TextUtils.isEmpty(x.id)) ids.add(x.id);
                    continue;
                }
                Item ex = map.get(k);
                if (ex == null) continue;
                // On a key collision a shared entry only upgrades a non-shared personal one to
                // shared, keeping the personal id, text and image (taking the shared image if the
                // personal one has none). The 7-argument constructor sets fromServer false and
                // creation time to now. An already shared existing entry is left as is.
                if (!ex.shared && x.shared) {
                    map.put(k, new Item(
                        ex.id, ex.text, ex.emoji,
                        !TextUtils.isEmpty(ex.imageJpegBase64) ? ex.imageJpegBase64 : x.imageJpegBase64,
                        true,
                        !TextUtils.isEmpty(ex.authorPhone) ? ex.authorPhone : x.authorPhone,
                        false));
                }
            }
            for (Item x : cacheAssets) {
                String k = x.reactionKey();
                if (TextUtils.isEmpty(k)) continue;
                // Same id rule as for shared entries.
                if (!TextUtils.isEmpty(x.id) && ids.contains(x.id)) continue;
                if (!map.containsKey(k)) {
                    map.put(k, x);
                    if (!TextUtils.isEmpty(x.id)) ids.add(x.id);
                    continue;
                }
                Item ex = map.get(k);
                if (ex == null) continue;
                // An asset with a colliding key only contributes its image, and only when the
                // existing entry has none; its shared flag is ORed in and the existing fromServer
                // is kept.
                if (TextUtils.isEmpty(ex.imageJpegBase64) && !TextUtils.isEmpty(x.imageJpegBase64)) {
                    map.put(k, new Item(
                        ex.id, ex.text, ex.emoji, x.imageJpegBase64,
                        ex.shared || x.shared,
                        !TextUtils.isEmpty(ex.authorPhone) ? ex.authorPhone : x.authorPhone,
                        ex.fromServer));
                }
            }
            // Values come out in first-insertion order, which is the picker order.
            cacheMerged = new ArrayList<>(map.values());
            // Index de recherche par clé de réaction — construit une fois
            HashMap<String, Item> afinded = new HashMap<>();
            // Later merged items overwrite earlier ones in the index when their keys or texts
            // coincide, so lookups favour items further down the list on such clashes.
            for (Item mz : cacheMerged) {
                indexItemKeys(afinded, mz);
            }
            cacheByKey = afinded;
        }
    }

    /** Ajoute les clés d'un sticker (avec et sans préfixe ✨) dans l'index de recherche. */
    private static void indexItemKeys(Map<String, Item> index, Item mz) {
        String k = mz.reactionKey();
        if (!TextUtils.isEmpty(k)) {
            index.put(k, mz);
            if (k.startsWith("\u2728 ")) index.put(k.substring(2).trim(), mz);
            else index.put("\u2728 " + k, mz);
        }
        String t = mz.text != null ? mz.text.trim() : "";
        if (!TextUtils.isEmpty(t)) {
            index.put(t, mz);
            if (t.startsWith("\u2728 ")) index.put(t.substring(2).trim(), mz);
            else index.put("\u2728 " + t, mz);
        }
    }

    /**
     * Keeps shared stickers and private ones owned by the session user; order follows listMerged.
     */
    public static List<Item> listVisibleInPicker(Context ctx) {
        ArrayList<Item> out = new ArrayList<>();
        for (Item x : listMerged(ctx)) {
            if (x == null) continue;
            if (!x.shared && !x.isMine(ctx)) continue;
            out.add(x);
        }
        return out;
    }

    /**
     * Removes duplicate keys while keeping first-seen order; contains is linear, acceptable for a
     * list of this size.
     */
    public static List<String> reactionKeys(Context ctx) {
        List<String> out = new ArrayList<>();
        for (Item x : listVisibleInPicker(ctx)) {
            String k = x.reactionKey();
            if (!TextUtils.isEmpty(k) && !out.contains(k)) out.add(k);
        }
        return out;
    }

    /** Retrouve un sticker custom par valeur de réaction (ex. « ✨ Youpi »), avec ou sans préfixe ✨. */
    public static Item findByReactionKey(Context ctx, String key) {
        // Looks up the trimmed key first, then the variant with the ✨ prefix toggled: "Youpi" also
        // tries "✨ Youpi", and "✨ Youpi" also tries "Youpi".
        if (TextUtils.isEmpty(key)) return null;
        String variant = key.trim().startsWith("✨ ")
            ? key.trim().substring(2).trim()
            : "✨ " + key.trim();
        ensureMergedIndex(ctx);
        synchronized (CACHE_LOCK) {
            if (cacheByKey == null) return null;
            Item m = cacheByKey.get(key.trim());
            if (m != null) return m;
            return cacheByKey.get(variant);
        }
    }

    /**
     * Linear search over a copy of the personal list; first match wins.
     */
    public static Item findLocalById(Context ctx, String id) {
        if (TextUtils.isEmpty(id)) return null;
        for (Item x : listLocal(ctx)) {
            if (id.equals(x.id)) return x;
        }
        return null;
    }

    /**
     * Returns null without touching storage when text is blank, the bitmap is null or recycled, or
     * encoding fails.
     */
    public static Item add(Context ctx, String text, String emoji, Bitmap photo, boolean shared) {
        String t = text != null ? text.trim() : "";
        if (t.isEmpty()) return null;
        String em = emoji != null ? emoji.trim() : "";
        if (photo == null || photo.isRecycled()) return null;
        String imgBase = encodeJpeg(photo);
        if (TextUtils.isEmpty(imgBase)) return null;
        // The author is the normalized session phone, which may be empty; isMine then relies on
        // fromServer being false.
        String me = LansarelApi.normalizePhone(SessionPrefs.getPhone(ctx));
        List<Item> cur = listLocal(ctx);
        String id = UUID.randomUUID().toString();
        // The file is written before saving so saveLocal records "imageFile" rather than inline
        // base64.
        if (!writeStickerImageFile(ctx, id, imgBase)) return null;
        Item item = new Item(id, t, em, imgBase, shared, me, false, System.currentTimeMillis());
        // Newest first; overflow removes from the tail and deletes the removed stickers' files.
        cur.add(0, item);
        while (cur.size() > MAX_ITEMS) {
            Item rem = cur.remove(cur.size() - 1);
            if (rem != null) deleteStickerImageFile(ctx, rem.id);
        }
        // If the list cannot be committed, the new image file is removed so no orphan file remains
        // for this id.
        if (!saveLocal(ctx, cur)) {
            deleteStickerImageFile(ctx, id);
            return null;
        }
        return item;
    }

    /**
     * Inserts or replaces by id. An existing entry keeps its list position and creation time; a
     * new one goes to the front with the same overflow rule as add.
     */
    public static Item update(Context ctx, String id, String text, String emoji, Bitmap photo, boolean shared, String ownerPhone) {
        String stableId = id != null ? id.trim() : "";
        if (stableId.isEmpty()) return null;
        String t = text != null ? text.trim() : "";
        if (t.isEmpty()) return null;
        String em = emoji != null ? emoji.trim() : "";
        if (photo == null || photo.isRecycled()) return null;
        String imgBase = encodeJpeg(photo);
        if (TextUtils.isEmpty(imgBase)) return null;
        String me = LansarelApi.normalizePhone(SessionPrefs.getPhone(ctx));
        // Owner falls back to the session phone both when ownerPhone is empty and when normalizing
        // it yields empty.
        String owner = !TextUtils.isEmpty(ownerPhone) ? LansarelApi.normalizePhone(ownerPhone) : me;
        if (TextUtils.isEmpty(owner)) owner = me;
        // Overwrites the image file for this id before the list is read, so the new image is in
        // place when saveLocal runs.
        if (!writeStickerImageFile(ctx, stableId, imgBase)) return null;
        List<Item> cur = listLocal(ctx);
        long createdAt = System.currentTimeMillis();
        int existingIndex = -1;
        for (int i = 0; i < cur.size(); i++) {
            if (stableId.equals(cur.get(i).id)) {
                existingIndex = i;
                createdAt = cur.get(i).createdAtMs;
                break;
            }
        }
        Item item = new Item(stableId, t, em, imgBase, shared, owner, false, createdAt);
        if (existingIndex >= 0) {
            cur.set(existingIndex, item);
        } else {
            cur.add(0, item);
            while (cur.size() > MAX_ITEMS) {
                Item rem = cur.remove(cur.size() - 1);
                if (rem != null) deleteStickerImageFile(ctx, rem.id);
            }
        }
        if (!saveLocal(ctx, cur)) return null;
        return item;
    }

    /**
     * Removes every entry with this id, iterating backwards so removals do not shift entries not
     * yet visited. The image file is left on disk. Returns false when nothing matched or the
     * commit failed.
     */
    public static boolean deleteLocal(Context ctx, String id) {
        if (TextUtils.isEmpty(id)) return false;
        List<Item> cur = listLocal(ctx);
        boolean removed = false;
        for (int i = cur.size() - 1; i >= 0; i--) {
            if (id.equals(cur.get(i).id)) {
                cur.remove(i);
                removed = true;
            }
        }
        return removed && saveLocal(ctx, cur);
    }

    /** Retire un id dans les caches (communs + assets) et vide le cache mémoire. */
    public static void purgeCachesById(Context ctx, String id) {
        if (TextUtils.isEmpty(id)) return;
        try {
            List<Item> shared = parseList(prefs(ctx).getString(KEY_SHARED_CACHE, "[]"), true);
            List<Item> n1 = new ArrayList<>();
            for (Item x : shared) {
                if (x == null || id.equals(x.id)) continue;
                n1.add(x);
            }
            prefs(ctx).edit().putString(KEY_SHARED_CACHE, toJsonArray(n1).toString()).apply();
            List<Item> assets = parseList(prefs(ctx).getString(KEY_ASSETS_CACHE, "[]"), true);
            List<Item> n2 = new ArrayList<>();
            for (Item x : assets) {
                if (x == null || id.equals(x.id)) continue;
                n2.add(x);
            }
            prefs(ctx).edit().putString(KEY_ASSETS_CACHE, toJsonArray(n2).toString()).apply();
            invalidateMemoryCache();
        } catch (Exception ignored) {
        }
    }

    /** Supprime un id des stickers perso, du cache commun et du cache assets. */
    public static boolean deleteEverywhere(Context ctx, String id) {
        // The result only reports that the id was non-empty, not whether anything was found or
        // removed.
        deleteLocal(ctx, id);
        purgeCachesById(ctx, id);
        return !TextUtils.isEmpty(id);
    }

    /**
     * Changes the first entry with this id and returns the commit result, or false when no entry
     * matches. The 7-argument constructor gives the rebuilt entry the current time as creation
     * date.
     */
    public static boolean setSharedLocal(Context ctx, String id, boolean shared) {
        List<Item> cur = listLocal(ctx);
        boolean found = false;
        for (int i = 0; i < cur.size(); i++) {
            Item x = cur.get(i);
            if (!id.equals(x.id)) continue;
            cur.set(i, new Item(x.id, x.text, x.emoji, x.imageJpegBase64, shared, x.authorPhone, false));
            found = saveLocal(ctx, cur);
            break;
        }
        return found;
    }

    /**
     * Stores the array verbatim (null becomes "[]"); entries without id or text are only dropped
     * later by parseList.
     */
    public static void replaceSharedCache(Context ctx, JSONArray items) {
        try {
            prefs(ctx).edit().putString(KEY_SHARED_CACHE, items != null ? items.toString() : "[]").apply();
            invalidateMemoryCache();
        } catch (Exception ignored) {}
    }

    /**
     * Returns "" when the asset cache is absent or stored as "[]", whatever version was saved, and
     * also on any exception.
     */
    public static String getAssetsVersion(Context ctx) {
        try {
            String raw = prefs(ctx).getString(KEY_ASSETS_CACHE, "[]");
            if ("[]".equals(raw)) return "";
            return prefs(ctx).getString(KEY_ASSETS_VER, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static void setAssetsVersion(Context ctx, String version) {
        prefs(ctx).edit().putString(KEY_ASSETS_VER, version != null ? version : "").apply();
    }

    /**
     * A null array leaves the existing cache untouched. Each entry is normalized: text falls back
     * to key, and a missing id becomes "asset_" plus the key's hashCode, or plus the index i when
     * key is empty too. Entries with neither text nor key are dropped.
     */
    public static void replaceAssetsCache(Context ctx, JSONArray items) {
        if (items == null) return;
        try {
            JSONArray outArr = new JSONArray();
            if (items != null) for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                String key = it.optString("key", "").trim();
                String text = it.optString("text", "").trim();
                if (text.isEmpty() && !key.isEmpty()) text = key;
                String aid = it.optString("id", "").trim();
                if (aid.isEmpty()) {
                    aid = "asset_" + (key.isEmpty() ? String.valueOf(i) : String.valueOf(key.hashCode()));
                }
                if (text.isEmpty()) continue;
                JSONObject j = new JSONObject();
                j.put("id", aid);
                j.put("text", text);
                j.put("emoji", it.optString("emoji", ""));
                j.put("shared", it.optBoolean("shared", false));
                j.put("authorPhone", it.optString("authorPhone", ""));
                String b64 = it.optString("imageJpegBase64", "").trim();
                // The image may be a data URL; stripDataUrl removes the prefix when it is decoded.
                if (b64.isEmpty()) b64 = it.optString("imageDataUrl", "").trim();
                if (!b64.isEmpty()) j.put("imageJpegBase64", b64);
                outArr.put(j);
            }
            prefs(ctx).edit().putString(KEY_ASSETS_CACHE, outArr.toString()).apply();
            invalidateMemoryCache();
        } catch (Exception ignored) {}
    }

    /** Fusionne les persos serveur dans le cache local (garde l'image locale si le serveur n'en fournit pas). */
    public static void mergeMineFromServer(Context ctx, JSONArray serverMine) {
        // Keyed by id in local order; server items replace local ones in place or are appended at
        // the end.
        LinkedHashMap<String, Item> merged = new LinkedHashMap<>();
        for (Item x : listLocal(ctx)) {
            merged.put(x.id, x);
        }
        // Parsed with fromServer false, so merged items are treated as personal by isMine when no
        // author phone is known.
        List<Item> serverItems = parseList(serverMine != null ? serverMine.toString() : "[]", false);
        // Hydration writes the server image to a file if none exists for the id, or loads the
        // local file when the server sent no image.
        for (Item sv : hydrateImagesFromFiles(ctx, serverItems)) {
            if (sv == null) continue;
            Item ex = merged.get(sv.id);
            String img = !TextUtils.isEmpty(sv.imageJpegBase64) ? sv.imageJpegBase64
                : (ex != null ? ex.imageJpegBase64 : null);
            // Keeps the local creation time when a local entry exists; author falls back to the
            // local one when the server gives none.
            long created = ex != null && ex.createdAtMs > 0 ? ex.createdAtMs : sv.createdAtMs;
            merged.put(sv.id, new Item(sv.id, sv.text, sv.emoji, img, sv.shared,
                !TextUtils.isEmpty(sv.authorPhone) ? sv.authorPhone : (ex != null ? ex.authorPhone : ""),
                false, created));
        }
        List<Item> out = new ArrayList<>(merged.values());
        while (out.size() > MAX_ITEMS) out.remove(out.size() - 1);
        saveLocal(ctx, out);
    }

    public static void replaceLocal(Context ctx, JSONArray items) {
        // Replaces the whole personal list; saveLocal still records "imageFile" for ids whose file
        // already exists. Files of dropped stickers stay on disk.
        List<Item> parsed = parseList(items != null ? items.toString() : "[]", false);
        while (parsed.size() > MAX_ITEMS) parsed.remove(parsed.size() - 1);
        saveLocal(ctx, parsed);
    }

    /**
     * Writes images inline as base64, unlike saveLocal; an entry whose serialization throws is
     * skipped.
     */
    public static JSONArray toJsonArray(List<Item> list) {
        JSONArray arr = new JSONArray();
        for (Item x : list) {
            try {
                JSONObject o = new JSONObject();
                o.put("id", x.id);
                o.put("text", x.text);
                o.put("emoji", x.emoji);
                o.put("shared", x.shared);
                if (!TextUtils.isEmpty(x.authorPhone)) o.put("authorPhone", x.authorPhone);
                if (!TextUtils.isEmpty(x.imageJpegBase64)) o.put("imageJpegBase64", x.imageJpegBase64);
                if (x.createdAtMs > 0) o.put("createdAt", x.createdAtMs);
                arr.put(o);
            } catch (Exception ignored) {}
        }
        return arr;
    }

    /**
     * Decodes at full size from plain base64 or a data URL; returns null for empty input, invalid
     * base64 or bytes BitmapFactory cannot decode.
     */
    public static Bitmap decodeImage(String imageJpegBase64) {
        if (TextUtils.isEmpty(imageJpegBase64)) return null;
        try {
            byte[] raw = Base64.decode(stripDataUrl(imageJpegBase64), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(raw, 0, raw.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** Clé du cache LRU des vignettes. */
    private static String thumbCacheKey(String imageJpegBase64, int maxSidePx) {
        // Côté max + longueur + hash du base64
        int len = imageJpegBase64.length();
        return maxSidePx + ":" + len + ":" + imageJpegBase64.hashCode();
    }

    /** Retourne la vignette en cache ou null, sans décoder. */
    public static Bitmap peekThumb(String imageJpegBase64, int maxSidePx) {
        if (TextUtils.isEmpty(imageJpegBase64)) return null;
        int max = maxSidePx > 0 ? maxSidePx : PICKER_THUMB_SIDE;
        String key = thumbCacheKey(imageJpegBase64, max);
        synchronized (THUMB_LRU) {
            Bitmap cached = THUMB_LRU.get(key);
            if (cached != null && !cached.isRecycled()) return cached;
        }
        return null;
    }

    /**
     * Returns the cached thumbnail when present, otherwise decodes in two passes and caches the
     * result. Failures return null and are not cached, so the next call retries.
     */
    public static Bitmap decodeThumb(String imageJpegBase64, int maxSidePx) {
        if (TextUtils.isEmpty(imageJpegBase64)) return null;
        int max = maxSidePx > 0 ? maxSidePx : PICKER_THUMB_SIDE;
        String key = thumbCacheKey(imageJpegBase64, max);
        synchronized (THUMB_LRU) {
            Bitmap cached = THUMB_LRU.get(key);
            if (cached != null && !cached.isRecycled()) return cached;
        }
        try {
            byte[] raw = Base64.decode(stripDataUrl(imageJpegBase64), Base64.DEFAULT);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Bounds-only pass reads the dimensions without allocating pixels.
            BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
            int sample = 1;
            int longSide = Math.max(bounds.outWidth, bounds.outHeight);
            if (longSide > max) {
                int s = 1;
                while (longSide / s > max * 2) s <<= 1;
                sample = s;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = Math.max(1, sample);
            // RGB_565 uses two bytes per pixel and has no alpha channel.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap decoded = BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
            if (decoded == null) return null;
            int dw = decoded.getWidth();
            int dh = decoded.getHeight();
            int ds = Math.max(dw, dh);
            // Exact scaling to max after sampling: 80 px becomes 72 px, aspect ratio kept and each
            // side at least 1.
            if (ds > max) {
                float s = (float) max / (float) ds;
                int nw = Math.max(1, Math.round(dw * s));
                int nh = Math.max(1, Math.round(dh * s));
                Bitmap scaled = Bitmap.createScaledBitmap(decoded, nw, nh, true);
                // createScaledBitmap can return its input unchanged, so the source is recycled
                // only when a new bitmap was made.
                if (scaled != decoded) decoded.recycle();
                decoded = scaled;
            }
            // The same instance is cached and returned; if it is later recycled, both peekThumb
            // and decodeThumb treat it as a miss.
            synchronized (THUMB_LRU) {
                THUMB_LRU.put(key, decoded);
            }
            return decoded;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * "data:image/jpeg;base64,XXXX" becomes "XXXX"; any string not starting with "data:image" or
     * with no comma after the first char is returned unchanged.
     */
    private static String stripDataUrl(String v) {
        int comma = v.indexOf(',');
        if (v.startsWith("data:image") && comma > 0) return v.substring(comma + 1);
        return v;
    }

    public static String encodeJpegPublic(Bitmap bmp) {
        return encodeJpeg(bmp);
    }

    /**
     * Malformed JSON yields an empty list; non-object entries and entries without id or text are
     * skipped.
     */
    private static List<Item> parseList(String raw, boolean fromServerFlag) {
        List<Item> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(raw != null ? raw : "[]");
            for (int i = 0; i < arr.length(); i++) {
                Item it = fromJson(arr.optJSONObject(i), fromServerFlag);
                if (it != null) out.add(it);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Inline images get a file written only when none exists, so an existing file is not refreshed
     * here. Items without inline image take the image from their file; if there is none they stay
     * imageless.
     */
    private static List<Item> hydrateImagesFromFiles(Context ctx, List<Item> items) {
        List<Item> out = new ArrayList<>(items.size());
        for (Item x : items) {
            if (x == null) continue;
            if (!TextUtils.isEmpty(x.imageJpegBase64)) {
                if (!stickerImageFile(ctx, x.id).isFile()) {
                    writeStickerImageFile(ctx, x.id, x.imageJpegBase64);
                }
                out.add(x);
                continue;
            }
            String img = readStickerImageFileB64(ctx, x.id);
            if (!TextUtils.isEmpty(img)) {
                out.add(new Item(x.id, x.text, x.emoji, img, x.shared, x.authorPhone, x.fromServer, x.createdAtMs));
            } else {
                out.add(x);
            }
        }
        return out;
    }

    /**
     * id and text are required. "imageFile" is not read; the image comes back through
     * hydrateImagesFromFiles using the id. Creation time falls back to "updatedAt", then 0, which
     * the constructor turns into now.
     */
    private static Item fromJson(JSONObject o, boolean fromServer) {
        if (o == null) return null;
        String id = o.optString("id", "").trim();
        String text = o.optString("text", "").trim();
        String emoji = o.optString("emoji", "").trim();
        if (id.isEmpty() || text.isEmpty()) return null;
        String b64 = o.optString("imageJpegBase64", "").trim();
        if (b64.isEmpty()) b64 = o.optString("imageDataUrl", "").trim();
        boolean shared = o.optBoolean("shared", false);
        String author = o.optString("authorPhone", "").trim();
        long createdAt = o.optLong("createdAt", o.optLong("updatedAt", 0L));
        return new Item(id, text, emoji, b64.isEmpty() ? null : b64, shared, author, fromServer, createdAt);
    }

    /**
     * Never recycles src; b tracks only bitmaps created here and is recycled in finally. Returns
     * single-line base64 or null on any failure.
     */
    private static String encodeJpeg(Bitmap src) {
        if (src == null || src.isRecycled()) return null;
        Bitmap b = null;
        try {
            Bitmap work = src;
            // HARDWARE bitmaps are copied to a software ARGB_8888 bitmap before scaling and
            // compression.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && src.getConfig() == Bitmap.Config.HARDWARE) {
                work = src.copy(Bitmap.Config.ARGB_8888, false);
                if (work == null) return null;
                b = work;
            }
            int w = work.getWidth();
            int h = work.getHeight();
            int max = Math.max(w, h);
            if (max > MAX_JPEG_SIDE) {
                float s = MAX_JPEG_SIDE / (float) max;
                int nw = Math.max(1, Math.round(w * s));
                int nh = Math.max(1, Math.round(h * s));
                work = Bitmap.createScaledBitmap(work, nw, nh, true);
                // The intermediate copy is recycled once the scaled bitmap replaces it; b then
                // points at the scaled bitmap unless scaling returned src itself.
                if (b != null && work != b) b.recycle();
                b = (work != src) ? work : null;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (!work.compress(Bitmap.CompressFormat.JPEG, JPEG_Q, bos)) return null;
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        } finally {
            if (b != null && !b.isRecycled()) {
                try {
                    b.recycle();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Rewrites every entry's image file from its inline base64, then stores a file reference when
     * the file exists, or inline base64 as fallback. commit is synchronous so the return value
     * reflects the write; memory caches are cleared after it.
     */
    private static boolean saveLocal(Context ctx, List<Item> list) {
        try {
            JSONArray arr = new JSONArray();
            for (Item x : list) {
                JSONObject o = new JSONObject();
                o.put("id", x.id);
                o.put("text", x.text);
                o.put("emoji", x.emoji);
                o.put("shared", x.shared);
                if (!TextUtils.isEmpty(x.authorPhone)) o.put("authorPhone", x.authorPhone);
                if (x.createdAtMs > 0) o.put("createdAt", x.createdAtMs);
                if (!TextUtils.isEmpty(x.imageJpegBase64)) {
                    writeStickerImageFile(ctx, x.id, x.imageJpegBase64);
                }
                if (stickerImageFile(ctx, x.id).isFile()) {
                    o.put("imageFile", x.id + ".jpg");
                } else if (!TextUtils.isEmpty(x.imageJpegBase64)) {
                    o.put("imageJpegBase64", x.imageJpegBase64);
                }
                arr.put(o);
            }
            // On an exception before this point nothing is written and false is returned.
            boolean ok = prefs(ctx).edit().putString(KEY, arr.toString()).commit();
            invalidateMemoryCache();
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Directory under the app's private files, created on demand; the mkdirs result is not
     * checked.
     */
    private static java.io.File stickerDir(Context ctx) {
        java.io.File base = new java.io.File(
            ctx.getApplicationContext().getFilesDir(), "rate_stickers");
        if (!base.isDirectory()) base.mkdirs();
        return base;
    }

    /**
     * Characters outside letters, digits, dot, underscore and hyphen become "_", e.g. id "a/b c"
     * maps to "a_b_c.jpg"; an empty result becomes "x".
     */
    private static java.io.File stickerImageFile(Context ctx, String id) {
        String safe = id.replaceAll("[^a-zA-Z0-9._-]", "_");
        if (safe.isEmpty()) safe = "x";
        java.io.File dir = stickerDir(ctx);
        return new java.io.File(dir, safe + ".jpg");
    }

    /**
     * Overwrites any existing file. Decoded data under 32 bytes is rejected, and success also
     * requires the written file to be at least 32 bytes. Invalid base64 makes Base64.decode throw,
     * which returns false.
     */
    private static boolean writeStickerImageFile(Context ctx, String id, String imageJpegBase64) {
        if (TextUtils.isEmpty(imageJpegBase64)) return false;
        try {
            byte[] raw = Base64.decode(stripDataUrl(imageJpegBase64), Base64.DEFAULT);
            if (raw == null || raw.length < 32) return false;
            java.io.File f = stickerImageFile(ctx, id);
            java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
            try {
                fos.write(raw);
                fos.flush();
            } finally {
                fos.close();
            }
            return f.isFile() && f.length() >= 32;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Missing files and delete failures are ignored.
     */
    private static void deleteStickerImageFile(Context ctx, String id) {
        if (TextUtils.isEmpty(id)) return;
        try {
            java.io.File f = stickerImageFile(ctx, id);
            if (f.isFile()) f.delete();
        } catch (Exception ignored) {}
    }

    /**
     * Reads at most 8 MB with a single read call and keeps only the bytes it returned; files or
     * reads under 32 bytes give null. The bytes are re-encoded as single-line base64.
     */
    private static String readStickerImageFileB64(Context ctx, String id) {
        try {
            java.io.File f = stickerImageFile(ctx, id);
            if (!f.isFile() || f.length() < 32) return null;
            int len = (int) Math.min(f.length(), 8 * 1024 * 1024);
            byte[] buf = new byte[len];
            java.io.FileInputStream fis = new java.io.FileInputStream(f);
            try {
                int n = fis.read(buf);
                if (n < 32) return null;
                if (n < buf.length) {
                    byte[] tr = new byte[n];
                    System.arraycopy(buf, 0, tr, 0, n);
                    buf = tr;
                }
            } finally {
                fis.close();
            }
            return Base64.encodeToString(buf, Base64.NO_WRAP);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Uses the application context, so any Context works; all keys share this one private file.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}

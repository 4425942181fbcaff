/*
 * Keeps favorite flea-market products as one JSON array string in app-private shared preferences,
 * each entry identified by a composite key of phone key, store id and product id. Every call reads
 * and parses the whole array, and toggle writes it back whole with apply(). Unreadable stored data
 * is treated as an empty list.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Избранные товары барахолки, хранятся в SharedPreferences. */
public final class BaraholkaProductFavPrefs {
    /**
     * Name of the preferences file; the array itself is stored under KEY_JSON.
     */
    private static final String PREF = "lansarel_bh_product_fav_v1";
    private static final String KEY_JSON = "items_json";

    private BaraholkaProductFavPrefs() {}

    /**
     * Joins the trimmed parts with newlines, with a blank store id meaning "default". For example,
     * (" 79 ", null, "p1") gives "79\ndefault\np1". The same product under different phone keys
     * gets separate entries.
     */
    public static String key(String phoneKey, String storeId, String productId) {
        String p = phoneKey != null ? phoneKey.trim() : "";
        String s = storeId != null && !storeId.trim().isEmpty() ? storeId.trim() : "default";
        String id = productId != null ? productId.trim() : "";
        return p + "\n" + s + "\n" + id;
    }

    public static boolean isFavorite(Context ctx, String phoneKey, String storeId, String productId) {
        String k = key(phoneKey, storeId, productId);
        // A null or empty product id is never a favorite.
        if (TextUtils.isEmpty(productId)) return false;
        try {
            JSONArray arr = load(ctx);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null && k.equals(o.optString("key"))) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** @return true если добавлено в избранное */
    public static boolean toggle(Context ctx, String phoneKey, String storeId, String productId,
                                 JSONObject product) {
        // Removes the entry with this key if present and returns false. Otherwise it appends a
        // snapshot with name, description, first photo and flags, then returns true. Any exception
        // also yields false with nothing saved.
        String k = key(phoneKey, storeId, productId);
        if (TextUtils.isEmpty(productId)) return false;
        try {
            JSONArray arr = load(ctx);
            int foundIdx = -1;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null && k.equals(o.optString("key"))) {
                    foundIdx = i;
                    break;
                }
            }
            if (foundIdx >= 0) {
                // Rebuilds the array without the match; only the first matching entry is removed.
                JSONArray next = new JSONArray();
                for (int i = 0; i < arr.length(); i++) {
                    if (i != foundIdx) next.put(arr.get(i));
                }
                save(ctx, next);
                return false;
            }
            JSONObject item = new JSONObject();
            item.put("key", k);
            item.put("phoneKey", phoneKey == null ? "" : phoneKey);
            item.put("storeId", storeId == null || storeId.isEmpty() ? "default" : storeId);
            item.put("productId", productId);
            if (product != null) {
                // Name falls back to productName, and photo falls back to the first element of
                // photoUrls.
                item.put("name", product.optString("name", product.optString("productName", "")));
                item.put("description", product.optString("description", ""));
                String photo = product.optString("photoUrl", "");
                if (TextUtils.isEmpty(photo)) {
                    JSONArray urls = product.optJSONArray("photoUrls");
                    if (urls != null && urls.length() > 0) photo = urls.optString(0, "");
                }
                item.put("photoUrl", photo);
                item.put("isOwner", product.optBoolean("isOwner", false));
                item.put("active", product.optBoolean("active", true));
            }
            arr.put(item);
            save(ctx, arr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns stored entries in insertion order, skipping non-object elements; the list is empty
     * on any error.
     */
    public static List<JSONObject> list(Context ctx) {
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray arr = load(ctx);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(o);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Missing text, empty text and unparsable JSON all yield an empty array.
     */
    private static JSONArray load(Context ctx) {
        String raw = prefs(ctx).getString(KEY_JSON, "[]");
        if (TextUtils.isEmpty(raw)) return new JSONArray();
        try {
            return new JSONArray(raw);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void save(Context ctx, JSONArray arr) {
        prefs(ctx).edit().putString(KEY_JSON, arr.toString()).apply();
    }

    /**
     * Resolves through the application context, so any Context reaches the same private
     * preferences file.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}

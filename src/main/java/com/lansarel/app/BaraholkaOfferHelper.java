/*
 * Reads the flea-market offer JSON stored under "baraholkaOffer" in a chat message's meta. It
 * turns that offer into a deal caption, a first photo URL, a buyer phone key, and navigation to
 * product cards or a chat. Phone keys pass through digits() before lookup, so only 0–9 reach
 * product intents. offerItemsOf gives one shape for two layouts: an "offerItems" array, or flat
 * offer* fields wrapped into a one-item array. buyerPhoneKey, openBuyerItem and openTradeProduct
 * build on it, and every product launch ends in openProduct, which checks keys and picks how to
 * start the activity.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Предложения барахолки из сообщений чата.
 */
public final class BaraholkaOfferHelper {

    private BaraholkaOfferHelper() {
    }

    /**
     * True exactly when offerOf finds a JSON object; a message whose meta holds a string or array
     * under that key is not an offer.
     */
    public static boolean isOffer(ChatMessage m) {
        return offerOf(m) != null;
    }

    public static JSONObject offerOf(ChatMessage m) {
        if (m == null || m.meta == null) {
            return null;
        }
        return m.meta.optJSONObject("baraholkaOffer");
    }

    /**
     * Missing flags default to true, so {} yields all three phrases joined by " / ".
     * {"sale":false,"exchange":true,"gift":false} yields only the swap phrase, because a separator
     * is added only after an earlier part. All three false gives "".
     */
    public static String dealLine(Context ctx, JSONObject offer) {
        if (offer == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (offer.optBoolean("sale", true)) {
            sb.append(ctx.getString(R.string.bh_want_sell));
        }
        if (offer.optBoolean("exchange", true)) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append(ctx.getString(R.string.bh_ready_swap));
        }
        if (offer.optBoolean("gift", true)) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append(ctx.getString(R.string.bh_give_gift));
        }
        return sb.toString();
    }

    /** Первое фото из предложения: photoUrls[0], иначе photoUrl. */
    public static String firstPhoto(JSONObject offer) {
        if (offer == null) {
            return "";
        }
        JSONArray photoUrls = offer.optJSONArray("photoUrls");
        // Only element 0 is checked; a blank first entry falls back to photoUrl rather than trying
        // later entries.
        if (photoUrls != null && photoUrls.length() > 0) {
            String u = photoUrls.optString(0, "").trim();
            if (!u.isEmpty()) {
                return u;
            }
        }
        return offer.optString("photoUrl", "").trim();
    }

    /** Открыть карточку товара в приложении. */
    public static void openProduct(Context ctx, String phoneKey, String storeId, String productId) {
        String pk = digits(phoneKey);
        String pid = productId != null ? productId.trim() : "";
        // A phone key with no digits, or a null or blank product id, makes the call return
        // silently.
        if (pk.isEmpty() || pid.isEmpty()) {
            return;
        }
        // A null or blank store id becomes "default".
        String sid =
                storeId != null && !storeId.trim().isEmpty()
                        ? storeId.trim()
                        : "default";
        // An Activity can launch through BaraholkaProductActivity.open; any other Context needs
        // FLAG_ACTIVITY_NEW_TASK, because Android requires a task when starting an activity from a
        // non-activity context.
        if (ctx instanceof Activity) {
            BaraholkaProductActivity.open((Activity) ctx, pk, sid, pid, false);
        } else {
            Intent i = new Intent(ctx, BaraholkaProductActivity.class);
            i.putExtra("phoneKey", pk);
            i.putExtra("storeId", sid);
            i.putExtra("productId", pid);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        }
    }

    /** Номер покупателя из предложения; иначе из полей to/from сообщения. */
    public static String buyerPhoneKey(ChatMessage m, JSONObject offer) {
        // Order of precedence: the offer's buyerPhoneKey, then ownerPhoneKey of the first offer
        // item, then digits(m.to) for a "reply" offer (case-insensitive), else digits(m.from).
        // Example: kind "reply" with no keys gives the recipient's digits.
        if (offer != null) {
            String bp = digits(offer.optString("buyerPhoneKey", ""));
            if (!bp.isEmpty()) {
                return bp;
            }
            JSONArray items = offerItemsOf(offer);
            if (items.length() > 0) {
                JSONObject first = items.optJSONObject(0);
                if (first != null) {
                    String owner = digits(first.optString("ownerPhoneKey", ""));
                    if (!owner.isEmpty()) {
                        return owner;
                    }
                }
            }
            if ("reply".equalsIgnoreCase(offer.optString("kind")) && m != null) {
                return digits(m.to);
            }
        }
        return m != null ? digits(m.from) : "";
    }

    /** Открыть товар продавца из предложения. */
    public static void openSellerProduct(Context ctx, ChatMessage m) {
        JSONObject offer = offerOf(m);
        if (offer == null) {
            return;
        }
        // If the offer has no seller key, openProduct receives an empty key and returns without
        // opening anything.
        String ownerKey = digits(offer.optString("ownerPhoneKey", ""));
        openProduct(ctx, ownerKey, offer.optString("storeId", "default"),
                offer.optString("productId", ""));
    }

    /** Открыть карточку товара покупателя из offerItems. */
    public static void openBuyerItem(Context ctx, ChatMessage m, JSONObject item) {
        if (item == null) {
            return;
        }
        String owner = digits(item.optString("ownerPhoneKey", ""));
        // An item without its own owner falls back to the buyer key from the whole offer,
        // following buyerPhoneKey's precedence.
        if (owner.isEmpty()) {
            owner = buyerPhoneKey(m, offerOf(m));
        }
        openProduct(ctx, owner, item.optString("storeId", "default"),
                item.optString("productId", ""));
    }

    /** Список товаров покупателя из предложения. */
    public static JSONArray offerItemsOf(JSONObject offer) {
        // A null offer, or one with neither offerItems nor flat offer fields, yields a new empty
        // array that callers can safely index-check with length().
        JSONArray out = new JSONArray();
        if (offer == null) {
            return out;
        }
        JSONArray fromMeta = offer.optJSONArray("offerItems");
        if (fromMeta != null && fromMeta.length() > 0) {
            return fromMeta;
        }
        // The flat fields are wrapped as one item: ownerPhoneKey comes from buyerPhoneKey, storeId
        // defaults to "default" and quantity to the string "1". If put throws, the item is dropped
        // and the empty array is returned.
        if (!offer.optString("offerProductId", "").isEmpty()
                || !offer.optString("offerPhotoUrl", "").isEmpty()) {
            try {
                JSONObject item = new JSONObject();
                item.put("storeId", offer.optString("offerStoreId", "default"));
                item.put("productId", offer.optString("offerProductId", ""));
                item.put("ownerPhoneKey", offer.optString("buyerPhoneKey", ""));
                item.put("productName", offer.optString("offerProductName", ""));
                item.put("productCode", offer.optString("offerProductCode", ""));
                item.put("photoUrl", offer.optString("offerPhotoUrl", ""));
                item.put("quantity", offer.optString("quantity", "1"));
                out.put(item);
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /** Открыть первый товар покупателя из offerItems, иначе товар из offerProductId. */
    public static void openTradeProduct(Context ctx, ChatMessage m) {
        JSONObject offer = offerOf(m);
        if (offer == null || m == null) {
            return;
        }
        JSONArray items = offerItemsOf(offer);
        // optJSONObject(0) gives null when the first element is not an object; the code then uses
        // the flat offer fields with the derived buyer key.
        JSONObject first = items.length() > 0 ? items.optJSONObject(0) : null;
        if (first != null) {
            openBuyerItem(ctx, m, first);
            return;
        }
        openProduct(ctx, buyerPhoneKey(m, offer),
                offer.optString("offerStoreId", "default"),
                offer.optString("offerProductId", ""));
    }

    /**
     * Unlike the product helpers, the owner key is used as given, without digit filtering. Unread
     * is set to 0, and a null name or avatar is sent as "".
     */
    public static void openChatWithOwner(Activity a, String ownerPhoneKey, String ownerName, String avatarMediaId) {
        if (TextUtils.isEmpty(ownerPhoneKey)) {
            return;
        }
        Intent i = new Intent(a, ChatActivity.class);
        i.putExtra("extra_phone", ownerPhoneKey);
        i.putExtra("extra_title", ownerName != null ? ownerName : "");
        i.putExtra("extra_unread", 0);
        i.putExtra("extra_peer_avatar", avatarMediaId != null ? avatarMediaId : "");
        a.startActivity(i);
    }

    /**
     * Keeps only ASCII 0–9 in order, for example "+7 (900) 123-45-67" becomes "79001234567"; null
     * gives "".
     */
    static String digits(String phoneKey) {
        if (phoneKey == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(phoneKey.length());
        for (int i = 0; i < phoneKey.length(); i++) {
            char c = phoneKey.charAt(i);
            if (c >= '0' && c <= '9') {
                out.append(c);
            }
        }
        return out.toString();
    }
}

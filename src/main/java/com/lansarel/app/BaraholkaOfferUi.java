/*
 * Builds the chat dialogs for flea-market offers in code and hands each result back through a
 * callback instead of sending anything itself. Buy and gift share one form: a take-quantity field
 * whose edits rewrite a comment template, ending in a SendListener call with no items. Trade first
 * fetches the user's stores on the supplied executor, resolving product lists per store where the
 * list response lacks them. Then, on the UI thread, it shows a picker whose selections live in an
 * insertion-ordered map keyed by store and product id. The reply composer shows offer photos and
 * passes non-empty text to a ReplyListener.
 */
package com.lansarel.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Диалоги офферов барахолки в чате: покупка, подарок, обмен и быстрый ответ.
 */
final class BaraholkaOfferUi {

    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    private BaraholkaOfferUi() {}

    /**
     * Receives a finished offer. Here kind is buy, gift or trade, offerItems is null except for
     * trade, and myTakeQty is the trimmed take quantity, defaulting to 1.
     */
    interface SendListener {
        void send(String kind, String text, JSONArray offerItems, String myTakeQty);
    }

    /**
     * Receives the trimmed quick-reply text; it is not called with an empty string.
     */
    interface ReplyListener {
        void send(String text);
    }

    /**
     * Same form as gift, differing only in kind and in the title and comment template resources.
     */
    static void showBuy(Activity activity, SendListener listener) {
        showSimpleOffer(activity, listener, "buy", R.string.bh_want_buy, R.string.bh_buy_qty_text);
    }

    static void showGift(Activity activity, SendListener listener) {
        showSimpleOffer(activity, listener, "gift", R.string.bh_accept_gift, R.string.bh_gift_qty_text);
    }

    /**
     * Shows the shared buy/gift form. defaultCommentRes must be a format string taking the
     * quantity as its single argument, because it is formatted with a quantity string both here
     * and on every quantity change.
     */
    private static void showSimpleOffer(Activity activity, SendListener listener, String kind,
                                        int titleRes, int defaultCommentRes) {
        // Converts dp to pixels by multiplying by density; at density 2.0, for example, 16dp
        // becomes 32px, truncated to int.
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * density);
        root.setPadding(pad, (int) (8 * density), pad, 0);

        TextView label = new TextView(activity);
        label.setText(R.string.bh_take_qty_label);
        label.setTextColor(0xFF546E7A);
        label.setTextSize(13f);
        root.addView(label);

        EditText takeQty = makeTakeQtyField(activity);
        root.addView(takeQty);

        TextView hint = new TextView(activity);
        hint.setText(R.string.bh_buy_hint);
        hint.setTextColor(0xFF546E7A);
        hint.setTextSize(13f);
        hint.setPadding(0, (int) (10 * density), 0, 0);
        root.addView(hint);

        EditText comment = makeCommentField(activity);
        // Seeds the comment with quantity 1 to match the initial value of the quantity field, and
        // the next line moves the cursor to its end.
        comment.setText(activity.getString(defaultCommentRes, "1"));
        comment.setSelection(comment.getText() != null ? comment.getText().length() : 0);
        // Each quantity edit regenerates the whole comment from the template, so anything typed
        // into the comment is replaced.
        takeQty.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                comment.setText(activity.getString(defaultCommentRes, takeQtyOf(takeQty)));
            }
        });
        root.addView(comment);

        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setView(root)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.bh_send_offer, (d, w) -> {
                    // An emptied comment falls back to the template with the current quantity, so
                    // the listener always gets non-empty text.
                    String text = comment.getText() != null ? comment.getText().toString().trim() : "";
                    if (text.isEmpty()) {
                        text = activity.getString(defaultCommentRes, takeQtyOf(takeQty));
                    }
                    // Buy and gift carry no offer items; null is passed rather than an empty
                    // array.
                    listener.send(kind, text, null, takeQtyOf(takeQty));
                })
                .show();
    }

    /**
     * Validates the session token, loads store products off the UI thread, and opens the picker
     * only if at least one product exists. All UI work after the fetch is posted back with
     * runOnUiThread.
     */
    static void showTrade(Activity activity, ExecutorService executor, SendListener listener) {
        String token = SessionPrefs.getToken(activity);
        // Without a token nothing is fetched and only a login toast appears.
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(activity, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(activity, R.string.bh_trade_loading, Toast.LENGTH_SHORT).show();
        // Network calls run on the caller's executor; from that thread the activity is used only
        // for API calls and runOnUiThread.
        executor.execute(() -> {
            try {
                List<JSONObject> stores = LansarelApi.fetchMyBaraholkaStoresList(activity, token);
                // An empty store list ends the flow with a message and no dialog.
                if (stores.isEmpty()) {
                    activity.runOnUiThread(() -> Toast.makeText(activity,
                            R.string.bh_trade_no_store, Toast.LENGTH_LONG).show());
                    return;
                }
                List<JSONObject> byStore = new ArrayList<>();
                int total = 0;
                for (JSONObject entry : stores) {
                    // Null entries are skipped and produce no section.
                    if (entry == null) {
                        continue;
                    }
                    // A missing storeId falls back to "default", the same fallback the picker uses
                    // when building selection keys.
                    String storeId = entry.optString("storeId", "default");
                    JSONArray raw = entry.optJSONArray("products");
                    JSONArray products;
                    // Products embedded in the list entry are used when present; otherwise one
                    // extra request per store fetches that store's product graph, one store after
                    // another.
                    if (raw != null) {
                        products = raw;
                    } else {
                        JSONObject graph = LansarelApi.fetchMyBaraholkaStore(activity, token, storeId);
                        products = graph.optJSONArray("products");
                    }
                    // Normalised section with storeId, storeName defaulting to the id, and a
                    // products array that is never null.
                    JSONObject section = new JSONObject();
                    section.put("storeId", storeId);
                    section.put("storeName", entry.optString("storeName", storeId));
                    section.put("products", products != null ? products : new JSONArray());
                    // Counts products across stores. Stores with 3 and 0 products give a total of
                    // 3, so the picker still opens and the empty store shows its empty notice.
                    int n = products != null ? products.length() : 0;
                    total += n;
                    byStore.add(section);
                }
                // Copied into an effectively final local so the UI lambda can capture it.
                int productTotal = total;
                activity.runOnUiThread(() -> {
                    // Stores exist but none has products: a message is shown instead of an empty
                    // picker.
                    if (productTotal <= 0) {
                        Toast.makeText(activity, R.string.bh_trade_no_products, Toast.LENGTH_LONG).show();
                        return;
                    }
                    showTradePicker(activity, byStore, listener);
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        e.getMessage() != null ? e.getMessage() : "error", Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Builds the trade picker. Tapping a product row toggles it in selected, which maps "storeId
     * TAB productId" to the quantity offered; the map's insertion order becomes the order of items
     * sent. The summary line shows the count of selected entries and is refreshed after every
     * toggle.
     */
    private static void showTradePicker(Activity activity, List<JSONObject> byStore,
                                        SendListener listener) {
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (12 * density);
        root.setPadding(pad, (int) (8 * density), pad, (int) (8 * density));

        TextView label = new TextView(activity);
        label.setText(R.string.bh_take_qty_label);
        label.setTextColor(0xFF546E7A);
        label.setTextSize(13f);
        root.addView(label);

        EditText takeQty = makeTakeQtyField(activity);
        root.addView(takeQty);

        TextView productHint = new TextView(activity);
        productHint.setText(R.string.bh_buy_hint);
        productHint.setTextColor(0xFF546E7A);
        productHint.setTextSize(13f);
        productHint.setPadding(0, (int) (8 * density), 0, 0);
        root.addView(productHint);

        EditText comment = makeCommentField(activity);
        // Trade uses its own comment template, also formatted with the take quantity.
        comment.setText(activity.getString(R.string.bh_trade_qty_take, "1"));
        comment.setSelection(comment.getText() != null ? comment.getText().length() : 0);
        // As in the buy/gift form, each quantity edit overwrites the comment with the regenerated
        // template.
        takeQty.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                comment.setText(activity.getString(R.string.bh_trade_qty_take, takeQtyOf(takeQty)));
            }
        });
        root.addView(comment);

        TextView pickHint = new TextView(activity);
        pickHint.setText(R.string.bh_trade_pick_hint);
        pickHint.setTextColor(0xFF546E7A);
        pickHint.setTextSize(13f);
        root.addView(pickHint);

        // Shared by the row click handlers, the per-row quantity watchers and the send button, all
        // of which run on the UI thread.
        LinkedHashMap<String, String> selected = new LinkedHashMap<>();
        LinearLayout storesRoot = new LinearLayout(activity);
        storesRoot.setOrientation(LinearLayout.VERTICAL);
        storesRoot.setPadding(0, (int) (8 * density), 0, (int) (8 * density));

        TextView summary = new TextView(activity);
        summary.setTextColor(0xFF1A2332);
        summary.setTextSize(13f);
        summary.setTypeface(summary.getTypeface(), android.graphics.Typeface.BOLD);
        summary.setPadding(0, (int) (4 * density), 0, (int) (4 * density));
        root.addView(summary);

        // Kept as a Runnable so every click handler can refresh the count; it runs once now to
        // show zero before any pick.
        Runnable refreshSummary = () -> summary.setText(activity.getString(
                R.string.bh_trade_picked, selected.size()));
        refreshSummary.run();

        for (JSONObject section : byStore) {
            // Same "default" fallback as in showTrade, so keys match the ids sent back.
            String storeId = section.optString("storeId", "default");
            String storeName = section.optString("storeName", storeId);
            TextView storeTitle = new TextView(activity);
            storeTitle.setText(activity.getString(R.string.bh_trade_store_section, storeName));
            storeTitle.setTextColor(0xFF1565C0);
            storeTitle.setTextSize(14f);
            storeTitle.setTypeface(storeTitle.getTypeface(), android.graphics.Typeface.BOLD);
            storeTitle.setPadding(0, (int) (10 * density), 0, (int) (4 * density));
            storesRoot.addView(storeTitle);

            JSONArray prods = section.optJSONArray("products");
            // A store with no products still gets its title plus an empty notice.
            if (prods == null || prods.length() == 0) {
                TextView empty = new TextView(activity);
                empty.setText(R.string.bh_trade_store_empty);
                empty.setTextColor(0xFF90A4AE);
                empty.setTextSize(12f);
                storesRoot.addView(empty);
                continue;
            }
            for (int i = 0; i < prods.length(); i++) {
                JSONObject product = prods.optJSONObject(i);
                if (product == null) {
                    continue;
                }
                // Products without an id cannot be keyed or sent, so no row is shown for them.
                String productId = product.optString("id");
                if (productId.isEmpty()) {
                    continue;
                }
                // The tab lets the send handler split the key back apart; split with limit 2 keeps
                // any further tabs inside the product id.
                final String pickKey = storeId + "\t" + productId;
                LinearLayout cardRow = makeProductRow(activity, product, density, storeName);
                // Quantity of the user's own product for this row, hidden until the row is
                // selected and starting at 1.
                EditText qtyField = new EditText(activity);
                qtyField.setText("1");
                qtyField.setInputType(InputType.TYPE_CLASS_NUMBER);
                qtyField.setEms(3);
                qtyField.setVisibility(View.GONE);
                qtyField.setTextColor(0xFFBF360C);
                qtyField.setTextSize(18f);
                qtyField.setTypeface(qtyField.getTypeface(), android.graphics.Typeface.BOLD);
                LinearLayout.LayoutParams qtyLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                qtyLp.setMarginStart((int) (8 * density));
                cardRow.addView(qtyField, qtyLp);

                // Updates the stored quantity only while the row is selected; blank input is
                // stored as 1.
                qtyField.addTextChangedListener(new android.text.TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override public void afterTextChanged(Editable s) {
                        if (selected.containsKey(pickKey)) {
                            String q = s != null && s.toString().trim().length() > 0
                                    ? s.toString().trim() : "1";
                            selected.put(pickKey, q);
                        }
                    }
                });

                // Toggles selection. Removing clears the highlight and hides the quantity; adding
                // stores the field's current quantity (blank means 1), tints the row and reveals
                // the field for editing.
                cardRow.setOnClickListener(v -> {
                    if (selected.containsKey(pickKey)) {
                        selected.remove(pickKey);
                        cardRow.setBackgroundColor(Color.TRANSPARENT);
                        qtyField.setVisibility(View.GONE);
                    } else {
                        String myQty = qtyField.getText() != null
                                ? qtyField.getText().toString().trim() : "1";
                        if (myQty.isEmpty()) {
                            myQty = "1";
                        }
                        selected.put(pickKey, myQty);
                        cardRow.setBackgroundColor(0x332196F3);
                        qtyField.setVisibility(View.VISIBLE);
                    }
                    refreshSummary.run();
                });
                storesRoot.addView(cardRow);
            }
        }

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(storesRoot);
        // The product list gets a fixed 200dp-high scroll area, while the fields above it keep
        // their natural height.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (200 * density)));

        new AlertDialog.Builder(activity)
                .setTitle(R.string.bh_ready_trade)
                .setView(root)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.bh_send_offer, (d, w) -> {
                    // Sending needs at least one product. The standard AlertDialog still dismisses
                    // after this click listener returns, so the toast appears over a closed
                    // dialog.
                    if (selected.isEmpty()) {
                        Toast.makeText(activity, R.string.bh_trade_need_pick,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    String text = comment.getText() != null ? comment.getText().toString().trim() : "";
                    if (text.isEmpty()) {
                        text = activity.getString(R.string.bh_trade_qty_take, takeQtyOf(takeQty));
                    }
                    // Turns each key back into ids. Key "s1\tp7" with value "2" becomes
                    // {storeId:"s1", productId:"p7", quantity:"2"}; quantity stays a string.
                    JSONArray items = new JSONArray();
                    for (Map.Entry<String, String> entry : selected.entrySet()) {
                        String[] parts = entry.getKey().split("\t", 2);
                        // Keys without a tab are skipped, though every key built above contains
                        // one.
                        if (parts.length < 2) {
                            continue;
                        }
                        try {
                            JSONObject item = new JSONObject();
                            item.put("storeId", parts[0]);
                            item.put("productId", parts[1]);
                            String q = entry.getValue() != null ? entry.getValue().trim() : "1";
                            if (q.isEmpty()) {
                                q = "1";
                            }
                            item.put("quantity", q);
                            items.put(item);
                        } catch (Exception ignored) {
                        }
                    }
                    // Trade is the only kind that passes items; the comment and take quantity
                    // travel alongside them.
                    listener.send("trade", text, items, takeQtyOf(takeQty));
                })
                .show();
    }

    /**
     * Builds one horizontal row: a 52dp circular thumbnail, then the name, an optional code and an
     * optional store name stacked vertically. The caller appends the quantity field and the click
     * handling.
     */
    private static LinearLayout makeProductRow(Activity activity, JSONObject product, float density,
                                               String storeName) {
        LinearLayout cardRow = new LinearLayout(activity);
        cardRow.setOrientation(LinearLayout.HORIZONTAL);
        cardRow.setGravity(Gravity.CENTER_VERTICAL);
        int rowPad = (int) (6 * density);
        cardRow.setPadding(rowPad, rowPad, rowPad, rowPad);

        ImageView thumb = new ImageView(activity);
        int thumbSize = (int) (52 * density);
        LinearLayout.LayoutParams thumbLp = new LinearLayout.LayoutParams(thumbSize, thumbSize);
        thumbLp.setMarginEnd((int) (10 * density));
        thumb.setLayoutParams(thumbLp);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackgroundColor(0xFFECEFF1);
        // The thumbnail URL comes from the helper and is made absolute by the API class before
        // Glide loads it.
        String thumbUrl = BaraholkaOfferHelper.firstPhoto(product);
        if (!TextUtils.isEmpty(thumbUrl)) {
            // Any error while starting the Glide load is swallowed, leaving the grey background in
            // view.
            try {
                Glide.with(activity)
                        .load(LansarelApi.absoluteUrl(activity, thumbUrl))
                        .circleCrop()
                        .placeholder(new ColorDrawable(0xFFB0BEC5))
                        .into(thumb);
            } catch (Throwable ignored) {
            }
        } else {
            // Without a photo, a stock gallery icon is shown instead.
            thumb.setImageResource(android.R.drawable.ic_menu_gallery);
        }
        cardRow.addView(thumb);

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(activity);
        // Falls back to a generic product label when the product has no name.
        name.setText(product.optString("name", activity.getString(R.string.bh_product_info)));
        name.setTextColor(0xFF1A2332);
        name.setTextSize(14f);
        name.setTypeface(name.getTypeface(), android.graphics.Typeface.BOLD);
        texts.addView(name);

        String code = product.optString("code", "");
        if (!TextUtils.isEmpty(code)) {
            TextView codeV = new TextView(activity);
            codeV.setText(activity.getString(R.string.bh_product_code, code));
            codeV.setTextColor(0xFF78909C);
            codeV.setTextSize(12f);
            texts.addView(codeV);
        }
        if (!TextUtils.isEmpty(storeName)) {
            TextView storeV = new TextView(activity);
            storeV.setText(storeName);
            storeV.setTextColor(0xFF78909C);
            storeV.setTextSize(11f);
            texts.addView(storeV);
        }
        cardRow.addView(texts);
        return cardRow;
    }

    /**
     * Overload with no prefilled text.
     */
    static void showReplyCompose(Activity activity, ChatMessage offerMsg, ReplyListener listener) {
        showReplyCompose(activity, offerMsg, listener, "");
    }

    /**
     * Shows the quick-reply dialog for an offer message: a horizontal strip of the offer's photos
     * above a multi-line reply field.
     */
    static void showReplyCompose(Activity activity, ChatMessage offerMsg, ReplyListener listener,
                                 String prefillText) {
        // offer may be null, in which case only the message's own media URL is shown.
        JSONObject offer = BaraholkaOfferHelper.offerOf(offerMsg);
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (12 * density);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout strip = new LinearLayout(activity);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        // Main photo is the offer's photoUrl, defaulting to the message media URL, or the media
        // URL alone when there is no offer; an empty string adds no thumbnail.
        String baraUrl = offer != null
                ? offer.optString("photoUrl", offerMsg.mediaUrl != null ? offerMsg.mediaUrl : "")
                : (offerMsg.mediaUrl != null ? offerMsg.mediaUrl : "");
        addReplyThumb(activity, strip, baraUrl, density);
        if (offer != null) {
            // When the offer lists items, one photo per item is shown; otherwise the single
            // offerPhotoUrl is tried.
            JSONArray offerItems = BaraholkaOfferHelper.offerItemsOf(offer);
            if (offerItems.length() > 0) {
                for (int i = 0; i < offerItems.length(); i++) {
                    JSONObject item = offerItems.optJSONObject(i);
                    if (item != null) {
                        addReplyThumb(activity, strip, item.optString("photoUrl", ""), density);
                    }
                }
            } else {
                addReplyThumb(activity, strip, offer.optString("offerPhotoUrl", ""), density);
            }
        }
        root.addView(strip);

        EditText reply = new EditText(activity);
        reply.setMinLines(3);
        reply.setHint(R.string.bh_quick_reply);
        reply.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Prefilled text gets the cursor at its end so typing continues after it.
        if (!TextUtils.isEmpty(prefillText)) {
            reply.setText(prefillText);
            CharSequence pre = reply.getText();
            if (pre != null) {
                reply.setSelection(pre.length());
            }
        }
        root.addView(reply);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.bh_quick_reply)
                .setView(root)
                .setNegativeButton(R.string.bh_offer_reply_cancel, null)
                .setPositiveButton(R.string.bh_send_offer, (d, w) -> {
                    String text = reply.getText() != null ? reply.getText().toString().trim() : "";
                    // A blank reply closes the dialog without calling the listener.
                    if (!text.isEmpty()) {
                        listener.send(text);
                    }
                })
                .show();
    }

    /**
     * Adds a 72dp centre-cropped thumbnail for a non-empty URL; null or empty URLs add nothing, so
     * the strip can end up empty.
     */
    private static void addReplyThumb(Activity activity, LinearLayout strip, String url,
                                      float density) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ImageView thumb = new ImageView(activity);
        int size = (int) (72 * density);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMarginEnd((int) (8 * density));
        thumb.setLayoutParams(lp);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackgroundColor(0xFFECEFF1);
        try {
            Glide.with(activity)
                    .load(LansarelApi.absoluteUrl(activity, url))
                    .centerCrop()
                    .placeholder(new ColorDrawable(0xFFB0BEC5))
                    .into(thumb);
        } catch (Throwable ignored) {
        }
        strip.addView(thumb);
    }

    /**
     * Wraps child in a layout with 16dp padding on the left, top and right and none at the bottom,
     * stretching the child to full width.
     */
    private static View pad(Activity activity, View child) {
        LinearLayout wrap = new LinearLayout(activity);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        wrap.setPadding(pad, pad, pad, 0);
        wrap.addView(child, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return wrap;
    }

    /**
     * Numeric take-quantity field starting at 1; a blank value is handled by takeQtyOf.
     */
    private static EditText makeTakeQtyField(Activity activity) {
        EditText field = new EditText(activity);
        field.setText("1");
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setTextColor(0xFFBF360C);
        field.setTextSize(22f);
        field.setTypeface(field.getTypeface(), android.graphics.Typeface.BOLD);
        field.setBackgroundColor(0xFFFFFFFF);
        return field;
    }

    private static EditText makeCommentField(Activity activity) {
        EditText field = new EditText(activity);
        field.setMinLines(3);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        field.setTextColor(0xFF1A2332);
        field.setHintTextColor(0xFF78909C);
        field.setBackgroundColor(0xFFFFFFFF);
        int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
        field.setPadding(pad, pad, pad, pad);
        return field;
    }

    /**
     * Reads the take quantity as trimmed text, with "1" for null or blank. The text is not parsed,
     * so " 05 " becomes "05".
     */
    private static String takeQtyOf(EditText takeQty) {
        if (takeQty == null || takeQty.getText() == null) {
            return "1";
        }
        String q = takeQty.getText().toString().trim();
        return q.isEmpty() ? "1" : q;
    }
}

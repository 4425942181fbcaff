/*
 * Builds icon-and-label action dialogs for a Baraholka product or store. showForProduct and
 * showForStore collect Row entries, each pairing an icon, a label and a Runnable, according to
 * favourite state, ownership and whether the host is an AppCompatActivity. showIconRows then shows
 * them in a ListView inside an AlertDialog through RowAdapter. Tapping a row dismisses the dialog
 * and runs that row's action. Actions that change data pass the optional afterChange callback on,
 * either running it directly after a favourite toggle or handing it to the editors.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Контекстные меню барахолки: список действий с иконками по товару или магазину.
 */
final class BaraholkaContextMenus {

    private BaraholkaContextMenus() {
    }

    /**
     * Immutable menu entry; run is executed after the dialog closes.
     */
    private static final class Row {
        final int iconRes;
        final String label;
        final Runnable run;
        Row(int iconRes, String label, Runnable run) {
            this.iconRes = iconRes;
            this.label = label;
            this.run = run;
        }
    }

    private static final class RowAdapter extends ArrayAdapter<Row> {
        private final LayoutInflater inf;
        RowAdapter(@NonNull Context ctx, @NonNull List<Row> rows) {
            // Resource id 0 is passed because getView inflates its own layout instead of using the
            // ArrayAdapter default.
            super(ctx, 0, rows);
            inf = LayoutInflater.from(ctx);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View v = convertView;
            // Recycled rows are reused and only their icon and label are rebound.
            if (v == null) {
                v = inf.inflate(R.layout.item_chat_msg_action, parent, false);
            }
            Row it = getItem(position);
            ImageView iv = v.findViewById(R.id.iv_chat_msg_action_icon);
            TextView tv = v.findViewById(R.id.tv_chat_msg_action_label);
            // The null checks let the row layout lack either view without crashing.
            if (it != null) {
                if (iv != null) {
                    iv.setImageResource(it.iconRes);
                }
                if (tv != null) {
                    tv.setText(it.label);
                }
            }
            return v;
        }
    }

    static void showForProduct(
            @NonNull Activity activity,
            @Nullable JSONObject store,
            @Nullable JSONObject product,
            boolean ownerStore,
            @Nullable Runnable afterChange
    ) {
        if (product == null) {
            return;
        }
        // The owner key prefers the store and falls back to the product, checking phoneKey before
        // phone; e.g. a store with only phone "X" gives "X", and with neither key it gives "".
        String ownerPhone = store != null
                ? store.optString("phoneKey", store.optString("phone", ""))
                : product.optString("phoneKey", product.optString("phone", ""));
        // The store id falls back to "default" when absent.
        String sid = store != null
                ? store.optString("storeId", "default")
                : product.optString("storeId", "default");
        // Product id is read from "id", then "productId", else "".
        String pid = product.optString("id", product.optString("productId", ""));
        String ownerWa = ownerPhone;
        final String spid = sid;
        final String ppid = pid;

        List<Row> rows = new ArrayList<>();
        // Favourite state is read once here, so the row label stays fixed while the dialog is
        // open.
        boolean fav = BaraholkaProductFavPrefs.isFavorite(activity, ownerWa, spid, ppid);
        // The snapshot passed to toggle keeps name, photos and ownership; a failed put leaves only
        // the fields added before it.
        final JSONObject favSnap = new JSONObject();
        try {
            favSnap.put("name", product.optString("name", product.optString("productName", "")));
            favSnap.put("photoUrl", product.optString("photoUrl", ""));
            if (product.optJSONArray("photoUrls") != null) {
                favSnap.put("photoUrls", product.optJSONArray("photoUrls"));
            }
            favSnap.put("isOwner", ownerStore);
        } catch (Exception ignored) {
        }
        rows.add(new Row(R.drawable.ic_menu_favorite_photo, activity.getString(fav ? R.string.bh_ctx_unfav : R.string.bh_add_favorite),
                () -> {
                    // toggle returns the new state, which picks the on/off toast before
                    // afterChange refreshes the caller.
                    boolean n = BaraholkaProductFavPrefs.toggle(activity, ownerWa, spid, ppid, favSnap);
                    Toast.makeText(activity, n ? R.string.bh_ctx_fav_on : R.string.bh_ctx_fav_off, Toast.LENGTH_SHORT).show();
                    if (afterChange != null) {
                        afterChange.run();
                    }
                }));
        rows.add(new Row(R.drawable.ic_bh_share_photo, activity.getString(R.string.bh_ctx_share), () -> {
            // Hosts that are not an AppCompatActivity fall back to a plain-text share via
            // forwardProduct.
            if (activity instanceof AppCompatActivity) {
                BaraholkaShareHelper.shareProduct((AppCompatActivity) activity, store, product);
            } else {
                forwardProduct(activity, store, product);
            }
        }));
        // The edit row appears only for the owner's own store.
        if (ownerStore) {
            rows.add(new Row(R.drawable.ic_chat_act_edit_photo, activity.getString(R.string.bh_edit_product), () ->
                    BaraholkaEditors.showProductEditor(activity, spid, product, afterChange != null ? afterChange::run : null)));
        }
        showIconRows(activity, rows);
    }

    static void showForStore(
            @NonNull Activity activity, @Nullable JSONObject store, boolean ownerCanEdit, @Nullable Runnable afterChange
    ) {
        if (store == null) {
            return;
        }
        List<Row> rows = new ArrayList<>();
        // Here phone is checked before phoneKey, the reverse of the product menu; no favourite row
        // is added when both are empty.
        String phone = store.optString("phone", store.optString("phoneKey", ""));
        if (!TextUtils.isEmpty(phone)) {
            boolean f = LansarelFavoritesPrefs.isFavorite(activity, phone);
            rows.add(new Row(R.drawable.ic_menu_favorite_photo, activity.getString(f ? R.string.bh_ctx_unfav : R.string.bh_ctx_fav), () -> {
                LansarelFavoritesSync.toggleAndPush(activity, phone);
                // The toast re-reads the stored state after toggleAndPush rather than relying on a
                // return value.
                Toast.makeText(activity, LansarelFavoritesPrefs.isFavorite(activity, phone) ? R.string.bh_ctx_fav_on : R.string.bh_ctx_fav_off, Toast.LENGTH_SHORT).show();
            }));
        }
        if (ownerCanEdit) {
            rows.add(new Row(R.drawable.ic_chat_act_edit_photo, activity.getString(R.string.bh_edit_store), () ->
                    BaraholkaEditors.showStoreEditor(activity, store, null, afterChange != null ? afterChange::run : null)));
        }
        // Store sharing is offered only to AppCompatActivity hosts and has no plain-text fallback.
        if (activity instanceof AppCompatActivity) {
            rows.add(new Row(R.drawable.ic_bh_share_photo, activity.getString(R.string.bh_ctx_share), () -> {
                BaraholkaShareHelper.shareStore((AppCompatActivity) activity, store);
            }));
        }
        // The list ends up empty with no phone, no edit rights and a plain Activity host; then no
        // dialog is shown.
        if (rows.isEmpty()) {
            return;
        }
        showIconRows(activity, rows);
    }

    private static void showIconRows(@NonNull Activity activity, @NonNull List<Row> rows) {
        ListView lv = new ListView(activity);
        lv.setDividerHeight(1);
        lv.setAdapter(new RowAdapter(activity, rows));
        final AlertDialog d = new AlertDialog.Builder(activity)
                .setView(lv)
                .create();
        lv.setOnItemClickListener((p, v, pos, id) -> {
            // The position guard ignores clicks outside the rows list.
            if (pos < 0 || pos >= rows.size()) {
                return;
            }
            // The dialog closes first, then the row's action runs.
            d.dismiss();
            rows.get(pos).run.run();
        });
        d.show();
    }

    private static void forwardProduct(
            @NonNull Activity activity, @Nullable JSONObject store, @NonNull JSONObject product
    ) {
        // Builds "Store: Name · price" plus a newline and description, defaulting the names to
        // "Кладовка" and "Товар" and leaving out price or description when empty.
        String s = store != null ? store.optString("storeName", "Кладовка") : "Кладовка";
        // The description is cut to at most 400 characters: a 1000-character text keeps its first
        // 400, while a 120-character text stays whole.
        String t = s + ": " + product.optString("name", "Товар")
                + (TextUtils.isEmpty(product.optString("price")) ? "" : " · " + product.optString("price"))
                + (TextUtils.isEmpty(product.optString("description")) ? "" : "\n" + product.optString("description").substring(0, Math.min(400, product.optString("description").length())));
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, t);
        // A chooser is used so the user picks the target app each time.
        activity.startActivity(
                Intent.createChooser(send, activity.getString(R.string.bh_ctx_forward)));
    }

    /** Копирует товар в первую из своих кладовок. */
    private static void createOwnCopy(
            @NonNull Activity appContext, @Nullable JSONObject product
    ) {
        String t = SessionPrefs.getToken(appContext);
        if (TextUtils.isEmpty(t) || product == null) {
            return;
        }
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
            try {
                List<JSONObject> stores = LansarelApi.fetchMyBaraholkaStoresList(appContext, t);
                if (stores == null || stores.isEmpty()) {
                    appContext.runOnUiThread(() -> Toast.makeText(appContext, R.string.bh_ctx_need_store, Toast.LENGTH_LONG).show());
                    return;
                }
                String first = stores.get(0).optString("storeId", "default");
                JSONObject p = new JSONObject();
                p.put("storeId", first);
                p.put("name", product.optString("name", "Товар"));
                p.put("price", product.optString("price", ""));
                p.put("website", product.optString("website", ""));
                p.put("description", product.optString("description", ""));
                p.put("condition", product.optString("condition", "new"));
                p.put("sale", product.optBoolean("sale", true));
                p.put("exchange", product.optBoolean("exchange", true));
                p.put("gift", product.optBoolean("gift", true));
                p.put("active", true);
                p.put("visibility", "all");
                LansarelApi.upsertBaraholkaProduct(appContext, t, p);
                appContext.runOnUiThread(() -> Toast.makeText(appContext, R.string.bh_ctx_copied, Toast.LENGTH_SHORT).show());
            } catch (Exception ex2) {
                appContext.runOnUiThread(() -> Toast.makeText(appContext, ex2.getMessage() != null ? ex2.getMessage() : "error", Toast.LENGTH_LONG).show());
            } finally {
                ex.shutdown();
            }
        });
    }
}

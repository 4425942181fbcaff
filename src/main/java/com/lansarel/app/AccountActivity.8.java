package com.lansarel.app;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity implements BaraholkaEditors.ProductMediaPicker {

    private ActivityResultLauncher<String> pickBhPhotos;
    private ActivityResultLauncher<String> pickBhVideos;

    private String selectedStoreId;

    
    /**
     * Request counter used to drop replies from requests that a newer load or upload has replaced.
     */
    private int cardMediaReq = 0;
    /**
     * True from the start of an upload until its final callback; loads are skipped or ignored
     * meanwhile.
     */
    private boolean cardMediaBusy = false;
    
    private boolean cardMediaLoaded = false;
    private final ArrayList<JSONObject> selectedBhProducts = new ArrayList<>();
    private BaraholkaCapture bhCapture;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler profileCheckHandler = new Handler(Looper.getMainLooper());

    private void renderBhProductsList() {
        LinearLayout host = findViewById(R.id.account_bh_products_host);
        if (host == null) return;
        host.removeAllViews();
        for (JSONObject p : selectedBhProducts) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            float d = getResources().getDisplayMetrics().density;
            ImageView thumb = new ImageView(this);
            LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(
                    (int) (48f * d),
                    (int) (48f * d)
            );
            sl.setMarginEnd((int) (8f * d));
            thumb.setLayoutParams(sl);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setBackgroundColor(0xFFECEFF1);
            // Only the first photo URL is used as the thumbnail; a missing or empty list shows the
            // gallery icon.
            JSONArray ph = p.optJSONArray("photoUrls");
            String ph0 = "";
            if (ph != null && ph.length() > 0) ph0 = ph.optString(0, "");
            if (!"".equals(ph0)) {
                // An image load that throws leaves the grey placeholder background.
                try {
                    Glide.with(this)
                            .load(LansarelApi.absoluteUrl(this, ph0))
                            .centerCrop()
                            .into(thumb);
                } catch (Throwable ignored) {
                }
            } else {
                thumb.setImageResource(android.R.drawable.ic_menu_gallery);
            }
            row.addView(thumb);
            TextView tv = new TextView(this);
            String name = p.optString("name", "—");
            String code = p.optString("code", "");
            if (!TextUtils.isEmpty(code)) {
                name += "\n" + getString(R.string.bh_product_code, code);
            }
            // A product without an "active" flag counts as active.
            if (!p.optBoolean("active", true)) {
                name += getString(R.string.account_bh_inactive_mark);
            }
            tv.setText(name);
            // Zero width with weight 1 lets the name take all the space left between the thumbnail
            // and the button; -2 is WRAP_CONTENT.
            LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, -2, 1);
            tv.setLayoutParams(tl);
            Button btn = new Button(this, null, android.R.attr.buttonBarButtonStyle);
            btn.setText(R.string.bh_edit_product);
            btn.setAllCaps(false);
            // With no store selected, the editor gets "default"; after saving, the store is
            // reselected so the list reloads.
            btn.setOnClickListener(v -> BaraholkaEditors.showProductEditor(
                    this, selectedStoreId != null ? selectedStoreId : "default", p,
                    () -> selectMyStore(selectedStoreId)));
            row.addView(tv);
            row.addView(btn);
            host.addView(row);
        }
    }

    private void cardMediaMsg(String text) {
        TextView v = findViewById(R.id.account_card_media_msg);
        if (v == null) return;
        // An empty or null message hides the line instead of leaving blank space.
        if (TextUtils.isEmpty(text)) {
            v.setVisibility(View.GONE);
            v.setText("");
        } else {
            v.setVisibility(View.VISIBLE);
            v.setText(text);
        }
    }

    /**
     * Maps server error codes to messages. "not_found" and "server" show the network error with
     * the code, "empty" uses the bad-type text, any other code is shown raw, and null gives "".
     */
    private String cardMediaErrorText(String err) {
        if ("invalid_token".equals(err)) {
            return getString(R.string.account_card_media_need_login);
        }
        if ("too_many".equals(err)) {
            return getString(R.string.account_card_media_too_many);
        }
        if ("too_large".equals(err)) {
            return getString(R.string.account_card_media_too_large);
        }
        if ("bad_type".equals(err)) {
            return getString(R.string.account_card_media_bad_type);
        }
        if ("not_found".equals(err)) {
            return getString(R.string.account_network_error, err);
        }
        if ("server".equals(err)) {
            return getString(R.string.account_network_error, err);
        }
        if ("empty".equals(err)) {
            return getString(R.string.account_card_media_bad_type);
        }
        return err == null ? "" : err;
    }

    private void loadCardMedia() {
        // While an upload runs no load starts, and the upload's reply supplies the list.
        if (cardMediaBusy) return;
        final String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) return;
        // Each load or upload takes a new number, and a reply is applied only if no newer request
        // started since, so a slow old reply never overwrites newer results.
        final int req = ++cardMediaReq;
        io.execute(() -> {
            try {
                final JSONArray media = LansarelApi.fetchCardMedia(this, token);
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    if (req != cardMediaReq) return;
                    // A load that finishes while an upload runs is dropped, because the upload's
                    // own reply brings the newer list.
                    if (cardMediaBusy) return;
                    cardMediaLoaded = true;
                    renderCardMedia(media);
                });
            } catch (Exception ex) {
                final String msg = ex.getMessage() != null ? ex.getMessage() : "";
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    if (req != cardMediaReq) return;
                    if (cardMediaBusy) return;
                    cardMediaMsg(cardMediaErrorText(msg));
                });
            }
        });
    }

    private void uploadCardMediaUris(final List<Uri> uris) {
        if (uris == null || uris.isEmpty()) return;
        final String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.account_card_media_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the worker starts and cleared in the final UI callback, even when the
        // activity is finishing or the reply is stale, so later loads are not blocked for good.
        cardMediaBusy = true;
        final int req = ++cardMediaReq;
        cardMediaMsg(getString(R.string.account_card_media_uploading));
        io.execute(() -> {
            String err = null;
            JSONArray last = null;
            try {
                int n = 0;
                for (final Uri uri : uris) {
                    if (uri == null) continue;
                    n++;
                    final int step = n;
                    // The total counts null entries that are skipped, so with one null among three
                    // URIs the progress reads 1/3, 2/3 and never 3/3.
                    final int total = uris.size();
                    runOnUiThread(() -> cardMediaMsg(getString(R.string.account_card_media_uploading) + " " + step + "/" + total));
                    // Each upload returns the server's full list. Only the last one is rendered,
                    // and the first failure stops the loop, leaving earlier files uploaded.
                    last = LansarelApi.uploadCardMedia(
                            this,
                            token,
                            uri,
                            cardMediaFileName(uri),
                            getContentResolver().getType(uri)
                    );
                }
            } catch (Exception e) {
                err = e.getMessage() != null ? e.getMessage() : "error";
            }
            final String fin = err;
            final JSONArray fl = last;
            runOnUiThread(() -> {
                cardMediaBusy = false;
                if (isFinishing()) return;
                if (req != cardMediaReq) return;
                if (fin != null) {
                    cardMediaMsg(cardMediaErrorText(fin));
                } else {
                    cardMediaLoaded = true;
                    renderCardMedia(fl != null ? fl : new JSONArray());
                    cardMediaMsg(getString(R.string.account_card_media_saved));
                }
            });
        });
    }

    /** Отображаемое имя файла с расширением для сервера. */
    private String cardMediaFileName(Uri uri) {
        String name = queryDisplayName(uri);
        // A missing or blank display name becomes "file", so the server always receives a name.
        if (name == null || name.trim().isEmpty()) name = "file";
        String lower = name.toLowerCase();
        // The extension check ignores case, so "IMG.JPG" is kept as it is.
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".webp") || lower.endsWith(".gif")
                || lower.endsWith(".mp4") || lower.endsWith(".webm") || lower.endsWith(".mov")) {
            return name;
        }
        // Without a known extension, one is chosen from the MIME type. "webm" and "quicktime" are
        // tested before the generic "video" prefix, and any other or missing type gives ".jpg".
        // For example, "photo" with "image/png" becomes "photo.png".
        String mime = getContentResolver().getType(uri);
        if (mime == null) mime = "";
        if (mime.contains("png")) return name + ".png";
        if (mime.contains("webp")) return name + ".webp";
        if (mime.contains("gif")) return name + ".gif";
        if (mime.contains("webm")) return name + ".webm";
        if (mime.contains("quicktime")) return name + ".mov";
        if (mime.startsWith("video")) return name + ".mp4";
        return name + ".jpg";
    }

    /**
     * Null is shown as an empty list, so the list view and its tag are always reset.
     */
    private void applyCardMedia(final JSONArray media, final String msg) {
        cardMediaLoaded = true;
        renderCardMedia(media != null ? media : new JSONArray());
        cardMediaMsg(msg);
    }

    private void moveCardMedia(String op, final String id, int index, int total) {
        final String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(id)) return;
        LinearLayout list = findViewById(R.id.account_card_media_list);
        if (list == null) return;
        Object tag = list.getTag();
        if (!(tag instanceof JSONArray)) return;
        final JSONArray items = (JSONArray) tag;
        // Ids in the order last rendered. An entry that is not an object becomes "" so the
        // positions still line up with the rows.
        JSONArray order = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            order.put(items.optJSONObject(i) != null ? items.optJSONObject(i).optString("id") : "");
        }
        // Deletion sends only the id; the order array is built but not used on this path.
        if ("del".equals(op)) {
            cardMediaMsg(getString(R.string.account_card_media_uploading));
            io.execute(() -> {
                try {
                    final JSONArray media = LansarelApi.deleteCardMedia(this, token, id);
                    runOnUiThread(() -> {
                        if (isFinishing()) return;
                        applyCardMedia(media, getString(R.string.account_card_media_removed));
                    });
                } catch (Exception ex) {
                    final String err = ex.getMessage() != null ? ex.getMessage() : "";
                    runOnUiThread(() -> cardMediaMsg(cardMediaErrorText(err)));
                }
            });
            return;
        }
        // Swaps with the neighbour. For example, ids [a, b, c] with "up" at index 2 become [a, c,
        // b]. An index at either end, or an unknown op, sends nothing.
        if ("up".equals(op) && index > 0) {
            String t = order.optString(index - 1);
            try {
                order.put(index - 1, order.optString(index));
                order.put(index, t);
            } catch (Exception ignored) {
            }
        } else if ("down".equals(op) && index < order.length() - 1) {
            String t = order.optString(index + 1);
            try {
                order.put(index + 1, order.optString(index));
                order.put(index, t);
            } catch (Exception ignored) {
            }
        } else {
            return;
        }
        io.execute(() -> {
            try {
                final JSONArray media = LansarelApi.orderCardMedia(this, token, order);
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    applyCardMedia(media, getString(R.string.account_card_media_order_saved));
                });
            } catch (Exception ex) {
                final String err = ex.getMessage() != null ? ex.getMessage() : "";
                runOnUiThread(() -> cardMediaMsg(cardMediaErrorText(err)));
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void renderCardMedia(JSONArray media) {
        LinearLayout list = findViewById(R.id.account_card_media_list);
        if (list == null) return;
        list.removeAllViews();
        if (media == null) media = new JSONArray();
        // The shown array is kept as the list's tag; moveCardMedia rebuilds the id order from it,
        // so the tag must always match the rows on screen.
        list.setTag(media);
        if (media.length() == 0) {
            TextView empty = new TextView(this);
            empty.setText(R.string.account_card_media_empty);
            empty.setTextColor(0xFF546E7A);
            empty.setTextSize(13f);
            list.addView(empty);
            return;
        }
        float d = getResources().getDisplayMetrics().density;
        for (int i = 0; i < media.length(); i++) {
            JSONObject item = media.optJSONObject(i);
            if (item == null) continue;
            final String itemId = item.optString("id", "");
            final String kind = item.optString("kind", "image");
            String url = item.optString("url", "");
            String name = item.optString("name", "");

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            int pad = Math.round(8f * d);
            row.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) rowLp.topMargin = Math.round(8f * d);
            row.setLayoutParams(rowLp);
            row.setBackgroundColor(0xFFFAFAFA);

            ImageView preview = new ImageView(this);
            LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    Math.round(160f * d));
            preview.setLayoutParams(pl);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setBackgroundColor(0xFF111111);
            String poster = item.optString("poster", "");
            // A video without a poster gets one derived from its URL, so "m/clip.mp4" becomes
            // "m/clip_poster.jpg". A URL with no dot after the first character gets no derived
            // poster.
            if (TextUtils.isEmpty(poster) && "video".equals(kind) && url.lastIndexOf('.') > 0) {
                poster = url.substring(0, url.lastIndexOf('.')) + "_poster.jpg";
            }
            if ("video".equals(kind)) {
                preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                try {
                    Glide.with(this)
                            .load(LansarelApi.absoluteUrl(this, poster))
                            .fitCenter()
                            .error(R.drawable.ic_remind_melody_pick_video_photo)
                            .into(preview);
                } catch (Throwable ignored) {
                    preview.setImageResource(R.drawable.ic_remind_melody_pick_video_photo);
                    preview.setScaleType(ImageView.ScaleType.CENTER);
                }
            } else if (!TextUtils.isEmpty(url)) {
                try {
                    Glide.with(this)
                            .load(LansarelApi.absoluteUrl(this, url))
                            .fitCenter()
                            .into(preview);
                } catch (Throwable ignored) {
                }
            }
            row.addView(preview);

            if (!TextUtils.isEmpty(name)) {
                TextView tn = new TextView(this);
                tn.setText(name);
                tn.setTextColor(0xFF455A64);
                tn.setTextSize(12f);
                tn.setPadding(0, Math.round(4f * d), 0, 0);
                row.addView(tn);
            }

            // Position and count are captured per row, so the up tool is disabled on the first row
            // and the down tool on the last, matching the bounds moveCardMedia checks.
            final int idx = i;
            final int n = media.length();
            row.addView(cardMediaTool(
                    R.drawable.ic_crop_arrow_up,
                    R.string.account_card_media_up,
                    idx > 0,
                    () -> moveCardMedia("up", itemId, idx, n)));
            row.addView(cardMediaTool(
                    R.drawable.ic_crop_arrow_down,
                    R.string.account_card_media_down,
                    idx < n - 1,
                    () -> moveCardMedia("down", itemId, idx, n)));
            row.addView(cardMediaTool(
                    R.drawable.ic_remind_media_delete,
                    R.string.account_card_media_remove,
                    true,
                    () -> moveCardMedia("del", itemId, idx, n)));
            list.addView(row);
        }
    }

    private View cardMediaTool(int iconRes, int labelRes, boolean enabled, Runnable onClick) {
        float d = getResources().getDisplayMetrics().density;
        LinearLayout tool = new LinearLayout(this);
        tool.setOrientation(LinearLayout.HORIZONTAL);
        tool.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tl.topMargin = Math.round(4f * d);
        tool.setLayoutParams(tl);
        tool.setPadding(Math.round(6f * d), Math.round(4f * d), Math.round(6f * d), Math.round(4f * d));
        tool.setBackgroundColor(0xFFFFFFFF);
        tool.setEnabled(enabled);
        tool.setAlpha(enabled ? 1f : 0.4f);
        ImageView icon = new ImageView(this);
        int icPx = Math.round(40f * d);
        LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(icPx, icPx);
        icon.setLayoutParams(il);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        icon.setImageResource(iconRes);
        TextView label = new TextView(this);
        label.setText(labelRes);
        label.setTextColor(0xFF263238);
        label.setTextSize(15f);
        label.setTypeface(label.getTypeface(), Typeface.BOLD);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setMarginStart(Math.round(10f * d));
        label.setLayoutParams(ll);
        tool.addView(icon);
        tool.addView(label);
        // A disabled tool gets no click listener and is drawn at 40% opacity.
        if (enabled) tool.setOnClickListener(v -> onClick.run());
        return tool;
    }

    @Override
    protected void onDestroy() {
        // Drops queued height updates so none runs after destroy. shutdownNow interrupts the
        // worker, and callbacks already posted still check isFinishing.
        profileCheckHandler.removeCallbacksAndMessages(null);
        io.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void pickBhProductPhotos(boolean mainPhoto) {
        // Set before the picker opens so the result handler knows whether the picked images are
        // for the main photo.
        BaraholkaEditors.pendingMainPhotoPick = mainPhoto;
        // If a launcher was never registered, the pick request does nothing.
        if (pickBhPhotos != null) {
            pickBhPhotos.launch("image/*");
        }
    }

    @Override
    public void pickBhProductVideos() {
        if (pickBhVideos != null) {
            pickBhVideos.launch("video/*");
        }
    }

    @Override
    public void captureBhProductPhoto(boolean mainPhoto) {
        if (bhCapture != null) {
            bhCapture.capturePhoto(mainPhoto);
        }
    }

    @Override
    public void captureBhProductVideo() {
        if (bhCapture != null) {
            bhCapture.captureVideo();
        }
    }

    private final class CardHeightBridge {
        @JavascriptInterface
        public void onHeight(final int heightPx) {
            // JavascriptInterface methods are called on a WebView background thread, so the height
            // is applied through the main-thread handler.
            profileCheckHandler.post(() -> applyCardLiveHeightCss(heightPx));
        }
    }

}

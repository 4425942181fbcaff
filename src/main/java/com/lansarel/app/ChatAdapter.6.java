package com.lansarel.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {

    /**
     * The colour and type passed to setStrike when a message's offer card is struck.
     */
    public static final class StrikeStyle {
        public final int color;
        public final int type;

        public StrikeStyle(int color, int type) {
            this.color = color;
            this.type = type;
        }
    }

    /**
     * Keyed by message id.
     */
    private final Map<String, StrikeStyle> strikeStyles;

    public interface OnBaraholkaOfferListener {
        void onQuickReply(ChatMessage message, String replyText);

        void onComposeReply(ChatMessage message);

        void onOpenSellerProduct(ChatMessage message);

        void onOpenTradeProduct(ChatMessage message);
    }

    private OnBaraholkaOfferListener onBaraholkaOfferListener;

    /**
     * Shows or hides the link preview from meta.linkPreview. Every branch resets what it changes,
     * because holders are reused.
     */
    private void bindLinkPreviewCard(Holder h, ChatMessage item) {
        if (h.linkPreviewWrap == null) {
            return;
        }
        JSONObject meta = item.meta != null ? item.meta.optJSONObject("linkPreview") : null;
        if (meta == null) {
            hideLinkPreview(h);
            return;
        }
        String url = meta.optString("url", "").trim();
        String title = meta.optString("title", "").trim();
        String desc = meta.optString("summary", "").trim();
        String siteName = meta.optString("siteName", "").trim();
        String imageUrl = meta.optString("imageUrl", "").trim();
        // The card is hidden only when all four fields are blank. A preview with just a URL still
        // shows, with the URL as its title and site.
        if (title.isEmpty() && desc.isEmpty() && imageUrl.isEmpty() && url.isEmpty()) {
            hideLinkPreview(h);
            return;
        }
        h.linkPreviewWrap.setVisibility(View.VISIBLE);
        if (h.linkPreviewTitle != null) {
            h.linkPreviewTitle.setText(title.isEmpty() ? url : title);
        }
        if (h.linkPreviewSummary != null) {
            if (!desc.isEmpty()) {
                h.linkPreviewSummary.setVisibility(View.VISIBLE);
                h.linkPreviewSummary.setText(desc);
            } else {
                h.linkPreviewSummary.setVisibility(View.GONE);
                h.linkPreviewSummary.setText("");
            }
        }
        if (h.linkPreviewSite != null) {
            h.linkPreviewSite.setText(!siteName.isEmpty() ? siteName : url);
        }
        Context ctx = h.itemView.getContext();
        boolean lansarelCardLink = isLansarelCardLinkPreview(url, siteName);
        if (h.linkPreviewImage != null) {
            if (!imageUrl.isEmpty()) {
                h.linkPreviewImage.setVisibility(View.VISIBLE);
                // Absolute http(s) URLs are loaded as they are; any other value is resolved by
                // LansarelApi.absoluteUrl.
                String loadUrl = imageUrl.startsWith("http://") || imageUrl.startsWith("https://")
                        ? imageUrl
                        : LansarelApi.absoluteUrl(ctx, imageUrl);
                try {
                    // The holder may be recycled, so any Glide load still pending for this view is
                    // cleared first; otherwise an older image could land in this preview.
                    com.bumptech.glide.Glide.with(ctx).clear(h.linkPreviewImage);
                    float d = ctx.getResources().getDisplayMetrics().density;
                    // 72dp in pixels. At density 2.0 this is 144px.
                    int size = Math.round(72f * d);
                    ViewGroup.LayoutParams lp = h.linkPreviewImage.getLayoutParams();
                    // Both branches set size, bounds, scale type and padding, because the same
                    // ImageView is reused for either kind of preview.
                    if (lansarelCardLink) {
                        if (lp != null) {
                            lp.width = size;
                            lp.height = size;
                            h.linkPreviewImage.setLayoutParams(lp);
                        }
                        h.linkPreviewImage.setAdjustViewBounds(false);
                        h.linkPreviewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        int p = Math.round(10f * d);
                        h.linkPreviewImage.setPadding(p, p, p, Math.round(4f * d));
                        com.bumptech.glide.Glide.with(ctx)
                                .load(loadUrl)
                                .circleCrop()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .dontAnimate()
                                .into(h.linkPreviewImage);
                    } else {
                        if (lp != null) {
                            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            h.linkPreviewImage.setLayoutParams(lp);
                        }
                        h.linkPreviewImage.setAdjustViewBounds(true);
                        h.linkPreviewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        h.linkPreviewImage.setPadding(0, 0, 0, 0);
                        com.bumptech.glide.Glide.with(ctx)
                                .load(loadUrl)
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .dontAnimate()
                                .into(h.linkPreviewImage);
                    }
                } catch (Exception ignored) {
                    // If building the request throws, only the image is hidden and the rest of the
                    // card stays visible.
                    h.linkPreviewImage.setVisibility(View.GONE);
                }
            } else {
                try {
                    com.bumptech.glide.Glide.with(ctx).clear(h.linkPreviewImage);
                } catch (Exception ignored) {
                }
                h.linkPreviewImage.setImageDrawable(null);
                h.linkPreviewImage.setVisibility(View.GONE);
            }
        }
        if (!url.isEmpty()) {
            h.linkPreviewWrap.setOnClickListener(v -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Failures to start the viewer, such as no handler for the URI, are swallowed.
                    v.getContext().startActivity(intent);
                } catch (Exception ignored) {
                }
            });
        } else {
            // Clearing the listener keeps a recycled holder from opening the previous message's
            // link.
            h.linkPreviewWrap.setOnClickListener(null);
        }
    }

    // True when the preview points at an in-app card page; such previews get a round avatar-style image.
    private static boolean isLansarelCardLinkPreview(String url, String siteName) {
        // With site name "Lansarel" (trimmed, any case), any "/card" in the URL matches; otherwise
        // the URL must contain "/card?" or "/card.html?" or end with "/card". For example,
        // ".../card#x" matches only with that site name.
        if (siteName != null && siteName.trim().equalsIgnoreCase("Lansarel")) {
            String u = url != null ? url.toLowerCase(Locale.US) : "";
            if (u.contains("/card")) {
                return true;
            }
        }
        if (url == null || url.isEmpty()) {
            return false;
        }
        String u = url.toLowerCase(Locale.US);
        return u.contains("/card?") || u.contains("/card.html?") || u.endsWith("/card");
    }

    /**
     * Rebuilds the offer card from scratch on every bind. When the message has no offer, the card
     * is hidden and its strike cleared.
     */
    private void bindBhOfferCard(Holder h, ChatMessage item, boolean isOut) {
        if (h.bhOfferHost == null) {
            return;
        }
        JSONObject offer = BaraholkaOfferHelper.offerOf(item);
        // The host is emptied before the null check, so a recycled holder never keeps the views of
        // a previous offer card.
        h.bhOfferHost.removeAllViews();
        if (offer == null) {
            h.bhOfferHost.setVisibility(View.GONE);
            if (h.bhOfferWrap != null) {
                h.bhOfferWrap.setVisibility(View.GONE);
            }
            if (h.bhOfferStrike != null) {
                h.bhOfferStrike.setStrike(0, 0, false);
            }
            return;
        }
        if (h.bhOfferWrap != null) {
            h.bhOfferWrap.setVisibility(View.VISIBLE);
        }
        h.bhOfferHost.setVisibility(View.VISIBLE);
        // The offer card replaces the photo, preview, video and body of this message.
        if (h.photoHost != null) {
            h.photoHost.setVisibility(View.GONE);
        }
        h.preview.setVisibility(View.GONE);
        if (h.videoWrap != null) {
            h.videoWrap.setVisibility(View.GONE);
        }
        if (h.body != null) {
            h.body.setVisibility(View.GONE);
        }
        Context ctx = h.itemView.getContext();
        float d = ctx.getResources().getDisplayMetrics().density;
        String kind = offer.optString("kind");
        boolean trade = "trade".equalsIgnoreCase(kind);
        boolean reply = "reply".equalsIgnoreCase(kind);

        // The card is 78% of the screen width, truncated by Math.round. On a 1080px screen this
        // gives 842px.
        int cardW = Math.round(ctx.getResources().getDisplayMetrics().widthPixels * 0.78f);
        TextView headline = new TextView(ctx);
        // A missing or unknown kind shows the "buy" headline.
        if ("gift".equalsIgnoreCase(kind)) {
            headline.setText(R.string.bh_offer_kind_gift);
        } else if (trade) {
            headline.setText(R.string.bh_offer_kind_trade);
        } else if (reply) {
            headline.setText(R.string.bh_offer_kind_reply);
        } else {
            headline.setText(R.string.bh_offer_kind_buy);
        }
        headline.setTextColor(0xFFE65100);
        headline.setTextSize(14f);
        headline.setTypeface(headline.getTypeface(), android.graphics.Typeface.BOLD);
        headline.setPadding(0, 0, 0, (int) (6f * d));
        LinearLayout.LayoutParams lpHead = new LinearLayout.LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT);
        h.bhOfferHost.addView(headline, lpHead);

        h.bhOfferHost.addView(makeBhOfferLabel(ctx, d, ctx.getString(R.string.bh_offer_my_product)));
        // The photo falls back to the message's media URL, and the quantity defaults to "1".
        h.bhOfferHost.addView(makeBhOfferThumb(ctx, d,
                offer.optString("photoUrl", item.mediaUrl != null ? item.mediaUrl : ""),
                offer.optString("productName", ""),
                offer.optString("productCode", ""),
                offer.optString("takeQty", "1"),
                v -> {
                    // The listener is read when the tap happens. Without a listener, the helper
                    // opens the product directly.
                    OnBaraholkaOfferListener listener = onBaraholkaOfferListener;
                    if (listener != null) {
                        listener.onOpenSellerProduct(item);
                    } else {
                        BaraholkaOfferHelper.openSellerProduct(ctx, item);
                    }
                }));

        JSONArray offerItems = BaraholkaOfferHelper.offerItemsOf(offer);
        if (offerItems.length() > 0) {
            h.bhOfferHost.addView(makeBhOfferLabel(ctx, d, ctx.getString(R.string.bh_offer_for_trade)));
            for (int oi = 0; oi < offerItems.length(); oi++) {
                JSONObject oit = offerItems.optJSONObject(oi);
                // Array entries that are not objects are skipped.
                if (oit == null) {
                    continue;
                }
                h.bhOfferHost.addView(makeBhOfferThumb(
                        ctx,
                        d,
                        oit.optString("photoUrl", ""),
                        oit.optString("productName", ""),
                        oit.optString("productCode", ""),
                        oit.optString("quantity", "1"),
                        v -> BaraholkaOfferHelper.openBuyerItem(ctx, item, oit)));
            }
        }

        // Replies prefer the message text; other offers fall back to it only without a comment.
        String comment = offer.optString("comment", "").trim();
        if (comment.isEmpty()) {
            comment = item.text != null ? item.text.trim() : "";
        }
        if (reply && item.text != null && !item.text.trim().isEmpty()) {
            comment = item.text.trim();
        }
        if (!comment.isEmpty()) {
            TextView commentView = new TextView(ctx);
            commentView.setText(comment);
            commentView.setTextColor(0xFF1A2332);
            commentView.setTextSize(14f);
            commentView.setPadding(0, (int) (8f * d), 0, 0);
            LinearLayout.LayoutParams lpComment =
                    new LinearLayout.LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT);
            h.bhOfferHost.addView(commentView, lpComment);
        }

        LinearLayout presets = new LinearLayout(ctx);
        presets.setOrientation(LinearLayout.VERTICAL);
        presets.setPadding(0, (int) (8f * d), 0, 0);
        addBhPreset(presets, ctx, d, ctx.getString(R.string.bh_offer_open_product), v -> {
            OnBaraholkaOfferListener listener = onBaraholkaOfferListener;
            if (listener != null) {
                listener.onOpenSellerProduct(item);
            } else {
                BaraholkaOfferHelper.openSellerProduct(ctx, item);
            }
        });
        // Quick replies appear only on incoming offers that are not replies, and only if a
        // listener is set when binding.
        if (!isOut && !reply && onBaraholkaOfferListener != null) {
            String[] presetLabels = ctx.getResources().getStringArray(R.array.bh_offer_quick_replies);
            for (String preset : presetLabels) {
                addBhPreset(presets, ctx, d, preset, v -> onBaraholkaOfferListener.onQuickReply(item, preset));
            }
            addBhPreset(presets, ctx, d, ctx.getString(R.string.bh_quick_reply), v -> onBaraholkaOfferListener.onComposeReply(item));
        }
        LinearLayout.LayoutParams lpPresets =
                new LinearLayout.LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT);
        h.bhOfferHost.addView(presets, lpPresets);

        // Strike styles are looked up by message id, so messages without an id are never struck.
        StrikeStyle strike = item.id != null ? strikeStyles.get(item.id) : null;
        if (h.bhOfferStrike != null) {
            if (strike != null) {
                final int strikeColor = strike.color;
                final int strikeKind = strike.type;
                h.bhOfferStrike.setStrike(strikeColor, strikeKind, true);
                if (h.bhOfferWrap != null) {
                    // The strike is applied now and again from a runnable posted to the wrap,
                    // which runs after this bind returns; the posted copy checks bhOfferStrike
                    // again before using it.
                    h.bhOfferWrap.post(() -> {
                        if (h.bhOfferStrike != null) {
                            h.bhOfferStrike.setStrike(strikeColor, strikeKind, true);
                        }
                    });
                }
            } else {
                // An explicit reset is needed because a recycled holder may still carry the strike
                // of another message.
                h.bhOfferStrike.setStrike(0, 0, false);
            }
        }
    }

    private TextView makeBhOfferLabel(Context ctx, float d, String text) {
        TextView view = new TextView(ctx);
        view.setText(text);
        view.setTextColor(0xFFE65100);
        view.setTextSize(13f);
        view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
        view.setPadding(0, (int) (8f * d), 0, (int) (4f * d));
        return view;
    }

    /**
     * Adds one full-width chip with a 4dp top margin below the previous one.
     */
    private void addBhPreset(LinearLayout host, Context ctx, float d, String text, View.OnClickListener l) {
        TextView chip = new TextView(ctx);
        chip.setText(text);
        chip.setTextColor(0xFF0D47A1);
        chip.setTextSize(13f);
        chip.setTypeface(chip.getTypeface(), android.graphics.Typeface.BOLD);
        int px = (int) (10f * d);
        int py = (int) (8f * d);
        chip.setPadding(px, py, px, py);
        chip.setBackgroundColor(0xFFE3F2FD);
        chip.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (4f * d);
        host.addView(chip, lp);
    }

    /**
     * Builds one product row. The row, block, thumbnail, name and code all share one click
     * listener, so a tap anywhere on them opens the product.
     */
    private LinearLayout makeBhOfferThumb(
            Context ctx,
            float d,
            String photoUrl,
            String productName,
            String productCode,
            String quantity,
            View.OnClickListener onOpenProduct) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams rowLp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.bottomMargin = (int) (8f * d);
        row.setLayoutParams(rowLp);
        row.setClickable(true);
        row.setFocusable(true);
        row.setOnClickListener(onOpenProduct);

        LinearLayout block = new LinearLayout(ctx);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setClickable(true);
        block.setFocusable(true);
        block.setOnClickListener(onOpenProduct);

        ImageView thumb = new ImageView(ctx);
        // The 88dp square is truncated by the cast. At density 1.5 this is 132px.
        int size = (int) (88f * d);
        LinearLayout.LayoutParams thumbLp = new LinearLayout.LayoutParams(size, size);
        thumb.setLayoutParams(thumbLp);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackgroundColor(0xFFCFD8DC);
        thumb.setClickable(true);
        thumb.setFocusable(true);
        thumb.setOnClickListener(onOpenProduct);
        // This URL always goes through absoluteUrl. If the load fails, the grey background stays
        // in place.
        String url = photoUrl != null ? photoUrl.trim() : "";
        if (!url.isEmpty()) {
            try {
                String abs = LansarelApi.absoluteUrl(ctx, url);
                com.bumptech.glide.Glide.with(ctx).load(abs).centerCrop().into(thumb);
            } catch (Exception ignored) {
            }
        }
        block.addView(thumb);

        // Blank name, code or quantity fields are left out of the row rather than shown empty.
        if (productName != null && !productName.trim().isEmpty()) {
            TextView name = new TextView(ctx);
            name.setText(productName.trim());
            name.setTextColor(0xFF1A2332);
            name.setTextSize(11f);
            name.setTypeface(name.getTypeface(), android.graphics.Typeface.BOLD);
            name.setMaxLines(2);
            name.setPadding(0, (int) (3f * d), 0, 0);
            name.setOnClickListener(onOpenProduct);
            block.addView(name);
        }
        if (productCode != null && !productCode.trim().isEmpty()) {
            TextView code = new TextView(ctx);
            code.setText(ctx.getString(R.string.bh_product_code, productCode.trim()));
            code.setTextColor(0xFF546E7A);
            code.setTextSize(10f);
            code.setOnClickListener(onOpenProduct);
            block.addView(code);
        }
        row.addView(block);

        if (quantity != null && !quantity.trim().isEmpty()) {
            TextView qty = new TextView(ctx);
            qty.setText(ctx.getString(R.string.bh_offer_qty_times, quantity.trim()));
            qty.setTextColor(0xFFBF360C);
            qty.setTextSize(22f);
            qty.setTypeface(qty.getTypeface(), android.graphics.Typeface.BOLD);
            LinearLayout.LayoutParams qtyLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            qtyLp.setMarginStart((int) (6f * d));
            row.addView(qty, qtyLp);
        }
        return row;
    }

}

package com.lansarel.app;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Сообщения 1:1 и группы. */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {
    public interface OnReactionListener {
        void onOpenReactionPicker(ChatMessage message);
        void onToggleReaction(ChatMessage message, String reaction);
    }

    /** Тап по аватарке автора реакции. */
    public interface OnSenderAvatarClickListener {
        void onSenderAvatarClick(String msisdn);
    }

    private OnReactionListener onReactionListener;
    private OnSenderAvatarClickListener onSenderAvatarClick;
    private final Map<String, String> groupPeerAvatarByPhone;
    private final Context ctx;
    private final String myPhone;

    /**
     * Кликабельные чипы реакций под сообщением. Тап — переключить реакцию автора текущего
     * аккаунта (если уже стоит, то снять). Длинный тап — превью кастомной реакции.
     */
    private void bindReactionsRow(Holder holder, ChatMessage m) {
        if (holder.reactionsWrap == null) return;
        // Holders are reused, so chips and rows from the previous message are removed before
        // rebuilding.
        holder.reactionsWrap.removeAllViews();
        // Messages without an id show no reaction row.
        if (m.id == null || m.id.isEmpty()) {
            holder.reactionsWrap.setVisibility(View.GONE);
            return;
        }
        // This local context is the item view's context and shadows the ctx field.
        final Context ctx = holder.itemView.getContext();
        final float d = ctx.getResources().getDisplayMetrics().density;
        final int padH = Math.round(8f * d);
        final int padV = Math.round(3f * d);
        final int gapX = Math.round(4f * d);
        final int gapY = Math.round(4f * d);
        // The row budget is 82% of the screen width, not the measured parent width. On a 1080 px
        // screen that gives 886 px.
        final int parentContentWidth = Math.round(ctx.getResources().getDisplayMetrics().widthPixels * 0.82f);
        final ArrayList<View> items = new ArrayList<>();
        Map<String, List<String>> reactions = m.reactions;
        if (reactions != null) {
            for (Map.Entry<String, List<String>> e : reactions.entrySet()) {
                String emoji = e.getKey();
                List<String> authors = e.getValue();
                if (emoji == null || emoji.isEmpty() || authors == null || authors.isEmpty()) continue;
                boolean mineSet = m.hasMyReaction(emoji, myPhone);

                LinearLayout chip = new LinearLayout(ctx);
                chip.setOrientation(LinearLayout.HORIZONTAL);
                chip.setGravity(android.view.Gravity.CENTER_VERTICAL);
                chip.setPadding(padH, padV, padH, padV);
                ReactionCustomStickersPrefs.Item custom = ReactionCustomStickersPrefs.findByReactionKey(ctx, emoji);
                boolean hasImage = custom != null && custom.imageJpegBase64 != null && !custom.imageJpegBase64.isEmpty();
                boolean isCyrillicMarker = false;
                for (int i = 0; i < emoji.length(); i++) {
                    char ch = emoji.charAt(i);
                    // Any character in the U+0400..U+04FF block switches the chip to sticker
                    // style: up to 3 lines, bold and smaller text.
                    if (ch >= 'Ѐ' && ch <= 'ӿ') {
                        isCyrillicMarker = true;
                        break;
                    }
                }
                boolean stickerStyle = hasImage || isCyrillicMarker;
                if (hasImage) {
                    Bitmap bm = ReactionCustomStickersPrefs.decodeImage(custom.imageJpegBase64);
                    if (bm != null) {
                        ImageView iv = new ImageView(ctx);
                        int iconSize = Math.round(22f * d);
                        LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(iconSize, iconSize);
                        ivLp.setMarginEnd(Math.round(4f * d));
                        iv.setLayoutParams(ivLp);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        iv.setImageBitmap(bm);
                        chip.addView(iv);
                    }
                }
                // Custom text replaces the key only when the sticker also has an image. A leading
                // "✨ " is two chars, so substring(2) drops the marker and its space.
                String displayText = hasImage && custom != null && custom.text != null && !custom.text.trim().isEmpty() ? custom.text.trim() : (emoji.startsWith("✨ ") ? emoji.substring(2).trim() : emoji);
                TextView tv = new TextView(ctx);
                tv.setText(displayText + " " + authors.size());
                tv.setMaxLines(stickerStyle ? 3 : 1);
                tv.setSingleLine(!stickerStyle);
                // The label cap is the row budget minus 48dp, but never below 96dp. At d = 3 on a
                // 1080 px screen, that is 886 - 144 = 742 px.
                tv.setMaxWidth(Math.max(Math.round(96f * d), parentContentWidth - Math.round(48f * d)));
                tv.setEllipsize(null);
                tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, stickerStyle ? 12f : 13f);
                tv.setTextColor(android.graphics.Color.parseColor(stickerStyle ? "#FFF8FAFC" : "#FFE6EDF3"));
                if (stickerStyle) tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
                chip.addView(tv);

                // Show at most 4 author avatars. Blank phones are skipped and do not count toward
                // the 4; the count text above still uses the full list size.
                int avatarShown = 0;
                for (String authorPhone : authors) {
                    if (authorPhone == null || authorPhone.trim().isEmpty()) continue;
                    if (avatarShown >= 4) break;
                    ImageView avatar = makeReactionAvatarView(ctx, authorPhone.trim(), d);
                    if (avatar == null) continue;
                    chip.addView(avatar);
                    avatarShown++;
                }

                chip.setBackgroundResource(mineSet ? R.drawable.bg_chat_react_chip_mine : R.drawable.bg_chat_react_chip);
                final String toggleEmoji = emoji;
                // Taps are ignored while no reaction listener is set.
                chip.setOnClickListener(v -> {
                    if (onReactionListener != null) onReactionListener.onToggleReaction(m, toggleEmoji);
                });
                final ReactionCustomStickersPrefs.Item previewItem = custom;
                // Returning true consumes the long press so the tap toggle does not also fire.
                chip.setOnLongClickListener(v -> {
                    showReactionPreview(ctx, m, toggleEmoji, previewItem);
                    return true;
                });

                items.add(chip);
            }
        }
        if (items.isEmpty()) {
            holder.reactionsWrap.setVisibility(View.GONE);
            return;
        }
        // Simple "flow wrap": measure items and place them into horizontal rows inside
        // a vertical container. This keeps long group/emoji labels fully visible.
        LinearLayout currentRow = null;
        int currentRowWidth = 0;
        for (View item : items) {
            // Measure with UNSPECIFIED to get each chip's natural width before it has a parent,
            // since the rows are built by hand.
            item.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            int itemWidth = item.getMeasuredWidth();
            // Clamp the measured width so a chip wider than the budget sits alone on its own row
            // instead of pushing every later chip to a new row.
            if (itemWidth > parentContentWidth) itemWidth = parentContentWidth;
            // A new row starts when there is none yet, or when the current row already holds a
            // chip and gap plus chip would pass the budget. With d = 3, a budget of 886 and a gap
            // of 12, a row at 800 px and a 100 px chip gives 912, so the chip wraps. A chip is
            // always placed on an empty row, however wide it is.
            if (currentRow == null || (currentRowWidth > 0 && currentRowWidth + gapX + itemWidth > parentContentWidth)) {
                currentRow = new LinearLayout(ctx);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                currentRow.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only rows after the first get a top gap.
                if (holder.reactionsWrap.getChildCount() > 0) rowLp.topMargin = gapY;
                holder.reactionsWrap.addView(currentRow, rowLp);
                currentRowWidth = 0;
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The gap goes before every chip except the first in a row. The width sum below adds
            // it the same way.
            if (currentRowWidth > 0) lp.setMargins(gapX, 0, 0, 0);
            currentRow.addView(item, lp);
            currentRowWidth += (currentRowWidth > 0 ? gapX : 0) + itemWidth;
        }
        holder.reactionsWrap.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog needs an Activity. When the context does not unwrap to one, the preview is
     * silently skipped.
     */
    private void showReactionPreview(Context ctx, ChatMessage message, String emoji, ReactionCustomStickersPrefs.Item item) {
        Activity act = findHostActivity(ctx);
        if (act == null) return;
        float d = ctx.getResources().getDisplayMetrics().density;
        int pad = Math.round(12f * d);
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable sheet = new GradientDrawable();
        sheet.setColor(0xFF1A2332);
        sheet.setCornerRadius(14f * d);
        root.setBackground(sheet);

        ImageView img = new ImageView(act);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setAdjustViewBounds(true);
        img.setBackgroundColor(0xFF263238);
        android.util.DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        int maxImageWidth = Math.max(Math.round(180f * d),
                Math.round(displayMetrics.widthPixels * 0.86f) - pad * 2);
        int maxImageHeight = Math.max(Math.round(180f * d),
                Math.round(displayMetrics.heightPixels * 0.62f));
        LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(
                maxImageWidth, Math.round(220f * d));
        imgLp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        root.addView(img, imgLp);
        if (item != null && !TextUtils.isEmpty(item.imageJpegBase64)) {
            android.graphics.Bitmap bm = ReactionCustomStickersPrefs.decodeImage(item.imageJpegBase64);
            // If decoding fails, the image view keeps its initial maxImageWidth x 220dp size and
            // shows only its background color.
            if (bm != null && bm.getWidth() > 0 && bm.getHeight() > 0) {
                // One factor scales the bitmap to fit both bounds, keeping its aspect ratio, and
                // it also enlarges small images. A 100x100 bitmap with bounds 900x1200 gives fit
                // 9, so it is drawn at 900x900.
                float fit = Math.min(
                        (float) maxImageWidth / (float) bm.getWidth(),
                        (float) maxImageHeight / (float) bm.getHeight());
                if (fit <= 0f) fit = 1f;
                int drawW = Math.max(1, Math.round(bm.getWidth() * fit));
                int drawH = Math.max(1, Math.round(bm.getHeight() * fit));
                imgLp.width = drawW;
                imgLp.height = drawH;
                img.setLayoutParams(imgLp);
                img.setImageBitmap(bm);
            }
        } else {
            imgLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            imgLp.height = Math.round(160f * d);
            img.setLayoutParams(imgLp);
            img.setImageResource(R.drawable.ic_rate_create_photo);
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        TextView title = new TextView(act);
        // Unlike the chip label, custom text is used here even when the sticker has no image.
        String label = item != null && !TextUtils.isEmpty(item.text) ? item.text.trim() : (emoji.startsWith("✨ ") ? emoji.substring(2).trim() : emoji);
        title.setText(label);
        title.setTextColor(0xFFE6EDF3);
        title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 17f);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        title.setPadding(0, Math.round(10f * d), 0, Math.round(8f * d));
        root.addView(title);

        LinearLayout actions = new LinearLayout(act);
        actions.setOrientation(LinearLayout.VERTICAL);
        root.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog dlg = new AlertDialog.Builder(act).setView(root).create();
        // A transparent window background lets the rounded sheet drawable show as the dialog's
        // shape.
        if (dlg.getWindow() != null) dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        Runnable dismiss = () -> { try { dlg.dismiss(); } catch (Exception ignored) { } };
        addReactionPreviewBtn(act, actions, d, R.drawable.ic_cam_back_photo, R.string.chat_rate_preview_back, dismiss);
        // Edit the sticker in place when the user may edit it. Otherwise fall back to the reaction
        // picker for this message.
        addReactionPreviewBtn(act, actions, d, R.drawable.ic_rate_replace_photo, R.string.chat_rate_preview_replace, () -> {
            dismiss.run();
            if (item != null && item.canEdit(act)) {
                // On completion, rebind every item so chips pick up the changed sticker.
                ChatRateReactionPopup.openEditor(act, item, () -> notifyDataSetChanged());
            } else if (onReactionListener != null) {
                onReactionListener.onOpenReactionPicker(message);
            }
        });
        // The sticker is removed only if it is editable. The current user's own reaction is then
        // dropped whenever it is set, whether or not the sticker was editable.
        addReactionPreviewBtn(act, actions, d, R.drawable.ic_chat_act_delete_photo, R.string.chat_rate_preview_delete, () -> {
            dismiss.run();
            if (item != null && item.canEdit(act)) {
                ChatRateReactionPopup.removeSticker(act, item, () -> notifyDataSetChanged());
            }
            if (onReactionListener != null && message.hasMyReaction(emoji, myPhone)) {
                onReactionListener.onToggleReaction(message, emoji);
            }
        });

        // The window size is set after show(), because the dialog window is laid out at show time.
        // Width is the smaller of 94% of the screen and 420dp.
        try {
            dlg.show();
            if (dlg.getWindow() != null) {
                int dialogWidth = Math.min(
                        Math.round(displayMetrics.widthPixels * 0.94f),
                        Math.round(420f * d));
                dlg.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds one full-width action row. Only rows after the first get a top margin.
     */
    private static void addReactionPreviewBtn(Activity act, LinearLayout actions, float d, int iconRes,
                                              int labelRes, Runnable onTap) {
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int p = Math.round(8f * d);
        row.setPadding(p, p, p, p);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFECEFF1);
        bg.setCornerRadius(10f * d);
        row.setBackground(bg);

        ImageView icon = new ImageView(act);
        int iconSize = Math.round(40f * d);
        icon.setImageResource(iconRes);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView tv = new TextView(act);
        tv.setText(labelRes);
        tv.setTextColor(0xFF1B2838);
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15f);
        tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(0, -2, 1f);
        tvLp.setMarginStart(Math.round(12f * d));
        row.addView(tv, tvLp);
        row.setClickable(true);
        row.setFocusable(true);
        row.setOnClickListener(v -> onTap.run());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        if (actions.getChildCount() > 0) lp.topMargin = Math.round(6f * d);
        actions.addView(row, lp);
    }

    /**
     * Walk the ContextWrapper chain down to an Activity. Returns null for contexts without one,
     * such as the application context.
     */
    private static Activity findHostActivity(Context ctx) {
        Context c = ctx;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /**
     * Avatar taps report the trimmed phone to the sender-avatar listener, if one is set.
     */
    private ImageView makeReactionAvatarView(Context ctx, String authorPhone, float d) {
        int size = Math.round(18f * d);
        ImageView avatar = new ImageView(ctx);
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(size, size);
        avatarLp.setMarginStart(Math.round(4f * d));
        avatar.setLayoutParams(avatarLp);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        loadCircleAvatar(avatar, authorPhone);
        avatar.setOnClickListener(v -> {
            if (onSenderAvatarClick != null) onSenderAvatarClick.onSenderAvatarClick(authorPhone);
        });
        return avatar;
    }

    /**
     * Hides the view and drops its tap handler, tag and pending Glide load, so a reused view keeps
     * no earlier sender.
     */
    private void clearSenderAvatarView(ImageView view) {
        view.setVisibility(View.GONE);
        view.setOnClickListener(null);
        view.setTag(null);
        try {
            Glide.with(ctx).clear(view);
        } catch (Exception ignored) { }
    }

    /**
     * An empty myPhone makes no message mine. The sender is matched both in normalized form and
     * raw, and only raw when normalization returns null.
     */
    private boolean isMyMessage(ChatMessage m) {
        if (m == null) return false;
        String from = m.from == null ? "" : m.from.trim();
        if (myPhone.isEmpty()) return false;
        String fromNorm = LansarelApi.normalizePhone(from);
        if (fromNorm != null) return myPhone.equals(fromNorm) || myPhone.equals(from);
        return myPhone.equals(from);
    }

    /**
     * Unlike isMyMessage, only the normalized form is compared here, so a phone that fails
     * normalization is never self.
     */
    private boolean isSelfPhone(String phone) {
        if (phone == null || phone.trim().isEmpty() || myPhone.isEmpty()) return false;
        String normalized = LansarelApi.normalizePhone(phone.trim());
        return normalized != null && myPhone.equals(normalized);
    }

    /**
     * Sources are tried in order: the remote path, then the local avatar for the own account, then
     * the default icon. An exception from one source falls through to the next. The tag records
     * what was requested: a URL, "local:" plus the URI, or null.
     */
    private void loadCircleAvatar(ImageView view, String authorPhone) {
        // When remote media is skipped, no local avatar is tried either, and the default icon is
        // shown.
        if (UiSettingsPrefs.skipRemoteMedia(ctx)) {
            view.setTag(null);
            try {
                Glide.with(ctx).clear(view);
            } catch (Exception ignored) { }
            view.setImageResource(android.R.drawable.sym_def_app_icon);
            return;
        }
        String avatarPath = avatarPathForPhone(authorPhone);
        if (avatarPath != null && !avatarPath.isEmpty()) {
            try {
                String url = LansarelApi.avatarGlideUrl(ctx, avatarPath);
                view.setTag(url);
                Glide.with(ctx).load(url)
                    .circleCrop()
                    .placeholder(new ColorDrawable(0xFF90A4AE))
                    .error(android.R.drawable.sym_def_app_icon)
                    .into(view);
                return;
            } catch (Exception ignored) { }
        }
        if (isSelfPhone(authorPhone)) {
            Uri localAvatarUri = AvatarPrefs.getUri(ctx);
            if (localAvatarUri != null) {
                try {
                    view.setTag("local:" + localAvatarUri);
                    Glide.with(ctx).load(localAvatarUri)
                        .circleCrop()
                        .placeholder(new ColorDrawable(0xFF90A4AE))
                        .error(android.R.drawable.sym_def_app_icon)
                        .into(view);
                    return;
                } catch (Exception ignored) { }
            }
        }
        view.setTag(null);
        try {
            Glide.with(ctx).clear(view);
        } catch (Exception ignored) { }
        view.setImageResource(android.R.drawable.sym_def_app_icon);
    }

    /**
     * Avatar lookup order: the account's own server avatar, then the group peer map keyed by
     * normalized phone, then the contact list. Returns null when none has a non-blank value.
     */
    private String avatarPathForPhone(String authorPhone) {
        if (authorPhone == null || authorPhone.trim().isEmpty()) return null;
        String phone = authorPhone.trim();
        String normalized = LansarelApi.normalizePhone(phone);
        if (normalized != null && !myPhone.isEmpty() && myPhone.equals(normalized)) {
            String serverAvatar = AvatarPrefs.getServerAvatarUrl(ctx);
            if (serverAvatar != null && !serverAvatar.trim().isEmpty()) {
                return serverAvatar.trim();
            }
        }
        if (normalized != null && groupPeerAvatarByPhone != null) {
            String avt = groupPeerAvatarByPhone.get(normalized);
            if (avt != null && !avt.trim().isEmpty()) return avt.trim();
        }
        ContactItem c = ContactProfileDialog.findContactByPhone(authorPhone);
        if (c != null && c.avatarUrl != null && !c.avatarUrl.trim().isEmpty()) {
            return c.avatarUrl.trim();
        }
        return null;
    }

    /**
     * Clearing boundMessageId first marks the holder as unbound before its players, polls and
     * Glide loads are released.
     */
    @Override
    public void onViewRecycled(Holder h) {
        super.onViewRecycled(h);
        h.boundMessageId = null;
        stopRnLivePoll(h);
        stopRnTwitch(h);
        h.rationStripBindKey = null;
        releaseChatCirclePlayer(h);
        ChatRationBubblePlayer.onHolderRecycled(h);
        releaseAudioExo(h);
        try {
            Context c = h.itemView.getContext();
            Glide.with(c).clear(h.preview);
            Glide.with(c).clear(h.vf0);
            Glide.with(c).clear(h.vf1);
            Glide.with(c).clear(h.vf2);
            if (h.videoCirclePosterUnderlay != null) Glide.with(c).clear(h.videoCirclePosterUnderlay);
        } catch (Exception ignored) { }
    }

    /**
     * Forget the bound media first so a later bind does not treat the holder as still playing it.
     * Then release the player, detach it from the view and reset the poster to the placeholder. A
     * null holder is a no-op.
     */
    private void releaseChatCirclePlayer(Holder h) {
        if (h == null) return;
        h.circleBoundMediaPath = null;
        h.circleBoundClipUri = null;
        if (h.circleExo != null) {
            try {
                h.circleExo.release();
            } catch (Exception ignored) { }
            h.circleExo = null;
        }
        if (h.videoCirclePlayer != null) {
            try {
                h.videoCirclePlayer.setPlayer(null);
            } catch (Exception ignored) { }
        }
        if (h.videoCirclePosterUnderlay != null) {
            try {
                Glide.with(h.itemView.getContext()).clear(h.videoCirclePosterUnderlay);
            } catch (Exception ignored) { }
            h.videoCirclePosterUnderlay.setImageDrawable(
                    ContextCompat.getDrawable(h.itemView.getContext(), R.drawable.ic_chat_video_placeholder));
        }
    }

}

package com.lansarel.app;

import android.annotation.SuppressLint;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Two layouts share the same items: circles, or one row per contact when listMode is on. The list
 * passed to the constructor is kept as is, not copied, so replaceItems changes the caller's list.
 */
public class CirclesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** Couleur des textes d'un contact rendu invisible par l'admin. */
    private static final int NAME_COLOR_HIDDEN = 0xFF9E9E9E;
    private static final int TITLE_COLOR = 0xFF263238;
    private static final int SUBTITLE_COLOR = 0xFF546E7A;
    private static final int LABEL_COLOR = 0xFF37474F;

    private static final int TYPE_CIRCLE = 0;
    private static final int TYPE_LIST = 1;


    public interface OnContactClickListener {
        void onContactClick(ContactItem item, int position);
    }

    public interface OnContactLongClickListener {
        boolean onContactLongClick(ContactItem item, int position);
    }

    private final OnContactClickListener listener;
    @Nullable
    private OnContactLongClickListener longClickListener;
    private final List<ContactItem> items;

    /** false = cercles ; true = liste (une ligne par contact). */
    private boolean listMode;

    private static final TimeInterpolator POP_INTERPOLATOR = new OvershootInterpolator(1.35f);

    public void setOnContactLongClickListener(@Nullable OnContactLongClickListener l) {
        longClickListener = l;
    }

    /**
     * Every row's view type changes with the mode, so a full notifyDataSetChanged is needed. The
     * early return avoids rebinding everything when the mode is unchanged.
     */
    public void setListMode(boolean list) {
        if (listMode == list) {
            return;
        }
        listMode = list;
        notifyDataSetChanged();
    }

    public boolean isListMode() {
        return listMode;
    }

    public CirclesAdapter(List<ContactItem> items, OnContactClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /** Même rendu visible entre deux listes, élément par élément et dans le même ordre. */
    boolean orderedVisualEquals(List<ContactItem> other) {
        if (other == null || items.size() != other.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).sameCircleUi(other.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Remplace le contenu et rafraîchit la liste. */
    public void replaceItems(List<ContactItem> next) {
        items.clear();
        items.addAll(next);
        notifyDataSetChanged();
    }

    /**
     * Returns a snapshot that later calls to replaceItems do not alter.
     */
    List<ContactItem> copyItems() {
        return new ArrayList<>(items);
    }

    @Override
    public int getItemViewType(int position) {
        // All rows have the same type at any time. Toggling the mode therefore stops RecyclerView
        // from reusing held ViewHolders of the other layout.
        return listMode ? TYPE_LIST : TYPE_CIRCLE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_LIST) {
            View v = inflater.inflate(R.layout.item_contact_list_row, parent, false);
            return new ListVH(v);
        } else {
            View v = inflater.inflate(R.layout.item_contact_circle, parent, false);
            return new CircleVH(v);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ContactItem it = items.get(position);
        if (holder instanceof ListVH) {
            bindList((ListVH) holder, it, position);
        } else if (holder instanceof CircleVH) {
            bindCircle((CircleVH) holder, it, position);
        }
    }

    @SuppressLint("SetTextI18n")
    private void bindList(ListVH holder, ContactItem it, int position) {
        Context ctx = holder.itemView.getContext();
        // The gradient runs from 34% lighter at the top to 28% darker at the bottom. For a channel
        // of 100 that gives 153 at the top and 72 at the bottom.
        GradientDrawable circle = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        lighter(it.colorArgb, 0.34f),
                        darker(it.colorArgb, 0.28f)
                });
        circle.setShape(GradientDrawable.OVAL);
        holder.circleColor.setBackground(circle);

        holder.initials.setText(it.initials);
        String phoneLine;
        if (SessionPrefs.isAdmin(ctx) && DisplayPrefs.showFullPhonesInContactList(ctx)) {
            // The full number is shown only to an admin who enabled it. Everyone else sees the
            // masked form.
            phoneLine = it.id;
        } else {
            phoneLine = PhoneMask.maskLastThreeWithDots(it.id);
        }
        // A title counts only when it is non-blank and differs from the id. Otherwise the phone
        // line becomes the title and the subtitle is hidden so it is not shown twice.
        boolean hasDisplayName = it.title != null && !it.title.trim().isEmpty()
                && !it.title.trim().equals(it.id);
        holder.title.setText(hasDisplayName ? it.title.trim() : phoneLine);
        holder.subtitle.setText(phoneLine);
        holder.subtitle.setVisibility(hasDisplayName ? View.VISIBLE : View.GONE);

        bindAvatar(holder.circlePhoto, holder.initials, it);

        // The badge uses the prefs-adjusted count, not the raw unreadCount. Counts above 99 are
        // shown as "99+".
        int badgeCount = LansarelGroupsPrefs.contactVisibleUnread(ctx, it.id, it.unreadCount);
        if (badgeCount > 0) {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText(badgeCount > 99 ? "99+" : String.valueOf(badgeCount));
        } else {
            holder.badge.setVisibility(View.GONE);
        }

        holder.onlineDot.setVisibility(it.online ? View.VISIBLE : View.GONE);
        boolean fav = LansarelFavoritesPrefs.isFavorite(ctx, it.id);
        holder.favoriteStar.setVisibility(fav ? View.VISIBLE : View.GONE);

        paintAdminInvisible(holder.itemView, holder.circlePhoto, holder.circleColor, holder.title,
                holder.subtitle, null, it.adminInvisible);

        // The position is the one captured at bind time.
        holder.itemView.setOnClickListener(v -> listener.onContactClick(it, position));
        if (longClickListener != null) {
            holder.itemView.setOnLongClickListener(v -> longClickListener.onContactLongClick(it, position));
        } else {
            // The listener is cleared when none is set, so a recycled row does not keep an earlier
            // binding's handler.
            holder.itemView.setOnLongClickListener(null);
        }
    }

    @SuppressLint("SetTextI18n")
    private void bindCircle(CircleVH holder, ContactItem it, int position) {
        GradientDrawable circle = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        lighter(it.colorArgb, 0.34f),
                        darker(it.colorArgb, 0.28f)
                });
        circle.setShape(GradientDrawable.OVAL);
        circle.setStroke(dp(holder.itemView, 2), lighter(it.colorArgb, 0.42f));
        holder.circleColor.setBackground(circle);

        holder.initials.setText(it.initials);
        Context ctx = holder.itemView.getContext();
        String phoneLine;
        if (SessionPrefs.isAdmin(ctx) && DisplayPrefs.showFullPhonesInContactList(ctx)) {
            phoneLine = it.id;
        } else {
            phoneLine = PhoneMask.maskLastThreeWithDots(it.id);
        }
        if (it.title != null && !it.title.trim().isEmpty() && !it.title.trim().equals(it.id)) {
            holder.label.setText(it.title.trim() + "\n" + phoneLine);
        } else {
            holder.label.setText(phoneLine);
        }

        bindAvatar(holder.circlePhoto, holder.initials, it);

        int badgeCount = LansarelGroupsPrefs.contactVisibleUnread(ctx, it.id, it.unreadCount);
        boolean highlighted = badgeCount > 0;

        // Unread contacts pop up: scale 1.16 and lifted 6dp. Others sit slightly smaller (0.92)
        // and 1dp lower. Each animation runs from the view's current values, so rebinding in the
        // same state causes no visible jump.
        float targetScale = highlighted ? 1.16f : 0.92f;

        View itemView = holder.itemView;
        float targetTranslation = highlighted ? -dp(itemView, 6) : dp(itemView, 1);
        // As the circle rises, the shadow drops further (6dp instead of 2dp) and darkens (alpha
        // 0.42 instead of 0.12), so it reads as height.
        float targetShadowTranslation = highlighted ? dp(holder.itemView, 6) : dp(holder.itemView, 2);

        float targetShadowAlpha = highlighted ? 0.42f : 0.12f;

        holder.circleColor.animate()
                .scaleX(targetScale)
                .scaleY(targetScale)
                .translationY(targetTranslation)
                .setDuration(220)
                .setInterpolator(POP_INTERPOLATOR)
                .start();

        holder.circlePhoto.animate()
                .scaleX(targetScale)
                .scaleY(targetScale)
                .translationY(targetTranslation)
                .setDuration(220)
                .setInterpolator(POP_INTERPOLATOR)
                .start();

        holder.initials.animate()
                .scaleX(targetScale)
                .scaleY(targetScale)
                .translationY(targetTranslation)
                .setDuration(220)
                .setInterpolator(POP_INTERPOLATOR)
                .start();

        holder.shadow.animate()
                .scaleX(targetScale)
                .scaleY(targetScale)
                .translationY(targetShadowTranslation)
                .alpha(targetShadowAlpha)
                .setDuration(220)
                .setInterpolator(POP_INTERPOLATOR)
                .start();

        if (badgeCount > 0) {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText(badgeCount > 99 ? "99+" : String.valueOf(badgeCount));
        } else {
            holder.badge.setVisibility(View.GONE);
        }

        holder.onlineDot.setVisibility(it.online ? View.VISIBLE : View.GONE);
        boolean fav = LansarelFavoritesPrefs.isFavorite(ctx, it.id);
        holder.favoriteStar.setVisibility(fav ? View.VISIBLE : View.GONE);
        if (fav) {
            // Any running star animation is cancelled before the new one starts, so it moves in
            // step with the circle.
            holder.favoriteStar.animate().cancel();
            holder.favoriteStar.animate()
                    .scaleX(targetScale)
                    .scaleY(targetScale)
                    .translationY(targetTranslation)
                    .setDuration(220)
                    .setInterpolator(POP_INTERPOLATOR)
                    .start();
        }

        // The circle layout has a single label and no title or subtitle.
        paintAdminInvisible(holder.itemView, holder.circlePhoto, holder.circleColor, null, null,
                holder.label, it.adminInvisible);

        holder.itemView.setOnClickListener(v -> listener.onContactClick(it, position));
        if (longClickListener != null) {
            holder.itemView.setOnLongClickListener(v -> longClickListener.onContactLongClick(it, position));
        } else {
            holder.itemView.setOnLongClickListener(null);
        }
    }

    /**
     * Grise l'avatar, atténue la couleur de fond, les textes et la vue entière quand l'admin
     * a rendu ce contact invisible.
     */
    private static final ColorMatrixColorFilter GRAY_FILTER = grayFilter();

    /**
     * Saturation 0 turns the avatar grayscale. The filter is built once and shared by every row.
     */
    private static ColorMatrixColorFilter grayFilter() {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0f);
        return new ColorMatrixColorFilter(cm);
    }

    /**
     * Each non-null view is set in both states, so a recycled row never keeps the dimmed look from
     * another contact. Null views are skipped, which lets both layouts share this method.
     */
    private static void paintAdminInvisible(View itemView, @Nullable ImageView photo,
                                            @Nullable View circleColor, @Nullable TextView title,
                                            @Nullable TextView subtitle, @Nullable TextView label,
                                            boolean invisible) {
        if (photo != null) {
            if (invisible) {
                photo.setColorFilter(GRAY_FILTER);
            } else {
                photo.clearColorFilter();
            }
        }
        if (circleColor != null) {
            circleColor.setAlpha(invisible ? 0.55f : 1f);
        }
        if (title != null) {
            title.setTextColor(invisible ? NAME_COLOR_HIDDEN : TITLE_COLOR);
        }
        if (subtitle != null) {
            subtitle.setTextColor(invisible ? NAME_COLOR_HIDDEN : SUBTITLE_COLOR);
        }
        if (label != null) {
            label.setTextColor(invisible ? NAME_COLOR_HIDDEN : LABEL_COLOR);
        }
        itemView.setAlpha(invisible ? 0.92f : 1f);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Clearing the Glide request keeps a late load from landing in a row now showing another
        // contact. The clear is skipped when the context cannot take Glide calls.
        Context c = holder.itemView.getContext();
        if (LansarelUi.isContextSafeForGlide(c)) {
            if (holder instanceof CircleVH) {
                Glide.with(c).clear(((CircleVH) holder).circlePhoto);
            } else if (holder instanceof ListVH) {
                Glide.with(c).clear(((ListVH) holder).circlePhoto);
            }
        }
        super.onViewRecycled(holder);
    }

    /**
     * Charge l'avatar : via le cache de données média quand l'API publique est préférée,
     * sinon via l'URL serveur ou l'URI locale. Les initiales restent visibles en repli.
     */
    private static void bindAvatar(ImageView photo, TextView initials, ContactItem item) {
        Context c = photo.getContext();
        // Without a usable context, only the initials are shown.
        if (!LansarelUi.isContextSafeForGlide(c)) {
            photo.setVisibility(View.GONE);
            initials.setVisibility(View.VISIBLE);
            return;
        }
        if (UiSettingsPrefs.skipRemoteMedia(c)) {
            try {
                Glide.with(c).clear(photo);
            } catch (Throwable ignored) {
            }
            // The tag is reset so a later bind cannot mistake this view for one already showing a
            // loaded avatar.
            photo.setTag(null);
            photo.setVisibility(View.GONE);
            initials.setVisibility(View.VISIBLE);
            return;
        }
        // A null or blank URL falls back to the initials.
        String url = item.avatarUrl != null ? item.avatarUrl.trim() : "";
        if (url.isEmpty()) {
            Glide.with(c).clear(photo);
            photo.setVisibility(View.GONE);
            initials.setVisibility(View.VISIBLE);
            return;
        }
        // RGB_565 uses 2 bytes per pixel instead of 4. A 384x384 avatar takes 294,912 bytes
        // instead of 589,824.
        RequestOptions opts = new RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
                .dontAnimate()
                .override(384, 384)
                .circleCrop();
        // Local content: and file: URIs never take the data-cache path.
        if (!url.startsWith("content:")
                && !url.startsWith("file:")
                && LansarelApi.shouldPreferPublicApiBase(c)) {
            String mem = LansarelMediaDataCache.getCached(url);
            String tag = "md:" + url;
            if (mem != null) {
                // If this view already shows this cached avatar, it is not reloaded, which avoids
                // a flicker on rebind.
                if (tag.equals(photo.getTag()) && photo.getDrawable() != null
                        && photo.getVisibility() == View.VISIBLE) {
                    initials.setVisibility(View.INVISIBLE);
                    return;
                }
                photo.setTag(tag);
                photo.setVisibility(View.VISIBLE);
                initials.setVisibility(View.INVISIBLE);
                try {
                    Glide.with(c).load(mem)
                            .apply(opts)
                            .signature(new ObjectKey(tag))
                            .into(photo);
                } catch (Throwable e) {
                    photo.setVisibility(View.GONE);
                    initials.setVisibility(View.VISIBLE);
                }
                return;
            }
            photo.setVisibility(View.GONE);
            initials.setVisibility(View.VISIBLE);
            // While waiting, the initials stay visible. The wait tag records which URL this view
            // expects.
            String waitTag = "md-wait:" + url;
            photo.setTag(waitTag);
            final String finalUrl = url;
            LansarelMediaDataCache.prefetch(c, url, 512, dataUri -> {
                if (!LansarelUi.isContextSafeForGlide(c)) {
                    return;
                }
                Object curTag = photo.getTag();
                // The view may have been rebound to another contact before the prefetch ended. The
                // result is applied only if the tag still names this URL.
                if (curTag == null
                        || (!curTag.toString().equals("md-wait:" + finalUrl)
                        && !curTag.toString().equals("md:" + finalUrl))) {
                    return;
                }
                // A null or empty result leaves the initials in place.
                if (dataUri == null || dataUri.isEmpty()) {
                    photo.setVisibility(View.GONE);
                    initials.setVisibility(View.VISIBLE);
                    return;
                }
                String t2 = "md:" + finalUrl;
                photo.setTag(t2);
                photo.setVisibility(View.VISIBLE);
                initials.setVisibility(View.INVISIBLE);
                try {
                    Glide.with(c).load(dataUri)
                            .apply(opts)
                            .signature(new ObjectKey(t2))
                            .into(photo);
                } catch (Throwable ignored) {
                    photo.setVisibility(View.GONE);
                    initials.setVisibility(View.VISIBLE);
                }
            });
            return;
        }
        Object model;
        // Local URIs load as Uri. Other URLs go through avatarGlideUrl, and an empty String result
        // means there is no avatar.
        if (url.startsWith("content:") || url.startsWith("file:")) {
            model = Uri.parse(url);
        } else {
            model = LansarelApi.avatarGlideUrl(c, url);
        }
        if (model instanceof String && ((String) model).isEmpty()) {
            Glide.with(c).clear(photo);
            photo.setVisibility(View.GONE);
            initials.setVisibility(View.VISIBLE);
            return;
        }
        // Same model, a drawable present and the view visible means the image is already shown, so
        // no new request is made.
        if (model.equals(photo.getTag()) && photo.getDrawable() != null && photo.getVisibility() == View.VISIBLE) {
            initials.setVisibility(View.INVISIBLE);
            return;
        }
        photo.setTag(model);
        photo.setVisibility(View.VISIBLE);
        initials.setVisibility(View.INVISIBLE);
        try {
            Glide.with(c).load(model)
                    .apply(opts)
                    .signature(new ObjectKey(url + "|srv512|rgb565"))
                    .into(photo);
        } catch (Throwable e) {
            try {
                Glide.with(c).clear(photo);
            } catch (Throwable ignored) {
            }
            photo.setVisibility(View.GONE);
            initials.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, 6dp is 16.5, which rounds to 17px.
     */
    private static int dp(View v, float value) {
        return Math.round(value * v.getResources().getDisplayMetrics().density);
    }


    /**
     * Moves each channel toward 255 by the ratio and keeps alpha. A channel of 100 at 0.42 gives
     * 100 + round(155 × 0.42) = 165.
     */
    private static int lighter(int color, float ratio) {
        ratio = clamp(ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return Color.argb(
                Color.alpha(color),
                r + Math.round((255 - r) * ratio),
                g + Math.round((255 - g) * ratio),
                b + Math.round((255 - b) * ratio)
        );
    }

    /**
     * Scales each channel toward 0 and keeps alpha. A channel of 200 at 0.28 gives round(200 ×
     * 0.72) = 144.
     */
    private static int darker(int color, float ratio) {
        ratio = clamp(ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return Color.argb(
                Color.alpha(color),
                Math.round(r * (1f - ratio)),
                Math.round(g * (1f - ratio)),
                Math.round(b * (1f - ratio))
        );
    }

    /**
     * Keeps the ratio in 0..1 so the channels of lighter and darker stay within 0..255.
     */
    private static float clamp(float value) {
        if (value < 0f) {
            return 0f;
        }
        if (value > 1f) {
            return 1f;
        }
        return value;
    }

    static final class CircleVH extends RecyclerView.ViewHolder {
        final View shadow;
        final View circleColor;
        final ImageView circlePhoto;
        final TextView initials;
        final TextView badge;
        final TextView label;
        final View onlineDot;
        final ImageView favoriteStar;

        CircleVH(@NonNull View itemView) {
            super(itemView);
            shadow = itemView.findViewById(R.id.circle_shadow);
            circleColor = itemView.findViewById(R.id.circle_color);
            circlePhoto = itemView.findViewById(R.id.circle_photo);
            initials = itemView.findViewById(R.id.initials);
            badge = itemView.findViewById(R.id.badge);
            label = itemView.findViewById(R.id.label);
            onlineDot = itemView.findViewById(R.id.online_dot);
            favoriteStar = itemView.findViewById(R.id.circle_favorite_star);
            // The online dot is a green oval with a 1dp white ring.
            GradientDrawable previewBg = new GradientDrawable();
            previewBg.setShape(GradientDrawable.OVAL);
            previewBg.setColor(0xFF4CAF50);
            previewBg.setStroke(dp(itemView, 1), 0xFFFFFFFF);
            onlineDot.setBackground(previewBg);
        }
    }

    static final class ListVH extends RecyclerView.ViewHolder {
        final View circleColor;
        final ImageView circlePhoto;
        final TextView initials;
        final TextView title;
        final TextView subtitle;
        final TextView badge;
        final View onlineDot;
        final ImageView favoriteStar;

        ListVH(@NonNull View itemView) {
            super(itemView);
            circleColor = itemView.findViewById(R.id.list_circle_color);
            circlePhoto = itemView.findViewById(R.id.list_circle_photo);
            initials = itemView.findViewById(R.id.list_initials);
            title = itemView.findViewById(R.id.list_title);
            subtitle = itemView.findViewById(R.id.list_subtitle);
            badge = itemView.findViewById(R.id.list_badge);
            onlineDot = itemView.findViewById(R.id.list_online_dot);
            favoriteStar = itemView.findViewById(R.id.list_favorite_star);
            GradientDrawable previewBg = new GradientDrawable();
            previewBg.setShape(GradientDrawable.OVAL);
            previewBg.setColor(0xFF4CAF50);
            previewBg.setStroke(dp(itemView, 1), 0xFFFFFFFF);
            onlineDot.setBackground(previewBg);
        }
    }
}

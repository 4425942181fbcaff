/*
 * Backs a RecyclerView for picking several contacts. allItems keeps the full list, visible holds
 * the entries matching the current query, and checkedNorm holds the selection as normalizePhone
 * results of contact ids. setQuery re-filters and redraws every row. Each bind restores the
 * checkbox from checkedNorm and wires taps on the row to toggle it. Because the selection lives in
 * the adapter rather than in row views, it survives filtering and view recycling.
 */
package com.lansarel.app;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Multi-select contact picker rows — avatar, display name primary, masked phone secondary.
 */
final class LansarelContactPickAdapter extends RecyclerView.Adapter<LansarelContactPickAdapter.VH> {
    /**
     * The caller's list as passed, or a new empty list for null. It is only read, never modified.
     */
    private final List<ContactItem> allItems;
    private final List<ContactItem> visible = new ArrayList<>();
    /**
     * Row state is looked up by normalizePhone(id), so initiallyChecked entries match a row only
     * if they equal that normalized form.
     */
    private final Set<String> checkedNorm = new HashSet<>();
    private String query = "";

    LansarelContactPickAdapter(List<ContactItem> items, Set<String> initiallyChecked) {
        allItems = items != null ? items : new ArrayList<>();
        if (initiallyChecked != null) checkedNorm.addAll(initiallyChecked);
        applyFilter();
    }

    void setQuery(String q) {
        String nq = q != null ? q.trim() : "";
        // A trimmed query equal to the current one skips both the filter and the redraw.
        if (nq.equals(query)) return;
        query = nq;
        applyFilter();
        notifyDataSetChanged();
    }

    private void applyFilter() {
        visible.clear();
        // Lowercased once here; matches lowercases each field with the same default locale.
        String q = query.toLowerCase(Locale.getDefault());
        for (ContactItem it : allItems) {
            if (it == null) continue;
            // An empty query shows every non-null item.
            if (!q.isEmpty() && !matches(it, q)) continue;
            visible.add(it);
        }
    }

    private static boolean matches(ContactItem it, String qLower) {
        String title = it.title != null ? it.title.toLowerCase(Locale.getDefault()) : "";
        String id = it.id != null ? it.id.toLowerCase(Locale.getDefault()) : "";
        String sub = it.subtitleLine != null ? it.subtitleLine.toLowerCase(Locale.getDefault()) : "";
        // Substring match on title, id or subtitle; e.g. the query "ann" matches the title
        // "Channel".
        return title.contains(qLower) || id.contains(qLower) || sub.contains(qLower);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_forward_recipient_row, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        ContactItem it = visible.get(position);
        Context ctx = h.itemView.getContext();
        // Style is set on every bind, so recycled rows all look the same.
        h.title.setTextColor(ContextCompat.getColor(ctx, R.color.lansarel_list_text_primary));
        h.title.setTypeface(Typeface.DEFAULT_BOLD);
        h.title.setTextSize(16);
        h.phone.setTextColor(ContextCompat.getColor(ctx, R.color.lansarel_list_text_secondary));
        h.phone.setTextSize(13);
        String norm = LansarelApi.normalizePhone(it.id);
        // The full phone is shown only to an admin with the full-phones display setting on.
        // Everyone else sees the maskTailThree output.
        String maskedPhone =
                SessionPrefs.isAdmin(ctx) && DisplayPrefs.showFullPhonesInContactList(ctx)
                        ? it.id
                        : PhonePrivacy.maskTailThree(it.id);
        // When the title is missing or equals the raw id, the masked phone becomes the title and
        // the second line is hidden, so the number is not shown twice.
        if (TextUtils.isEmpty(it.title) || it.title.trim().equals(it.id)) {
            h.title.setText(maskedPhone);
            h.phone.setVisibility(View.GONE);
        } else {
            h.title.setText(it.title.trim());
            h.phone.setVisibility(View.VISIBLE);
            h.phone.setText(maskedPhone);
        }
        String av = it.avatarUrl != null ? it.avatarUrl.trim() : "";
        if (av.isEmpty()) {
            // Clearing the Glide target keeps a recycled row from showing a previous contact's
            // avatar.
            Glide.with(h.avatar.getContext()).clear(h.avatar);
            h.avatar.setImageDrawable(null);
        } else {
            String absolute = LansarelApi.absoluteUrl(h.avatar.getContext(), av);
            // Requests a server preview capped at 512, decoded at 384×384 in RGB_565 and cropped
            // to a circle. Load errors and null models show the default app icon.
            String previewUrl = LansarelApi.mediaUrlWithServerPreviewMax(absolute, 512);
            try {
                Glide.with(h.avatar.getContext()).load(previewUrl)
                        .apply(
                                new RequestOptions()
                                        .format(DecodeFormat.PREFER_RGB_565)
                                        .override(384, 384)
                                        .dontAnimate()
                                        .circleCrop()
                                        .error(android.R.drawable.sym_def_app_icon)
                                        .fallback(android.R.drawable.sym_def_app_icon))
                        .into(h.avatar);
            } catch (Throwable ignored) {
                h.avatar.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        }

        // The old listener is removed before setChecked, so restoring the state of a recycled row
        // does not fire the previous contact's listener and change its selection.
        h.cb.setOnCheckedChangeListener(null);
        h.cb.setChecked(checkedNorm.contains(norm));
        h.cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Uses the norm captured at this bind, so each row edits only its own contact's entry.
            if (isChecked) checkedNorm.add(norm);
            else checkedNorm.remove(norm);
        });
        View.OnClickListener toggleRow =
                (v) -> {
                    // setChecked fires the checkbox listener, which updates checkedNorm.
                    boolean next = !h.cb.isChecked();
                    h.cb.setChecked(next);
                };
        h.itemView.setOnClickListener(toggleRow);
        h.avatar.setOnClickListener(toggleRow);
        /* Same tap targets as the row. */
        h.title.setOnClickListener(toggleRow);
        h.phone.setOnClickListener(toggleRow);
    }

    @Override
    public int getItemCount() {
        return visible.size();
    }

    /** Normalized phones selected (may include initially checked ones not in the loaded list). */
    List<String> selectedNormalizedPhones() {
        // Returns a copy, so callers cannot alter the selection. Order follows HashSet iteration,
        // not the list.
        return new ArrayList<>(checkedNorm);
    }

    static final class VH extends RecyclerView.ViewHolder {
        final CheckBox cb;
        final ImageView avatar;
        final TextView title;
        final TextView phone;

        VH(View v) {
            super(v);
            cb = v.findViewById(R.id.cb_pick);
            avatar = v.findViewById(R.id.pick_avatar);
            title = v.findViewById(R.id.pick_title);
            phone = v.findViewById(R.id.pick_phone);
        }
    }
}

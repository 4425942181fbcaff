/*
 * Shows contacts as a searchable checkbox list for forwarding and reports which ones the user
 * checked. allItems is never changed; applyFilter copies its non-null entries that match the
 * current query into visible, and the RecyclerView shows only visible. Checked state lives in
 * checkedIds, keyed by row kind and id rather than by position, so checks survive re-filtering and
 * view recycling. The preselect methods fill checkedIds from outside before or during display, and
 * getSelectedContacts reads it back against the full list.
 */
package com.lansarel.app;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Contact picker rows with checkboxes (forward). */
final class ForwardPickAdapter extends RecyclerView.Adapter<ForwardPickAdapter.VH> implements LansarelForwardDialogSearch.Filterable {

    /**
     * The caller's list is stored as given, not copied; a null argument becomes an empty list so
     * later loops need no null check.
     */
    private final List<ContactItem> allItems;
    private final List<ContactItem> visible = new ArrayList<>();
    /**
     * Holds keyOf values, so a phone row and a group row with the same id are tracked separately.
     */
    private final Set<String> checkedIds = new HashSet<>();
    /**
     * Stored trimmed but in original case; lowering happens in applyFilter.
     */
    private String query = "";

    ForwardPickAdapter(List<ContactItem> items) {
        this.allItems = items != null ? items : new ArrayList<>();
        // Fills visible immediately so getItemCount is correct from the first layout.
        applyFilter();
    }

    /**
     * Pre-check phone rows whose id matches one of the given phones,
     * either as written (trimmed) or after normalization.
     */
    void preselectPhones(List<String> phones) {
        if (phones == null || phones.isEmpty()) return;
        Set<String> keys = new HashSet<>();
        for (String raw : phones) {
            if (TextUtils.isEmpty(raw)) continue;
            // The keys set gets the normalized phone when normalizePhone returns one, and always
            // the trimmed raw text, so a row can match on either form.
            String norm = LansarelApi.normalizePhone(raw);
            if (norm != null) keys.add(norm);
            else keys.add(raw.trim());
            keys.add(raw.trim());
        }
        for (ContactItem c : allItems) {
            // Group rows and rows without an id are never preselected by phone.
            if (c == null || c.isGroupTarget || TextUtils.isEmpty(c.id)) continue;
            String idNorm = LansarelApi.normalizePhone(c.id);
            // A row matches if its normalized id or its trimmed id is one of the keys.
            if ((idNorm != null && keys.contains(idNorm)) || keys.contains(c.id.trim())) {
                checkedIds.add(keyOf(c));
            }
        }
        // Rebinds rows so already-visible checkboxes show the new checks.
        notifyDataSetChanged();
    }

    /**
     * Pre-check group rows by group id.
     */
    void preselectGroupIds(List<String> groupIds) {
        if (groupIds == null || groupIds.isEmpty()) return;
        Set<String> set = new HashSet<>();
        for (String id : groupIds) {
            if (!TextUtils.isEmpty(id)) set.add(id.trim());
        }
        for (ContactItem c : allItems) {
            if (c == null || !c.isGroupTarget || TextUtils.isEmpty(c.id)) continue;
            // Ids are compared after trimming on both sides.
            if (set.contains(c.id.trim())) checkedIds.add(keyOf(c));
        }
        notifyDataSetChanged();
    }

    @Override
    public void setQuery(String q) {
        String next = q != null ? q.trim() : "";
        // An unchanged query skips the filter pass and the full rebind.
        if (next.equals(query)) return;
        query = next;
        applyFilter();
        notifyDataSetChanged();
    }

    private void applyFilter() {
        visible.clear();
        // Locale.ROOT keeps case folding independent of the device language.
        String needle = query.toLowerCase(Locale.ROOT);
        for (ContactItem c : allItems) {
            if (c == null) continue;
            // An empty query shows every non-null item.
            if (needle.isEmpty() || matches(c, needle)) {
                visible.add(c);
            }
        }
    }

    private static boolean matches(ContactItem c, String needle) {
        String t = c.title != null ? c.title.toLowerCase(Locale.ROOT) : "";
        String id = c.id != null ? c.id.toLowerCase(Locale.ROOT) : "";
        String sub = c.subtitleLine != null ? c.subtitleLine.toLowerCase(Locale.ROOT) : "";
        // Substring match on title, id or subtitle; for example "ann" matches a title "Joanna".
        return t.contains(needle) || id.contains(needle) || sub.contains(needle);
    }

    private static String keyOf(ContactItem c) {
        if (c == null || c.id == null) return "";
        // For example a group with id "42" gets "g:42" and a phone row with id "42" gets "p:42".
        return (c.isGroupTarget ? "g:" : "p:") + c.id.trim();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_forward_recipient_row, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        ContactItem c = visible.get(position);
        String key = keyOf(c);
        String maskedId = PhonePrivacy.maskTailThree(c.id);
        String phoneLine;
        if (!TextUtils.isEmpty(c.subtitleLine)) {
            phoneLine = c.subtitleLine.trim();
        } else {
            phoneLine = maskedId;
        }
        // The title is shown only when it is non-empty and its trimmed form differs from the id;
        // otherwise the masked id becomes the title and the second line is hidden.
        if (!TextUtils.isEmpty(c.title) && !c.title.trim().equals(c.id)) {
            holder.title.setText(c.title.trim());
            holder.phone.setVisibility(View.VISIBLE);
            holder.phone.setText(phoneLine);
        } else {
            holder.title.setText(maskedId);
            holder.phone.setVisibility(View.GONE);
        }
        String url = c.avatarUrl != null ? c.avatarUrl.trim() : "";
        if (url.isEmpty()) {
            // Clearing cancels any Glide load still pending for this recycled view, so the
            // previous contact's avatar cannot appear here.
            Glide.with(holder.avatar.getContext()).clear(holder.avatar);
            holder.avatar.setImageDrawable(null);
        } else {
            // Asks the server for a preview capped at 512, then decodes at 96x96 in RGB_565 to
            // keep memory per row small.
            String loadUrl = LansarelApi.mediaUrlWithServerPreviewMax(LansarelApi.absoluteUrl(holder.avatar.getContext(), url), 512);
            try {
                Glide.with(holder.avatar.getContext())
                        .load(loadUrl)
                        .apply(new RequestOptions()
                                .format(DecodeFormat.PREFER_RGB_565)
                                .override(96, 96)
                                .dontAnimate()
                                .circleCrop()
                                .error(android.R.drawable.sym_def_app_icon)
                                .fallback(android.R.drawable.sym_def_app_icon))
                        .into(holder.avatar);
            } catch (Throwable t) {
                // If starting the load throws, the row still gets the default icon.
                holder.avatar.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        }
        // The listener is detached first because setChecked on a recycled holder would otherwise
        // fire the old listener and change the previous row's key.
        holder.cb.setOnCheckedChangeListener(null);
        holder.cb.setChecked(checkedIds.contains(key));
        // The lambda captures this binding's key, so toggles always update the contact now shown.
        holder.cb.setOnCheckedChangeListener((b, isChecked) -> {
            if (isChecked) checkedIds.add(key);
            else checkedIds.remove(key);
        });
        // Tapping any part of the row flips the checkbox, which in turn updates checkedIds through
        // the listener above.
        View.OnClickListener toggle = v -> holder.cb.setChecked(!holder.cb.isChecked());
        holder.itemView.setOnClickListener(toggle);
        holder.avatar.setOnClickListener(toggle);
        holder.title.setOnClickListener(toggle);
        holder.phone.setOnClickListener(toggle);
    }

    @Override
    public int getItemCount() {
        return visible.size();
    }

    /**
     * Walks allItems, not visible, so contacts checked but hidden by the current query are still
     * returned, in the original list order.
     */
    List<ContactItem> getSelectedContacts() {
        List<ContactItem> out = new ArrayList<>();
        for (ContactItem c : allItems) {
            if (c == null) continue;
            if (checkedIds.contains(keyOf(c))) out.add(c);
        }
        return out;
    }

    /**
     * Caches the row's views once per inflated layout so binding does no lookups.
     */
    static final class VH extends RecyclerView.ViewHolder {
        final CheckBox cb;
        final ImageView avatar;
        final TextView title;
        final TextView phone;

        VH(@NonNull View itemView) {
            super(itemView);
            cb = itemView.findViewById(R.id.cb_pick);
            avatar = itemView.findViewById(R.id.pick_avatar);
            title = itemView.findViewById(R.id.pick_title);
            phone = itemView.findViewById(R.id.pick_phone);
        }
    }
}

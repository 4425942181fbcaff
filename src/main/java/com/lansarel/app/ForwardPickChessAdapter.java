/*
 * Lets the user pick contacts for a chess forward and mark each one as player or observer. Rows
 * are filtered from allItems into visible by the search query, as in the plain forward picker. The
 * role of each contact is stored in roleById keyed by the raw contact id. Two checkbox listeners
 * keep at most one role per row, and a tap on the row cycles through no role, player and observer.
 * collectSelections turns roleById back into contact–role pairs against the full list.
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Two checkboxes per contact: play vs watch-only. At most one is checked per row. */
final class ForwardPickChessAdapter extends RecyclerView.Adapter<ForwardPickChessAdapter.VH>
        implements LansarelForwardDialogSearch.Filterable {

    /**
     * Stored as passed in; null becomes an empty list.
     */
    private final List<ContactItem> allItems;
    private final List<ContactItem> visible = new ArrayList<>();
    /** contact id → Boolean true = chess player, false = observer. */
    private final Map<String, Boolean> roleById = new HashMap<>();
    private String query = "";

    /**
     * One picked contact and whether it joins as a player or only watches.
     */
    static final class Selection {
        final ContactItem contact;
        final boolean asPlayer;

        Selection(ContactItem c, boolean asPlayer) {
            this.contact = c;
            this.asPlayer = asPlayer;
        }
    }

    ForwardPickChessAdapter(List<ContactItem> items) {
        this.allItems = items != null ? items : new ArrayList<>();
        // Populates visible before the first layout.
        applyFilter();
    }

    @Override
    public void setQuery(String q) {
        String next = q != null ? q.trim() : "";
        // Same query means no refilter and no rebind.
        if (next.equals(query)) return;
        query = next;
        applyFilter();
        notifyDataSetChanged();
    }

    private void applyFilter() {
        visible.clear();
        // Root-locale lowercasing so matching does not depend on the device language.
        String needle = query.toLowerCase(Locale.ROOT);
        for (ContactItem c : allItems) {
            if (c == null) continue;
            if (needle.isEmpty() || matches(c, needle)) {
                visible.add(c);
            }
        }
    }

    private static boolean matches(ContactItem c, String needle) {
        String t = c.title != null ? c.title.toLowerCase(Locale.ROOT) : "";
        String id = c.id != null ? c.id.toLowerCase(Locale.ROOT) : "";
        // Only title and id are searched here; subtitleLine is ignored.
        return t.contains(needle) || id.contains(needle);
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_forward_recipient_chess_row, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        ContactItem c = visible.get(position);
        // The raw, untrimmed id is the roleById key, so a null id maps to "".
        String key = c.id != null ? c.id : "";
        String maskedId = PhonePrivacy.maskTailThree(c.id);
        // With no usable title the masked id is the title and the second line is hidden; otherwise
        // the second line shows the masked id.
        if (TextUtils.isEmpty(c.title) || c.title.trim().equals(c.id)) {
            holder.title.setText(maskedId);
            holder.phone.setVisibility(View.GONE);
        } else {
            holder.title.setText(c.title.trim());
            holder.phone.setVisibility(View.VISIBLE);
            holder.phone.setText(maskedId);
        }
        String url = c.avatarUrl != null ? c.avatarUrl.trim() : "";
        if (url.isEmpty()) {
            Glide.with(holder.avatar.getContext()).clear(holder.avatar);
            holder.avatar.setImageDrawable(null);
        } else {
            // Server preview capped at 512, decoded at 384x384 in RGB_565.
            String loadUrl = LansarelApi.mediaUrlWithServerPreviewMax(LansarelApi.absoluteUrl(holder.avatar.getContext(), url), 512);
            try {
                Glide.with(holder.avatar.getContext())
                        .load(loadUrl)
                        .apply(new RequestOptions()
                                .format(DecodeFormat.PREFER_RGB_565)
                                .override(384, 384)
                                .dontAnimate()
                                .circleCrop()
                                .error(android.R.drawable.sym_def_app_icon)
                                .fallback(android.R.drawable.sym_def_app_icon))
                        .into(holder.avatar);
            } catch (Throwable t) {
                // If the Glide call throws, the default icon is shown instead.
                holder.avatar.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        }
        // null means no role, true player, false observer.
        Boolean roleObj = roleById.get(key);
        // Both listeners are removed before restoring state, or the two setChecked calls would
        // fire the previous binding's listeners and rewrite roleById for the old key.
        holder.cbPlayer.setOnCheckedChangeListener(null);
        holder.cbObserver.setOnCheckedChangeListener(null);
        holder.cbPlayer.setChecked(roleObj != null && roleObj);
        holder.cbObserver.setChecked(roleObj != null && !roleObj);
        // Checking player unchecks observer first; the observer listener then sees player already
        // checked and does not remove the key, and put stores true.
        holder.cbPlayer.setOnCheckedChangeListener((b, on) -> {
            if (on) {
                holder.cbObserver.setChecked(false);
                roleById.put(key, true);
            } else if (!holder.cbObserver.isChecked()) {
                roleById.remove(key);
            }
        });
        holder.cbObserver.setOnCheckedChangeListener((b, on) -> {
            if (on) {
                holder.cbPlayer.setChecked(false);
                roleById.put(key, false);
            } else if (!holder.cbPlayer.isChecked()) {
                roleById.remove(key);
            }
        });
        // Cycles no role to player, player to observer, observer to no role. For example from
        // player: unchecking player removes the key, then checking observer stores false.
        View.OnClickListener row = v -> {
            if (!holder.cbPlayer.isChecked() && !holder.cbObserver.isChecked()) {
                holder.cbPlayer.setChecked(true);
            } else if (holder.cbPlayer.isChecked()) {
                holder.cbPlayer.setChecked(false);
                holder.cbObserver.setChecked(true);
            } else {
                holder.cbObserver.setChecked(false);
            }
        };
        holder.itemView.setOnClickListener(row);
    }

    @Override
    public int getItemCount() {
        return visible.size();
    }

    /**
     * Iterates allItems so roles set on rows hidden by the filter are included; entries with a
     * null id are skipped.
     */
    List<Selection> collectSelections(RecyclerView rv) {
        List<Selection> out = new ArrayList<>();
        for (ContactItem c : allItems) {
            if (c == null || c.id == null) continue;
            Boolean on = roleById.get(c.id);
            if (on == null) continue;
            out.add(new Selection(c, on));
        }
        return out;
    }

    /**
     * Holds the row's views, looked up once per inflated layout.
     */
    static final class VH extends RecyclerView.ViewHolder {
        final CheckBox cbPlayer;
        final CheckBox cbObserver;
        final ImageView avatar;
        final TextView title;
        final TextView phone;

        VH(@NonNull View itemView) {
            super(itemView);
            cbPlayer = itemView.findViewById(R.id.cb_chess_player);
            cbObserver = itemView.findViewById(R.id.cb_chess_observer);
            avatar = itemView.findViewById(R.id.pick_avatar_ch);
            title = itemView.findViewById(R.id.pick_title_ch);
            phone = itemView.findViewById(R.id.pick_phone_ch);
        }
    }
}

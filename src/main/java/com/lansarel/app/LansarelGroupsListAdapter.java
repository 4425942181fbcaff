package com.lansarel.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Group list adapter. It indents rows by nesting depth, highlights search hits and shows unread
 * counts that include subgroups.
 */
final class LansarelGroupsListAdapter extends RecyclerView.Adapter<LansarelGroupsListAdapter.VH> {

    interface Listener {
        void onGroupRowBodyClick(LansarelGroupsPrefs.LocalGroup group);

        void onGroupAvatarClick(LansarelGroupsPrefs.LocalGroup group);

        void onCreateSubgroupClick(LansarelGroupsPrefs.LocalGroup group);

        void onGroupLongPress(LansarelGroupsPrefs.LocalGroup g);
    }

    private final List<LansarelGroupsPrefs.LocalGroup> items;
    private final Listener listener;
    /**
     * Maps group id to nesting depth and is rebuilt whenever items change. A group whose id is not
     * in the map binds as depth 0.
     */
    private Map<String, Integer> depthById = new HashMap<>();
    private Set<String> searchHitIds = new HashSet<>();

    LansarelGroupsListAdapter(List<LansarelGroupsPrefs.LocalGroup> list, Listener l) {
        // A list passed in is kept, not copied, so replace() also clears and refills the caller's
        // list.
        this.items = list == null ? new ArrayList<>() : list;
        this.listener = l;
        rebuildDepthIndex();
    }

    void replace(List<LansarelGroupsPrefs.LocalGroup> list) {
        replace(list, null);
    }

    /**
     * Hit ids are trimmed, and null or blank ones are dropped. A null list leaves the adapter
     * empty.
     */
    void replace(List<LansarelGroupsPrefs.LocalGroup> list, Set<String> hitIds) {
        items.clear();
        if (list != null) items.addAll(list);
        searchHitIds.clear();
        if (hitIds != null) {
            for (String s : hitIds) {
                if (s != null && !s.trim().isEmpty()) searchHitIds.add(s.trim());
            }
        }
        // The depth index must be rebuilt before notifying, because binding reads depthById.
        rebuildDepthIndex();
        notifyDataSetChanged();
    }

    /**
     * Two passes are needed so every parent is already in byId before any depth is walked. Rows
     * with a null or empty id get no entry. With duplicate ids, the later row wins.
     */
    private void rebuildDepthIndex() {
        Map<String, LansarelGroupsPrefs.LocalGroup> byId = new HashMap<>();
        for (LansarelGroupsPrefs.LocalGroup g : items) {
            if (g != null && g.id != null && !g.id.isEmpty()) {
                byId.put(g.id, g);
            }
        }
        Map<String, Integer> d = new HashMap<>();
        for (LansarelGroupsPrefs.LocalGroup g : items) {
            if (g == null || g.id == null || g.id.isEmpty()) continue;
            d.put(g.id, depthFromMap(g.id, byId));
        }
        depthById = d;
    }

    /**
     * Counts parent hops from groupId. A parent missing from the list still counts as one level,
     * and then the walk stops. The visited set ends parent cycles, and the result never exceeds 8.
     * For example, C under B under root A gives 2, and a child of an absent parent gives 1.
     */
    private static int depthFromMap(String groupId, Map<String, LansarelGroupsPrefs.LocalGroup> byId) {
        int depth = 0;
        Set<String> visited = new HashSet<>();
        String currentId = groupId;
        while (currentId != null && !currentId.isEmpty() && visited.add(currentId) && depth < 8) {
            LansarelGroupsPrefs.LocalGroup group = byId.get(currentId);
            if (group == null || group.parentGroupId == null || group.parentGroupId.isEmpty()) break;
            if (!byId.containsKey(group.parentGroupId)) {
                depth++;
                break;
            }
            currentId = group.parentGroupId;
            depth++;
        }
        return depth;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_row, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        LansarelGroupsPrefs.LocalGroup g = items.get(position);
        Context ctx = h.itemView.getContext();
        Integer depthObj = depthById.get(g.id);
        int depth = depthObj == null ? 0 : depthObj;
        // Indent and labels stop at two levels. Depth 2 gives 18 + 2 * 18 = 54 dp of start
        // padding, which is 108 px at density 2.0 (the cast truncates).
        if (depth > 2) depth = 2;
        int padDp = 18 + depth * 18;
        int pad = (int) (padDp * h.itemView.getResources().getDisplayMetrics().density);
        h.itemView.setPadding(pad, h.itemView.getPaddingTop(), h.itemView.getPaddingRight(), h.itemView.getPaddingBottom());
        h.name.setText(g.name);
        boolean hit = g.id != null && searchHitIds.contains(g.id);
        // The hit color is semi-transparent (alpha 0x44). Non-hits are set fully transparent so a
        // recycled row loses an earlier highlight.
        h.itemView.setBackgroundColor(hit ? 0x44FFC107 : 0x00000000);
        StringBuilder meta = new StringBuilder();
        if (depth == 1) {
            meta.append(ctx.getString(R.string.group_meta_subgroup)).append(" · ");
        } else if (depth >= 2) {
            meta.append(ctx.getString(R.string.group_meta_subsubgroup)).append(" · ");
        }
        // memberPhonesNormalized is read with no null check, so it must be non-null for every
        // group.
        meta.append(ctx.getString(R.string.group_members_meta_fmt, g.memberPhonesNormalized.size()));
        if (LansarelGroupQuietPrefs.isQuiet(ctx, g.id)) {
            meta.append(" · ").append(ctx.getString(R.string.group_quiet_on_short));
        }
        if (LansarelGroupBatchClosedPrefs.isClosed(ctx, g.id)) {
            meta.append(" · ").append(ctx.getString(R.string.group_batch_closed_on_short));
        }
        if (g.comment != null && !g.comment.trim().isEmpty()) {
            String c = g.comment.trim();
            // Longer comments are cut to 77 characters plus an ellipsis, giving 78 shown.
            if (c.length() > 80) c = c.substring(0, 77) + "…";
            meta.append("\n").append(c);
        }
        h.meta.setText(meta.toString());
        String av = g.avatarUrl != null ? g.avatarUrl.trim() : "";
        if (!av.isEmpty()) {
            String full = LansarelApi.absoluteUrl(ctx, av);
            // Asks the server for a preview capped at 512. Glide then decodes it at 256x256 in
            // RGB_565 to keep memory down.
            full = LansarelApi.mediaUrlWithServerPreviewMax(full, 512);
            try {
                RequestOptions opts = new RequestOptions()
                        .format(DecodeFormat.PREFER_RGB_565)
                        .override(256, 256)
                        .dontAnimate()
                        .circleCrop()
                        .error(android.R.drawable.sym_def_app_icon)
                        .fallback(android.R.drawable.sym_def_app_icon);
                Glide.with(ctx).load(full).apply(opts).into(h.avatar);
            } catch (Throwable ignored) {
                h.avatar.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        } else {
            // Clearing cancels a pending load left from the recycled holder, so an older avatar
            // cannot land in this row.
            Glide.with(ctx).clear(h.avatar);
            h.avatar.setImageResource(android.R.drawable.sym_def_app_icon);
        }
        // Listeners are set again on every bind so they capture this row's group. A long press on
        // the text, the avatar or the whole row goes to onGroupLongPress, and returning true
        // consumes it.
        h.textArea.setOnClickListener(x -> listener.onGroupRowBodyClick(g));
        h.textArea.setOnLongClickListener(x -> {
            listener.onGroupLongPress(g);
            return true;
        });
        h.avatar.setOnClickListener(x -> listener.onGroupAvatarClick(g));
        h.avatar.setOnLongClickListener(x -> {
            listener.onGroupLongPress(g);
            return true;
        });
        h.itemView.setOnLongClickListener(x -> {
            listener.onGroupLongPress(g);
            return true;
        });
        // findViewById returns null when the row layout lacks this view.
        if (h.createSubgroup != null) {
            // "Alt grup oluştur" düğmesi satırda her zaman gizli tutulur.
            h.createSubgroup.setVisibility(View.GONE);
            h.createSubgroup.setOnClickListener(null);
        }
        if (h.batchDone != null) {
            h.batchDone.setVisibility(LansarelGroupBatchClosedPrefs.isClosed(ctx, g.id) ? View.VISIBLE : View.GONE);
        }
        // Alt gruplar dahil okunmamış ileti sayısı.
        int unread = LansarelGroupsPrefs.nestedUnreadTotal(ctx, g.id);
        if (unread > 0) {
            h.unreadBadge.setVisibility(View.VISIBLE);
            // Counts above 99 are shown as "99+".
            h.unreadBadge.setText(unread > 99 ? "99+" : String.valueOf(unread));
            // Sessiz grupta sayaç daha sade bir arka planla gösterilir.
            boolean grpQuiet = LansarelGroupQuietPrefs.isQuiet(ctx, g.id);
            h.unreadBadge.setBackgroundResource(grpQuiet ? R.drawable.badge_unread_quiet_bg : R.drawable.badge_unread_bg);
        } else {
            h.unreadBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class VH extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final ImageView batchDone;
        final android.widget.TextView unreadBadge;
        final ViewGroup textArea;
        final TextView name;
        final TextView meta;
        final View createSubgroup;

        VH(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.group_row_avatar);
            batchDone = itemView.findViewById(R.id.group_row_batch_done);
            unreadBadge = itemView.findViewById(R.id.group_row_unread_badge);
            textArea = itemView.findViewById(R.id.group_row_text_area);
            name = itemView.findViewById(R.id.group_row_name);
            meta = itemView.findViewById(R.id.group_row_meta);
            createSubgroup = itemView.findViewById(R.id.group_row_create_subgroup);
        }
    }
}

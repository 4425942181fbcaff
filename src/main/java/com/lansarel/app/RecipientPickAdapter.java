/*
 * RecyclerView adapter that shows a fixed list of contacts, each with a circular avatar, a title
 * and a masked id, and reports taps on a row to a listener. The list is held by reference and the
 * adapter never changes it. The caller must notify the adapter after editing that list.
 */
package com.lansarel.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

/** Плоский список получателей с аватаром. */
public final class RecipientPickAdapter extends RecyclerView.Adapter<RecipientPickAdapter.VH> {

    public interface OnPickListener {
        void onPick(ContactItem item);
    }

    private final List<ContactItem> items;
    private final OnPickListener listener;

    /**
     * The context argument is not stored or used.
     */
    public RecipientPickAdapter(Context context, @NonNull List<ContactItem> items, OnPickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pick_recipient, parent, false);
        return new VH(v);
    }

    /**
     * A row shows the trimmed title with the masked id underneath. When the title is blank or
     * equals the raw id, only the masked id is shown, as the title, so the unmasked id is never
     * displayed.
     */
    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        ContactItem c = items.get(position);
        String techMasked = PhonePrivacy.maskTailThree(c.id);
        String title = c.title != null ? c.title.trim() : "";
        if (!title.isEmpty() && !title.equals(c.id)) {
            h.title.setText(title);
            h.subtitle.setVisibility(View.VISIBLE);
            h.subtitle.setText(techMasked);
        } else {
            h.title.setText(techMasked);
            h.subtitle.setVisibility(View.GONE);
        }
        final String raw = c.avatarUrl != null ? c.avatarUrl.trim() : "";
        // Clearing the pending Glide load and the drawable matters because rows are recycled.
        // Without it, a contact with no avatar could show the previous row's image or have it
        // loaded in late.
        if (raw.isEmpty()) {
            Glide.with(h.avatar.getContext()).clear(h.avatar);
            h.avatar.setImageDrawable(null);
        } else {
            // Relative avatar paths are resolved against the API first. A 512 server preview is
            // then requested and decoded at 384 pixels in RGB_565 to limit memory, with the
            // default app icon shown on error.
            final String resolved = LansarelApi.absoluteUrl(h.avatar.getContext(), raw);
            final String media = LansarelApi.mediaUrlWithServerPreviewMax(resolved, 512);
            final RequestOptions opts =
                    new RequestOptions()
                            .format(DecodeFormat.PREFER_RGB_565)
                            .override(384, 384)
                            .dontAnimate()
                            .circleCrop()
                            .error(android.R.drawable.sym_def_app_icon)
                            .fallback(android.R.drawable.sym_def_app_icon);
            try {
                Glide.with(h.avatar.getContext()).load(media).apply(opts).into(h.avatar);
            } catch (Throwable ignored) {
                h.avatar.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        }
        // The lambda captures this row's contact, so a tap reports the item that was bound and not
        // one looked up by position later.
        h.itemView.setOnClickListener(
                v -> {
                    if (listener != null) listener.onPick(c);
                });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the three views found once in item_pick_recipient, so binding avoids repeated lookups.
     */
    static final class VH extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView title;
        final TextView subtitle;

        VH(View v) {
            super(v);
            avatar = v.findViewById(R.id.pick_avatar);
            title = v.findViewById(R.id.pick_title);
            subtitle = v.findViewById(R.id.pick_subtitle);
        }
    }
}

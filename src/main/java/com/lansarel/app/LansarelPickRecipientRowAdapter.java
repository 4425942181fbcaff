/*
 * Recycler adapter for the recipient picker: each row shows a contact's name with the number
 * beneath it, or the number alone, plus a circular avatar loaded with Glide. A tap hands the row's
 * ContactItem to the listener. The full number appears only when the session is an admin and the
 * full-number display option is on; otherwise the number is masked.
 */
package com.lansarel.app;

import android.content.Context;
import android.text.TextUtils;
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
import java.util.List;

final class LansarelPickRecipientRowAdapter extends RecyclerView.Adapter<LansarelPickRecipientRowAdapter.VH> {

    interface Listener {
        void onClick(ContactItem c);
    }

    private final List<ContactItem> items;
    private final Listener listener;

    LansarelPickRecipientRowAdapter(List<ContactItem> items, Listener listener) {
        // The given list is kept, not copied, so replace clears and refills the caller's own list.
        this.items = items == null ? new ArrayList<>() : items;
        this.listener = listener;
    }

    void replace(List<ContactItem> next) {
        items.clear();
        if (next != null) items.addAll(next);
        // The whole list is rebound after each replace.
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pick_recipient, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        ContactItem it = items.get(position);
        Context ctx = h.itemView.getContext();
        String num = (SessionPrefs.isAdmin(ctx)
                && DisplayPrefs.showFullPhonesInContactList(ctx))
                ? it.id : PhonePrivacy.maskTailThree(it.id);
        // The name is shown only when it is non-empty and its trimmed form differs from the raw
        // id; a title of " 555 " with id "555" shows just the number, and the subtitle is hidden.
        if (!TextUtils.isEmpty(it.title) && !it.title.trim().equals(it.id)) {
            h.title.setText(it.title.trim());
            h.subtitle.setVisibility(View.VISIBLE);
            h.subtitle.setText(num);
        } else {
            h.title.setText(num);
            h.subtitle.setVisibility(View.GONE);
        }
        String av = it.avatarUrl != null ? it.avatarUrl.trim() : "";
        // Clearing the Glide request stops a recycled row from showing the previous contact's
        // avatar.
        if (av.isEmpty()) {
            Glide.with(h.avatar.getContext()).clear(h.avatar);
            h.avatar.setImageDrawable(null);
        } else {
            // A relative path is made absolute, the server is asked for a preview of at most 512
            // px, and Glide decodes it at 384 x 384 in RGB_565 and crops it to a circle.
            String full = LansarelApi.absoluteUrl(h.avatar.getContext(), av);
            full = LansarelApi.mediaUrlWithServerPreviewMax(full, 512);
            try {
                RequestOptions opts = new RequestOptions()
                        .format(DecodeFormat.PREFER_RGB_565)
                        .override(384, 384)
                        .dontAnimate()
                        .circleCrop()
                        .error(android.R.drawable.sym_def_app_icon)
                        .fallback(android.R.drawable.sym_def_app_icon);
                Glide.with(h.avatar.getContext()).load(full).apply(opts).into(h.avatar);
            } catch (Throwable ignored) {
                // Any throwable while starting the load falls back to the default app icon.
                h.avatar.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        }
        // The listener is called without a null check.
        h.itemView.setOnClickListener(x -> listener.onClick(it));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class VH extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView title;
        final TextView subtitle;

        VH(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.pick_avatar);
            title = itemView.findViewById(R.id.pick_title);
            subtitle = itemView.findViewById(R.id.pick_subtitle);
        }
    }
}

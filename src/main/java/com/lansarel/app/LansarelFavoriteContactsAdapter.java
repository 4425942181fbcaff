/*
 * Shows the favorite contacts in a RecyclerView list, one row per ContactItem, with a name or
 * phone line, an optional second phone line, a round avatar and a remove control. Each row sends
 * its taps, long presses and remove clicks to the Listener given at construction. The phone shown
 * is masked unless the session is admin and the display setting allows full numbers. replace swaps
 * the whole data set and redraws every row.
 */
package com.lansarel.app;

import android.content.Context;
import android.text.TextUtils;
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

import java.util.ArrayList;
import java.util.List;

final class LansarelFavoriteContactsAdapter extends RecyclerView.Adapter<LansarelFavoriteContactsAdapter.VH> {
    interface Listener {
        void onOpen(ContactItem c);

        void onLongPress(ContactItem c);

        void onRemove(ContactItem c);
    }

    /**
     * When a non-null initial list is passed it is kept as is, not copied, so replace clears and
     * refills that same list the caller handed in.
     */
    private final List<ContactItem> items;
    private final Listener listener;

    LansarelFavoriteContactsAdapter(List<ContactItem> initial, Listener listener) {
        this.items = initial == null ? new ArrayList<>() : initial;
        this.listener = listener;
    }

    void replace(List<ContactItem> next) {
        items.clear();
        if (next != null) items.addAll(next);
        // The whole set is replaced, so the adapter is told that everything changed and redraws
        // every row.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorite_row, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        ContactItem c = items.get(position);
        String phoneRaw = c.id;
        Context context = h.itemView.getContext();
        String phone;
        // Both conditions must hold for the full number; a non-admin, or an admin with the display
        // setting off, sees the masked form.
        if (SessionPrefs.isAdmin(context) && DisplayPrefs.showFullPhonesInContactList(context)) {
            phone = phoneRaw;
        } else {
            phone = PhonePrivacy.maskTailThree(phoneRaw);
        }
        // Show the phone line only when the title is a real name distinct from the phone.
        if (!TextUtils.isEmpty(c.title) && !c.title.trim().equals(c.id)) {
            // For example, title " Ann " with id "555" shows "Ann" with the phone line below it,
            // while title "555" matches the id after trimming and so shows only the phone as the
            // title.
            h.title.setText(c.title.trim());
            h.phone.setVisibility(View.VISIBLE);
            h.phone.setText(phone);
        } else {
            h.title.setText(phone);
            h.phone.setVisibility(View.GONE);
        }

        String avRaw = c.avatarUrl != null ? c.avatarUrl.trim() : "";
        if (avRaw.isEmpty()) {
            // A recycled holder may still have a load pending for an earlier contact, so the
            // request is cleared and the image emptied to keep that old avatar from appearing
            // here.
            Glide.with(h.avatar.getContext()).clear(h.avatar);
            h.avatar.setImageDrawable(null);
        } else {
            String abs = LansarelApi.absoluteUrl(h.avatar.getContext(), avRaw);
            // The server is asked for a preview of at most 512, then Glide decodes it to 384x384
            // in RGB_565, which uses less memory per avatar than full-colour decoding.
            String previewUrl = LansarelApi.mediaUrlWithServerPreviewMax(abs, 512);
            try {
                Glide.with(h.avatar.getContext())
                        .load(previewUrl)
                        .apply(new RequestOptions()
                                .format(DecodeFormat.PREFER_RGB_565)
                                .override(384, 384)
                                .dontAnimate()
                                .circleCrop()
                                .error(android.R.drawable.sym_def_app_icon)
                                .fallback(android.R.drawable.sym_def_app_icon))
                        .into(h.avatar);
            } catch (Throwable t) {
                // If building or starting the Glide request throws, the row falls back to the same
                // default icon used for load errors.
                h.avatar.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        }

        // Listeners are set again on every bind because holders are reused, and each lambda must
        // capture the contact now at this position.
        h.itemView.setOnClickListener(v -> listener.onOpen(c));
        // Returning true consumes the long press, so no click fires after it.
        h.itemView.setOnLongClickListener(v -> {
            listener.onLongPress(c);
            return true;
        });
        h.avatar.setOnLongClickListener(v -> {
            listener.onLongPress(c);
            return true;
        });
        h.title.setOnLongClickListener(v -> {
            listener.onLongPress(c);
            return true;
        });
        h.remove.setOnClickListener(v -> listener.onRemove(c));
        // The remove control responds only to a click; any long-click listener is cleared.
        h.remove.setOnLongClickListener(null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the four child views once per inflated row, so binding does not repeat the
     * findViewById calls.
     */
    static final class VH extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView title;
        final TextView phone;
        final TextView remove;

        VH(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.fav_avatar);
            title = itemView.findViewById(R.id.fav_title);
            phone = itemView.findViewById(R.id.fav_phone);
            remove = itemView.findViewById(R.id.fav_remove);
        }
    }
}

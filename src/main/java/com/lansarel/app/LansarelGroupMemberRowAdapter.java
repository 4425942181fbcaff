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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Участники группы: имя, телефон, метка основателя и «вы», флажок учёта посещаемости и кнопка
 * удаления участника.
 */
final class LansarelGroupMemberRowAdapter extends RecyclerView.Adapter<LansarelGroupMemberRowAdapter.VH> {

    interface Listener {
        void onMemberClick(ContactItem item);

        void onAttendanceTrackToggle(ContactItem item, boolean checked);

        void onMemberRemoveClick(ContactItem item);
    }

    private final Listener listener;
    private final List<ContactItem> items = new ArrayList<>();
    private final Set<String> trackers = new HashSet<>();
    private String founder = "";
    private String self = "";
    private boolean showRemove;
    private boolean removeEnabled;
    private boolean attendance;
    private boolean trackEditable;

    LansarelGroupMemberRowAdapter(Listener listener) {
        this.listener = listener;
    }

    void replace(List<ContactItem> rows) {
        items.clear();
        if (rows != null) items.addAll(rows);
        notifyDataSetChanged();
    }

    void setFounderAndSelf(String founderPhone, String selfPhone) {
        founder = founderPhone != null ? founderPhone : "";
        self = selfPhone != null ? selfPhone : "";
        notifyDataSetChanged();
    }

    /** The remove button shows with show and works only when enabled. */
    void setRemoveButtons(boolean show, boolean enabled) {
        showRemove = show;
        removeEnabled = enabled;
        notifyDataSetChanged();
    }

    /** In an attendance group each row gets a tracker check box; editable only when canEdit. */
    void setAttendanceTrackUi(boolean attendanceGroup, boolean canEdit, List<String> trackerPhones) {
        attendance = attendanceGroup;
        trackEditable = canEdit;
        trackers.clear();
        if (trackerPhones != null) {
            for (String t : trackerPhones) {
                String n = LansarelApi.normalizePhone(t);
                if (n != null) trackers.add(n);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_member_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        ContactItem c = items.get(position);
        String phone = LansarelApi.normalizePhone(c.id);
        String title = !TextUtils.isEmpty(c.title) && !c.title.equals(c.id) ? c.title : PhonePrivacy.maskTailThree(c.id);
        StringBuilder line = new StringBuilder(PhonePrivacy.maskTailThree(c.id));
        if (phone != null && phone.equals(founder)) {
            line.append(" · ").append(h.itemView.getContext().getString(R.string.group_member_founder));
        }
        if (phone != null && phone.equals(self)) {
            line.append(" · ").append(h.itemView.getContext().getString(R.string.group_member_you));
        }
        h.title.setText(title);
        h.phone.setText(line);
        String url = LansarelApi.avatarGlideUrl(h.itemView.getContext(), c.avatarUrl);
        if (url.isEmpty()) {
            Glide.with(h.avatar).clear(h.avatar);
            h.avatar.setImageResource(android.R.drawable.sym_def_app_icon);
        } else {
            Glide.with(h.avatar).load(url).circleCrop().error(android.R.drawable.sym_def_app_icon).into(h.avatar);
        }
        h.itemView.setOnClickListener(v -> listener.onMemberClick(c));

        h.track.setOnCheckedChangeListener(null);
        h.track.setVisibility(attendance ? View.VISIBLE : View.GONE);
        h.track.setChecked(phone != null && trackers.contains(phone));
        h.track.setEnabled(trackEditable);
        h.track.setOnCheckedChangeListener((b, checked) -> {
            if (phone != null) {
                if (checked) trackers.add(phone);
                else trackers.remove(phone);
            }
            listener.onAttendanceTrackToggle(c, checked);
        });

        h.remove.setVisibility(showRemove ? View.VISIBLE : View.GONE);
        h.remove.setEnabled(removeEnabled);
        h.remove.setAlpha(removeEnabled ? 1f : 0.45f);
        h.remove.setOnClickListener(v -> listener.onMemberRemoveClick(c));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class VH extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView title;
        final TextView phone;
        final CheckBox track;
        final View remove;

        VH(@NonNull View v) {
            super(v);
            avatar = v.findViewById(R.id.member_avatar);
            title = v.findViewById(R.id.member_title);
            phone = v.findViewById(R.id.member_phone);
            track = v.findViewById(R.id.member_track);
            remove = v.findViewById(R.id.member_remove);
        }
    }
}

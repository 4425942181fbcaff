package com.lansarel.app;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GroupChatActivity extends AppCompatActivity {

    private String groupId = "";
    private String token = "";
    private String myPhone = "";

    private RecyclerView rv;
    private ChatAdapter adapter;
    private EditText input;

    private volatile boolean destroyed;

    private String pendingEditMessageId;
    private boolean pendingEditIsMediaCaption;

    private ChatMessage pendingSaveMessage;
    private String pendingSaveCustomUrl;

    /**
     * A single worker runs background tasks one at a time, in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Rebuilt from scratch on every contact load and filled on the io thread.
     */
    private final Map<String, ContactItem> contactByPhoneNorm = new HashMap<>();

    private View buildSubgroupChip(
            LayoutInflater inflater,
            LansarelGroupsPrefs.LocalGroup subgroup,
            int chipAvatarPx,
            boolean expanded,
            boolean chipExpandedTwoLines
    ) {
        // The view is inflated without a parent, so the caller must attach it to a container.
        View row = inflater.inflate(R.layout.item_group_chat_subgroup_chip, null, false);
        ImageView av = row.findViewById(R.id.subgroup_chip_avatar);
        ImageView doneSeal = row.findViewById(R.id.subgroup_chip_batch_done);
        TextView nm = row.findViewById(R.id.subgroup_chip_name);
        TextView unreadBadge = row.findViewById(R.id.subgroup_chip_unread_badge);
        applySubgroupChipAvatarSize(row, av, chipAvatarPx);
        String display = subgroup.name != null && !subgroup.name.trim().isEmpty()
                ? subgroup.name.trim()
                : subgroup.id;
        nm.setText(display);
        applySubgroupChipNameStyle(nm, expanded, chipExpandedTwoLines);

        // If the find box can't be read, the query stays empty and no chip is highlighted.
        String find = "";
        try {
            EditText f = findViewById(R.id.chat_find_input);
            if (f != null && f.getText() != null) {
                find = f.getText().toString().trim();
            }
        } catch (Exception ignored) {}
        // Highlight chips whose name matches the current find query.
        row.setBackgroundColor(
                (!TextUtils.isEmpty(find) && display.toLowerCase(java.util.Locale.ROOT).contains(find.toLowerCase(java.util.Locale.ROOT)))
                        ? 0x66FFC107
                        : 0x00000000
        );
        int subgroupUnread = subgroupUnreadCount(subgroup);
        if (unreadBadge != null) {
            if (subgroupUnread > 0) {
                unreadBadge.setVisibility(View.VISIBLE);
                // The badge caps at "99+", so 150 unread shows as "99+".
                unreadBadge.setText(subgroupUnread > 99 ? "99+" : String.valueOf(subgroupUnread));
                unreadBadge.setBackgroundResource(
                        LansarelGroupQuietPrefs.isQuiet(this, subgroup.id)
                                ? R.drawable.badge_unread_quiet_bg
                                : R.drawable.badge_unread_bg
                );
            } else {
                unreadBadge.setVisibility(View.GONE);
            }
        }
        row.setContentDescription(subgroupUnread > 0 ? display + ", " + subgroupUnread : display);
        row.setClickable(true);
        row.setFocusable(true);
        if (doneSeal != null) {
            boolean closed = LansarelGroupBatchClosedPrefs.isClosed(this, subgroup.id);
            doneSeal.setVisibility(closed ? View.VISIBLE : View.GONE);
            float d = getResources().getDisplayMetrics().density;
            // The seal is 36% of the avatar size but never smaller than 14dp. For example, a 48px
            // avatar at density 2 gives 17px against 28px, so the seal is 28px.
            int sealPx = Math.max(Math.round(chipAvatarPx * 0.36f), Math.round(14f * d));
            ViewGroup.LayoutParams slp = doneSeal.getLayoutParams();
            if (slp != null) {
                slp.width = sealPx;
                slp.height = sealPx;
                doneSeal.setLayoutParams(slp);
            }
        }
        String avatar = subgroup.avatarUrl != null ? subgroup.avatarUrl.trim() : "";
        if (!avatar.isEmpty()) {
            // The server is asked for a preview of at most 512px, and Glide then scales it down to
            // the chip size.
            String chipUrl = LansarelApi.mediaUrlWithServerPreviewMax(LansarelApi.absoluteUrl(this, avatar), 512);
            try {
                Glide.with(this)
                        .load(chipUrl)
                        .apply(
                                new RequestOptions()
                                        .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                                        .override(chipAvatarPx, chipAvatarPx)
                                        .dontAnimate()
                                        .circleCrop()
                                        .error(android.R.drawable.sym_def_app_icon)
                                        .fallback(android.R.drawable.sym_def_app_icon)
                        )
                        .into(av);
            } catch (Throwable t) {
                av.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        } else {
            try {
                // Clearing cancels any earlier Glide load on this view, so a late result can't
                // replace the default icon.
                Glide.with(this).clear(av);
            } catch (Throwable ignored) {}
            av.setImageResource(android.R.drawable.sym_def_app_icon);
        }

        View.OnClickListener openChat = v -> {
            // A subgroup without an id can't be opened. Tapping it does nothing.
            if (subgroup == null || TextUtils.isEmpty(subgroup.id)) {
                return;
            }
            // Each tap starts a new instance of this activity for the subgroup.
            Intent i = new Intent(this, GroupChatActivity.class);
            i.putExtra("lansarel_gc_group_id", subgroup.id);
            i.putExtra("lansarel_gc_group_name", subgroup.name != null && !subgroup.name.trim().isEmpty()
                    ? subgroup.name.trim()
                    : subgroup.id);
            startActivity(i);
        };
        View.OnLongClickListener openSubgroupActions = v -> {
            LansarelGroupActionsMenu.show(this, subgroup, () -> {
                refreshSubgroupsStrip();
                // The actions may have removed the group shown here. If it is no longer stored
                // locally, this screen closes.
                if (LansarelGroupsPrefs.findById(GroupChatActivity.this, groupId) == null) {
                    finish();
                }
            });
            return true;
        };
        // Setting the listeners on the row and on its children makes a tap or long press anywhere
        // on the chip act the same way.
        row.setOnClickListener(openChat);
        row.setOnLongClickListener(openSubgroupActions);
        av.setOnClickListener(openChat);
        av.setOnLongClickListener(openSubgroupActions);
        nm.setOnClickListener(openChat);
        nm.setOnLongClickListener(openSubgroupActions);
        return row;
    }

    /** Avatar size = {@code targetPx}; its parent frame is {@code targetPx} plus 4dp on each side length. */
    private void applySubgroupChipAvatarSize(View chipRoot, ImageView av, int targetPx) {
        if (chipRoot == null || av == null || targetPx < 1) {
            return;
        }
        float d = getResources().getDisplayMetrics().density;
        int pad = Math.round(4f * d);
        // The 4dp is added once to the side length, not per side. With targetPx 96 at density 2.5,
        // pad is 10 and the frame is 106px.
        int box = targetPx + pad;
        View frame = (View) av.getParent();
        if (frame != null) {
            ViewGroup.LayoutParams flp = frame.getLayoutParams();
            if (flp != null) {
                flp.width = box;
                flp.height = box;
                frame.setLayoutParams(flp);
            }
        }
        ViewGroup.LayoutParams alp = av.getLayoutParams();
        if (alp != null) {
            alp.width = targetPx;
            alp.height = targetPx;
            av.setLayoutParams(alp);
        }
    }

    private void applySubgroupChipNameStyle(TextView nm, boolean expanded, boolean chipExpandedTwoLines) {
        nm.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        nm.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        nm.setTextDirection(View.TEXT_DIRECTION_LTR);
        nm.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // This replaces the name's existing layout params, so it fills the chip's width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        nm.setLayoutParams(lp);
        nm.setMaxWidth(Integer.MAX_VALUE);
        if (expanded) {
            // Expanded chips allow 4 lines when chipExpandedTwoLines is set and 3 otherwise.
            // Collapsed chips use a single line. Overflow always ends in an ellipsis.
            nm.setMaxLines(chipExpandedTwoLines ? 4 : 3);
            nm.setSingleLine(false);
            nm.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            nm.setMaxLines(1);
            nm.setSingleLine(true);
            nm.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    private String formatGroupApiError(Throwable t) {
        if (t == null) {
            return getString(R.string.group_chat_err_network);
        }
        String raw = (t.getMessage() == null ? "" : t.getMessage()).trim();
        String lower = raw.toLowerCase(Locale.ROOT);
        // A timeout is checked before any error code, so it shows the slow-network text whatever
        // its message says.
        if (LansarelApi.isTimeoutError(t)) {
            return getString(R.string.err_slow_network);
        }
        // These codes match exactly and are case-sensitive. "bad_members" shares the not-in-group
        // text.
        switch (raw) {
            case "not_in_group":
                return getString(R.string.group_chat_err_not_in_group);
            case "bad_members":
                return getString(R.string.group_chat_err_not_in_group);
            case "invalid_token":
                return getString(R.string.group_chat_err_session);
            case "bad_group_id":
                return getString(R.string.group_chat_err_bad_group);
        }
        // Any other "http_" code that isn't 401, 403 or 404 falls back to the network text.
        if (raw.startsWith("http_")) {
            if (lower.startsWith("http_401")) {
                return getString(R.string.group_chat_err_session);
            }
            if (lower.startsWith("http_403")) {
                return getString(R.string.group_chat_err_not_in_group);
            }
            if (lower.startsWith("http_404")) {
                return getString(R.string.group_chat_err_bad_group);
            }
            return getString(R.string.group_chat_err_network);
        }
        // An unknown message is shown to the user as is, with "?" when it is empty.
        return getString(R.string.group_chat_err_generic, raw.isEmpty() ? "?" : raw);
    }

    /**
     * Shows the locally stored group at once if there is one, then reconciles the group on a
     * background thread and loads contact avatars and names for the group's peers.
     */
    private void syncGroupThenLoad() {
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // With a stored group, the screen fills in at once and messages load only here. Without
        // one, they load after the worker has fetched the group. Either way, loadInitialMessages
        // runs once.
        final boolean hadLocalGroup = LansarelGroupsPrefs.findById(this, groupId) != null;
        if (hadLocalGroup) {
            applyToolbarTitleFromLocalGroup();
            refreshSubgroupsStrip();
            loadInitialMessages();
        }
        io.execute(() -> {
            mergeSyncGroupQuietOnWorker();
            boolean ok = hydrateLocalGroupOnWorker(!hadLocalGroup);
            // If the group can't be fetched, the screen shows an error and closes. Contacts are
            // never loaded in that case.
            if (!ok) {
                runOnUiThread(() -> {
                    // The check runs on the UI thread because the activity may have been destroyed
                    // while the worker ran.
                    if (!destroyed && !isFinishing()) {
                        Toast.makeText(this, R.string.group_chat_err_not_in_group, Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
                return;
            }
            mergeSyncGroupQuietOnWorker();
            // The maps are filled on the worker and handed to the adapter only on the UI thread.
            final Map<String, String> peerAv = new HashMap<>();
            final Map<String, String> peerNames = new HashMap<>();
            loadContactPeerMapsQuiet(peerAv, peerNames);
            runOnUiThread(() -> {
                if (!destroyed && !isFinishing()) {
                    adapter.setGroupPeerAvatarByPhone(peerAv);
                    adapter.setGroupPeerDisplayNameByPhone(peerNames);
                    applyToolbarTitleFromLocalGroup();
                    refreshSubgroupsStrip();
                    if (!hadLocalGroup) {
                        loadInitialMessages();
                    }
                }
            });
        });
    }

    /** Fills normalized phone to avatar URL and to display name from the contacts list; errors are ignored. */
    private void loadContactPeerMapsQuiet(Map<String, String> avatars, Map<String, String> names) {
        // This makes a network call, so it must run on the io thread. If it throws partway, the
        // maps keep the entries added so far.
        contactByPhoneNorm.clear();
        try {
            LansarelApi.ContactsFetchResult result = LansarelApi.fetchContacts(this, token);
            // A null list is treated as empty, and the navigation snapshot is still replaced.
            List<ContactItem> contacts = result.contacts != null ? result.contacts : new ArrayList<>();
            ContactsNavOrder.setSnapshot(contacts);
            for (ContactItem c : contacts) {
                if (c == null || TextUtils.isEmpty(c.id)) {
                    continue;
                }
                String norm = LansarelApi.normalizePhone(c.id.trim());
                // Contacts whose id doesn't normalize to a phone are skipped and get no entries.
                if (norm == null) {
                    continue;
                }
                contactByPhoneNorm.put(norm, c);
                // Blank avatars and titles are left out, so the maps only hold usable values.
                if (c.avatarUrl != null && !c.avatarUrl.trim().isEmpty()) {
                    avatars.put(norm, c.avatarUrl.trim());
                }
                if (c.title != null) {
                    String title = c.title.trim();
                    if (!title.isEmpty()) {
                        names.put(norm, title);
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /** Shows the member's e-card mini dialog. */
    private void showGroupMemberProfile(String phone) {
        EcardMiniDialog.show(this, phone);
    }

    /** @return normalized phone to avatar URL (may be empty). */
    private Map<String, String> loadContactAvatarMapQuiet() {
        Map<String, String> avatars = new HashMap<>();
        Map<String, String> names = new HashMap<>();
        loadContactPeerMapsQuiet(avatars, names);
        return avatars;
    }

    private boolean isMessageFromMe(ChatMessage m) {
        if (m == null || TextUtils.isEmpty(myPhone)) return false;
        String from = m.from != null ? m.from.trim() : "";
        if (from.isEmpty()) return false;
        String a = LansarelApi.normalizePhone(from);
        String b = LansarelApi.normalizePhone(myPhone);
        // Both numbers must normalize. If either doesn't, the raw trimmed sender is compared
        // exactly with myPhone.
        if (!TextUtils.isEmpty(a) && !TextUtils.isEmpty(b)) {
            return a.equals(b);
        }
        return myPhone.equals(from);
    }

    private void groupPlainTextMenu(ChatMessage m) {
        showCombinedGroupMessageMenu(m);
    }

    private void startEditMessageTextInInput(ChatMessage m) {
        if (m == null || input == null || TextUtils.isEmpty(m.id)) {
            return;
        }
        // The reply is cleared first so that a pending reply and an edit are never active
        // together.
        clearPendingReply();
        pendingEditMessageId = m.id;
        pendingEditIsMediaCaption = isMediaCaptionEditable(m);
        updateReplyEditBar();
        String t;
        // For this audio type, editing changes the transcript rather than the message text.
        if (isMediaCaptionEditable(m) && ChatAdapter.isRationAudio(m)) {
            t = ChatAdapter.rationTranscriptFromMessage(m);
        } else {
            t = m.text != null ? m.text : "";
        }
        input.setText(t);
        input.setSelection(t.length());
        prepareComposerForEdit(m.id);
    }

    private void prepareComposerForEdit(@NonNull String messageId) {
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );
        if (input != null) {
            input.requestFocus();
        }
        showChatSoftKeyboard();
        scrollEditedMessageAboveKeyboard(messageId);
        // Re-scroll after the keyboard has had time to resize the window.
        Runnable keep = () -> {
            // This stops if the edit was cancelled or has moved to another message before the
            // delay ran out.
            if (isFinishing() || TextUtils.isEmpty(pendingEditMessageId) || !messageId.equals(pendingEditMessageId)) {
                return;
            }
            scrollEditedMessageAboveKeyboard(messageId);
            if (input != null) {
                try {
                    int end = input.getSelectionEnd();
                    if (end < 0) {
                        end = input.length();
                    }
                    input.bringPointIntoView(end);
                } catch (Exception ignored) {}
            }
        };
        if (input != null) {
            // It runs twice because the keyboard may still be resizing the window at the first
            // run.
            input.postDelayed(keep, 180);
            input.postDelayed(keep, 420);
        }
    }

    private void scrollEditedMessageAboveKeyboard(@NonNull String messageId) {
        if (rv == null || adapter == null) {
            return;
        }
        int pos = indexOfGroupMessageInAdapter(messageId);
        if (pos < 0) {
            return;
        }
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) {
            return;
        }
        // The message lands 96dp below the top of the list. Other layout managers are left as they
        // are.
        int offset = Math.round(96f * getResources().getDisplayMetrics().density);
        ((LinearLayoutManager) lm).scrollToPositionWithOffset(pos, offset);
    }

    private void showChatSoftKeyboard() {
        if (input == null) {
            return;
        }
        // This is posted so the input has focus before the keyboard is requested.
        input.post(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void hideChatSoftKeyboard() {
        // If nothing has focus, the window token is taken from the input.
        View target = getCurrentFocus();
        if (target == null) {
            target = input;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && target != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
        if (input != null) {
            input.clearFocus();
        }
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );
    }

    private boolean isMediaCaptionEditable(ChatMessage m) {
        if (m == null || m.deleted || !isMessageFromMe(m)) {
            return false;
        }
        // A null type counts as "", so such a message can't have its caption edited unless it is
        // this audio type.
        String type = m.type != null ? m.type.trim().toLowerCase(Locale.US) : "";
        return "image".equals(type)
                || "video".equals(type)
                || "file".equals(type)
                || ChatAdapter.isRationAudio(m);
    }

    private void showGroupFileActionsMenu(@NonNull ChatMessage m) {
        ChatFileActionsHelper.showMenu(
                this,
                io,
                m,
                () -> startForwardFlow(m),
                (msg, url) -> ChatSaveNames.prompt(this, url, chosen -> {
                    pendingSaveMessage = msg;
                    // The custom URL from an earlier save is cleared so it doesn't carry over to
                    // this one.
                    pendingSaveCustomUrl = null;
                    openSaveWhere(chosen);
                }),
                (m.id != null && !m.id.isEmpty()) ? () -> openGroupReactionPicker(m) : null
        );
    }

    private void groupLongPressMessageMenu(ChatMessage m) {
        showCombinedGroupMessageMenu(m);
    }

    private boolean canEditOwnGroupMessage(@Nullable ChatMessage m) {
        if (m == null || TextUtils.isEmpty(m.id) || !isMessageFromMe(m)) {
            return false;
        }
        // Attendance messages can't be edited, even by their sender.
        if (isAttendanceMessage(m)) {
            return false;
        }
        if (isMediaCaptionEditable(m)) {
            return true;
        }
        // Unlike the caption check, a null type counts as "text" here. Text messages also need
        // non-blank text to be editable.
        String type = m.type != null ? m.type.trim().toLowerCase(Locale.US) : "text";
        return "text".equals(type) && m.text != null && !m.text.trim().isEmpty();
    }

    private void showCombinedGroupMessageMenu(ChatMessage m) {
        showCombinedGroupMessageMenu(m, null);
    }
}

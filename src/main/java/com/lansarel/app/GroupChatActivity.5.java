package com.lansarel.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class GroupChatActivity extends AppCompatActivity {

    private String groupId = "";
    private String token = "";

    private ChatAdapter adapter;
    private EditText input;

    /**
     * Single background thread, so saves, deletes, forwards and link analysis run one at a time in
     * the order they were queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Reactions get their own thread so they don't wait behind slow file or forward work on io,
     * and repeated reactions still reach the server in tap order.
     */
    private final ExecutorService reactIo = Executors.newSingleThreadExecutor();
    /**
     * Strike styles are keyed by message id and kept only in this activity; the server never sees
     * them.
     */
    private final Map<String, ChatAdapter.StrikeStyle> localStrikeStyles = new HashMap<>();
    private String pendingEditMessageId;

    private ActivityResultLauncher<Intent> saveExplorerLauncher;
    private ActivityResultLauncher<String> createDocumentSave;
    /**
     * Save state carried from the name prompt to the chosen destination. It is read and cleared
     * exactly once by whichever handler finishes the flow.
     */
    private ChatMessage pendingSaveMessage;
    /**
     * When non-empty, this wins over pendingSaveMessage in both the save and share paths.
     */
    private String pendingSaveCustomUrl;

    private void showCombinedGroupMessageMenu(ChatMessage msg, String text) {
        ChatMessageActionsMenu.show(
                this,
                msg,
                new ChatMessageActionsMenu.Host() {
                    @Override
                    public boolean isMine(ChatMessage m) {
                        return isMessageFromMe(m);
                    }

                    @Override
                    public boolean canDeleteOwn(ChatMessage m) {
                        return canDeleteOwnGroupMessage(m);
                    }

                    @Override
                    public boolean canAdminDelete(ChatMessage m) {
                        return canAdminDeleteAttendance(m);
                    }

                    @Override
                    public boolean canEditOwn(ChatMessage m) {
                        return canEditOwnGroupMessage(m);
                    }

                    @Override
                    public boolean canForward(ChatMessage m) {
                        // A message can be forwarded if it has any content: text, media, a forward
                        // caption, or one of the three special meta objects.
                        boolean hasTxt = m.text != null && !m.text.trim().isEmpty();
                        boolean hasMedia = m.mediaUrl != null && !m.mediaUrl.trim().isEmpty();
                        String fwdCaption = ChatAdapter.forwardCaption(m);
                        boolean hasFwdCap = fwdCaption != null && !fwdCaption.trim().isEmpty();
                        boolean hasSpecial =
                                m.meta != null
                                        && (m.meta.optJSONObject("bhShare") != null
                                        || m.meta.optJSONObject("vcInvite") != null
                                        || m.meta.optJSONObject("bhOffer") != null);
                        return hasTxt || hasMedia || hasFwdCap || hasSpecial;
                    }

                    @Override
                    public boolean hasStrike(ChatMessage m) {
                        return m.id != null && localStrikeStyles.containsKey(m.id);
                    }

                    @Override
                    public void onReply(ChatMessage m) {
                        setPendingReplyFromMessage(m);
                    }

                    @Override
                    public boolean canComposeEmail() {
                        return ChatEmailComposeHelper.canUse(GroupChatActivity.this);
                    }

                    @Override
                    public void onEmailReply(ChatMessage m) {
                        ChatEmailComposeHelper.open(GroupChatActivity.this, m, true, groupId, null);
                    }

                    @Override
                    public void onEmailWrite(ChatMessage m) {
                        ChatEmailComposeHelper.open(GroupChatActivity.this, m, false, groupId, null);
                    }

                    @Override
                    public void onOpenEmailAddon() {
                        ChatEmailComposeHelper.openAddon(GroupChatActivity.this);
                    }

                    @Override
                    public void onCopy(String msgText) {
                        copyToClipboard(msgText);
                    }

                    @Override
                    public void onForward(ChatMessage m) {
                        // Only media goes through the recipient flow that carries the message.
                        // Everything else, including caption-only and special-meta messages, is
                        // forwarded as its plain text, and forwardTextPrivate ignores empty text.
                        boolean hasMedia = m.mediaUrl != null && !m.mediaUrl.trim().isEmpty();
                        if (hasMedia) {
                            startForwardFlow(m);
                        } else {
                            forwardTextPrivate(m.text != null ? m.text : "");
                        }
                    }

                    @Override
                    public void onShareExternal(ChatMessage m, String msgText) {
                        LansarelExternalShare.shareChatMessage(GroupChatActivity.this, io, m, msgText);
                    }

                    @Override
                    public void onSpeak(String msgText) {
                        speakChatText(msgText);
                    }

                    @Override
                    public void onReaction(ChatMessage m) {
                        openGroupReactionPicker(m);
                    }

                    @Override
                    public void onStrike(ChatMessage m) {
                        openStrikeColorPicker(m);
                    }

                    @Override
                    public void onClearStrike(ChatMessage m) {
                        clearStrikeForMessage(m);
                    }

                    @Override
                    public void onProperties(ChatMessage m) {
                        ChatFileActionsHelper.showProperties(GroupChatActivity.this, m);
                    }

                    @Override
                    public void onEdit(ChatMessage m) {
                        startEditMessageTextInInput(m);
                    }

                    @Override
                    public void onDelete(ChatMessage m) {
                        confirmDeleteOwnGroupMessage(m);
                    }

                    @Override
                    public void onOpenMedia(ChatMessage m) {
                        // Audio is checked first so voice and ration-audio messages play in the
                        // mini HUD even if they would also count as a gallery item.
                        if (ChatAdapter.isAudioMessage(m) || ChatAdapter.isRationAudio(m)) {
                            playGroupVoiceInMiniHud(m);
                            return;
                        }
                        if (ChatAdapter.isVisualMediaGalleryItem(m)) {
                            openGroupMedia(m);
                            return;
                        }
                        ChatFileActionsHelper.openFileMessage(GroupChatActivity.this, io, m);
                    }

                    @Override
                    public void onOpenUrl(String url) {
                        try {
                            // Failures such as ActivityNotFoundException when no app handles the
                            // link surface only as a toast.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                            Toast.makeText(GroupChatActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onViewUrl(String url) {
                        new AlertDialog.Builder(GroupChatActivity.this)
                                .setTitle(R.string.chat_link_view)
                                .setMessage(url)
                                .setPositiveButton(
                                        R.string.chat_link_open,
                                        (d, w) -> {
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                            } catch (Exception e) {
                                                Toast.makeText(GroupChatActivity.this, e.getMessage(), Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        })
                                .setNeutralButton(
                                        R.string.chat_link_copy,
                                        (d, w) -> {
                                            try {
                                                ClipboardManager cm =
                                                        (ClipboardManager)
                                                                getSystemService(Context.CLIPBOARD_SERVICE);
                                                // With no clipboard service, nothing is copied and
                                                // no toast is shown. Any other copy failure is also
                                                // silent.
                                                if (cm != null) {
                                                    cm.setPrimaryClip(
                                                            ClipData.newPlainText("url", url));
                                                    Toast.makeText(
                                                                    GroupChatActivity.this,
                                                                    R.string.chat_link_copied,
                                                                    Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        })
                                .setNegativeButton(R.string.lansarel_cancel, null)
                                .show();
                    }

                    @Override
                    public void onSaveMedia(ChatMessage m) {
                        promptSaveGroupMedia(m);
                    }

                    @Override
                    public void onAnalyzeUrl(ChatMessage m, String url) {
                        analyzeGroupUrl(url, m);
                    }

                    @Override
                    public void onForwardUrl(String url) {
                        forwardTextPrivate(url);
                    }

                    @Override
                    public void onRemind(ChatMessage m) {
                        LansarelGroupsPrefs.LocalGroup lg = LansarelGroupsPrefs.findById(GroupChatActivity.this, groupId);
                        String cover =
                                lg != null && !TextUtils.isEmpty(lg.avatarUrl) ? lg.avatarUrl.trim() : "";
                        LansarelRemindUi.fromChat(GroupChatActivity.this, m, null, groupId, cover);
                    }

                    @Override
                    public void onChangeDeferredTime(ChatMessage m) {
                        DeferredChatHelper.changeSendTime(
                                GroupChatActivity.this,
                                m,
                                GroupChatActivity.this::refreshDeferredBubbles);
                    }
                },
                text);
    }

    private void scheduleDeferredSendFromComposer() {
        // Scheduling is blocked while an edit is in progress, so edit text is never turned into a
        // new deferred message.
        if (!TextUtils.isEmpty(pendingEditMessageId)) {
            return;
        }
        String t = input.getText() != null ? input.getText().toString().trim() : "";
        DeferredChatHelper.scheduleFromComposer(
                this,
                t,
                null,
                groupId,
                () -> {
                    input.setText("");
                    cancelReplyAndEditBar();
                    refreshDeferredBubbles();
                });
    }

    private void refreshDeferredBubbles() {
        if (adapter == null) {
            return;
        }
        // Deferred rows are stripped before mergePending re-adds the current pending set. Without
        // this, each refresh would duplicate them, and cancelled ones would linger.
        ArrayList<ChatMessage> base = new ArrayList<>();
        for (ChatMessage m : adapter.getItems()) {
            if (m != null && !DeferredChatHelper.isDeferred(m)) {
                base.add(m);
            }
        }
        adapter.setItems(DeferredChatHelper.mergePending(this, null, groupId, base));
    }

    private void openSaveWhere(final String chosenName) {
        ChatSaveDestinations.show(
                this,
                chosenName,
                new ChatSaveDestinations.Host() {
                    @Override
                    public void onSaveToUri(Uri uri) {
                        applyPendingSaveToUri(uri);
                    }

                    @Override
                    public void onShareViaApps(String suggestedName) {
                        sharePendingSave(suggestedName);
                    }

                    @Override
                    public void launchExplorer(Intent saveIntent) {
                        // If the explorer launcher throws, it falls back to the system
                        // create-document picker with the same name. Only if both fail is the
                        // pending save dropped.
                        try {
                            saveExplorerLauncher.launch(saveIntent);
                        } catch (Exception e) {
                            try {
                                createDocumentSave.launch(chosenName);
                            } catch (Exception e2) {
                                pendingSaveMessage = null;
                                pendingSaveCustomUrl = null;
                                String msg =
                                        e2.getMessage() != null ? e2.getMessage() : e.getMessage();
                                Toast.makeText(GroupChatActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onCancelled() {
                        pendingSaveMessage = null;
                        pendingSaveCustomUrl = null;
                    }
                });
    }

    private void applyPendingSaveToUri(Uri target) {
        // Take the pending values and clear them before any early return, so a later callback
        // can't reuse a finished or cancelled save.
        ChatMessage msg = pendingSaveMessage;
        String customUrl = pendingSaveCustomUrl;
        pendingSaveMessage = null;
        pendingSaveCustomUrl = null;
        if (target == null) {
            return;
        }
        // A custom URL takes priority; the message's own media is saved only when no custom URL is
        // set.
        if (customUrl != null && !customUrl.trim().isEmpty()) {
            ChatFileActionsHelper.saveUrlToUserUri(this, io, customUrl.trim(), target, null);
            return;
        }
        if (msg != null && !TextUtils.isEmpty(msg.mediaUrl)) {
            ChatFileActionsHelper.saveMessageToUserUri(this, io, msg, target);
        }
    }

    private void sharePendingSave(String suggestedFileName) {
        ChatMessage msg = pendingSaveMessage;
        String customUrl = pendingSaveCustomUrl;
        pendingSaveMessage = null;
        pendingSaveCustomUrl = null;
        // Same read-then-clear order as applyPendingSaveToUri; a second share callback finds
        // nothing to do.
        if (customUrl != null && !customUrl.trim().isEmpty()) {
            ChatFileActionsHelper.downloadThenShare(
                    this, io, customUrl.trim(), null, suggestedFileName);
            return;
        }
        if (msg != null && !TextUtils.isEmpty(msg.mediaUrl)) {
            String rel = ChatFileActionsHelper.stripMediaQuery(msg.mediaUrl);
            String primary = LansarelApi.absoluteUrl(this, rel);
            String alt = LansarelApi.alternateMediaBase(this);
            String secondary = "";
            // The secondary URL is the alternate media base joined to the query-stripped relative
            // path with exactly one slash, e.g. base "B" and rel "m/a.jpg" give "B/m/a.jpg", and
            // rel "/m/a.jpg" gives the same. It stays empty when either part is empty.
            if (alt != null && !alt.isEmpty() && !rel.isEmpty()) {
                secondary =
                        alt + (rel.startsWith("/") ? rel : "/" + rel);
            }
            ChatFileActionsHelper.downloadThenShare(
                    this, io, primary, secondary, suggestedFileName);
        }
    }

    private void promptSaveGroupMedia(ChatMessage m) {
        String defaultName = ChatFileActionsHelper.suggestedSaveName(m);
        ChatSaveNames.prompt(
                this,
                defaultName,
                chosen -> {
                    // Pending state is set only after a name is chosen, so cancelling the name
                    // prompt leaves nothing behind. The custom URL is cleared so the message's
                    // media is what gets saved.
                    pendingSaveMessage = m;
                    pendingSaveCustomUrl = null;
                    openSaveWhere(chosen);
                });
    }

    private void analyzeGroupUrl(String url, ChatMessage m) {
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        io.execute(
                () -> {
                    try {
                        JSONObject j = LansarelApi.analyzeLink(this, token, url);
                        String title = j.optString("title", "");
                        String summary = j.optString("summary", "");
                        String site = j.optString("siteName", "");
                        // Falls back to the tapped URL when the server gives none.
                        String resolved = j.optString("url", url);
                        StringBuilder sb = new StringBuilder();
                        if (!site.isEmpty()) {
                            sb.append(site).append('\n');
                        }
                        if (!title.isEmpty()) {
                            sb.append(title).append('\n');
                        }
                        if (!summary.isEmpty()) {
                            sb.append(summary).append('\n');
                        }
                        // Lines come out as site, title, summary, then URL, with empty fields
                        // skipped. For example, site "News", title "T", no summary and URL "u"
                        // give "News\nT\nu". The URL is always appended, so the fail text appears
                        // only when that is empty too.
                        sb.append(resolved);
                        String body = sb.toString().trim();
                        runOnUiThread(
                                () ->
                                        new AlertDialog.Builder(GroupChatActivity.this)
                                                .setTitle(R.string.chat_link_analyze)
                                                .setMessage(
                                                        body.isEmpty()
                                                                ? getString(R.string.chat_link_analyze_fail)
                                                                : body)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show());
                    } catch (Exception e) {
                        runOnUiThread(
                                () ->
                                        Toast.makeText(
                                                        GroupChatActivity.this,
                                                        e.getMessage() != null
                                                                ? e.getMessage()
                                                                : getString(R.string.chat_link_analyze_fail),
                                                        Toast.LENGTH_LONG)
                                                .show());
                    }
                });
    }

    private boolean isAttendanceMessage(ChatMessage m) {
        return AttendanceStampHelper.isAttendanceChatMessage(m);
    }

    private boolean canDeleteOwnGroupMessage(ChatMessage m) {
        // Deleted messages, rows without an id, and call records can never be deleted by their
        // sender. A null type counts as "text".
        if (m == null || m.deleted || TextUtils.isEmpty(m.id)) {
            return false;
        }
        String t = m.type != null ? m.type : "text";
        if ("call_audio".equals(t) || "call_video".equals(t)) {
            return false;
        }
        // Attendance stamps are never sender-deletable; only canAdminDeleteAttendance can allow
        // them.
        if (isAttendanceMessage(m)) {
            return false;
        }
        return true;
    }

    private boolean canAdminDeleteAttendance(ChatMessage m) {
        if (m == null || m.deleted || TextUtils.isEmpty(m.id)) {
            return false;
        }
        String t = m.type != null ? m.type : "text";
        if ("call_audio".equals(t) || "call_video".equals(t)) {
            return false;
        }
        // Admins may delete attendance stamps only, regardless of who posted them; call records
        // stay excluded.
        return SessionPrefs.isAdmin(this) && isAttendanceMessage(m);
    }

    private void confirmDeleteOwnGroupMessage(ChatMessage m) {
        if (m == null || TextUtils.isEmpty(m.id)) {
            return;
        }
        boolean adminOk = canAdminDeleteAttendance(m);
        // Allowed when the user owns a deletable message, or is an admin removing an attendance
        // stamp. Only the attendance refusal explains itself; every other refusal is silent.
        if (!(isMessageFromMe(m) && canDeleteOwnGroupMessage(m)) && !adminOk) {
            if (isAttendanceMessage(m) && !SessionPrefs.isAdmin(this)) {
                Toast.makeText(this, R.string.attendance_admin_delete_only, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.chat_msg_delete_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(
                        R.string.chat_msg_delete,
                        (d, w) -> deleteOwnGroupMessage(m))
                .show();
    }

    private void deleteOwnGroupMessage(ChatMessage m) {
        if (m == null || TextUtils.isEmpty(m.id)) {
            return;
        }
        // A message not yet sent is cancelled locally with no network call, and it needs no token.
        if (DeferredChatHelper.isDeferred(m)) {
            if (DeferredChatHelper.cancelPending(this, m)) {
                refreshDeferredBubbles();
            } else {
                Toast.makeText(this, R.string.chat_msg_delete_fail, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(groupId)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        final String mid = m.id;
        io.execute(
                () -> {
                    try {
                        ChatMessage updated =
                                LansarelApi.deleteGroupMessage(this, token, groupId, mid);
                        runOnUiThread(
                                () -> {
                                    // The server returns the updated row, for example a deleted
                                    // placeholder, and it is patched in place rather than removed
                                    // from the list.
                                    adapter.patchMessageRow(updated);
                                });
                    } catch (Exception e) {
                        runOnUiThread(
                                () ->
                                        Toast.makeText(
                                                        GroupChatActivity.this,
                                                        getString(R.string.chat_msg_delete_fail)
                                                                + ": "
                                                                + (e.getMessage() != null
                                                                ? e.getMessage()
                                                                : ""),
                                                        Toast.LENGTH_SHORT)
                                                .show());
                    }
                });
    }

    private void openGroupReactionPicker(ChatMessage m) {
        if (m == null || TextUtils.isEmpty(m.id)) {
            return;
        }
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        ChatReactionPicker.show(
                this,
                emoji -> sendGroupReaction(m, emoji));
    }

    private void sendGroupReaction(ChatMessage m, String emoji) {
        if (m == null || TextUtils.isEmpty(m.id) || TextUtils.isEmpty(emoji)) {
            return;
        }
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(groupId)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        final String mid = m.id;
        // Usage is recorded before the request, so the emoji counts as used even if sending fails.
        ReactionEmojiFreqPrefs.note(this, emoji);
        reactIo.execute(
                () -> {
                    try {
                        ChatMessage updated =
                                LansarelApi.reactGroupMessage(this, token, groupId, mid, emoji);
                        runOnUiThread(
                                () -> {
                                    adapter.patchMessageRow(updated);
                                });
                        // The sticker is published only after the reaction succeeds. A publish
                        // failure is ignored, so it never produces a reaction-failed toast.
                        ReactionCustomStickersPrefs.Item st = ReactionCustomStickersPrefs.findByReactionKey(this, emoji);
                        if (st != null && !TextUtils.isEmpty(st.imageJpegBase64) && !TextUtils.isEmpty(token)) {
                            try {
                                LansarelApi.publishMineRateSticker(this, token, st.id, st.text, st.emoji, st.imageJpegBase64, st.shared, false, st.createdAtMs);
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception e) {
                        runOnUiThread(
                                () ->
                                        Toast.makeText(
                                                        GroupChatActivity.this,
                                                        getString(R.string.chat_react_fail)
                                                                + ": "
                                                                + (e.getMessage() != null
                                                                ? e.getMessage()
                                                                : ""),
                                                        Toast.LENGTH_SHORT)
                                                .show());
                    }
                });
    }

    private void startForwardFlow(ChatMessage m) {
        if (m == null) {
            return;
        }
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        io.execute(
                () -> {
                    // Recipients exclude the current group, so a message can't be forwarded back
                    // into the chat it came from.
                    loadForwardRecipientsThen(groupId, list -> showForwardMessageDialog(list, m));
                });
    }

    private void forwardTextPrivate(String text) {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(text)) {
            return;
        }
        io.execute(
                () -> {
                    loadForwardRecipientsThen(groupId, list -> showForwardPlainTextDialog(list, text));
                });
    }

    /**
     * Runs on the io thread; onReady is always posted to the UI thread. On a cache miss it blocks
     * on a full fetch. On a cache hit it shows the quick list first, then fetches again after the
     * list is posted, and that result is discarded.
     */
    private void loadForwardRecipientsThen(
            String excludeGroupId, Consumer<List<ContactItem>> onReady) {
        try {
            if (LansarelApi.peekContactsCache(token) == null) {
                LansarelApi.ContactsFetchResult r = LansarelApi.fetchContacts(this, token);
                List<ContactItem> merged =
                        LansarelForwardRecipients.mergeContactsAndGroups(
                                this, r.contacts != null ? r.contacts : new ArrayList<>(), excludeGroupId);
                runOnUiThread(() -> onReady.accept(merged));
                // Returning here skips the trailing fetch, which would repeat the one just made.
                return;
            }
            List<ContactItem> quick =
                    LansarelForwardRecipients.loadQuick(this, token, excludeGroupId);
            runOnUiThread(() -> onReady.accept(quick));
        } catch (Exception e) {
            List<ContactItem> quick =
                    LansarelForwardRecipients.loadQuick(this, token, excludeGroupId);
            // On failure the quick list is still used if it has anyone. The error toast appears
            // only when there is no one to show.
            if (!quick.isEmpty()) {
                runOnUiThread(() -> onReady.accept(quick));
            } else {
                runOnUiThread(
                        () -> Toast.makeText(GroupChatActivity.this, e.getMessage(), Toast.LENGTH_LONG)
                                .show());
            }
            return;
        }
        // Failures here are ignored; the dialog already has its list.
        try {
            LansarelApi.fetchContacts(this, token);
        } catch (Exception ignored) {
        }
    }

    private void showForwardPlainTextDialog(List<ContactItem> contacts, String text) {
        if (contacts.isEmpty()) {
            Toast.makeText(this, R.string.chat_no_contacts_to_send, Toast.LENGTH_SHORT).show();
            return;
        }
        View content = getLayoutInflater().inflate(R.layout.dialog_forward_recipients, null);
        RecyclerView rv = content.findViewById(R.id.rv_forward);
        rv.setLayoutManager(new LinearLayoutManager(this));
        ForwardPickAdapter pick = new ForwardPickAdapter(contacts);
        rv.setAdapter(pick);
        LansarelForwardDialogSearch.bind(content, pick);
        // The dialog's own send button is used instead of a positive button, so an empty selection
        // can show a toast without closing the dialog.
        Button btnSend = content.findViewById(R.id.btn_forward_send);
        AlertDialog dlg =
                new AlertDialog.Builder(this)
                        .setTitle(R.string.chat_msg_forward)
                        .setView(content)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
        btnSend.setOnClickListener(
                v -> {
                    List<ContactItem> sel = pick.getSelectedContacts();
                    if (sel.isEmpty()) {
                        Toast.makeText(this, R.string.forward_select_at_least_one, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    dlg.dismiss();
                    // Sending runs on io because it makes one network call per recipient.
                    io.execute(() -> forwardPlainTextSelected(sel, text));
                });
        dlg.show();
    }

    /**
     * Runs on the io thread. Each recipient is sent to independently, so one failure doesn't stop
     * the rest.
     */
    private void forwardPlainTextSelected(List<ContactItem> selection, String text) {
        if (selection == null || selection.isEmpty() || TextUtils.isEmpty(text)) {
            return;
        }
        int ok = 0;
        Exception last = null;
        for (ContactItem c : selection) {
            try {
                // Group targets use the id as given. Contacts are normalized as phone numbers,
                // falling back to the trimmed raw id when normalization returns null.
                if (c.isGroupTarget) {
                    LansarelApi.sendGroupMessage(this, token, c.id, "text", text, null, null, null);
                } else {
                    String norm = LansarelApi.normalizePhone(c.id);
                    if (norm == null) {
                        norm = c.id.trim();
                    }
                    LansarelApi.sendMessage(this, token, norm, "text", text, null, null);
                }
                ok++;
            } catch (Exception e) {
                last = e;
            }
        }
        final int fok = ok;
        final Exception flast = last;
        runOnUiThread(
                () -> {
                    // Any success reports only the success count and hides partial failures. The
                    // last error is shown only when every send failed.
                    if (fok > 0) {
                        Toast.makeText(
                                        GroupChatActivity.this,
                                        getString(R.string.forward_done, fok),
                                        Toast.LENGTH_SHORT)
                                .show();
                    } else if (flast != null) {
                        Toast.makeText(GroupChatActivity.this, flast.getMessage(), Toast.LENGTH_LONG)
                                .show();
                    }
                });
    }

}

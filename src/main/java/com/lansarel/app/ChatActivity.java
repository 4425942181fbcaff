package com.lansarel.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The 1:1 chat. It shows the activity_chat screen that GroupChatActivity draws for groups, with the
 * views groups hide (favourite, call menu, call buttons) in use, and the 1:1 forms of the data
 * calls: history and polling, mark read, send (text, reply, photo, video, file), edit, delete,
 * react, forward, search and jump to a message.
 */
public class ChatActivity extends AppCompatActivity {

    public static final String EXTRA_PHONE = "extra_phone";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_UNREAD = "extra_unread";
    public static final String EXTRA_PEER_AVATAR = "extra_peer_avatar";
    public static final String EXTRA_FOCUS_MESSAGE_ID = "extra_focus_message_id";

    private static final long POLL_MS = 2500L;
    private static final int PAGE = 50;

    private String peer = "";
    private String title = "";
    private String peerAvatar = "";
    private String token = "";
    private String myPhone = "";
    private String pendingFocusMessageId;
    private String pendingReplyMessageId;
    private String pendingReplyPreview;
    private String pendingEditMessageId;
    private long lastPostedReadTs;
    private boolean polling;
    private volatile boolean destroyed;

    private RecyclerView rv;
    private EditText input;
    private View replyBar;
    private TextView replyPreviewTv;
    private ChatAdapter adapter;
    private ChatFindBarController chatFindBar;
    private android.speech.tts.TextToSpeech tts;
    private android.media.ToneGenerator tone;
    /** Strike marks of this chat's messages, kept on this phone under "dm:" and the peer. */
    private final Map<String, ChatAdapter.StrikeStyle> strikes = new HashMap<>();
    private ChatMessage pendingSave;

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ActivityResultLauncher<String> pickAny;
    private ActivityResultLauncher<Intent> cameraLauncher;
    private ActivityResultLauncher<Intent> saveExplorer;

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!polling || destroyed) return;
            pollOnce();
            mainHandler.postDelayed(this, POLL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        pickAny = registerForActivityResult(new ActivityResultContracts.GetContent(), this::sendPicked);
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> {
            if (res.getResultCode() == Activity.RESULT_OK && res.getData() != null) sendPicked(res.getData().getData());
        });
        saveExplorer = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> {
            Uri to = res.getResultCode() == Activity.RESULT_OK ? ChatSaveDestinations.uriFromResult(res.getData()) : null;
            if (to != null && pendingSave != null) ChatFileActionsHelper.saveMessageToUserUri(this, io, pendingSave, to);
            pendingSave = null;
        });
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        token = SessionPrefs.getToken(this);
        myPhone = SessionPrefs.getPhone(this);
        if (!readPeer(getIntent())) {
            finish();
            return;
        }
        rv = findViewById(R.id.rv_messages);
        input = findViewById(R.id.chat_input);
        replyBar = findViewById(R.id.reply_bar);
        replyPreviewTv = findViewById(R.id.tv_reply_preview);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setStackFromEnd(true);
        rv.setLayoutManager(lm);
        adapter = new ChatAdapter(this, myPhone,
                m -> ChatMessageActionsMenu.show(this, m, menuHost),
                this::openMedia,
                m -> ChatMessageActionsMenu.show(this, m, menuHost),
                new ChatAdapter.OnMessageActionListener() {
                    @Override
                    public void onMessageAction(@NonNull ChatMessage m) {
                        ChatMessageActionsMenu.show(ChatActivity.this, m, menuHost);
                    }

                    @Override
                    public void onLinkContext(ChatMessage m, String link) {
                        ChatMessageActionsMenu.show(ChatActivity.this, m, menuHost, link);
                    }
                },
                this::jumpToMessage);
        adapter.setOnReactionListener(new ChatAdapter.OnReactionListener() {
            @Override
            public void onToggleReaction(@NonNull ChatMessage m, @NonNull String reaction) {
                react(m, reaction);
            }

            @Override
            public void onOpenReactionPicker(@NonNull ChatMessage m) {
                ChatReactionPicker.show(ChatActivity.this, emoji -> react(m, emoji));
            }
        });
        adapter.setGameInviteListener(new ChatAdapter.OnGameInviteListener() {
            @Override
            public void onAcceptGameInvite(String game, String code, String roomId, String inviteRole) {
                Intent g = new Intent(ChatActivity.this, GamesExtras.activityClassForGameId(game));
                g.putExtra(GamesExtras.EXTRA_PLAYER_MODE, GamesExtras.MODE_TWO);
                g.putExtra(GamesExtras.EXTRA_JOIN_CODE, !TextUtils.isEmpty(code) ? code : roomId);
                g.putExtra(GamesExtras.EXTRA_JOIN_GAME_ID, game);
                g.putExtra(GamesExtras.EXTRA_INVITE_ROLE, inviteRole);
                startActivity(g);
            }

            @Override
            public void onDeclineGameInvite(@NonNull ChatMessage m) {
                sendText(getString(R.string.chat_game_declined), null);
            }
        });
        adapter.setOnBaraholkaOfferListener(new ChatAdapter.OnBaraholkaOfferListener() {
            @Override
            public void onQuickReply(@NonNull ChatMessage m, @NonNull String reply) {
                setReply(m);
                sendText(reply, replyMeta());
            }

            @Override
            public void onComposeReply(@NonNull ChatMessage m) {
                BaraholkaOfferUi.showReplyCompose(ChatActivity.this, m, text -> {
                    setReply(m);
                    sendText(text, replyMeta());
                });
            }

            @Override
            public void onOpenSellerProduct(@NonNull ChatMessage m) {
                BaraholkaOfferHelper.openSellerProduct(ChatActivity.this, m);
            }

            @Override
            public void onOpenTradeProduct(@NonNull ChatMessage m) {
                BaraholkaOfferHelper.openTradeProduct(ChatActivity.this, m);
            }
        });
        adapter.setWalkieInviteListener(room -> WalkieInviteHelper.open(this, room));
        adapter.setOnQuickRemindListener((m, remindId) -> startActivity(
                new Intent(this, RemindersActivity.class).putExtra("focus_remind_id", remindId)), peer, null);
        rv.setAdapter(adapter);
        chatFindBar = new ChatFindBarController(this, rv, adapter, null, new ChatFindBarController.ServerThreadFind() {
            @Override
            public void find(@NonNull String q, @NonNull HitsCallback cb) {
                io.execute(() -> {
                    List<String> ids = new ArrayList<>();
                    try {
                        ids = LansarelApi.searchThread(ChatActivity.this, token, peer, null, q);
                    } catch (Exception ignored) {
                    }
                    if (ids == null || ids.isEmpty()) {
                        ids = new ArrayList<>();
                        for (ChatMessage m : adapter.getItems()) {
                            if (m != null && m.id != null && ChatFindBarController.messageMatches(m, q.toLowerCase(Locale.ROOT))) {
                                ids.add(m.id);
                            }
                        }
                    }
                    final List<String> hits = ids;
                    runOnUiThread(() -> cb.onHits(hits));
                });
            }

            @Override
            public void jumpTo(@NonNull String messageId) {
                jumpToMessage(messageId);
            }
        });
        ((androidx.appcompat.widget.Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(v -> {
            if (!ChatMediaViewerActivity.isViewerAlive()) finish();
        });
        findViewById(R.id.btn_send).setOnClickListener(v -> onSendPressed());
        findViewById(R.id.btn_photo).setOnClickListener(v -> pickAny.launch("image/*"));
        findViewById(R.id.btn_file).setOnClickListener(v -> pickAny.launch("*/*"));
        findViewById(R.id.btn_camera_photo).setOnClickListener(v -> openCamera(1));
        findViewById(R.id.btn_camera_video).setOnClickListener(v -> openCamera(0));
        findViewById(R.id.btn_reply_cancel).setOnClickListener(v -> clearReplyAndEdit());
        findViewById(R.id.btn_call).setOnClickListener(v -> VoiceCallActivity.startOutgoing(this, peer, UUID.randomUUID().toString()));
        findViewById(R.id.btn_video).setOnClickListener(v -> VideoCallActivity.startOutgoing(this, peer, UUID.randomUUID().toString()));
        // Hiding struck messages is the group chat's (GroupChatActivity wires it); here it would do nothing.
        findViewById(R.id.chat_hide_struck_btn).setVisibility(View.GONE);
        findViewById(R.id.btn_chat_favorite).setOnClickListener(v -> {
            LansarelFavoritesPrefs.toggle(this, peer);
            bindFavorite();
        });
        findViewById(R.id.btn_chat_call_menu).setOnClickListener(this::showCallMenu);
        View deferSend = findViewById(R.id.btn_defer_send);
        if (deferSend != null) {
            deferSend.setOnClickListener(v -> DeferredChatHelper.scheduleFromComposer(this,
                    input.getText().toString().trim(), peer, null, () -> {
                        input.setText("");
                        clearReplyAndEdit();
                        refreshDeferredBubbles();
                    }));
        }
        View mute = findViewById(R.id.chat_in_chat_mute_btn);
        if (mute != null) {
            mute.setOnClickListener(v -> Toast.makeText(this, ChatInChatMute.toggle(this, ChatInChatMute.dmKey(peer))
                    ? R.string.chat_in_chat_sound_off : R.string.chat_in_chat_sound_on, Toast.LENGTH_SHORT).show());
        }
        bindToolbar();
        loadInitial();
    }

    /** extra_phone normalized (callers pass raw phone keys too); false when there is none. */
    private boolean readPeer(Intent in) {
        String raw = in != null ? in.getStringExtra(EXTRA_PHONE) : null;
        String n = LansarelApi.normalizePhone(raw);
        if (TextUtils.isEmpty(n)) return false;
        peer = n;
        String t = in.getStringExtra(EXTRA_TITLE);
        title = !TextUtils.isEmpty(t) ? t : peer;
        if (title.equals(peer)) loadPeerName();
        String av = in.getStringExtra(EXTRA_PEER_AVATAR);
        peerAvatar = av != null ? av : "";
        pendingFocusMessageId = in.getStringExtra(EXTRA_FOCUS_MESSAGE_ID);
        return true;
    }

    /** The push path reuses this screen (SINGLE_TOP): another peer replaces the thread. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String oldPeer = peer;
        if (!readPeer(intent)) return;
        setIntent(intent);
        bindToolbar();
        if (!peer.equals(oldPeer)) {
            ChatInChatMute.clearOpen(ChatInChatMute.dmKey(oldPeer));
            ChatInChatMute.setOpen(ChatInChatMute.dmKey(peer));
            chatFindBar.clear();
            clearReplyAndEdit();
            lastPostedReadTs = 0;
            adapter.clearMessagesForNewPeer();
            loadInitial();
        } else if (!TextUtils.isEmpty(pendingFocusMessageId)) {
            String f = pendingFocusMessageId;
            pendingFocusMessageId = null;
            jumpToMessage(f);
        }
    }

    /** Opened by the phone alone (from a push): the contact's name comes from the server. */
    private void loadPeerName() {
        if (TextUtils.isEmpty(token)) return;
        final String p = peer;
        io.execute(() -> {
            try {
                for (ContactItem c : LansarelApi.fetchContacts(this, token).contacts) {
                    if (p.equals(LansarelApi.normalizePhone(c.id))) runOnUiThread(() -> {
                        if (!p.equals(peer) || !title.equals(peer)) return;
                        title = c.title;
                        bindToolbar();
                    });
                }
            } catch (Exception ignored) {
            }
        });
    }

    private void bindToolbar() {
        TextView tv = findViewById(R.id.toolbar_chat_title);
        if (tv != null) tv.setText(title);
        bindFavorite();
    }

    private void bindFavorite() {
        View fav = findViewById(R.id.btn_chat_favorite);
        if (fav != null) fav.setSelected(LansarelFavoritesPrefs.isFavorite(this, peer));
    }

    /** Calls, and a subchat (a group created under this chat). */
    private void showCallMenu(View anchor) {
        PopupMenu pm = new PopupMenu(this, anchor);
        pm.getMenu().add(0, 1, 0, R.string.chat_menu_voice_call);
        pm.getMenu().add(0, 2, 1, R.string.chat_menu_video_call);
        pm.getMenu().add(0, 3, 2, R.string.chat_menu_subchat);
        pm.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) {
                VoiceCallActivity.startOutgoing(this, peer, UUID.randomUUID().toString());
            } else if (item.getItemId() == 2) {
                VideoCallActivity.startOutgoing(this, peer, UUID.randomUUID().toString());
            } else {
                Intent i = new Intent(this, CreateGroupActivity.class);
                i.putExtra(CreateGroupActivity.EXTRA_PARENT_PEER_PHONE, peer);
                startActivity(i);
            }
            return true;
        });
        pm.show();
    }

    // ---- History, polling, read ----

    /** The cached tail (with pushed previews) at once, then the newest page from the server. */
    private void loadInitial() {
        final String p = peer;
        strikes.clear();
        GroupChatActivity.loadStrikeStyles(this, "dm:" + p, strikes);
        adapter.setStrikeStyles(strikes);
        List<ChatMessage> cached = LansarelChatTailCache.mergeOfflineDm(this, p);
        if (cached != null && !cached.isEmpty()) {
            adapter.setItems(DeferredChatHelper.mergePending(this, p, null, cached));
            scrollEnd();
        }
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        io.execute(() -> {
            try {
                List<ChatMessage> page = LansarelApi.fetchMessages(this, token, p, null, null, PAGE);
                LansarelChatTailCache.saveDm(this, p, page);
                LansarelPushPreviewStore.clearDm(this, p);
                runOnUiThread(() -> {
                    if (destroyed || !p.equals(peer)) return;
                    adapter.setItems(DeferredChatHelper.mergePending(this, p, null, page));
                    scrollEnd();
                    // With unread messages, the first of them is shown at the top.
                    int unread = getIntent().getIntExtra(EXTRA_UNREAD, 0);
                    if (unread > 0 && unread < page.size()) {
                        ((LinearLayoutManager) rv.getLayoutManager()).scrollToPositionWithOffset(page.size() - unread, 0);
                    }
                    markReadNow();
                    io.execute(() -> sendPendingVideos(p));
                    if (!TextUtils.isEmpty(pendingFocusMessageId)) {
                        String f = pendingFocusMessageId;
                        pendingFocusMessageId = null;
                        jumpToMessage(f);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, errorText(e), Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void pollOnce() {
        if (TextUtils.isEmpty(token)) return;
        final String p = peer;
        final String after = adapter.lastIdOrNull();
        io.execute(() -> {
            try {
                List<ChatMessage> batch = LansarelApi.fetchMessages(this, token, p, after, null, PAGE);
                // The newest page again, as the group chat polls it: edits, deletions, reactions
                // and read marks of the rows already shown.
                List<ChatMessage> tail = LansarelApi.fetchMessages(this, token, p, null, null, PAGE);
                runOnUiThread(() -> {
                    if (destroyed || !p.equals(peer)) return;
                    adapter.patchReceiptsFromServer(tail);
                    if (batch.isEmpty()) return;
                    for (ChatMessage m : batch) {
                        if (p.equals(LansarelApi.normalizePhone(m.from))) {
                            playTone();
                            break;
                        }
                    }
                    adapter.mergeAppend(batch);
                    LansarelChatTailCache.saveDm(this, p, adapter.getItems());
                    scrollEnd();
                    markReadNow();
                });
            } catch (Exception ignored) {
            }
        });
    }

    /** The peer's messages up to the newest loaded one are read: on the server and in the tray. */
    private void markReadNow() {
        long upTo = 0;
        for (ChatMessage m : adapter.getItems()) {
            if (m != null && peer.equals(LansarelApi.normalizePhone(m.from))) upTo = Math.max(upTo, m.ts);
        }
        LansarelChatPushNotifs.cancelDm(this, peer);
        if (upTo <= lastPostedReadTs || TextUtils.isEmpty(token)) return;
        lastPostedReadTs = upTo;
        final long readUpTo = upTo;
        final String p = peer;
        io.execute(() -> {
            try {
                LansarelApi.markMessagesRead(this, token, p, readUpTo);
            } catch (Exception ignored) {
            }
        });
    }

    private void refreshDeferredBubbles() {
        ArrayList<ChatMessage> base = new ArrayList<>();
        for (ChatMessage m : adapter.getItems()) {
            if (m != null && !DeferredChatHelper.isDeferred(m)) base.add(m);
        }
        adapter.setItems(DeferredChatHelper.mergePending(this, peer, null, base));
    }

    /** A short tone for an incoming message while the chat is open, unless muted for this peer. */
    private void playTone() {
        if (ChatInChatMute.isMuted(this, ChatInChatMute.dmKey(peer))) return;
        try {
            android.media.ToneGenerator tg = new android.media.ToneGenerator(android.media.AudioManager.STREAM_NOTIFICATION, 80);
            tg.startTone(android.media.ToneGenerator.TONE_PROP_ACK, 200);
            // A tone still pending release would lose its delayed release at onDestroy once
            // replaced here, so it is released now.
            if (tone != null) tone.release();
            tone = tg;
            mainHandler.postDelayed(() -> {
                if (tone == tg) tone = null;
                tg.release();
            }, 350);
        } catch (Exception ignored) {
        }
    }

    private void scrollEnd() {
        if (adapter.getItemCount() > 0) rv.scrollToPosition(adapter.getItemCount() - 1);
    }

    // ---- Sending ----

    private void onSendPressed() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.chat_empty_text, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.isEmpty(pendingEditMessageId)) {
            editMessage(pendingEditMessageId, text);
            return;
        }
        sendText(text, replyMeta());
    }

    private void sendText(String text, JSONObject meta) {
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        final String p = peer;
        input.setText("");
        clearReplyAndEdit();
        io.execute(() -> {
            try {
                ChatMessage sent = LansarelApi.sendMessage(this, token, p, "text", text, null, null, meta);
                runOnUiThread(() -> appendSent(p, sent));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    input.setText(text);
                    Toast.makeText(this, errorText(e), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void appendSent(String p, ChatMessage sent) {
        if (destroyed || !p.equals(peer)) return;
        adapter.mergeAppend(java.util.Collections.singletonList(sent));
        LansarelChatTailCache.saveDm(this, p, adapter.getItems());
        scrollEnd();
    }

    /** A picked or captured photo, video or file: uploaded, then sent as image, video or file. */
    private void sendPicked(Uri uri) {
        if (uri == null) return;
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        final String p = peer;
        final JSONObject meta = replyMeta();
        clearReplyAndEdit();
        io.execute(() -> {
            try {
                String mime = ChatMediaPrep.chatMime(getContentResolver().getType(uri));
                if (mime == null) mime = ChatMediaPrep.sniffMime(getContentResolver(), uri);
                ChatMediaPrep.PrepResult prep = ChatMediaPrep.prepare(this, uri, null, mime);
                String type = prep.mime != null && prep.mime.startsWith("image/") ? "image"
                        : (prep.mime != null && prep.mime.startsWith("video/") ? "video" : "file");
                String url = LansarelApi.uploadMediaFromUriWithRetry(this, token, prep.uri, prep.fileName, prep.mime,
                        null, null, prep.sizeBytes, prep.lastModifiedMs);
                ChatMessage sent = LansarelApi.sendMessage(this, token, p, type, "", url, prep.fileName, meta);
                runOnUiThread(() -> appendSent(p, sent));
            } catch (Exception e) {
                queueVideoForRetry(p, uri, e);
                runOnUiThread(() -> Toast.makeText(this, errorText(e), Toast.LENGTH_LONG).show());
            }
        });
    }

    /** A video whose upload failed for a passing reason waits in PendingMediaQueue (a stable copy). */
    private void queueVideoForRetry(String p, Uri uri, Exception e) {
        if (LansarelApi.isPermanentUploadError(e)) return;
        try {
            String mime = ChatMediaPrep.chatMime(getContentResolver().getType(uri));
            if (mime == null) mime = ChatMediaPrep.sniffMime(getContentResolver(), uri);
            if (mime == null || !mime.startsWith("video/")) return;
            ChatMediaPrep.PrepResult prep = ChatMediaPrep.prepare(this, uri, null, mime);
            Uri stable = CameraVideoStableCopy.copyFullyToStableFile(getContentResolver(), uri,
                    CameraOutDir.get(this), prep.fileName);
            java.io.File f = new java.io.File(stable.getPath());
            PendingMediaQueue.enqueueVideo(this, p, f.getPath(), prep.fileName, mime, f.length(), f.lastModified());
        } catch (Exception ignored) {
        }
    }

    /** On the worker: the queued videos of this peer are uploaded and sent, each once. */
    private void sendPendingVideos(String p) {
        for (PendingMediaQueue.Item it : PendingMediaQueue.listForPeer(this, p)) {
            java.io.File f = new java.io.File(it.filePath);
            try {
                if (f.isFile()) {
                    String url = LansarelApi.uploadMediaFromUriWithRetry(this, token, Uri.fromFile(f), it.fileName,
                            it.mime, null, null, it.sizeBytes, it.lastModifiedMs);
                    ChatMessage sent = LansarelApi.sendMessage(this, token, p, "video", "", url, it.fileName);
                    runOnUiThread(() -> appendSent(p, sent));
                }
                PendingMediaQueue.removeById(this, it.id);
            } catch (Exception e) {
                if (LansarelApi.isPermanentUploadError(e)) PendingMediaQueue.removeById(this, it.id);
                else return;
            }
        }
    }

    private void openCamera(int mode) {
        Intent i = new Intent(this, ChatCameraVideoActivity.class);
        i.putExtra("chat_cam_capture_mode", mode);
        cameraLauncher.launch(i);
    }

    // ---- Reply, edit, delete, react, forward ----

    private void setReply(ChatMessage m) {
        pendingEditMessageId = null;
        pendingReplyMessageId = m.id;
        String t = m.text != null ? m.text.trim() : "";
        if (t.isEmpty()) {
            t = getString(ChatAdapter.isVideoMessage(m) ? R.string.chat_reply_video
                    : ChatAdapter.isImageMessage(m) ? R.string.chat_reply_photo : R.string.chat_reply_text);
        }
        pendingReplyPreview = t.length() > 60 ? t.substring(0, 57) + "…" : t;
        replyPreviewTv.setText(pendingReplyPreview);
        replyBar.setVisibility(View.VISIBLE);
    }

    private JSONObject replyMeta() {
        if (TextUtils.isEmpty(pendingReplyMessageId)) return null;
        try {
            return new JSONObject().put("reply", new JSONObject()
                    .put("id", pendingReplyMessageId)
                    .put("preview", pendingReplyPreview != null ? pendingReplyPreview : ""));
        } catch (Exception e) {
            return null;
        }
    }

    private void clearReplyAndEdit() {
        pendingReplyMessageId = null;
        pendingReplyPreview = null;
        pendingEditMessageId = null;
        if (replyBar != null) replyBar.setVisibility(View.GONE);
    }

    private void editMessage(String id, String text) {
        final String p = peer;
        input.setText("");
        clearReplyAndEdit();
        io.execute(() -> {
            try {
                ChatMessage saved = LansarelApi.editMessage(this, token, p, id, text);
                runOnUiThread(() -> adapter.patchMessageRow(saved));
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, errorText(e), Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void deleteMessage(ChatMessage m) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.chat_msg_delete)
                .setMessage(R.string.chat_msg_delete_confirm)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    final String p = peer;
                    io.execute(() -> {
                        try {
                            ChatMessage updated = LansarelApi.deleteMessage(this, token, p, m.id);
                            runOnUiThread(() -> adapter.patchMessageRow(updated));
                        } catch (Exception e) {
                            runOnUiThread(() -> Toast.makeText(this,
                                    getString(R.string.chat_msg_delete_fail) + ": " + errorText(e), Toast.LENGTH_SHORT).show());
                        }
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    void react(ChatMessage m, String emoji) {
        if (m == null || TextUtils.isEmpty(m.id) || TextUtils.isEmpty(emoji)) return;
        final String p = peer;
        io.execute(() -> {
            try {
                ChatMessage updated = LansarelApi.reactMessage(this, token, p, m.id, emoji);
                runOnUiThread(() -> adapter.patchMessageRow(updated));
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, R.string.chat_react_fail, Toast.LENGTH_SHORT).show());
            }
        });
    }

    /** The message as it is (text, or its stored media) to the contacts picked. */
    private void forward(ChatMessage m) {
        io.execute(() -> {
            List<ContactItem> contacts;
            try {
                contacts = LansarelApi.fetchContacts(this, token).contacts;
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, errorText(e), Toast.LENGTH_SHORT).show());
                return;
            }
            runOnUiThread(() -> {
                if (contacts.isEmpty()) {
                    Toast.makeText(this, R.string.chat_no_contacts_to_send, Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] names = new String[contacts.size()];
                boolean[] checked = new boolean[contacts.size()];
                for (int i = 0; i < names.length; i++) names[i] = contacts.get(i).title;
                new AlertDialog.Builder(this)
                        .setTitle(R.string.chat_msg_forward)
                        .setMultiChoiceItems(names, checked, (d, which, on) -> checked[which] = on)
                        .setPositiveButton(android.R.string.ok, (d, w) -> io.execute(() -> {
                            int sent = 0;
                            for (int i = 0; i < checked.length; i++) {
                                if (!checked[i]) continue;
                                try {
                                    LansarelApi.sendMessage(this, token, contacts.get(i).id, m.type,
                                            m.text, m.mediaUrl, m.fileName);
                                    sent++;
                                } catch (Exception ignored) {
                                }
                            }
                            final int n = sent;
                            runOnUiThread(() -> Toast.makeText(this,
                                    n > 0 ? R.string.chat_sent : R.string.share_into_fail, Toast.LENGTH_SHORT).show());
                        }))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            });
        });
    }

    private void openMedia(ChatMessage m) {
        if (m == null || TextUtils.isEmpty(m.mediaUrl)) return;
        Intent i = new Intent(this, ChatMediaViewerActivity.class);
        ChatMediaViewerActivity.putVisualMediaPlaylist(i, adapter.getItems(), m);
        i.putExtra("extra_return_title", title);
        startActivity(i);
    }

    final ChatMessageActionsMenu.Host menuHost = new ChatMessageActionsMenu.Host() {
        @Override public boolean isMine(ChatMessage m) {
            return myPhone != null && LansarelApi.normalizePhone(m.from) != null
                    && LansarelApi.normalizePhone(m.from).equals(LansarelApi.normalizePhone(myPhone));
        }
        @Override public boolean canEditOwn(ChatMessage m) { return isMine(m) && !m.deleted; }
        @Override public boolean canDeleteOwn(ChatMessage m) { return isMine(m) && !m.deleted; }
        @Override public boolean canForward(ChatMessage m) { return !m.deleted; }
        @Override public boolean hasStrike(ChatMessage m) { return m.id != null && strikes.containsKey(m.id); }
        @Override public void onReply(ChatMessage m) { setReply(m); }
        @Override public void onEdit(ChatMessage m) {
            setReply(m);
            pendingReplyMessageId = null;
            pendingEditMessageId = m.id;
            input.setText(m.text);
            input.setSelection(input.getText().length());
        }
        @Override public void onDelete(ChatMessage m) { deleteMessage(m); }
        @Override public void onCopy(String text) {
            ClipboardManager cm = getSystemService(ClipboardManager.class);
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("chat", text));
            Toast.makeText(ChatActivity.this, R.string.chat_msg_copied, Toast.LENGTH_SHORT).show();
        }
        @Override public void onForward(ChatMessage m) { forward(m); }
        @Override public void onShareExternal(ChatMessage m, String link) {
            LansarelExternalShare.shareChatMessage(ChatActivity.this, io, m, link);
        }
        @Override public void onRemind(ChatMessage m) { LansarelRemindUi.fromChat(ChatActivity.this, m, peer, null, peerAvatar); }
        @Override public void onSpeak(String text) { tts = GroupChatActivity.speakChatText(ChatActivity.this, tts, text); }
        @Override public void onSaveMedia(ChatMessage m) {
            ChatSaveNames.prompt(ChatActivity.this, ChatFileActionsHelper.suggestedSaveName(m), name ->
                    ChatSaveDestinations.show(ChatActivity.this, name, new ChatSaveDestinations.Host() {
                        @Override public void onSaveToUri(@NonNull Uri to) {
                            ChatFileActionsHelper.saveMessageToUserUri(ChatActivity.this, io, m, to);
                        }
                        @Override public void launchExplorer(@NonNull Intent intent) {
                            pendingSave = m;
                            saveExplorer.launch(intent);
                        }
                        @Override public void onShareViaApps(@NonNull String fileName) {
                            ChatFileActionsHelper.shareMessage(ChatActivity.this, io, m, fileName);
                        }
                    }));
        }
        @Override public void onOpenMedia(ChatMessage m) { openMedia(m); }
        @Override public void onReaction(ChatMessage m) {
            ChatReactionPicker.show(ChatActivity.this, emoji -> react(m, emoji));
        }
        @Override public void onStrike(ChatMessage m) {
            StrikePaletteHelper.show(ChatActivity.this, (color, type) -> setStrike(m, new ChatAdapter.StrikeStyle(color, type)));
        }
        @Override public void onClearStrike(ChatMessage m) { setStrike(m, null); }
        @Override public void onProperties(ChatMessage m) {
            ChatReadReceiptsUi.openDm(ChatActivity.this, m.read, m.readAt, peer, title, peerAvatar);
        }
        @Override public void onAnalyzeUrl(ChatMessage m, String url) { onOpenUrl(url); }
        @Override public void onOpenUrl(String url) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {
            }
        }
        @Override public void onForwardUrl(String url) { sendText(url, null); }
    };

    /** A strike mark set (or taken off with null), kept and shown as the group chat does. */
    private void setStrike(ChatMessage m, ChatAdapter.StrikeStyle style) {
        if (TextUtils.isEmpty(m.id)) return;
        if (style != null) strikes.put(m.id, style);
        else strikes.remove(m.id);
        GroupChatActivity.saveStrikeStyles(this, "dm:" + peer, strikes);
        adapter.setStrikeStyles(strikes);
    }

    // ---- Jump to a message (reply quote, search hit, focused reminder) ----

    private int indexOf(String id) {
        List<ChatMessage> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null && id.equals(items.get(i).id)) return i;
        }
        return -1;
    }

    private void scrollToIndex(int index, String id) {
        ((LinearLayoutManager) rv.getLayoutManager()).scrollToPositionWithOffset(index, 40);
        adapter.setReturnHighlightMessageId(id);
        mainHandler.postDelayed(adapter::clearReturnHighlight, 2500);
    }

    /** Loaded: scroll to it. Otherwise older pages are fetched and merged until it turns up. */
    void jumpToMessage(String targetId) {
        if (TextUtils.isEmpty(targetId)) return;
        int idx = indexOf(targetId);
        if (idx >= 0) {
            scrollToIndex(idx, targetId);
            return;
        }
        Toast.makeText(this, R.string.chat_reply_jump_loading, Toast.LENGTH_SHORT).show();
        final String p = peer;
        io.execute(() -> {
            boolean found = false;
            try {
                String before = adapter.getItems().isEmpty() ? null : adapter.getItems().get(0).id;
                for (int guard = 0; guard < 50 && !TextUtils.isEmpty(before); guard++) {
                    List<ChatMessage> page = LansarelApi.fetchMessages(this, token, p, null, before, PAGE);
                    if (page.isEmpty()) break;
                    String nextBefore = page.get(0).id;
                    for (ChatMessage m : page) {
                        if (targetId.equals(m.id)) found = true;
                    }
                    CountDownLatch latch = new CountDownLatch(1);
                    runOnUiThread(new ChatJumpPageMerge(this, page, targetId, before, nextBefore, latch));
                    if (!latch.await(8, TimeUnit.SECONDS) || found) break;
                    if (nextBefore == null || nextBefore.equals(before) || page.size() < PAGE) break;
                    before = nextBefore;
                }
            } catch (Exception ignored) {
            }
            final boolean foundFinal = found;
            runOnUiThread(() -> {
                int j = indexOf(targetId);
                if (foundFinal && j >= 0) scrollToIndex(j, targetId);
                else Toast.makeText(this, R.string.chat_reply_jump_missing, Toast.LENGTH_SHORT).show();
            });
        });
    }

    /** UI step of the page-back loop: merge the older page, then let the worker go on. */
    static void mergeJumpPage(ChatActivity a, List page, String targetId,
            String before, String nextBefore, CountDownLatch latch) {
        try {
            if (!a.destroyed) a.adapter.prependOlder(page);
        } finally {
            latch.countDown();
        }
    }

    private String errorText(Exception e) {
        return e.getMessage() != null ? e.getMessage() : getString(R.string.share_into_fail);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChatInChatMute.setOpen(ChatInChatMute.dmKey(peer));
        polling = true;
        mainHandler.removeCallbacks(pollRunnable);
        mainHandler.postDelayed(pollRunnable, POLL_MS);
    }

    @Override
    protected void onPause() {
        polling = false;
        mainHandler.removeCallbacks(pollRunnable);
        ChatInChatMute.clearOpen(ChatInChatMute.dmKey(peer));
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        if (tts != null) tts.shutdown();
        if (tone != null) {
            tone.release();
            tone = null;
        }
        io.shutdown();
        super.onDestroy();
    }
}

package com.lansarel.app;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/**
 * Sohbet ekranı: mesaj listesi + altta sabit giriş (mesaj yazma + gönder) + fotoğraf/dosya/kamera.
 */
public final class GroupChatActivity extends AppCompatActivity {

    /**
     * These default to "" rather than null, so string calls on them are safe before onCreate
     * assigns them.
     */
    private String groupId = "";
    private String groupDisplayName = "";
    private String token = "";
    private String myPhone = "";
    private ChatAdapter adapter;
    private RecyclerView rv;
    private EditText input;
    private View uploadBanner;
    private ProgressBar uploadProgress;
    private ProgressBar uploadTopStrip;
    private ProgressBar sendSpin;

    /**
     * Sohbet içi arama çubuğu (önce sunucu araması, sonuç yoksa yüklü mesajlarda arama).
     */
    private ChatFindBarController chatFindBar;

    private View replyBar;
    private TextView replyPreviewTv;
    private ImageButton btnReplyHistory;
    /**
     * Volatile because it is read from posted callbacks and may be written from another thread.
     */
    private volatile boolean destroyed;
    /** Tam sayfa görüntüleyici açıkken yedek geri işlemeyi kapat. */
    private boolean mediaViewerOpen;
    /** Bu zamana (uptime) kadar dokunuşlar yok sayılır. */
    private long suppressTouchUntilUptimeMs;

    /** Son tam grup listesi çekiminin zamanı (elapsedRealtime). */
    private volatile long lastFullHydrateAtMs = 0L;
    /**
     * A single worker thread, so its tasks run one at a time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Yerel / anında uygulanan üstü çizili stiller. */
    private final Map<String, ChatAdapter.StrikeStyle> localStrikeStyles = new HashMap<>();
    private final ChatIncomingAudioHud incomingAudioHud = new ChatIncomingAudioHud();

    /** En yeni mesaja yapışık kal (aşağı kaydır düğmesiyle yeniden açılır). */
    private boolean stickToNewest = true;
    /**
     * May be null when the intent carries no message to focus.
     */
    private String pendingFocusMessageId;
    private ActivityResultLauncher<String> pickImage;
    private ActivityResultLauncher<String> pickAny;
    private ActivityResultLauncher<Uri> takePicture;
    private ActivityResultLauncher<Uri> takeVideo;
    private ActivityResultLauncher<Intent> recordInlineVideo;
    private ActivityResultLauncher<Intent> attendanceCameraLauncher;
    private ActivityResultLauncher<String> createDocumentSave;
    private ActivityResultLauncher<Intent> saveExplorerLauncher;
    private ChatMessage pendingSaveMessage;
    private String pendingSaveCustomUrl;
    private File cameraPhotoFile;
    private Uri cameraPhotoUri;
    private File cameraVideoFile;
    private Uri cameraVideoUri;
    private String pendingAttendanceKind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All result launchers must be registered before the activity reaches STARTED, or
        // registration throws. Keep these calls here and ahead of any early return.
        takePicture = registerForActivityResult(new ActivityResultContracts.TakePicture(), ok -> {
            if (Boolean.TRUE.equals(ok) && cameraPhotoUri != null) {
                if (cameraPhotoFile != null) {
                    try {
                        // Stamps the capture time on the file. A failure here is ignored, so the
                        // picked URI is still sent.
                        cameraPhotoFile.setLastModified(System.currentTimeMillis());
                    } catch (Exception ignored) {}
                }
                onPicked(cameraPhotoUri);
            }
        });
        // Same flow as the photo capture: a cancelled capture or a missing target URI sends
        // nothing.
        takeVideo = registerForActivityResult(new ActivityResultContracts.CaptureVideo(), ok -> {
            if (Boolean.TRUE.equals(ok) && cameraVideoUri != null) {
                if (cameraVideoFile != null) {
                    try {
                        cameraVideoFile.setLastModified(System.currentTimeMillis());
                    } catch (Exception ignored) {}
                }
                onPicked(cameraVideoUri);
            }
        });
        recordInlineVideo = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> {
            // A cancelled editor, or one that returns no result intent, is ignored without a log
            // entry.
            if (res.getResultCode() != Activity.RESULT_OK || res.getData() == null) {
                return;
            }
            Uri u = res.getData().getData();
            if (u != null) {
                onPicked(u);
            } else {
                LansarelErrorLog.w(this, "group.media", "editor returned OK without file");
            }
        });
        attendanceCameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            res -> {
                // The kind is read and cleared before the result is checked, so a cancelled
                // capture cannot leave a stale kind for the next one.
                String kind = pendingAttendanceKind;
                pendingAttendanceKind = null;
                if (res.getResultCode() != Activity.RESULT_OK || res.getData() == null || TextUtils.isEmpty(kind)) {
                    return;
                }
                Uri u = res.getData().getData();
                if (u != null) {
                    sendAttendancePhoto(u, kind);
                }
            });
        createDocumentSave = registerForActivityResult(new ActivityResultContracts.CreateDocument("*/*"),
            uri -> applyPendingSaveToUri(uri));
        saveExplorerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            res -> {
                // On cancel, the pending save target is dropped so a later save cannot write the
                // old message.
                if (res.getResultCode() != Activity.RESULT_OK) {
                    pendingSaveMessage = null;
                    pendingSaveCustomUrl = null;
                    return;
                }
                applyPendingSaveToUri(ChatSaveDestinations.uriFromResult(res.getData()));
            });
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // The viewer may report its close from outside the main thread, so the check is posted to
        // the main looper.
        ChatMediaViewerActivity.setHostClosedCallback(() -> mainHandler.post(this::maybeConsumeMediaViewerReturn));
        incomingAudioHud.attach(this);
        ChatRationBubblePlayer.setManualPlaybackHook(incomingAudioHud::clearQueueAndStop);

        // A missing or blank group id ends the screen before any view or listener is bound.
        groupId = getIntent() != null ? getIntent().getStringExtra("lansarel_gc_group_id") : "";
        groupId = groupId != null ? groupId.trim() : "";
        if (TextUtils.isEmpty(groupId)) {
            Toast.makeText(this, R.string.group_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        groupDisplayName = getIntent() != null
            ? (getIntent().getStringExtra("lansarel_gc_group_name") != null
            ? getIntent().getStringExtra("lansarel_gc_group_name").trim() : "")
            : "";
        pendingFocusMessageId = getIntent() != null ? getIntent().getStringExtra("lansarel_gc_focus_message_id") : null;

        // A non-blank locally stored name overrides the name passed in the intent.
        LansarelGroupsPrefs.LocalGroup list = LansarelGroupsPrefs.findById(this, groupId);
        if (list != null && !list.name.trim().isEmpty()) {
            groupDisplayName = list.name.trim();
        }

        token = SessionPrefs.getToken(this);
        myPhone = SessionPrefs.getPhone(this);
        if (myPhone == null) {
            myPhone = "";
        }
        // The normalized form is used only when normalization yields a value; otherwise the raw
        // phone is kept.
        String afterFix = LansarelApi.normalizePhone(myPhone);
        if (afterFix != null) {
            myPhone = afterFix;
        }

        CuttingCalcFab.bind(this, groupId);

        if (getIntent() != null && getIntent().getBooleanExtra("lansarel_gc_open_att_times", false)) {
            String attPh = getIntent().getStringExtra("lansarel_gc_open_att_phone");
            // These one-shot extras are removed so a later read of this same intent does not open
            // the panel again.
            getIntent().removeExtra("lansarel_gc_open_att_times");
            getIntent().removeExtra("lansarel_gc_open_att_phone");
            // With no phone supplied, the panel opens for the user's own phone.
            String phoneArg = TextUtils.isEmpty(attPh) ? myPhone : attPh;
            // Opens after a short delay. The guard skips it if the screen closed in the meantime.
            mainHandler.postDelayed(() -> {
                if (destroyed || isFinishing()) {
                    return;
                }
                showAttendanceTimesPanelFor(phoneArg);
            }, 450);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> {
            // Toolbar navigation is ignored while the media viewer is alive. Otherwise the viewer
            // flags are reset before leaving.
            if (ChatMediaViewerActivity.isViewerAlive()) {
                return;
            }
            mediaViewerOpen = false;
            suppressTouchUntilUptimeMs = 0L;
            navigateBackFromGroupChat();
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The callback stays enabled, so returning here consumes the back press without
                // leaving while any viewer guard is active.
                if (mediaViewerOpen || ChatMediaViewerActivity.isViewerAlive()
                    || isMediaViewerInputGuarded() || ChatMediaReturnGuard.shouldBlockHostFinish()
                    || ChatMediaViewerActivity.shouldBlockHostChatBack()) {
                    return;
                }
                navigateBackFromGroupChat();
            }
        });
        hideView(R.id.btn_chat_favorite);
        hideView(R.id.btn_chat_call_menu);
        hideView(R.id.btn_call);
        hideView(R.id.btn_video);
        hideView(R.id.chat_tool_row_calls);
        bindGroupToolbarAvatar();
        ChatToolbarVideoEyeHelper.bindIfVisible(this, () -> {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });
        View toolbarMediaBtn = findViewById(R.id.btn_chat_toolbar_media);
        if (toolbarMediaBtn != null) {
            toolbarMediaBtn.setVisibility(View.VISIBLE);
            toolbarMediaBtn.setOnClickListener(v -> openGroupChatMediaMosaic());
        }

        toolbar.setTitle("");
        TextView tv = findViewById(R.id.toolbar_chat_title);
        TextView subTitleTv = findViewById(R.id.toolbar_chat_subtitle);
        // Falls back to the raw group id when no display name is known.
        tv.setText(!TextUtils.isEmpty(groupDisplayName) ? groupDisplayName : groupId);
        subTitleTv.setText(R.string.group_chat_subtitle_hint);
        subTitleTv.setVisibility(View.VISIBLE);
        refreshSubgroupsStrip();

        pickImage = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), this::onPickedMany);
        // Both pickers use the same contract and handler. They differ only in the MIME filter
        // passed at launch.
        pickAny = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), this::onPickedMany);

        findViewById(R.id.btn_photo).setOnClickListener(v -> pickImage.launch("image/*"));
        findViewById(R.id.btn_file).setOnClickListener(v -> pickAny.launch("*/*"));
        findViewById(R.id.btn_camera_photo).setOnClickListener(v -> startCameraPhoto());
        findViewById(R.id.btn_camera_video).setOnClickListener(v -> startCameraVideo());
        ChatRationHoldRecorder.bindComposerMic(
                this,
                findViewById(R.id.btn_ration),
                mainHandler,
                io,
                token,
                (act, gid, file, durMs, ration, onProg, posted) -> {
                    // No progress listener is passed when the recorder supplies no progress
                    // callback.
                    LansarelApi.UploadProgressListener lis = (onProg != null) ? onProg::accept : null;
                    String uploadedAudioUrl = LansarelApi.uploadMediaFromUriWithRetry(act, gid, Uri.fromFile(file), file.getName(), "audio/mp4", null, lis,
                            file.length(), file.lastModified());
                    JSONObject meta = new JSONObject();
                    meta.put("ration", true);
                    // The duration is added only when positive, and the text only when non-blank
                    // after trimming. The message body still uses the untrimmed text, or "" when
                    // there is none.
                    if (durMs > 0L) {
                        meta.put("rationDurationMs", durMs);
                    }
                    if (ration != null && !ration.trim().isEmpty()) {
                        meta.put("rationText", ration.trim());
                    }
                    LansarelApi.sendGroupMessage(act, gid, groupId, "audio", ration != null ? ration : "", uploadedAudioUrl, file.getName(), meta);

                    // The upload and send are synchronous calls, so the toast, reload and posted
                    // callback are moved back to the UI thread.
                    act.runOnUiThread(() -> {
                        Toast.makeText(act, R.string.chat_sent, Toast.LENGTH_SHORT).show();
                        reloadFull(false, true);
                        posted.onPosted();
                    });
                },
                4412,
                new ChatRationHoldRecorder.OnPosted() {
                    @Override
                    public void onPosted() {
                    }

                    @Override
                    public void onError(String msg) {
                        Toast.makeText(GroupChatActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                }
        );

        View btnScrollDown = findViewById(R.id.btn_scroll_down);
        if (btnScrollDown != null) {
            btnScrollDown.setOnClickListener(v -> {
                // Re-enables following the newest message before scrolling.
                stickToNewest = true;
                scrollEnd();
            });
        }

        rv = findViewById(R.id.rv_messages);
        LinearLayoutManager glm = new LinearLayoutManager(this);
        // Exactly one of reverse layout and stack-from-end is set. Newest-at-top reverses the
        // list; otherwise the list fills from the bottom.
        boolean newestTop = UiSettingsPrefs.messagesNewestAtTop(this);
        glm.setReverseLayout(newestTop);
        glm.setStackFromEnd(!newestTop);
        rv.setLayoutManager(glm);
        ChatAdapter.disableChangeAnimations(rv);
        adapter = new ChatAdapter(this, myPhone,
                msg -> showGroupFileActionsMenu(msg),
                msg -> openGroupMediaOrVoiceHud(msg),
                msg -> groupPlainTextMenu(msg),
                new ChatAdapter.OnMessageActionListener() {
                    @Override
                    public void onMessageAction(ChatMessage record) {
                        groupLongPressMessageMenu(record);
                    }

                    @Override
                    public void onLinkContext(ChatMessage record, String url) {
                        showCombinedGroupMessageMenu(record, url);
                    }
                },
                rel -> jumpToRepliedGroupMessage(rel));
        adapter.setGroupChatMode(true);
        adapter.setOnMediaViewsListener(record ->
                ChatMediaViewsUi.open(GroupChatActivity.this, token, null, groupId, record));
        loadStrikeStylesForGroup();
        adapter.setStrikeStyles(localStrikeStyles);
        adapter.setOnReactionListener(new ChatAdapter.OnReactionListener() {
            @Override
            public void onToggleReaction(ChatMessage message, String emoji) {
                sendGroupReaction(message, emoji);
            }

            @Override
            public void onOpenReactionPicker(ChatMessage message) {
                openGroupReactionPicker(message);
            }
        });
        adapter.setOnQuickStrikeListener(this::applyLastUsedStrike);
        adapter.setOnQuickRemindListener((message, remindType) -> {
            Intent remindIntent = new Intent(this, RemindersActivity.class);
            remindIntent.putExtra("focus_remind_id", remindType);
            startActivity(remindIntent);
        }, null, groupId);
        adapter.setOnSenderAvatarClickListener(this::showGroupMemberProfile);
        adapter.setWalkieInviteListener(bleOrPhone -> WalkieInviteHelper.open(GroupChatActivity.this, bleOrPhone));
        rv.setAdapter(adapter);

        chatFindBar = new ChatFindBarController(
            this,
            rv,
            adapter,
            this::refreshSubgroupsStrip,
            new ChatFindBarController.ServerThreadFind() {
                @Override
                public void find(String query, ChatFindBarController.ServerThreadFind.HitsCallback callback) {
                    // Token and group id are captured on the calling thread before the search runs
                    // on the worker.
                    final String tok = GroupChatActivity.this.token;
                    final String gid = GroupChatActivity.this.groupId;
                    final String q = query;
                    GroupChatActivity.this.io.execute(() -> {
                        List<String> ids = new ArrayList<>();
                        try {
                            ids = LansarelApi.searchThread(GroupChatActivity.this, tok, null, gid, q);
                        } catch (Exception ignored) {
                        }
                        // A failed or null server search is treated as no hits, which falls
                        // through to the local scan.
                        if (ids == null) {
                            ids = new ArrayList<>();
                        }
                        if (ids.isEmpty()) {
                            // The local scan covers only messages already in the adapter that have
                            // an id. It matches against the query lowercased with Locale.ROOT.
                            final String lq = q.toLowerCase(Locale.ROOT);
                            final List<String> scanned = new ArrayList<>();
                            for (ChatMessage m : GroupChatActivity.this.adapter.getItems()) {
                                if (m != null && m.id != null
                                    && ChatFindBarController.messageMatches(m, lq)) {
                                    scanned.add(m.id);
                                }
                            }
                            ids = scanned;
                        }
                        final List<String> result = ids;
                        // Hits are always delivered on the UI thread, even when empty.
                        GroupChatActivity.this.runOnUiThread(() -> callback.onHits(result));
                    });
                }
                @Override
                public void jumpTo(String messageId) {
                    GroupChatActivity.this.jumpToRepliedGroupMessage(messageId);
                }
            });

        loadHideStruckPref();
        wireHideStruckButton();
        wireInChatMuteButton();

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Each scroll records the movement, schedules read-marking for the visible rows,
                // and may request older messages.
                GroupChatActivity.this.noteUserChatScroll(dy);
                scheduleMarkReadFromVisible();
                tryLoadOlderMessages();
            }
        });

        input = findViewById(R.id.chat_input);
        bindChatInputAutosize(input);
        findViewById(R.id.btn_send).setOnClickListener(v -> sendTextNow());
        View btnDeferSend = findViewById(R.id.btn_defer_send);
        if (btnDeferSend != null) {
            btnDeferSend.setOnClickListener(v -> scheduleDeferredSendFromComposer());
        }
        // The replace button sends exactly like the send button.
        findViewById(R.id.btn_replace).setOnClickListener(v -> sendTextNow());
        uploadBanner = findViewById(R.id.upload_banner);
        uploadProgress = findViewById(R.id.upload_progress);
        uploadTopStrip = findViewById(R.id.upload_top_strip);
        sendSpin = findViewById(R.id.chat_send_spin);
        replyBar = findViewById(R.id.reply_bar);
        replyPreviewTv = findViewById(R.id.tv_reply_preview);
        btnReplyHistory = findViewById(R.id.btn_reply_history);
        if (btnReplyHistory != null) {
            btnReplyHistory.setOnClickListener(v -> ChatReplyHistoryUi.show(
                GroupChatActivity.this,
                picked -> {
                    if (input != null && !TextUtils.isEmpty(picked)) {
                        input.setText(picked);
                        input.setSelection(picked.length());
                        input.requestFocus();
                    }
                }));
        }
        findViewById(R.id.btn_reply_cancel).setOnClickListener(v -> cancelReplyAndEditBar());
        wireAttendanceButtons();

        syncGroupThenLoad();
    }

    private void hideView(int id) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /** Grubun yerelde olduğunu doğrular; yoksa sunucudan grup listesini çeker. */
    private boolean hydrateLocalGroupOnWorker() {
        return hydrateLocalGroupOnWorker(false);
    }

    /**
     * Without a full sync, a cached group returns true at once with no network call.
     */
    private boolean hydrateLocalGroupOnWorker(boolean serverFullSync) {
        LansarelGroupsPrefs.LocalGroup inCache =
            LansarelGroupsPrefs.findById(this, groupId);
        if (!serverFullSync && inCache != null) {
            SystemClock.elapsedRealtime();
            return true;
        }
        try {
            java.util.List<LansarelGroupsPrefs.LocalGroup> groups =
                LansarelApi.fetchMyGroups(this, token);
            // The fetch time is recorded only after the fetch itself returns without throwing.
            lastFullHydrateAtMs = SystemClock.elapsedRealtime();
            LansarelGroupsPrefs.mergeFromServer(this, groups);
            if (groups != null) {
                LansarelGroupUnreadStore.applyServerMessageCounts(this, groups);
                // A successful fetch clears this group's unread count even when the group turns
                // out to be missing from the result.
                LansarelGroupUnreadStore.clear(this, groupId);
                for (LansarelGroupsPrefs.LocalGroup l : groups) {
                    if (l != null && groupId.equals(l.id)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
            /* ağ / sunucu yok — yerel önbellekte bu grup varsa aç */
            return LansarelGroupsPrefs.findById(this, groupId) != null;
        }
        // Reached when the fetch succeeded but the group was absent or the list was null. The
        // local copy and its unread count are removed, and the chat is reported as unavailable.
        LansarelGroupsPrefs.deleteById(this, groupId);
        LansarelGroupUnreadStore.clear(this, groupId);
        return false;
    }

    /** Yerel grup bilgisini sessizce sunucuya eşitler (yalnız üyeyse ve düzenleme yetkisi varsa). */
    private void mergeSyncGroupQuietOnWorker() {
        LansarelGroupsPrefs.LocalGroup local =
            LansarelGroupsPrefs.findById(this, groupId);
        if (local == null) {
            return;
        }
        // The sync is skipped unless the group is cached, the user's normalized phone is a member,
        // and the user may edit properties.
        String pn = LansarelApi.normalizePhone(SessionPrefs.getPhone(this));
        if (TextUtils.isEmpty(pn) || !local.memberPhonesNormalized.contains(pn)) {
            return;
        }
        if (!LansarelGroupsPrefs.canEditProperties(this, local)) {
            return;
        }
        ArrayList<String> members = new ArrayList<>(local.memberPhonesNormalized);
        // The cached name wins over the display name. A blank avatar URL is sent as null.
        String preferredName = !TextUtils.isEmpty(local.name) ? local.name : groupDisplayName;
        String av = local.avatarUrl != null && !local.avatarUrl.trim().isEmpty() ? local.avatarUrl.trim() : null;
        try {
            LansarelApi.syncGroupOnServer(this, token, groupId,
                preferredName != null ? preferredName : "",
                members, local.comment, av, false, local.parentGroupId);
        } catch (Exception ignored) {
        }
    }

    private void applyToolbarTitleFromLocalGroup() {
        LansarelGroupsPrefs.LocalGroup local =
            LansarelGroupsPrefs.findById(this, groupId);
        // With no cached name, only the avatar is rebound and the current title is kept.
        if (local == null || local.name.trim().isEmpty()) {
            bindGroupToolbarAvatar();
            return;
        }
        groupDisplayName = local.name.trim();
        TextView tvToolbar = findViewById(R.id.toolbar_chat_title);
        if (tvToolbar != null) {
            tvToolbar.setText(groupDisplayName);
        }
        bindGroupToolbarAvatar();
        wireAttendanceButtons();
    }

    private void bindGroupToolbarAvatar() {
        ImageView ivGroupAvatar =
            findViewById(R.id.toolbar_peer_avatar);
        if (ivGroupAvatar == null) {
            return;
        }
        ivGroupAvatar.setVisibility(View.VISIBLE);
        ivGroupAvatar.setClickable(true);
        ivGroupAvatar.setFocusable(true);
        LansarelGroupsPrefs.LocalGroup local =
            LansarelGroupsPrefs.findById(this, groupId);
        String av = local != null && local.avatarUrl != null
            ? local.avatarUrl.trim()
            : "";
        RequestOptions gro =
            new RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
                .dontAnimate()
                .override(640, 640)
                .circleCrop()
                .placeholder(android.R.drawable.sym_def_app_icon)
                .error(android.R.drawable.sym_def_app_icon)
                .fallback(android.R.drawable.sym_def_app_icon);

        if (av.isEmpty()) {
            try {
                // Clearing cancels any earlier load so it cannot replace the default icon
                // afterwards.
                Glide.with(this).clear(ivGroupAvatar);
            } catch (Exception ignored) {
            }
            ivGroupAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
        } else {
            // The server preview is capped at 512 pixels per side, and Glide then decodes it at
            // 640 x 640.
            String avatarPreviewUrl =
                LansarelApi.mediaUrlWithServerPreviewMax(
                    LansarelApi.absoluteUrl(this, av), 512);
            try {
                Glide.with(this).load(avatarPreviewUrl).apply(gro).into(ivGroupAvatar);
            } catch (Exception ignored) {
                ivGroupAvatar.setImageResource(
                    android.R.drawable.sym_def_app_icon);
            }
        }
        ivGroupAvatar.setOnClickListener(v -> {
            // The group is looked up at click time, so edits made after binding are used. A group
            // removed since binding makes the click do nothing.
            LansarelGroupsPrefs.LocalGroup ref =
                LansarelGroupsPrefs.findById(this, groupId);
            if (ref == null) {
                return;
            }
            LansarelGroupActionsMenu.show(
                this,
                ref,
                () -> {
                    applyToolbarTitleFromLocalGroup();
                    refreshSubgroupsStrip();
                });
        });
        /* Uzun basma da normal tıklamayla aynı menüyü açar. */
        ivGroupAvatar.setOnLongClickListener(v -> {
            v.performClick();
            return true;
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null intent is ignored. Otherwise the new intent replaces the stored one so later
        // getIntent() reads see its extras.
        if (intent == null) {
            return;
        }
        setIntent(intent);
        switchToGroupFromIntent(intent);
    }

}

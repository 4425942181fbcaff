package com.lansarel.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

/** Групповой чат: серверная группа. */
public final class GroupChatActivity extends AppCompatActivity {

    private String groupId = "";

    private String groupDisplayName = "";
    private String token = "";
    private String myPhone = "";
    private ChatAdapter adapter;
    private RecyclerView rv;
    private TextToSpeech chatTts;
    private ActivityResultLauncher<Intent> recordInlineVideo;
    private View replyBar;
    private TextView replyPreviewTv;
    private ImageButton btnReplyHistory;
    private String pendingReplyMessageId;
    private String pendingReplyPreview;
    private String pendingEditMessageId;
    private boolean pendingEditIsMediaCaption;
    /**
     * A single thread, so network jobs from this screen run one at a time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private void showForwardMessageDialog(@NonNull List<ContactItem> contacts, @NonNull ChatMessage msg) {
        if (contacts.isEmpty()) {
            Toast.makeText(this, R.string.chat_no_contacts_to_send, Toast.LENGTH_SHORT).show();
            return;
        }
        View fv = getLayoutInflater().inflate(R.layout.dialog_forward_recipients, null);
        RecyclerView frv = fv.findViewById(R.id.rv_forward);
        frv.setLayoutManager(new LinearLayoutManager(this));
        ForwardPickAdapter adapter = new ForwardPickAdapter(contacts);
        frv.setAdapter(adapter);
        LansarelForwardDialogSearch.bind(fv, adapter);
        Button btnSend = fv.findViewById(R.id.btn_forward_send);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.chat_msg_forward)
                .setView(fv)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The send button sits inside the custom view rather than being a dialog button, so an
        // empty selection can keep the dialog open.
        btnSend.setOnClickListener(x -> {
            List<ContactItem> sel = adapter.getSelectedContacts();
            if (sel.isEmpty()) {
                Toast.makeText(this, R.string.forward_select_at_least_one, Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            io.execute(() -> forwardSelectedPrivate(sel, msg));
        });
        dialog.show();
    }

    /**
     * Runs on the io executor. Each recipient is sent to on its own, so one failure does not stop
     * the rest. Only the last error is kept.
     */
    private void forwardSelectedPrivate(@Nullable List<ContactItem> contacts, @Nullable ChatMessage msg) {
        if (msg == null || contacts == null || contacts.isEmpty()) return;
        String type = ChatAdapter.resolveForwardType(msg);
        String text = ChatAdapter.forwardCaption(msg);
        String mediaUrl = ChatAdapter.resolveForwardMediaUrl(msg);
        String fileName = ChatAdapter.resolveForwardFileName(msg, type);
        int sent = 0;
        Exception lastErr = null;
        for (ContactItem c : contacts) {
            try {
                if (c.isGroupTarget) {
                    // Plain text is forwarded without media URL or file name.
                    if ("text".equals(type)) {
                        LansarelApi.sendGroupMessage(this, token, c.id, "text", text, null, null, null);
                    } else {
                        LansarelApi.sendGroupMessage(this, token, c.id, type, text, mediaUrl, fileName, null);
                    }
                } else {
                    String to = LansarelApi.normalizePhone(c.id);
                    // If the id does not normalize as a phone, it is sent to as given, with
                    // whitespace trimmed.
                    if (to == null) to = c.id.trim();
                    if ("text".equals(type)) {
                        LansarelApi.sendMessage(this, token, to, "text", text, null, null);
                    } else {
                        LansarelApi.sendMessage(this, token, to, type, text, mediaUrl, fileName);
                    }
                }
                sent++;
            } catch (Exception ex) {
                lastErr = ex;
            }
        }
        int finalSent = sent;
        Exception finalErr = lastErr;
        runOnUiThread(() -> {
            // If any send succeeded, only the count is shown and any failures stay silent. The
            // error text appears only when every recipient failed.
            if (finalSent > 0) {
                Toast.makeText(this, getString(R.string.forward_done, finalSent), Toast.LENGTH_SHORT).show();
            } else if (finalErr != null) {
                Toast.makeText(this, finalErr.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void copyToClipboard(@NonNull String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        cm.setPrimaryClip(ClipData.newPlainText("Lansarel", text));
        Toast.makeText(this, R.string.chat_msg_copied, Toast.LENGTH_SHORT).show();
    }

    private void speakChatText(@NonNull String text) {
        if (TextUtils.isEmpty(text)) return;
        if (chatTts == null) {
            // The engine is created on first use, and the first text is spoken from the init
            // callback once the engine is ready.
            chatTts = new TextToSpeech(this, status -> {
                if (status == TextToSpeech.SUCCESS && chatTts != null) {
                    chatTts.setLanguage(new Locale("ru", "RU"));
                    chatTts.setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build());
                    chatTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "gc_tts");
                } else {
                    Toast.makeText(this, R.string.chat_tts_failed, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // QUEUE_FLUSH drops whatever is being spoken and starts this text at once.
            chatTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "gc_tts");
        }
    }

    /**
     * Reply and edit are mutually exclusive, so starting a reply discards any pending edit.
     */
    private void setPendingReplyFromMessage(@Nullable ChatMessage msg) {
        if (msg == null || TextUtils.isEmpty(msg.id)) return;
        pendingEditMessageId = null;
        pendingEditIsMediaCaption = false;
        pendingReplyMessageId = msg.id;
        pendingReplyPreview = buildReplyPreview(msg);
        updateReplyEditBar();
    }

    private void updateReplyEditBar() {
        if (replyBar == null || replyPreviewTv == null) return;
        // Edit mode takes priority over reply mode: the bar is shown without a preview or history
        // button.
        if (!TextUtils.isEmpty(pendingEditMessageId)) {
            replyBar.setVisibility(View.VISIBLE);
            replyPreviewTv.setVisibility(View.GONE);
            if (btnReplyHistory != null) btnReplyHistory.setVisibility(View.GONE);
            refreshComposerSubmitButtons();
            return;
        }
        if (!TextUtils.isEmpty(pendingReplyMessageId)) {
            replyBar.setVisibility(View.VISIBLE);
            replyPreviewTv.setVisibility(View.VISIBLE);
            replyPreviewTv.setText(getString(R.string.chat_reply_to_prefix, pendingReplyPreview));
            if (btnReplyHistory != null) btnReplyHistory.setVisibility(View.VISIBLE);
            refreshComposerSubmitButtons();
            return;
        }
        replyBar.setVisibility(View.GONE);
        // Restore the preview's visibility while the bar is hidden, so the next reply shows it
        // again.
        replyPreviewTv.setVisibility(View.VISIBLE);
        if (btnReplyHistory != null) btnReplyHistory.setVisibility(View.GONE);
        refreshComposerSubmitButtons();
    }

    /** Ввод: рост до 28% высоты экрана, со скроллом если текст длиннее; курсор не уезжает из видимой зоны. */
    private void bindChatInputAutosize(@Nullable EditText et) {
        if (et == null) return;
        float d = getResources().getDisplayMetrics().density;
        int minH = Math.round(44f * d);
        int maxH = Math.round(176f * d);
        // Max height is 28% of the screen height, kept between 44dp and 176dp. Example: density
        // 2.0 and 2000px height give a target of 560, a max of 352 and a min of 88, so the result
        // is 352px.
        int target = (int) (getResources().getDisplayMetrics().heightPixels * 0.28f);
        et.setMaxHeight(Math.max(Math.min(target, maxH), minH));
        et.setVerticalScrollBarEnabled(true);
        Runnable keepCursor = () -> {
            try {
                int sel = et.getSelectionEnd();
                if (sel < 0) sel = et.length();
                et.bringPointIntoView(sel);
            } catch (Exception ignored) { }
        };
        et.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Capture the selection now, because the layout change posted below can move it.
                final int selStart = et.getSelectionStart();
                final int selEnd = et.getSelectionEnd();
                // Posted so that the height reset and the scroll happen after the text change has
                // been applied to the layout.
                et.post(() -> {
                    ViewGroup.LayoutParams lp = et.getLayoutParams();
                    // Forcing WRAP_CONTENT lets the field grow with the text up to the max height
                    // set above.
                    if (lp != null && lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        et.setLayoutParams(lp);
                        et.requestLayout();
                    }
                    try {
                        int len = et.length();
                        // Clamp the saved selection to the current length. A negative end falls
                        // back to the start.
                        int a = Math.max(0, Math.min(selStart, len));
                        int b = Math.max(0, Math.min(selEnd >= 0 ? selEnd : selStart, len));
                        if (et.getSelectionStart() != a || et.getSelectionEnd() != b) {
                            et.setSelection(a, b);
                        }
                        et.bringPointIntoView(b);
                    } catch (Exception ignored) {
                        // If restoring the selection throws, just scroll the current cursor into
                        // view.
                        et.post(keepCursor);
                    }
                });
            }
        });
        et.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Two delayed attempts, so the cursor is brought into view again if the layout is
                // still changing after focus.
                et.postDelayed(keepCursor, 120);
                et.postDelayed(keepCursor, 320);
            }
        });
        et.setOnClickListener(v -> et.post(keepCursor));
    }

    /** Режим редактирования: показываем «заменить», скрываем отправку и отложенную отправку. */
    private void refreshComposerSubmitButtons() {
        View btnSend = findViewById(R.id.btn_send);
        View btnReplace = findViewById(R.id.btn_replace);
        View btnDefer = findViewById(R.id.btn_defer_send);
        View splitSend = findViewById(R.id.chat_send_split);
        if (btnSend == null) return;
        boolean edit = !TextUtils.isEmpty(pendingEditMessageId);
        if (btnReplace != null) btnReplace.setVisibility(edit ? View.VISIBLE : View.GONE);
        // When the split send container exists, it is hidden in edit mode instead of the send
        // button itself.
        if (splitSend != null) splitSend.setVisibility(edit ? View.GONE : View.VISIBLE);
        else btnSend.setVisibility(edit ? View.GONE : View.VISIBLE);
        if (btnDefer != null) btnDefer.setVisibility(edit ? View.GONE : View.VISIBLE);
        // Outside edit mode the send button is always visible, even when its container controls
        // visibility.
        if (!edit) btnSend.setVisibility(View.VISIBLE);
    }

    private void clearPendingReply() {
        pendingReplyMessageId = null;
        pendingReplyPreview = null;
        updateReplyEditBar();
    }

    private void cancelReplyAndEditBar() {
        boolean wasEdit = !TextUtils.isEmpty(pendingEditMessageId);
        pendingReplyMessageId = null;
        pendingReplyPreview = null;
        pendingEditMessageId = null;
        pendingEditIsMediaCaption = false;
        updateReplyEditBar();
        // The keyboard is hidden only when an edit is cancelled, not when only a reply is cleared.
        if (wasEdit) hideChatSoftKeyboard();
    }

    @NonNull
    private String buildReplyPreview(@Nullable ChatMessage msg) {
        if (msg == null) return "";
        // Trimmed text wins over the media type when choosing the preview.
        if (msg.text != null && !msg.text.trim().isEmpty()) {
            String t = msg.text.trim();
            // Previews are at most 58 characters: 57 characters plus an ellipsis. Example: a
            // 100-character text becomes its first 57 characters followed by "…".
            return t.length() > 60 ? t.substring(0, 57) + "…" : t;
        }
        if (msg.type != null && msg.type.startsWith("video")) return getString(R.string.chat_reply_video);
        if (msg.type != null && msg.type.startsWith("image")) return getString(R.string.chat_reply_photo);
        if (msg.mediaUrl != null && !msg.mediaUrl.trim().isEmpty()) {
            String tp = msg.type != null ? msg.type : "";
            if ("video".equals(tp)) return getString(R.string.chat_reply_video);
            if ("image".equals(tp)) return getString(R.string.chat_reply_photo);
        }
        return getString(R.string.chat_reply_text);
    }

    /** Метаданные ответа ({@code reply}) для отправляемого сообщения, либо null, если ответа нет. */
    @Nullable
    private JSONObject makeReplyMetaIfAny() {
        // Produces {"reply":{"id":…,"preview":…}} with a null preview sent as an empty string. A
        // JSON failure yields null, so the message goes out without reply data.
        if (TextUtils.isEmpty(pendingReplyMessageId)) return null;
        try {
            JSONObject root = new JSONObject();
            JSONObject rep = new JSONObject();
            rep.put("id", pendingReplyMessageId);
            rep.put("preview", pendingReplyPreview != null ? pendingReplyPreview : "");
            root.put("reply", rep);
            return root;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks for the replied-to message in this order: adapter rows, then loaded raw messages
     * (which may hold hidden ones), then the server. Network work runs on the io executor and
     * every list change is made on the UI thread.
     */
    private void jumpToRepliedGroupMessage(@Nullable String targetId) {
        if (TextUtils.isEmpty(targetId)) return;
        int idx = indexOfGroupMessageInAdapter(targetId);
        if (idx >= 0) {
            scrollToGroupMessageIndex(idx, targetId);
            return;
        }
        if (findInLoadedRaw(targetId) != null) {
            // The target is loaded but not shown; make it visible, then look it up again.
            applyVisibleFromLoadedRaw(targetId);
            scheduleClearForceShowStruck();
            idx = indexOfGroupMessageInAdapter(targetId);
            if (idx >= 0) {
                scrollToGroupMessageIndex(idx, targetId);
                return;
            }
        }
        Toast.makeText(this, R.string.chat_reply_jump_loading, Toast.LENGTH_SHORT).show();
        io.execute(() -> {
            try {
                // Ask the server for a page around the target. It is used only if the target
                // really is in it; otherwise, or on any error, fall back to paging backwards.
                List<ChatMessage> aroundPage = LansarelApi.fetchGroupMessages(this, token, groupId, null, null, 50, targetId);
                if (aroundPage != null) {
                    boolean found = false;
                    for (ChatMessage m : aroundPage) {
                        if (m != null && targetId.equals(m.id)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        runOnUiThread(() -> {
                            applyStrikeActionsFromMessages(aroundPage);
                            prependLoadedRawMessages(aroundPage);
                            adapter.prependOlder(filterUiMessages(aroundPage, targetId));
                            int j = indexOfGroupMessageInAdapter(targetId);
                            if (j < 0 && findInLoadedRaw(targetId) != null) {
                                applyVisibleFromLoadedRaw(targetId);
                            }
                            scheduleClearForceShowStruck();
                            j = indexOfGroupMessageInAdapter(targetId);
                            if (j >= 0) scrollToGroupMessageIndex(j, targetId);
                        });
                        return;
                    }
                }
            } catch (Exception ignored) { }
            try {
                String before = null;
                // The first adapter item is the oldest loaded message and becomes the paging
                // cursor.
                if (!adapter.getItems().isEmpty()) {
                    before = adapter.getItems().get(0).id;
                }
                // Nothing is loaded, so load the newest page, replace the list, and look for the
                // target there only.
                if (TextUtils.isEmpty(before)) {
                    List<ChatMessage> page0 = LansarelApi.fetchGroupMessages(this, token, groupId, null, null, 50);
                    runOnUiThread(() -> {
                        applyStrikeActionsFromMessages(page0);
                        replaceLoadedRawMessages(page0);
                        adapter.setItems(visibleGroupMessages(page0, targetId));
                        scheduleClearForceShowStruck();
                        int j = indexOfGroupMessageInAdapter(targetId);
                        if (j >= 0) scrollToGroupMessageIndex(j, targetId);
                        else Toast.makeText(this, R.string.chat_reply_jump_missing, Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
                boolean foundInPage = false;
                // Page backwards at most 50 times with 50 messages each, so at most 2500 older
                // messages are pulled in before the search gives up.
                for (int guard = 0; guard < 50; guard++) {
                    if (TextUtils.isEmpty(before)) break;
                    List<ChatMessage> page = LansarelApi.fetchGroupMessages(this, token, groupId, null, before, 50);
                    if (page == null || page.isEmpty()) break;
                    // The first element of the page is the next "before" cursor, read before the
                    // page is handed to the UI thread.
                    String nextBefore = page.get(0) != null ? page.get(0).id : null;
                    for (ChatMessage m : page) {
                        if (m != null && targetId.equals(m.id)) {
                            foundInPage = true;
                            break;
                        }
                    }
                    final List<ChatMessage> pageFinal = page;
                    // The latch makes the worker wait until the UI thread has merged this page
                    // before fetching the next one, so pages are prepended oldest-last in order.
                    // After 8 seconds it moves on anyway.
                    final CountDownLatch latch = new CountDownLatch(1);
                    runOnUiThread(() -> {
                        applyStrikeActionsFromMessages(pageFinal);
                        prependLoadedRawMessages(pageFinal);
                        adapter.prependOlder(filterUiMessages(pageFinal, targetId));
                        latch.countDown();
                    });
                    try {
                        latch.await(8, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    if (foundInPage) break;
                    // Stop when the cursor would not advance or a short page shows that the start
                    // of the history was reached.
                    if (nextBefore == null || nextBefore.equals(before) || page.size() < 50) {
                        break;
                    }
                    before = nextBefore;
                }
                final boolean foundFinal = foundInPage;
                runOnUiThread(() -> {
                    int j = indexOfGroupMessageInAdapter(targetId);
                    if (j < 0 && findInLoadedRaw(targetId) != null) {
                        applyVisibleFromLoadedRaw(targetId);
                    }
                    scheduleClearForceShowStruck();
                    j = indexOfGroupMessageInAdapter(targetId);
                    // Scroll only when the target was seen on a fetched page and is now in the
                    // adapter; otherwise report it as missing.
                    if (foundFinal && j >= 0) scrollToGroupMessageIndex(j, targetId);
                    else Toast.makeText(this, R.string.chat_reply_jump_missing, Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, R.string.chat_reply_jump_missing, Toast.LENGTH_SHORT).show());
            }
        });
    }

    private int indexOfGroupMessageInAdapter(String messageId) {
        if (TextUtils.isEmpty(messageId)) return -1;
        List<ChatMessage> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            ChatMessage m = items.get(i);
            if (m != null && messageId.equals(m.id)) return i;
        }
        return -1;
    }

    private void scrollToGroupMessageIndex(int index, String messageId) {
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(index, 40);
            adapter.setReturnHighlightMessageId(messageId);
            mainHandler.postDelayed(adapter::clearReturnHighlight, 2500);
        }
    }

    private void startCameraPhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The camera is not started here; request code 701 identifies this request when the
            // permission result arrives.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 701);
            return;
        }
        launchCameraPhotoPreferred();
    }

    private void startCameraVideo() {
        // Video needs both camera and microphone; only the permissions still missing are
        // requested, under code 702.
        ArrayList<String> need = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.RECORD_AUDIO);
        }
        if (!need.isEmpty()) {
            ActivityCompat.requestPermissions(this, need.toArray(new String[0]), 702);
            return;
        }
        launchCameraVideoPreferred();
    }

    private void launchCameraVideoPreferred() {
        // On API 26 and above the in-app capture activity is used, with mode 0 for video and mode
        // 1 for photo through the same launcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent i = new Intent(this, ChatCameraVideoActivity.class);
            i.putExtra("chat_cam_capture_mode", 0);
            recordInlineVideo.launch(i);
        } else {
            launchCameraVideoInner();
        }
    }
    private void launchCameraPhotoPreferred() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent i = new Intent(this, ChatCameraVideoActivity.class);
            i.putExtra("chat_cam_capture_mode", 1);
            recordInlineVideo.launch(i);
        } else {
            launchCameraPhotoInner();
        }
    }
    /**
     * Can be called again to refresh the bar, so it recomputes every visibility and re-sets every
     * listener each time.
     */
    private void wireAttendanceButtons() {
        View bar = findViewById(R.id.attendance_buttons_bar);
        View start = findViewById(R.id.btn_attendance_start);
        View finish = findViewById(R.id.btn_attendance_finish);
        View newMonth = findViewById(R.id.btn_attendance_new_month);
        if (bar == null) return;
        boolean isAttendanceGroup = AttendanceStampHelper.isAttendanceGroupName(groupDisplayName);
        bar.setVisibility(isAttendanceGroup ? View.VISIBLE : View.GONE);
        if (!isAttendanceGroup) {
            return;
        }
        LansarelGroupsPrefs.LocalGroup lg = LansarelGroupsPrefs.findById(this, groupId);
        // An unknown local group means no members and no founder phone.
        List<String> members = lg != null ? lg.memberPhonesNormalized : Collections.<String>emptyList();
        ArrayList<String> trackers = AttendanceStampHelper.resolveTrackers(
                this,
                groupId,
                groupDisplayName,
                members,
                lg != null ? lg.founderPhoneNormalized : null);
        boolean allowMark = AttendanceStampHelper.canMarkAttendance(groupDisplayName, trackers, members, myPhone);
        boolean isAdmin = SessionPrefs.isAdmin(this);
        // Users who can neither mark nor administer get no buttons, but the shift HUD and period
        // auto-close still run.
        if (!allowMark && !isAdmin) {
            bar.setVisibility(View.GONE);
            ensureAttendanceShiftHud();
            maybeAutoCloseAttendancePeriod();
            refreshAttendanceShiftHud(true);
            return;
        }

        // An admin who cannot mark sees only the new-month button.
        if (start != null) start.setVisibility(allowMark ? View.VISIBLE : View.GONE);
        if (finish != null) finish.setVisibility(allowMark ? View.VISIBLE : View.GONE);
        if (newMonth != null) {
            newMonth.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
            newMonth.setOnClickListener(v -> {
                // Admin rights are checked again on click, since they can change after wiring.
                if (!SessionPrefs.isAdmin(this)) {
                    Toast.makeText(this, R.string.attendance_new_month_admin_only, Toast.LENGTH_SHORT).show();
                    return;
                }
                confirmAttendanceNewMonthStep1();
            });
        }

        boolean hasStart = AttendanceSessionPrefs.hasPendingStart(this, groupId, myPhone);
        if (finish != null) {
            // Start and finish alternate: finish is enabled only with a pending start, start only
            // without one, and the disabled button is dimmed.
            finish.setEnabled(hasStart);
            finish.setAlpha(hasStart ? 1f : 0.45f);
            finish.setOnClickListener(v -> {
                // State is checked again on click, and a mismatch rewires the bar to match the
                // stored state.
                if (!AttendanceSessionPrefs.hasPendingStart(this, groupId, myPhone)) {
                    Toast.makeText(this, R.string.attendance_need_start_first, Toast.LENGTH_SHORT).show();
                    wireAttendanceButtons();
                    return;
                }
                launchAttendanceCamera("finish");
            });
        }
        if (start != null) {
            start.setEnabled(!hasStart);
            start.setAlpha(hasStart ? 0.45f : 1f);
            start.setOnClickListener(v -> {
                if (AttendanceSessionPrefs.hasPendingStart(this, groupId, myPhone)) {
                    Toast.makeText(this, R.string.attendance_need_finish_first, Toast.LENGTH_SHORT).show();
                    wireAttendanceButtons();
                    return;
                }
                launchAttendanceCamera("start");
            });
        }
        ensureAttendanceShiftHud();
        maybeAutoCloseAttendancePeriod();
        refreshAttendanceShiftHud(true);
    }
}

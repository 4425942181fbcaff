package com.lansarel.app;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

public final class GroupChatActivity extends AppCompatActivity {
    private String groupId = "";
    private String token = "";
    private String myPhone = "";

    private ChatAdapter adapter;
    private AtomicBoolean uploadCancel = new AtomicBoolean(false);
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private EditText input;
    private Uri cameraVideoUri;
    private File cameraVideoFile;
    private ProgressBar uploadProgress;
    private ProgressBar sendSpin;
    private boolean textSendInFlight;

    private final ExecutorService sendIo = Executors.newSingleThreadExecutor();

    private String pendingEditMessageId;

    private boolean pendingEditIsMediaCaption;

    private String pendingFocusMessageId;

    private ActivityResultLauncher<Uri> takeVideo;
    private String pendingAttendanceKind;

    private String lastTextSent = "";

    private long lastTextSendElapsedMs;

    private final Map<String, ChatAdapter.StrikeStyle> localStrikeStyles = new HashMap<>();

    /** Скрывать зачёркнутые сообщения. */
    private boolean hideStruckMessages;

    private boolean fillingVisibleForHideStruck;

    private volatile String olderFetchBeforeId;
    private volatile boolean hasMoreOlder = true;

    /** Сырой список сообщений с сервера. */
    private final List<ChatMessage> loadedRawMessages = new ArrayList<>();

    /** Результат постраничной подгрузки истории. */
    private static final class HistoryFillBundle {
        final ArrayList<ChatMessage> messages = new ArrayList<>();
        String olderBeforeId;
        boolean hasMoreOlder = true;
    }

    private void launchCameraVideoInner() {
        try {
            File dir = CameraOutDir.get(this);
            String fname = buildCameraMediaFileName(true, System.currentTimeMillis());
            cameraVideoFile = new File(dir, fname);
            // The authority must match the FileProvider declared for this package, or
            // getUriForFile throws and the error is shown as a toast.
            cameraVideoUri = androidx.core.content.FileProvider.getUriForFile(
                    this, getPackageName() + ".fileprovider", cameraVideoFile);
            takeVideo.launch(cameraVideoUri);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private String buildCameraMediaFileName(boolean video, long ts) {
        // Locale.US keeps ASCII digits in the stamp, giving names like
        // "video_<yyyyMMdd_HHmmss>_6789.mp4".
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new java.util.Date(ts));
        String ext = video ? ".mp4" : ".jpg";
        String prefix = video ? "video_" : "photo_";
        return prefix + stamp + "_" + last4Digits(myPhone) + ext;
    }

    /**
     * Keeps only digits and returns the last four. "+7 912 345-67-89" gives "6789", "12" gives
     * "0012", and null or no digits give "0000".
     */
    private static String last4Digits(String phone) {
        String p = phone == null ? "" : phone.replaceAll("\\D+", "");
        if (p.length() >= 4) return p.substring(p.length() - 4);
        if (p.isEmpty()) return "0000";
        return ("0000" + p).substring(("0000" + p).length() - 4);
    }

    private void openGroupRation() {
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        ChatRationHoldRecorder.open(
                this,
                mainHandler,
                io,
                token,
                (ctx, tok, file, durMs, txt, prog, done) -> {
                    LansarelApi.UploadProgressListener uprog =
                            prog != null ? (pct -> prog.accept(pct)) : null;
                    String url = LansarelApi.uploadMediaFromUriWithRetry(
                            ctx, tok, Uri.fromFile(file), file.getName(), "audio/mp4", null, uprog,
                            file.length(), file.lastModified()
                    );
                    org.json.JSONObject mo = new org.json.JSONObject();
                    mo.put("ration", true);
                    // Duration is recorded only when positive. Text is stored trimmed in meta only
                    // if non-blank, while the message body keeps it untrimmed.
                    if (durMs > 0) mo.put("rationDurationMs", durMs);
                    if (txt != null && !txt.trim().isEmpty()) {
                        mo.put("rationText", txt.trim());
                    }
                    LansarelApi.sendGroupMessage(
                            ctx, tok, groupId, "audio", txt != null ? txt : "", url, file.getName(), mo);
                    // UI work is posted to the main thread; the callback runs on the io executor.
                    ctx.runOnUiThread(() -> {
                        Toast.makeText(ctx, R.string.chat_sent, Toast.LENGTH_SHORT).show();
                        reloadFull(false, true);
                        done.onPosted();
                    });
                },
                4412, // код запроса разрешений для рации
                new ChatRationHoldRecorder.OnPosted() {
                    @Override
                    public void onPosted() {}

                    @Override
                    public void onError(String msg) {
                        Toast.makeText(GroupChatActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 4412 must match the request code passed to the recorder. It is handled first, so a
        // denial there shows no toast and leaves pendingAttendanceKind untouched.
        if (requestCode == 4412) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.chat_ration_dialog_hint, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // An empty result array means the request was cancelled; the pending attendance capture is
        // dropped.
        if (grantResults.length == 0) {
            pendingAttendanceKind = null;
            return;
        }
        for (int g : grantResults) {
            if (g != PackageManager.PERMISSION_GRANTED) {
                pendingAttendanceKind = null;
                Toast.makeText(this, R.string.chat_permission_denied, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // 701 resumes a pending attendance capture if one was stored, otherwise opens the photo
        // camera. 702 opens the video camera.
        if (requestCode == 701) {
            if (!TextUtils.isEmpty(pendingAttendanceKind)) {
                String k = pendingAttendanceKind;
                pendingAttendanceKind = null;
                launchAttendanceCamera(k);
            } else {
                launchCameraPhotoPreferred();
            }
        } else if (requestCode == 702) {
            launchCameraVideoPreferred();
        }
    }

    /** Пока идёт запрос на сервер — блокируем кнопки отправки. */
    private void setGroupComposerSendButtonsEnabled(boolean enabled) {
        View b1 = findViewById(R.id.btn_send);
        if (b1 != null) {
            b1.setEnabled(enabled);
            // Disabled buttons are dimmed to 0.55 alpha, and the spinner shows while they are
            // disabled.
            b1.setAlpha(enabled ? 1f : 0.55f);
        }
        View b2 = findViewById(R.id.btn_defer_send);
        if (b2 != null) {
            b2.setEnabled(enabled);
            b2.setAlpha(enabled ? 1f : 0.55f);
        }
        View b3 = findViewById(R.id.btn_replace);
        if (b3 != null) {
            b3.setEnabled(enabled);
            b3.setAlpha(enabled ? 1f : 0.55f);
        }
        if (sendSpin != null) {
            sendSpin.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
    }

    /** Нужно ли копировать видео по URI в стабильный файл перед выгрузкой. */
    private boolean shouldStableCopyRecordedVideoUri(Uri in, String resolvedMime, String displayName, boolean fromCameraCapture) {
        if (in == null) return false;
        // Non-video input is never copied. Camera captures always are, other sources only when
        // they use a content scheme.
        if (!looksLikeVideoMimeOrName(resolvedMime, displayName)) return false;
        if (fromCameraCapture) return true;
        return "content".equalsIgnoreCase(in.getScheme());
    }

    private static boolean looksLikeVideoMimeOrName(String mime, String displayName) {
        if (mime != null && mime.toLowerCase(Locale.US).startsWith("video/")) return true;
        if (displayName == null) return false;
        String dn = displayName.toLowerCase(Locale.US);
        // A query suffix is dropped before the extension check, so "clip.MP4?x=1" counts as video.
        int q = dn.indexOf('?');
        if (q >= 0) dn = dn.substring(0, q);
        return dn.endsWith(".mp4") || dn.endsWith(".mov") || dn.endsWith(".mkv")
                || dn.endsWith(".webm") || dn.endsWith(".3gp") || dn.endsWith(".m4v")
                || dn.endsWith(".avi");
    }

    private static String normalizeVideoMimeIfNeeded(String resolvedMime, String displayName) {
        if (resolvedMime != null && resolvedMime.toLowerCase(Locale.US).startsWith("video/")) {
            return resolvedMime;
        }
        // A video detected only by file name is labeled "video/mp4" whatever its extension, e.g.
        // ".mkv". A null type becomes "application/octet-stream".
        if (looksLikeVideoMimeOrName(resolvedMime, displayName)) return "video/mp4";
        return resolvedMime == null ? "application/octet-stream" : resolvedMime;
    }

    /**
     * До 3 попыток выгрузки с растущей паузой между ними.
     */
    private String uploadGroupMediaWithRetry(ChatMediaPrep.PrepResult p, long contentLength) throws Exception {
        final int maxAttempts = 3;
        Exception last = null;
        for (int a = 1; a <= maxAttempts; a++) {
            try {
                return LansarelApi.uploadMediaFromUri(
                        this,
                        token,
                        p.uri,
                        p.fileName,
                        p.mime,
                        uploadCancel,
                        pct -> runOnUiThread(() -> {
                            uploadProgress.setIndeterminate(false);
                            uploadProgress.setMax(100);
                            uploadProgress.setProgress(pct);
                        }),
                        contentLength,
                        p.lastModifiedMs
                );
            } catch (InterruptedIOException e) {
                throw e;
            } catch (Exception e) {
                last = e;
                LansarelErrorLog.e(this, "group.upload",
                        "attempt " + a + "/" + maxAttempts
                                + " mime=" + p.mime + " size=" + contentLength, e);
                // Errors judged permanent stop the loop immediately. Others wait 2500 ms, then
                // 5000 ms.
                if (a >= maxAttempts || LansarelApi.isPermanentUploadError(e)) {
                    throw e;
                }
                SystemClock.sleep(2500L * a);
            }
        }
        if (last != null) throw last;
        throw new IllegalStateException("upload_failed");
    }

    private void sendTextNow() {
        String text = input.getText() != null ? input.getText().toString().trim() : "";
        // Editing a media caption may submit empty text; every other send needs non-blank text.
        boolean mediaCaptionEdit =
                !TextUtils.isEmpty(pendingEditMessageId) && pendingEditIsMediaCaption;
        if (text.isEmpty() && !mediaCaptionEdit) {
            Toast.makeText(this, R.string.chat_empty_text, Toast.LENGTH_SHORT).show();
            return;
        }
        if (textSendInFlight) return;
        final String editId = pendingEditMessageId;
        final boolean isEdit = !TextUtils.isEmpty(editId);
        final long now = SystemClock.elapsedRealtime();

        // Ignores the same new text tapped again within 1500 ms. Edits are exempt from this check.
        if (!isEdit && text.equals(lastTextSent) && (now - lastTextSendElapsedMs) < 1500L) {
            return;
        }
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }

        // The duplicate guard is only armed once a send is actually going to start.
        lastTextSent = text;
        lastTextSendElapsedMs = now;

        // Edits show no optimistic row. The saved row is patched in place, then the list is
        // reloaded.
        if (isEdit && editId != null) {
            textSendInFlight = true;
            setGroupComposerSendButtonsEnabled(false);
            hideChatSoftKeyboard();
            sendIo.execute(() -> {
                try {
                    ChatMessage saved = LansarelApi.editGroupMessage(this, token, groupId, editId, text);
                    runOnUiThread(() -> {
                        input.setText("");
                        cancelReplyAndEditBar();
                        hideChatSoftKeyboard();
                        adapter.patchMessageRow(saved);
                        reloadFull(false, false);
                        Toast.makeText(this, R.string.chat_sent, Toast.LENGTH_SHORT).show();
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(this, formatGroupApiError(e), Toast.LENGTH_LONG).show());
                } finally {
                    runOnUiThread(() -> setGroupComposerSendButtonsEnabled(true));
                    textSendInFlight = false;
                }
            });
            return;
        }

        final JSONObject replyMeta = makeReplyMetaIfAny();
        if (replyMeta != null && !TextUtils.isEmpty(text)) {
            ChatReplyHistoryPrefs.note(this, text);
        }

        // Placeholder id from elapsedRealtime; it is swapped for the server row when the send
        // returns.
        final String localId = "local_" + SystemClock.elapsedRealtime();
        ChatMessage optimistic = new ChatMessage(
                localId,
                myPhone != null ? myPhone : "",
                "__group__",
                System.currentTimeMillis(),
                "text",
                text,
                null,
                null,
                0L,
                false,
                false,
                replyMeta
        );
        input.setText("");
        clearPendingReply();
        adapter.append(optimistic);
        scrollEnd();
        final JSONObject replyMetaForSend = replyMeta;
        textSendInFlight = true;
        setGroupComposerSendButtonsEnabled(false);
        sendIo.execute(() -> {
            try {
                ChatMessage real = LansarelApi.sendGroupMessage(this, token, groupId, "text", text, null, null, replyMetaForSend);
                runOnUiThread(() -> {
                    // If the placeholder is already gone (for example after a reload), the server
                    // row is appended instead.
                    if (!adapter.replaceById(localId, real)) {
                        adapter.mergeAppend(java.util.Collections.singletonList(real));
                    }
                    scrollEnd();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    adapter.removeById(localId);
                    // Failed text goes back into the input only when the user has not typed
                    // something new.
                    if (TextUtils.isEmpty(input.getText() == null ? "" : input.getText().toString().trim())) {
                        input.setText(text);
                        input.setSelection(text.length());
                    }
                    Toast.makeText(this, formatGroupApiError(e), Toast.LENGTH_LONG).show();
                });
            } finally {
                // The in-flight flag and buttons are reset on the UI thread whether the send
                // succeeded or failed.
                runOnUiThread(() -> {
                    textSendInFlight = false;
                    setGroupComposerSendButtonsEnabled(true);
                });
            }
        });
    }

    private void loadInitialMessages() {
        if (TextUtils.isEmpty(token)) return;

        // Stays true until either the fetched history or the offline fallback has been applied on
        // the UI thread.
        fillingVisibleForHideStruck = true;

        LansarelPushSyncHelper.enqueueGroup(this, groupId);

        io.execute(() -> {
            try {
                LansarelApi.pickFastestReachableBase(this);
            } catch (Throwable ignored) { }

            final int maxAttempts = 3;
            Exception last = null;

            for (int attempt = 0; attempt < maxAttempts; attempt++) {
                try {
                    // Each retry clears the stored API base, picks a new one, then sleeps 800 ms
                    // and 1600 ms before the second and third attempts.
                    if (attempt > 0) {
                        try {

                            ApiBaseStore.clear(this);
                            LansarelApi.pickFastestReachableBase(this);
                        } catch (Throwable ignored) { }

                        try {
                            Thread.sleep(800L * attempt);
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                        }
                    }

                    // The lighter mode fetches at most 3 pages and stops at 4 visible rows.
                    // Otherwise up to 40 pages of 50 rows (2000) are fetched, stopping at 40
                    // visible.
                    final boolean lite = LansarelApi.shouldPreferPublicApiBase(this);
                    final int maxPages = lite ? 3 : 40;
                    final int targetVisible = lite ? 4 : 40;
                    final HistoryFillBundle fill =
                            fetchGroupHistoryUntilVisibleEnough(null, 0, maxPages, targetVisible);

                    // The tail cache is written from the worker before the UI update. The offline
                    // fallback below reads that same cache.
                    LansarelChatTailCache.saveGroup(this, groupId, fill.messages);
                    LansarelPushPreviewStore.clearGroup(this, groupId);

                    runOnUiThread(() -> {
                        // A finishing activity gets no list update, so polling is not started.
                        if (isFinishing()) return;
                        fillingVisibleForHideStruck = false;
                        olderFetchBeforeId = fill.olderBeforeId;
                        hasMoreOlder = fill.hasMoreOlder;
                        applyStrikeActionsFromMessages(fill.messages);
                        replaceLoadedRawMessages(fill.messages);

                        adapter.setItems(prepareGroupMessagesForAdapter(fill.messages));

                        scheduleLinkPreviewBackfill(fill.messages);

                        if (!TextUtils.isEmpty(pendingFocusMessageId)) {
                            String fid = pendingFocusMessageId;
                            pendingFocusMessageId = null;
                            jumpToRepliedGroupMessage(fid);
                        } else {
                            scrollEnd();
                        }
                        scheduleMarkReadFromVisible();
                        startPolling();
                    });
                    return;
                } catch (Exception e) {
                    last = e;
                }
            }

            /* Сеть упорно падает: показываем последний локально сохранённый снимок, если есть. */
            final List<ChatMessage> snap =
                    LansarelChatTailCache.mergeOfflineGroup(this, groupId);
            final Exception fLast = last;
            runOnUiThread(() -> {
                fillingVisibleForHideStruck = false;
                if (snap != null && !snap.isEmpty()) {
                    applyStrikeActionsFromMessages(snap);
                    replaceLoadedRawMessages(snap);
                    adapter.setItems(prepareGroupMessagesForAdapter(snap));
                    scrollEnd();
                    startPolling();
                    Toast.makeText(
                            this,
                            "Сеть слабая — показаны сохранённые сообщения",
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    Toast.makeText(this, formatGroupApiError(fLast), Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /** Подгружает историю назад, пока не наберётся достаточно видимых сообщений. */
    private HistoryFillBundle fetchGroupHistoryUntilVisibleEnough(String startBeforeId, int skippedHiddenLocal)
            throws Exception {
        return fetchGroupHistoryUntilVisibleEnough(startBeforeId, skippedHiddenLocal, 40, 40);
    }

    private HistoryFillBundle fetchGroupHistoryUntilVisibleEnough(String startBeforeId, int skippedHiddenLocal,
                                                                  int maxPages, int targetVisible)
            throws Exception {
        // Snapshot of localStrikeStyles taken for the worker thread, so the fill loop never reads
        // the UI-owned map directly. Pages fetched below also add their own strike actions to it.
        final Map<String, ChatAdapter.StrikeStyle> strikeProbe = new HashMap<>();
        final Object lock = new Object();
        final boolean[] ready = {false};
        // Копию локальных стилей зачёркивания снимаем на UI-потоке и ждём её не дольше 2 секунд.
        runOnUiThread(() -> {
            synchronized (lock) {
                strikeProbe.putAll(localStrikeStyles);
                ready[0] = true;
                lock.notifyAll();
            }
        });
        // Waits up to 2000 ms in 200 ms slices. On timeout or interrupt the loop goes on with
        // whatever the probe holds, possibly empty. Struck messages then count as visible and the
        // fill can stop early.
        synchronized (lock) {
            long deadline = System.currentTimeMillis() + 2000L;
            while (!ready[0] && System.currentTimeMillis() < deadline) {
                try {
                    lock.wait(200);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        HistoryFillBundle b = new HistoryFillBundle();
        String beforeId = startBeforeId;
        boolean noStartBefore = TextUtils.isEmpty(startBeforeId);
        // Both limits are clamped to at least 1, so zero or negative arguments still fetch one
        // page.
        final int visibleTarget = Math.max(1, targetVisible);
        final int pagesLimit = Math.max(1, maxPages);
        for (int page = 0; page < pagesLimit; page++) {
            final List<ChatMessage> chunkRaw = LansarelApi.fetchGroupMessages(
                    this, token, groupId, null, noStartBefore && page == 0 ? null : beforeId, 50
            );
            int rawN = chunkRaw != null ? chunkRaw.size() : 0;
            if (rawN == 0) {
                b.hasMoreOlder = false;
                break;
            }
            // The first row of each chunk becomes the next cursor, so chunks are treated as
            // oldest-first. A null or empty id ends the loop after this page.
            String nextBefore = (chunkRaw.get(0) != null && !TextUtils.isEmpty(chunkRaw.get(0).id))
                    ? chunkRaw.get(0).id : null;
            // If the server hands back the same cursor, the same page would repeat forever, so the
            // loop stops and marks history as exhausted.
            if (!TextUtils.isEmpty(beforeId) && beforeId.equals(nextBefore)) {
                b.hasMoreOlder = false;
                break;
            }
            mergeStrikeProbe(strikeProbe, chunkRaw);

            // The newest page is appended and each older page is inserted at the front, keeping
            // b.messages oldest-first overall.
            if (noStartBefore && page == 0) {
                b.messages.addAll(chunkRaw);
            } else {
                b.messages.addAll(0, chunkRaw);
            }
            b.olderBeforeId = nextBefore;
            // A full page of 50 means older rows may exist. A short page means the start of
            // history was reached.
            b.hasMoreOlder = rawN >= 50;

            // Rows already hidden locally count toward the target only when continuing from an
            // existing cursor. Example: 10 hidden plus 30 visible fetched reaches the default
            // target of 40.
            int hiddenWeight = noStartBefore
                ? 0
                : Math.max(0, skippedHiddenLocal);
            int visibleNow = countVisibleForFill(b.messages, strikeProbe) + hiddenWeight;

            if (visibleNow >= visibleTarget) break;
            if (!b.hasMoreOlder || TextUtils.isEmpty(nextBefore)) break;
            beforeId = nextBefore;
        }
        return b;
    }

    private void mergeStrikeProbe(Map<String, ChatAdapter.StrikeStyle> styles,
                                  List<ChatMessage> rows) {
        if (rows == null || rows.isEmpty()) return;
        String selfNorm = LansarelApi.normalizePhone(myPhone);
        for (ChatMessage m : rows) {
            if (m == null || m.meta == null) continue;
            String fromNorm = LansarelApi.normalizePhone(m.from);
            // Only strike actions sent from the user's own number are applied. If the own number
            // normalizes to empty, every action is skipped.
            if (TextUtils.isEmpty(selfNorm) || fromNorm == null || !selfNorm.equals(fromNorm)) continue;
            JSONObject sa = m.meta.optJSONObject("strikeAction");
            if (sa == null) continue;
            String targetId = sa.optString("targetId", "");
            if (targetId.isEmpty()) continue;
            // A clear action removes the style, so a later clear undoes an earlier strike on the
            // same target.
            if (sa.optBoolean("clear", false)) {
                styles.remove(targetId);
                continue;
            }
            int color = sa.optInt("color", 0xFFEF5350);
            // Type is clamped to 0..4; e.g. 7 becomes 4 and -1 becomes 0. A missing color falls
            // back to the fixed default.
            int t = Math.max(0, Math.min(sa.optInt("type", 0), 4));
            styles.put(targetId, new ChatAdapter.StrikeStyle(color, t));
        }
    }

    private int countVisibleForFill(List<ChatMessage> messages,
                                    Map<String, ChatAdapter.StrikeStyle> styles) {
        int cnt = 0;
        for (ChatMessage m : messages) {
            // Rows that only carry a strike action (no text, no media) and call entries never
            // count toward the visible total. Struck rows are skipped only while
            // hideStruckMessages is set.
            if (m != null && m.meta != null && m.meta.optJSONObject("strikeAction") != null
                && (m.text == null || m.text.trim().isEmpty())
                && (m.mediaUrl == null || m.mediaUrl.trim().isEmpty())) continue;
            if (m != null && ("call_audio".equals(m.type) || "call_video".equals(m.type))) continue;
            if (hideStruckMessages && m != null && m.id != null && !m.id.isEmpty()
                && styles.containsKey(m.id)) continue;
            cnt++;
        }
        return cnt;
    }

    /** id серверного сообщения с наибольшим ts, иначе последний id из адаптера. */
    private String lastPollCursorIdOrNull() {
        String bestId = null;
        long bestTs = Long.MIN_VALUE;
        for (ChatMessage m : loadedRawMessages) {
            // Optimistic "local_" rows are excluded because the server does not know those ids.
            // The adapter's last id is used only when no server row exists.
            if (m == null || TextUtils.isEmpty(m.id) || m.id.startsWith("local_")) continue;
            if (m.ts > bestTs) {
                bestTs = m.ts;
                bestId = m.id;
            }
        }
        if (bestId != null) return bestId;
        return adapter.lastIdOrNull();
    }

}

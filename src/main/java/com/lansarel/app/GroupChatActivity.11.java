package com.lansarel.app;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Chat de grupo.
 */
public final class GroupChatActivity extends AppCompatActivity {

    private String groupId = "";
    private String groupDisplayName = "";
    private String token = "";
    private String myPhone = "";

    private RecyclerView rv;
    private ChatAdapter adapter;
    /**
     * One worker thread, so fetches and read posts run one at a time in the order submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    @Nullable
    private Runnable pollRunnable;
    @Nullable
    private Runnable markReadDebounced;
    private long lastPostedReadTs;
    private final Map<String, ContactItem> contactByPhoneNorm = new HashMap<>();
    private final ChatIncomingAudioHud incomingAudioHud = new ChatIncomingAudioHud();
    private boolean polling;
    private boolean stickToNewest = true;
    private volatile String olderFetchBeforeId;
    private volatile boolean hasMoreOlder = true;
    private boolean mediaViewerOpen;
    private volatile boolean destroyed;
    /**
     * Generation counter for scroll pins. Every pin runnable captures the value when it is posted,
     * and it does nothing once the counter has moved on, so bumping it cancels any pin already
     * queued.
     */
    private int chatPinGen;
    private boolean chatPinning;
    @Nullable
    private Runnable scrollEndSettleRunnable;
    @Nullable
    private Runnable releaseOlderLoadSuppressRunnable;
    private volatile boolean suppressOlderLoadUntilSettled;

    private static final class HistoryFillBundle {
        String olderBeforeId;
        final ArrayList<ChatMessage> messages = new ArrayList<>();
        boolean hasMoreOlder = true;
    }

    /**
     * With a cursor, only messages after it are merged in (up to 200). Without one, history is
     * loaded from scratch and replaces the list.
     */
    private void reloadFull(boolean showErrors, boolean scrollAfterSet) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        final String anchor = lastPollCursorIdOrNull();
        io.execute(() -> {
            try {
                if (anchor != null && !anchor.isEmpty()) {
                    List<ChatMessage> syncList =
                            LansarelApi.fetchGroupMessages(this, token, groupId, anchor, null, 200);
                    runOnUiThread(() -> {
                        // Only messages newer than the newest one already shown count as new.
                        // Messages delivered again by the cursor fetch must not beep or be queued
                        // for autoplay a second time.
                        final long maxBeforeMerge = adapter.getMaxMessageTs();
                        final List<ChatMessage> syncFiltered =
                                syncList != null ? filterUiMessages(syncList) : null;
                        boolean hadNewIncomingForMe = false;
                        if (syncFiltered != null) {
                            // Non-audio incoming messages decide the tone. Audio ones are handled
                            // by the next loop and go to the autoplay queue instead of beeping.
                            for (ChatMessage m : syncFiltered) {
                                if (m.ts > maxBeforeMerge
                                        && isIncomingForMe(m)
                                        && !ChatAdapter.isAudioMessage(m)) {
                                    hadNewIncomingForMe = true;
                                    break;
                                }
                            }
                            for (ChatMessage m : syncFiltered) {
                                if (m.ts > maxBeforeMerge
                                        && isIncomingForMe(m)
                                        && ChatAdapter.isAudioMessage(m)) {
                                    enqueueGroupIncomingAudio(m);
                                }
                            }
                        }
                        // Taken before the merge because appending rows changes the scroll range.
                        // Measured afterwards, a reader who was at the edge would look as if they
                        // had scrolled away, and would get no scroll and no tone.
                        boolean atEdgeBefore = !mediaViewerOpen && stickToNewest && isNearNewestEdge();
                        if (syncList != null) {
                            // Strike actions and raw storage take the unfiltered list. Only the
                            // adapter gets the filtered one.
                            applyStrikeActionsFromMessages(syncList);
                            mergeLoadedRawMessages(syncList);
                            adapter.mergeAppend(filterUiMessages(syncList));
                            scheduleLinkPreviewBackfill(syncList);
                        }
                        // Scrolls only when the sync returned messages and the caller asked for
                        // it.
                        if (atEdgeBefore && syncList != null && !syncList.isEmpty() && scrollAfterSet) {
                            scrollEnd();
                        }
                        if (hadNewIncomingForMe && atEdgeBefore) {
                            playTone();
                        }
                        scheduleMarkReadFromVisible();
                    });
                } else {
                    HistoryFillBundle hist = fetchGroupHistoryUntilVisibleEnough(null, 0);
                    runOnUiThread(() -> {
                        // Paging state is set on the UI thread together with the items it belongs
                        // to.
                        olderFetchBeforeId = hist.olderBeforeId;
                        hasMoreOlder = hist.hasMoreOlder;
                        applyStrikeActionsFromMessages(hist.messages);
                        replaceLoadedRawMessages(hist.messages);
                        adapter.setItems(prepareGroupMessagesForAdapter(hist.messages));
                        if (scrollAfterSet) {
                            scrollEnd();
                        }
                        scheduleMarkReadFromVisible();
                    });
                }
            } catch (Exception e) {
                // Timeouts are never shown. Other errors are shown only when asked for.
                if (showErrors && !LansarelApi.isTimeoutError(e)) {
                    runOnUiThread(() -> Toast.makeText(this, formatGroupApiError(e), Toast.LENGTH_LONG).show());
                }
            }
        });
    }

    /** Perto da extremidade das mensagens mais recentes (o topo quando newest-first). */
    private boolean isNearNewestEdge() {
        // With no list yet, the user counts as at the newest edge.
        if (rv == null) {
            return true;
        }
        final boolean newestAtTop = UiSettingsPrefs.messagesNewestAtTop(this);
        // Edge slack is 32 dp with a floor of 24 px. Example: density 0.5 gives 16, raised to 24;
        // density 3 gives 96.
        int slack = Math.round(32 * getResources().getDisplayMetrics().density);
        if (slack < 24) {
            slack = 24;
        }
        if (newestAtTop) {
            return rv.computeVerticalScrollOffset() <= slack;
        }
        int range = rv.computeVerticalScrollRange();
        int extent = rv.computeVerticalScrollExtent();
        int off = rv.computeVerticalScrollOffset();
        // Example: range 5000, extent 1200, offset 3750 gives 50 px to the bottom.
        int distToBottom = range - extent - off;
        return distToBottom <= slack;
    }

    /**
     * The bump cancels posted pins. The settle runnable is also removed here.
     */
    private void cancelPendingChatPin() {
        chatPinGen++;
        if (scrollEndSettleRunnable != null) {
            mainHandler.removeCallbacks(scrollEndSettleRunnable);
            scrollEndSettleRunnable = null;
        }
    }

    private void noteUserChatScroll(int dy) {
        // Moves under 2 px are ignored as jitter.
        if (Math.abs(dy) < 2) {
            return;
        }
        final boolean newestAtTop = UiSettingsPrefs.messagesNewestAtTop(this);
        // "Up" means away from the newest messages. With newest at top, a positive dy moves away
        // from the top.
        final boolean scrollingUp = newestAtTop ? dy > 0 : dy < 0;
        // While a pin is running, only a move away from the newest messages counts as the user's.
        // It cancels the pin and drops stickiness.
        if (chatPinning && scrollingUp) {
            cancelPendingChatPin();
            chatPinning = false;
            stickToNewest = false;
            return;
        }
        // Other scroll events during a pin come from the pin's own scrolling and must not change
        // stickiness.
        if (chatPinning) {
            return;
        }
        // Leaving the edge drops stickiness. Coming back sets it again only when moving toward the
        // newest messages.
        if (!isNearNewestEdge()) {
            stickToNewest = false;
            cancelPendingChatPin();
        } else if (!scrollingUp) {
            stickToNewest = true;
        }
    }

    private void startPolling() {
        if (TextUtils.isEmpty(token) || polling) {
            return;
        }
        polling = true;
        // Each poll reads the cursor afresh. An empty cursor means nothing is loaded yet:
        // membership is checked, then the newest 50 messages replace the list. Otherwise new
        // messages are fetched after the cursor.
        pollRunnable =
                () -> {
                    if (!polling) {
                        return;
                    }
                    final String afterId = lastPollCursorIdOrNull();
                    if (afterId == null || afterId.isEmpty()) {
                        io.execute(
                                () -> {
                                    try {
                                        if (!hydrateLocalGroupOnWorker(false)) {
                                            runOnUiThread(
                                                    () -> {
                                                        // The activity may have stopped polling or finished
                                                        // while the fetch ran on the worker.
                                                        if (!polling || destroyed || isFinishing()) {
                                                            return;
                                                        }
                                                        Toast.makeText(
                                                                        this,
                                                                        R.string.group_chat_err_not_in_group,
                                                                        Toast.LENGTH_LONG)
                                                                .show();
                                                        finish();
                                                    });
                                            // This return still passes through finally, so the
                                            // next poll is scheduled while polling is true.
                                            return;
                                        }
                                        mergeSyncGroupQuietOnWorker();
                                        final List<ChatMessage> list =
                                                LansarelApi.fetchGroupMessages(
                                                        this, token, groupId, null, null, 50);
                                        runOnUiThread(
                                                () -> {
                                                    if (!polling || destroyed || isFinishing()) {
                                                        return;
                                                    }
                                                    applyToolbarTitleFromLocalGroup();
                                                    if (list != null && !list.isEmpty()) {
                                                        replaceLoadedRawMessages(list);
                                                        adapter.setItems(
                                                                prepareGroupMessagesForAdapter(list));
                                                        scrollEnd();
                                                        scheduleMarkReadFromVisible();
                                                    }
                                                });
                                    } catch (Exception ignored) {
                                    } finally {
                                        // The loop reschedules itself from finally on the worker,
                                        // so the next delay counts from the end of this fetch and
                                        // at most one poll is pending. Errors are swallowed so the
                                        // loop keeps going.
                                        if (polling) {
                                            mainHandler.postDelayed(pollRunnable, pollDelayMs());
                                        }
                                    }
                                });
                        return;
                    }
                    io.execute(
                            () -> {
                                try {
                                    final List<ChatMessage> fromCursor =
                                            LansarelApi.fetchGroupMessages(
                                                    this, token, groupId, afterId, null, 200);
                                    // Second fetch of the newest 64 messages. It is only used to
                                    // patch receipts on rows already shown and never appends rows.
                                    final List<ChatMessage> recentTail =
                                            LansarelApi.fetchGroupMessages(
                                                    this, token, groupId, null, null, 64);
                                    runOnUiThread(
                                            () -> {
                                                final long maxBeforeMerge =
                                                        adapter.getMaxMessageTs();
                                                final List<ChatMessage> syncFiltered =
                                                        fromCursor != null ? filterUiMessages(fromCursor) : null;
                                                boolean hadNewIncomingForMe = false;
                                                if (syncFiltered != null) {
                                                    for (ChatMessage m : syncFiltered) {
                                                        if (m.ts > maxBeforeMerge
                                                                && isIncomingForMe(m)
                                                                && !ChatAdapter.isAudioMessage(m)) {
                                                            hadNewIncomingForMe = true;
                                                            break;
                                                        }
                                                    }
                                                    for (ChatMessage m : syncFiltered) {
                                                        if (m.ts > maxBeforeMerge
                                                                && isIncomingForMe(m)
                                                                && ChatAdapter.isAudioMessage(m)) {
                                                            enqueueGroupIncomingAudio(m);
                                                        }
                                                    }
                                                }
                                                // Same rule as in reloadFull: edge state is read
                                                // before the merge changes the scroll range.
                                                boolean atEdgeBefore =
                                                        !mediaViewerOpen
                                                                && stickToNewest
                                                                && isNearNewestEdge();
                                                if (fromCursor != null && !fromCursor.isEmpty()) {
                                                    applyStrikeActionsFromMessages(fromCursor);
                                                    mergeLoadedRawMessages(fromCursor);
                                                    adapter.mergeAppend(filterUiMessages(fromCursor));
                                                    scheduleLinkPreviewBackfill(fromCursor);
                                                    if (atEdgeBefore) {
                                                        scrollEnd();
                                                    }
                                                    if (hadNewIncomingForMe && atEdgeBefore) {
                                                        playTone();
                                                    }
                                                }
                                                if (recentTail != null && !recentTail.isEmpty()) {
                                                    applyStrikeActionsFromMessages(recentTail);
                                                    mergeLoadedRawMessages(recentTail);
                                                    adapter.patchReceiptsFromServer(filterUiMessages(recentTail));
                                                    scheduleLinkPreviewBackfill(recentTail);
                                                }
                                                scheduleMarkReadFromVisible();
                                            });
                                } catch (Exception ignored) {
                                } finally {
                                    if (polling) {
                                        mainHandler.postDelayed(pollRunnable, pollDelayMs());
                                    }
                                }
                            });
                };
        mainHandler.postDelayed(pollRunnable, pollDelayMs());
    }

    private long pollDelayMs() {
        try {
            // Polls every 6 s against the public API base and every 2.5 s otherwise. Any failure
            // in the check falls back to 2.5 s.
            if (LansarelApi.shouldPreferPublicApiBase(this)) {
                return 6000L;
            }
        } catch (Throwable ignored) {
        }
        return 2500L;
    }

    /**
     * Only removes a queued poll. A fetch already on the worker finishes, but its UI callback and
     * its finally both check polling, so the loop stops there.
     */
    private void stopPolling() {
        polling = false;
        if (pollRunnable != null) {
            mainHandler.removeCallbacks(pollRunnable);
        }
    }

    private void playTone() {
        // Per-group in-chat mute silences only this tone.
        if (ChatInChatMute.isMuted(this, ChatInChatMute.groupKey(groupId))) {
            return;
        }
        try {
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            tg.startTone(ToneGenerator.TONE_PROP_ACK, 200);
            // Release is posted 150 ms after the 200 ms tone should end, so the tone is not cut
            // short.
            mainHandler.postDelayed(tg::release, 350);
        } catch (Exception ignored) {
        }
    }

    /**
     * Debounce: calls within 450 ms collapse into one read flush.
     */
    private void scheduleMarkReadFromVisible() {
        if (markReadDebounced != null) {
            mainHandler.removeCallbacks(markReadDebounced);
        }
        markReadDebounced = () -> {
            markReadDebounced = null;
            flushMarkReadVisible();
        };
        mainHandler.postDelayed(markReadDebounced, 450);
    }

    private static String normSender(ChatMessage m) {
        if (m == null) {
            return "";
        }
        String n = LansarelApi.normalizePhone(m.from);
        // Falls back to the raw sender when normalization gives null, and to "" when the sender is
        // null too.
        return n != null ? n : (m.from != null ? m.from : "");
    }

    private void enqueueGroupIncomingAudio(@NonNull ChatMessage m) {
        if (m == null || !ChatAdapter.isAudioMessage(m) || TextUtils.isEmpty(m.mediaUrl)) {
            return;
        }
        if (!ChatAudioPrefs.isAutoplayInChat(this)) {
            return;
        }
        final String abs = LansarelApi.absoluteUrl(this, m.mediaUrl);
        final String nk = LansarelApi.normalizePhone(m.from);
        ContactItem c = nk != null ? contactByPhoneNorm.get(nk) : null;
        // Label order: contact title, then normalized number, then raw sender.
        final String display = c != null && !TextUtils.isEmpty(c.title) ? c.title.trim() : (nk != null ? nk : (m.from != null ? m.from : ""));
        final String avatarUrl =
                c != null && !TextUtils.isEmpty(c.avatarUrl) ? c.avatarUrl.trim() : null;
        final String stableNumber = nk != null ? nk : (m.from != null ? m.from : "");
        final String stableName = display;
        final Runnable enqueueItem =
                () ->
                        incomingAudioHud.enqueue(
                                new ChatIncomingAudioHud.Item(
                                        abs, stableName, stableNumber, avatarUrl, m.id));
        // Ration audio gets a 120 ms alarm-stream beep and is queued 250 ms later, after the
        // generator is released. If the generator cannot be created, the item is queued at once so
        // it is not lost.
        if (ChatAdapter.isRationAudio(m)) {
            try {
                ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                tg.startTone(ToneGenerator.TONE_PROP_BEEP, 120);
                mainHandler.postDelayed(
                        () -> {
                            try {
                                tg.release();
                            } catch (Exception ignored) {
                            }
                            enqueueItem.run();
                        },
                        250);
            } catch (Exception ignored) {
                enqueueItem.run();
            }
        } else {
            enqueueItem.run();
        }
    }

    private boolean isIncomingForMe(ChatMessage m) {
        if (m == null || TextUtils.isEmpty(myPhone)) {
            return false;
        }
        // A message that only carries a strikeAction, with no text and no media, is never counted
        // as incoming.
        if (m.meta != null && m.meta.optJSONObject("strikeAction") != null
                && (m.text == null || m.text.trim().isEmpty())
                && (m.mediaUrl == null || m.mediaUrl.trim().isEmpty())) {
            return false;
        }
        String from = normSender(m);
        if (from.isEmpty()) {
            return false;
        }
        // myPhone must be in the form normalizePhone returns. Otherwise the user's own messages
        // count as incoming.
        return !from.equals(myPhone);
    }

    /**
     * Returns 0 when nothing is laid out. Adapter positions are taken as indexes into getItems(),
     * and the size check covers a list that shrank.
     */
    private long maxVisibleIncomingTsOthers() {
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
        if (lm == null) {
            return 0;
        }
        int first = lm.findFirstVisibleItemPosition();
        int last = lm.findLastVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
            return 0;
        }
        List<ChatMessage> items = adapter.getItems();
        long max = 0;
        for (int i = first; i <= last && i < items.size(); i++) {
            ChatMessage m = items.get(i);
            if (isIncomingForMe(m) && m.ts > max) {
                max = m.ts;
            }
        }
        return max;
    }

    private long maxIncomingOthersAllLoaded() {
        long max = 0;
        for (ChatMessage m : adapter.getItems()) {
            if (isIncomingForMe(m) && m.ts > max) {
                max = m.ts;
            }
        }
        return max;
    }

    private void flushMarkReadVisible() {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        long vis = maxVisibleIncomingTsOthers();
        if (vis <= 0) {
            vis = System.currentTimeMillis();
        }
        // Read marks only ever move forward. With nothing incoming visible, the current time is
        // used.
        if (vis <= lastPostedReadTs) {
            return;
        }
        // Recorded before the request is sent, so a failed request is not repeated for the same
        // timestamp.
        lastPostedReadTs = vis;
        LansarelReminderReceiver.cancelFiredForChat(this, null, groupId);
        LansarelChatPushNotifs.cancelGroup(this, groupId);
        final long readUpTo = vis;
        io.execute(
                () -> {
                    try {
                        LansarelApi.markGroupMessagesRead(this, token, groupId, readUpTo);
                    } catch (Exception ignored) {
                    }
                });
    }

    private void flushMarkReadAllLoaded() {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        long vis = maxIncomingOthersAllLoaded();
        if (vis <= 0) {
            vis = System.currentTimeMillis();
        }
        if (vis <= lastPostedReadTs) {
            return;
        }
        lastPostedReadTs = vis;
        LansarelReminderReceiver.cancelFiredForChat(this, null, groupId);
        LansarelChatPushNotifs.cancelGroup(this, groupId);
        final long readUpTo = vis;
        io.execute(
                () -> {
                    try {
                        LansarelApi.markGroupMessagesRead(this, token, groupId, readUpTo);
                    } catch (Exception ignored) {
                    }
                });
    }

    private void markGroupReadOnServerNow() {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(groupId)) {
            return;
        }
        // Always strictly above the last posted value, even if the clock went back. Example: last
        // 5000 and now 4990 give 5001.
        final long readUpTo = Math.max(System.currentTimeMillis(), lastPostedReadTs + 1L);
        lastPostedReadTs = readUpTo;
        LansarelGroupUnreadStore.clear(this, groupId);
        io.execute(
                () -> {
                    try {
                        LansarelApi.markGroupMessagesRead(this, token, groupId, readUpTo);
                    } catch (Exception ignored) {
                    }
                });
    }

    /**
     * Blocks loading older pages for 700 ms after a pin starts. Each call restarts the window.
     */
    private void beginPinChatToNewest() {
        suppressOlderLoadUntilSettled = true;
        if (releaseOlderLoadSuppressRunnable != null) {
            mainHandler.removeCallbacks(releaseOlderLoadSuppressRunnable);
        }
        releaseOlderLoadSuppressRunnable = () -> {
            releaseOlderLoadSuppressRunnable = null;
            suppressOlderLoadUntilSettled = false;
        };
        mainHandler.postDelayed(releaseOlderLoadSuppressRunnable, 700);
    }

    private void scrollEnd() {
        // Stickiness and the older-load suppression are set even when the list is empty.
        stickToNewest = true;
        beginPinChatToNewest();
        int total = adapter.getItemCount();
        if (total <= 0) {
            return;
        }
        final boolean newestAtTop = UiSettingsPrefs.messagesNewestAtTop(this);
        cancelPendingChatPin();
        final int pinGen = ++chatPinGen;
        chatPinning = true;
        final Runnable pin = () -> {
            if (destroyed || isFinishing() || pinGen != chatPinGen) {
                return;
            }
            int n = adapter.getItemCount();
            if (n <= 0) {
                return;
            }
            RecyclerView.LayoutManager glm = rv.getLayoutManager();
            if (!(glm instanceof LinearLayoutManager)) {
                return;
            }
            LinearLayoutManager lm = (LinearLayoutManager) glm;
            final int t = newestAtTop ? 0 : n - 1;
            if (newestAtTop) {
                lm.scrollToPositionWithOffset(0, 0);
            } else {
                // scrollToPosition only brings the last row into view and may leave its bottom cut
                // off. On the next frame the list is scrolled by the overflow. Example: bottom
                // 1850, height 1800, padding 20 gives extra 70.
                lm.scrollToPosition(t);
                rv.post(() -> {
                    if (destroyed || isFinishing() || pinGen != chatPinGen) {
                        return;
                    }
                    int n2 = adapter.getItemCount();
                    if (n2 <= 0) {
                        return;
                    }
                    int last = n2 - 1;
                    View v = lm.findViewByPosition(last);
                    if (v != null) {
                        int pad = rv.getPaddingBottom();
                        int extra = (v.getBottom() - (rv.getHeight() - pad));
                        if (extra > 0) {
                            rv.scrollBy(0, extra);
                        }
                    } else {
                        // The last row has no view yet, so it is aligned to the top edge instead.
                        lm.scrollToPositionWithOffset(last, 0);
                    }
                });
            }
        };
        rv.post(pin);
        // The pin runs again 160 ms later. chatPinning stays true until then, so user scrolls in
        // that window are treated as pin-phase.
        scrollEndSettleRunnable = () -> {
            scrollEndSettleRunnable = null;
            if (pinGen != chatPinGen) {
                chatPinning = false;
                return;
            }
            pin.run();
            chatPinning = false;
        };
        mainHandler.postDelayed(scrollEndSettleRunnable, 160);
    }

    private void openGroupChatMediaHub() {
        Intent i = new Intent(this, GroupChatMediaHubActivity.class);
        i.putExtra("lansarel_gcmh_group_id", groupId);
        i.putExtra("lansarel_gcmh_group_name", groupDisplayName);
        startActivity(i);
    }

    private void openGroupChatMediaMosaic() {
        // The seed messages are handed over through a static before the gallery starts.
        MediaGalleryListActivity.setPendingSeedMessages(adapter != null ? adapter.getItems() : null);
        Intent i = new Intent(this, MediaGalleryListActivity.class);
        i.putExtra("extra_media_gallery_chat_mosaic", true);
        i.putExtra("extra_media_gallery_dir", "all");
        i.putExtra("extra_media_gallery_group_id", groupId);
        startActivity(i);
    }

    /**
     * Áudio / voz (incluindo Ration): player no fundo do chat. Outros tipos abrem o visualizador de média.
     */
    private void openGroupMediaOrVoiceHud(@Nullable ChatMessage m) {
        // Voice and Ration audio play in the bottom player. Everything else opens the media
        // viewer.
        if (m == null || TextUtils.isEmpty(m.mediaUrl)) {
            return;
        }
        if (ChatAdapter.isAudioMessage(m) || ChatAdapter.isRationAudio(m)) {
            playGroupVoiceInMiniHud(m);
        } else {
            openGroupMedia(m);
        }
    }

    private void playGroupVoiceInMiniHud(@NonNull ChatMessage m) {
        if (TextUtils.isEmpty(m.mediaUrl)) {
            return;
        }
        String abs = LansarelApi.absoluteUrl(this, m.mediaUrl);
        if (TextUtils.isEmpty(abs)) {
            return;
        }
        final String nk = LansarelApi.normalizePhone(m.from);
        ContactItem c = nk != null ? contactByPhoneNorm.get(nk) : null;
        final String display =
                c != null && !TextUtils.isEmpty(c.title)
                        ? c.title.trim()
                        : (nk != null ? nk : (m.from != null ? m.from : ""));
        final String avatarUrl =
                c != null && !TextUtils.isEmpty(c.avatarUrl) ? c.avatarUrl.trim() : null;
        final String stableNumber = nk != null ? nk : (m.from != null ? m.from : "");
        final String stableName = display;
        // Playing a clip by hand stops the bubble player and clears the autoplay queue, so only
        // this clip plays.
        ChatRationBubblePlayer.stopIfPlaying();
        incomingAudioHud.clearQueueAndStop();
        incomingAudioHud.enqueue(
                new ChatIncomingAudioHud.Item(abs, stableName, stableNumber, avatarUrl, m.id));
    }

}

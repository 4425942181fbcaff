package com.lansarel.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GroupChatActivity extends AppCompatActivity {

    private boolean mediaViewerOpen;
    private String mediaScrollAnchorMessageId;
    private int mediaScrollAnchorTopOffset;
    private int mediaScrollAnchorAdapterPosition = -1;

    private String groupId = "";
    private String groupDisplayName = "";
    private String token = "";
    private String myPhone = "";

    private RecyclerView rv;
    private ChatAdapter adapter;
    private boolean pendingTouchSuppressAfterMediaViewer;

    /**
     * A single thread, so sync sends run one at a time in submit order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean hideStruckMessages;

    private final Map<String, ChatAdapter.StrikeStyle> localStrikeStyles = new HashMap<>();
    private Runnable clearForceShowStruckRunnable;

    private final List<ChatMessage> loadedRawMessages = new ArrayList<>();

    /**
     * Audio plays in the mini HUD. Everything else opens the viewer with the adapter's items as a
     * playlist.
     */
    private void openGroupMedia(ChatMessage m) {
        if (m == null || TextUtils.isEmpty(m.mediaUrl)) return;
        if (ChatAdapter.isAudioMessage(m) || ChatAdapter.isRationAudio(m)) {
            playGroupVoiceInMiniHud(m);
            return;
        }
        // The anchor must be captured before the viewer covers the list, while the row is still
        // laid out.
        captureScrollAnchorForMessage(m);
        mediaViewerOpen = true;
        ChatMediaReturnGuard.armGroup(groupId, groupDisplayName);
        // A long input guard covers the whole time the viewer is open. It is shortened on return.
        armMediaViewerInputGuard(120_000L);
        pendingTouchSuppressAfterMediaViewer = true;
        Intent i = new Intent(this, ChatMediaViewerActivity.class);
        ChatMediaViewerActivity.putVisualMediaPlaylist(i, adapter.getItems(), m);
        i.putExtra("extra_view_group_id", groupId);
        i.putExtra("extra_return_title", groupDisplayName);
        i.putExtra("groupName", groupDisplayName);
        startActivity(i);
    }

    private void onReturnedFromMediaViewer() {
        mediaViewerOpen = false;
        armMediaViewerInputGuard(450L);
        pendingTouchSuppressAfterMediaViewer = true;
        // Read before restoreScrollAnchorAfterMediaViewer, which nulls the anchor fields.
        final String returnMsgId = mediaScrollAnchorMessageId;
        restoreScrollAnchorAfterMediaViewer();
        if (rv == null || returnMsgId == null || returnMsgId.isEmpty()) return;
        rv.post(() -> {
            if (isFinishing() || adapter == null) return;
            adapter.setReturnHighlightMessageId(returnMsgId);
            // The highlight on the returned-to row clears after 2.5 s.
            mainHandler.postDelayed(adapter::clearReturnHighlight, 2500);
        });
        rv.post(() -> {
            // After layout settles, the guard is extended by another 800 ms so stray touches from
            // the return are still swallowed.
            mainHandler.postDelayed(() -> {
                if (isFinishing()) return;
                extendMediaViewerInputGuard(800L);
            }, 32);
        });
    }

    /**
     * Runs the return handling once per viewer session: it waits until the viewer is gone, and
     * onReturnedFromMediaViewer clears mediaViewerOpen.
     */
    private void maybeConsumeMediaViewerReturn() {
        if (!mediaViewerOpen || isFinishing()) return;
        if (ChatMediaViewerActivity.isViewerAlive()) return;
        onReturnedFromMediaViewer();
    }

    /**
     * Fields are reset first, so any early return leaves no stale anchor behind.
     */
    private void captureScrollAnchorForMessage(ChatMessage m) {
        mediaScrollAnchorMessageId = null;
        mediaScrollAnchorTopOffset = 0;
        mediaScrollAnchorAdapterPosition = -1;
        if (m == null || rv == null || adapter == null) return;
        String mid = m.id != null ? m.id : "";
        if (mid.isEmpty()) return;
        List<ChatMessage> items = adapter.getItems();
        int pos = -1;
        for (int i = 0; i < items.size(); i++) {
            if (mid.equals(items.get(i).id)) {
                pos = i;
                break;
            }
        }
        if (pos < 0) return;
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) return;
        View v = ((LinearLayoutManager) lm).findViewByPosition(pos);
        mediaScrollAnchorMessageId = mid;
        // A row with no view yet restores with offset 0, at the top.
        mediaScrollAnchorTopOffset = v != null ? v.getTop() : 0;
        mediaScrollAnchorAdapterPosition = pos;
    }

    private void restoreScrollAnchorAfterMediaViewer() {
        final String anchorId = mediaScrollAnchorMessageId;
        final int offset = mediaScrollAnchorTopOffset;
        final int anchorAdapterPos = mediaScrollAnchorAdapterPosition;
        // Fields are cleared before scrolling, so a second return cannot reuse this anchor.
        mediaScrollAnchorMessageId = null;
        mediaScrollAnchorTopOffset = 0;
        mediaScrollAnchorAdapterPosition = -1;
        if (rv == null || adapter == null) return;
        Runnable scroll = () -> {
            if (isFinishing() || adapter == null) return;
            List<ChatMessage> items = adapter.getItems();
            int pos = -1;
            if (anchorId != null && !anchorId.isEmpty()) {
                for (int i = 0; i < items.size(); i++) {
                    if (anchorId.equals(items.get(i).id)) {
                        pos = i;
                        break;
                    }
                }
            }
            // If the id is no longer present, the old adapter position is used, but only when it
            // is still within range.
            if (pos < 0 && anchorAdapterPos >= 0 && anchorAdapterPos < items.size()) pos = anchorAdapterPos;
            if (pos < 0) return;
            RecyclerView.LayoutManager lm = rv.getLayoutManager();
            if (!(lm instanceof LinearLayoutManager)) return;
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(pos, offset);
        };
        // Scrolls once now and again after 80 ms, to correct for layout that finishes later.
        rv.post(() -> {
            scroll.run();
            rv.postDelayed(() -> {
                if (!isFinishing()) scroll.run();
            }, 80);
        });
    }

    /**
     * Strike actions are applied before filtering so the adapter already holds their styles.
     */
    private List<ChatMessage> prepareGroupMessagesForAdapter(List<ChatMessage> rawList) {
        if (rawList == null) return new ArrayList<>();
        applyStrikeActionsFromMessages(rawList);
        return visibleGroupMessages(rawList, null);
    }

    private void clearStrikeForMessage(ChatMessage m) {
        if (m == null || TextUtils.isEmpty(m.id)) return;
        String targetId = m.id;
        // Clearing a style that is not set only shows a toast and sends nothing.
        if (!localStrikeStyles.containsKey(targetId)) {
            Toast.makeText(this, R.string.chat_strike_not_set, Toast.LENGTH_SHORT).show();
            return;
        }
        localStrikeStyles.remove(targetId);
        saveStrikeStylesForGroup();
        adapter.setStrikeStyles(localStrikeStyles);
        sendStrikeClearSyncMessage(targetId);
    }

    private void sendStrikeClearSyncMessage(String targetId) {
        if (TextUtils.isEmpty(targetId) || TextUtils.isEmpty(token)) return;
        io.execute(() -> {
            try {
                JSONObject meta = new JSONObject();
                JSONObject strikeAction = new JSONObject();
                strikeAction.put("targetId", targetId);
                strikeAction.put("clear", true);
                meta.put("strikeAction", strikeAction);
                // An empty text message carries only the meta, which is why such carriers are kept
                // out of the raw index.
                LansarelApi.sendGroupMessage(this, token, groupId, "text", "", null, null, meta);
            } catch (Exception ignored) {
            }
        });
    }

    private void openStrikeColorPicker(ChatMessage m) {
        StrikePaletteHelper.show(this, (color, type) -> {
            if (TextUtils.isEmpty(m.id)) return;
            localStrikeStyles.put(m.id, new ChatAdapter.StrikeStyle(color, type));
            saveStrikeStylesForGroup();
            adapter.setStrikeStyles(localStrikeStyles);
            sendStrikeSyncMessage(m.id, color, type);
        });
    }

    private void applyLastUsedStrike(ChatMessage m) {
        if (TextUtils.isEmpty(m.id)) return;
        int color = StrikePaletteHelper.lastColor(this);
        int type = StrikePaletteHelper.lastType(this);
        localStrikeStyles.put(m.id, new ChatAdapter.StrikeStyle(color, type));
        saveStrikeStylesForGroup();
        adapter.setStrikeStyles(localStrikeStyles);
        sendStrikeSyncMessage(m.id, color, type);
    }

    /**
     * The style is already stored locally before this runs. A failed send is silently dropped and
     * leaves local and remote out of step.
     */
    private void sendStrikeSyncMessage(String targetId, int color, int type) {
        if (TextUtils.isEmpty(targetId) || TextUtils.isEmpty(token)) return;
        io.execute(() -> {
            try {
                JSONObject meta = new JSONObject();
                JSONObject strikeAction = new JSONObject();
                strikeAction.put("targetId", targetId);
                strikeAction.put("color", color);
                strikeAction.put("type", type);
                meta.put("strikeAction", strikeAction);
                LansarelApi.sendGroupMessage(this, token, groupId, "text", "", null, null, meta);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Only strike actions sent from my own normalized phone apply. A later entry in the list
     * overrides an earlier one for the same target.
     */
    private void applyStrikeActionsFromMessages(List<ChatMessage> list) {
        if (list == null || list.isEmpty()) return;
        boolean changed = false;
        String myNorm = LansarelApi.normalizePhone(myPhone);
        for (ChatMessage msg : list) {
            if (msg == null || msg.meta == null) continue;
            String from = LansarelApi.normalizePhone(msg.from);
            if (TextUtils.isEmpty(myNorm) || from == null || !myNorm.equals(from)) continue;
            JSONObject strikeAction = msg.meta.optJSONObject("strikeAction");
            if (strikeAction == null) continue;
            String targetId = strikeAction.optString("targetId", "");
            if (targetId.isEmpty()) continue;
            if (strikeAction.optBoolean("clear", false)) {
                if (localStrikeStyles.remove(targetId) != null) changed = true;
                continue;
            }
            int color = strikeAction.optInt("color", Color.parseColor("#FFEF5350"));
            int type = strikeAction.optInt("type", 0);
            // Type is clamped to 0..4 whatever the sender put in.
            type = Math.max(0, Math.min(type, 4));
            localStrikeStyles.put(targetId, new ChatAdapter.StrikeStyle(color, type));
            changed = true;
        }
        // Styles are persisted and pushed to the adapter only when something actually changed.
        if (changed) {
            saveStrikeStylesForGroup();
            adapter.setStrikeStyles(localStrikeStyles);
        }
    }

    /**
     * Rewrites the whole map under one key per group. Nothing is saved without a group id.
     */
    private void saveStrikeStylesForGroup() {
        if (TextUtils.isEmpty(groupId)) return;
        JSONArray arr = new JSONArray();
        try {
            for (Map.Entry<String, ChatAdapter.StrikeStyle> e : localStrikeStyles.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) continue;
                JSONObject item = new JSONObject();
                item.put("id", e.getKey());
                item.put("color", e.getValue().color);
                item.put("type", e.getValue().type);
                arr.put(item);
            }
        } catch (Exception ignored) {
        }
        getSharedPreferences("lansarel_group_chat_strike_styles", MODE_PRIVATE).edit()
                .putString("group:" + groupId, arr.toString())
                .apply();
    }

    private void loadStrikeStylesForGroup() {
        // Clears first, so a missing group id or unreadable JSON leaves an empty or partial map
        // rather than another group's styles.
        localStrikeStyles.clear();
        if (TextUtils.isEmpty(groupId)) return;
        SharedPreferences prefs = getSharedPreferences("lansarel_group_chat_strike_styles", MODE_PRIVATE);
        String raw = prefs.getString("group:" + groupId, "[]");
        try {
            JSONArray arr = new JSONArray(raw != null ? raw : "[]");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id", "");
                if (id.isEmpty()) continue;
                int color = item.optInt("color", Color.parseColor("#FFEF5350"));
                int type = item.optInt("type", 0);
                type = Math.max(0, Math.min(type, 4));
                localStrikeStyles.put(id, new ChatAdapter.StrikeStyle(color, type));
            }
        } catch (Exception ignored) {
        }
    }

    private void clearLoadedRawMessages() {
        loadedRawMessages.clear();
        if (adapter != null) adapter.setReplyIndexSource(null);
    }

    /**
     * Null messages, call entries and strike-sync carriers that have neither text nor media stay
     * out of the raw index. Callers rely on the null check before reading m.id.
     */
    private boolean isGroupRawIndexSkip(ChatMessage m) {
        if (m == null) return true;
        if ("call_audio".equals(m.type) || "call_video".equals(m.type)) return true;
        return m.meta != null
                && m.meta.optJSONObject("strikeAction") != null
                && (m.text == null || m.text.trim().isEmpty())
                && (m.mediaUrl == null || m.mediaUrl.trim().isEmpty());
    }

    private void scheduleLinkPreviewBackfill(List<ChatMessage> messages) {
        // A backfilled preview updates both the raw index and the single adapter row.
        ChatLinkPreviewBackfill.schedule(io, this, token, null, groupId, messages, updated -> {
            if (isFinishing() || updated == null || TextUtils.isEmpty(updated.id)) return;
            mergeLoadedRawMessages(Collections.singletonList(updated));
            adapter.patchMessageRow(updated);
        });
    }

    private void replaceLoadedRawMessages(List<ChatMessage> full) {
        loadedRawMessages.clear();
        if (full != null) {
            for (ChatMessage m : full) {
                if (!isGroupRawIndexSkip(m)) loadedRawMessages.add(m);
            }
        }
        // Attendance reads the full input, not the filtered index, so skipped messages still take
        // part.
        applyAttendanceMonthResetsFromMessages(full);
        syncAttendanceShiftFromMessages(full);
        if (adapter != null) adapter.setReplyIndexSource(loadedRawMessages);
    }

    private void syncAttendanceShiftFromMessages(List<ChatMessage> source) {
        if (!AttendanceStampHelper.isAttendanceGroupName(groupDisplayName)) return;
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(myPhone) || source == null) return;

        // Two passes over the same list. This one finds the latest month reset from any sender,
        // plus my latest start and my latest finish with that finish's own figures.
        long pendingStart = 0L;
        long pendingMaxAt = 0L;
        double monthTotalFromServer = 0;
        long lastStartedAt = 0L;
        double lastSessionHours = 0;
        long monthResetAt = 0L;
        for (ChatMessage msg : source) {
            if (msg == null || msg.meta == null || msg.deleted) continue;
            JSONObject att = msg.meta.optJSONObject("attendance");
            if (att == null) continue;
            String kind = att.optString("kind", "");
            long at = att.optLong("at", 0L);
            if (at <= 0L && msg.ts > 0L) at = msg.ts;
            if ("month_reset".equals(kind)) {
                if (at > monthResetAt) monthResetAt = at;
                continue;
            }
            if (!isMessageFromMe(msg)) continue;
            if ("start".equals(kind)) {
                if (at > pendingStart) pendingStart = at;
            } else if ("finish".equals(kind)) {
                long sessionStartedAt = att.optLong("startedAt", 0L);
                double sessionHours = att.optDouble("sessionHours", 0);
                double monthTotalHours = att.optDouble("monthTotalHours", 0);
                // A finish with no month total falls back to its day total.
                if (monthTotalHours <= 0) {
                    monthTotalHours = att.optDouble("dayTotalHours", 0);
                }
                // Hours missing or zero are derived from startedAt to at, but only when that
                // interval is positive.
                if (sessionHours <= 0 && sessionStartedAt > 0L && at > sessionStartedAt) {
                    sessionHours = AttendanceSessionPrefs.hoursBetween(sessionStartedAt, at);
                }
                if (at > pendingMaxAt) {
                    pendingMaxAt = at;
                    lastStartedAt = sessionStartedAt;
                    lastSessionHours = sessionHours;
                    monthTotalFromServer = monthTotalHours;
                }
            }
        }
        // This pass sums the session hours of my finishes after the latest reset. Example: a reset
        // at 1000 and finishes at 900 (2h) and 1500 (3h) give a sum of 3.
        double monthSum = 0;
        for (ChatMessage msg : source) {
            if (msg == null || msg.meta == null || msg.deleted) continue;
            if (!isMessageFromMe(msg)) continue;
            JSONObject att = msg.meta.optJSONObject("attendance");
            if (att == null || !"finish".equals(att.optString("kind", ""))) continue;
            long at = att.optLong("at", 0L);
            if (at <= 0L) at = msg.ts;
            if (at <= monthResetAt) continue;
            double sh = att.optDouble("sessionHours", 0);
            long st = att.optLong("startedAt", 0L);
            if (sh <= 0 && st > 0L && at > st) {
                sh = AttendanceSessionPrefs.hoursBetween(st, at);
            }
            if (sh > 0) monthSum += sh;
            if (st > 0L && at > st) {
                AttendanceSessionPrefs.addSessionHistory(this, groupId, myPhone, st, at, sh);
            }
        }
        // A start counts as pending only if it is later than both my last finish and the last
        // reset. Example: start 2000 after finish 1500 stays pending; start 1000 before finish
        // 1500 is cleared.
        if (pendingStart > pendingMaxAt && pendingStart > monthResetAt) {
            AttendanceSessionPrefs.setPendingStart(this, groupId, myPhone, pendingStart);
        } else {
            AttendanceSessionPrefs.clearPendingStart(this, groupId, myPhone);
            if (pendingMaxAt > monthResetAt && pendingMaxAt > 0L) {
                // The server's month total wins when positive; otherwise the local sum is used,
                // and failing that the last session's hours.
                double mth = monthTotalFromServer > 0 ? monthTotalFromServer : monthSum;
                long start = lastStartedAt > 0 ? lastStartedAt : pendingMaxAt;
                AttendanceSessionPrefs.setLastFinished(this, groupId, myPhone, start, pendingMaxAt, lastSessionHours,
                        mth > 0 ? mth : lastSessionHours);
            }
        }
        AttendanceSessionPrefs.setMonthHours(this, groupId, myPhone, Math.max(0, monthSum));
        // UI wiring goes through runOnUiThread so this sync can be called off the main thread.
        runOnUiThread(() -> {
            wireAttendanceButtons();
            refreshAttendanceShiftHud(true);
        });
    }

    /**
     * Takes the latest reset from any sender, with the message time standing in for a missing one.
     * Period end days are applied even when there is no reset.
     */
    private void applyAttendanceMonthResetsFromMessages(List<ChatMessage> source) {
        if (source == null || TextUtils.isEmpty(groupId)) return;
        long maxReset = 0L;
        for (ChatMessage msg : source) {
            if (msg == null || msg.meta == null) continue;
            JSONObject att = msg.meta.optJSONObject("attendance");
            if (att == null || !"month_reset".equals(att.optString("kind", ""))) continue;
            long at = att.optLong("at", 0L);
            if (at <= 0L && msg.ts > 0L) at = msg.ts;
            if (at > maxReset) maxReset = at;
        }
        if (maxReset > 0L) {
            AttendanceSessionPrefs.applyRemoteMonthReset(this, groupId, maxReset);
        }
        AttendanceSessionPrefs.applyPeriodEndDaysFromMessages(this, groupId, source);
    }

    /**
     * Older pages go to the front. Ids already loaded, and repeats within the page itself, are
     * dropped.
     */
    private void prependLoadedRawMessages(List<ChatMessage> older) {
        if (older == null || older.isEmpty()) return;
        HashSet<String> ids = new HashSet<>();
        for (ChatMessage m : loadedRawMessages) {
            if (m != null && m.id != null) ids.add(m.id);
        }
        ArrayList<ChatMessage> front = new ArrayList<>();
        for (ChatMessage m : older) {
            if (isGroupRawIndexSkip(m)) continue;
            if (m.id != null && ids.contains(m.id)) continue;
            if (m.id != null) ids.add(m.id);
            front.add(m);
        }
        if (front.isEmpty()) return;
        loadedRawMessages.addAll(0, front);
        adapter.setReplyIndexSource(loadedRawMessages);
    }

    /**
     * Merges by id: an unchanged existing row is kept, a changed one is replaced in place, and an
     * unknown id is appended. Messages with a null id are always appended.
     */
    private void mergeLoadedRawMessages(List<ChatMessage> batch) {
        if (batch == null || batch.isEmpty()) return;
        applyAttendanceMonthResetsFromMessages(batch);
        boolean changed = false;
        HashMap<String, Integer> indexById = new HashMap<>();
        for (int i = 0; i < loadedRawMessages.size(); i++) {
            ChatMessage m = loadedRawMessages.get(i);
            if (m != null && m.id != null) indexById.put(m.id, i);
        }
        for (ChatMessage m : batch) {
            if (isGroupRawIndexSkip(m)) continue;
            if (m.id != null && indexById.containsKey(m.id)) {
                int idx = indexById.get(m.id);
                ChatMessage existing = loadedRawMessages.get(idx);
                if (existing != null && existing.sameThreadContent(m)) continue;
                loadedRawMessages.set(idx, m);
                changed = true;
            } else {
                loadedRawMessages.add(m);
                if (m.id != null) indexById.put(m.id, loadedRawMessages.size() - 1);
                changed = true;
            }
        }
        if (changed) {
            // Sorts by timestamp, then by id with null treated as empty, so equal timestamps keep
            // a stable order.
            loadedRawMessages.sort((a, b) -> {
                int c = Long.compare(a.ts, b.ts);
                if (c != 0) return c;
                String ia = a.id != null ? a.id : "";
                String ib = b.id != null ? b.id : "";
                return ia.compareTo(ib);
            });
            adapter.setReplyIndexSource(loadedRawMessages);
        }
        // Attendance is resynced from the whole raw list even when nothing in the batch changed.
        syncAttendanceShiftFromMessages(loadedRawMessages);
    }

    private void applyVisibleFromLoadedRaw(String mergeToken) {
        adapter.setReplyIndexSource(loadedRawMessages);
        adapter.setItems(visibleGroupMessages(loadedRawMessages, mergeToken));
    }

    /**
     * Deferred, unsent messages for this group are merged into the filtered list.
     */
    private List<ChatMessage> visibleGroupMessages(List<ChatMessage> source, String mergeToken) {
        List<ChatMessage> visible = filterUiMessages(source, mergeToken);
        return DeferredChatHelper.mergePending(this, null, groupId, visible);
    }

    /**
     * Linear scan that returns the first match. Skipped messages are never found.
     */
    private ChatMessage findInLoadedRaw(String messageId) {
        if (TextUtils.isEmpty(messageId)) return null;
        for (ChatMessage m : loadedRawMessages) {
            if (m != null && messageId.equals(m.id)) return m;
        }
        return null;
    }

    /**
     * Debounced: each call restarts the 4 s timer. The list is re-filtered only if hiding struck
     * messages is still on.
     */
    private void scheduleClearForceShowStruck() {
        if (clearForceShowStruckRunnable != null) mainHandler.removeCallbacks(clearForceShowStruckRunnable);
        clearForceShowStruckRunnable = () -> {
            clearForceShowStruckRunnable = null;
            if (!hideStruckMessages || isFinishing()) return;
            applyVisibleFromLoadedRaw(null);
        };
        mainHandler.postDelayed(clearForceShowStruckRunnable, 4000);
    }

    private List<ChatMessage> filterUiMessages(List<ChatMessage> raw) {
        return filterUiMessages(raw, null);
    }

}

/*
 * Drives an in-chat find bar: each edit of the query field rebuilds an ordered list of matching
 * message ids, passes the query and current match to the adapter for highlighting, and keeps a
 * count label and the prev/next row in step. Matches come from a debounced call to the server
 * bridge when one is given, or else from a scan of the adapter's loaded items through
 * messageMatches. The current index walks the id list, and each step highlights the match and
 * scrolls to it, or asks the bridge to jump when the message is not loaded. A sequence counter,
 * bumped on each search or clear, makes late server replies drop out, and typed queries go into
 * search history after a pause or at once through flushSearchHistoryNote.
 */
package com.lansarel.app;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * In-chat find: highlights matching messages and steps through them with prev/next.
 * Search runs through {@link ServerThreadFind} when one is provided, otherwise over
 * the adapter's loaded items.
 */
final class ChatFindBarController {

    /**
     * Server-side search over the chat thread (host-specific bridge).
     */
    interface ServerThreadFind {
        interface HitsCallback {
            /** Matching chat message ids, in order. */
            void onHits(@NonNull List<String> messageIds);
        }

        /** Searches the thread for the lowercase query. */
        void find(@NonNull String lowercaseQuery, @NonNull HitsCallback cb);

        /** Brings the message with this id into view in the open thread. */
        void jumpTo(@NonNull String messageId);
    }

    private final RecyclerView rv;
    private final ChatAdapter adapter;
    @Nullable private final Runnable onQueryChanged;
    @Nullable private final ServerThreadFind serverFind;
    /**
     * The debounced server search posted on the input view; it is kept so that a newer edit or a
     * clear can cancel it before it runs.
     */
    @Nullable private Runnable pendingServerFind;
    /** Bumped per search or clear so only the newest server response applies. */
    private int findReqSeq;
    private final EditText input;
    private final TextView countTv;
    private final View navRow;

    /**
     * Matches in display order. currentIndex points into this list and is -1 when there is no
     * current match.
     */
    private final List<String> matchIds = new ArrayList<>();
    private int currentIndex = -1;
    /**
     * The id last passed to the adapter. applyHitIds reads it to keep the same match selected when
     * results are refreshed without scrolling.
     */
    @Nullable private String lastHighlightId;
    /**
     * Guards rebuildMatches against running inside itself; a nested call returns at once and does
     * nothing.
     */
    private boolean rebuilding;
    private final Activity hostActivity;
    /** Last non-empty typed query waiting to be noted in search history. */
    @Nullable private String pendingNoteQuery;
    /**
     * Posted 500 ms after each non-empty edit. It takes and clears pendingNoteQuery, so a pause in
     * typing writes one note.
     */
    private final Runnable noteChatSearchHistory;

    ChatFindBarController(
            @NonNull Activity activity,
            @NonNull RecyclerView recyclerView,
            @NonNull ChatAdapter chatAdapter) {
        // Passes no query-change callback and no server bridge, so matching always runs over the
        // loaded items.
        this(activity, recyclerView, chatAdapter, null, null);
    }

    ChatFindBarController(
            @NonNull Activity activity,
            @NonNull RecyclerView recyclerView,
            @NonNull ChatAdapter chatAdapter,
            @Nullable Runnable onQueryChanged) {
        this(activity, recyclerView, chatAdapter, onQueryChanged, null);
    }

    ChatFindBarController(
            @NonNull Activity activity,
            @NonNull RecyclerView recyclerView,
            @NonNull ChatAdapter chatAdapter,
            @Nullable Runnable onQueryChanged,
            @Nullable ServerThreadFind serverFind) {
        hostActivity = activity;
        rv = recyclerView;
        adapter = chatAdapter;
        this.onQueryChanged = onQueryChanged;
        this.serverFind = serverFind;
        // Views are looked up in the host activity and may be null, so each use in this class
        // checks them first.
        input = activity.findViewById(R.id.chat_find_input);
        noteChatSearchHistory = () -> {
            String q = pendingNoteQuery;
            pendingNoteQuery = null;
            if (q != null && !q.isEmpty()) {
                SearchHistoryPrefs.note(hostActivity, "chat", q);
            }
        };
        countTv = activity.findViewById(R.id.chat_find_count);
        navRow = activity.findViewById(R.id.chat_find_nav_row);
        View prev = activity.findViewById(R.id.chat_find_prev);
        View next = activity.findViewById(R.id.chat_find_next);
        SearchClearButtonHelper.wire(input, activity.findViewById(R.id.chat_find_clear));
        // The history button and the editor action are only wired for an AppCompatActivity host.
        // Search or Done notes the trimmed query at once.
        if (input != null && activity instanceof AppCompatActivity) {
            SearchHistoryPopup.wireHistoryButton(
                    (AppCompatActivity) activity, activity.findViewById(R.id.chat_find_history), input,
                    "chat");
            input.setOnEditorActionListener((tv, id, ev) -> {
                if (id == EditorInfo.IME_ACTION_SEARCH || id == EditorInfo.IME_ACTION_DONE) {
                    String q = currentQuery();
                    if (q != null && !q.isEmpty()) {
                        SearchHistoryPrefs.note(activity, "chat", q);
                    }
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs.
                return false;
            });
        }
        if (input != null) {
            input.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    // Matches are rebuilt before the early return, so emptying the field also
                    // clears them; empty text schedules no history note.
                    rebuildMatches(true);
                    String q = s != null ? s.toString().trim() : "";
                    if (q.isEmpty()) return;
                    pendingNoteQuery = q;
                    // Removing and reposting restarts the 500 ms window, so a query is noted only
                    // once typing stops for that long.
                    input.removeCallbacks(noteChatSearchHistory);
                    input.postDelayed(noteChatSearchHistory, 500L);
                }
            });
        }
        if (prev != null) {
            prev.setOnClickListener(v -> move(-1));
        }
        if (next != null) {
            next.setOnClickListener(v -> move(1));
        }
        // Any adapter change re-applies the current highlight and count without scrolling. This
        // keeps them in step as items load, move or disappear.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() {
                if (!matchIds.isEmpty()) goToCurrent(false);
            }
            @Override public void onItemRangeInserted(int positionStart, int itemCount) {
                if (!matchIds.isEmpty()) goToCurrent(false);
            }
            @Override public void onItemRangeRemoved(int positionStart, int itemCount) {
                if (!matchIds.isEmpty()) goToCurrent(false);
            }
            @Override public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                if (!matchIds.isEmpty()) goToCurrent(false);
            }
        });
        // Starts with a count of 0 of 0 and hides the nav row while the field is empty.
        updateCountLabel();
        syncNavRowVisibility();
    }

    /** Hide the Prev/Next row until the user has typed a non-empty query. */
    private void syncNavRowVisibility() {
        if (navRow == null) return;
        String q = currentQuery();
        boolean hasQuery = q != null && !q.isEmpty();
        navRow.setVisibility(hasQuery ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears old matches and cancels any pending server search. An empty query resets the
     * highlight, index and label; otherwise it sets the highlight query and starts a new search,
     * passing scrollToFirst on to the result handler.
     */
    private void rebuildMatches(boolean scrollToFirst) {
        if (rebuilding) return;
        rebuilding = true;
        try {
            matchIds.clear();
            String q = input != null && input.getText() != null
                    ? input.getText().toString().trim() : "";
            syncNavRowVisibility();
            if (pendingServerFind != null && input != null) {
                input.removeCallbacks(pendingServerFind);
                pendingServerFind = null;
            }
            if (q.isEmpty()) {
                // Bumping the counter makes any server reply still in flight fail its sequence
                // check.
                findReqSeq++;
                currentIndex = -1;
                adapter.setFindHighlightQuery(null);
                setHighlight(null);
                updateCountLabel();
                fireQueryChanged();
                return;
            }
            // Lowercased with Locale.ROOT so matching does not depend on the device locale;
            // messageMatches lowercases in the same way.
            final String needle = q.toLowerCase(Locale.ROOT);
            adapter.setFindHighlightQuery(needle);
            fireQueryChanged();
            // An ellipsis shows until hits arrive.
            if (countTv != null) countTv.setText("…");
            if (serverFind != null) {
                // The reply applies only if both the sequence and the current query still match.
                // For example, if "ab" is searched as 5 and then "abc" as 6, a late reply for 5
                // sees findReqSeq at 6 and is dropped.
                final int seq = ++findReqSeq;
                // Debounce typing before the server search.
                pendingServerFind = () -> {
                    pendingServerFind = null;
                    serverFind.find(needle, hits -> {
                        if (seq != findReqSeq) return;
                        String cur = currentQuery();
                        if (cur == null || !cur.toLowerCase(Locale.ROOT).equals(needle)) return;
                        applyHitIds(hits, scrollToFirst);
                    });
                };
                if (input != null) {
                    // A 280 ms debounce: every rebuild removes the previous post first, so only
                    // the last edit in the window reaches the server. Without an input view the
                    // search runs at once.
                    input.postDelayed(pendingServerFind, 280L);
                } else {
                    pendingServerFind.run();
                }
                return;
            }
            // A local search runs synchronously over the adapter's current items.
            applyLocalHits(needle, scrollToFirst);
        } finally {
            rebuilding = false;
        }
    }

    /** Consume server- or local-computed ordered match ids. */
    private void applyHitIds(@NonNull List<String> hits, boolean scrollToFirst) {
        // Captured before setHighlight can overwrite it. Null and empty ids are skipped. When
        // scrollToFirst is false, the previously highlighted id stays selected if it is still
        // present. For example, hits [a, b, c] with b last highlighted give currentIndex 1.
        String preferKeep = lastHighlightId;
        matchIds.clear();
        for (String id : hits) {
            if (id != null && !id.isEmpty()) matchIds.add(id);
        }
        if (matchIds.isEmpty()) {
            currentIndex = -1;
            setHighlight(null);
            updateCountLabel();
            return;
        }
        if (!scrollToFirst && preferKeep != null) {
            int k = matchIds.indexOf(preferKeep);
            currentIndex = k >= 0 ? k : 0;
        } else {
            currentIndex = 0;
        }
        goToCurrent(scrollToFirst);
    }

    private void applyLocalHits(@NonNull String needle, boolean scrollToFirst) {
        List<String> hits = new ArrayList<>();
        // Items are scanned in adapter order, and a matching message with a null id is left out.
        List<ChatMessage> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            ChatMessage m = items.get(i);
            if (m == null || !messageMatches(m, needle)) continue;
            if (m.id != null) hits.add(m.id);
        }
        applyHitIds(hits, scrollToFirst);
    }

    private void move(int delta) {
        // There is no wrap-around: at index 0, move(-1) computes -1 and returns without changing
        // anything.
        if (matchIds.isEmpty()) return;
        int next = currentIndex + delta;
        if (next < 0 || next >= matchIds.size()) return;
        currentIndex = next;
        goToCurrent(true);
    }

    private void goToCurrent(boolean scroll) {
        // An out-of-range index only refreshes the label.
        if (currentIndex < 0 || currentIndex >= matchIds.size()) {
            updateCountLabel();
            return;
        }
        String id = matchIds.get(currentIndex);
        setHighlight(id);
        updateCountLabel();
        if (!scroll) return;
        // The position is looked up by id on each call because adapter positions shift. A linear
        // layout puts the row 80 px below its start edge. A match that is not loaded is handed to
        // the bridge's jumpTo instead.
        int pos = indexOfId(id);
        if (pos >= 0) {
            RecyclerView.LayoutManager lm = rv.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) lm).scrollToPositionWithOffset(pos, 80);
            } else {
                rv.scrollToPosition(pos);
            }
        } else if (serverFind != null && id != null) {
            serverFind.jumpTo(id);
        }
    }

    private int indexOfId(String id) {
        if (id == null || id.isEmpty()) return -1;
        List<ChatMessage> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            ChatMessage m = items.get(i);
            if (m != null && id.equals(m.id)) return i;
        }
        return -1;
    }

    private void setHighlight(@Nullable String id) {
        lastHighlightId = id;
        adapter.setFindHighlightMessageId(id);
    }

    private void updateCountLabel() {
        if (countTv == null) return;
        int total = matchIds.size();
        // The shown position is 1-based and 0 when there is no match. For example, currentIndex 2
        // of 5 matches formats as 3 and 5.
        int current = total == 0 || currentIndex < 0 ? 0 : currentIndex + 1;
        countTv.setText(countTv.getResources().getString(
                R.string.chat_find_count_fmt, current, total));
    }

    String currentQuery() {
        return input != null && input.getText() != null
                ? input.getText().toString().trim() : "";
    }

    /** Notes the pending (or else the current) query in search history right away. */
    void flushSearchHistoryNote() {
        if (input != null) {
            input.removeCallbacks(noteChatSearchHistory);
        }
        String q = pendingNoteQuery;
        if (q == null || q.isEmpty()) {
            q = currentQuery();
        }
        pendingNoteQuery = null;
        if (q != null && !q.isEmpty()) {
            SearchHistoryPrefs.note(hostActivity, "chat", q);
        }
    }

    void clear() {
        if (input != null) {
            // The query is noted before the field is emptied. setText("") then fires
            // afterTextChanged, which rebuilds with an empty query.
            flushSearchHistoryNote();
            if (pendingServerFind != null) {
                input.removeCallbacks(pendingServerFind);
                pendingServerFind = null;
            }
            input.setText("");
        }
        // Bumped even without an input view, so a late server reply is still ignored.
        findReqSeq++;
        matchIds.clear();
        currentIndex = -1;
        adapter.setFindHighlightQuery(null);
        setHighlight(null);
        updateCountLabel();
        syncNavRowVisibility();
        fireQueryChanged();
    }

    private void fireQueryChanged() {
        if (onQueryChanged != null) {
            onQueryChanged.run();
        }
    }

    /** Case-insensitive substring match over text, attachment file name and ratio text. */
    static boolean messageMatches(ChatMessage m, String needle) {
        // The needle must already be lowercase. The text is checked first, then the attachment's
        // display name, then the meta "rationText" value, and the method returns on the first hit.
        if (m.text != null && m.text.toLowerCase(Locale.ROOT).contains(needle)) return true;
        String att = ChatMessage.displayAttachmentFileName(m);
        if (!att.isEmpty() && att.toLowerCase(Locale.ROOT).contains(needle)) return true;
        if (m.meta != null) {
            String rt = m.meta.optString("rationText", "");
            if (!rt.isEmpty() && rt.toLowerCase(Locale.ROOT).contains(needle)) return true;
        }
        return false;
    }
}

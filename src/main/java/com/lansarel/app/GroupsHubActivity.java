package com.lansarel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Lista de grupos com pesquisa por nome ou por conteúdo das mensagens. */
public final class GroupsHubActivity extends AppCompatActivity implements LansarelGroupsListAdapter.Listener {

    /**
     * Intent extra read by maybeOpenGroupFromIntent; an id not found in LansarelGroupsPrefs is
     * ignored.
     */
    public static final String EXTRA_OPEN_GROUP_ID = "lansarel_open_group_id";

    /**
     * Polling period for batchClosedSyncTick while the screen is resumed.
     */
    private static final long BATCH_SYNC_MS = 2500L;

    private RecyclerView recyclerView;
    private TextView emptyView;
    private TextView expandLevelLabel;
    private TextView expandLevelBadge;
    private View expandLevelBtn;
    private LansarelGroupsListAdapter adapter;
    private ExecutorService io;
    /** Fonte da listagem; {@link #applyGroupSearchFilter} aplica filtros. */
    private final List<LansarelGroupsPrefs.LocalGroup> masterGroups = new ArrayList<>();
    private String searchQuery = "";
    /** {@code true}: por nome do grupo; {@code false}: por conteúdo das mensagens. */
    private boolean searchInNames = true;
    private EditText searchInput;
    /**
     * null means no content filter applies (the list shows masterGroups as is); an empty set means
     * the search ran and nothing matched.
     */
    private Set<String> contentGroupIdFilter;
    /**
     * Generation of the content search. A result is applied only if its captured value still
     * equals this one, so a late reply never overwrites a newer query or mode.
     */
    private int contentSearchGen;
    /**
     * Volatile because io tasks read it off the main thread before posting back.
     */
    private volatile boolean destroyed;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable contentSearchDebounced = this::runContentGroupsSearch;
    private String pendingGroupsNoteQuery;
    /**
     * Posted on searchInput with a 500 ms delay, so only a query left unchanged for that long is
     * recorded in history.
     */
    private final Runnable noteGroupsSearchHistory = () -> {
        String q = pendingGroupsNoteQuery;
        pendingGroupsNoteQuery = null;
        if (q != null && !q.isEmpty()) SearchHistoryPrefs.note(GroupsHubActivity.this, "groups", q);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        io = Executors.newSingleThreadExecutor();
        setContentView(R.layout.activity_groups_hub);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> {
            clearGroupsSearch();
            finish();
        });

        emptyView = findViewById(R.id.groups_empty);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LansarelGroupsListAdapter(new ArrayList<>(), this);
        recyclerView.setAdapter(adapter);

        searchInput = findViewById(R.id.groups_search_input);
        RadioGroup searchMode = findViewById(R.id.groups_search_mode);
        if (searchInput != null) {
            SearchHistoryPopup.wireHistoryButton(this, findViewById(R.id.groups_search_history), searchInput, "groups");
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit, including setText("") from clearGroupsSearch, passes through
                    // here and resets the content search state.
                    searchQuery = s != null ? s.toString() : "";
                    onGroupsSearchQueryOrModeChanged();
                    String qn = searchQuery != null ? searchQuery.trim() : "";
                    if (qn.isEmpty()) return;
                    pendingGroupsNoteQuery = qn;
                    searchInput.removeCallbacks(noteGroupsSearchHistory);
                    // Cancel then repost restarts the 500 ms window on each keystroke.
                    searchInput.postDelayed(noteGroupsSearchHistory, 500);
                }
            });
            searchInput.setOnEditorActionListener((v, actionId, event) -> {
                flushGroupsSearchHistoryNote();
                // Returning false leaves the default editor action to run as well.
                return false;
            });
        }
        if (searchMode != null) {
            searchMode.setOnCheckedChangeListener((group, checkedId) -> {
                // Any checked id other than the messages option, including -1 when nothing is
                // checked, means name search.
                searchInNames = checkedId != R.id.groups_search_in_messages;
                onGroupsSearchQueryOrModeChanged();
            });
        }
        SearchClearButtonHelper.wire(searchInput, findViewById(R.id.groups_search_clear));

        expandLevelBtn = findViewById(R.id.btn_groups_expand_level);
        expandLevelLabel = findViewById(R.id.btn_groups_expand_level_label);
        expandLevelBadge = findViewById(R.id.btn_groups_expand_level_badge);
        syncExpandLevelUi();
        if (expandLevelBtn != null) {
            expandLevelBtn.setOnClickListener(v -> {
                // Cycles 0 → 1 → 2 → 0.
                int next = (UiSettingsPrefs.groupsExpandLevel(this) + 1) % 3;
                UiSettingsPrefs.setGroupsExpandLevel(this, next);
                syncExpandLevelUi();
                refreshList();
            });
        }

        findViewById(R.id.btn_create_group).setOnClickListener(v ->
                startActivity(new Intent(this, CreateGroupActivity.class)));

        MainHubNav.bind(this, "groups");
        maybeOpenGroupFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the intent just delivered to this instance.
        setIntent(intent);
        maybeOpenGroupFromIntent(intent);
    }

    private void maybeOpenGroupFromIntent(Intent intent) {
        String gid = intent != null ? intent.getStringExtra(EXTRA_OPEN_GROUP_ID) : null;
        if (TextUtils.isEmpty(gid)) return;
        if (LansarelGroupsPrefs.findById(this, gid) == null) return;
        Intent open = new Intent(this, GroupDetailActivity.class);
        open.putExtra("lansarel_group_id", gid);
        open.putExtra("lansarel_group_edit_mode", false);
        startActivity(open);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainHubNav.applyFavoritesVisibility(this);
        MainHubNav.applyActiveScreen(this, "groups");
        MainHubNav.applyGroupsUnreadBadge(this);
        MainHubNav.applyContactsUnreadBadge(this);
        try { OzonAccessHelper.wireSearchButton(this, findViewById(R.id.btn_groups_ozon)); OzonAccessHelper.refreshAsync(this); } catch (Exception ignored) {}
        registerGroupUnreadReceiver();
        syncExpandLevelUi();
        refreshList();
        pullGroupsFromServer();
        // Remove before posting so repeated resumes never start a second ticking loop.
        mainHandler.removeCallbacks(batchClosedSyncTick);
        mainHandler.postDelayed(batchClosedSyncTick, BATCH_SYNC_MS);
    }

    @Override
    protected void onPause() {
        mainHandler.removeCallbacks(batchClosedSyncTick);
        unregisterGroupUnreadReceiver();
        super.onPause();
    }

    private final Runnable batchClosedSyncTick = new Runnable() {
        @Override
        public void run() {
            // The loop stops rescheduling itself once the activity is destroyed or no longer
            // usable.
            if (destroyed || !LansarelUi.isActivitySafe(GroupsHubActivity.this)) return;
            String token = SessionPrefs.getToken(GroupsHubActivity.this);
            // With no token this tick skips the request but still reschedules below.
            if (!TextUtils.isEmpty(token) && io != null) {
                io.execute(() -> {
                    try {
                        java.util.Map<String, Boolean> map = LansarelApi.fetchBatchClosedMap(GroupsHubActivity.this, token);
                        // The list is rebuilt only when the map changed stored state.
                        if (LansarelGroupsPrefs.applyBatchClosedMap(GroupsHubActivity.this, map)) {
                            runOnUiThread(() -> {
                                if (!destroyed && LansarelUi.isActivitySafe(GroupsHubActivity.this)) {
                                    refreshList();
                                }
                            });
                        }
                    } catch (Exception ignored) {
                    }
                });
            }
            mainHandler.postDelayed(this, BATCH_SYNC_MS);
        }
    };

    private final BroadcastReceiver groupUnreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checked again on the main thread because the activity can be destroyed between
            // receipt and the posted run.
            if (destroyed) return;
            runOnUiThread(() -> {
                if (destroyed || !LansarelUi.isActivitySafe(GroupsHubActivity.this)) return;
                refreshList();
                MainHubNav.applyGroupsUnreadBadge(GroupsHubActivity.this);
                MainHubNav.applyContactsUnreadBadge(GroupsHubActivity.this);
                syncExpandLevelBadge();
            });
        }
    };

    /**
     * Guards against double registration and against unregistering a receiver that was never
     * registered.
     */
    private boolean groupUnreadReceiverRegistered;

    private void syncExpandLevelUi() {
        int level = UiSettingsPrefs.groupsExpandLevel(this);
        if (expandLevelLabel != null) {
            if (level == 1) {
                expandLevelLabel.setText(R.string.groups_expand_level_subgroups);
            } else if (level == 2) {
                expandLevelLabel.setText(R.string.groups_expand_level_subsubgroups);
            } else {
                expandLevelLabel.setText(R.string.groups_expand_level_groups);
            }
        }
        if (expandLevelBtn != null) {
            expandLevelBtn.setContentDescription(getString(R.string.groups_expand_level_cd));
        }
        syncExpandLevelBadge();
    }

    private void syncExpandLevelBadge() {
        if (expandLevelBadge == null) return;
        int total = LansarelGroupUnreadStore.total(this);
        if (total <= 0) {
            expandLevelBadge.setVisibility(View.GONE);
            expandLevelBadge.setText("0");
            return;
        }
        expandLevelBadge.setVisibility(View.VISIBLE);
        // Example: 150 unread shows "99+", 42 shows "42".
        expandLevelBadge.setText(total > 99 ? "99+" : String.valueOf(total));
    }

    private void registerGroupUnreadReceiver() {
        if (groupUnreadReceiverRegistered) return;
        IntentFilter filter = new IntentFilter("com.lansarel.app.ACTION_GROUP_UNREAD_CHANGED");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the exported flag is required; the broadcast is accepted only from
                // within this app.
                registerReceiver(groupUnreadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(groupUnreadReceiver, filter);
            }
            groupUnreadReceiverRegistered = true;
        } catch (Exception ignored) {
        }
    }

    private void unregisterGroupUnreadReceiver() {
        if (!groupUnreadReceiverRegistered) return;
        try {
            unregisterReceiver(groupUnreadReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        groupUnreadReceiverRegistered = false;
    }

    private void refreshList() {
        List<LansarelGroupsPrefs.LocalGroup> raw = LansarelGroupsPrefs.loadAll(this);
        // Sorting happens before orderForDisplay, which receives the already sorted list.
        ContactListSort.sortGroupsInPlace(this, raw);
        int depthMode = UiSettingsPrefs.groupsExpandLevel(this);
        List<LansarelGroupsPrefs.LocalGroup> ordered =
                LansarelGroupsPrefs.orderForDisplay(
                        this, raw, depthMode == 0);
        masterGroups.clear();
        masterGroups.addAll(ordered);
        applyGroupSearchFilter();
        MainHubNav.applyGroupsUnreadBadge(this);
        MainHubNav.applyContactsUnreadBadge(this);
        syncExpandLevelBadge();
    }

    private void onGroupsSearchQueryOrModeChanged() {
        mainHandler.removeCallbacks(contentSearchDebounced);
        String qn = searchQuery != null ? searchQuery.trim() : "";
        if (qn.isEmpty() || searchInNames) {
            contentGroupIdFilter = null;
            // Bumping the generation discards any content search reply already in flight.
            contentSearchGen++;
            applyGroupSearchFilter();
            return;
        }
        applyGroupSearchFilter();
        // Content search hits the server only after 350 ms without further changes. Until then the
        // list keeps the previous filter.
        mainHandler.postDelayed(contentSearchDebounced, 350);
    }

    private void runContentGroupsSearch() {
        String qn = searchQuery != null ? searchQuery.trim() : "";
        if (qn.isEmpty() || searchInNames) return;
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            // With no session the content search yields no matches rather than the whole list.
            contentGroupIdFilter = java.util.Collections.emptySet();
            applyGroupSearchFilter();
            return;
        }
        // Captured before the request so the reply can be checked against later queries.
        final int gen = ++contentSearchGen;
        final String queryToSend = qn;
        io.execute(() -> {
            Set<String> ids;
            try {
                ids = new HashSet<>();
                for (String g : LansarelApi.searchInbox(this, token, queryToSend, "groups").groupIds) {
                    // Ids are trimmed and blank ones dropped so they compare with LocalGroup ids.
                    if (g != null && !g.trim().isEmpty()) ids.add(g.trim());
                }
            } catch (Exception e) {
                // Any failure counts as "no matches".
                ids = java.util.Collections.emptySet();
            }
            final Set<String> fIds = ids;
            runOnUiThread(() -> {
                if (destroyed || gen != contentSearchGen || !LansarelUi.isActivitySafe(this)) return;
                contentGroupIdFilter = fIds;
                applyGroupSearchFilter();
            });
        });
    }

    /** Aplica o filtro de pesquisa (nome/conteúdo) ou, sem pesquisa, o nível de expansão. */
    private void applyGroupSearchFilter() {
        if (destroyed || !LansarelUi.isActivitySafe(this) || adapter == null) return;
        String qn = searchQuery != null ? searchQuery.trim() : "";
        int expandLevel = UiSettingsPrefs.groupsExpandLevel(this);
        List<LansarelGroupsPrefs.LocalGroup> ordered;
        if (qn.isEmpty()) {
            // Controla visibilidade estrutural por profundidade.
            ordered = new ArrayList<>();
            for (LansarelGroupsPrefs.LocalGroup g : masterGroups) {
                if (g == null || TextUtils.isEmpty(g.id)) continue;
                // Without a query, groups deeper than the expand level are hidden, except peer
                // subchats, which stay visible at every level.
                if (LansarelGroupsPrefs.nestingDepth(this, g.id) <= expandLevel
                        || LansarelGroupsPrefs.isPeerSubchatForMe(this, g)) {
                    ordered.add(g);
                }
            }
        } else if (searchInNames) {
            String needle = qn.toLowerCase(Locale.ROOT);
            // Name search reloads every stored group instead of using masterGroups, so matches are
            // found at any depth regardless of expand level.
            List<LansarelGroupsPrefs.LocalGroup> all = LansarelGroupsPrefs.loadAll(this);
            ContactListSort.sortGroupsInPlace(this, all);
            List<LansarelGroupsPrefs.LocalGroup> filtered = new ArrayList<>();
            for (LansarelGroupsPrefs.LocalGroup g : all) {
                String name = g.name != null ? g.name : "";
                if (name.toLowerCase(Locale.ROOT).contains(needle)) filtered.add(g);
            }
            ordered = LansarelGroupsPrefs.orderForDisplay(this, filtered, false);
        } else if (contentGroupIdFilter == null) {
            // Content mode before the first reply arrives: the full list stays visible.
            ordered = new ArrayList<>(masterGroups);
        } else {
            List<LansarelGroupsPrefs.LocalGroup> all = LansarelGroupsPrefs.loadAll(this);
            ContactListSort.sortGroupsInPlace(this, all);
            List<LansarelGroupsPrefs.LocalGroup> filtered = new ArrayList<>();
            for (LansarelGroupsPrefs.LocalGroup g : all) {
                if (g.id != null && contentGroupIdFilter.contains(g.id)) filtered.add(g);
            }
            ordered = LansarelGroupsPrefs.orderForDisplay(this, filtered, false);
        }
        // Empty when there is no query, so the adapter marks no rows as matches.
        Set<String> matchIds = new HashSet<>();
        if (!qn.isEmpty()) {
            for (LansarelGroupsPrefs.LocalGroup g : ordered) {
                if (g != null && g.id != null && !g.id.isEmpty()) matchIds.add(g.id);
            }
        }
        adapter.replace(ordered, matchIds);
        emptyView.setVisibility(ordered.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void pullGroupsFromServer() {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) return;
        io.execute(() -> {
            try {
                var groups = LansarelApi.fetchMyGroups(this, token);
                LansarelGroupsPrefs.mergeFromServer(this, groups);
                LansarelGroupUnreadStore.applyServerMessageCounts(this, groups);
            } catch (Exception ignored) {
            }
            // Refreshes even when the fetch failed, showing whatever is stored locally.
            runOnUiThread(() -> {
                if (!destroyed && LansarelUi.isActivitySafe(GroupsHubActivity.this)) refreshList();
            });
        });
    }

    @Override
    public void onGroupRowBodyClick(LansarelGroupsPrefs.LocalGroup group) {
        openGroupChat(group);
    }

    @Override
    public void onGroupAvatarClick(LansarelGroupsPrefs.LocalGroup group) {
        openGroupChat(group);
    }

    @Override
    public void onGroupLongPress(LansarelGroupsPrefs.LocalGroup group) {
        LansarelGroupActionsMenu.show(this, group, this::refreshList);
    }

    @Override
    public void onCreateSubgroupClick(LansarelGroupsPrefs.LocalGroup group) {
        if (group == null || TextUtils.isEmpty(group.id)) return;
        // canCreateChild decides the depth limit; beyond it only a toast is shown.
        if (!LansarelGroupsPrefs.canCreateChild(this, group.id)) {
            Toast.makeText(this, R.string.group_subgroup_too_deep, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i = new Intent(this, CreateGroupActivity.class);
        i.putExtra("lansarel_parent_group_id", group.id);
        i.putExtra("lansarel_parent_group_name", group.name != null ? group.name : "");
        startActivity(i);
    }

    /**
     * Last non-empty query the screen held before being cleared.
     */
    static volatile String lastGroupsSearchQuery;

    private void flushGroupsSearchHistoryNote() {
        if (searchInput != null) {
            searchInput.removeCallbacks(noteGroupsSearchHistory);
        }
        String q = pendingGroupsNoteQuery;
        // Fallback order: pending note, then the current query, then the raw field text.
        if (q == null || q.isEmpty()) {
            q = searchQuery != null ? searchQuery.trim() : "";
        }
        if ((q == null || q.isEmpty()) && searchInput != null && searchInput.getText() != null) {
            q = searchInput.getText().toString().trim();
        }
        pendingGroupsNoteQuery = null;
        if (q != null && !q.isEmpty()) SearchHistoryPrefs.note(this, "groups", q);
    }

    private void clearGroupsSearch() {
        flushGroupsSearchHistoryNote();
        if (searchInput != null) {
            String cur = searchInput.getText() != null ? searchInput.getText().toString().trim() : "";
            if (!cur.isEmpty()) lastGroupsSearchQuery = cur;
            try { searchInput.clearFocus(); } catch (Exception ignored) {}
            // Triggers afterTextChanged, which resets the filter; the history note was already
            // flushed above.
            searchInput.setText("");
        }
        searchQuery = "";
        contentGroupIdFilter = null;
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View cur = getCurrentFocus();
            if (imm != null && cur != null) imm.hideSoftInputFromWindow(cur.getWindowToken(), 0);
        } catch (Exception ignored) {}
    }

    private void openGroupChat(LansarelGroupsPrefs.LocalGroup group) {
        if (group == null || TextUtils.isEmpty(group.id)) return;
        // Clears the field before leaving, so the query is recorded in history and not shown on
        // return.
        clearGroupsSearch();
        Intent i = new Intent(this, GroupChatActivity.class);
        i.putExtra("lansarel_gc_group_id", group.id);
        i.putExtra("lansarel_gc_group_name",
                group.name != null ? group.name : "");
        startActivity(i);
    }

    @Override
    public void finish() {
        clearGroupsSearch();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Set first so callbacks already queued by io tasks see it and return early.
        destroyed = true;
        mainHandler.removeCallbacks(contentSearchDebounced);
        unregisterGroupUnreadReceiver();
        if (io != null) {
            // Tasks already queued still run; their UI callbacks stop at the destroyed check.
            io.shutdown();
        }
        super.onDestroy();
    }
}

package com.lansarel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Group chat screen. It can switch to another group in place, without starting a new activity, and
 * it draws the strip of subgroups under the toolbar.
 */
public final class GroupChatActivity extends AppCompatActivity {

    private String groupId = "";
    private String groupDisplayName = "";
    private String pendingFocusMessageId;
    private String token = "";
    private String myPhone = "";
    private ChatAdapter adapter;
    private ChatFindBarController chatFindBar;
    /**
     * Read by delayed main-thread callbacks, so they do nothing after teardown.
     */
    private volatile boolean destroyed;
    private boolean fillingVisibleForHideStruck;
    private volatile String olderFetchBeforeId;
    private boolean subgroupsStripCollapsed = true;
    /** Если true — не подставлять авто-сворачивание по {@code show_all_nested_subgroups}. */
    private boolean subgroupsStripCollapseUserSet;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reloaded for each group and handed to the adapter on every switch.
     */
    private final Map<String, ChatAdapter.StrikeStyle> localStrikeStyles = new HashMap<>();
    /**
     * Есть ли более старые сообщения в группе.
     */
    private volatile boolean hasMoreOlder = true;

    private void switchToGroupFromIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String gidExtra = intent.getStringExtra("lansarel_gc_group_id");
        String gid = gidExtra != null ? gidExtra.trim() : "";
        boolean openAttTimes = intent.getBooleanExtra("lansarel_gc_open_att_times", false);
        String attPhone = intent.getStringExtra("lansarel_gc_open_att_phone");
        // The panel extras are read before being removed. When the group changes, the panel opens
        // later (450ms, not 200ms) so the new group's screen is bound first. An empty phone extra
        // means our own phone.
        if (openAttTimes) {
            // Одноразовый запрос: убираем, чтобы панель не открылась повторно.
            intent.removeExtra("lansarel_gc_open_att_times");
            intent.removeExtra("lansarel_gc_open_att_phone");
        }
        // An empty id or the current group's id causes no switch. Only the panel request, if any,
        // is handled.
        if (!TextUtils.isEmpty(gid) && !gid.equals(groupId)) {
            String nameExtra = intent.getStringExtra("lansarel_gc_group_name");
            switchToGroupChat(gid, nameExtra != null ? nameExtra.trim() : "");
            if (openAttTimes) {
                String phone = TextUtils.isEmpty(attPhone) ? myPhone : attPhone;
                mainHandler.postDelayed(
                        () -> {
                            // The callback can run after the activity is gone, so it is dropped
                            // once destroyed or finishing.
                            if (!destroyed && !isFinishing()) {
                                showAttendanceTimesPanelFor(phone);
                            }
                        },
                        450L);
            }
            return;
        }
        if (openAttTimes) {
            String phone = TextUtils.isEmpty(attPhone) ? myPhone : attPhone;
            mainHandler.postDelayed(
                    () -> {
                        if (!destroyed && !isFinishing()) {
                            showAttendanceTimesPanelFor(phone);
                        }
                    },
                    200L);
        }
    }

    /**
     * Back goes to the parent group when there is one. Otherwise it goes to the parent peer's
     * chat, then to the groups hub.
     */
    private void navigateBackFromGroupChat() {
        if (chatFindBar != null) {
            chatFindBar.clear();
        }
        LansarelGroupsPrefs.LocalGroup g = LansarelGroupsPrefs.findById(this, groupId);
        if (g != null && !TextUtils.isEmpty(g.parentGroupId)) {
            LansarelGroupsPrefs.LocalGroup p =
                    LansarelGroupsPrefs.findById(this, g.parentGroupId);
            String title =
                    (p != null && !TextUtils.isEmpty(p.name)) ? p.name.trim() : g.parentGroupId;
            switchToGroupChat(g.parentGroupId, title);
            return;
        }
        if (g != null && !TextUtils.isEmpty(g.parentPeerPhone)) {
            String peer = LansarelApi.normalizePhone(g.parentPeerPhone);
            if (!TextUtils.isEmpty(peer)) {
                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra("extra_phone", peer);
                intent.putExtra("extra_title", peer);
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return;
            }
        }
        Intent intent = new Intent(this, GroupsHubActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void switchToGroupChat(String newGid, String preName) {
        if (TextUtils.isEmpty(newGid) || newGid.equals(groupId)) {
            return;
        }
        if (chatFindBar != null) {
            chatFindBar.clear();
        }
        // Polling stops before groupId changes, so the old group's polling never runs against the
        // new id.
        stopPolling();
        groupId = newGid.trim();
        // Clearing the user's choice lets the new group's show_all_nested_subgroups decide the
        // strip state again.
        subgroupsStripCollapseUserSet = false;
        LansarelGroupsPrefs.LocalGroup lg = LansarelGroupsPrefs.findById(this, groupId);
        // Name priority: stored local name, then the name passed in, then the id.
        if (lg != null && !lg.name.trim().isEmpty()) {
            groupDisplayName = lg.name.trim();
        } else if (!TextUtils.isEmpty(preName)) {
            groupDisplayName = preName.trim();
        } else {
            groupDisplayName = groupId;
        }

        pendingFocusMessageId = null;
        LansarelGroupChatPresence.setOpenGroupId(groupId);
        ChatInChatMute.setOpen(ChatInChatMute.groupKey(groupId));
        updateInChatMuteButton();
        LansarelGroupUnreadStore.clear(this, groupId);
        LansarelChatPushNotifs.cancelGroup(this, groupId);
        markGroupReadOnServerNow();

        TextView titleTv = findViewById(R.id.toolbar_chat_title);
        if (titleTv != null) {
            titleTv.setText(!TextUtils.isEmpty(groupDisplayName) ? groupDisplayName : groupId);
        }
        bindGroupToolbarAvatar();
        wireAttendanceButtons();

        // Pagination state is reset before the messages are cleared, so an older-page fetch starts
        // from the newest message of the new group.
        olderFetchBeforeId = null;
        hasMoreOlder = true;
        fillingVisibleForHideStruck = false;
        clearLoadedRawMessages();
        if (adapter != null) {
            adapter.clearMessagesForNewPeer();
        }
        // The strike styles must be loaded for the new group before they are handed to the
        // adapter.
        loadStrikeStylesForGroup();
        if (adapter != null) {
            adapter.setStrikeStyles(localStrikeStyles);
            adapter.setOnMediaViewsListener(
                    msgId -> ChatMediaViewsUi.open(this, token, null, groupId, msgId));
        }
        refreshSubgroupsStrip();
        // Messages are fetched only once a token exists.
        if (!TextUtils.isEmpty(token)) {
            loadInitialMessages();
        }
    }

    private void refreshSubgroupsStrip() {
        final View wrap = findViewById(R.id.chat_group_subgroups_wrap);
        final HorizontalScrollView scroll = findViewById(R.id.chat_group_subgroups_scroll);
        final LinearLayout row = findViewById(R.id.chat_group_subgroups_row);
        final View expandedHscroll = findViewById(R.id.chat_group_subgroups_expanded_scroll);
        final LinearLayout expandedRow = findViewById(R.id.chat_group_subgroups_expanded);
        final TextView toggle = findViewById(R.id.chat_group_subgroups_toggle);
        final View colsBtn = findViewById(R.id.chat_group_subgroups_cols_btn);
        if (wrap == null || scroll == null || row == null || expandedRow == null) {
            return;
        }
        LansarelGroupsPrefs.LocalGroup me = LansarelGroupsPrefs.findById(this, groupId);
        // A group not found locally shows all nested subgroups.
        boolean showAllNested = me == null || me.showAllNestedSubgroups;
        String q = "";
        try {
            EditText et = findViewById(R.id.chat_find_input);
            if (et != null && et.getText() != null) {
                q = et.getText().toString().trim();
            }
        } catch (Exception ignored) {
        }
        List<LansarelGroupsPrefs.LocalGroup> kids =
                new ArrayList<>(LansarelGroupsPrefs.directChildren(this, groupId));
        // With a search query, nested groups whose name or id contains it are added after the
        // direct children. The seen set keeps each id once. A match sets the strip to expanded.
        if (!q.isEmpty()) {
            String ql = q.toLowerCase(Locale.ROOT);
            HashSet<String> seen = new HashSet<>();
            for (LansarelGroupsPrefs.LocalGroup g : kids) {
                if (g != null && !TextUtils.isEmpty(g.id)) {
                    seen.add(g.id);
                }
            }
            List<LansarelGroupsPrefs.LocalGroup> nested =
                    LansarelGroupsPrefs.nestedForStrip(this, groupId, true);
            for (LansarelGroupsPrefs.LocalGroup g : nested) {
                if (g == null || TextUtils.isEmpty(g.id) || !seen.add(g.id)) {
                    continue;
                }
                String t =
                        g.name != null && !g.name.trim().isEmpty() ? g.name.trim() : g.id;
                if (t.toLowerCase(Locale.ROOT).contains(ql)) {
                    kids.add(g);
                }
            }
            for (LansarelGroupsPrefs.LocalGroup g : kids) {
                if (g == null) {
                    continue;
                }
                String t =
                        g.name != null && !g.name.trim().isEmpty()
                                ? g.name.trim()
                                : g.id != null ? g.id : "";
                if (t.toLowerCase(Locale.ROOT).contains(ql)) {
                    subgroupsStripCollapsed = false;
                    break;
                }
            }
        }
        final String stripSort = UiSettingsPrefs.subgroupStripSort(this);
        LansarelGroupsPrefs.sortSubgroupsForStrip(this, kids, stripSort);
        boolean hasChildSlot = LansarelGroupsPrefs.canCreateChild(this, groupId);
        row.removeAllViews();
        expandedRow.removeAllViews();

        // The strip is hidden only when there are no subgroups and no subgroup can be created
        // here.
        if (kids.isEmpty() && !hasChildSlot) {
            wrap.setVisibility(View.GONE);
            return;
        }
        wrap.setVisibility(View.VISIBLE);

        if (!subgroupsStripCollapseUserSet) {
            subgroupsStripCollapsed = !showAllNested;
        }
        if (toggle != null) {
            toggle.setText(
                    subgroupsStripCollapsed
                            ? R.string.group_subgroups_expand
                            : R.string.group_subgroups_collapse);
            toggle.setOnClickListener(
                    v -> {
                        // A manual toggle sticks until the next group switch, overriding the
                        // automatic state.
                        subgroupsStripCollapseUserSet = true;
                        subgroupsStripCollapsed = !subgroupsStripCollapsed;
                        refreshSubgroupsStrip();
                    });
        }
        if (colsBtn != null) {
            colsBtn.setOnClickListener(v -> pickSubgroupStripColumns());
        }
        View sortBtn = findViewById(R.id.chat_group_subgroups_sort_btn);
        if (sortBtn != null) {
            sortBtn.setOnClickListener(v -> pickSubgroupStripSort());
        }
        View avSm = findViewById(R.id.chat_group_subgroups_av_minus_btn);
        if (avSm != null) {
            avSm.setOnClickListener(v -> bumpSubgroupStripAvatarSize(-1));
        }
        View avLg = findViewById(R.id.chat_group_subgroups_av_plus_btn);
        if (avLg != null) {
            avLg.setOnClickListener(v -> bumpSubgroupStripAvatarSize(1));
        }

        View createBtn = findViewById(R.id.chat_group_subgroups_create_btn);
        if (createBtn != null) {
            if (hasChildSlot) {
                createBtn.setVisibility(View.VISIBLE);
                createBtn.setContentDescription(
                        LansarelGroupsPrefs.nestingDepth(this, groupId) >= 1
                                ? getString(R.string.group_menu_create_subsubgroup)
                                : getString(R.string.group_menu_create_subgroup));
                createBtn.setOnClickListener(
                        btn -> {
                            Intent i = new Intent(this, CreateGroupActivity.class);
                            i.putExtra("lansarel_parent_group_id", groupId);
                            i.putExtra(
                                    "lansarel_parent_group_name",
                                    groupDisplayName == null ? "" : groupDisplayName);
                            startActivity(i);
                        });
            } else {
                createBtn.setVisibility(View.GONE);
                createBtn.setOnClickListener(null);
            }
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        float den = getResources().getDisplayMetrics().density;
        int avPx = Math.round(UiSettingsPrefs.subgroupStripAvatarDp(this) * den);
        boolean expanded = !subgroupsStripCollapsed;
        List<View> chipViews = new ArrayList<>();
        // Wide means a smallest width of 600dp or more, or landscape.
        boolean wide =
                getResources().getConfiguration().smallestScreenWidthDp >= 600
                        || getResources().getConfiguration().orientation
                                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        for (LansarelGroupsPrefs.LocalGroup g : kids) {
            if (g == null || TextUtils.isEmpty(g.id)) {
                continue;
            }
            chipViews.add(
                    buildSubgroupChip(inflater, g, avPx, expanded, wide));
        }
        if (subgroupsStripCollapsed) {
            scroll.setVisibility(View.VISIBLE);
            if (expandedHscroll != null) {
                expandedHscroll.setVisibility(View.GONE);
            } else {
                expandedRow.setVisibility(View.GONE);
            }
            // Чуть шире круга аватара.
            final int chipW = Math.max(avPx + Math.round(20 * den), avPx);
            for (View v : chipViews) {
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(chipW, ViewGroup.LayoutParams.WRAP_CONTENT);
                v.setLayoutParams(lp);
                row.addView(v);
            }
        } else {
            scroll.setVisibility(View.GONE);
            if (expandedHscroll != null) {
                expandedHscroll.setVisibility(View.VISIBLE);
            } else {
                expandedRow.setVisibility(View.VISIBLE);
            }
            // The column count is stored per nesting depth of the parent group.
            int ncols =
                    UiSettingsPrefs.stripColumnsForParentDepth(
                            this, LansarelGroupsPrefs.nestingDepth(this, groupId));
            packSubgroupChipsExpanded(expandedRow, chipViews, den, ncols);
            // The height window applies only when the expanded grid has its own scroll container.
            if (expandedHscroll != null) {
                applyExpandedSubgroupsScrollWindow(expandedHscroll, den);
            }
        }
    }

    /**
     * Высота рабочей области групп-чата за вычетом тулбара.
     */
    private int measureGroupWorkFieldHeight() {
        View content = findViewById(android.R.id.content);
        int h = 0;
        if (content instanceof ViewGroup) {
            ViewGroup cg = (ViewGroup) content;
            if (cg.getChildCount() > 0) {
                View c = cg.getChildAt(0);
                if (c != null && c.getHeight() > 0) {
                    h = c.getHeight();
                }
            }
        }
        if (h <= 0 && content != null && content.getHeight() > 0) {
            h = content.getHeight();
        }
        // Falls back in turn: first child of the content view, then the content view, then the
        // screen height.
        if (h <= 0) {
            h = getResources().getDisplayMetrics().heightPixels;
        }
        View toolbar = findViewById(R.id.toolbar);
        int tb = (toolbar != null && toolbar.getHeight() > 0) ? toolbar.getHeight() : 0;
        int mid = h - tb;
        // When the area left after the toolbar is 200px or less, the toolbar is not subtracted and
        // the result is at least 200. Example: h = 250, toolbar 100, so 250 is returned, not 150.
        if (mid <= 200) {
            return Math.max(h, 200);
        }
        return mid;
    }

    /**
     * Вертикальная «шторка» под заголовком: ScrollView с {@code height} = ~60% рабочей области,
     * с вертикальным скроллом, если блок выше окна.
     */
    private void applyExpandedSubgroupsScrollWindow(final View expandedHscroll, final float den) {
        if (expandedHscroll instanceof ScrollView) {
            ScrollView sv = (ScrollView) expandedHscroll;
            sv.setFillViewport(false);
            sv.setNestedScrollingEnabled(true);
            // Не даём родителям перехватить вертикальные жесты внутри «шторки».
            sv.setOnTouchListener(
                    (title, event) -> {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                                || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                            title.getParent().requestDisallowInterceptTouchEvent(true);
                        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                            title.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        return false;
                    });
        }
        Runnable apply =
                () -> {
                    int work = measureGroupWorkFieldHeight();
                    int cap = Math.round(work * 0.60f);
                    int companion = 0;
                    View wrap = findViewById(R.id.chat_group_subgroups_wrap);
                    if (wrap instanceof ViewGroup) {
                        ViewGroup g = (ViewGroup) wrap;
                        if (g.getChildCount() > 0) {
                            View t = g.getChildAt(0);
                            if (t != null && t.getHeight() > 0) {
                                companion = t.getHeight();
                            } else {
                                companion = Math.round(44 * den);
                            }
                        }
                    }
                    // The strip may take 60% of the work area, minus the strip's first child (its
                    // header), and never less than 80dp. Example: work 1500, cap 900, header 120
                    // gives 780px. The header is taken as 44dp while it has no height yet, and as
                    // 0 if wrap has no children.
                    int scrollCap = Math.max(Math.round(80 * den), cap - companion);
                    // Полная высота контента сетки (все ряды).
                    int inner = 0;
                    View ex = findViewById(R.id.chat_group_subgroups_expanded);
                    if (ex != null) {
                        inner = ex.getHeight();
                        if (inner <= 0) {
                            // Доизмеряем при нулевой высоте.
                            int w = expandedHscroll.getWidth();
                            if (w <= 0) {
                                w = getResources().getDisplayMetrics().widthPixels;
                            }
                            int wSpec =
                                    View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
                            int hSpec =
                                    View.MeasureSpec.makeMeasureSpec(
                                            0, View.MeasureSpec.UNSPECIFIED);
                            ex.measure(wSpec, hSpec);
                            inner = ex.getMeasuredHeight();
                        }
                    }
                    ViewGroup.LayoutParams lp = expandedHscroll.getLayoutParams();
                    if (lp == null) {
                        return;
                    }
                    int h = scrollCap;
                    if (inner > 0) {
                        // Shrinks to the grid's own height so a short grid leaves no empty band
                        // below it.
                        h = Math.min(inner, scrollCap);
                    }
                    // Sets the layout params only when the height changes, so repeated runs do not
                    // request layout again.
                    if (lp.height != h) {
                        lp.height = h;
                        expandedHscroll.setLayoutParams(lp);
                    }
                };
        // When sizes are already known, applies the height at once and again after the next layout
        // pass. Otherwise it waits for layout.
        if (measureGroupWorkFieldHeight() > 200 && expandedHscroll.getWidth() > 0) {
            apply.run();
            expandedHscroll.post(apply);
        } else {
            expandedHscroll.post(apply);
        }
    }

    /**
     * Offers 1 to 10 columns. The list index w maps to w + 1 columns.
     */
    private void pickSubgroupStripColumns() {
        int id = LansarelGroupsPrefs.nestingDepth(this, groupId);
        int c = UiSettingsPrefs.stripColumnsForParentDepth(this, id);
        final int nColMax = 10;
        final CharSequence[] items = new CharSequence[nColMax];
        for (int i = 0; i < nColMax; i++) {
            items[i] = String.valueOf(i + 1);
        }
        int title = id >= 1
                ? R.string.subsubgroup_cols_title
                : R.string.subgroup_cols_title;
        new AlertDialog.Builder(this)
                .setTitle(getString(title) + ": " + c)
                .setItems(
                        items,
                        (d, w) -> {
                            int n = w + 1;
                            UiSettingsPrefs.setStripColumnsForParentDepth(
                                    this, id,
                                    n);
                            // Picking a column count forces the strip open so the new layout is
                            // visible.
                            subgroupsStripCollapseUserSet = true;
                            subgroupsStripCollapsed = false;
                            Toast.makeText(
                                            this,
                                            getString(R.string.group_subgroups_columns_toast, n),
                                            Toast.LENGTH_SHORT)
                                    .show();
                            refreshSubgroupsStrip();
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The toast shows the size returned by the prefs, so it shows any clamping done there.
     */
    private void bumpSubgroupStripAvatarSize(int deltaDp) {
        int n = UiSettingsPrefs.bumpSubgroupStripAvatarDp(this, deltaDp);
        Toast.makeText(this, getString(R.string.group_subgroups_avatar_size_toast, n), Toast.LENGTH_SHORT)
                .show();
        refreshSubgroupsStrip();
    }

    private void pickSubgroupStripSort() {
        final String cur = UiSettingsPrefs.subgroupStripSort(this);
        // The order of these keys must match the label order. A stored value not in the list
        // preselects the first entry.
        final String[] keys = {"created", "created_bottom", "name", "messages"};
        CharSequence[] labels = {
            getString(R.string.group_subgroups_sort_created),
            getString(R.string.group_subgroups_sort_created_bottom),
            getString(R.string.group_subgroups_sort_name),
            getString(R.string.group_subgroups_sort_messages),
        };
        int pick = 0;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(cur)) {
                pick = i;
                break;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.group_subgroups_sort_title)
                .setSingleChoiceItems(
                        labels,
                        pick,
                        (d, which) -> {
                            // Ignores an index outside the list of keys.
                            if (which < 0 || which >= keys.length) {
                                return;
                            }
                            UiSettingsPrefs.setSubgroupStripSort(this, keys[which]);
                            d.dismiss();
                            Toast.makeText(
                                            this,
                                            getString(R.string.group_subgroups_sort_toast, labels[which]),
                                            Toast.LENGTH_SHORT)
                                    .show();
                            refreshSubgroupsStrip();
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Returns 0 for a null group or an empty id. Otherwise it returns the unread total including
     * nested subgroups.
     */
    private int subgroupUnreadCount(LansarelGroupsPrefs.LocalGroup g) {
        if (g == null || TextUtils.isEmpty(g.id)) {
            return 0;
        }
        return LansarelGroupsPrefs.nestedUnreadTotal(this, g.id);
    }

    private void packSubgroupChipsExpanded(
            LinearLayout expandedRow, List<View> chips, float den, int ncols) {
        // Clamps the column count to 1..10 and makes each column at least 56dp wide. Example at
        // density 3 on a 1080px screen: w = 1080 - 60 = 1020. With 4 columns that gives 255px
        // each. With 10 columns, 102px is raised to the 168px floor, so a row can be wider than w.
        int nc = (ncols < 1) ? 1 : (ncols > 10 ? 10 : ncols);
        int w = getResources().getDisplayMetrics().widthPixels - Math.round(20 * den);
        if (w < 120) {
            w = 120;
        }
        int colW = Math.max(Math.round(56 * den), w / nc);
        LinearLayout rowPart = null;
        int inRow = 0;
        for (View chip : chips) {
            // Starts a new horizontal row after every nc chips. With 7 chips and 3 columns this
            // gives rows of 3, 3 and 1.
            if (rowPart == null || inRow >= nc) {
                rowPart = new LinearLayout(this);
                rowPart.setOrientation(LinearLayout.HORIZONTAL);
                rowPart.setGravity(Gravity.CENTER_VERTICAL);
                expandedRow.addView(rowPart);
                inRow = 0;
            }
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            colW, ViewGroup.LayoutParams.WRAP_CONTENT);
            chip.setLayoutParams(lp);
            rowPart.addView(chip);
            inRow++;
        }
    }
}

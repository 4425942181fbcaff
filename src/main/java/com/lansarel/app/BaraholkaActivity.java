/*
 * Runs a marketplace screen with three modes sharing one RecyclerView: a list of stores, a paged
 * photo grid of all items, and a grid of locally saved favourite products. The flags modeAll and
 * modeFavorites choose the layout manager and adapter, and syncModeUi shows or hides the column
 * button, search bar and add button to match. Network calls run on a single background thread and
 * hand results back through runOnUiThread. loadAll appends server pages to allItems, and
 * rebuildDisplayed filters allItems or favItems through the search box into displayedItems, which
 * PhotoAdapter reads. Scrolling near the end, or a search that finds nothing yet, asks for the
 * next page.
 */
package com.lansarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaraholkaActivity extends AppCompatActivity {
    /**
     * One worker thread, so network tasks run one after another in submission order; it is shut
     * down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Store rows for stores mode, replaced wholesale by reloadStores and read by Adapter.
     */
    private final List<JSONObject> items = new ArrayList<>();
    /**
     * The user's own stores; once there are 10 or more, the add button is hidden and
     * onAddStoreClick refuses.
     */
    private final List<JSONObject> myStores = new ArrayList<>();
    /** Все товары (режим «Все»), подгрузка страницами */
    private final List<JSONObject> allItems = new ArrayList<>();
    /**
     * Snapshot of favourite products, re-read from prefs each time showFavoritesMode runs.
     */
    private final List<JSONObject> favItems = new ArrayList<>();
    /**
     * Filtered view of allItems or favItems that PhotoAdapter indexes directly, so every change
     * must be followed by a notify call.
     */
    private final List<JSONObject> displayedItems = new ArrayList<>();
    private RecyclerView rv;
    private TextView empty;
    private Button btnStores;
    private Button btnAll;
    private Button btnCols;
    private View addFab;
    private View searchBar;
    private EditText searchQ;
    private CheckBox searchTitle;
    private CheckBox searchDesc;
    private Adapter adapter;
    private PhotoAdapter photoAdapter;
    /**
     * modeAll false means stores mode; favourites mode sets both flags true, so code that must
     * exclude favourites checks modeFavorites as well.
     */
    private boolean modeAll = true;
    private boolean modeFavorites;
    /**
     * Grid column count, 1 to 15 from the picker, persisted in SessionPrefs; it also sets the page
     * size.
     */
    private int cols = 5;
    /**
     * Count of items already received, sent as the offset of the next page request.
     */
    private int allOffset;
    private boolean allHasMore;
    /**
     * Guards against overlapping page requests; set before a request and cleared in its UI
     * callback or error path.
     */
    private boolean allLoading;
    /**
     * Ensures only one deferred rebind is posted while the list has no width yet.
     */
    private boolean waitingCellSize;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_baraholka);
        // Columns are restored before any grid layout manager is built, because showAllMode below
        // uses them.
        cols = SessionPrefs.getBhAllCols(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(R.string.bh_title);
            }
            toolbar.setNavigationOnClickListener(v -> finish());
            toolbar.inflateMenu(R.menu.menu_baraholka);
            toolbar.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.bh_menu_favorites) {
                    showFavoritesMode();
                    return true;
                }
                return false;
            });
        }
        empty = findViewById(R.id.bh_empty);
        addFab = findViewById(R.id.bh_add_store_fab);
        if (addFab != null) {
            addFab.setOnClickListener(v -> onAddStoreClick());
        }
        btnStores = findViewById(R.id.bh_btn_stores);
        btnAll = findViewById(R.id.bh_btn_all);
        btnCols = findViewById(R.id.bh_btn_cols);
        if (btnStores != null) {
            btnStores.setOnClickListener(v -> showStoresMode());
        }
        if (btnAll != null) {
            btnAll.setOnClickListener(v -> showAllMode(false));
        }
        if (btnCols != null) {
            btnCols.setOnClickListener(v -> pickCols());
        }
        searchBar = findViewById(R.id.bh_search_bar);
        searchQ = findViewById(R.id.bh_search_q);
        searchTitle = findViewById(R.id.bh_search_title);
        searchDesc = findViewById(R.id.bh_search_desc);
        TextWatcher filterWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                rebuildDisplayed();
            }
        };
        if (searchQ != null) {
            searchQ.addTextChangedListener(filterWatcher);
        }
        View.OnClickListener searchToggles = v -> {
            BaraholkaSearch.ensureOneChecked(searchTitle, searchDesc);
            rebuildDisplayed();
        };
        if (searchTitle != null) {
            searchTitle.setOnClickListener(searchToggles);
        }
        if (searchDesc != null) {
            searchDesc.setOnClickListener(searchToggles);
        }
        rv = findViewById(R.id.bh_list);
        adapter = new Adapter();
        photoAdapter = new PhotoAdapter();
        if (rv != null) {
            rv.setHasFixedSize(true);
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // Paging applies only to the all-items grid, only while scrolling down, with
                    // no request in flight and the server having reported more.
                    if (!modeAll || modeFavorites || dy < 0 || allLoading || !allHasMore) {
                        return;
                    }
                    RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                    if (!(lm instanceof GridLayoutManager)) {
                        return;
                    }
                    GridLayoutManager glm = (GridLayoutManager) lm;
                    int last = glm.findLastVisibleItemPosition();
                    int total = displayedItems.size();
                    int span = cols;
                    // Loads when the last visible position is within one row of the end, e.g. cols
                    // 5 and 200 displayed items: position 195 gives 195 >= 195 and loads. The
                    // count is of displayedItems, so with a filter active it is the filtered list
                    // that must be near its end.
                    if (last >= total - Math.max(span, 1)) {
                        loadAll(false);
                    }
                }
            });
        }
        MainHubNav.bind(this, "video_channels");
        /* Всегда начинаем с «Все»: свежие данные + подгрузка при прокрутке */
        showAllMode(true);
    }

    @Override
    protected void onResume() {
        // Favourites are re-read because they may change on other screens; the grid reloads only
        // if nothing is cached and nothing is loading, otherwise it just refilters; stores are
        // always fetched again.
        super.onResume();
        if (modeFavorites) {
            showFavoritesMode();
        } else if (modeAll) {
            if (allItems.isEmpty() && !allLoading) {
                loadAll(true);
            } else {
                rebuildDisplayed();
            }
        } else {
            reloadStores();
        }
    }

    /**
     * 100 items per column, e.g. 5 columns give pages of 500; a count below 1 is treated as 1.
     */
    private int pageSize() {
        return Math.max(1, cols) * 100;
    }

    /**
     * The active tab is drawn at full alpha and the other at 0.55; in favourites mode both tabs
     * are dimmed. The column button and search bar appear only in the grid modes, and the add
     * button only in stores mode while fewer than 10 own stores are known.
     */
    private void syncModeUi() {
        boolean allMode = modeAll && !modeFavorites;
        if (btnStores != null) {
            btnStores.setAlpha(!modeAll && !modeFavorites ? 1f : 0.55f);
        }
        if (btnAll != null) {
            btnAll.setAlpha(modeAll && !modeFavorites ? 1f : 0.55f);
        }
        if (btnCols != null) {
            btnCols.setVisibility(allMode || modeFavorites ? View.VISIBLE : View.GONE);
            btnCols.setText(getString(R.string.bh_per_row, cols));
        }
        if (searchBar != null) {
            searchBar.setVisibility(allMode || modeFavorites ? View.VISIBLE : View.GONE);
        }
        if (addFab != null) {
            addFab.setVisibility(modeAll || modeFavorites ? View.GONE
                    : (myStores.size() >= 10 ? View.GONE : View.VISIBLE));
        }
    }

    /**
     * Stores use a vertical list with the store adapter and wider padding, then a fresh server
     * fetch.
     */
    private void showStoresMode() {
        modeAll = false;
        modeFavorites = false;
        syncModeUi();
        if (rv != null) {
            rv.setPadding(8, 8, 8, 8);
            rv.setLayoutManager(new LinearLayoutManager(this));
            rv.setAdapter(adapter);
        }
        reloadStores();
    }

    /**
     * reload true always starts again from offset 0; otherwise the cached allItems are refiltered,
     * and a fetch happens only if the cache is empty.
     */
    private void showAllMode(boolean reload) {
        modeAll = true;
        modeFavorites = false;
        syncModeUi();
        if (rv != null) {
            rv.setPadding(2, 2, 2, 2);
            rv.setLayoutManager(new GridLayoutManager(this, cols));
            rv.setAdapter(photoAdapter);
        }
        if (reload || allItems.isEmpty()) {
            loadAll(true);
        } else {
            rebuildDisplayed();
            if (empty != null) {
                // The empty text depends on the query: a blank query means no items at all,
                // otherwise no search match.
                empty.setText(BaraholkaSearch.isBlank(searchQ)
                        ? getString(R.string.bh_all_empty)
                        : getString(R.string.bh_search_empty));
                empty.setVisibility(displayedItems.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Both flags are set so the grid-only paths (column picker, layout manager) apply, while
     * modeFavorites keeps the scroll listener and loadAll's follow-up from paging.
     */
    private void showFavoritesMode() {
        modeFavorites = true;
        modeAll = true;
        syncModeUi();
        favItems.clear();
        // Favourites come from local prefs, so this mode needs no network call.
        favItems.addAll(BaraholkaProductFavPrefs.list(this));
        if (rv != null) {
            rv.setPadding(2, 2, 2, 2);
            rv.setLayoutManager(new GridLayoutManager(this, cols));
            rv.setAdapter(photoAdapter);
        }
        rebuildDisplayed();
        if (empty != null) {
            empty.setText(BaraholkaSearch.isBlank(searchQ)
                    ? getString(R.string.bh_fav_empty)
                    : getString(R.string.bh_search_empty));
            empty.setVisibility(displayedItems.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void pickCols() {
        // Offers 1 to 15 columns; the dialog's index is zero-based, so choice 0 means one column.
        CharSequence[] opts = new CharSequence[15];
        for (int i = 0; i < 15; i++) {
            opts[i] = String.valueOf(i + 1);
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.bh_per_row, cols))
                .setItems(opts, (d, which) -> {
                    int next = which + 1;
                    // Picking the current count does nothing, avoiding a needless reload.
                    if (next == cols) {
                        return;
                    }
                    cols = next;
                    SessionPrefs.setBhAllCols(this, cols);
                    syncModeUi();
                    if (rv != null && modeAll) {
                        rv.setLayoutManager(new GridLayoutManager(this, cols));
                    }
                    // Favourites are local and only need refiltering; the all-items grid reloads
                    // from offset 0 because the page size depends on the column count.
                    if (modeFavorites) {
                        rebuildDisplayed();
                    } else {
                        loadAll(true);
                    }
                })
                .setNegativeButton(R.string.lansarel_cancel, null)
                .show();
    }

    /**
     * Refills displayedItems from the active source with BaraholkaSearch.matches, using the query
     * and the title and description checkboxes, then rebinds the whole grid. In stores mode the
     * empty view is left untouched.
     */
    private void rebuildDisplayed() {
        displayedItems.clear();
        List<JSONObject> source = modeFavorites ? favItems : allItems;
        String q = BaraholkaSearch.queryOf(searchQ);
        boolean inTitle = BaraholkaSearch.titleOn(searchTitle);
        boolean inDesc = BaraholkaSearch.descOn(searchDesc);
        for (JSONObject p : source) {
            if (BaraholkaSearch.matches(p, q, inTitle, inDesc)) {
                displayedItems.add(p);
            }
        }
        if (photoAdapter != null) {
            photoAdapter.notifyDataSetChanged();
        }
        if (empty != null && (modeAll || modeFavorites)) {
            boolean searching = !BaraholkaSearch.isBlank(searchQ);
            if (modeFavorites) {
                empty.setText(searching ? R.string.bh_search_empty : R.string.bh_fav_empty);
            } else if (allLoading && displayedItems.isEmpty() && BaraholkaSearch.isBlank(searchQ)) {
                empty.setText(R.string.bh_items_loading);
            } else {
                empty.setText(searching ? R.string.bh_search_empty : R.string.bh_all_empty);
            }
            empty.setVisibility(displayedItems.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void onAddStoreClick() {
        // The limit of 10 uses the last fetched list of own stores; after the editor finishes, the
        // store list is fetched again.
        if (myStores.size() >= 10) {
            Toast.makeText(this, R.string.bh_max_stores, Toast.LENGTH_SHORT).show();
            return;
        }
        BaraholkaEditors.showCreateStoreEditor(this, this::reloadStores);
    }

    /**
     * Without a token nothing is fetched and the user is told to log in. The worker fetches all
     * stores, the user's own stores and the unread total, saves the total, then updates views on
     * the UI thread only if the activity is still usable.
     */
    private void reloadStores() {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            return;
        }
        io.execute(() -> {
            try {
                List<JSONObject> list = LansarelApi.fetchBaraholkaStores(this, token);
                List<JSONObject> mine = LansarelApi.fetchMyBaraholkaStoresList(this, token);
                int unreadBh = LansarelApi.fetchBaraholkaUnreadTotal(this, token);
                VideoChannelUnreadStore.setBhTotal(this, unreadBh);
                runOnUiThread(() -> {
                    if (!LansarelUi.isActivitySafe(this)) {
                        return;
                    }
                    items.clear();
                    items.addAll(list);
                    myStores.clear();
                    // A null list of own stores is treated as none, leaving the add button
                    // visible.
                    if (mine != null) {
                        myStores.addAll(mine);
                    }
                    adapter.notifyDataSetChanged();
                    if (empty != null) {
                        empty.setText(R.string.bh_empty);
                        // The empty message shows only in stores mode and only when the server
                        // returned no stores.
                        empty.setVisibility(modeAll || !items.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    syncModeUi();
                    VideoChannelUnreadStore.applyBadge(this);
                });
            } catch (Exception e) {
                // Any failure in the three fetches shows the exception message, or "error" when it
                // has none, and leaves the previous list as it was.
                runOnUiThread(() -> Toast.makeText(this,
                        e.getMessage() != null ? e.getMessage() : "error", Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * reset starts a fresh listing from offset 0; without reset, a page is requested only when the
     * last response reported more. The call returns silently with no token or while a load is
     * running, so a reset asked for during a load is dropped.
     */
    private void loadAll(boolean reset) {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token) || allLoading) {
            return;
        }
        if (reset) {
            allOffset = 0;
            allHasMore = false;
            allItems.clear();
            // Clearing displayedItems with a notify keeps the adapter from binding positions of
            // the discarded list.
            displayedItems.clear();
            photoAdapter.notifyDataSetChanged();
        } else if (!allHasMore) {
            return;
        }
        allLoading = true;
        if (reset && empty != null && modeAll && !modeFavorites) {
            empty.setText(R.string.bh_items_loading);
            empty.setVisibility(View.VISIBLE);
        }
        // Offset and size are captured now so the background request is not affected by later
        // changes to the fields.
        final int offset = allOffset;
        final int size = pageSize();
        io.execute(() -> {
            try {
                JSONObject resp = LansarelApi.fetchBaraholkaAllItems(this, token, offset, size);
                // Missing responses, missing arrays and entries that are not objects all yield
                // fewer items, never an error; hasMore defaults to false, which ends paging.
                JSONArray arr = resp != null ? resp.optJSONArray("items") : null;
                List<JSONObject> itemsPage = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject p = arr.optJSONObject(i);
                        if (p != null) {
                            itemsPage.add(p);
                        }
                    }
                }
                boolean hasMore = resp != null && resp.optBoolean("hasMore", false);
                int unreadBh = LansarelApi.fetchBaraholkaUnreadTotal(this, token);
                // On a first page all items are marked seen and the count returned by that call
                // replaces the fetched unread total; if marking fails, the fetched total is kept.
                if (reset) {
                    try {
                        unreadBh = LansarelApi.markBaraholkaAllSeen(this, token);
                    } catch (Exception ignored) {
                    }
                }
                VideoChannelUnreadStore.setBhTotal(this, unreadBh);
                boolean finalHasMore = hasMore;
                runOnUiThread(() -> {
                    if (!LansarelUi.isActivitySafe(this)) {
                        return;
                    }
                    allLoading = false;
                    if (reset) {
                        // Clearing again on a reset makes the first page replace whatever the list
                        // holds when the response arrives.
                        allItems.clear();
                    }
                    allItems.addAll(itemsPage);
                    // The offset advances by the number actually received, e.g. offset 500 plus
                    // 500 received gives 1000 for the next request.
                    allOffset = offset + itemsPage.size();
                    allHasMore = finalHasMore;
                    rebuildDisplayed();
                    if (empty != null) {
                        empty.setText(BaraholkaSearch.isBlank(searchQ)
                                ? getString(R.string.bh_all_empty)
                                : getString(R.string.bh_search_empty));
                        empty.setVisibility(modeAll && displayedItems.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                    VideoChannelUnreadStore.applyBadge(this);
                    /* Если поиск ничего не нашёл среди загруженного — тянем следующую страницу */
                    if (modeAll && !modeFavorites && allHasMore && displayedItems.isEmpty()
                            && !BaraholkaSearch.isBlank(searchQ)) {
                        loadAll(false);
                    }
                });
            } catch (Exception e) {
                // On failure the loading flag is cleared so a later scroll can retry; the offset
                // stays where it was.
                runOnUiThread(() -> {
                    allLoading = false;
                    Toast.makeText(this, e.getMessage() != null ? e.getMessage() : "error", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts tasks still running; their UI callbacks check isActivitySafe
        // before touching views.
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * Square photo cells for displayedItems, used by both grid modes, with a favourite star, an
     * inactive overlay for the owner and tap and long-press actions.
     */
    private final class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.H> {
        @NonNull
        @Override
        public H onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_baraholka_all_photo, parent, false);
            return new H(v);
        }

        @Override
        public void onBindViewHolder(@NonNull H h, int position) {
            JSONObject p = displayedItems.get(position);
            // Each cell's height is set to the computed cell width so the cells come out square;
            // Glide decodes at that size, at least 48 px.
            int cellPx = cellSize();
            ViewGroup.LayoutParams lp = h.img.getLayoutParams();
            if (lp != null && cellPx > 0) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = cellPx;
                h.img.setLayoutParams(lp);
            }
            String url = p.optString("photoUrl", "");
            if (!TextUtils.isEmpty(url)) {
                Glide.with(h.img.getContext()).load(LansarelApi.absoluteUrl(BaraholkaActivity.this, url)).fitCenter()
                        .override(Math.max(48, cellPx), Math.max(48, cellPx)).into(h.img);
            } else {
                h.img.setImageDrawable(null);
            }
            String phoneKey = p.optString("phoneKey");
            // A missing store id becomes "default" and a missing productId falls back to "id"; the
            // same fallbacks build the favourite key and the navigation keys.
            String storeId = p.optString("storeId", "default");
            String productId = p.optString("productId", p.optString("id", ""));
            boolean starOn = BaraholkaProductFavPrefs.isFavorite(BaraholkaActivity.this, phoneKey, storeId, productId);
            if (h.star != null) {
                h.star.setVisibility(starOn ? View.VISIBLE : View.GONE);
            }
            /* Неактивные товары — затемнение у владельца. */
            boolean inactive = p.optBoolean("isOwner", false) && !p.optBoolean("active", true);
            if (h.inactive != null) {
                h.inactive.setVisibility(inactive ? View.VISIBLE : View.GONE);
            }
            h.img.setAlpha(inactive ? 0.62f : 1f);
            h.img.setOnClickListener(v -> {
                // Keys for every displayed row are passed to the product screen, so it receives
                // the current filtered order; rows without a product id are skipped.
                java.util.ArrayList<String> keys = new java.util.ArrayList<>();
                for (JSONObject row : displayedItems) {
                    if (row == null) {
                        continue;
                    }
                    String ph = row.optString("phoneKey", row.optString("phone", ""));
                    String sid = row.optString("storeId", "default");
                    String sp = row.optString("productId", row.optString("id", ""));
                    if (TextUtils.isEmpty(sp)) {
                        continue;
                    }
                    keys.add(BaraholkaProductActivity.encodeNavKey(ph, sid, sp, row.optBoolean("isOwner", false)));
                }
                BaraholkaProductActivity.open(BaraholkaActivity.this, phoneKey, storeId, productId,
                        p.optBoolean("isOwner", false), keys);
            });
            h.img.setOnLongClickListener(v -> {
                // After a menu action, favourites mode re-reads prefs, since the item may have
                // left the favourites, while the all grid only refilters, which also redraws the
                // stars.
                BaraholkaContextMenus.showForProduct(BaraholkaActivity.this, p, p,
                        p.optBoolean("isOwner", false), () -> {
                            if (modeFavorites) {
                                showFavoritesMode();
                            } else {
                                rebuildDisplayed();
                            }
                        });
                return true;
            });
        }

        /**
         * Divides the list's inner width by the column count, e.g. width 1080, padding 2 and 2, 5
         * columns give 1076 / 5 = 215 px, never below 48. Before layout the width is 0, so 120 is
         * used and one full rebind is posted for after layout.
         */
        private int cellSize() {
            if (rv == null) {
                return 120;
            }
            int w = rv.getWidth() - rv.getPaddingLeft() - rv.getPaddingRight();
            if (w <= 0) {
                if (!waitingCellSize) {
                    waitingCellSize = true;
                    rv.post(() -> {
                        waitingCellSize = false;
                        photoAdapter.notifyDataSetChanged();
                    });
                }
                return 120;
            }
            return Math.max(48, w / Math.max(1, cols));
        }

        @Override
        public int getItemCount() {
            return displayedItems.size();
        }

        /**
         * Holds the photo, the star and the inactive overlay; the last two are null-checked in
         * binding.
         */
        final class H extends RecyclerView.ViewHolder {
            final ImageView img;
            final ImageView star;
            final View inactive;

            H(@NonNull View v) {
                super(v);
                img = v.findViewById(R.id.bh_all_photo);
                star = v.findViewById(R.id.bh_all_photo_star);
                inactive = v.findViewById(R.id.bh_all_photo_inactive);
            }
        }
    }

    /**
     * Rows for the stores list, read from items, each opening that store's screen on tap.
     */
    private final class Adapter extends RecyclerView.Adapter<Adapter.H> {
        @NonNull
        @Override
        public H onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_baraholka_store, parent, false);
            return new H(v);
        }

        @Override
        public void onBindViewHolder(@NonNull H h, int position) {
            JSONObject s = items.get(position);
            // Missing fields fall back to a default store name, the phone for the owner name and
            // zero products.
            String storeName = s.optString("storeName", getString(R.string.bh_store_fallback));
            String ownerName = s.optString("ownerName", s.optString("phone", ""));
            int products = s.optInt("productCount", 0);
            int unread = s.optInt("unread", 0);
            h.title.setText(storeName);
            h.sub.setText(ownerName + " · " + getString(R.string.bh_products_count, products));
            String avatarUrl = s.optString("ownerAvatarUrl", "");
            if (h.avatar != null) {
                if (!TextUtils.isEmpty(avatarUrl)) {
                    Glide.with(h.avatar.getContext()).load(LansarelApi.absoluteUrl(BaraholkaActivity.this, avatarUrl))
                            .circleCrop().into(h.avatar);
                } else {
                    h.avatar.setImageResource(android.R.drawable.sym_def_app_icon);
                }
                // Tapping the avatar opens a mini card for the owner's phone, falling back to
                // phoneKey.
                h.avatar.setOnClickListener(v -> EcardMiniDialog.show(BaraholkaActivity.this,
                        s.optString("phone", s.optString("phoneKey", ""))));
            }
            /* обложка магазина */
            String coverUrl = s.optString("coverUrl", "");
            if (h.cover != null) {
                if (!TextUtils.isEmpty(coverUrl)) {
                    Glide.with(h.cover.getContext()).load(LansarelApi.absoluteUrl(BaraholkaActivity.this, coverUrl))
                            .fitCenter().into(h.cover);
                } else {
                    h.cover.setImageDrawable(null);
                }
            }
            if (unread > 0) {
                h.badge.setVisibility(View.VISIBLE);
                // Unread counts above 99 are shown as "99+"; zero or less hides the badge.
                h.badge.setText(unread > 99 ? "99+" : String.valueOf(unread));
            } else {
                h.badge.setVisibility(View.GONE);
            }
            h.itemView.setOnClickListener(v -> {
                Intent it = new Intent(BaraholkaActivity.this, BaraholkaStoreActivity.class);
                it.putExtra("phoneKey", s.optString("phoneKey"));
                // The store screen gets the store's phoneKey and storeId, with "default" when no
                // store id is given.
                it.putExtra("storeId", s.optString("storeId", "default"));
                startActivity(it);
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds the row's text views and images; only the avatar and cover are null-checked when
         * binding.
         */
        final class H extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView sub;
            final TextView badge;
            final ImageView avatar;
            final ImageView cover;

            H(@NonNull View v) {
                super(v);
                avatar = v.findViewById(R.id.bh_store_avatar);
                cover = v.findViewById(R.id.bh_store_cover);
                title = v.findViewById(R.id.bh_store_title);
                sub = v.findViewById(R.id.bh_store_sub);
                badge = v.findViewById(R.id.bh_store_badge);
            }
        }
    }
}

/*
 * Shows one flea-market store: it fetches the store JSON for a phoneKey/storeId pair on a
 * background executor, then fills the header, the owner-only controls and a product grid on the UI
 * thread. Product objects from the last fetch are kept in products, and a filtered copy in
 * displayedProducts feeds the RecyclerView adapter. That copy is rebuilt on every search edit,
 * checkbox click and reload. Editors, context menus and offer dialogs live in helper classes and
 * receive this::reload, so a change made there refetches the screen. The activity also serves
 * those editors as their media picker, launching the pickers and the capture helper it set up in
 * onCreate.
 */
package com.lansarel.app;

import android.app.AlertDialog;
import android.net.Uri;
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ProductMediaPicker so that product editors opened from this screen can ask it to
 * launch the launchers registered in onCreate; picked results are passed to the BaraholkaEditors
 * static handlers rather than handled here.
 */
public class BaraholkaStoreActivity extends AppCompatActivity implements BaraholkaEditors.ProductMediaPicker{

    /**
     * Intent extra naming the store owner's key; onCreate reads it and every fetch, offer and
     * navigation key uses it.
     */
    public static final String EXTRA_PHONE_KEY = "phoneKey";
    /**
     * Intent extra naming the store; a missing or empty value becomes "default" in onCreate.
     */
    public static final String EXTRA_STORE_ID = "storeId";

    /**
     * One background thread, so the store fetch, the seen-mark and offer posts run one at a time
     * in submission order; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Every product object from the most recently bound store, replaced as a whole by bindStore
     * and never filtered.
     */
    private final List<JSONObject> products = new ArrayList<>();
    /**
     * Subset of products matching the current search; adapter positions index into this list, so
     * it is changed only on the UI thread and each change is followed by notifyDataSetChanged.
     */
    private final List<JSONObject> displayedProducts = new ArrayList<>();

    private String phoneKey = "";
    private String storeId = "default";
    /**
     * Grid column count; pickStoreCols offers 1 to 15 and bindStore clamps the store's own value
     * to that range.
     */
    private int cols = 2;
    /**
     * Taken from the server's "isOwner" flag in bindStore; false until the first successful bind,
     * so owner-only branches do nothing before the store loads.
     */
    private boolean isOwner;
    /**
     * Last bound store JSON; null until the first fetch succeeds, which is why dialogs, the editor
     * and the creator rows check it.
     */
    private JSONObject currentStore;

    /**
     * Handed to the store editor so it can start a cover pick; the result is handled by the
     * callback registered in onCreate.
     */
    private ActivityResultLauncher<String> pickCover;

    /**
     * Multi-select image picker; its callback reads BaraholkaEditors.pendingMainPhotoPick when the
     * result arrives, not when the picker launches.
     */
    private ActivityResultLauncher<String> pickBhPhotos;
    private ActivityResultLauncher<String> pickBhVideos;
    /**
     * Camera capture helper behind the capture methods of ProductMediaPicker; created once in
     * onCreate.
     */
    private BaraholkaCapture bhCapture;

    private TextView titleTv;
    private TextView descTv;
    private ImageView coverIv;
    private ImageView ownerAvatarIv;
    private Button editBtn;
    private Button importBtn;
    private View addFab;
    private Button btnCols;

    private EditText searchQ;
    private CheckBox searchTitle;
    private CheckBox searchDesc;

    private Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baraholka_store);

        // May be null when the extra is absent; reload then returns before fetching, because
        // TextUtils.isEmpty treats null as empty.
        phoneKey = getIntent().getStringExtra(EXTRA_PHONE_KEY);
        storeId = getIntent().getStringExtra(EXTRA_STORE_ID);
        if (TextUtils.isEmpty(storeId)) {
            storeId = "default";
        }

        // Activity result launchers have to be registered before the activity reaches STARTED, so
        // all three are created here, ahead of any click handler that could launch them.
        pickCover =
                registerForActivityResult(
                        new ActivityResultContracts.GetContent(),
                        uri -> {
                            // isOwner is checked again when the result arrives; a successful
                            // upload calls reload so the new cover URL comes back from the server
                            // and is shown.
                            if (uri != null && isOwner) {
                                BaraholkaEditors.uploadCoverFromUri(
                                        this, storeId, uri, this::reload);
                            }
                        });

        // pickBhProductPhotos sets the static flag just before launching, so the flag passed here
        // matches the pick that produced these uris.
        pickBhPhotos =
                registerForActivityResult(
                        new ActivityResultContracts.GetMultipleContents(),
                        uris -> BaraholkaEditors.onPhotosPicked(
                                this, uris, BaraholkaEditors.pendingMainPhotoPick));

        pickBhVideos =
                registerForActivityResult(
                        new ActivityResultContracts.GetMultipleContents(),
                        uris -> BaraholkaEditors.onVideosPicked(this, uris));

        bhCapture = new BaraholkaCapture(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        titleTv = findViewById(R.id.bh_store_detail_title);
        descTv = findViewById(R.id.bh_store_detail_desc);
        coverIv = findViewById(R.id.bh_store_detail_cover);
        ownerAvatarIv = findViewById(R.id.bh_store_owner_avatar);
        editBtn = findViewById(R.id.bh_store_edit_btn);
        importBtn = findViewById(R.id.bh_import_from_site);
        addFab = findViewById(R.id.bh_add_product_fab);
        btnCols = findViewById(R.id.bh_store_btn_cols);
        searchQ = findViewById(R.id.bh_search_q);
        searchTitle = findViewById(R.id.bh_search_title);
        searchDesc = findViewById(R.id.bh_search_desc);

        // First column count, from the saved preference with 2 as fallback; bindStore computes it
        // again once the store's productsPerRow is known.
        cols = SessionPrefs.getBhStoreCols(this, 2);
        if (btnCols != null) {
            btnCols.setText(getString(R.string.bh_per_row, cols));
            btnCols.setOnClickListener(v -> pickStoreCols());
        }

        // Only afterTextChanged does anything: each edit refilters the full product list
        // synchronously on the UI thread.
        TextWatcher watch = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                rebuildDisplayed();
            }
        };
        if (searchQ != null) {
            searchQ.addTextChangedListener(watch);
        }
        // Shared by both search checkboxes: BaraholkaSearch.ensureOneChecked adjusts the pair
        // before the list is refiltered with the new flags.
        View.OnClickListener oc =
                v -> {
                    BaraholkaSearch.ensureOneChecked(searchTitle, searchDesc);
                    rebuildDisplayed();
                };
        if (searchTitle != null) {
            searchTitle.setOnClickListener(oc);
        }
        if (searchDesc != null) {
            searchDesc.setOnClickListener(oc);
        }

        // Owners with a loaded store get the editor, everyone else the read-only info dialog;
        // before the first load the dialog path returns early because currentStore is still null.
        if (coverIv != null) {
            coverIv.setOnClickListener(
                    v -> {
                        if (isOwner && currentStore != null) {
                            openStoreEditor();
                        } else {
                            showStoreInfoDialog();
                        }
                    });
            // Long press hands the context menu currentStore as it stands, which is null before
            // the first successful fetch, and reload as the refresh callback.
            coverIv.setOnLongClickListener(
                    v -> {
                        BaraholkaContextMenus.showForStore(
                                this, currentStore, isOwner, this::reload);
                        return true;
                    });
        }
        // Unlike the cover, this checks only isOwner; openStoreEditor repeats the currentStore
        // check itself, so a tap before loading does nothing.
        if (titleTv != null) {
            titleTv.setOnClickListener(
                    v -> {
                        if (isOwner) {
                            openStoreEditor();
                        } else {
                            showStoreInfoDialog();
                        }
                    });
        }
        if (editBtn != null) {
            editBtn.setOnClickListener(v -> openStoreEditor());
        }
        // Import passes the current store (possibly null) and reloads afterwards so imported
        // products appear in the grid.
        if (importBtn != null) {
            importBtn.setOnClickListener(
                    v ->
                            BaraholkaEditors.showImportFromSite(
                                    this, storeId, currentStore, this::reload));
        }
        // Opens the product editor with no product object and reloads when it reports back.
        if (addFab != null) {
            addFab.setOnClickListener(
                    v ->
                            BaraholkaEditors.showProductEditor(
                                    this, storeId, null, this::reload));
        }

        // The grid starts with the column count from preferences; bindStore replaces the layout
        // manager once the store's own value is known.
        RecyclerView rv = findViewById(R.id.bh_products);
        adapter = new Adapter();
        if (rv != null) {
            rv.setLayoutManager(new GridLayoutManager(this, cols));
            rv.setAdapter(adapter);
        }

        // First fetch; until it completes the header and grid stay as the layout defines them.
        reload();
    }

    /**
     * Editor access requires both ownership and a loaded store; the edit button and the title call
     * this directly, so the guard lives here.
     */
    private void openStoreEditor() {
        if (isOwner && currentStore != null) {
            BaraholkaEditors.showStoreEditor(this, currentStore, pickCover, this::reload);
        }
    }

    /**
     * Does nothing without a session token or phoneKey. Otherwise the fetch and the seen-mark run
     * in sequence on io, and the result is bound on the UI thread.
     */
    private void reload() {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(phoneKey)) {
            return;
        }
        io.execute(
                () -> {
                    try {
                        // The seen-mark runs only after the fetch succeeds; if either call throws,
                        // the catch shows a toast and bindStore is never reached, so a failed mark
                        // also leaves the screen unbound.
                        JSONObject st =
                                LansarelApi.fetchBaraholkaStore(
                                        this, token, phoneKey, storeId);
                        // Отмечаем витрину просмотренной.
                        LansarelApi.markBaraholkaStoreSeen(
                                this, token, phoneKey, storeId);
                        runOnUiThread(() -> {
                            // A fetch that finishes after the screen is gone binds nothing.
                            if (LansarelUi.isActivitySafe(this)) {
                                bindStore(st);
                            }
                        });
                    } catch (Exception e) {
                        // Failures surface as a long toast with the exception message, or the
                        // literal "error" when the message is null.
                        runOnUiThread(
                                () ->
                                        Toast.makeText(
                                                        this,
                                                        e.getMessage() != null
                                                                ? e.getMessage()
                                                                : "error",
                                                        Toast.LENGTH_LONG)
                                                .show());
                    }
                });
    }

    /**
     * Applies a fetched store: it sets the ownership and column state first, then header views,
     * owner-only visibility, and finally the product list and filter. A null store is ignored,
     * leaving the previous binding in place.
     */
    private void bindStore(JSONObject st) {
        if (st == null) {
            return;
        }
        currentStore = st;
        // Set before anything else, because the visibility checks below and every adapter bind
        // triggered by rebuildDisplayed read it.
        isOwner = st.optBoolean("isOwner", false);

        // Количество колонок: сохранённое значение, иначе productsPerRow витрины (1..15).
        int bhCols = Math.max(1, Math.min(15, st.optInt("productsPerRow", 2)));
        // Example: productsPerRow 20 clamps to 15, 0 clamps to 1, and a missing key gives 2; the
        // clamped value is only the fallback passed to the preference lookup.
        cols = SessionPrefs.getBhStoreCols(this, bhCols);
        RecyclerView rvBh = findViewById(R.id.bh_products);
        if (rvBh != null) {
            // A fresh GridLayoutManager applies the possibly changed column count to the existing
            // adapter.
            rvBh.setLayoutManager(new GridLayoutManager(this, cols));
        }
        if (btnCols != null) {
            btnCols.setText(getString(R.string.bh_per_row, cols));
        }

        // The toolbar title falls back to the generic resource string only when storeName is
        // absent, while the title view falls back to an empty string.
        if (getSupportActionBar() != null) {
            getSupportActionBar()
                    .setTitle(st.optString("storeName", getString(R.string.bh_title)));
        }
        if (titleTv != null) {
            titleTv.setText(st.optString("storeName", ""));
        }
        if (descTv != null) {
            descTv.setText(st.optString("description", ""));
        }
        bindCover(st.optString("coverUrl", ""));

        String ownerAv = st.optString("ownerAvatarUrl", "");
        if (ownerAvatarIv != null) {
            // The owner avatar is loaded circle-cropped from the absolute form of the URL; with no
            // URL the platform default icon replaces any earlier image.
            if (!TextUtils.isEmpty(ownerAv)) {
                Glide.with(this)
                        .load(LansarelApi.absoluteUrl(this, ownerAv))
                        .circleCrop()
                        .into(ownerAvatarIv);
            } else {
                ownerAvatarIv.setImageResource(android.R.drawable.sym_def_app_icon);
            }
            // Avatar tap opens the mini card for the store's "phone", falling back to this
            // screen's phoneKey; st is captured, so the click uses the store from this bind.
            ownerAvatarIv.setOnClickListener(
                    v -> EcardMiniDialog.show(
                            BaraholkaStoreActivity.this,
                            st.optString("phone", phoneKey)));
        }

        // Edit, add and import are shown only to the owner and hidden entirely, not just disabled,
        // for everyone else.
        if (editBtn != null) {
            editBtn.setText(R.string.bh_edit);
            editBtn.setVisibility(isOwner ? View.VISIBLE : View.GONE);
        }
        if (addFab != null) {
            addFab.setVisibility(isOwner ? View.VISIBLE : View.GONE);
        }
        // Кнопка «Импорт» только для владельца.
        if (importBtn != null) {
            importBtn.setVisibility(isOwner ? View.VISIBLE : View.GONE);
        }

        // Rebuilt from the "products" array; entries that are not JSON objects are skipped, and a
        // missing array leaves the list empty.
        products.clear();
        JSONArray pr = st.optJSONArray("products");
        if (pr != null) {
            for (int i = 0; i < pr.length(); i++) {
                JSONObject p = pr.optJSONObject(i);
                if (p != null) {
                    products.add(p);
                }
            }
        }
        // Reapplies the current search so a reload does not clear the user's filter.
        rebuildDisplayed();
    }

    /**
     * Offers 1 to 15 columns; item index i maps to n = i + 1, so the third entry gives 3 columns.
     * The choice is saved, and since bindStore reads the preference first, it overrides the
     * store's productsPerRow on later loads.
     */
    private void pickStoreCols() {
        CharSequence[] items = new CharSequence[15];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(i + 1);
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.bh_per_row, cols))
                .setItems(
                        items,
                        (d, i) -> {
                            int n = i + 1;
                            // Picking the current count returns without saving or rebuilding the
                            // layout.
                            if (n == cols) {
                                return;
                            }
                            cols = n;
                            SessionPrefs.setBhStoreCols(this, n);
                            if (btnCols != null) {
                                btnCols.setText(getString(R.string.bh_per_row, cols));
                            }
                            RecyclerView rv = findViewById(R.id.bh_products);
                            if (rv != null) {
                                rv.setLayoutManager(new GridLayoutManager(this, cols));
                            }
                            if (adapter != null) {
                                // Full rebind so every card lays out again at the new width.
                                adapter.notifyDataSetChanged();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Filters products into displayedProducts using the query and the title/description flags read
     * from the search views at call time, then rebinds the grid. An empty products list yields an
     * empty grid.
     */
    private void rebuildDisplayed() {
        displayedProducts.clear();
        String q = BaraholkaSearch.queryOf(searchQ);
        boolean st = BaraholkaSearch.titleOn(searchTitle);
        boolean sd = BaraholkaSearch.descOn(searchDesc);
        for (JSONObject p : products) {
            if (BaraholkaSearch.matches(p, q, st, sd)) {
                displayedProducts.add(p);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * An empty URL hides the cover and drops the previous drawable, so a reload after the cover is
     * removed leaves no stale picture behind.
     */
    private void bindCover(String url) {
        if (coverIv == null) {
            return;
        }
        if (!TextUtils.isEmpty(url)) {
            coverIv.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(LansarelApi.absoluteUrl(this, url))
                    .fitCenter()
                    .into(coverIv);
        } else {
            coverIv.setVisibility(View.GONE);
            coverIv.setImageDrawable(null);
        }
    }

    /**
     * Builds the read-only store summary from optional fields, each skipped when blank after
     * trimming; the owner line falls back from ownerName to phone. Visibility and an inactive
     * marker are added only for owners, and an empty message is shown as a dash.
     */
    private void showStoreInfoDialog() {
        JSONObject st = currentStore;
        if (st == null) {
            return;
        }
        StringBuilder msg = new StringBuilder();
        String desc = st.optString("description", "").trim();
        if (!TextUtils.isEmpty(desc)) {
            msg.append(desc).append("\n\n");
        }
        String web = st.optString("website", "").trim();
        if (!TextUtils.isEmpty(web)) {
            msg.append("Сайт: ").append(web).append('\n');
        }
        String email = st.optString("email", "").trim();
        if (!TextUtils.isEmpty(email)) {
            msg.append("Email: ").append(email).append('\n');
        }
        String owner = st.optString("ownerName", st.optString("phone", ""));
        if (!TextUtils.isEmpty(owner)) {
            msg.append("Владелец: ").append(owner).append('\n');
        }
        if (isOwner) {
            String vis = st.optString("visibility", "all");
            msg.append("Видимость: ").append(visLabel(vis));
            // "active" defaults to true, so a store without the key is treated as active and gets
            // no "off" line.
            boolean act = st.optBoolean("active", true);
            if (!act) {
                msg.append("\n").append(getString(R.string.bh_store_active))
                        .append(": off");
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(st.optString("storeName", getString(R.string.bh_store_info)))
                .setMessage(msg.length() > 0 ? msg.toString() : "—")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Maps a visibility code to its label; only "nobody" and "contacts" are matched exactly, and
     * "all", null and any other value get the all label.
     */
    private String visLabel(String v) {
        if ("nobody".equals(v)) {
            return getString(R.string.bh_vis_nobody);
        }
        if ("contacts".equals(v)) {
            return getString(R.string.bh_vis_contacts);
        }
        return getString(R.string.bh_vis_all);
    }

    /**
     * Product summary dialog. The condition reads "used" case-insensitively and anything else,
     * including a missing key, counts as new; for example "USED" gives the used label. The price,
     * description and website lines follow only when present.
     */
    private void showProductInfoDialog(JSONObject p) {
        if (p == null) {
            return;
        }
        StringBuilder msg = new StringBuilder();
        String cond = "used".equalsIgnoreCase(p.optString("condition"))
                ? getString(R.string.bh_used)
                : getString(R.string.bh_new);
        msg.append(cond);
        String price = p.optString("price", "");
        if (!TextUtils.isEmpty(price)) {
            msg.append(" · ").append(price);
        }
        msg.append('\n');
        String desc = p.optString("description", "").trim();
        if (!TextUtils.isEmpty(desc)) {
            msg.append('\n').append(desc).append('\n');
        }
        String web = p.optString("website", "").trim();
        if (!TextUtils.isEmpty(web)) {
            msg.append("\nСайт: ").append(web);
        }
        if (isOwner) {
            String vis = p.optString("visibility", "all");
            msg.append("\nВидимость: ").append(visLabel(vis));
            boolean act = p.optBoolean("active", true);
            if (!act) {
                msg.append("\n").append(getString(R.string.bh_product_active))
                        .append(": off");
            }
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(p.optString("name", getString(R.string.bh_product_info)))
                .setMessage(msg.toString())
                .setPositiveButton(android.R.string.ok, null);
        // Buy and trade buttons appear only for non-owners and default to shown when the "sale" or
        // "exchange" flags are absent.
        if (!isOwner) {
            if (p.optBoolean("sale", true)) {
                b.setNeutralButton(R.string.bh_buy, (d, w) -> sendBuy(p));
            }
            if (p.optBoolean("exchange", true)) {
                b.setNegativeButton(R.string.bh_trade, (d, w) -> sendTrade(p));
            }
        }
        b.show();
    }

    /**
     * Buy, trade and gift each open their offer dialog; the callback supplies the offer kind,
     * text, attachments and price, and all three end in postOffer for the same product.
     */
    private void sendBuy(JSONObject p) {
        BaraholkaOfferUi.showBuy(this, (kind, text, atts, price) ->
                postOffer(kind, p, text, atts, price));
    }

    private void sendTrade(JSONObject p) {
        // Only the trade dialog is given the io executor; any work it submits queues behind
        // fetches and offers on the same single thread.
        BaraholkaOfferUi.showTrade(this, io, (kind, text, atts, price) ->
                postOffer(kind, p, text, atts, price));
    }

    private void sendGift(JSONObject p) {
        BaraholkaOfferUi.showGift(this, (kind, text, atts, price) ->
                postOffer(kind, p, text, atts, price));
    }

    /**
     * Sends one offer for product p to this store. Nothing happens without a token or a product,
     * and a missing "id" sends an empty productId. The result is reported by toast only, and the
     * store is not reloaded afterwards.
     */
    private void postOffer(
            String kind, JSONObject p, String text, JSONArray atts, String price) {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token) || p == null) {
            return;
        }
        String productId = p.optString("id");
        io.execute(
                () -> {
                    try {
                        LansarelApi.sendBaraholkaOffer(
                                this,
                                token,
                                kind,
                                phoneKey,
                                storeId,
                                productId,
                                text,
                                atts,
                                price);
                        runOnUiThread(
                                () ->
                                        Toast.makeText(
                                                        this,
                                                        R.string.bh_offer_sent,
                                                        Toast.LENGTH_SHORT)
                                                .show());
                    } catch (Exception e) {
                        runOnUiThread(
                                () ->
                                        Toast.makeText(
                                                        this,
                                                        e.getMessage() != null
                                                                ? e.getMessage()
                                                                : "error",
                                                        Toast.LENGTH_LONG)
                                                .show());
                    }
                });
    }

    /**
     * Every card shows the store owner, not a per-product seller. The name falls back from
     * ownerName to storeName, then to the phone, and the phone falls back from "phone" to
     * "phoneKey" to this screen's phoneKey. A row tap opens the contact profile and an avatar tap
     * opens the mini card.
     */
    private void bindCreatorOnCard(Adapter.H h) {
        String name = currentStore != null
                ? currentStore.optString("ownerName",
                        currentStore.optString("storeName", ""))
                : "";
        String avUrl = currentStore != null
                ? currentStore.optString("ownerAvatarUrl", "")
                : "";
        String creatorPhone = currentStore != null
                ? currentStore.optString("phone",
                        currentStore.optString("phoneKey", phoneKey))
                : phoneKey;
        if (h.creatorName != null) {
            h.creatorName.setText(
                    !TextUtils.isEmpty(name) ? name : creatorPhone);
        }
        if (h.creatorAv != null) {
            if (!TextUtils.isEmpty(avUrl)) {
                Glide.with(this)
                        .load(LansarelApi.absoluteUrl(this, avUrl))
                        .fitCenter()
                        .into(h.creatorAv);
            } else {
                // Cards are recycled, so the default icon has to overwrite any avatar left from an
                // earlier bind.
                h.creatorAv.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        }
        if (h.creatorRow != null) {
            final String phoneClick = creatorPhone;
            final String nameClick = name;
            final String avClick = avUrl;
            h.creatorRow.setOnClickListener(
                    v -> ContactProfileDialog.showForPhone(
                            this, phoneClick, nameClick, avClick));
        }
        if (h.creatorAv != null) {
            final String phoneClick = creatorPhone;
            h.creatorAv.setOnClickListener(
                    v -> EcardMiniDialog.show(BaraholkaStoreActivity.this, phoneClick));
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running fetch or offer and drops queued ones. A blocking call
        // may still finish, so the fetch's callback checks the activity before binding.
        io.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void pickBhProductPhotos(boolean firstPrimary) {
        BaraholkaEditors.pendingMainPhotoPick = firstPrimary;
        if (pickBhPhotos != null) {
            pickBhPhotos.launch("image/*");
        }
    }

    @Override
    public void pickBhProductVideos() {
        if (pickBhVideos != null) {
            pickBhVideos.launch("video/*");
        }
    }

    @Override
    public void captureBhProductPhoto(boolean firstPrimary) {
        if (bhCapture != null) {
            bhCapture.capturePhoto(firstPrimary);
        }
    }

    @Override
    public void captureBhProductVideo() {
        if (bhCapture != null) {
            bhCapture.captureVideo();
        }
    }

    private void onCoverPicked(Uri uri) {}

    /**
     * Reads displayedProducts and isOwner directly at bind time, so changes to either show up on
     * the next notifyDataSetChanged without any state of its own.
     */
    private final class Adapter extends RecyclerView.Adapter<Adapter.H> {

        /**
         * Holds the card's views, looked up once per inflated card; star, inactive, deal, gift and
         * the creator views are null-checked where used, while img, name, meta, buy and trade are
         * used without a check.
         */
        final class H extends RecyclerView.ViewHolder {

            final ImageView img;
            final ImageView star;
            final android.view.View inactive;
            final TextView name;
            final TextView meta;
            final View creatorRow;
            final ImageView creatorAv;
            final TextView creatorName;
            final TextView deal;
            final TextView buy;
            final TextView trade;
            final TextView gift;

            H(@NonNull View itemView) {
                super(itemView);
                img = itemView.findViewById(R.id.bh_prod_img);
                star = itemView.findViewById(R.id.bh_prod_img_star);
                inactive = itemView.findViewById(R.id.bh_prod_img_inactive);
                name = itemView.findViewById(R.id.bh_prod_name);
                meta = itemView.findViewById(R.id.bh_prod_meta);
                creatorRow = itemView.findViewById(R.id.bh_prod_creator);
                creatorAv = itemView.findViewById(R.id.bh_prod_creator_av);
                creatorName = itemView.findViewById(R.id.bh_prod_creator_name);
                deal = itemView.findViewById(R.id.bh_prod_deal);
                buy = itemView.findViewById(R.id.bh_prod_buy);
                trade = itemView.findViewById(R.id.bh_prod_trade);
                gift = itemView.findViewById(R.id.bh_prod_gift);
            }
        }

        @NonNull
        @Override
        public H onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_baraholka_product, parent, false);
            return new H(v);
        }

        @Override
        public void onBindViewHolder(@NonNull H h, int pos) {
            // pos indexes displayedProducts, which is always the list the adapter last reported
            // through getItemCount.
            JSONObject p = displayedProducts.get(pos);
            h.name.setText(p.optString("name", "—"));
            String price = p.optString("price", "");
            String cond = "used".equalsIgnoreCase(p.optString("condition"))
                    ? getString(R.string.bh_used)
                    : getString(R.string.bh_new);
            // Example: condition "used", price "500" and code "A1" give the used label, then " ·
            // 500", then a new line with "A1"; an empty price or code drops its part.
            h.meta.setText(
                    cond
                            + (TextUtils.isEmpty(price) ? "" : " · " + price)
                            + (TextUtils.isEmpty(p.optString("code"))
                                    ? ""
                                    : "\n" + p.optString("code")));
            JSONArray ph = p.optJSONArray("photoUrls");
            // Only the first photo URL is shown on the card; a missing or empty array gives an
            // empty URL.
            String url = ph != null && ph.length() > 0 ? ph.optString(0, "") : "";
            if (!TextUtils.isEmpty(url)) {
                Glide.with(h.img.getContext())
                        .load(LansarelApi.absoluteUrl(BaraholkaStoreActivity.this, url))
                        .fitCenter()
                        .into(h.img);
            } else {
                // Clears the image left over from a recycled card that had a photo.
                h.img.setImageDrawable(null);
            }

            // Each deal flag defaults to true when absent, so a product without the keys offers
            // buy, trade and gift to visitors.
            boolean aSale = p.optBoolean("sale", true);
            boolean aEx = p.optBoolean("exchange", true);
            boolean aGift = p.optBoolean("gift", true);

            if (h.deal != null) {
                String dealLine = BaraholkaOfferHelper.dealLine(
                        BaraholkaStoreActivity.this, p);
                h.deal.setText(dealLine);
                h.deal.setVisibility(
                        android.text.TextUtils.isEmpty(dealLine)
                                ? View.GONE : View.VISIBLE);
            }

            // Owners never see offer actions on their own products. For visitors the listeners are
            // set again on every bind, because recycled holders would otherwise keep handlers
            // bound to an earlier product.
            if (isOwner) {
                h.buy.setVisibility(View.GONE);
                h.trade.setVisibility(View.GONE);
                if (h.gift != null) {
                    h.gift.setVisibility(View.GONE);
                }
            } else {
                h.buy.setVisibility(aSale ? View.VISIBLE : View.GONE);
                h.trade.setVisibility(aEx ? View.VISIBLE : View.GONE);
                if (h.gift != null) {
                    h.gift.setVisibility(aGift ? View.VISIBLE : View.GONE);
                }
                h.buy.setOnClickListener(v -> sendBuy(p));
                h.trade.setOnClickListener(v -> sendTrade(p));
                if (h.gift != null) {
                    h.gift.setOnClickListener(v -> sendGift(p));
                }
            }

            bindCreatorOnCard(h);

            // The navigation list is built at click time from the current displayedProducts,
            // skipping entries without an id, so browsing inside the product screen follows the
            // filtered order on screen.
            View.OnClickListener openProduct =
                    v -> {
                        /* Передаём nav-keys всех отображаемых товаров
                           для листания в карточке товара. */
                        java.util.ArrayList<String> nav =
                                new java.util.ArrayList<>();
                        for (JSONObject q : displayedProducts) {
                            if (q == null) {
                                continue;
                            }
                            String qid = q.optString("id", "");
                            if (TextUtils.isEmpty(qid)) {
                                continue;
                            }
                            nav.add(BaraholkaProductActivity.encodeNavKey(
                                    phoneKey, storeId, qid, isOwner));
                        }
                        BaraholkaProductActivity.open(
                                BaraholkaStoreActivity.this,
                                phoneKey,
                                storeId,
                                p.optString("id"),
                                isOwner,
                                nav);
                    };
            h.img.setOnClickListener(openProduct);
            h.name.setOnClickListener(openProduct);
            if (h.star != null) {
                // The favourite star is looked up per product id under this store's phoneKey and
                // storeId on each bind.
                boolean fav = BaraholkaProductFavPrefs.isFavorite(
                        BaraholkaStoreActivity.this, phoneKey, storeId,
                        p.optString("id"));
                h.star.setVisibility(fav ? View.VISIBLE : View.GONE);
            }
            // Неактивный товар (active=false) у владельца — затемнённое фото
            // и отметка поверх.
            boolean pInactive = isOwner && !p.optBoolean("active", true);
            if (h.inactive != null) {
                h.inactive.setVisibility(pInactive ? View.VISIBLE : View.GONE);
            }
            // Alpha is reset to 1 for active products so a recycled card does not keep the dimming
            // of an inactive one.
            h.img.setAlpha(pInactive ? 0.62f : 1.0f);
            // Long press opens the product context menu with the current store and ownership and
            // reloads the whole store when the menu reports a change.
            h.img.setOnLongClickListener(
                    v -> {
                        BaraholkaContextMenus.showForProduct(
                                BaraholkaStoreActivity.this,
                                currentStore,
                                p,
                                isOwner,
                                BaraholkaStoreActivity.this::reload);
                        return true;
                    });
        }

        @Override
        public int getItemCount() {
            // Counts only the filtered products, keeping positions in line with onBindViewHolder's
            // index into displayedProducts.
            return displayedProducts.size();
        }
    }
}

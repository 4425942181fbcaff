/*
 * Shows the user's favorite contacts. A single background thread fetches the full contact list and
 * caches it in lastAllContacts; on the UI thread, only contacts whose normalized phone is in the
 * locally stored favorites set are kept, sorted by name. Favorites change through a multi-pick
 * screen launched for a result, per-item removal from the adapter, or the long-press menu. Local
 * changes re-filter the cache without a network call while it is non-empty. Server reloads run in
 * onCreate, via the favorites sync callback, after picking and on every resume.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FavoritesActivity extends AppCompatActivity implements LansarelFavoriteContactsAdapter.Listener {

    /**
     * Matches the pick screen's result in onActivityResult.
     */
    private static final int REQ_PICK = 7311;

    private RecyclerView recyclerView;
    private TextView emptyView;
    private LansarelFavoriteContactsAdapter adapter;
    private ExecutorService io;
    /**
     * Set in onDestroy so fetch results that arrive later are ignored.
     */
    private volatile boolean destroyed;
    /** Last full contacts fetch (for local filtering). */
    private List<ContactItem> lastAllContacts = Collections.emptyList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single thread runs fetches one at a time in submission order.
        io = Executors.newSingleThreadExecutor();
        setContentView(R.layout.activity_favorites);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        emptyView = (TextView) findViewById(R.id.favorites_empty);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LansarelFavoriteContactsAdapter(new ArrayList<>(), this);
        recyclerView.setAdapter(adapter);
        ((Button) findViewById(R.id.btn_edit_favorites)).setOnClickListener(v -> {
            Intent i = new Intent(FavoritesActivity.this, ContactsMultiPickActivity.class);
            // The current favorites go in as a comma-joined string so the picker can preselect
            // them; the chosen set comes back under lansarel_result_comma.
            i.putExtra("lansarel_precomma", LansarelFavoritesPrefs.commaJoined(this));
            i.putExtra("lansarel_pick_title", getString(R.string.contact_pick_title_favorites));
            startActivityForResult(i, REQ_PICK);
        });
            MainHubNav.bind(this, "favorites");
        reloadFromServer();
        // Runs the favorites sync and passes reloadFromServer as the callback to refresh the list
        // afterwards.
        LansarelFavoritesSync.pullThenMaybePush(this, this::reloadFromServer);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancellation and results without data leave the favorites
        // unchanged.
        if (requestCode != REQ_PICK || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // The picked phones replace the whole stored set rather than being merged into it.
        LansarelFavoritesPrefs.replaceAllNormalized(this,
                LansarelFavoritesPrefs.parseCommaPhones(data.getStringExtra("lansarel_result_comma")));
        reloadFromServer();
    }

    private void reloadFromServer() {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Set<String> keySet = LansarelFavoritesPrefs.getNormalizedSet(this);
        // With no favorites the list is cleared at once, but the fetch still runs so the cache
        // stays current.
        if (keySet.isEmpty()) {
            applyFavoritesSublist(Collections.emptyList());
        }
        try {
            // Once onDestroy has shut the executor down, execute throws; the outer catch shows a
            // toast instead of crashing.
            io.execute(() -> {
                try {
                    LansarelApi.ContactsFetchResult r = LansarelApi.fetchContacts(this, token);
                    // A null contacts list is treated as empty.
                    List<ContactItem> all = r.contacts != null ? r.contacts : Collections.emptyList();
                    lastAllContacts = new ArrayList<>(all);
                    // Filters on the UI thread with the favorites set current when the result arrives.
                    runOnUiThread(() -> {
                        if (destroyed || !LansarelUi.isActivitySafe(this)) {
                            return;
                        }
                        // The favorites set is read again here rather than captured earlier, so
                        // edits made during the fetch are respected.
                        List<ContactItem> fav = filterAndSortFavorites(all,
                                LansarelFavoritesPrefs.getNormalizedSet(this));
                        applyFavoritesSublist(fav);
                    });
                } catch (final Exception e) {
                    runOnUiThread(() -> {
                        if (!LansarelUi.isActivitySafe(this)) {
                            return;
                        }
                        Toast.makeText(this, getString(R.string.main_load_failed, e.getMessage()), Toast.LENGTH_LONG)
                                .show();
                    });
                }
            });
        } catch (Throwable t) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
        }
    }

    private void applyFavoritesSublist(@NonNull List<ContactItem> fav) {
        adapter.replace(fav);
        // The empty view is visible exactly when the shown list is empty.
        emptyView.setVisibility(fav.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @NonNull
    private static List<ContactItem> filterAndSortFavorites(
            @NonNull List<ContactItem> all, @NonNull Set<String> keySet) {
        if (all.isEmpty() || keySet.isEmpty()) {
            return Collections.emptyList();
        }
        // Contacts are keyed by normalized phone, so if two contacts normalize to the same key,
        // the later one wins.
        Map<String, ContactItem> byKey = new LinkedHashMap<>();
        for (ContactItem c : all) {
            byKey.put(LansarelApi.normalizePhone(c.id), c);
        }
        List<ContactItem> fav = new ArrayList<>();
        // Favorites with no matching contact are skipped; set order does not matter because the
        // result is sorted next.
        for (String k : keySet) {
            ContactItem c = byKey.get(k);
            if (c != null) {
                fav.add(c);
            }
        }
        sortContacts(fav);
        return fav;
    }

    private static void sortContacts(List<ContactItem> list) {
        // PRIMARY strength compares base letters only, ignoring case and accent differences.
        final Collator c = Collator.getInstance(Locale.getDefault());
        c.setStrength(Collator.PRIMARY);
        Collections.sort(
                list,
                (a, b) -> {
                    // Falls back to the id when the title is empty. Names that tie, such as "Anna"
                    // and "anna", are ordered by id.
                    String na = (!TextUtils.isEmpty(a.title) ? a.title : a.id).trim().toLowerCase(Locale.getDefault());
                    String nb = (!TextUtils.isEmpty(b.title) ? b.title : b.id).trim().toLowerCase(Locale.getDefault());
                    int p = c.compare(na, nb);
                    if (p != 0) {
                        return p;
                    }
                    return c.compare(a.id, b.id);
                });
    }

    @Override
    public void onOpen(ContactItem item) {
        // Admin-invisible contacts show a notice instead of opening a chat.
        if (item != null && item.adminInvisible) {
            AdminInvisibleContacts.show(this);
            return;
        }
        Intent i = new Intent(this, ChatActivity.class);
        i.putExtra("extra_title", item.title);
        i.putExtra("extra_unread", item.unreadCount);
        i.putExtra("extra_phone", item.id);
        i.putExtra("extra_peer_avatar", item.avatarUrl != null ? item.avatarUrl : "");
        startActivity(i);
    }

    @Override
    public void onLongPress(ContactItem item) {
        // Only contacts whose id normalizes to a phone get the menu; its callback re-filters
        // locally.
        if (item == null || LansarelApi.normalizePhone(item.id) == null) {
            return;
        }
        ContactActionsMenu.show(this, item, this::reloadFromServerLocalOnly);
    }

    @Override
    public void onRemove(ContactItem item) {
        Set<String> keys = LansarelFavoritesPrefs.getNormalizedSet(this);
        // A contact not in the set returns early, so nothing is written and the list is not
        // refreshed.
        if (!keys.remove(LansarelApi.normalizePhone(item.id))) {
            return;
        }
        LansarelFavoritesPrefs.replaceAllNormalized(this, keys);
        reloadFromServerLocalOnly();
    }

    /** Re-sort / re-filter the cached API list after local favorites change; falls back to a server reload. */
    private void reloadFromServerLocalOnly() {
        Set<String> keySet = LansarelFavoritesPrefs.getNormalizedSet(this);
        // Uses the cache when it holds contacts; otherwise, for example before the first fetch
        // finishes, it falls back to a full server reload.
        if (lastAllContacts != null && !lastAllContacts.isEmpty()) {
            List<ContactItem> fav = filterAndSortFavorites(lastAllContacts, keySet);
            applyFavoritesSublist(fav);
            return;
        }
        reloadFromServer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bottom navigation visibility and unread badges are refreshed on each return to the
        // screen.
        MainHubNav.applyFavoritesVisibility(this);
        MainHubNav.applyGroupsUnreadBadge(this);
        MainHubNav.applyContactsUnreadBadge(this);
        reloadFromServer();
    }

    @Override
    protected void onDestroy() {
        // The flag is set before shutdown; a fetch already running may still finish, but its UI
        // update is dropped.
        destroyed = true;
        if (io != null) {
            io.shutdown();
        }
        super.onDestroy();
    }
}

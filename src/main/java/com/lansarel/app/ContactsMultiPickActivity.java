/*
 * Lets the user pick several contacts and returns their phones as one comma-joined string.
 * onCreate builds the toolbar, the search field and an empty placeholder adapter seeded with the
 * preselected phones from the launch intent, then calls loadContacts. That method fetches contacts
 * on a single background thread, sorts them and installs a fresh adapter on the UI thread,
 * reapplying any query already typed. Done joins the adapter's selected normalized phones and
 * finishes with RESULT_OK, while Cancel and toolbar navigation finish without setting a result.
 */
package com.lansarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ContactsMultiPickActivity extends AppCompatActivity {

    public static final String EXTRA_TOOLBAR_TITLE = "lansarel_pick_title";
    public static final String EXTRA_PRESELECTED_COMMA = "lansarel_precomma";
    public static final String EXTRA_RESULT_COMMA = "lansarel_result_comma";

    private RecyclerView recyclerView;
    private EditText searchInput;
    private LansarelContactPickAdapter adapter;
    private ExecutorService io;
    /**
     * Set in onDestroy and read by the UI-thread callback posted after the background fetch, so a
     * load that completes after teardown leaves the views alone.
     */
    private volatile boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One worker thread serializes the fetch off the main thread and is shut down in
        // onDestroy.
        io = Executors.newSingleThreadExecutor();
        setContentView(R.layout.activity_contacts_multi_pick);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        Intent launch = getIntent();
        String title = launch.getStringExtra(EXTRA_TOOLBAR_TITLE);
        if (!TextUtils.isEmpty(title)) {
            toolbar.setTitle(title);
        } else {
            toolbar.setTitle(R.string.contact_pick_title);
        }

        String preStored = launch.getStringExtra(EXTRA_PRESELECTED_COMMA);
        // This preselection only seeds the empty placeholder adapter; loadContacts parses the same
        // extra again for the adapter that holds real contacts.
        Set<String> preselect = LansarelFavoritesPrefs.parseCommaPhones(preStored);

        searchInput = findViewById(R.id.pick_search_input);
        SearchClearButtonHelper.wire(searchInput, findViewById(R.id.pick_search_clear));
        if (searchInput != null) {
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The adapter field is read on every change, so typing reaches whichever
                    // adapter is current, including the one swapped in after loading.
                    if (adapter != null) {
                        adapter.setQuery(s != null ? s.toString() : "");
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LansarelContactPickAdapter(Collections.emptyList(), preselect);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btn_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.btn_done).setOnClickListener(v -> {
            Intent out = new Intent();
            List<String> selected = adapter.selectedNormalizedPhones();
            // Selections "111" and "222" give "111,222"; with nothing selected the result extra is
            // an empty string.
            StringBuilder sb = new StringBuilder();
            for (String s : selected) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(s);
            }
            out.putExtra(EXTRA_RESULT_COMMA, sb.toString());
            setResult(RESULT_OK, out);
            finish();
        });

        loadContacts();
    }

    private void loadContacts() {
        String token = SessionPrefs.getToken(this);
        // Without a session token nothing is fetched; the picker shows a short toast and closes.
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        try {
            io.execute(() -> {
                try {
                    LansarelApi.ContactsFetchResult r = LansarelApi.fetchContacts(this, token);
                    // Copying keeps the sort from reordering the API result's own list, and a null
                    // list becomes empty so the picker opens with no rows instead of failing.
                    final List<ContactItem> items =
                            r.contacts != null ? new ArrayList<>(r.contacts) : new ArrayList<>();
                    sortContacts(items);
                    Intent i0 = getIntent();
                    Set<String> preselect0 =
                            LansarelFavoritesPrefs.parseCommaPhones(i0.getStringExtra(EXTRA_PRESELECTED_COMMA));
                    runOnUiThread(() -> {
                        if (destroyed || !LansarelUi.isActivitySafe(this)) {
                            return;
                        }
                        // The loaded list replaces the placeholder adapter, and the search text
                        // typed during loading is applied to the new adapter so the filter matches
                        // what the field shows.
                        adapter = new LansarelContactPickAdapter(items, preselect0);
                        recyclerView.setAdapter(adapter);
                        if (searchInput != null) {
                            Editable ed = searchInput.getText();
                            adapter.setQuery(ed != null ? ed.toString() : "");
                        }
                    });
                } catch (Exception e) {
                    // Any fetch failure shows the exception message in a long toast and closes the
                    // picker.
                    runOnUiThread(() -> {
                        if (!LansarelUi.isActivitySafe(this)) {
                            return;
                        }
                        Toast.makeText(this, getString(R.string.main_load_failed, e.getMessage()),
                                Toast.LENGTH_LONG).show();
                        finish();
                    });
                }
            });
        } catch (Throwable t) {
            Toast.makeText(this, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Orders by title, or by id when the title is empty, trimmed and lowercased, using a
     * primary-strength collator for the default locale so accent and case differences compare
     * equal. For example "Émile" and "emile" tie at primary strength, and their ids then decide
     * the order.
     */
    private static void sortContacts(List<ContactItem> list) {
        Locale loc = Locale.getDefault();
        Collator collator = Collator.getInstance(loc);
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(list, (a, b) -> {
            String ta = !TextUtils.isEmpty(a.title) ? a.title : a.id;
            String tb = !TextUtils.isEmpty(b.title) ? b.title : b.id;
            ta = ta.trim().toLowerCase(loc);
            tb = tb.trim().toLowerCase(loc);
            int c = collator.compare(ta, tb);
            return c != 0 ? c : collator.compare(a.id, b.id);
        });
    }

    @Override
    protected void onDestroy() {
        // The flag is raised before shutdown; shutdown does not stop a fetch already running, but
        // its UI callback then returns early.
        destroyed = true;
        if (io != null) {
            io.shutdown();
        }
        super.onDestroy();
    }
}

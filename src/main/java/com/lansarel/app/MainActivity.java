/*
 * Main contacts screen. If there is no session token it logs in with the stored phone and PIN,
 * then fetches contacts on a single background executor and merges them into masterContacts.
 * Contacts already known keep their order, and the list is filtered either by title or by a
 * debounced server-side message search before it goes to the CirclesAdapter. A connection HUD
 * shows "connecting" during a probe and switches to "offline" only after failures have lasted 10
 * s. onResume starts a contacts poll that onPause stops. Background results come back through
 * runOnUiThread or mainHandler and are dropped once the destroyed flag is set.
 */
package com.lansarel.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class MainActivity extends AppCompatActivity {

    /**
     * Boolean extra. When the launching intent or a new intent carries true,
     * maybeClearContactsSearch empties the search and removes the extra, so the clear happens only
     * once for that intent.
     */
    public static final String EXTRA_CLEAR_SEARCH = "lansarel_extra_clear_contacts_search";

    /**
     * Request code for AccountActivity. onActivityResult reloads contacts with a forced connection
     * probe only when that activity finishes with RESULT_OK.
     */
    private static final int REQ_ACCOUNT = 42;
    /**
     * Request code for the notification permission. onRequestPermissionsResult acts on it whether
     * the user granted or denied.
     */
    private static final int REQ_POST_NOTIFICATIONS = 501;
    /** Через сколько после первой неудачи показывать HUD «нет соединения». */
    private static final long OFFLINE_HUD_DELAY_MS = 10_000L;
    /** Период опроса контактов при открытом экране. */
    private static final long CONTACTS_POLL_MS = 15_000L;
    /**
     * Delay before the first poll after onResume. onResume also calls tryAutoLoginIfNeeded
     * directly, so the first load does not wait for the poll.
     */
    private static final long CONTACTS_INITIAL_DELAY_MS = 2_000L;

    private RecyclerView recycler;
    private CirclesAdapter adapter;
    private View mainConnectionHud;
    private ProgressBar mainConnectionProgress;
    private TextView mainConnectionTitle;
    private TextView mainConnectionBody;
    private Button mainConnectionRetry;
    /**
     * The poll chain currently posted, or null. Each onResume replaces it and stopContactsPolling
     * nulls it, so at most one chain reposts itself at a time.
     */
    private Runnable contactsPollRunnable;

    /**
     * Volatile because io tasks read it off the main thread. onDestroy sets it, and every
     * background callback checks it before touching views.
     */
    private volatile boolean destroyed;
    /** Момент первой неудачи после старта — от него считаем 10 с до показа HUD «нет соединения». */
    private long disconnectStartedElapsedMs;
    /**
     * Posted by noteServerUnreachable for the time left in the 10 s window. It re-checks the start
     * time because markServerReachable may have reset it to 0. Example: the first failure at
     * elapsed 100 000 ms and a second at 104 000 ms post this for 6 000 ms; at 110 000 ms the
     * difference is 10 000, so the offline HUD shows.
     */
    private final Runnable delayedOfflineHudRunnable = () -> {
        if (destroyed || !LansarelUi.isActivitySafe(this)) return;
        if (disconnectStartedElapsedMs <= 0L) return;
        if (SystemClock.elapsedRealtime() - disconnectStartedElapsedMs >= OFFLINE_HUD_DELAY_MS) {
            showMainOfflineHud(null);
        }
    };
    /**
     * Blocks a second auth request while one is queued or running. Every path out of the auth task
     * clears it on the main thread.
     */
    private volatile boolean autoLoginInFlight;
    /**
     * Allows only one session-clearing relogin after an "invalid_token" error. A successful
     * contacts load or any other failure resets it.
     */
    private volatile boolean retryAfterInvalidTokenInFlight;
    /**
     * Acquired once in onResume when a token exists, and released in onDestroy. The null check
     * keeps repeated resumes from acquiring it again.
     */
    private WebRtcSignalingCoordinator webrtcMainHold;
    /**
     * Until the first successful fetch, every load shows the connecting HUD and calls
     * pickFastestReachableBase first.
     */
    private boolean serverReachableOnce;

    private EditText mainSearchInput;
    private RadioGroup mainSearchMode;
    private TextView btnMainGroupsBadge;

    /**
     * Preferences file holding the highest versionCode for which notifications were already
     * cleared.
     */
    private static final String PREF_MIGR = "lansarel_migrations";
    private static final String K_LAST_CLEARED_VER = "last_cleared_ver";
    /**
     * Lets register and unregister be called repeatedly from onResume, onPause and onDestroy
     * without double registration.
     */
    private boolean groupUnreadReceiverRegistered;
    /**
     * On a group-unread broadcast it re-sorts and re-pins the master list on the main thread, then
     * reapplies the filter. That recomputes the unread signature and the badges.
     */
    private final BroadcastReceiver groupUnreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mainHandler.post(() -> {
                if (destroyed || !LansarelUi.isActivitySafe(MainActivity.this)) return;
                ContactListSort.sortContactsInPlace(MainActivity.this, masterContacts);
                pinSelfContactFirst(masterContacts);
                applyContactSearchFilter();
            });
        }
    };
    /**
     * Raw text of the search field, trimmed at each use. Empty means no filtering.
     */
    private String searchQuery = "";
    /**
     * True unless the "in messages" radio is checked. Any other radio id counts as name search.
     */
    private boolean searchInNames = true;
    /**
     * Phones matched by the server content search. Null means no answer yet, so every contact is
     * shown; an empty set shows none.
     */
    private Set<String> contentPhoneFilter;
    /**
     * Generation counter. It is bumped on every new content search and on every switch to name or
     * empty search, and a server result is applied only if its captured generation still matches.
     */
    private int contentSearchGen;
    /**
     * Runs the content search 350 ms after the last query or mode change, because
     * onMainSearchQueryOrModeChanged removes and reposts it each time.
     */
    private final Runnable contentSearchDebounced = this::runContentContactsSearch;
    /**
     * Full unfiltered contacts list. It is changed only on the main thread; the filter always
     * builds new lists from it.
     */
    private final List<ContactItem> masterContacts = new ArrayList<>();
    /** Последняя привязанная аватарка аккаунта — без перезагрузки Glide при loadContacts / onResume. */
    private String lastAccountAvatarBindKey = "";

    /** Фоновые запросы к контактам — не блокируют главный поток. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler used for the poll chain, the search debounces and the offline HUD timer.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once a non-empty update-info text has been shown to a guest, so later empty fetches do
     * not replace it with the wait text.
     */
    private boolean guestUpdateInfoLoaded;

    /** Один открывающий переход на «Избранное» за жизнь Activity (после входа / onCreate), не chat→back. */
    private boolean startFavoritesOpened;
    /**
     * Signature of the last displayed list: ids plus visible unread counts. It starts at 0, while
     * an empty list hashes to 1, so the first filter pass always counts as a change.
     */
    private int lastContactsUnreadSig = 0;

    /**
     * Intent action meaning "opened from a notification tap". Without extras, handleFcmOpenPeer
     * falls back to the target saved in NotificationOpenPrefs.
     */
    public static final String ACTION_OPEN_CHAT_FROM_NOTIF = "com.lansarel.app.ACTION_OPEN_CHAT_FROM_NOTIF";
    public static final String EXTRA_OPEN_PEER = "lansarel_extra_open_peer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Splash installation is wrapped so that any Throwable from it does not stop onCreate.
        try {
            SplashScreen.installSplashScreen(this);
        } catch (Throwable ignored) {}
        super.onCreate(savedInstanceState);
        /** При пересоздании Activity «Избранное» повторно не открываем. */
        if (savedInstanceState != null) {
            // A restored instance counts as already having opened Favorites.
            startFavoritesOpened = true;
        }
        setContentView(R.layout.activity_main);
        // HUD views may be missing from the layout. Every HUD method null-checks them, and the
        // retry button forces a connection probe.
        mainConnectionHud = findViewById(R.id.main_connection_hud);
        mainConnectionProgress = findViewById(R.id.main_connection_progress);
        mainConnectionTitle = findViewById(R.id.main_connection_title);
        mainConnectionBody = findViewById(R.id.main_connection_body);
        mainConnectionRetry = findViewById(R.id.main_connection_retry);
        if (mainConnectionRetry != null) {
            mainConnectionRetry.setOnClickListener(v -> tryAutoLoginIfNeeded(true));
        }
        recycler = findViewById(R.id.recycler_circles);
        // The adapter does not exist yet, so only the layout manager is set here. onResume calls
        // this again through applyUiFromSettings, and then list mode reaches the adapter.
        applyContactsLayoutManager();

        mainSearchInput = findViewById(R.id.main_search_input);
        mainSearchMode = findViewById(R.id.main_search_mode);
        if (mainSearchInput != null) {
            // Search history is kept under the "contacts" key, which is shared with the IME-action
            // and debounce writers below.
            SearchHistoryPopup.wireHistoryButton(this, findViewById(R.id.main_search_history),
                    mainSearchInput, "contacts");
            mainSearchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit stores the text and re-runs filtering. In content mode it also
                    // restarts the 350 ms server-search debounce.
                    searchQuery = s != null ? s.toString() : "";
                    onMainSearchQueryOrModeChanged();
                }
            });
            // The IME action saves the trimmed query to history at once. Returning false leaves
            // the keyboard's default action to run.
            mainSearchInput.setOnEditorActionListener((v, actionId, event) -> {
                String q = searchQuery != null ? searchQuery.trim() : "";
                if (!q.isEmpty()) {
                    SearchHistoryPrefs.note(this, "contacts", q);
                }
                return false;
            });
        }
        if (mainSearchMode != null) {
            mainSearchMode.setOnCheckedChangeListener((group, checkedId) -> {
                // Switching modes goes through the same path as typing, so a pending content
                // search is cancelled and the filter is redone.
                searchInNames = (checkedId != R.id.main_search_in_messages);
                onMainSearchQueryOrModeChanged();
            });
        }
        SearchClearButtonHelper.wire(mainSearchInput, findViewById(R.id.main_search_clear));
        // Keeps the keyboard from opening on launch when the field would otherwise take initial
        // focus.
        hideContactsSearchKeyboard();

        // Tapping an admin-invisible item shows an explanation instead of a chat. Otherwise the
        // position is recorded for ContactsNavOrder, and ChatActivity opens with the item's id as
        // the phone and an empty string when there is no avatar.
        adapter = new CirclesAdapter(new ArrayList<>(), (item, pos) -> {
            if (item.adminInvisible) {
                AdminInvisibleContacts.show(this);
                return;
            }
            ContactsNavOrder.setMainCarouselIndex(pos);
            Intent i = new Intent(this, ChatActivity.class);
            i.putExtra("extra_title", item.title);
            i.putExtra("extra_unread", item.unreadCount);
            i.putExtra("extra_phone", item.id);
            i.putExtra("extra_peer_avatar", item.avatarUrl != null ? item.avatarUrl : "");
            startActivity(i);
        });
        adapter.setOnContactLongClickListener((item, pos) -> {
            // Long press is handled only for ids that normalize as a phone; returning false leaves
            // the event unconsumed. The menu callback refreshes just that row by position.
            if (LansarelApi.normalizePhone(item.id) == null) {
                return false;
            }
            ContactActionsMenu.show(this, item, () -> {
                if (adapter != null) {
                    adapter.notifyItemChanged(pos);
                }
            });
            return true;
        });
        // Item animations are disabled right after the adapter is attached.
        recycler.setAdapter(adapter);

        // Убираем попутные анимации RecyclerView, чтобы избежать артефактов списка.
        recycler.setItemAnimator(null);

        // The account screen opens for a result, so a successful login or change reloads contacts
        // in onActivityResult.
        findViewById(R.id.btn_account_area).setOnClickListener(v ->
                startActivityForResult(new Intent(this, AccountActivity.class), REQ_ACCOUNT));
        findViewById(R.id.btn_main_settings).setOnClickListener(v -> {
            // These hub buttons return early when GuestLoginGate.blocked is true. The account
            // button above has no such check.
            if (GuestLoginGate.blocked(this)) return;
            startActivity(new Intent(this, SettingsActivity.class));
        });
        findViewById(R.id.btn_main_weather).setOnClickListener(v -> {
            if (GuestLoginGate.blocked(this)) return;
            startActivity(new Intent(this, WeatherActivity.class));
        });
        btnMainGroupsBadge = findViewById(R.id.btn_main_groups_badge);
        MainHubNav.bind(this, "contacts");
        bindQuickAlarmButton();
        findViewById(R.id.btn_play_games).setOnClickListener(v -> {
            if (GuestLoginGate.blocked(this)) return;
            startActivity(new Intent(this, GamesHubActivity.class));
        });
        findViewById(R.id.btn_main_calendar).setOnClickListener(v -> {
            if (GuestLoginGate.blocked(this)) return;
            startActivity(new Intent(this, CalendarSeasonActivity.class));
        });
        View guestLoginBtn = findViewById(R.id.btn_guest_login);
        if (guestLoginBtn != null) {
            guestLoginBtn.setOnClickListener(v ->
                    startActivityForResult(new Intent(this, AccountActivity.class), REQ_ACCOUNT));
        }
        // Guest or signed-in layout is chosen here from the session token, and again on each
        // onResume and after auto-login succeeds.
        bindGuestHome();
        bindMainTopBar();

        // Runs before the login attempt so that notifications from an older install are cancelled
        // once, before new ones can arrive.
        clearNotificationsOnFirstStartOfVersion();
        // Приложение на переднем плане — бейдж на иконке снимаем.
        AppBadge.clear(this);
        // On API 33 and above this may prompt; the result handler then starts the notifier and FCM
        // registration.
        requestNotificationPermissionIfNeeded();
        // Forced probe on cold start: the connecting HUD shows and the fastest base URL is picked
        // before the first fetch.
        tryAutoLoginIfNeeded(true);
        bindAccountRoundButtonAvatar();

        // Cold start из FCM-тапа — открываем чат сразу
        boolean openedFromPush = handleFcmOpenPeer(getIntent());
        // Runs after push routing. A push chat and a "groups" screen extra could both start
        // activities from the same intent.
        handleAddonScreen(getIntent());

        CardInvite.ingest(this, getIntent());
        /** Есть ожидающее приглашение — «Избранное» автоматически не открываем. */
        if (!TextUtils.isEmpty(CardInvitePrefs.peekPeer(this))) {
            // A pending card invite suppresses the automatic Favorites jump.
            startFavoritesOpened = true;
        }

        // openedFromPush covers intents whose extras handleFcmOpenPeer has already removed. The
        // second check covers push intents it did not act on, for example when there is no token
        // yet.
        if (!openedFromPush && !intentOpensChatFromPush(getIntent())) {
            maybeOpenFavoritesOnStart();
        } else {
            // Если пришли из уведомления — помечаем как уже открывали UI,
            // чтобы не запустить авто-переход в «Избранное» на главном.
            startFavoritesOpened = true;
        }
    }

    /**
     * setIntent makes the later onResume read this intent's clear-search flag. Favorites is not
     * opened for new intents.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        maybeClearContactsSearch(intent);
        handleFcmOpenPeer(intent);
        handleAddonScreen(intent);
        CardInvite.ingest(this, intent);
    }

    /**
     * Открытие «соседних» экранов (например, группы) с помощью
     * Intent extra ({@code lansarel_screen}). Значения: {@code groups}.
     */
    private void handleAddonScreen(Intent intent) {
        // Removes the "lansarel_screen" extra before acting, so rereading the same intent does not
        // reopen the screen. Only "groups" with a session token does anything; other values are
        // dropped.
        if (intent == null) return;
        String screen = intent.getStringExtra("lansarel_screen");
        if (screen == null) return;
        intent.removeExtra("lansarel_screen");
        if ("groups".equals(screen)
                && !TextUtils.isEmpty(SessionPrefs.getToken(this))) {
            Intent i = new Intent(this, GroupsHubActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
    }

    // ========== ВЕРХНЯЯ ПАНЕЛЬ ==========

    private void bindMainTopBar() {
        // Re-applied on every onResume, so the calendar button stays visible whatever other code
        // changed.
        findViewById(R.id.btn_main_calendar).setVisibility(View.VISIBLE);
    }

    private void bindGuestHome() {
        // Guest means no session token. The guest panel replaces the search bar and the contacts
        // list, and only guests fetch the update-info text.
        boolean guest = TextUtils.isEmpty(SessionPrefs.getToken(this));
        View panel = findViewById(R.id.main_guest_panel);
        View searchBar = findViewById(R.id.main_search_bar);
        if (panel != null) {
            panel.setVisibility(guest ? View.VISIBLE : View.GONE);
        }
        if (searchBar != null) {
            searchBar.setVisibility(guest ? View.GONE : View.VISIBLE);
        }
        if (recycler != null) {
            recycler.setVisibility(guest ? View.GONE : View.VISIBLE);
        }
        if (guest) {
            loadGuestUpdateInfo();
        }
    }

    private void loadGuestUpdateInfo() {
        TextView tv = (TextView) findViewById(R.id.tv_guest_update_info);
        if (tv == null) return;
        // Skips the fetch once real text is shown. If the view's text was cleared, it fetches
        // again.
        if (guestUpdateInfoLoaded && !TextUtils.isEmpty(tv.getText())) return;
        // Fetch failures leave an empty line. On the UI thread, non-empty text marks the info as
        // loaded; empty text shows the wait string only while nothing has loaded, so good text is
        // not overwritten.
        io.execute(() -> {
            String line = "";
            try {
                line = LansarelApi.fetchAppUpdateInfoText(this);
            } catch (Exception ignored) {}
            final String text = line != null ? line.trim() : "";
            runOnUiThread(() -> {
                if (destroyed || !LansarelUi.isActivitySafe(this)) return;
                TextView view = (TextView) findViewById(R.id.tv_guest_update_info);
                if (view == null) return;
                if (!text.isEmpty()) {
                    guestUpdateInfoLoaded = true;
                    view.setText(text);
                } else if (!guestUpdateInfoLoaded) {
                    view.setText(R.string.guest_update_info_wait);
                }
            });
        });
    }

    private void applyContactsLayoutManager() {
        // Table mode uses a one-column linear list, otherwise a 4-column grid. A new layout
        // manager is set on each call, so a settings change takes effect on resume.
        boolean table = UiSettingsPrefs.contactsAsTable(this);
        if (table) {
            recycler.setLayoutManager(new LinearLayoutManager(this));
        } else {
            recycler.setLayoutManager(new GridLayoutManager(this, 4));
        }
        if (adapter != null) {
            adapter.setListMode(table);
        }
    }

    private void applyUiFromSettings() {
        MainHubNav.applyFavoritesVisibility(this);
        applyContactsLayoutManager();
    }

    private void maybeOpenFavoritesOnStart() {
        // All conditions must hold, and the flag is set before starting the activity. Later calls,
        // such as the one after auto-login, do nothing.
        if (startFavoritesOpened) return;
        if (!UiSettingsPrefs.openFavoritesOnStart(this)) return;
        if (!UiSettingsPrefs.showFavorites(this)) return;
        if (TextUtils.isEmpty(SessionPrefs.getToken(this))) return;
        if (intentOpensChatFromPush(getIntent())) return;
        startFavoritesOpened = true;
        startActivity(new Intent(this, FavoritesActivity.class));
    }

    @Override
    protected void onStart() {
        // Both branches call super.onStart, as the framework requires. The early return only skips
        // the rest of the method.
        if (ChatMediaReturnGuard.bounceMainAwayIfNeeded(this)) {
            super.onStart();
            return;
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the guard bounced this screen away, none of the resume work runs, including polling
        // and receiver registration.
        if (ChatMediaReturnGuard.bounceMainAwayIfNeeded(this)) return;
        hideContactsSearchKeyboard();
        /** Сброс поиска по флагу из Intent. */
        maybeClearContactsSearch(getIntent());
        // Runs after the intent-driven clear, so a query left over from the groups search is
        // cleared only if it is still in the field.
        scrubLeakedGroupsSearchFromContacts();
        bindMainTopBar();
        applyUiFromSettings();
        MainHubNav.applyActiveScreen(this, "contacts");
        MainHubNav.applyGroupsUnreadBadge(this);
        try {
            OzonAccessHelper.wireSearchButton(this, findViewById(R.id.btn_main_ozon));
            OzonAccessHelper.refreshAsync(this);
        } catch (Exception ignored) {
        }
        /** Аватар аккаунта мог смениться в {@link AccountActivity} — после возврата на главную. */
        bindAccountRoundButtonAvatar();
        // Rebinding on each resume picks up a login or logout done on another screen.
        bindGuestHome();
        // Каждый возврат на главную — кружки перерисовываем.
        if (adapter != null) adapter.notifyDataSetChanged();
        // Starts the foreground service only with a token and notification permission; see
        // maybeStartBackgroundNotifier.
        maybeStartBackgroundNotifier();
        /** Каналы уведомлений; регистрация FCM — только если можно показывать уведомления. */
        try { LansarelForegroundService.ensureNotificationChannels(this); } catch (Throwable ignored) {}
        // FCM registration needs both a session and permission to post notifications; without
        // permission it is left to onRequestPermissionsResult.
        if (!TextUtils.isEmpty(SessionPrefs.getToken(this))
                && LansarelForegroundService.canPostNotifications(this)) {
            try { LansarelFcmHelper.registerWithServerIfPossible(this); } catch (Throwable ignored) {}
        }
        if (!TextUtils.isEmpty(SessionPrefs.getToken(this))) {
            try {
                // Background work and alarm scheduling happen on every resume with a token.
                // Failures are swallowed, so one failing helper does not stop the rest of
                // onResume.
                LansarelWork.schedule(this);
                LansarelAlarmScheduler.schedule(this);
            } catch (Throwable ignored) {}
            try { BatteryOptimizationHelper.maybePrompt(this); } catch (Throwable ignored) {}
            /** Синхронизация избранного с сервером. */
            try {
                // Favorites sync may change what the circles show, so its callback redraws the
                // whole adapter.
                LansarelFavoritesSync.pullThenMaybePush(this, () -> {
                    if (adapter != null) adapter.notifyDataSetChanged();
                });
            } catch (Throwable ignored) {}
        }
        // With a token this just loads contacts without forcing a probe. Without one it may start
        // an auth request.
        tryAutoLoginIfNeeded(false);
        if (!TextUtils.isEmpty(SessionPrefs.getToken(this))) {
            CardInvite.tryOpen(this);
        }
        // Any older chain is cancelled before a new one starts. The runnable reposts itself right
        // after submitting a load, not after the load ends: resume at t gives loads at t+2 s, t+17
        // s, t+32 s and so on.
        stopContactsPolling();
        contactsPollRunnable = new Runnable() {
            @Override public void run() {
                loadContactsInner(false);
                mainHandler.postDelayed(this, CONTACTS_POLL_MS);
            }
        };
        mainHandler.postDelayed(contactsPollRunnable, CONTACTS_INITIAL_DELAY_MS);

        // Only reaches the dialog when a newer build exists and the 3-day throttle allows it.
        refreshAppUpdateButtonState();
        VideoChannelUnreadStore.refreshAsync(this, () -> {
            if (destroyed || !LansarelUi.isActivitySafe(this)) return;
            runOnUiThread(() -> VideoChannelUnreadStore.applyBadge(this));
        });
        refreshMainWeatherButton();
        /** Пересортировка контактов и повторное применение фильтра. */
        ContactListSort.sortContactsInPlace(this, masterContacts);
        // Sorting can move the self card, so it is pinned again before filtering.
        pinSelfContactFirst(masterContacts);
        applyContactSearchFilter();
        // Registered only while resumed; onPause unregisters it.
        registerGroupUnreadReceiver();
        // Acquired only on the first resume with a token. Failures leave the field null, so the
        // next resume tries again.
        if (!TextUtils.isEmpty(SessionPrefs.getToken(this)) && webrtcMainHold == null) {
            try {
                webrtcMainHold = WebRtcSignalingCoordinator.get(this);
                webrtcMainHold.acquire();
            } catch (Throwable ignored) {
            }
        }
        /** Обновляем ICE/TURN-конфигурацию в фоне. */
        if (!TextUtils.isEmpty(SessionPrefs.getToken(this))) {
            // The ICE config refresh runs on the same single-thread executor, so it queues behind
            // any contacts fetch already submitted.
            io.execute(() -> {
                try {
                    WebRtcIceConfig.refreshFromServerBackground(this);
                } catch (Throwable ignored) {}
            });
        }
    }

    @Override
    protected void onPause() {
        // Both the receiver and polling stop while paused, so no contacts fetch starts from the
        // poll in the background.
        unregisterGroupUnreadReceiver();
        stopContactsPolling();
        super.onPause();
    }

    private void stopContactsPolling() {
        // Removing the callbacks breaks the self-reposting chain. A load already submitted to io
        // still finishes.
        if (contactsPollRunnable != null) {
            mainHandler.removeCallbacks(contactsPollRunnable);
            contactsPollRunnable = null;
        }
    }

    private void requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions return
        // before any prompt.
        if (Build.VERSION.SDK_INT < 33) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                REQ_POST_NOTIFICATIONS
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs on grant or denial. maybeStartBackgroundNotifier checks canPostNotifications
        // itself, so a denial stops there.
        if (requestCode == REQ_POST_NOTIFICATIONS) {
            maybeStartBackgroundNotifier();
            LansarelFcmHelper.registerWithServerIfPossible(this);
        }
    }

    private void maybeStartBackgroundNotifier() {
        // Requires both a session token and permission to post notifications.
        if (TextUtils.isEmpty(SessionPrefs.getToken(this))) return;
        if (!LansarelForegroundService.canPostNotifications(this)) return;
        try {
            LansarelForegroundService.start(this);
        } catch (Throwable ignored) {}
    }

    /**
     * Read-only check that removes nothing. Returns true for the notification action, a non-empty
     * peer extra, a group message with "groupId" or "group_id", or a new_message with "sender" or
     * "from".
     */
    private static boolean intentOpensChatFromPush(Intent intent) {
        if (intent == null) return false;
        if (ACTION_OPEN_CHAT_FROM_NOTIF.equals(intent.getAction())) return true;
        String op = intent.getStringExtra(EXTRA_OPEN_PEER);
        if (!TextUtils.isEmpty(op)) return true;
        String kind = intent.getStringExtra("kind");
        if ("new_group_message".equals(kind)) {
            String gid = intent.getStringExtra("groupId");
            if (TextUtils.isEmpty(gid)) gid = intent.getStringExtra("group_id");
            return !TextUtils.isEmpty(gid);
        }
        if ("new_message".equals(kind)) {
            String peer = intent.getStringExtra("sender");
            if (TextUtils.isEmpty(peer)) peer = intent.getStringExtra("from");
            return !TextUtils.isEmpty(peer);
        }
        return false;
    }

    /**
     * Tries, in order, a group push, a direct peer from EXTRA_OPEN_PEER or "sender"/"from", and
     * for bare notification taps the target saved in NotificationOpenPrefs. Every path that opens
     * a chat removes the routing extras and resets the action to MAIN, so rereading the intent
     * does not open the chat again.
     */
    private boolean handleFcmOpenPeer(Intent intent) {
        if (intent == null) return false;
        String token = SessionPrefs.getToken(this);
        // Without a session nothing is routed and false is returned, so onCreate falls back to
        // intentOpensChatFromPush to skip Favorites.
        if (TextUtils.isEmpty(token)) return false;

        boolean fromNotif = ACTION_OPEN_CHAT_FROM_NOTIF.equals(intent.getAction());
        String kind = intent.getStringExtra("kind");

        // Пуш «сообщение в группе» из FCM data
        String groupId = intent.getStringExtra("groupId");
        if (TextUtils.isEmpty(groupId)) groupId = intent.getStringExtra("group_id");
        // Group pushes win: a group message with an id opens the group chat even if sender extras
        // are present.
        if ("new_group_message".equals(kind) && !TextUtils.isEmpty(groupId)) {
            String groupName = intent.getStringExtra("groupName");
            if (TextUtils.isEmpty(groupName)) groupName = intent.getStringExtra("group_name");
            intent.removeExtra("kind");
            intent.removeExtra("groupId");
            intent.removeExtra("group_id");
            intent.removeExtra("sender");
            intent.removeExtra("from");
            intent.setAction(Intent.ACTION_MAIN);
            // The intent carries the target itself, so the saved deep link is consumed and
            // discarded; a later bare tap cannot reuse it.
            NotificationOpenPrefs.consume(this);
            openGroupChatFromPush(groupId, groupName);
            return true;
        }

        String peer = intent.getStringExtra(EXTRA_OPEN_PEER);
        // When the peer extra is empty, sender extras are used if kind is new_message or either
        // extra is set. Example: empty "sender" and a non-empty "from" give peer = "from".
        if (TextUtils.isEmpty(peer)
                && ("new_message".equals(kind)
                || !TextUtils.isEmpty(intent.getStringExtra("sender"))
                || !TextUtils.isEmpty(intent.getStringExtra("from")))) {
            peer = intent.getStringExtra("sender");
            if (TextUtils.isEmpty(peer)) peer = intent.getStringExtra("from");
        }
        if (TextUtils.isEmpty(peer)) {
            // Системный тап по уведомлению: Intent часто без extras — целим по сохранённому deep link.
            if (!fromNotif) return false;
            NotificationOpenPrefs.Target t = NotificationOpenPrefs.consume(this);
            if (t != null && "group".equals(t.kind) && !TextUtils.isEmpty(t.groupId)) {
                intent.setAction(Intent.ACTION_MAIN);
                openGroupChatFromPush(t.groupId, t.groupName);
                return true;
            }
            if (t != null && "dm".equals(t.kind) && !TextUtils.isEmpty(t.peer)) {
                intent.setAction(Intent.ACTION_MAIN);
                openDmChatFromPush(t.peer, t.peerTitle);
                return true;
            }
            return false;
        }

        intent.removeExtra(EXTRA_OPEN_PEER);
        intent.removeExtra("kind");
        intent.removeExtra("sender");
        intent.removeExtra("from");
        intent.setAction(Intent.ACTION_MAIN);
        NotificationOpenPrefs.consume(this);
        // The peer string is also the title, because push extras carry no display name.
        openDmChatFromPush(peer, peer);
        return true;
    }

    private void openDmChatFromPush(String peer, String title) {
        // The flags bring an existing ChatActivity forward instead of stacking another one. Unread
        // is sent as 0 and the avatar as empty, because the push has neither.
        Intent i = new Intent(this, ChatActivity.class);
        i.putExtra("extra_phone", peer);
        i.putExtra("extra_title", !TextUtils.isEmpty(title) ? title : peer);
        i.putExtra("extra_unread", 0);
        i.putExtra("extra_peer_avatar", "");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    /** Открываем групповой чат из пуша/tray-tap. */
    private void openGroupChatFromPush(String groupId, String groupName) {
        // A null group name becomes an empty string.
        Intent i = new Intent(this, GroupChatActivity.class);
        i.putExtra("lansarel_gc_group_id", groupId);
        i.putExtra("lansarel_gc_group_name", groupName == null ? "" : groupName);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful account result reloads. The forced probe shows the connecting HUD and
        // toasts if the list comes back empty.
        if (requestCode == REQ_ACCOUNT && resultCode == RESULT_OK) {
            loadContactsInner(true);
            maybeStartBackgroundNotifier();
            bindAccountRoundButtonAvatar();
            CardInvite.tryOpen(this);
        }
    }

    private void bindAccountRoundButtonAvatar() {
        // Builds a key from the local uri, the server avatar URL and the stamp, joined by NUL
        // characters. When the key is unchanged and a picture is already shown, Glide is skipped.
        // The key is stored before loading, so a failed load with the same key is not retried
        // while the error icon is present.
        if (!LansarelUi.isActivitySafe(this)) return;
        ImageView b = findViewById(R.id.btn_account_avatar);
        if (b == null) return;
        final Uri uri = AvatarPrefs.getUri(this);
        final String serverAvatar = AvatarPrefs.getServerAvatarUrl(this);
        final long stamp = AvatarPrefs.getAvatarStamp(this);
        String bindKey = (uri != null ? uri.toString() : "") + "\0" + serverAvatar + "\0" + stamp;
        /** Ключ не изменился и картинка уже есть — Glide не перезапускаем. */
        if (bindKey.equals(lastAccountAvatarBindKey) && b.getDrawable() != null) {
            return;
        }
        lastAccountAvatarBindKey = bindKey;
        // The current drawable is the placeholder, so the old picture stays in place until the new
        // one decodes.
        RequestOptions ro = new RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
                .dontAnimate()
                .override(640, 640)
                .circleCrop()
                .placeholder(b.getDrawable())
                .error(android.R.drawable.sym_def_app_icon)
                .fallback(android.R.drawable.sym_def_app_icon);
        // A local uri takes precedence over the server avatar; with neither, or with remote media
        // skipped, the default app icon is used.
        if (uri != null) {
            try {
                Glide.with(this).load(uri).apply(ro).into(b);
            } catch (Throwable ignored) {
                b.setImageResource(android.R.drawable.sym_def_app_icon);
            }
            return;
        }
        if (!TextUtils.isEmpty(serverAvatar) && !UiSettingsPrefs.skipRemoteMedia(this)) {
            // The signature includes the stamp and URL, so a new stamp bypasses Glide's cache even
            // when the URL is the same. The server is asked for a preview capped at 512 px.
            ObjectKey sig = new ObjectKey("avatar_" + stamp + "_" + serverAvatar + "|srv512");
            String previewUrl = LansarelApi.mediaUrlWithServerPreviewMax(
                    LansarelApi.absoluteUrl(this, serverAvatar),
                    512
            );
            try {
                Glide.with(this).load(previewUrl)
                        .apply(ro)
                        .signature(sig)
                        .into(b);
            } catch (Throwable ignored) {
                b.setImageResource(android.R.drawable.sym_def_app_icon);
            }
            return;
        }
        b.setImageResource(android.R.drawable.sym_def_app_icon);
    }

    private void showMainConnectingHud() {
        // Connecting state: spinner shown, retry hidden, blue title.
        if (mainConnectionHud == null) return;
        mainConnectionHud.setVisibility(View.VISIBLE);
        if (mainConnectionProgress != null) {
            mainConnectionProgress.setVisibility(View.VISIBLE);
        }
        if (mainConnectionRetry != null) {
            mainConnectionRetry.setVisibility(View.GONE);
        }
        if (mainConnectionTitle != null) {
            mainConnectionTitle.setText(R.string.main_connecting_title);
            mainConnectionTitle.setTextColor(0xFF1565C0);
        }
        if (mainConnectionBody != null) {
            mainConnectionBody.setText(R.string.main_connecting_body);
        }
    }

    private void showMainOfflineHud(String message) {
        // Offline state: spinner hidden, retry shown, red title. The body text is the fixed
        // offline string.
        if (mainConnectionHud == null) return;
        mainConnectionHud.setVisibility(View.VISIBLE);
        if (mainConnectionProgress != null) {
            mainConnectionProgress.setVisibility(View.GONE);
        }
        if (mainConnectionRetry != null) {
            mainConnectionRetry.setVisibility(View.VISIBLE);
        }
        if (mainConnectionTitle != null) {
            mainConnectionTitle.setText(R.string.main_offline_title);
            mainConnectionTitle.setTextColor(0xFFC62828);
        }
        if (mainConnectionBody != null) {
            mainConnectionBody.setText(R.string.main_offline_body);
        }
    }

    private void hideMainConnectionHud() {
        if (mainConnectionHud != null) {
            mainConnectionHud.setVisibility(View.GONE);
        }
    }

    private void markServerReachable() {
        // Any success ends the disconnect window. The pending offline timer is cancelled, the HUD
        // hides, and later polls skip the probe.
        serverReachableOnce = true;
        disconnectStartedElapsedMs = 0L;
        mainHandler.removeCallbacks(delayedOfflineHudRunnable);
        hideMainConnectionHud();
    }

    private void noteServerUnreachable() {
        // Only the first failure of a window sets the start; each later failure measures from it.
        // A failure 12 s after the first shows the offline HUD at once, without posting a timer.
        if (disconnectStartedElapsedMs <= 0L) {
            disconnectStartedElapsedMs = SystemClock.elapsedRealtime();
        }
        long elapsed = SystemClock.elapsedRealtime() - disconnectStartedElapsedMs;
        mainHandler.removeCallbacks(delayedOfflineHudRunnable);
        if (elapsed >= OFFLINE_HUD_DELAY_MS) {
            showMainOfflineHud(null);
        } else {
            long wait = OFFLINE_HUD_DELAY_MS - elapsed;
            mainHandler.postDelayed(delayedOfflineHudRunnable, wait);
        }
    }

    private void loadContactsInner(boolean forceConnectionProbe) {
        // Without a token the list is emptied, the badge cleared and the HUD hidden. This is also
        // how a guest or a failed relogin ends up with no circles.
        if (destroyed) return;
        final String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) {
            hideMainConnectionHud();
            applyContacts(Collections.emptyList());
            AppBadge.clear(this);
            return;
        }

        // The HUD and the base-URL probe go together: a forced call or a never-reached server gets
        // both.
        if (forceConnectionProbe || !serverReachableOnce) {
            showMainConnectingHud();
        }

        try {
            io.execute(() -> {
                if (destroyed) return;
                try {
                    if (forceConnectionProbe || !serverReachableOnce) {
                        LansarelApi.pickFastestReachableBase(MainActivity.this);
                    }
                    final LansarelApi.ContactsFetchResult cf =
                            LansarelApi.fetchContacts(MainActivity.this, token);
                    if (destroyed) return;
                    // Profile fields are merged only when the response carried them, as shown by
                    // the has* flags, so an absent field does not wipe local data. A null display
                    // name is saved as empty.
                    AvatarPrefs.mergeMyAvatarUrlFromContactsPoll(
                            MainActivity.this,
                            cf.hasMyAvatarUrlField,
                            cf.myAvatarUrl
                    );
                    if (cf.hasMyDisplayNameField) {
                        String name = cf.myDisplayName;
                        ProfileDisplayNamePrefs.save(MainActivity.this, (name != null ? name : ""));
                    }
                    ProfileDetailsPrefs.mergeFromServerIfPresent(
                            MainActivity.this,
                            cf.hasMyCityField, cf.myCity,
                            cf.hasMyCommentField, cf.myComment,
                            cf.hasMyWebsiteField, cf.myWebsite,
                            cf.hasMyPhonesField, cf.myPhones,
                            cf.hasMyWhatsappField, cf.myWhatsapp,
                            cf.hasMyTelegramField, cf.myTelegram,
                            cf.hasMyInstagramField, cf.myInstagram,
                            cf.hasMyYoutubeField, cf.myYoutube,
                            cf.hasMyEmailsField, cf.myEmails
                    );
                    if (cf.hasMyActivityField) {
                        ProfileDetailsPrefs.setActivity(MainActivity.this, cf.myActivity);
                    }
                    final List<ContactItem> fr = cf.contacts;
                    runOnUiThread(() -> {
                        if (destroyed || !LansarelUi.isActivitySafe(MainActivity.this)) return;
                        // A success marks the server reachable and re-arms the invalid-token
                        // relogin. The avatar is then rebound, because the poll may have changed
                        // AvatarPrefs.
                        markServerReachable();
                        retryAfterInvalidTokenInFlight = false;
                        if (fr.isEmpty() && forceConnectionProbe) {
                            Toast.makeText(MainActivity.this, R.string.main_no_contacts, Toast.LENGTH_SHORT).show();
                        }
                        AppBadge.applyFromContacts(MainActivity.this, fr);
                        applyContacts(fr);
                        bindAccountRoundButtonAvatar();
                    });
                } catch (Exception e) {
                    // Every fetch exception is handed to the UI thread, where the failure handler
                    // decides between a relogin and counting toward the offline HUD.
                    runOnUiThread(() -> handleContactsLoadFailure(e, forceConnectionProbe));
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The executor rejects work after shutdown; that case is counted as a failure.
            noteServerUnreachable();
        }
    }

    /**
     * An "invalid_token" failure clears the session and retries the login once with the stored
     * phone and PIN. The flag stops a loop if the new token is rejected too. Any other failure, or
     * a successful contacts load, re-arms the retry.
     */
    private void handleContactsLoadFailure(Exception e, boolean forceConnectionProbe) {
        // The check is an exact match on the exception message. After the session is cleared,
        // tryAutoLoginIfNeeded finds no token and either relogs with AuthPrefs or, without a
        // stored PIN, loads an empty list.
        if (destroyed || !LansarelUi.isActivitySafe(this)) return;
        String msg = e.getMessage() != null ? e.getMessage() : "";
        if ("invalid_token".equals(msg) && !retryAfterInvalidTokenInFlight) {
            retryAfterInvalidTokenInFlight = true;
            SessionPrefs.clear(this);
            tryAutoLoginIfNeeded(false);
            return;
        }
        retryAfterInvalidTokenInFlight = false;
        noteServerUnreachable();
    }

    private void tryAutoLoginIfNeeded(boolean forceConnectionProbe) {
        // Three paths: with a token it just loads contacts; while an auth is running it does
        // nothing; without stored credentials it hides the HUD and loads, which clears the list.
        if (!TextUtils.isEmpty(SessionPrefs.getToken(this))) {
            loadContactsInner(forceConnectionProbe);
            return;
        }
        if (autoLoginInFlight) {
            return;
        }
        final String phone = AuthPrefs.getPhone(this);
        final String pin = AuthPrefs.getPin(this);
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(pin)) {
            hideMainConnectionHud();
            loadContactsInner(forceConnectionProbe);
            return;
        }
        autoLoginInFlight = true;
        showMainConnectingHud();
        try {
            io.execute(() -> {
                if (destroyed) {
                    // Even when skipped, the flag is cleared on the main thread, where all its
                    // other writes happen.
                    mainHandler.post(() -> autoLoginInFlight = false);
                    return;
                }
                try {
                    // Auth always picks the fastest base first, so the contacts load that follows
                    // does not force a probe.
                    LansarelApi.pickFastestReachableBase(MainActivity.this);
                    final LansarelApi.AuthResult result = LansarelApi.auth(MainActivity.this, phone, pin);
                    runOnUiThread(() -> {
                        if (destroyed || !LansarelUi.isActivitySafe(MainActivity.this)) {
                            autoLoginInFlight = false;
                            return;
                        }
                        autoLoginInFlight = false;
                        if (result != null && result.ok) {
                            // On success the session, last phone and credentials are saved (the
                            // PIN is kept as entered). Then the guest layout is dropped,
                            // notifications and FCM are set up, contacts load, and the Favorites
                            // and invite checks run.
                            SessionPrefs.save(this, result.token, result.phone, result.role);
                            LastPhonePrefs.save(this, result.phone);
                            AuthPrefs.save(this, result.phone, pin);
                            bindGuestHome();
                            maybeStartBackgroundNotifier();
                            LansarelFcmHelper.registerWithServerIfPossible(MainActivity.this);
                            loadContactsInner(false);
                            maybeOpenFavoritesOnStart();
                            CardInvite.tryOpen(this);
                        } else {
                            // A rejected login is treated like an unreachable server: the offline
                            // timer runs and the list empties.
                            noteServerUnreachable();
                            applyContacts(Collections.emptyList());
                            AppBadge.clear(this);
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        if (destroyed || !LansarelUi.isActivitySafe(MainActivity.this)) {
                            autoLoginInFlight = false;
                            return;
                        }
                        autoLoginInFlight = false;
                        noteServerUnreachable();
                        applyContacts(Collections.emptyList());
                    });
                }
            });
        } catch (RejectedExecutionException ignored) {
            autoLoginInFlight = false;
            noteServerUnreachable();
        }
    }

    private void applyContacts(List<ContactItem> items) {
        // Merges fresh server items into the current order. Example: master [A, B, C] and server
        // [C, D, A] give rebuilt [A, C] with fresh objects, then D. After that come
        // sortContactsInPlace and the self pin. Items seen before keep their relative order going
        // into the sort.
        if (destroyed || !LansarelUi.isActivitySafe(this)) return;
        List<ContactItem> safe = items != null ? items : Collections.emptyList();
        /** Свою карточку добавляем до сравнения с master. */
        safe = ensureSelfInContacts(safe);
        // Keyed by id; with duplicate ids the later item wins the lookup.
        Map<String, ContactItem> byId = new HashMap<>();
        for (ContactItem it : safe) {
            byId.put(it.id, it);
        }
        List<ContactItem> newMaster = new ArrayList<>(masterContacts);
        ArrayList<ContactItem> rebuilt = new ArrayList<>();
        Set<String> usedIds = new HashSet<>();
        // Walks the old order and keeps only ids the server still returns, so contacts gone from
        // the server drop out.
        for (ContactItem old : newMaster) {
            ContactItem fresh = byId.get(old.id);
            if (fresh != null) {
                rebuilt.add(fresh);
                usedIds.add(old.id);
            }
        }
        ArrayList<ContactItem> brandNew = new ArrayList<>();
        for (ContactItem it : safe) {
            if (!usedIds.contains(it.id)) {
                brandNew.add(it);
            }
        }
        // Уже известные контакты сохраняют прежний порядок, новые добавляются по алфавиту.
        Collections.sort(brandNew, (a, b) -> a.title.compareToIgnoreCase(b.title));
        // New contacts are sorted by title, ignoring case, and appended after the known ones.
        rebuilt.addAll(brandNew);
        ContactListSort.sortContactsInPlace(this, rebuilt);
        pinSelfContactFirst(rebuilt);

        // The master list is replaced in place because the broadcast receiver and the badge code
        // read this same list object.
        this.masterContacts.clear();
        this.masterContacts.addAll(rebuilt);
        // The avatar cache is fed the full merged list, not the filtered view.
        ContactsAvatarCache.updateFromContacts(rebuilt);
        applyContactSearchFilter();
    }

    /**
     * Переносит контакт «себя» (по телефону сессии) на первое место списка.
     * Безопасно при пустом списке и отсутствии телефона.
     */
    private void pinSelfContactFirst(List<ContactItem> contacts) {
        // Matches the normalized session phone against each contact id, falling back to the
        // trimmed raw id when normalizePhone returns null. Group targets are skipped, and only a
        // match below index 0 is moved.
        String raw = SessionPrefs.getPhone(this);
        String selfPhone = LansarelApi.normalizePhone(raw != null ? raw : "");
        if (TextUtils.isEmpty(selfPhone) || contacts.isEmpty()) return;
        int posOfSelf = -1;
        for (int i = 0; i < contacts.size(); i++) {
            ContactItem c = contacts.get(i);
            if (c == null || c.isGroupTarget) continue;
            String np = LansarelApi.normalizePhone(c.id);
            if (np == null) np = c.id.trim();
            if (selfPhone.equals(np)) {
                posOfSelf = i;
                break;
            }
        }
        if (posOfSelf > 0) {
            ContactItem self = contacts.remove(posOfSelf);
            contacts.add(0, self);
        }
    }

    /**
     * Кладёт первой в список запись «себя». Если она уже есть в списке от сервера —
     * заменяет её новой, сохраняя счётчики непрочитанных и сообщений.
     */
    private List<ContactItem> ensureSelfInContacts(List<ContactItem> server) {
        // Works on a copy. With no normalizable session phone the server list is returned
        // unchanged. The title is the fixed self prefix plus " — name" when a display name is set.
        ArrayList<ContactItem> out = new ArrayList<>();
        if (server != null) out.addAll(server);
        String raw = SessionPrefs.getPhone(this);
        String selfPhone = LansarelApi.normalizePhone(raw != null ? raw : "");
        if (TextUtils.isEmpty(selfPhone)) return out;

        int existingIdx = -1;
        for (int i = 0; i < out.size(); i++) {
            ContactItem c = out.get(i);
            if (c == null || c.isGroupTarget) continue;
            String np = LansarelApi.normalizePhone(c.id);
            if (np == null) np = c.id.trim();
            if (selfPhone.equals(np)) { existingIdx = i; break; }
        }

        String myName = ProfileDisplayNamePrefs.get(this);
        if (myName == null) myName = "";
        myName = myName.trim();
        String titlePrefix = "Я (себе)";
        String title = TextUtils.isEmpty(myName) ? titlePrefix : (titlePrefix + " — " + myName);
        // Avatar order: server URL, then the local uri string, then empty. For an existing entry,
        // an empty result falls back to that entry's old avatar.
        String avatarUrl = AvatarPrefs.getServerAvatarUrl(this);
        if (TextUtils.isEmpty(avatarUrl)) {
            Uri localUri = AvatarPrefs.getUri(this);
            avatarUrl = localUri != null ? localUri.toString() : "";
        }
        // Initials are the first two characters uppercased with Locale.ROOT. Example: "anna" gives
        // "AN", a one-letter name is uppercased whole, and an empty name gives the fixed letter.
        String initials = (!TextUtils.isEmpty(myName))
                ? (myName.length() >= 2 ? myName.substring(0, 2).toUpperCase(Locale.ROOT)
                        : myName.toUpperCase(Locale.ROOT))
                : "Я";

        ContactItem self;
        // An existing self entry is replaced, keeping its unread and message counts. The new id is
        // the normalized phone, so later matches in pinSelfContactFirst find it.
        if (existingIdx >= 0) {
            ContactItem old = out.remove(existingIdx);
            self = new ContactItem(
                    selfPhone,
                    title,
                    initials,
                    LansarelApi.colorForPhone(selfPhone),
                    old != null ? old.unreadCount : 0,
                    !TextUtils.isEmpty(avatarUrl) ? avatarUrl : (old != null ? old.avatarUrl : ""),
                    true, false,
                    PhonePrivacy.maskTailThree(selfPhone),
                    old != null ? old.messageCount : 0
            );
        } else {
            self = new ContactItem(
                    selfPhone,
                    title,
                    initials,
                    LansarelApi.colorForPhone(selfPhone),
                    0,
                    avatarUrl,
                    true, false,
                    PhonePrivacy.maskTailThree(selfPhone),
                    0
            );
        }
        // Inserted at index 0. applyContacts re-sorts afterwards and pins again, because sorting
        // may move it.
        out.add(0, self);
        return out;
    }

    private void hideContactsSearchKeyboard() {
        // Focus goes to the sink view before the field's focus is cleared, so the search field is
        // not left focused. The keyboard is then hidden through the field's window token.
        View sink = findViewById(R.id.main_focus_sink);
        if (sink != null) sink.requestFocus();
        if (mainSearchInput != null) {
            mainSearchInput.clearFocus();
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mainSearchInput.getWindowToken(), 0);
                }
            } catch (Exception ignored) {}
        }
    }

    private void maybeClearContactsSearch(Intent intent) {
        // The extra is removed before clearing, so the onResume that follows onNewIntent does not
        // clear again.
        if (intent == null) return;
        if (!intent.getBooleanExtra(EXTRA_CLEAR_SEARCH, false)) return;
        intent.removeExtra(EXTRA_CLEAR_SEARCH);
        clearContactsSearchField();
    }

    /** Запрос из поиска «Групп», попавший в поиск контактов, сбрасываем при возврате на главную. */
    private void scrubLeakedGroupsSearchFromContacts() {
        // The static value is read once and then nulled whether or not it matched. A match is the
        // trimmed field text equal to it, ignoring case.
        String leak = GroupsHubActivity.lastGroupsSearchQuery;
        if (TextUtils.isEmpty(leak) || mainSearchInput == null) return;
        Editable e = mainSearchInput.getText();
        String cur = e != null ? e.toString().trim() : "";
        if (!TextUtils.isEmpty(cur) && leak.equalsIgnoreCase(cur)) {
            clearContactsSearchField();
        }
        GroupsHubActivity.lastGroupsSearchQuery = null;
    }

    private void clearContactsSearchField() {
        // setText fires the watcher, which already runs the empty-query path. The explicit resets
        // also cover a missing field.
        if (mainSearchInput != null) {
            mainSearchInput.setText("");
        }
        searchQuery = "";
        contentPhoneFilter = null;
        try {
            applyContactSearchFilter();
        } catch (Exception ignored) {
        }
        hideContactsSearchKeyboard();
    }

    private void onMainSearchQueryOrModeChanged() {
        // Cancels any queued content search first. A history note is scheduled 500 ms after the
        // last non-empty change, so only the query the user paused on is saved.
        mainHandler.removeCallbacks(contentSearchDebounced);
        String q = searchQuery != null ? searchQuery.trim() : "";
        if (!q.isEmpty()) {
            pendingContactsNoteQuery = q;
            mainHandler.removeCallbacks(noteContactsSearchHistory);
            mainHandler.postDelayed(noteContactsSearchHistory, 500L);
        }
        // Name mode or an empty query filters at once. Bumping the generation discards any server
        // result still in flight.
        if (q.isEmpty() || searchInNames) {
            contentPhoneFilter = null;
            contentSearchGen++;
            applyContactSearchFilter();
            return;
        }
        // Content mode filters now with the previous server result, or shows all while it is null,
        // then queries again 350 ms after the last keystroke.
        applyContactSearchFilter();
        mainHandler.postDelayed(contentSearchDebounced, 350L);
    }

    /**
     * Holds the query waiting for the 500 ms history note; each change overwrites it.
     */
    private String pendingContactsNoteQuery;
    private final Runnable noteContactsSearchHistory = () -> {
        String q = pendingContactsNoteQuery;
        pendingContactsNoteQuery = null;
        if (q != null && !q.isEmpty()) {
            SearchHistoryPrefs.note(this, "contacts", q);
        }
    };

    private void runContentContactsSearch() {
        // Re-checks mode and query, since either may have changed during the debounce.
        String q = searchQuery != null ? searchQuery.trim() : "";
        if (q.isEmpty() || searchInNames) return;
        String token = SessionPrefs.getToken(this);
        // Without a token there is nothing to search, so the empty set hides every contact.
        if (TextUtils.isEmpty(token)) {
            contentPhoneFilter = Collections.emptySet();
            applyContactSearchFilter();
            return;
        }
        // Captures the generation; a later search or mode switch makes this result stale and it is
        // dropped on the main thread.
        final int gen = ++contentSearchGen;
        final String query = q;
        io.execute(() -> {
            Set<String> phones = new HashSet<>();
            try {
                // A search failure yields an empty set, which shows no contacts rather than the
                // full list. Server phones must be in the form normalizePhone produces to match in
                // the filter.
                for (String p : LansarelApi.searchInbox(this, token, query, "contacts").phones) {
                    if (p != null && !p.isEmpty()) phones.add(p);
                }
            } catch (Exception ignored) {
                phones = Collections.emptySet();
            }
            final Set<String> next = phones;
            mainHandler.post(() -> {
                if (destroyed || gen != contentSearchGen || !LansarelUi.isActivitySafe(this)) return;
                contentPhoneFilter = next;
                applyContactSearchFilter();
            });
        });
    }

    private void applyContactSearchFilter() {
        // Builds the visible list from masterContacts: all of it for an empty query, a
        // case-insensitive title substring match in name mode, or normalized-phone membership in
        // content mode.
        if (destroyed || !LansarelUi.isActivitySafe(this) || adapter == null) return;
        String q = searchQuery != null ? searchQuery.trim() : "";
        List<ContactItem> filtered;
        if (q.isEmpty()) {
            filtered = new ArrayList<>(masterContacts);
        } else if (searchInNames) {
            String needle = q.toLowerCase(Locale.ROOT);
            filtered = new ArrayList<>();
            for (ContactItem it : masterContacts) {
                String t = it.title != null ? it.title : "";
                if (t.toLowerCase(Locale.ROOT).contains(needle)) {
                    filtered.add(it);
                }
            }
        } else {
            if (contentPhoneFilter == null) {
                filtered = new ArrayList<>(masterContacts);
            } else {
                filtered = new ArrayList<>();
                for (ContactItem it : masterContacts) {
                    String norm = LansarelApi.normalizePhone(it.id);
                    if (norm != null && contentPhoneFilter.contains(norm)) {
                        filtered.add(it);
                    }
                }
            }
        }
        // The navigation snapshot is updated even when the adapter is not redrawn.
        ContactsNavOrder.setSnapshot(filtered);
        Map<String, Integer> ni = LansarelGroupsPrefs.peerNestedUnreadByPhone(this);
        // Folds each id hash and visible unread count as 31*sig + value, starting from 1. Int
        // overflow wraps, which is enough for an equality check. Reordering or any unread change
        // alters the result.
        int unreadSig = 1;
        for (ContactItem it : filtered) {
            if (it == null) {
                continue;
            }
            unreadSig = 31 * unreadSig + it.id.hashCode();
            unreadSig = 31 * unreadSig
                    + LansarelGroupsPrefs.contactVisibleUnread(it.id, it.unreadCount, ni);
        }
        boolean unreadChanged = unreadSig != lastContactsUnreadSig;
        lastContactsUnreadSig = unreadSig;
        /** Порядок и непрочитанные не изменились — список не перерисовываем, только бейджи. */
        if (!unreadChanged && adapter != null && adapter.orderedVisualEquals(filtered)) {
            // When neither unread counts nor the visual order changed, the adapter is left alone,
            // but badges are still refreshed.
            applyMainGroupsUnreadBadge();
            return;
        }
        adapter.replaceItems(filtered);
        applyMainGroupsUnreadBadge();
    }

    /** Обновляет бейдж приложения и счётчики на вкладках. */
    private void applyMainGroupsUnreadBadge() {
        // Badges come from the unfiltered master list, so an active search does not change the
        // counts.
        if (destroyed || !LansarelUi.isActivitySafe(this)) return;
        AppBadge.applyFromContacts(this, masterContacts);
        MainHubNav.applyGroupsUnreadBadge(this);
        MainHubNav.applyContactsUnreadBadge(this, sumMasterContactsVisible());
        VideoChannelUnreadStore.applyBadge(this);
    }

    /** Сумма видимых непрочитанных по всем контактам (без групп). */
    private int sumMasterContactsVisible() {
        // Group targets and non-positive visible counts are skipped. Example: visible counts 3, 0
        // and 2 give 5.
        Map<String, Integer> nested = LansarelGroupsPrefs.peerNestedUnreadByPhone(this);
        int sum = 0;
        for (ContactItem c : masterContacts) {
            if (c == null || c.isGroupTarget) {
                continue;
            }
            int v = LansarelGroupsPrefs.contactVisibleUnread(c.id, c.unreadCount, nested);
            if (v > 0) {
                sum += v;
            }
        }
        return sum;
    }

    private void registerGroupUnreadReceiver() {
        // Only a successful registration sets the flag, so a failed one is not later unregistered.
        if (groupUnreadReceiverRegistered) return;
        IntentFilter f = new IntentFilter("com.lansarel.app.ACTION_GROUP_UNREAD_CHANGED");
        try {
            // From API 33 a dynamic receiver must declare export status; RECEIVER_NOT_EXPORTED
            // keeps broadcasts from other apps out.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(groupUnreadReceiver, f, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(groupUnreadReceiver, f);
            }
            groupUnreadReceiverRegistered = true;
        } catch (Exception ignored) {}
    }

    private void unregisterGroupUnreadReceiver() {
        // The flag is cleared even if the system says the receiver was not registered.
        if (!groupUnreadReceiverRegistered) return;
        try {
            unregisterReceiver(groupUnreadReceiver);
        } catch (IllegalArgumentException ignored) {}
        groupUnreadReceiverRegistered = false;
    }

    /**
     * Загружает текущую погоду по сохранённому городу и подставляет в кнопку на главной.
     * Если город не задан — рендерит только иконку-заглушку.
     */
    private void refreshMainWeatherButton() {
        // With no city only the placeholder icon shows. Otherwise the fetch runs on io, and the
        // result sets the emoji and temperature with a degree sign and may trigger the heating
        // notification. A fetch failure restores the placeholder.
        View btn = findViewById(R.id.btn_main_weather);
        TextView icon = (TextView) findViewById(R.id.btn_main_weather_icon);
        TextView temp = (TextView) findViewById(R.id.btn_main_weather_temp);
        if (btn == null || icon == null || temp == null) return;
        String city = ProfileDetailsPrefs.getCity(this).trim();
        if (TextUtils.isEmpty(city)) {
            icon.setText("🌤");
            temp.setVisibility(View.GONE);
            return;
        }
        io.execute(() -> {
            try {
                LansarelWeatherHelper.WeatherInfo wx = LansarelWeatherHelper.fetchForCity(this, city);
                runOnUiThread(() -> {
                    if (destroyed) return;
                    icon.setText(wx.emoji);
                    temp.setText(wx.tempC + "°");
                    temp.setVisibility(View.VISIBLE);
                    LansarelWeatherHelper.maybeNotifyHeating(this, wx);
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    icon.setText("🌤");
                    temp.setVisibility(View.GONE);
                });
            }
        });
    }

    /**
     * Удержание кнопки быстрого будильника — запись голосового, затем быстрый будильник.
     */
    private void bindQuickAlarmButton() {
        // While recording, the label switches to the recording text and back. A finished recording
        // becomes a quick-alarm item that QuickAlarmActivity opens with playback requested.
        View btnAlarm = findViewById(R.id.btn_quick_alarm);
        TextView lbl = (TextView) findViewById(R.id.tv_main_quick_alarm);
        if (btnAlarm == null) return;
        QuickVoiceHold.attach(this, btnAlarm, new QuickVoiceHold.Listener() {
            @Override
            public void onStart() {
                if (lbl != null) lbl.setText(R.string.btn_quick_alarm_rec);
            }

            @Override
            public void onStop() {
                if (lbl != null) lbl.setText(R.string.btn_quick_alarm);
            }

            @Override
            public void onRecorded(File audio) {
                LansarelReminderStore.Item item = QuickAlarm.create(MainActivity.this, audio);
                Intent i = new Intent(MainActivity.this, QuickAlarmActivity.class)
                        .putExtra("quickAlarmId", item.id)
                        .putExtra("quickAlarmPlay", true);
                startActivity(i);
            }
        });
    }

    /**
     * Проверяет доступность обновлений в фоне и при наличии новой версии
     * показывает приглашающий диалог. Главный экран не блокирует.
     */
    private void refreshAppUpdateButtonState() {
        // Prompts only when the server reply is ok, has a non-empty download URL, and its
        // versionCode is above the installed one. If the catalog fetch then fails, shouldPrompt
        // stays true and the dialog shows without the extra line.
        if (destroyed) return;
        try {
            io.execute(() -> {
                if (destroyed) return;
                boolean shouldPrompt = false;
                LansarelApi.AppUpdateLatestInfo latest = null;
                String updateInfoLine = "";
                try {
                    latest = LansarelApi.fetchAppUpdateLatest(this);
                    shouldPrompt = latest.ok
                            && latest.downloadUrl != null
                            && !latest.downloadUrl.isEmpty()
                            && latest.versionCode > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    /** Строка для этой версии берётся из каталога обновлений. */
                    if (shouldPrompt) {
                        String catalog = LansarelApi.fetchAppUpdateInfoText(this);
                        updateInfoLine = LansarelApi.pickUpdateInfoLineForVersion(
                                catalog, latest.versionName, latest.versionCode);
                    }
                } catch (Exception ignored) {
                    // тихо игнорируем — обновление опциональное
                }
                final LansarelApi.AppUpdateLatestInfo info = latest;
                final boolean doPrompt = shouldPrompt;
                final String updateInfo = updateInfoLine;
                runOnUiThread(() -> {
                    if (destroyed || !LansarelUi.isActivitySafe(MainActivity.this)) return;
                    if (doPrompt && info != null) {
                        maybeShowUpdatePrompt(info, updateInfo);
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * 3 × 24 × 60 × 60 × 1000 = 259 200 000 ms.
     */
    private static final long UPDATE_PROMPT_INTERVAL_MS = 3L * 24L * 60L * 60L * 1000L; // 3 суток
    /**
     * Prevents a second dialog while one is showing; the dismiss listener clears it.
     */
    private boolean updatePromptOpen;

    /**
     * Показывает приглашающее окошко о новой версии.
     * Даже если пользователь закрыл — окошко появится снова через {@link #UPDATE_PROMPT_INTERVAL_MS}.
     *
     * @param updateInfo строка о новой версии (из {@link LansarelApi#pickUpdateInfoLineForVersion}).
     *                   Может быть пустой — тогда показываем только основной текст.
     */
    private void maybeShowUpdatePrompt(LansarelApi.AppUpdateLatestInfo latest, String updateInfo) {
        // Throttled by wall clock through the "last_shown_ms" preference. The time is saved before
        // the dialog shows, so closing it still counts: shown at T, the next prompt is allowed at
        // T + 259 200 000.
        if (updatePromptOpen) return;
        if (destroyed || !LansarelUi.isActivitySafe(this)) return;

        SharedPreferences sp = getSharedPreferences("lansarel_update_prompt", MODE_PRIVATE);
        long lastShown = sp.getLong("last_shown_ms", 0L);
        long now = System.currentTimeMillis();
        if (lastShown > 0L && now - lastShown < UPDATE_PROMPT_INTERVAL_MS) return;

        updatePromptOpen = true;
        sp.edit().putLong("last_shown_ms", now).apply();

        String base = getString(
                R.string.app_update_prompt_msg,
                latest.versionName, latest.versionCode);
        String msg = !TextUtils.isEmpty(updateInfo)
                ? base + "\n\n" + updateInfo.trim()
                : base;

        // "Update" opens AppUpdateActivity with the auto-start extra; "Close" just dismisses.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(R.string.app_update_prompt_update, (d, w) -> {
                    // Открываем экран обновлений с автозапуском скачивания
                    Intent i = new Intent(this, AppUpdateActivity.class);
                    i.putExtra("lansarel_auto_start_update", true);
                    startActivity(i);
                })
                .setNegativeButton(R.string.app_update_prompt_close, null)
                .setOnDismissListener(d -> updatePromptOpen = false)
                .create();
        // AlertDialog creates its buttons only on show, so the styling has to come after this
        // call.
        dialog.show();
        // «Обновить» — приметнее; «Закрыть» — тусклее и без капса.
        int updateColor  = Color.parseColor("#FFD600");
        int closeColor   = Color.parseColor("#B0BEC5");
        Button btnUpdate = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (btnUpdate != null) {
            btnUpdate.setTextColor(updateColor);
            btnUpdate.setAllCaps(true);
        }
        Button btnClose = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (btnClose != null) {
            btnClose.setTextColor(closeColor);
            btnClose.setAllCaps(false);
            btnClose.setAlpha(0.72f);
        }
    }

    /**
     * Очищает уведомления при первом запуске новой версии (не каждый запуск).
     * Определяем "новую версию" через сохранённый versionCode в prefs — если сейчас больше, чем
     * запомнили, значит только что обновились и надо убрать старые уведомления.
     */
    private void clearNotificationsOnFirstStartOfVersion() {
        // Cancels all of the app's notifications once per installed versionCode. Example: stored
        // 41 and installed 42 clear them and store 42; the next start sees 42 ≥ 42 and returns.
        try {
            android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = pi.versionCode;
            SharedPreferences sp = getSharedPreferences(PREF_MIGR, MODE_PRIVATE);
            int lastCleared = sp.getInt(K_LAST_CLEARED_VER, 0);
            if (lastCleared >= versionCode) return;
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.cancelAll();
            sp.edit().putInt(K_LAST_CLEARED_VER, versionCode).apply();
        } catch (PackageManager.NameNotFoundException ignored) {
            // нереально, но не падаем
        }
    }

    /**
     * The receiver and WebRTC hold are released before destroyed is set. Removing the callbacks
     * stops the HUD timer and a pending content search. After shutdown, queued io tasks still run
     * but check destroyed, and new submissions throw RejectedExecutionException.
     */
    @Override
    protected void onDestroy() {
        unregisterGroupUnreadReceiver();
        if (webrtcMainHold != null) {
            webrtcMainHold.release();
            webrtcMainHold = null;
        }
        destroyed = true;
        mainHandler.removeCallbacks(delayedOfflineHudRunnable);
        mainHandler.removeCallbacks(contentSearchDebounced);
        try { io.shutdown(); } catch (Exception ignored) {}
        super.onDestroy();
    }
}

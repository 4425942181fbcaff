/*
 * Builds the hub screen of games, services and installable add-on tiles. Every click is wired in
 * onCreate, and onResume re-reads install state, access rights and admin counters. Slow work runs
 * on the single background thread io, so those jobs queue behind one another. That covers HTTP
 * access checks, add-on update checks, APK downloads, click reporting and stats fetches, and each
 * result is posted to the main-thread Handler main before any view changes. Six hand-written
 * add-on tiles share one pattern: a refresh method, a busy flag, a pulsing update button and a
 * download-then-install routine. The other add-ons are driven by AddonTile objects that are
 * refreshed in onResume and destroyed in onDestroy before io shuts down; an app-development order
 * form can temporarily replace the hub blocks.
 */
package com.lansarel.app;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class GamesHubActivity extends AppCompatActivity {

    /**
     * Single worker thread. Every background job in this class runs here in submission order, so a
     * long APK download delays later access checks, update checks and click reports until it ends.
     * onDestroy calls shutdownNow; after that, execute throws RejectedExecutionException, which
     * several callers catch.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Handler on the main looper. Background jobs post their results through it because views may
     * only be changed on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Fallback recipient for the app-development order. findAppDevOrderPeer uses it when no
     * contact matches, passing it through LansarelApi.normalizePhone first and using the raw value
     * if normalization yields null.
     */
    private static final String APP_DEV_ORDER_PHONE = "+79990005678";
    /**
     * Views of the app-development order form, looked up once in wireAppDevOrder. Any of them may
     * be null when findViewById finds no such id, so every use checks first.
     */
    private View appDevOrderBtn;
    private View appDevOrderForm;
    private EditText appDevOrderText;
    private TextView appDevOrderMsg;
    private Button appDevOrderSend;
    /**
     * Visibility the admin section had when the order form opened. It is restored on close, so a
     * non-admin does not get the admin section shown after using the form. It stays GONE until the
     * form is first opened.
     */
    private int appDevAdminPrevVis = View.GONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_games_hub);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        // The order form is wired before the tiles. Its button is later also passed to
        // wireAdminServiceStats, which adds a counter chip inside the same view.
        wireAppDevOrder();

        // Each game slot records its usage key and then starts the game activity. The keys here
        // must match the games group in sortHubByUsage and the chips in wireAdminServiceStats, or
        // usage and counters are tracked under a different name. The slots have no null check, so
        // these ids must exist in the layout.
        findViewById(R.id.game_slot_1).setOnClickListener(v ->
                openGame(GameWordsActivity.class, "game_words"));
        findViewById(R.id.game_slot_2).setOnClickListener(v ->
                openGame(GameGuessActivity.class, "game_guess"));
        findViewById(R.id.game_slot_3).setOnClickListener(v ->
                openGame(GamePuzzleActivity.class, "game_puzzle"));
        findViewById(R.id.game_slot_4).setOnClickListener(v ->
                openGame(GameStarsActivity.class, "game_stars"));
        findViewById(R.id.game_slot_5).setOnClickListener(v ->
                openGame(GameTeamActivity.class, "game_team"));
        findViewById(R.id.game_slot_6).setOnClickListener(v ->
                openGame(GameChessActivity.class, "game_chess"));

        // Radio nanny and mirror are also looked up without a null check. The tiles that follow
        // tolerate absence and are simply left unwired.
        findViewById(R.id.btn_radio_nanny).setOnClickListener(v -> {
            recordServiceClickSilent("radio_nanny");
            startActivity(new Intent(this, RadioNannyActivity.class));
        });
        View mediaHub = findViewById(R.id.btn_media_hub);
        if (mediaHub != null) mediaHub.setOnClickListener(v -> {
            recordServiceClickSilent("media_hub");
            // The gallery list is opened with the value "all" for extra_media_gallery_dir, after
            // the click has been recorded under media_hub.
            startActivity(new Intent(this, MediaGalleryListActivity.class)
                    .putExtra("extra_media_gallery_dir", "all"));
        });
        View webBrowser = findViewById(R.id.btn_web_in_browser);
        if (webBrowser != null) {
            webBrowser.setOnClickListener(v -> {
                // The click is recorded before the dialog opens, so dismissing the dialog with its
                // exit button still counts as a use of web_in_browser.
                recordServiceClickSilent("web_in_browser");
                showWebInBrowserDialog();
            });
        }
        View remindTools = findViewById(R.id.btn_remind_tools_hub);
        if (remindTools != null) {
            remindTools.setOnClickListener(v -> {
                recordServiceClickSilent("remind_tools");
                startActivity(new Intent(this, RemindToolsHubActivity.class));
            });
        }
        // A tap on the themes tile body goes through onThemesTileActivate, which runs or installs
        // the add-on. Children are clipped to the view's outline, and the tile is made clickable
        // and focusable explicitly.
        View theme = findViewById(R.id.btn_themes);
        if (theme != null) {
            theme.setClipToOutline(true);
            theme.setClickable(true);
            theme.setFocusable(true);
            theme.setOnClickListener(v -> onThemesTileActivate());
        }
        // Themes sub-views are looked up even when the tile itself is absent. refreshThemesTile
        // checks themesBtnInstall for null and skips the whole tile in that case.
        themesStatus = findViewById(R.id.themes_tile_status);
        themesVersion = findViewById(R.id.themes_tile_version);
        themesBtnInstall = findViewById(R.id.themes_btn_install);
        themesBtnUpdate = findViewById(R.id.themes_btn_update);
        themesBtnRun = findViewById(R.id.themes_btn_run);
        themesBtnDelete = findViewById(R.id.themes_btn_delete);
        themesProgress = findViewById(R.id.themes_tile_progress);
        if (themesBtnInstall != null) themesBtnInstall.setOnClickListener(v -> installThemesAddon());
        // Update reuses the install routine. It downloads the latest APK and hands it to
        // LansarelAddon.installApk, so there is no separate update path.
        if (themesBtnUpdate != null) themesBtnUpdate.setOnClickListener(v -> installThemesAddon());
        if (themesBtnRun != null) themesBtnRun.setOnClickListener(v -> runThemesAddon());
        if (themesBtnDelete != null) {
            // Delete first resets the stored theme id to "main" and then asks LansarelAddon to
            // uninstall the themes package. The tile itself is not refreshed here;
            // refreshThemesTile runs again on the next onResume.
            themesBtnDelete.setOnClickListener(v -> {
                ThemePrefs.setThemeId(this, "main");
                LansarelAddon.uninstall(this, "com.lansarel.themes");
            });
        }
        View books = findViewById(R.id.btn_books);
        if (books != null) {
            // AddonTile receives, in order: its usage key, package name and launch action; three
            // status strings (not installed, installed, downloading); the tile view; and the ids
            // of its status, version, install, update, run, delete and progress views. It shares
            // io and main, so its network work queues on the same worker as everything else here.
            booksTile = new AddonTile(this, io, main, "books",
                    "com.lansarel.books", "com.lansarel.addon.RUN",
                    R.string.books_addon_not_installed,
                    R.string.books_addon_installed,
                    R.string.books_addon_downloading,
                    books,
                    R.id.books_tile_status,
                    R.id.books_tile_version,
                    R.id.books_btn_install,
                    R.id.books_btn_update,
                    R.id.books_btn_run,
                    R.id.books_btn_delete,
                    R.id.books_tile_progress);
        }
        View storage = findViewById(R.id.btn_storage);
        if (storage != null) {
            storageTile = new AddonTile(this, io, main, "storage",
                    "com.lansarel.storage", "com.lansarel.addon.RUN",
                    R.string.storage_addon_not_installed,
                    R.string.storage_addon_installed,
                    R.string.storage_addon_downloading,
                    storage,
                    R.id.storage_tile_status,
                    R.id.storage_tile_version,
                    R.id.storage_btn_install,
                    R.id.storage_btn_update,
                    R.id.storage_btn_run,
                    R.id.storage_btn_delete,
                    R.id.storage_tile_progress);
        }

        findViewById(R.id.btn_mirror).setOnClickListener(v -> {
            recordServiceClickSilent("mirror");
            startActivity(new Intent(this, MirrorActivity.class));
        });
        View mediaGarross = findViewById(R.id.btn_mediagarross);
        if (mediaGarross != null) {
            mediaGarross.setOnClickListener(v -> {
                // Access is checked again at click time from MediaGarrossAccess's cached flag. The
                // tile's visibility is only updated by refreshMediaGarrossTile, so it can lag
                // behind the cache.
                if (!MediaGarrossAccess.isVisibleCached(this)) {
                    Toast.makeText(this, R.string.mediagarross_forbidden,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                recordServiceClickSilent("mediagarross");
                startActivity(new Intent(this, MediaGarrossActivity.class));
            });
        }
        View cameraKrep = findViewById(R.id.btn_camerakrep);
        if (cameraKrep != null) {
            cameraKrep.setOnClickListener(v -> {
                // cameraKrepAllowed is evaluated on each click, and openCameraKrepSite checks it
                // once more before building the URL. The click is recorded only when the check
                // passes.
                if (!cameraKrepAllowed()) {
                    Toast.makeText(this, R.string.camerakrep_forbidden,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                recordServiceClickSilent("camerakrep");
                openCameraKrepSite();
            });
        }
        View abipit = findViewById(R.id.btn_abipit);
        if (abipit != null) {
            abipitTile = new AddonTile(this, io, main, "abipit",
                    "com.lansarel.abipit", "com.lansarel.addon.RUN",
                    R.string.abipit_addon_not_installed,
                    R.string.abipit_addon_installed,
                    R.string.abipit_addon_downloading,
                    abipit,
                    R.id.abipit_tile_status,
                    R.id.abipit_tile_version,
                    R.id.abipit_btn_install,
                    R.id.abipit_btn_update,
                    R.id.abipit_btn_run,
                    R.id.abipit_btn_delete,
                    R.id.abipit_tile_progress);
        }
        View words = findViewById(R.id.btn_words);
        if (words != null) {
            wordsTile = new AddonTile(this, io, main, "words",
                    "com.lansarel.words", "com.lansarel.addon.RUN",
                    R.string.words_addon_not_installed,
                    R.string.words_addon_installed,
                    R.string.words_addon_downloading,
                    words,
                    R.id.words_tile_status,
                    R.id.words_tile_version,
                    R.id.words_btn_install,
                    R.id.words_btn_update,
                    R.id.words_btn_run,
                    R.id.words_btn_delete,
                    R.id.words_tile_progress);
        }
        View roadSigns = findViewById(R.id.btn_road_signs);
        if (roadSigns != null) {
            roadSigns.setClipToOutline(true);
            roadSigns.setClickable(true);
            roadSigns.setFocusable(true);
            roadSigns.setOnClickListener(v -> onRoadSignsTileActivate());
        }
        // Road-sign views. When the install button is absent, refreshRoadSignsTile skips the whole
        // tile, and each listener below is only set for a view that exists.
        roadStatus = findViewById(R.id.road_signs_tile_status);
        roadVersion = findViewById(R.id.road_signs_tile_version);
        btnInstall = findViewById(R.id.road_signs_btn_install);
        btnUpdate = findViewById(R.id.road_signs_btn_update);
        btnRun = findViewById(R.id.road_signs_btn_run);
        btnDelete = findViewById(R.id.road_signs_btn_delete);
        roadProgress = findViewById(R.id.road_signs_tile_progress);
        if (btnInstall != null) btnInstall.setOnClickListener(v -> installRoadSignsAddon());
        if (btnUpdate != null) btnUpdate.setOnClickListener(v -> installRoadSignsAddon());
        if (btnRun != null) btnRun.setOnClickListener(v -> runRoadSignsAddon());
        // Delete only requests the uninstall. The buttons change on the next refreshRoadSignsTile,
        // which onResume triggers.
        if (btnDelete != null) btnDelete.setOnClickListener(v ->
                LansarelAddon.uninstall(this, "com.lansarel.auto"));

        View walkie = findViewById(R.id.btn_walkie);
        if (walkie != null) {
            walkie.setClipToOutline(true);
            walkie.setClickable(true);
            walkie.setFocusable(true);
            walkie.setOnClickListener(v -> onWalkieTileActivate());
        }
        // Walkie views follow the same null rules as the road-sign views. A missing
        // walkieBtnInstall makes refreshWalkieTile return at once.
        walkieStatus = findViewById(R.id.walkie_tile_status);
        walkieVersion = findViewById(R.id.walkie_tile_version);
        walkieBtnInstall = findViewById(R.id.walkie_btn_install);
        walkieBtnUpdate = findViewById(R.id.walkie_btn_update);
        walkieBtnRun = findViewById(R.id.walkie_btn_run);
        walkieBtnDelete = findViewById(R.id.walkie_btn_delete);
        walkieProgress = findViewById(R.id.walkie_tile_progress);
        if (walkieBtnInstall != null) walkieBtnInstall.setOnClickListener(v -> installWalkieAddon());
        if (walkieBtnUpdate != null) walkieBtnUpdate.setOnClickListener(v -> installWalkieAddon());
        if (walkieBtnRun != null) walkieBtnRun.setOnClickListener(v -> runWalkieAddon());
        if (walkieBtnDelete != null) {
            walkieBtnDelete.setOnClickListener(v ->
                    LansarelAddon.uninstall(this, "com.lansarel.walkie"));
        }

        View face = findViewById(R.id.btn_face_recog);
        if (face != null) {
            face.setClipToOutline(true);
            face.setClickable(true);
            face.setFocusable(true);
            face.setOnClickListener(v -> onFaceTileActivate());
        }
        // Face-recognition views. refreshFaceTile keys off faceBtnInstall the same way.
        faceStatus = findViewById(R.id.face_tile_status);
        faceVersion = findViewById(R.id.face_tile_version);
        faceBtnInstall = findViewById(R.id.face_btn_install);
        faceBtnUpdate = findViewById(R.id.face_btn_update);
        faceBtnRun = findViewById(R.id.face_btn_run);
        faceBtnDelete = findViewById(R.id.face_btn_delete);
        faceProgress = findViewById(R.id.face_tile_progress);
        if (faceBtnInstall != null) faceBtnInstall.setOnClickListener(v -> installFaceAddon());
        if (faceBtnUpdate != null) faceBtnUpdate.setOnClickListener(v -> installFaceAddon());
        if (faceBtnRun != null) faceBtnRun.setOnClickListener(v -> runFaceAddon());
        if (faceBtnDelete != null) {
            faceBtnDelete.setOnClickListener(v ->
                    LansarelAddon.uninstall(this, "com.lansarel.face"));
        }

        View creator = findViewById(R.id.btn_creator);
        if (creator != null) {
            creator.setClipToOutline(true);
            creator.setClickable(true);
            creator.setFocusable(true);
            creator.setOnClickListener(v -> onCreatorTileActivate());
        }
        // Creator views. This tile sits in the admin section, which sortHubByUsage also reorders.
        creatorStatus = findViewById(R.id.creator_tile_status);
        creatorVersion = findViewById(R.id.creator_tile_version);
        creatorBtnInstall = findViewById(R.id.creator_btn_install);
        creatorBtnUpdate = findViewById(R.id.creator_btn_update);
        creatorBtnRun = findViewById(R.id.creator_btn_run);
        creatorBtnDelete = findViewById(R.id.creator_btn_delete);
        creatorProgress = findViewById(R.id.creator_tile_progress);
        if (creatorBtnInstall != null) creatorBtnInstall.setOnClickListener(v -> installCreatorAddon());
        if (creatorBtnUpdate != null) creatorBtnUpdate.setOnClickListener(v -> installCreatorAddon());
        if (creatorBtnRun != null) creatorBtnRun.setOnClickListener(v -> runCreatorAddon());
        if (creatorBtnDelete != null) {
            creatorBtnDelete.setOnClickListener(v ->
                    LansarelAddon.uninstall(this, "com.lansarel.creator"));
        }

        // The photo-work tile body gets only a click listener, without the clip, clickable and
        // focusable setup applied to the other hand-written tiles.
        View photoWork = findViewById(R.id.btn_photo_work);
        photoWorkStatus = findViewById(R.id.photo_work_tile_status);
        photoWorkVersion = findViewById(R.id.photo_work_tile_version);
        photoWorkProgress = findViewById(R.id.photo_work_tile_progress);
        photoWorkBtnInstall = findViewById(R.id.photo_work_btn_install);
        photoWorkBtnUpdate = findViewById(R.id.photo_work_btn_update);
        photoWorkBtnRun = findViewById(R.id.photo_work_btn_run);
        photoWorkBtnDelete = findViewById(R.id.photo_work_btn_delete);
        if (photoWork != null) photoWork.setOnClickListener(v -> onPhotoWorkTileActivate());
        if (photoWorkBtnInstall != null) {
            photoWorkBtnInstall.setOnClickListener(v -> installPhotoWorkAddon());
        }
        if (photoWorkBtnUpdate != null) {
            photoWorkBtnUpdate.setOnClickListener(v -> installPhotoWorkAddon());
        }
        if (photoWorkBtnRun != null) photoWorkBtnRun.setOnClickListener(v -> runPhotoWorkAddon());
        if (photoWorkBtnDelete != null) {
            photoWorkBtnDelete.setOnClickListener(v ->
                    LansarelAddon.uninstall(this, "com.lansarel.photo"));
        }

        // Admin-section visibility comes from SessionPrefs.isAdmin at creation time only. onResume
        // does not re-evaluate it, although closeAppDevOrderForm restores it.
        View adminSection = findViewById(R.id.games_admin_section);
        boolean isAdmin = SessionPrefs.isAdmin(this);
        if (adminSection != null) {
            adminSection.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        }
        // Only admins get listeners on these buttons; for others the section is hidden and the
        // buttons stay unwired. Connection test and extra apps are looked up without a null check,
        // so for admins those ids must exist.
        if (isAdmin) {
            findViewById(R.id.btn_games_connection_test).setOnClickListener(v ->
                    startActivity(new Intent(this, ConnectionTestActivity.class)));
            findViewById(R.id.btn_games_extra_apps).setOnClickListener(v ->
                    startActivity(new Intent(this, AdminWebActivity.class)));
            View gamesServerParams = findViewById(R.id.btn_games_server_params);
            if (gamesServerParams != null) {
                gamesServerParams.setOnClickListener(v ->
                        startActivity(new Intent(this, ServerParamsActivity.class)));
            }
        }
        // Adds admin counter chips to the tiles and starts a totals fetch. onResume fetches totals
        // again, so a fresh start queues two requests on io.
        wireAdminServiceStats();
        // Runs once per creation. Usage counted later in this session does not affect the hub
        // order until the activity is created again.
        sortHubByUsage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Theme visuals are reapplied on every resume, so a theme id changed while the hub was in
        // the background takes effect on return.
        ThemeIcons.applyRootBackground(this);
        ThemeIcons.applyTaggedIcons(this);
        // Both access helpers are asked to refresh. Any exception they throw is swallowed so the
        // tile refreshes below always run; those tiles read the cached flags as they stand at this
        // moment.
        try {
            OzonAccessHelper.refreshAsync(this);
            MediaGarrossAccess.refreshAsync(this);
        } catch (Exception ignored) { }
        // Each add-on tile re-reads its installed state here, which also reflects installs and
        // uninstalls completed while the hub was paused. Each installed hand-written tile also
        // queues an update check on io.
        refreshRoadSignsTile();
        refreshWalkieTile();
        refreshFaceTile();
        refreshCreatorTile();
        refreshPhotoWorkTile();
        refreshThemesTile();
        if (booksTile != null) booksTile.refresh();
        if (storageTile != null) storageTile.refresh();
        if (abipitTile != null) abipitTile.refresh();
        if (wordsTile != null) wordsTile.refresh();
        // Gated tiles decide visibility from session data first. The info and email tiles then ask
        // the server and may change visibility when the answer is posted back.
        refreshInfoTile();
        refreshCameraKrepTile();
        refreshParsTile();
        refreshOzonTile();
        refreshMirAntFidTile();
        refreshMediaGarrossTile();
        refreshEmailTile();
        // Admin counters refresh last, so their request waits on io behind the access and update
        // checks submitted above.
        refreshServiceStatsTotals();
    }

    /**
     * Admins always pass; without a stored phone the check fails. Otherwise all non-digits are
     * dropped, so spaces, brackets, dashes and a leading plus do not matter. Fewer than ten
     * remaining digits fails. The last ten digits are compared with a fixed number, so a national
     * or an international prefix both match.
     */
    private boolean cameraKrepAllowed() {
        if (SessionPrefs.isAdmin(this)) return true;
        String phone = SessionPrefs.getPhone(this);
        if (phone == null) return false;
        String digits = phone.replaceAll("\\D", "");
        if (digits.length() < 10) return false;
        String last10 = digits.substring(digits.length() - 10);
        return "9990001234".equals(last10)
                || digits.equals("79990001234")
                || digits.equals("89990001234");
    }

    /**
     * The camera tile has no server check. It is shown or hidden purely by cameraKrepAllowed on
     * each resume.
     */
    private void refreshCameraKrepTile() {
        View tile = findViewById(R.id.btn_camerakrep);
        if (tile == null) return;
        tile.setVisibility(cameraKrepAllowed() ? View.VISIBLE : View.GONE);
    }

    /**
     * Local info-tile rule. Admins pass, a missing phone fails, and otherwise the phone's digits
     * go to LansarelAddon.isInfografikaPhone.
     */
    private boolean infoAllowed() {
        if (SessionPrefs.isAdmin(this)) return true;
        String phone = SessionPrefs.getPhone(this);
        if (phone == null) return false;
        return LansarelAddon.isInfografikaPhone(phone.replaceAll("\\D", ""));
    }

    /**
     * Local email-tile rule, built like infoAllowed but deciding with LansarelAddon.isEmailPhone.
     */
    private boolean emailAllowedLocal() {
        if (SessionPrefs.isAdmin(this)) return true;
        String phone = SessionPrefs.getPhone(this);
        if (phone == null) return false;
        return LansarelAddon.isEmailPhone(phone.replaceAll("\\D", ""));
    }

    /**
     * Shows the info tile and creates its AddonTile on first use. Later calls reuse the same
     * object and only refresh it, so exactly one AddonTile is bound to this tile view however
     * often the local rule and the server answer call in.
     */
    private void showInfoTileReady(View tile) {
        tile.setVisibility(View.VISIBLE);
        if (infoTile == null) {
            infoTile = new AddonTile(this, io, main, "infografika",
                    "com.lansarel.infografika", "com.lansarel.addon.RUN",
                    R.string.info_addon_not_installed,
                    R.string.info_addon_installed,
                    R.string.info_addon_downloading,
                    tile,
                    R.id.info_tile_status,
                    R.id.info_tile_version,
                    R.id.info_btn_install,
                    R.id.info_btn_update,
                    R.id.info_btn_run,
                    R.id.info_btn_delete,
                    R.id.info_tile_progress);
        }
        infoTile.refresh();
    }

    /**
     * Two-stage decision. The local rule sets visibility at once. Then, for non-admins with a
     * token and a known server base, a background GET to the access endpoint replaces that
     * decision with the server's answer.
     */
    private void refreshInfoTile() {
        View tile = findViewById(R.id.btn_infografika);
        if (tile == null) return;
        // Admins skip the server query entirely, so a server denial never hides this tile from an
        // admin.
        if (SessionPrefs.isAdmin(this)) {
            showInfoTileReady(tile);
            return;
        }
        if (infoAllowed()) {
            showInfoTileReady(tile);
        } else {
            tile.setVisibility(View.GONE);
        }
        String token = SessionPrefs.getToken(this);
        String base = LansarelApi.workingBase(this);
        // Without a token or a server base the local decision is final.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(base)) return;
        // Ask the server for access; on a network error the local decision stays.
        io.execute(() -> {
            boolean allowed;
            try {
                // One trailing slash is stripped from the base before the path is appended, so a
                // base ending in a slash does not produce a double slash. The token is URL-encoded
                // as a query value.
                String path = base.replaceAll("/$", "") + "/api/v1/infografika/access?token="
                        + Uri.encode(token);
                HttpURLConnection con =
                        (HttpURLConnection) new URL(path).openConnection();
                con.setConnectTimeout(12000);
                con.setReadTimeout(15000);
                con.setRequestMethod("GET");
                // Only the status code decides: any 2xx shows the tile, and every other code, 4xx
                // and 5xx included, hides it. The body is never read; the stream is opened only to
                // be closed.
                int code = con.getResponseCode();
                InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
                if (in != null) {
                    try { in.close(); } catch (Exception ignored) { }
                }
                allowed = code >= 200 && code < 300;
            } catch (Exception ignored) {
                return;
            }
            boolean finalAllowed = allowed;
            // Applied on the main thread to the tile view captured when this refresh started. A
            // denial hides the tile but keeps any AddonTile already created.
            main.post(() -> {
                if (finalAllowed) {
                    showInfoTileReady(tile);
                } else {
                    tile.setVisibility(View.GONE);
                }
            });
        });
    }

    /**
     * Admin-only tile with no server check. Its AddonTile is created on the first admin visit and
     * reused afterwards.
     */
    private void refreshParsTile() {
        View tile = findViewById(R.id.btn_pars);
        if (tile == null) return;
        if (!SessionPrefs.isAdmin(this)) {
            tile.setVisibility(View.GONE);
            return;
        }
        tile.setVisibility(View.VISIBLE);
        if (parsTile == null) {
            parsTile = new AddonTile(this, io, main, "pars",
                    "com.lansarel.pars", "com.lansarel.addon.RUN",
                    R.string.pars_addon_not_installed,
                    R.string.pars_addon_installed,
                    R.string.pars_addon_downloading,
                    tile,
                    R.id.pars_tile_status,
                    R.id.pars_tile_version,
                    R.id.pars_btn_install,
                    R.id.pars_btn_update,
                    R.id.pars_btn_run,
                    R.id.pars_btn_delete,
                    R.id.pars_tile_progress);
        }
        parsTile.refresh();
    }

    /**
     * Visibility rests only on OzonAccessHelper's cached flag, read at the moment of the call.
     */
    private boolean ozonAllowedLocal() {
        return OzonAccessHelper.isVisibleCached(this);
    }

    /**
     * Package-visible entry point that just reruns refreshOzonTile, so other classes in the
     * package can re-apply visibility after the cached flag changes.
     */
    void applyOzonAccessVisibility() {
        refreshOzonTile();
    }

    /**
     * When the tile is hidden, an existing AddonTile is kept rather than destroyed, so showing the
     * tile again reuses it.
     */
    private void refreshOzonTile() {
        View tile = findViewById(R.id.btn_ozon);
        if (tile == null) return;
        if (!ozonAllowedLocal()) {
            tile.setVisibility(View.GONE);
            return;
        }
        tile.setVisibility(View.VISIBLE);
        if (ozonTile == null) {
            ozonTile = new AddonTile(this, io, main, "ozon",
                    "com.lansarel.ozon", "com.lansarel.addon.RUN",
                    R.string.ozon_addon_not_installed,
                    R.string.ozon_addon_installed,
                    R.string.ozon_addon_downloading,
                    tile,
                    R.id.ozon_tile_status,
                    R.id.ozon_tile_version,
                    R.id.ozon_btn_install,
                    R.id.ozon_btn_update,
                    R.id.ozon_btn_run,
                    R.id.ozon_btn_delete,
                    R.id.ozon_tile_progress);
        }
        ozonTile.refresh();
    }

    /**
     * Package-visible wrapper around refreshMediaGarrossTile, in the same way
     * applyOzonAccessVisibility wraps refreshOzonTile.
     */
    void applyMediaGarrossVisibility() {
        refreshMediaGarrossTile();
    }

    /**
     * This tile has no AddonTile; only its visibility changes. The listener set in onCreate checks
     * the same cached flag again on each tap.
     */
    private void refreshMediaGarrossTile() {
        View tile = findViewById(R.id.btn_mediagarross);
        if (tile == null) return;
        boolean allowed = MediaGarrossAccess.isVisibleCached(this);
        tile.setVisibility(allowed ? View.VISIBLE : View.GONE);
    }

    /**
     * Local rule for the mirantfid tile. Admins pass, a missing phone fails, and otherwise the
     * phone's digits go to LansarelAddon.isMirAntFidPhone.
     */
    private boolean mirAntFidAllowed() {
        if (SessionPrefs.isAdmin(this)) return true;
        String phone = SessionPrefs.getPhone(this);
        if (phone == null) return false;
        return LansarelAddon.isMirAntFidPhone(phone.replaceAll("\\D", ""));
    }

    /**
     * No server check. The AddonTile is created on first access and reused on later resumes.
     */
    private void refreshMirAntFidTile() {
        View tile = findViewById(R.id.btn_mirantfid);
        if (tile == null) return;
        if (!mirAntFidAllowed()) {
            tile.setVisibility(View.GONE);
            return;
        }
        tile.setVisibility(View.VISIBLE);
        if (mirAntFidTile == null) {
            mirAntFidTile = new AddonTile(this, io, main, "mirantfid",
                    "com.lansarel.mirantfid", "com.lansarel.addon.RUN",
                    R.string.mirantfid_addon_not_installed,
                    R.string.mirantfid_addon_installed,
                    R.string.mirantfid_addon_downloading,
                    tile,
                    R.id.mirantfid_tile_status,
                    R.id.mirantfid_tile_version,
                    R.id.mirantfid_btn_install,
                    R.id.mirantfid_btn_update,
                    R.id.mirantfid_btn_run,
                    R.id.mirantfid_btn_delete,
                    R.id.mirantfid_tile_progress);
        }
        mirAntFidTile.refresh();
    }

    /**
     * Same lazy single-creation scheme as showInfoTileReady, applied to the email tile.
     */
    private void showEmailTileReady(View tile) {
        tile.setVisibility(View.VISIBLE);
        if (emailTile == null) {
            emailTile = new AddonTile(this, io, main, "email",
                    "com.lansarel.email", "com.lansarel.addon.RUN",
                    R.string.email_addon_not_installed,
                    R.string.email_addon_installed,
                    R.string.email_addon_downloading,
                    tile,
                    R.id.email_tile_status,
                    R.id.email_tile_version,
                    R.id.email_btn_install,
                    R.id.email_btn_update,
                    R.id.email_btn_run,
                    R.id.email_btn_delete,
                    R.id.email_tile_progress);
        }
        emailTile.refresh();
    }

    /**
     * Admins and locally allowed users see the tile at once. Unlike the info tile, the server
     * check below also runs for admins, so a completed reply that is not an explicit allow hides
     * the tile for them too.
     */
    private void refreshEmailTile() {
        View tile = findViewById(R.id.btn_email);
        if (tile == null) return;
        if (SessionPrefs.isAdmin(this) || emailAllowedLocal()) {
            showEmailTileReady(tile);
        } else {
            tile.setVisibility(View.GONE);
        }
        String token = SessionPrefs.getToken(this);
        String base = LansarelApi.workingBase(this);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(base)) return;
        // Ask the server for access; on a network error the local decision stays.
        io.execute(() -> {
            // Starts as false, so any reply that fails the checks below, including a 2xx without
            // the allowed flag, hides the tile.
            boolean allowed = false;
            try {
                String path = base.replaceAll("/$", "") + "/api/v1/email/access?token="
                        + Uri.encode(token);
                HttpURLConnection con =
                        (HttpURLConnection) new URL(path).openConnection();
                con.setConnectTimeout(12000);
                con.setReadTimeout(15000);
                con.setRequestMethod("GET");
                int code = con.getResponseCode();
                // For 4xx and 5xx the error stream is read instead. It may be null, which leaves
                // the body empty.
                InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
                String body = "";
                if (in != null) {
                    try {
                        // The whole body is collected in 2048-byte chunks and decoded as UTF-8.
                        // The finally block closes the stream even if reading fails.
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        byte[] tmp = new byte[2048];
                        int n;
                        while ((n = in.read(tmp)) >= 0) buf.write(tmp, 0, n);
                        body = buf.toString("UTF-8");
                    } finally {
                        try { in.close(); } catch (Exception ignored) { }
                    }
                }
                // The JSON is not parsed. The status must be 2xx and the body must literally
                // contain "allowed":true, with or without one space after the colon. For example,
                // {"allowed": true} passes and {"allowed":false} fails. {"allowed" : true} also
                // fails because of the space before the colon.
                if (code >= 200 && code < 300 && body.contains("\"allowed\"")
                        && (body.contains("\"allowed\":true") || body.contains("\"allowed\": true"))) {
                    allowed = true;
                }
            } catch (Exception ignored) {
                // Only a thrown exception keeps the local decision; a completed request always
                // overrides it.
                return;
            }
            boolean finalAllowed = allowed;
            main.post(() -> {
                if (finalAllowed) {
                    showEmailTileReady(tile);
                } else {
                    tile.setVisibility(View.GONE);
                }
            });
        });
    }

    @Override
    protected void onDestroy() {
        // Blink animators repeat forever, so each one is cancelled explicitly. Each AddonTile is
        // destroyed before io shuts down.
        stopAddonUpdateBlink();
        stopWalkieUpdateBlink();
        stopFaceUpdateBlink();
        stopCreatorUpdateBlink();
        stopPhotoWorkUpdateBlink();
        stopThemesUpdateBlink();
        if (booksTile != null) booksTile.destroy();
        if (storageTile != null) storageTile.destroy();
        if (infoTile != null) infoTile.destroy();
        if (abipitTile != null) abipitTile.destroy();
        if (wordsTile != null) wordsTile.destroy();
        if (parsTile != null) parsTile.destroy();
        if (ozonTile != null) ozonTile.destroy();
        if (mirAntFidTile != null) mirAntFidTile.destroy();
        if (emailTile != null) emailTile.destroy();
        // shutdownNow tries to interrupt the running job and drops queued ones. Runnables already
        // posted to main may still run after this point; the update-check callbacks test
        // LansarelUi.isActivitySafe before touching views.
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * Themes tile views, each possibly null. themesBusy stays true from the start of an install
     * until its result is posted back. themesUpdateBlink holds the running pulse of the update
     * button so it can be cancelled.
     */
    private TextView themesStatus;
    private TextView themesVersion;
    private TextView themesBtnInstall;
    private TextView themesBtnUpdate;
    private TextView themesBtnRun;
    private TextView themesBtnDelete;
    private ProgressBar themesProgress;
    private boolean themesBusy;
    private ObjectAnimator themesUpdateBlink;

    /**
     * AddonTile instances, any of which can be null. Books, storage, abipit and words are created
     * in onCreate when their tile exists; the rest are created by their refresh methods once
     * access is granted.
     */
    private AddonTile booksTile;
    private AddonTile storageTile;
    private AddonTile infoTile;
    private AddonTile abipitTile;
    private AddonTile wordsTile;
    private AddonTile parsTile;
    private AddonTile ozonTile;
    private AddonTile mirAntFidTile;
    private AddonTile emailTile;

    /**
     * Road-sign tile views. Its busy flag and animator are the ones named addonBusy and
     * addonUpdateBlink.
     */
    private TextView roadStatus;
    private TextView roadVersion;
    private TextView btnInstall;
    private TextView btnUpdate;
    private TextView btnRun;
    private TextView btnDelete;
    private ProgressBar roadProgress;
    /**
     * Blocks a second install while a download runs, and makes update-check results that arrive
     * during it be dropped.
     */
    private boolean addonBusy;
    private ObjectAnimator addonUpdateBlink;

    /**
     * Walkie tile views, with their own busy flag and update-button animator.
     */
    private TextView walkieStatus;
    private TextView walkieVersion;
    private TextView walkieBtnInstall;
    private TextView walkieBtnUpdate;
    private TextView walkieBtnRun;
    private TextView walkieBtnDelete;
    private ProgressBar walkieProgress;
    private boolean walkieBusy;
    private ObjectAnimator walkieUpdateBlink;

    /**
     * Face-recognition tile views, with their own busy flag and update-button animator.
     */
    private TextView faceStatus;
    private TextView faceVersion;
    private TextView faceBtnInstall;
    private TextView faceBtnUpdate;
    private TextView faceBtnRun;
    private TextView faceBtnDelete;
    private ProgressBar faceProgress;
    private boolean faceBusy;
    private ObjectAnimator faceUpdateBlink;

    /**
     * Creator tile views, with their own busy flag and update-button animator.
     */
    private TextView creatorStatus;
    private TextView creatorVersion;
    private TextView creatorBtnInstall;
    private TextView creatorBtnUpdate;
    private TextView creatorBtnRun;
    private TextView creatorBtnDelete;
    private ProgressBar creatorProgress;
    private boolean creatorBusy;
    private ObjectAnimator creatorUpdateBlink;

    /**
     * Photo-work tile views, with their own busy flag and update-button animator.
     */
    private TextView photoWorkStatus;
    private TextView photoWorkVersion;
    private TextView photoWorkBtnInstall;
    private TextView photoWorkBtnUpdate;
    private TextView photoWorkBtnRun;
    private TextView photoWorkBtnDelete;
    private ProgressBar photoWorkProgress;
    private boolean photoWorkBusy;
    private ObjectAnimator photoWorkUpdateBlink;

    /**
     * Recomputes the road-sign tile from its installed state: install button when absent, run and
     * delete when present, none of them while busy. The update button is always hidden first and
     * reappears only if the asynchronous check finds a newer version.
     */
    private void refreshRoadSignsTile() {
        if (btnInstall == null) return;
        boolean installed = LansarelAddon.isInstalled(this, "com.lansarel.auto");
        btnInstall.setVisibility(!installed && !addonBusy ? View.VISIBLE : View.GONE);
        btnRun.setVisibility(installed && !addonBusy ? View.VISIBLE : View.GONE);
        btnDelete.setVisibility(installed && !addonBusy ? View.VISIBLE : View.GONE);
        hideAddonUpdateButton();
        // While an install runs, the status line and progress bar belong to the download
        // callbacks, so nothing below may overwrite them.
        if (addonBusy) return;
        if (roadVersion != null) {
            if (installed) {
                String ver = LansarelAddon.installedVersionName(this, "com.lansarel.auto");
                roadVersion.setText(ver);
                // The version label hides itself when the installed version name is empty.
                roadVersion.setVisibility(ver.isEmpty() ? View.GONE : View.VISIBLE);
            } else {
                roadVersion.setVisibility(View.GONE);
            }
        }
        if (roadStatus != null) {
            roadStatus.setText(installed
                            ? R.string.road_signs_addon_installed
                            : R.string.road_signs_addon_not_installed);
        }
        if (roadProgress != null) roadProgress.setVisibility(View.GONE);
        // Each refresh of an installed add-on queues a network update check, so every onResume
        // asks the server again.
        if (installed) checkRoadSignsAddonUpdate();
    }

    private void checkRoadSignsAddonUpdate() {
        // execute is wrapped because io refuses jobs once onDestroy has shut it down; a refused
        // check is skipped.
        try {
            io.execute(() -> {
                boolean updateAvailable = false;
                String label = "";
                try {
                    LansarelApi.AddonLatestInfo info =
                            LansarelApi.fetchAddonLatest(this, "road_signs");
                    int installedCode = LansarelAddon.installedVersionCode(this, "com.lansarel.auto");
                    String installedName = LansarelAddon.installedVersionName(this, "com.lansarel.auto");
                    // A null response yields remote code 0 and an empty name.
                    // LansarelAddon.isRemoteNewer weighs both the remote code and name against the
                    // installed code and name.
                    int remoteCode = info != null ? LansarelAddon.remoteVersionCode(info) : 0;
                    String remoteName = info != null && info.versionName != null
                            ? info.versionName : "";
                    // An update is offered only when the response is ok, has a non-empty download
                    // URL and is newer.
                    updateAvailable = info != null && info.ok && info.downloadUrl != null
                            && !info.downloadUrl.isEmpty()
                            && LansarelAddon.isRemoteNewer(remoteCode, remoteName,
                            installedCode, installedName);
                    if (updateAvailable) {
                        // When the server gave a code but no name, the label version is
                        // synthesized. Remote code 7 with an empty name becomes "1.0.7"; with both
                        // empty it stays empty.
                        String ver = remoteName.isEmpty() && remoteCode > 0
                                ? "1.0." + remoteCode : remoteName;
                        String whatsNew = "";
                        try {
                            // Release notes come from the app's update info text, filtered for
                            // this version. A failure only drops the notes and keeps the short
                            // label.
                            String appInfo = LansarelApi.fetchAppUpdateInfoText(this);
                            whatsNew = LansarelApi.pickAddonWhatsNew(appInfo, ver);
                        } catch (Exception ignored) { }
                        if (whatsNew.isEmpty()) {
                            label = getString(R.string.road_signs_addon_update_ver_fmt, ver);
                        } else {
                            label = getString(R.string.road_signs_addon_update_fmt, ver, whatsNew);
                        }
                    }
                } catch (Exception ignored) { }
                // Any exception above leaves show false, which hides the update button.
                final boolean show = updateAvailable;
                final String text = label;
                main.post(() -> {
                    // The result is dropped when the activity is not usable or an install started
                    // meanwhile. That install has already hidden the update button and owns the
                    // tile.
                    if (!LansarelUi.isActivitySafe(this) || addonBusy) return;
                    applyAddonUpdateButton(show, text);
                });
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Shows or hides the update button. Any running pulse is stopped first so two animators never
     * drive the same alpha. A null or empty label falls back to the generic update string.
     */
    private void applyAddonUpdateButton(boolean show, String label) {
        if (btnUpdate == null) return;
        stopAddonUpdateBlink();
        if (!show) {
            btnUpdate.setVisibility(View.GONE);
            return;
        }
        String text = label != null && !label.isEmpty() ? label
                : getString(R.string.road_signs_addon_update);
        btnUpdate.setText(text);
        btnUpdate.setVisibility(View.VISIBLE);
        // Moved to the top of its parent's drawing order so the pulsing button is not covered by
        // other tile content.
        btnUpdate.bringToFront();
        // Pulse: alpha goes 1, 0.45, 1 over 900 ms and repeats forever in reverse mode until
        // stopAddonUpdateBlink cancels it.
        addonUpdateBlink = ObjectAnimator.ofFloat(btnUpdate, View.ALPHA,
                1f, 0.45f, 1f);
        addonUpdateBlink.setDuration(900L);
        addonUpdateBlink.setRepeatCount(ObjectAnimator.INFINITE);
        addonUpdateBlink.setRepeatMode(ObjectAnimator.REVERSE);
        addonUpdateBlink.start();
    }

    private void hideAddonUpdateButton() {
        stopAddonUpdateBlink();
        if (btnUpdate != null) btnUpdate.setVisibility(View.GONE);
    }

    /**
     * Cancelling leaves alpha wherever the pulse was, so it is reset to 1 to keep the button from
     * staying half-faded.
     */
    private void stopAddonUpdateBlink() {
        if (addonUpdateBlink != null) {
            addonUpdateBlink.cancel();
            addonUpdateBlink = null;
        }
        if (btnUpdate != null) btnUpdate.setAlpha(1f);
    }

    /**
     * Tile-body tap. It is ignored while busy; otherwise an installed add-on is run, and a missing
     * one starts installing.
     */
    private void onRoadSignsTileActivate() {
        if (addonBusy) return;
        if (LansarelAddon.isInstalled(this, "com.lansarel.auto")) runRoadSignsAddon();
        else installRoadSignsAddon();
    }

    /**
     * Launches the road-sign package with the shared RUN action. Usage is recorded only after a
     * successful launch, so failed attempts are not counted.
     */
    private void runRoadSignsAddon() {
        if (!LansarelAddon.run(this, "com.lansarel.auto", "com.lansarel.addon.RUN")) {
            Toast.makeText(this, R.string.road_signs_addon_run_fail, Toast.LENGTH_LONG).show();
            return;
        }
        recordServiceClickSilent("road_signs");
    }

    /**
     * Tile-body tap for walkie, ignored while walkieBusy is set.
     */
    private void onWalkieTileActivate() {
        if (walkieBusy) return;
        if (LansarelAddon.isInstalled(this, "com.lansarel.walkie")) runWalkieAddon();
        else installWalkieAddon();
    }

    /**
     * Requires the walkie add-on to be installed, but opens this app's own WalkieTalkieActivity
     * instead of launching the add-on package.
     */
    private void runWalkieAddon() {
        if (!LansarelAddon.isInstalled(this, "com.lansarel.walkie")) {
            Toast.makeText(this, R.string.walkie_addon_run_fail, Toast.LENGTH_LONG).show();
            return;
        }
        recordServiceClickSilent("walkie");
        startActivity(new Intent(this, WalkieTalkieActivity.class));
    }

    /**
     * Install or update of the road-sign add-on. It needs the tile idle and install permission.
     * Without permission it opens the settings screen and returns without marking busy, so the
     * user can tap again after granting it.
     */
    private void installRoadSignsAddon() {
        if (addonBusy) return;
        if (LansarelAddon.needsInstallPermission(this)) {
            Toast.makeText(this, R.string.road_signs_addon_need_perm, Toast.LENGTH_LONG).show();
            LansarelAddon.openInstallPermissionSettings(this);
            return;
        }
        // From here the tile is busy: buttons are hidden and progress starts at 0 until the
        // background job posts back. No other path clears addonBusy.
        addonBusy = true;
        hideAddonUpdateButton();
        btnInstall.setVisibility(View.GONE);
        btnRun.setVisibility(View.GONE);
        btnDelete.setVisibility(View.GONE);
        if (roadProgress != null) {
            roadProgress.setProgress(0);
            roadProgress.setVisibility(View.VISIBLE);
        }
        if (roadStatus != null) roadStatus.setText(R.string.road_signs_addon_downloading);
        io.execute(() -> {
            try {
                LansarelApi.AddonLatestInfo info =
                        LansarelApi.fetchAddonLatest(this, "road_signs");
                // A missing, failed or URL-less response becomes an exception. Its message is the
                // server's error text, or "no_addon_apk", and it reaches the toast below.
                if (info == null || !info.ok || info.downloadUrl == null
                        || info.downloadUrl.isEmpty()) {
                    throw new IllegalStateException(info != null && info.error != null
                            ? info.error : "no_addon_apk");
                }
                // APKs go into an addons folder in the app cache. mkdirs returns false when the
                // folder already exists, and that result is not needed.
                File dir = new File(getCacheDir(), "addons");
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                // The file name is fixed, so each download overwrites the previous APK for this
                // add-on.
                File out = new File(dir, "addon_road_signs.apk");
                // Progress callbacks come from the download on the worker and are posted to the
                // main thread. Each pct value is shown both on the bar and in the formatted status
                // text.
                LansarelApi.downloadAppUpdateApk(this, info.downloadUrl, out, info.size,
                        pct -> main.post(() -> {
                            if (roadProgress != null) roadProgress.setProgress(pct);
                            if (roadStatus != null) {
                                roadStatus.setText(getString(
                                        R.string.road_signs_addon_progress_fmt, pct));
                            }
                        }));
                // Busy is cleared before installApk and refresh, so the tile shows its normal
                // buttons while the system installer handles the APK. The installed state changes
                // on a later refresh, such as the next onResume.
                main.post(() -> {
                    addonBusy = false;
                    LansarelAddon.installApk(this, out);
                    refreshRoadSignsTile();
                });
            } catch (Exception e) {
                main.post(() -> {
                    addonBusy = false;
                    // Falls back to the exception's class name when it has no message, so the
                    // toast never shows an empty reason.
                    String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    Toast.makeText(this, getString(R.string.road_signs_addon_fail, msg),
                            Toast.LENGTH_LONG).show();
                    refreshRoadSignsTile();
                });
            }
        });
    }

    /**
     * Builds the open-in-browser dialog from its layout. Either button may be absent from that
     * layout and is then left unwired.
     */
    private void showWebInBrowserDialog() {
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_web_in_browser, null, false);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        View open = dialogView.findViewById(R.id.btn_web_browser_open);
        View exit = dialogView.findViewById(R.id.btn_web_browser_exit);
        if (open != null) {
            open.setOnClickListener(v -> {
                dialog.dismiss();
                openLansarelInExternalBrowser();
            });
        }
        if (exit != null) exit.setOnClickListener(v -> dialog.dismiss());
        // Window settings are applied after show, when the window exists. The background is made
        // transparent so the layout's own shape shows, and the width is set to 92 percent of the
        // screen: 1080 px gives (int) 993.6 = 993 px, with the height wrapping the content.
        dialog.show();
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.92f);
            w.setLayout(width, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Opens the working server base with ACTION_VIEW, adding a trailing slash if missing. An empty
     * base, or any exception such as no app handling the intent, shows the same toast.
     */
    private void openLansarelInExternalBrowser() {
        try {
            String base = LansarelApi.workingBase(this);
            if (TextUtils.isEmpty(base)) {
                Toast.makeText(this, R.string.web_in_browser_open_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!base.endsWith("/")) base = base + "/";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(base));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.web_in_browser_open_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Access is re-checked here even though the click listener already did.
     */
    private void openCameraKrepSite() {
        if (!cameraKrepAllowed()) {
            Toast.makeText(this, R.string.camerakrep_forbidden, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String base = LansarelApi.workingBase(this);
            if (TextUtils.isEmpty(base)) {
                Toast.makeText(this, R.string.camerakrep_open_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            // Builds the page URL: one trailing slash removed from the base, the page name
            // appended, and the token added as an encoded query parameter only when it is
            // non-empty.
            if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            String token = SessionPrefs.getToken(this);
            String url = base + "/camerakrep.html";
            if (!TextUtils.isEmpty(token)) {
                url += "?token=" + Uri.encode(token);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.camerakrep_open_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records the game's usage key first, then starts it with lansarel_player_mode set to 0.
     */
    private void openGame(Class<?> activityClass, String serviceKey) {
        recordServiceClickSilent(serviceKey);
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("lansarel_player_mode", 0);
        startActivity(intent);
    }

    /**
     * Calls HubUsage.sortSlots with three parent groups: the main rows (found as the parent of the
     * reminder tile, or null without it), the kids block and the admin section. HubUsage.count
     * feeds it the click counts.
     */
    private void sortHubByUsage() {
        View remind = findViewById(R.id.btn_remind_tools_hub);
        View kids = findViewById(R.id.services_block_kids);
        ViewGroup mainRows = remind != null ? (ViewGroup) remind.getParent() : null;
        // The i-th view belongs to the i-th group of keys, so views and key groups must be added
        // or removed together and in the same order. Composite slots pool their keys: the media
        // row counts media_hub and web_in_browser, the kids block its five services and the games
        // block its six games.
        HubUsage.sortSlots(this, mainRows,
                new View[]{
                        findViewById(R.id.hub_row_media), remind, findViewById(R.id.btn_themes),
                        findViewById(R.id.btn_abipit), findViewById(R.id.btn_words),
                        findViewById(R.id.btn_camerakrep), findViewById(R.id.btn_infografika),
                        findViewById(R.id.btn_pars), findViewById(R.id.btn_ozon),
                        findViewById(R.id.btn_mirantfid), findViewById(R.id.btn_mediagarross),
                        findViewById(R.id.btn_books), findViewById(R.id.btn_storage),
                        kids, findViewById(R.id.services_block_games)
                },
                new String[][]{
                        {"media_hub", "web_in_browser"},
                        {"remind_tools"},
                        {"theme_design"},
                        {"abipit"}, {"words"},
                        {"camerakrep"}, {"infografika"},
                        {"pars"}, {"ozon"},
                        {"mirantfid"}, {"mediagarross"},
                        {"books"}, {"storage"},
                        {"radio_nanny", "mirror",
                                "road_signs", "walkie", "face_recog"},
                        {"game_words", "game_guess", "game_puzzle",
                                "game_stars", "game_team", "game_chess"}
                });
        // The kids block is passed again with one key per tile, so its inner tiles are handled
        // separately from its place among the main rows.
        HubUsage.sortSlots(this, (ViewGroup) kids,
                new View[]{
                        findViewById(R.id.btn_radio_nanny), findViewById(R.id.btn_mirror),
                        findViewById(R.id.btn_road_signs), findViewById(R.id.btn_walkie),
                        findViewById(R.id.btn_face_recog)
                },
                new String[][]{
                        {"radio_nanny"}, {"mirror"},
                        {"road_signs"}, {"walkie"}, {"face_recog"}
                });
        // The admin section holds creator and photo work. For non-admins it is hidden but still
        // passed in.
        HubUsage.sortSlots(this, (ViewGroup) findViewById(R.id.games_admin_section),
                new View[]{findViewById(R.id.btn_creator), findViewById(R.id.btn_photo_work)},
                new String[][]{{"creator"}, {"photo_work"}});
    }

    /**
     * Counts locally through HubUsage.count first, which happens even without a login, and then
     * reports to the server on io. All failures, including a job refused after shutdown, are
     * swallowed so a click never fails because of statistics.
     */
    private void recordServiceClickSilent(String serviceKey) {
        HubUsage.count(this, serviceKey);
        String token = SessionPrefs.getToken(this);
        // Server reporting needs both a token and a non-empty key. The local count above has
        // already happened either way.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(serviceKey)) return;
        try {
            io.execute(() -> {
                try {
                    LansarelApi.recordServiceClick(this, token, serviceKey);
                } catch (Exception ignored) { }
            });
        } catch (Exception ignored) { }
    }

    /**
     * One counter chip per service key, filled by attachStatsChip. Attaching a second chip under
     * the same key replaces the first in the map, and only the newer one gets updated.
     */
    private final HashMap<String, TextView> statsChips = new HashMap<>();

    /**
     * Admin-only. Attaches a counter chip to each tracked tile that is a ViewGroup, then loads the
     * totals. Keys must match those the server reports; keys it does not report show 0.
     */
    private void wireAdminServiceStats() {
        if (!SessionPrefs.isAdmin(this)) return;
        attachStatsChip(findViewById(R.id.btn_app_dev_order),
                "app_dev_order", R.string.app_dev_order_title);
        attachStatsChip(findViewById(R.id.btn_radio_nanny),
                "radio_nanny", R.string.radio_nanny_title);
        attachStatsChip(findViewById(R.id.btn_mirror),
                "mirror", R.string.mirror_title);
        attachStatsChip(findViewById(R.id.btn_road_signs),
                "road_signs", R.string.road_signs_title);
        attachStatsChip(findViewById(R.id.btn_walkie),
                "walkie", R.string.walkie_title);
        attachStatsChip(findViewById(R.id.btn_face_recog),
                "face_recog", R.string.face_recog_title);
        attachStatsChip(findViewById(R.id.btn_abipit),
                "abipit", R.string.abipit_title);
        attachStatsChip(findViewById(R.id.btn_words),
                "words", R.string.words_title);
        attachStatsChip(findViewById(R.id.btn_pars),
                "pars", R.string.pars_title);
        attachStatsChip(findViewById(R.id.btn_ozon),
                "ozon", R.string.ozon_title);
        attachStatsChip(findViewById(R.id.btn_mirantfid),
                "mirantfid", R.string.mirantfid_title);
        attachStatsChip(findViewById(R.id.btn_creator),
                "creator", R.string.creator_title);
        attachStatsChip(findViewById(R.id.btn_photo_work),
                "photo_work", R.string.photo_work_title);
        attachStatsChip(findViewById(R.id.game_slot_1),
                "game_words", R.string.game_name_words);
        attachStatsChip(findViewById(R.id.game_slot_2),
                "game_guess", R.string.game_name_guess);
        attachStatsChip(findViewById(R.id.game_slot_3),
                "game_puzzle", R.string.game_name_puzzle);
        attachStatsChip(findViewById(R.id.game_slot_4),
                "game_stars", R.string.game_name_stars);
        attachStatsChip(findViewById(R.id.game_slot_5),
                "game_team", R.string.game_name_team);
        attachStatsChip(findViewById(R.id.game_slot_6),
                "game_chess", R.string.game_name_chess);
        refreshServiceStatsTotals();
    }

    /**
     * Adds a small bold white counter inside the tile and makes it open the detailed stats for
     * that key. A plain View cannot hold children, so it gets no chip and no map entry.
     */
    private void attachStatsChip(View button, String serviceKey, int titleRes) {
        if (!(button instanceof ViewGroup)) return;
        ViewGroup host = (ViewGroup) button;
        TextView chip = new TextView(this);
        // Each chip starts at 0 until refreshServiceStatsTotals fills it in.
        chip.setText(getString(R.string.svc_stats_btn_fmt, 0));
        chip.setTextColor(0xFFFFFFFF);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        chip.setTypeface(chip.getTypeface(), android.graphics.Typeface.BOLD);
        chip.setBackgroundResource(R.drawable.bg_service_stats_chip);
        // Padding is given in dp and converted to pixels. At density 2.0 that is 16 px horizontal
        // and 8 px vertical; at 2.625 it is round(21.0) = 21 and round(10.5) = 11.
        float density = getResources().getDisplayMetrics().density;
        int padH = Math.round(8f * density);
        int padV = Math.round(4f * density);
        chip.setPadding(padH, padV, padH, padV);
        // The raised elevation makes the chip draw above sibling views in the tile.
        chip.setElevation(16f);
        chip.setOnClickListener(v -> openServiceStats(serviceKey, getString(titleRes)));
        // Placement depends on the host: the bottom-end corner with small margins in a
        // FrameLayout, appended at the end with a start margin in a LinearLayout, and default
        // layout params in any other ViewGroup.
        if (host instanceof FrameLayout) {
            FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.BOTTOM | Gravity.END);
            lp.bottomMargin = padV;
            lp.setMarginEnd(padV);
            host.addView(chip, lp);
        } else if (host instanceof LinearLayout) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM | Gravity.END;
            lp.setMarginStart(padH);
            host.addView(chip, lp);
        } else {
            host.addView(chip);
        }
        statsChips.put(serviceKey, chip);
    }

    /**
     * Admin-only; it needs at least one chip and a token. A failed fetch becomes an empty map, so
     * every chip is reset to 0 rather than keeping an older number. Keys absent from a successful
     * reply also show 0.
     */
    private void refreshServiceStatsTotals() {
        if (!SessionPrefs.isAdmin(this)) return;
        if (statsChips.isEmpty()) return;
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) return;
        try {
            io.execute(() -> {
                HashMap<String, Integer> totals;
                try {
                    totals = LansarelApi.fetchServiceStatsTotals(this, token);
                } catch (Exception e) {
                    totals = new HashMap<>();
                }
                final HashMap<String, Integer> finalTotals = totals;
                main.post(() -> {
                    // Runs on the main thread, where statsChips is also written, so the map is
                    // only touched from one thread.
                    for (String key : statsChips.keySet()) {
                        TextView chip = statsChips.get(key);
                        if (chip == null) continue;
                        Integer count = finalTotals.get(key);
                        chip.setText(getString(R.string.svc_stats_btn_fmt,
                                count != null ? count : 0));
                    }
                });
            });
        } catch (Exception ignored) { }
    }

    /**
     * Loads detailed stats for one service on io and shows them through ServiceStatsUi, titled
     * with the tile name, a dash and the stats title. An error shows a toast with the exception
     * message or "error". Without a token the chip tap does nothing.
     */
    private void openServiceStats(String serviceKey, String title) {
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) return;
        try {
            io.execute(() -> {
                try {
                    LansarelApi.VideoChannelVideoStats st =
                            LansarelApi.fetchServiceStats(this, token, serviceKey);
                    main.post(() -> ServiceStatsUi.show(this,
                            title + " — " + getString(R.string.svc_stats_title),
                            st.viewCount, st.days));
                } catch (Exception e) {
                    String msg = e.getMessage() != null ? e.getMessage() : "error";
                    main.post(() -> Toast.makeText(this,
                            getString(R.string.svc_stats_load_fail, msg),
                            Toast.LENGTH_LONG).show());
                }
            });
        } catch (Exception ignored) { }
    }

    /**
     * Same rules as refreshRoadSignsTile, applied to the walkie add-on and walkieBusy.
     */
    private void refreshWalkieTile() {
        if (walkieBtnInstall == null) return;
        boolean installed = LansarelAddon.isInstalled(this, "com.lansarel.walkie");
        walkieBtnInstall.setVisibility(!installed && !walkieBusy ? View.VISIBLE : View.GONE);
        walkieBtnRun.setVisibility(installed && !walkieBusy ? View.VISIBLE : View.GONE);
        walkieBtnDelete.setVisibility(installed && !walkieBusy ? View.VISIBLE : View.GONE);
        hideWalkieUpdateButton();
        if (walkieBusy) return;
        if (walkieVersion != null) {
            if (installed) {
                String ver = LansarelAddon.installedVersionName(this, "com.lansarel.walkie");
                walkieVersion.setText(ver);
                walkieVersion.setVisibility(ver.isEmpty() ? View.GONE : View.VISIBLE);
            } else {
                walkieVersion.setVisibility(View.GONE);
            }
        }
        if (walkieStatus != null) {
            walkieStatus.setText(installed
                    ? R.string.walkie_addon_installed
                    : R.string.walkie_addon_not_installed);
        }
        if (walkieProgress != null) walkieProgress.setVisibility(View.GONE);
        if (installed) checkWalkieAddonUpdate();
    }

    /**
     * The walkie check compares only info.versionCode with the installed code, strictly greater,
     * and labels with info.versionName as received. With 12 installed, remote 13 shows the button
     * and remote 12 does not. isRemoteNewer is not used here.
     */
    private void checkWalkieAddonUpdate() {
        try {
            io.execute(() -> {
                boolean updateAvailable = false;
                String label = "";
                try {
                    LansarelApi.AddonLatestInfo info =
                            LansarelApi.fetchAddonLatest(this, "walkie_talkie");
                    int installed = LansarelAddon.installedVersionCode(this, "com.lansarel.walkie");
                    updateAvailable = info != null && info.ok && info.downloadUrl != null
                            && !info.downloadUrl.isEmpty() && info.versionCode > installed;
                    if (updateAvailable) {
                        String whatsNew = "";
                        try {
                            String appInfo = LansarelApi.fetchAppUpdateInfoText(this);
                            whatsNew = LansarelApi.pickAddonWhatsNew(appInfo, info.versionName);
                        } catch (Exception ignored) { }
                        if (whatsNew.isEmpty()) {
                            label = getString(R.string.walkie_addon_update_ver_fmt, info.versionName);
                        } else {
                            label = getString(R.string.walkie_addon_update_fmt,
                                    info.versionName, whatsNew);
                        }
                    }
                } catch (Exception ignored) { }
                final boolean show = updateAvailable;
                final String text = label;
                // As with the other tiles, a result that arrives during an install or after the
                // activity is unusable is dropped.
                main.post(() -> {
                    if (!LansarelUi.isActivitySafe(this) || walkieBusy) return;
                    applyWalkieUpdateButton(show, text);
                });
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Same as applyAddonUpdateButton, except the button is not moved to the top of its parent's
     * drawing order.
     */
    private void applyWalkieUpdateButton(boolean show, String label) {
        if (walkieBtnUpdate == null) return;
        stopWalkieUpdateBlink();
        if (!show) {
            walkieBtnUpdate.setVisibility(View.GONE);
            return;
        }
        String text = label != null && !label.isEmpty() ? label
                : getString(R.string.walkie_addon_update);
        walkieBtnUpdate.setText(text);
        walkieBtnUpdate.setVisibility(View.VISIBLE);
        walkieUpdateBlink = ObjectAnimator.ofFloat(walkieBtnUpdate, View.ALPHA,
                1f, 0.45f, 1f);
        walkieUpdateBlink.setDuration(900L);
        walkieUpdateBlink.setRepeatCount(ObjectAnimator.INFINITE);
        walkieUpdateBlink.setRepeatMode(ObjectAnimator.REVERSE);
        walkieUpdateBlink.start();
    }

    private void hideWalkieUpdateButton() {
        stopWalkieUpdateBlink();
        if (walkieBtnUpdate != null) walkieBtnUpdate.setVisibility(View.GONE);
    }

    /**
     * Resets alpha to 1 after cancelling so an interrupted pulse leaves the walkie update button
     * fully opaque.
     */
    private void stopWalkieUpdateBlink() {
        if (walkieUpdateBlink != null) {
            walkieUpdateBlink.cancel();
            walkieUpdateBlink = null;
        }
        if (walkieBtnUpdate != null) walkieBtnUpdate.setAlpha(1f);
    }

    /**
     * Same download-then-install flow as the road-sign add-on, with its own busy flag, the server
     * key walkie_talkie and its own cache file name.
     */
    private void installWalkieAddon() {
        if (walkieBusy) return;
        if (LansarelAddon.needsInstallPermission(this)) {
            Toast.makeText(this, R.string.walkie_addon_need_perm, Toast.LENGTH_LONG).show();
            LansarelAddon.openInstallPermissionSettings(this);
            return;
        }
        walkieBusy = true;
        hideWalkieUpdateButton();
        walkieBtnInstall.setVisibility(View.GONE);
        walkieBtnRun.setVisibility(View.GONE);
        walkieBtnDelete.setVisibility(View.GONE);
        if (walkieProgress != null) {
            walkieProgress.setProgress(0);
            walkieProgress.setVisibility(View.VISIBLE);
        }
        if (walkieStatus != null) walkieStatus.setText(R.string.walkie_addon_downloading);
        io.execute(() -> {
            try {
                LansarelApi.AddonLatestInfo info =
                        LansarelApi.fetchAddonLatest(this, "walkie_talkie");
                if (info == null || !info.ok || info.downloadUrl == null
                        || info.downloadUrl.isEmpty()) {
                    throw new IllegalStateException(info != null && info.error != null
                            ? info.error : "no_addon_apk");
                }
                File dir = new File(getCacheDir(), "addons");
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                File out = new File(dir, "addon_walkie_talkie.apk");
                LansarelApi.downloadAppUpdateApk(this, info.downloadUrl, out, info.size,
                        pct -> main.post(() -> {
                            if (walkieProgress != null) walkieProgress.setProgress(pct);
                            if (walkieStatus != null) {
                                walkieStatus.setText(getString(
                                        R.string.walkie_addon_progress_fmt, pct));
                            }
                        }));
                // Busy is cleared before installApk so the refresh shows the normal buttons again.
                main.post(() -> {
                    walkieBusy = false;
                    LansarelAddon.installApk(this, out);
                    refreshWalkieTile();
                });
            } catch (Exception e) {
                main.post(() -> {
                    walkieBusy = false;
                    String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    Toast.makeText(this, getString(R.string.walkie_addon_fail, msg),
                            Toast.LENGTH_LONG).show();
                    refreshWalkieTile();
                });
            }
        });
    }

    /**
     * Same rules as refreshRoadSignsTile, applied to the face-recognition add-on and faceBusy.
     */
    private void refreshFaceTile() {
        if (faceBtnInstall == null) return;
        boolean installed = LansarelAddon.isInstalled(this, "com.lansarel.face");
        faceBtnInstall.setVisibility(!installed && !faceBusy ? View.VISIBLE : View.GONE);
        faceBtnRun.setVisibility(installed && !faceBusy ? View.VISIBLE : View.GONE);
        faceBtnDelete.setVisibility(installed && !faceBusy ? View.VISIBLE : View.GONE);
        hideFaceUpdateButton();
        if (faceBusy) return;
        if (faceVersion != null) {
            if (installed) {
                String ver = LansarelAddon.installedVersionName(this, "com.lansarel.face");
                faceVersion.setText(ver);
                faceVersion.setVisibility(ver.isEmpty() ? View.GONE : View.VISIBLE);
            } else {
                faceVersion.setVisibility(View.GONE);
            }
        }
        if (faceStatus != null) {
            faceStatus.setText(installed
                    ? R.string.face_recog_addon_installed
                    : R.string.face_recog_addon_not_installed);
        }
        if (faceProgress != null) faceProgress.setVisibility(View.GONE);
        if (installed) checkFaceAddonUpdate();
    }

    /**
     * Uses isRemoteNewer and the synthesized 1.0.<code> label version, as in the road-sign check.
     * A remote code of 4 with no name shows as "1.0.4".
     */
    private void checkFaceAddonUpdate() {
        try {
            io.execute(() -> {
                boolean updateAvailable = false;
                String label = "";
                try {
                    LansarelApi.AddonLatestInfo info =
                            LansarelApi.fetchAddonLatest(this, "face_recog");
                    int installedCode = LansarelAddon.installedVersionCode(this, "com.lansarel.face");
                    String installedName = LansarelAddon.installedVersionName(this, "com.lansarel.face");
                    int remoteCode = info != null ? LansarelAddon.remoteVersionCode(info) : 0;
                    String remoteName = info != null && info.versionName != null
                            ? info.versionName : "";
                    updateAvailable = info != null && info.ok && info.downloadUrl != null
                            && !info.downloadUrl.isEmpty()
                            && LansarelAddon.isRemoteNewer(remoteCode, remoteName,
                            installedCode, installedName);
                    if (updateAvailable) {
                        String ver = remoteName.isEmpty() && remoteCode > 0
                                ? "1.0." + remoteCode : remoteName;
                        String whatsNew = "";
                        try {
                            String appInfo = LansarelApi.fetchAppUpdateInfoText(this);
                            whatsNew = LansarelApi.pickAddonWhatsNew(appInfo, ver);
                        } catch (Exception ignored) { }
                        if (whatsNew.isEmpty()) {
                            label = getString(R.string.face_recog_addon_update_ver_fmt, ver);
                        } else {
                            label = getString(R.string.face_recog_addon_update_fmt,
                                    ver, whatsNew);
                        }
                    }
                } catch (Exception ignored) { }
                final boolean show = updateAvailable;
                final String text = label;
                main.post(() -> {
                    if (!LansarelUi.isActivitySafe(this) || faceBusy) return;
                    applyFaceUpdateButton(show, text);
                });
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Same as applyWalkieUpdateButton for the face tile. An empty label falls back to the generic
     * face update string.
     */
    private void applyFaceUpdateButton(boolean show, String label) {
        if (faceBtnUpdate == null) return;
        stopFaceUpdateBlink();
        if (!show) {
            faceBtnUpdate.setVisibility(View.GONE);
            return;
        }
        String text = label != null && !label.isEmpty() ? label
                : getString(R.string.face_recog_addon_update);
        faceBtnUpdate.setText(text);
        faceBtnUpdate.setVisibility(View.VISIBLE);
        faceUpdateBlink = ObjectAnimator.ofFloat(faceBtnUpdate, View.ALPHA,
                1f, 0.45f, 1f);
        faceUpdateBlink.setDuration(900L);
        faceUpdateBlink.setRepeatCount(ObjectAnimator.INFINITE);
        faceUpdateBlink.setRepeatMode(ObjectAnimator.REVERSE);
        faceUpdateBlink.start();
    }

    private void hideFaceUpdateButton() {
        stopFaceUpdateBlink();
        if (faceBtnUpdate != null) faceBtnUpdate.setVisibility(View.GONE);
    }

    /**
     * Resets alpha to 1 after cancelling so the face update button is left fully opaque.
     */
    private void stopFaceUpdateBlink() {
        if (faceUpdateBlink != null) {
            faceUpdateBlink.cancel();
            faceUpdateBlink = null;
        }
        if (faceBtnUpdate != null) faceBtnUpdate.setAlpha(1f);
    }

    /**
     * Tile-body tap for face recognition, ignored while faceBusy is set.
     */
    private void onFaceTileActivate() {
        if (faceBusy) return;
        if (LansarelAddon.isInstalled(this, "com.lansarel.face")) runFaceAddon();
        else installFaceAddon();
    }

    /**
     * Usage is recorded as face_recog only after LansarelAddon.run reports a successful launch.
     */
    private void runFaceAddon() {
        if (!LansarelAddon.run(this, "com.lansarel.face", "com.lansarel.addon.RUN")) {
            Toast.makeText(this, R.string.face_recog_addon_run_fail, Toast.LENGTH_LONG).show();
            return;
        }
        recordServiceClickSilent("face_recog");
    }

    /**
     * Same download-then-install flow, with server key face_recog and its own cache file name.
     */
    private void installFaceAddon() {
        if (faceBusy) return;
        if (LansarelAddon.needsInstallPermission(this)) {
            Toast.makeText(this, R.string.face_recog_addon_need_perm, Toast.LENGTH_LONG).show();
            LansarelAddon.openInstallPermissionSettings(this);
            return;
        }
        faceBusy = true;
        hideFaceUpdateButton();
        faceBtnInstall.setVisibility(View.GONE);
        faceBtnRun.setVisibility(View.GONE);
        faceBtnDelete.setVisibility(View.GONE);
        if (faceProgress != null) {
            faceProgress.setProgress(0);
            faceProgress.setVisibility(View.VISIBLE);
        }
        if (faceStatus != null) faceStatus.setText(R.string.face_recog_addon_downloading);
        io.execute(() -> {
            try {
                LansarelApi.AddonLatestInfo info =
                        LansarelApi.fetchAddonLatest(this, "face_recog");
                if (info == null || !info.ok || info.downloadUrl == null
                        || info.downloadUrl.isEmpty()) {
                    throw new IllegalStateException(info != null && info.error != null
                            ? info.error : "no_addon_apk");
                }
                File dir = new File(getCacheDir(), "addons");
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                File out = new File(dir, "addon_face_recog.apk");
                LansarelApi.downloadAppUpdateApk(this, info.downloadUrl, out, info.size,
                        pct -> main.post(() -> {
                            if (faceProgress != null) faceProgress.setProgress(pct);
                            if (faceStatus != null) {
                                faceStatus.setText(getString(
                                        R.string.face_recog_addon_progress_fmt, pct));
                            }
                        }));
                main.post(() -> {
                    faceBusy = false;
                    LansarelAddon.installApk(this, out);
                    refreshFaceTile();
                });
            } catch (Exception e) {
                main.post(() -> {
                    faceBusy = false;
                    String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    Toast.makeText(this, getString(R.string.face_recog_addon_fail, msg),
                            Toast.LENGTH_LONG).show();
                    refreshFaceTile();
                });
            }
        });
    }

    /**
     * Same rules as refreshRoadSignsTile, applied to the creator add-on and creatorBusy.
     */
    private void refreshCreatorTile() {
        if (creatorBtnInstall == null) return;
        boolean installed = LansarelAddon.isInstalled(this, "com.lansarel.creator");
        creatorBtnInstall.setVisibility(!installed && !creatorBusy ? View.VISIBLE : View.GONE);
        creatorBtnRun.setVisibility(installed && !creatorBusy ? View.VISIBLE : View.GONE);
        creatorBtnDelete.setVisibility(installed && !creatorBusy ? View.VISIBLE : View.GONE);
        hideCreatorUpdateButton();
        if (creatorBusy) return;
        if (creatorVersion != null) {
            if (installed) {
                String ver = LansarelAddon.installedVersionName(this, "com.lansarel.creator");
                creatorVersion.setText(ver);
                creatorVersion.setVisibility(ver.isEmpty() ? View.GONE : View.VISIBLE);
            } else {
                creatorVersion.setVisibility(View.GONE);
            }
        }
        if (creatorStatus != null) {
            creatorStatus.setText(installed
                    ? R.string.creator_addon_installed
                    : R.string.creator_addon_not_installed);
        }
        if (creatorProgress != null) creatorProgress.setVisibility(View.GONE);
        if (installed) checkCreatorAddonUpdate();
    }

    /**
     * Uses isRemoteNewer like the road-sign check. The label and release-note lookup take
     * info.versionName directly, without the 1.0.<code> fallback.
     */
    private void checkCreatorAddonUpdate() {
        try {
            io.execute(() -> {
                boolean updateAvailable = false;
                String label = "";
                try {
                    LansarelApi.AddonLatestInfo info =
                            LansarelApi.fetchAddonLatest(this, "creator");
                    int installedCode = LansarelAddon.installedVersionCode(this,
                            "com.lansarel.creator");
                    String installedName = LansarelAddon.installedVersionName(this,
                            "com.lansarel.creator");
                    int remoteCode = info != null ? LansarelAddon.remoteVersionCode(info) : 0;
                    String remoteName = info != null && info.versionName != null
                            ? info.versionName : "";
                    updateAvailable = info != null && info.ok && info.downloadUrl != null
                            && !info.downloadUrl.isEmpty()
                            && LansarelAddon.isRemoteNewer(remoteCode, remoteName,
                            installedCode, installedName);
                    if (updateAvailable) {
                        String whatsNew = "";
                        try {
                            String appInfo = LansarelApi.fetchAppUpdateInfoText(this);
                            whatsNew = LansarelApi.pickAddonWhatsNew(appInfo, info.versionName);
                        } catch (Exception ignored) { }
                        if (whatsNew.isEmpty()) {
                            label = getString(R.string.creator_addon_update_ver_fmt, info.versionName);
                        } else {
                            label = getString(R.string.creator_addon_update_fmt,
                                    info.versionName, whatsNew);
                        }
                    }
                } catch (Exception ignored) { }
                final boolean show = updateAvailable;
                final String text = label;
                main.post(() -> {
                    if (!LansarelUi.isActivitySafe(this) || creatorBusy) return;
                    applyCreatorUpdateButton(show, text);
                });
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Same update-button handling as the walkie tile, for the creator tile.
     */
    private void applyCreatorUpdateButton(boolean show, String label) {
        if (creatorBtnUpdate == null) return;
        stopCreatorUpdateBlink();
        if (!show) {
            creatorBtnUpdate.setVisibility(View.GONE);
            return;
        }
        String text = label != null && !label.isEmpty() ? label
                : getString(R.string.creator_addon_update);
        creatorBtnUpdate.setText(text);
        creatorBtnUpdate.setVisibility(View.VISIBLE);
        creatorUpdateBlink = ObjectAnimator.ofFloat(creatorBtnUpdate, View.ALPHA, 1f, 0.45f, 1f);
        creatorUpdateBlink.setDuration(900L);
        creatorUpdateBlink.setRepeatCount(ObjectAnimator.INFINITE);
        creatorUpdateBlink.setRepeatMode(ObjectAnimator.REVERSE);
        creatorUpdateBlink.start();
    }

    private void hideCreatorUpdateButton() {
        stopCreatorUpdateBlink();
        if (creatorBtnUpdate != null) creatorBtnUpdate.setVisibility(View.GONE);
    }

    /**
     * Resets alpha to 1 after cancelling the creator pulse.
     */
    private void stopCreatorUpdateBlink() {
        if (creatorUpdateBlink != null) {
            creatorUpdateBlink.cancel();
            creatorUpdateBlink = null;
        }
        if (creatorBtnUpdate != null) creatorBtnUpdate.setAlpha(1f);
    }

    /**
     * Tile-body tap for creator, ignored while creatorBusy is set.
     */
    private void onCreatorTileActivate() {
        if (creatorBusy) return;
        if (LansarelAddon.isInstalled(this, "com.lansarel.creator")) runCreatorAddon();
        else installCreatorAddon();
    }

    /**
     * Usage is recorded as creator only after a successful launch.
     */
    private void runCreatorAddon() {
        if (!LansarelAddon.run(this, "com.lansarel.creator", "com.lansarel.addon.RUN")) {
            Toast.makeText(this, R.string.creator_addon_run_fail, Toast.LENGTH_LONG).show();
            return;
        }
        recordServiceClickSilent("creator");
    }

    /**
     * Same download-then-install flow, with server key creator and its own cache file name.
     */
    private void installCreatorAddon() {
        if (creatorBusy) return;
        if (LansarelAddon.needsInstallPermission(this)) {
            Toast.makeText(this, R.string.creator_addon_need_perm, Toast.LENGTH_LONG).show();
            LansarelAddon.openInstallPermissionSettings(this);
            return;
        }
        creatorBusy = true;
        hideCreatorUpdateButton();
        creatorBtnInstall.setVisibility(View.GONE);
        creatorBtnRun.setVisibility(View.GONE);
        creatorBtnDelete.setVisibility(View.GONE);
        if (creatorProgress != null) {
            creatorProgress.setProgress(0);
            creatorProgress.setVisibility(View.VISIBLE);
        }
        if (creatorStatus != null) creatorStatus.setText(R.string.creator_addon_downloading);
        io.execute(() -> {
            try {
                LansarelApi.AddonLatestInfo info =
                        LansarelApi.fetchAddonLatest(this, "creator");
                if (info == null || !info.ok || info.downloadUrl == null
                        || info.downloadUrl.isEmpty()) {
                    throw new IllegalStateException(info != null && info.error != null
                            ? info.error : "no_addon_apk");
                }
                File dir = new File(getCacheDir(), "addons");
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                File out = new File(dir, "addon_creator.apk");
                LansarelApi.downloadAppUpdateApk(this, info.downloadUrl, out, info.size,
                        pct -> main.post(() -> {
                            if (creatorProgress != null) creatorProgress.setProgress(pct);
                            if (creatorStatus != null) {
                                creatorStatus.setText(getString(
                                        R.string.creator_addon_progress_fmt, pct));
                            }
                        }));
                main.post(() -> {
                    creatorBusy = false;
                    LansarelAddon.installApk(this, out);
                    refreshCreatorTile();
                });
            } catch (Exception e) {
                main.post(() -> {
                    creatorBusy = false;
                    String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    Toast.makeText(this, getString(R.string.creator_addon_fail, msg),
                            Toast.LENGTH_LONG).show();
                    refreshCreatorTile();
                });
            }
        });
    }

    /**
     * Same rules as refreshRoadSignsTile, applied to the photo-work add-on and photoWorkBusy.
     */
    private void refreshPhotoWorkTile() {
        if (photoWorkBtnInstall == null) return;
        boolean installed = LansarelAddon.isInstalled(this, "com.lansarel.photo");
        photoWorkBtnInstall.setVisibility(!installed && !photoWorkBusy ? View.VISIBLE : View.GONE);
        photoWorkBtnRun.setVisibility(installed && !photoWorkBusy ? View.VISIBLE : View.GONE);
        photoWorkBtnDelete.setVisibility(installed && !photoWorkBusy ? View.VISIBLE : View.GONE);
        hidePhotoWorkUpdateButton();
        if (photoWorkBusy) return;
        if (photoWorkVersion != null) {
            if (installed) {
                String ver = LansarelAddon.installedVersionName(this, "com.lansarel.photo");
                photoWorkVersion.setText(ver);
                photoWorkVersion.setVisibility(ver.isEmpty() ? View.GONE : View.VISIBLE);
            } else {
                photoWorkVersion.setVisibility(View.GONE);
            }
        }
        if (photoWorkStatus != null) {
            photoWorkStatus.setText(installed
                    ? R.string.photo_work_addon_installed
                    : R.string.photo_work_addon_not_installed);
        }
        if (photoWorkProgress != null) photoWorkProgress.setVisibility(View.GONE);
        if (installed) checkPhotoWorkAddonUpdate();
    }

    /**
     * Uses isRemoteNewer for the decision and info.versionName for the label, like the creator
     * check.
     */
    private void checkPhotoWorkAddonUpdate() {
        try {
            io.execute(() -> {
                boolean updateAvailable = false;
                String label = "";
                try {
                    LansarelApi.AddonLatestInfo info =
                            LansarelApi.fetchAddonLatest(this, "photo_work");
                    int installedCode = LansarelAddon.installedVersionCode(this,
                            "com.lansarel.photo");
                    String installedName = LansarelAddon.installedVersionName(this,
                            "com.lansarel.photo");
                    int remoteCode = info != null ? LansarelAddon.remoteVersionCode(info) : 0;
                    String remoteName = info != null && info.versionName != null
                            ? info.versionName : "";
                    updateAvailable = info != null && info.ok && info.downloadUrl != null
                            && !info.downloadUrl.isEmpty()
                            && LansarelAddon.isRemoteNewer(remoteCode, remoteName,
                            installedCode, installedName);
                    if (updateAvailable) {
                        String whatsNew = "";
                        try {
                            String appInfo = LansarelApi.fetchAppUpdateInfoText(this);
                            whatsNew = LansarelApi.pickAddonWhatsNew(appInfo, info.versionName);
                        } catch (Exception ignored) { }
                        if (whatsNew.isEmpty()) {
                            label = getString(R.string.photo_work_addon_update_ver_fmt, info.versionName);
                        } else {
                            label = getString(R.string.photo_work_addon_update_fmt,
                                    info.versionName, whatsNew);
                        }
                    }
                } catch (Exception ignored) { }
                final boolean show = updateAvailable;
                final String text = label;
                main.post(() -> {
                    if (!LansarelUi.isActivitySafe(this) || photoWorkBusy) return;
                    applyPhotoWorkUpdateButton(show, text);
                });
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Same update-button handling as the walkie tile, for the photo-work tile.
     */
    private void applyPhotoWorkUpdateButton(boolean show, String label) {
        if (photoWorkBtnUpdate == null) return;
        stopPhotoWorkUpdateBlink();
        if (!show) {
            photoWorkBtnUpdate.setVisibility(View.GONE);
            return;
        }
        String text = label != null && !label.isEmpty() ? label
                : getString(R.string.photo_work_addon_update);
        photoWorkBtnUpdate.setText(text);
        photoWorkBtnUpdate.setVisibility(View.VISIBLE);
        photoWorkUpdateBlink = ObjectAnimator.ofFloat(photoWorkBtnUpdate, View.ALPHA,
                1f, 0.45f, 1f);
        photoWorkUpdateBlink.setDuration(900L);
        photoWorkUpdateBlink.setRepeatCount(ObjectAnimator.INFINITE);
        photoWorkUpdateBlink.setRepeatMode(ObjectAnimator.REVERSE);
        photoWorkUpdateBlink.start();
    }

    private void hidePhotoWorkUpdateButton() {
        stopPhotoWorkUpdateBlink();
        if (photoWorkBtnUpdate != null) photoWorkBtnUpdate.setVisibility(View.GONE);
    }

    /**
     * Resets alpha to 1 after cancelling the photo-work pulse.
     */
    private void stopPhotoWorkUpdateBlink() {
        if (photoWorkUpdateBlink != null) {
            photoWorkUpdateBlink.cancel();
            photoWorkUpdateBlink = null;
        }
        if (photoWorkBtnUpdate != null) photoWorkBtnUpdate.setAlpha(1f);
    }

    /**
     * Tile-body tap for photo work, ignored while photoWorkBusy is set.
     */
    private void onPhotoWorkTileActivate() {
        if (photoWorkBusy) return;
        if (LansarelAddon.isInstalled(this, "com.lansarel.photo")) runPhotoWorkAddon();
        else installPhotoWorkAddon();
    }

    /**
     * Usage is recorded as photo_work only after a successful launch.
     */
    private void runPhotoWorkAddon() {
        if (!LansarelAddon.run(this, "com.lansarel.photo", "com.lansarel.addon.RUN")) {
            Toast.makeText(this, R.string.photo_work_addon_run_fail, Toast.LENGTH_LONG).show();
            return;
        }
        recordServiceClickSilent("photo_work");
    }

    /**
     * Same download-then-install flow, with server key photo_work and its own cache file name.
     */
    private void installPhotoWorkAddon() {
        if (photoWorkBusy) return;
        if (LansarelAddon.needsInstallPermission(this)) {
            Toast.makeText(this, R.string.photo_work_addon_need_perm, Toast.LENGTH_LONG).show();
            LansarelAddon.openInstallPermissionSettings(this);
            return;
        }
        photoWorkBusy = true;
        hidePhotoWorkUpdateButton();
        photoWorkBtnInstall.setVisibility(View.GONE);
        photoWorkBtnRun.setVisibility(View.GONE);
        photoWorkBtnDelete.setVisibility(View.GONE);
        if (photoWorkProgress != null) {
            photoWorkProgress.setProgress(0);
            photoWorkProgress.setVisibility(View.VISIBLE);
        }
        if (photoWorkStatus != null) {
            photoWorkStatus.setText(R.string.photo_work_addon_downloading);
        }
        io.execute(() -> {
            try {
                LansarelApi.AddonLatestInfo info =
                        LansarelApi.fetchAddonLatest(this, "photo_work");
                if (info == null || !info.ok || info.downloadUrl == null
                        || info.downloadUrl.isEmpty()) {
                    throw new IllegalStateException(info != null && info.error != null
                            ? info.error : "no_addon_apk");
                }
                File dir = new File(getCacheDir(), "addons");
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                File out = new File(dir, "addon_photo_work.apk");
                LansarelApi.downloadAppUpdateApk(this, info.downloadUrl, out, info.size,
                        pct -> main.post(() -> {
                            if (photoWorkProgress != null) photoWorkProgress.setProgress(pct);
                            if (photoWorkStatus != null) {
                                photoWorkStatus.setText(getString(
                                        R.string.photo_work_addon_progress_fmt, pct));
                            }
                        }));
                main.post(() -> {
                    photoWorkBusy = false;
                    LansarelAddon.installApk(this, out);
                    refreshPhotoWorkTile();
                });
            } catch (Exception e) {
                main.post(() -> {
                    photoWorkBusy = false;
                    String msg = e.getMessage() != null
                            ? e.getMessage() : e.getClass().getSimpleName();
                    Toast.makeText(this, getString(R.string.photo_work_addon_fail, msg),
                            Toast.LENGTH_LONG).show();
                    refreshPhotoWorkTile();
                });
            }
        });
    }

    /**
     * Same rules as refreshRoadSignsTile, applied to the themes add-on and themesBusy.
     */
    private void refreshThemesTile() {
        if (themesBtnInstall == null) return;
        boolean installed = LansarelAddon.isInstalled(this, "com.lansarel.themes");
        themesBtnInstall.setVisibility(!installed && !themesBusy ? View.VISIBLE : View.GONE);
        themesBtnRun.setVisibility(installed && !themesBusy ? View.VISIBLE : View.GONE);
        themesBtnDelete.setVisibility(installed && !themesBusy ? View.VISIBLE : View.GONE);
        hideThemesUpdateButton();
        if (themesBusy) return;
        if (themesVersion != null) {
            if (installed) {
                String ver = LansarelAddon.installedVersionName(this, "com.lansarel.themes");
                themesVersion.setText(ver);
                themesVersion.setVisibility(ver.isEmpty() ? View.GONE : View.VISIBLE);
            } else {
                themesVersion.setVisibility(View.GONE);
            }
        }
        if (themesStatus != null) {
            themesStatus.setText(installed
                    ? R.string.themes_addon_installed
                    : R.string.themes_addon_not_installed);
        }
        if (themesProgress != null) themesProgress.setVisibility(View.GONE);
        if (installed) checkThemesAddonUpdate();
    }

    /**
     * Uses isRemoteNewer for the decision and info.versionName for the label, like the creator
     * check.
     */
    private void checkThemesAddonUpdate() {
        try {
            io.execute(() -> {
                boolean updateAvailable = false;
                String label = "";
                try {
                    LansarelApi.AddonLatestInfo info =
                            LansarelApi.fetchAddonLatest(this, "themes");
                    int installedCode = LansarelAddon.installedVersionCode(this,
                            "com.lansarel.themes");
                    String installedName = LansarelAddon.installedVersionName(this,
                            "com.lansarel.themes");
                    int remoteCode = info != null ? LansarelAddon.remoteVersionCode(info) : 0;
                    String remoteName = info != null && info.versionName != null
                            ? info.versionName : "";
                    updateAvailable = info != null && info.ok && info.downloadUrl != null
                            && !info.downloadUrl.isEmpty()
                            && LansarelAddon.isRemoteNewer(remoteCode, remoteName,
                            installedCode, installedName);
                    if (updateAvailable) {
                        String whatsNew = "";
                        try {
                            String appInfo = LansarelApi.fetchAppUpdateInfoText(this);
                            whatsNew = LansarelApi.pickAddonWhatsNew(appInfo, info.versionName);
                        } catch (Exception ignored) { }
                        if (whatsNew.isEmpty()) {
                            label = getString(R.string.themes_addon_update_ver_fmt, info.versionName);
                        } else {
                            label = getString(R.string.themes_addon_update_fmt,
                                    info.versionName, whatsNew);
                        }
                    }
                } catch (Exception ignored) { }
                final boolean show = updateAvailable;
                final String text = label;
                main.post(() -> {
                    if (!LansarelUi.isActivitySafe(this) || themesBusy) return;
                    applyThemesUpdateButton(show, text);
                });
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Like applyAddonUpdateButton, this also moves the themes update button to the top of its
     * parent's drawing order.
     */
    private void applyThemesUpdateButton(boolean show, String label) {
        if (themesBtnUpdate == null) return;
        stopThemesUpdateBlink();
        if (!show) {
            themesBtnUpdate.setVisibility(View.GONE);
            return;
        }
        String text = label != null && !label.isEmpty() ? label
                : getString(R.string.themes_addon_update);
        themesBtnUpdate.setText(text);
        themesBtnUpdate.setVisibility(View.VISIBLE);
        themesBtnUpdate.bringToFront();
        themesUpdateBlink = ObjectAnimator.ofFloat(themesBtnUpdate, View.ALPHA, 1f, 0.45f, 1f);
        themesUpdateBlink.setDuration(900L);
        themesUpdateBlink.setRepeatCount(ObjectAnimator.INFINITE);
        themesUpdateBlink.setRepeatMode(ObjectAnimator.REVERSE);
        themesUpdateBlink.start();
    }

    private void hideThemesUpdateButton() {
        stopThemesUpdateBlink();
        if (themesBtnUpdate != null) themesBtnUpdate.setVisibility(View.GONE);
    }

    /**
     * Resets alpha to 1 after cancelling the themes pulse.
     */
    private void stopThemesUpdateBlink() {
        if (themesUpdateBlink != null) {
            themesUpdateBlink.cancel();
            themesUpdateBlink = null;
        }
        if (themesBtnUpdate != null) themesBtnUpdate.setAlpha(1f);
    }

    /**
     * Tile-body tap for themes, ignored while themesBusy is set.
     */
    private void onThemesTileActivate() {
        if (themesBusy) return;
        if (LansarelAddon.isInstalled(this, "com.lansarel.themes")) runThemesAddon();
        else installThemesAddon();
    }

    /**
     * Usage is recorded as theme_design, the key the themes slot uses in sortHubByUsage, and only
     * after a successful launch.
     */
    private void runThemesAddon() {
        if (!LansarelAddon.run(this, "com.lansarel.themes", "com.lansarel.addon.RUN")) {
            Toast.makeText(this, R.string.themes_addon_run_fail, Toast.LENGTH_LONG).show();
            return;
        }
        recordServiceClickSilent("theme_design");
    }

    /**
     * Same download-then-install flow, with server key themes and its own cache file name.
     */
    private void installThemesAddon() {
        if (themesBusy) return;
        if (LansarelAddon.needsInstallPermission(this)) {
            Toast.makeText(this, R.string.themes_addon_need_perm, Toast.LENGTH_LONG).show();
            LansarelAddon.openInstallPermissionSettings(this);
            return;
        }
        themesBusy = true;
        hideThemesUpdateButton();
        themesBtnInstall.setVisibility(View.GONE);
        themesBtnRun.setVisibility(View.GONE);
        themesBtnDelete.setVisibility(View.GONE);
        if (themesProgress != null) {
            themesProgress.setProgress(0);
            themesProgress.setVisibility(View.VISIBLE);
        }
        if (themesStatus != null) themesStatus.setText(R.string.themes_addon_downloading);
        io.execute(() -> {
            try {
                LansarelApi.AddonLatestInfo info =
                        LansarelApi.fetchAddonLatest(this, "themes");
                if (info == null || !info.ok || info.downloadUrl == null
                        || info.downloadUrl.isEmpty()) {
                    throw new IllegalStateException(info != null && info.error != null
                            ? info.error : "no_addon_apk");
                }
                File dir = new File(getCacheDir(), "addons");
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                File out = new File(dir, "addon_themes.apk");
                LansarelApi.downloadAppUpdateApk(this, info.downloadUrl, out, info.size,
                        pct -> main.post(() -> {
                            if (themesProgress != null) themesProgress.setProgress(pct);
                            if (themesStatus != null) {
                                themesStatus.setText(getString(
                                        R.string.themes_addon_progress_fmt, pct));
                            }
                        }));
                main.post(() -> {
                    themesBusy = false;
                    LansarelAddon.installApk(this, out);
                    refreshThemesTile();
                });
            } catch (Exception e) {
                main.post(() -> {
                    themesBusy = false;
                    String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    Toast.makeText(this, getString(R.string.themes_addon_fail, msg),
                            Toast.LENGTH_LONG).show();
                    refreshThemesTile();
                });
            }
        });
    }

    /**
     * Finds the order-form views and wires open, back and send. Each listener is set only when its
     * view exists.
     */
    private void wireAppDevOrder() {
        appDevOrderBtn = findViewById(R.id.btn_app_dev_order);
        appDevOrderForm = findViewById(R.id.app_dev_order_form);
        appDevOrderText = findViewById(R.id.app_dev_order_text);
        appDevOrderMsg = findViewById(R.id.app_dev_order_msg);
        appDevOrderSend = findViewById(R.id.app_dev_order_send);
        View back = findViewById(R.id.app_dev_order_back);
        if (appDevOrderBtn != null) appDevOrderBtn.setOnClickListener(v -> openAppDevOrderForm());
        if (back != null) back.setOnClickListener(v -> closeAppDevOrderForm());
        if (appDevOrderSend != null) appDevOrderSend.setOnClickListener(v -> sendAppDevOrder());
    }

    /**
     * Prefilled order text: a greeting, a request, a placeholder line for the task, lines for
     * platforms and deadline, and a contact line. The contact line holds the profile display name
     * and a space when a name is set, then the stored phone, or nothing if no phone is stored.
     */
    private String defaultAppDevOrderText() {
        String name = ProfileDisplayNamePrefs.get(this);
        String phone = SessionPrefs.getPhone(this);
        if (phone == null) phone = "";
        StringBuilder sb = new StringBuilder();
        sb.append("Здравствуйте!\n\n");
        sb.append("Хочу заказать разработку приложения для телефона и компьютера.\n\n");
        sb.append("Что нужно сделать:\n");
        sb.append("— кратко опишите задачу\n\n");
        sb.append("Платформы: Android и веб\n");
        sb.append("Сроки:\n");
        sb.append("Контакт: ").append(!TextUtils.isEmpty(name)
                ? name + " " : "").append(phone).append("\n\n");
        sb.append("Спасибо.");
        return sb.toString();
    }

    /**
     * Swaps the hub for the order form, hiding the order button, the kids and games blocks and the
     * admin section. The admin section's visibility is saved first.
     */
    private void openAppDevOrderForm() {
        View kidsBlock = findViewById(R.id.services_block_kids);
        View gamesBlock = findViewById(R.id.services_block_games);
        View adminSection = findViewById(R.id.games_admin_section);
        appDevAdminPrevVis = adminSection != null ? adminSection.getVisibility() : View.GONE;
        if (appDevOrderBtn != null) appDevOrderBtn.setVisibility(View.GONE);
        if (kidsBlock != null) kidsBlock.setVisibility(View.GONE);
        if (gamesBlock != null) gamesBlock.setVisibility(View.GONE);
        if (adminSection != null) adminSection.setVisibility(View.GONE);
        if (appDevOrderForm != null) appDevOrderForm.setVisibility(View.VISIBLE);
        recordServiceClickSilent("app_dev_order");
        // The template is inserted only when the field is empty, so a draft typed earlier survives
        // closing and reopening the form.
        if (appDevOrderText != null && TextUtils.isEmpty(appDevOrderText.getText())) {
            appDevOrderText.setText(defaultAppDevOrderText());
        }
        if (appDevOrderMsg != null) appDevOrderMsg.setText("");
        if (appDevOrderText != null) appDevOrderText.requestFocus();
    }

    /**
     * Restores the hub. The kids and games blocks always become visible, and the admin section
     * gets back the visibility saved on open.
     */
    private void closeAppDevOrderForm() {
        View kidsBlock = findViewById(R.id.services_block_kids);
        View gamesBlock = findViewById(R.id.services_block_games);
        View adminSection = findViewById(R.id.games_admin_section);
        if (appDevOrderForm != null) appDevOrderForm.setVisibility(View.GONE);
        if (appDevOrderBtn != null) appDevOrderBtn.setVisibility(View.VISIBLE);
        if (kidsBlock != null) kidsBlock.setVisibility(View.VISIBLE);
        if (gamesBlock != null) gamesBlock.setVisibility(View.VISIBLE);
        if (adminSection != null) adminSection.setVisibility(appDevAdminPrevVis);
    }

    /**
     * Chooses the recipient: the first contact whose trimmed, lower-cased title equals a fixed
     * two-word name, or contains both words, and whose id normalizes to a non-empty phone. A
     * matching contact without a usable id is passed over. Without any match the constant phone is
     * used.
     */
    private String findAppDevOrderPeer(List<ContactItem> contacts) {
        if (contacts != null) {
            for (ContactItem c : contacts) {
                if (c == null || TextUtils.isEmpty(c.title)) continue;
                // toLowerCase uses the default locale.
                String t = c.title.trim().toLowerCase();
                if ("иван сидоров".equals(t)
                        || (t.contains("иван") && t.contains("сидоров"))) {
                    String phone = LansarelApi.normalizePhone(c.id);
                    if (!TextUtils.isEmpty(phone)) return phone;
                }
            }
        }
        String fromConst = LansarelApi.normalizePhone(APP_DEV_ORDER_PHONE);
        return fromConst != null ? fromConst : APP_DEV_ORDER_PHONE;
    }

    /**
     * Checks login first, then non-empty text after trimming, and shows each failure in the form's
     * message line. Send stays disabled until the background job reports back.
     */
    private void sendAppDevOrder() {
        String token = SessionPrefs.getToken(this);
        final String text = appDevOrderText != null && appDevOrderText.getText() != null
                ? appDevOrderText.getText().toString().trim() : "";
        if (TextUtils.isEmpty(token)) {
            if (appDevOrderMsg != null) {
                appDevOrderMsg.setText(R.string.app_dev_order_need_login);
            }
            return;
        }
        if (TextUtils.isEmpty(text)) {
            if (appDevOrderMsg != null) {
                appDevOrderMsg.setText(R.string.app_dev_order_need_text);
            }
            return;
        }
        if (appDevOrderMsg != null) appDevOrderMsg.setText(R.string.app_dev_order_sending);
        if (appDevOrderSend != null) appDevOrderSend.setEnabled(false);
        // On io: fetch the contacts (an empty list when none come back), pick the peer, send the
        // text as a message, then look up the display name and avatar among the same contacts for
        // the chat screen.
        io.execute(() -> {
            try {
                LansarelApi.ContactsFetchResult fetched =
                        LansarelApi.fetchContacts(this, token);
                List<ContactItem> contacts = fetched != null && fetched.contacts != null
                        ? fetched.contacts : new ArrayList<>();
                String peerPhone = findAppDevOrderPeer(contacts);
                LansarelApi.sendMessage(this, token, peerPhone, "text", text, null, null);
                // The default peer name is a string resource. The first contact whose normalized
                // id equals the peer phone replaces it with its title, when that title is
                // non-empty.
                String peerName = getString(R.string.app_dev_order_peer_name);
                for (ContactItem c : contacts) {
                    if (c != null && peerPhone.equals(LansarelApi.normalizePhone(c.id))) {
                        if (!TextUtils.isEmpty(c.title)) peerName = c.title;
                        break;
                    }
                }
                String peerAvatar = findAppDevOrderAvatar(contacts, peerPhone);
                final String title = peerName;
                // On success the form closes and the chat opens with the peer's phone, the title
                // and, when known, the avatar.
                main.post(() -> {
                    if (!LansarelUi.isActivitySafe(this)) return;
                    if (appDevOrderSend != null) appDevOrderSend.setEnabled(true);
                    closeAppDevOrderForm();
                    Intent intent = new Intent(this, ChatActivity.class);
                    intent.putExtra("extra_phone", peerPhone);
                    intent.putExtra("extra_title", title);
                    if (!TextUtils.isEmpty(peerAvatar)) {
                        intent.putExtra("extra_peer_avatar", peerAvatar);
                    }
                    startActivity(intent);
                });
            } catch (Exception e) {
                // Any failure in fetching contacts, sending or the lookup re-enables send and
                // shows the reason in the form.
                main.post(() -> {
                    if (appDevOrderSend != null) appDevOrderSend.setEnabled(true);
                    if (appDevOrderMsg != null) {
                        String msg = e.getMessage() != null ? e.getMessage()
                                : e.getClass().getSimpleName();
                        appDevOrderMsg.setText(getString(R.string.app_dev_order_fail, msg));
                    }
                });
            }
        });
    }

    /**
     * Returns the avatar URL of the first contact whose normalized id equals the peer phone. It
     * returns null when nothing matches or either input is missing, and the matched contact's
     * avatar may itself be null.
     */
    private String findAppDevOrderAvatar(List<ContactItem> contacts, String peerPhone) {
        if (contacts == null || TextUtils.isEmpty(peerPhone)) return null;
        for (ContactItem c : contacts) {
            if (c == null) continue;
            if (peerPhone.equals(LansarelApi.normalizePhone(c.id))) {
                return c.avatarUrl;
            }
        }
        return null;
    }
}

/*
 * Hosts the admin web page in a WebView and passes the stored session in the page's query string.
 * Native admin tools sit around the page: a cache size readout, a clear-cache button, an
 * auto-clear toggle and a button that opens the preview stats screen. It also runs a repeating
 * connection test. The test is a chain: scheduleNextPing runs pingHealth on the io thread and
 * posts the result to the main handler. That result is logged, then the next ping is scheduled 2 s
 * later. connectionTestActive and pingGeneration let stopConnectionTest break the chain and
 * discard late results. Cache clearing, cache sizing and pings all share the single io thread, so
 * they run strictly one after another.
 */
package com.lansarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Встроенный просмотр admin.html с сессией из SessionPrefs.
 * Админ: периодический pingHealth + лог round-trip.
 */
public class AdminWebActivity extends AppCompatActivity {

    /**
     * Delay counted from when a result is logged, so the real spacing is the round trip plus 2 s.
     */
    private static final long TEST_INTERVAL_MS = 2_000L;

    private WebView webView;
    private Button btnTest;
    private TextView tvLog;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * True while the ping chain should continue; checked both before a ping starts and again when
     * its result arrives.
     */
    private volatile boolean connectionTestActive;
    /** Changed on stop, so a result from an earlier test run is not taken as part of a new one. */
    private int pingGeneration;

    private TextView tvCacheSize;
    private Button btnClearCache;
    private CheckBox cbAutoClear3am;
    private View connectionBlock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_web);

        webView = findViewById(R.id.webview);
        btnTest = findViewById(R.id.btn_connection_test);
        tvLog = findViewById(R.id.tv_connection_log);
        tvCacheSize = findViewById(R.id.tv_cache_size);
        btnClearCache = findViewById(R.id.btn_clear_cache);
        cbAutoClear3am = findViewById(R.id.cb_auto_clear_cache_3am);
        connectionBlock = findViewById(R.id.admin_connection_block);

        boolean isAdmin = SessionPrefs.isAdmin(this);
        // Non-admins never see the connection and cache block; startConnectionTest and
        // scheduleNextPing also recheck admin rights.
        connectionBlock.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        if (!isAdmin) {
            connectionTestActive = false;
        }

        cbAutoClear3am.setChecked(CachePrefs.isAutoClearAt3am(this));
        cbAutoClear3am.setOnCheckedChangeListener((buttonView, isChecked) -> {
            CachePrefs.setAutoClearAt3am(this, isChecked);
            // The preference is saved before rescheduling so the scheduler reads the new value.
            CacheAlarmScheduler.updateSchedule(this);
        });

        btnClearCache.setOnClickListener(v -> {
            // Disabled until the whole clear finishes, which stops a second clear from being
            // queued behind the first.
            btnClearCache.setEnabled(false);
            io.execute(() -> {
                // Disk clearing blocks, so it runs on the io thread; the Glide memory cache and
                // WebView caches are cleared on the main thread, hence the post.
                AppCacheHelper.clearDiskCachesBlocking(getApplicationContext());
                mainHandler.post(() -> {
                    try {
                        // Each step has its own try so one failure does not skip re-enabling the
                        // button or the reload.
                        Glide.get(AdminWebActivity.this).clearMemory();
                    } catch (Exception ignored) {}
                    try {
                        webView.clearCache(true);
                        WebStorage.getInstance().deleteAllData();
                    } catch (Exception ignored) {}
                    btnClearCache.setEnabled(true);
                    // Queued on the io thread after the clear, so the shown size reflects the
                    // emptied caches.
                    refreshCacheSizeDisplay();
                    Toast.makeText(this, R.string.admin_cache_cleared, Toast.LENGTH_SHORT).show();
                    try {
                        webView.reload();
                    } catch (Exception ignored) {}
                });
            });
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Pages are always fetched from the network rather than served from the WebView cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient());
        // The URL is built once here, so a later change to the session or display preference shows
        // only when the activity is recreated.
        webView.loadUrl(buildAdminUrlWithSession());

        btnTest.setOnClickListener(v -> {
            if (connectionTestActive) stopConnectionTest();
            else startConnectionTest();
        });

        Button btnPrev = findViewById(R.id.btn_admin_preview_stats);
        btnPrev.setOnClickListener(v ->
                startActivity(new Intent(AdminWebActivity.this, AdminPreviewStatsActivity.class)));

        refreshCacheSizeDisplay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume because caches may have grown or been cleared while this
        // screen was hidden.
        refreshCacheSizeDisplay();
    }

    private void refreshCacheSizeDisplay() {
        io.execute(() -> {
            long bytes = AppCacheHelper.totalCacheBytes(this);
            String formatted = AppCacheHelper.formatSize(bytes);
            mainHandler.post(() -> tvCacheSize.setText(
                    getString(R.string.admin_cache_size_fmt, formatted)));
        });
    }

    /**
     * Without a token the bare page URL is returned; with base B, token "a b" and no phone or role
     * it gives B/admin.html?token=a+b&phone=&role=user.
     */
    private String buildAdminUrlWithSession() {
        String base = LansarelApi.workingBase(this);
        String url = base + "/admin.html";
        String token = SessionPrefs.getToken(this);
        if (token == null || token.trim().isEmpty()) return url;
        String phone = SessionPrefs.getPhone(this);
        String role = SessionPrefs.getRole(this);
        StringBuilder sb = new StringBuilder(url)
                .append("?token=").append(enc(token))
                .append("&phone=").append(enc(phone == null ? "" : phone))
                .append("&role=").append(enc(role == null ? "user" : role));
        // The fullPhones flag is added only for admins who enabled full phone numbers in the
        // display preferences.
        if (SessionPrefs.isAdmin(this) && DisplayPrefs.showFullPhonesInContactList(this)) {
            sb.append("&fullPhones=1");
        }
        return sb.toString();
    }

    private static String enc(String s) {
        try {
            // URLEncoder turns a space into '+'; if encoding throws, the raw string is used
            // unchanged.
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void startConnectionTest() {
        if (!SessionPrefs.isAdmin(this)) return;
        connectionTestActive = true;
        btnTest.setText(R.string.btn_connection_test_stop);
        appendLog(getString(R.string.connection_test_started) + "\n");
        scheduleNextPing();
    }

    private void stopConnectionTest() {
        connectionTestActive = false;
        // Bumping the generation makes a ping already in flight discard its result, even if a new
        // test starts before that ping returns.
        pingGeneration++;
        // Cancels a delayed next ping that is already waiting on the handler.
        mainHandler.removeCallbacks(scheduleNextRunnable);
        btnTest.setText(R.string.btn_connection_test);
        appendLog(getString(R.string.connection_test_stopped) + "\n");
    }

    /**
     * Kept in a field so removeCallbacks can find the same Runnable instance that postDelayed
     * queued.
     */
    private final Runnable scheduleNextRunnable = this::scheduleNextPing;

    private void scheduleNextPing() {
        if (!connectionTestActive || !SessionPrefs.isAdmin(this)) return;
        // Captured per ping and compared when the result arrives.
        final int gen = pingGeneration;
        io.execute(() -> {
            LansarelApi.PingResult r = LansarelApi.pingHealth(this);
            mainHandler.post(() -> {
                // Drops the result if the test was stopped, or stopped and restarted, while this
                // ping ran; only a current result logs and schedules the next one.
                if (!connectionTestActive || gen != pingGeneration) return;
                appendLog(formatPingLine(r) + "\n");
                mainHandler.postDelayed(scheduleNextRunnable, TEST_INTERVAL_MS);
            });
        });
    }

    private String formatPingLine(LansarelApi.PingResult r) {
        String ts = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        // An incomplete ping logs its time, round trip and error text, with "?" when no error is
        // set.
        if (!r.completed) {
            String err = r.error != null ? r.error : "?";
            return getString(R.string.connection_test_line_error, ts, r.roundTripMs, err);
        }
        String apiLine = r.jsonOk
                ? getString(R.string.connection_test_api_ok, r.service.isEmpty() ? "—" : r.service)
                : getString(R.string.connection_test_api_bad);
        return getString(R.string.connection_test_line_ok, ts, r.httpCode, r.roundTripMs,
                apiLine, r.url);
    }

    private void appendLog(String chunk) {
        CharSequence old = tvLog.getText();
        String next = (old == null ? "" : old.toString()) + chunk;
        // Limit -1 keeps trailing empty strings, so the final newline yields an empty last entry;
        // with 81 entries the first one is dropped and 80 remain.
        String[] lines = next.split("\n", -1);
        int maxLines = 80;
        if (lines.length > maxLines) {
            StringBuilder sb = new StringBuilder();
            for (int i = lines.length - maxLines; i < lines.length; i++) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(lines[i]);
            }
            next = sb.toString();
        }
        tvLog.setText(next);
        if (tvLog.getParent() instanceof ScrollView) {
            ScrollView sv = (ScrollView) tvLog.getParent();
            // Posted so the scroll happens after the new text has been laid out.
            sv.post(() -> sv.fullScroll(View.FOCUS_DOWN));
        }
    }

    @Override
    protected void onDestroy() {
        connectionTestActive = false;
        // A null token removes every pending callback and message, including a waiting next ping
        // and results already posted.
        mainHandler.removeCallbacksAndMessages(null);
        io.shutdownNow();
        super.onDestroy();
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        // Back first steps through the WebView's own history and only leaves the screen when there
        // is none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}

/*
 * Admin-only diagnostic screen that repeatedly pings a health endpoint on the primary API base
 * and, when a distinct backup base exists, on the backup too, appending timestamped results to two
 * scrolling logs. Each log has a start/stop toggle driving a self-rescheduling runnable: the
 * main-thread handler runs it, it hands the blocking ping to a two-thread pool, and the result
 * hops back to the UI thread, which appends a line and schedules the next round. A per-log
 * generation counter discards results belonging to a run that was stopped or restarted. The screen
 * also switches between automatic and manual server selection through LansarelApi calls, and a
 * ticker refreshes the active-base label every two seconds until onDestroy stops everything.
 */
package com.lansarel.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectionTestActivity extends AppCompatActivity {

    /**
     * Gap between receiving one result and starting the next ping; since the next round is posted
     * only after a result arrives, one log never has two pings in flight.
     */
    private static final long INTERVAL_MS = 2000L;
    /**
     * Per-log cap; appendLine keeps only the newest characters beyond this.
     */
    private static final int MAX_LOG_CHARS = 14000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Two threads let the primary and backup loops each have a ping running at the same time.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);

    private TextView tvPrimary;
    private TextView tvBackup;
    private ScrollView scrollPrimary;
    private ScrollView scrollBackup;
    private Button btnPrimary;
    private Button btnBackup;
    private TextView tvCurrentActiveBase;
    private CheckBox cbAuto;
    private CheckBox cbManual;
    private RadioGroup rgManual;
    private RadioButton rbExternal;
    private RadioButton rbPrimary;

    private String basePrimary = "";
    private String baseBackup = "";

    private boolean primaryRunning;
    private boolean backupRunning;
    /**
     * Generations are bumped on every start, so a result carrying an older value is ignored.
     * Example: stop and restart while a ping is pending: the pending ping captured gen 1, restart
     * makes it 2, and its result is dropped instead of starting a second chain alongside the new
     * one.
     */
    private int primaryGen;
    private int backupGen;

    private final Runnable primaryLoop =
            new Runnable() {
                @Override
                public void run() {
                    if (!primaryRunning) {
                        return;
                    }
                    // Captured on the main thread at dispatch and compared when the result
                    // returns.
                    final int gen = primaryGen;
                    io.execute(
                            () -> {
                                // Blocking network call runs on a pool thread, off the main
                                // thread.
                                LansarelApi.PingResult r =
                                        LansarelApi.pingHealthFixedBase(ConnectionTestActivity.this, LansarelApi.primaryApiBase(ConnectionTestActivity.this));
                                runOnUiThread(
                                        () -> {
                                            // Drops results after a stop, a restart or onDestroy;
                                            // without this a stopped log would keep rescheduling
                                            // itself.
                                            if (!primaryRunning || gen != primaryGen) {
                                                return;
                                            }
                                            appendLine(tvPrimary, scrollPrimary, formatResult(r));
                                            // Rescheduling only here makes the loop fixed-delay
                                            // after each response, not fixed-rate.
                                            mainHandler.postDelayed(primaryLoop, INTERVAL_MS);
                                        });
                            });
                }
            };

    private final Runnable backupLoop =
            new Runnable() {
                @Override
                public void run() {
                    if (!backupRunning) {
                        return;
                    }
                    final int gen = backupGen;
                    io.execute(
                            () -> {
                                LansarelApi.PingResult r =
                                        LansarelApi.pingHealthFixedBase(ConnectionTestActivity.this, LansarelApi.backupApiBase(ConnectionTestActivity.this));
                                runOnUiThread(
                                        () -> {
                                            if (!backupRunning || gen != backupGen) {
                                                return;
                                            }
                                            appendLine(tvBackup, scrollBackup, formatResult(r));
                                            mainHandler.postDelayed(backupLoop, INTERVAL_MS);
                                        });
                            });
                }
            };

    /**
     * Re-posts itself every two seconds for the activity's whole life; only onDestroy removes it.
     */
    private final Runnable activeBaseTicker =
            new Runnable() {
                @Override
                public void run() {
                    refreshActiveBaseLabel();
                    mainHandler.postDelayed(this, 2000L);
                }
            };

    /**
     * SimpleDateFormat is not thread-safe; it is used only from formatResult, which runs on the UI
     * thread.
     */
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing before setContentView leaves no views bound and nothing posted, so onDestroy's
        // cleanup has nothing to cancel.
        if (!SessionPrefs.isAdmin(this)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_connection_test);

        TextView appVer = findViewById(R.id.tv_connection_app_version);
        appVer.setText(
                getString(
                        R.string.connection_test_app_version,
                        "0.1.1177",
                        1177));

        TextView hint = findViewById(R.id.connection_test_hint);
        hint.setText(R.string.connection_test_hint);

        tvPrimary = findViewById(R.id.tv_log_primary);
        tvBackup = findViewById(R.id.tv_log_backup);
        scrollPrimary = findViewById(R.id.scroll_log_primary);
        scrollBackup = findViewById(R.id.scroll_log_backup);
        btnPrimary = findViewById(R.id.btn_toggle_primary);
        btnBackup = findViewById(R.id.btn_toggle_backup);
        tvCurrentActiveBase = findViewById(R.id.tv_current_active_base);
        cbAuto = findViewById(R.id.cb_auto_select);
        cbManual = findViewById(R.id.cb_manual_select);
        rgManual = findViewById(R.id.rg_manual_servers);
        rbExternal = findViewById(R.id.rb_external);
        rbPrimary = findViewById(R.id.rb_primary);

        TextView primaryTitle = findViewById(R.id.tv_primary_title);
        TextView backupTitle = findViewById(R.id.tv_backup_title);

        basePrimary = LansarelApi.primaryApiBase(this);
        baseBackup = LansarelApi.backupApiBase(this);
        primaryTitle.setText(getString(R.string.connection_test_primary_label, basePrimary));
        // A backup counts only when non-null, non-empty and not equal to the primary; otherwise
        // its column and the manual controls are hidden and selection is forced to automatic with
        // the primary as manual base. Example: both bases the same string gives a single-column
        // screen.
        boolean hasBackup = baseBackup != null && !baseBackup.isEmpty() && !baseBackup.equals(basePrimary);
        if (hasBackup) {
            backupTitle.setText(getString(R.string.connection_test_backup_label, baseBackup));
            rbExternal.setText(getString(R.string.connection_manual_external, baseBackup));
        } else {
            backupTitle.setVisibility(View.GONE);
            btnBackup.setVisibility(View.GONE);
            scrollBackup.setVisibility(View.GONE);
            tvBackup.setVisibility(View.GONE);
            rbExternal.setVisibility(View.GONE);
            cbManual.setVisibility(View.GONE);
            rgManual.setVisibility(View.GONE);
            cbAuto.setChecked(true);
            LansarelApi.setManualServerSelection(this, false);
            LansarelApi.setManualSelectedBase(this, basePrimary);
        }
        rbPrimary.setText(getString(R.string.connection_manual_primary, basePrimary));

        // Needs basePrimary and baseBackup set above, since it recomputes hasBackup from them.
        bindModeControls();
        refreshActiveBaseLabel();
        mainHandler.post(activeBaseTicker);

        btnPrimary.setOnClickListener(v -> togglePrimary());
        // The hidden backup button gets no listener.
        if (hasBackup) {
            btnBackup.setOnClickListener(v -> toggleBackup());
        }

        findViewById(R.id.btn_back_connection_test).setOnClickListener(v -> finish());
    }

    private void bindModeControls() {
        boolean hasBackup = baseBackup != null && !baseBackup.isEmpty() && !baseBackup.equals(basePrimary);
        if (!hasBackup) {
            return;
        }
        boolean manual = LansarelApi.isManualServerSelection(this);
        cbAuto.setChecked(!manual);
        cbManual.setChecked(manual);
        rgManual.setEnabled(manual);
        for (int i = 0; i < rgManual.getChildCount(); i++) {
            rgManual.getChildAt(i).setEnabled(manual);
        }
        // Any stored value other than the exact primary string is treated as the backup and
        // rewritten to baseBackup, so a stale stored base is replaced.
        String selected = LansarelApi.getManualSelectedBase(this);
        if (selected.equals(basePrimary)) {
            rbPrimary.setChecked(true);
        } else {
            rbExternal.setChecked(true);
            LansarelApi.setManualSelectedBase(this, baseBackup);
        }

        // The two checkboxes behave like a radio pair: clicking the already-checked one re-checks
        // it, so exactly one stays checked.
        cbAuto.setOnClickListener(v -> {
            cbAuto.setChecked(true);
            cbManual.setChecked(false);
            LansarelApi.setManualServerSelection(this, false);
            setManualControlsEnabled(false);
            refreshActiveBaseLabel();
        });
        cbManual.setOnClickListener(v -> {
            cbManual.setChecked(true);
            cbAuto.setChecked(false);
            LansarelApi.setManualServerSelection(this, true);
            setManualControlsEnabled(true);
            // The radio state set in bindModeControls decides which base becomes the manual
            // choice; anything but primary falls back to external.
            if (rbPrimary.isChecked()) {
                LansarelApi.setManualSelectedBase(this, basePrimary);
            } else {
                rbExternal.setChecked(true);
                LansarelApi.setManualSelectedBase(this, baseBackup);
            }
            refreshActiveBaseLabel();
        });
        // Attached after the radios were initialised, so those initial checks do not fire it;
        // changes made in automatic mode are ignored.
        rgManual.setOnCheckedChangeListener((group, checkedId) -> {
            if (!LansarelApi.isManualServerSelection(this)) {
                return;
            }
            if (checkedId == R.id.rb_primary) {
                LansarelApi.setManualSelectedBase(this, basePrimary);
            } else if (checkedId == R.id.rb_external) {
                LansarelApi.setManualSelectedBase(this, baseBackup);
            }
            refreshActiveBaseLabel();
        });
    }

    private void setManualControlsEnabled(boolean enabled) {
        rgManual.setEnabled(enabled);
        for (int i = 0; i < rgManual.getChildCount(); i++) {
            rgManual.getChildAt(i).setEnabled(enabled);
        }
    }

    private void refreshActiveBaseLabel() {
        String active;
        // Manual mode shows the stored manual base as is; automatic mode shows ApiBaseStore's
        // base, falling back to the primary when it is null or blank.
        if (LansarelApi.isManualServerSelection(this)) {
            active = LansarelApi.getManualSelectedBase(this);
        } else {
            active = ApiBaseStore.getActiveBase(this);
            if (active == null || active.trim().isEmpty()) {
                active = basePrimary;
            }
        }
        tvCurrentActiveBase.setText(getString(R.string.connection_active_base, active));
    }

    private void togglePrimary() {
        if (primaryRunning) {
            stopPrimary();
        } else {
            startPrimary();
        }
    }

    private void toggleBackup() {
        if (backupRunning) {
            stopBackup();
        } else {
            startBackup();
        }
    }

    /**
     * Bumping the generation before posting invalidates any result still pending from an earlier
     * run, and removeCallbacks keeps only one queued loop.
     */
    private void startPrimary() {
        primaryRunning = true;
        primaryGen++;
        btnPrimary.setText(R.string.btn_connection_test_stop);
        appendLine(tvPrimary, scrollPrimary, getString(R.string.connection_test_started));
        mainHandler.removeCallbacks(primaryLoop);
        mainHandler.post(primaryLoop);
    }

    /**
     * A ping already running is not cancelled; its result is discarded by the running check in the
     * loop.
     */
    private void stopPrimary() {
        primaryRunning = false;
        mainHandler.removeCallbacks(primaryLoop);
        btnPrimary.setText(R.string.btn_connection_test);
        appendLine(tvPrimary, scrollPrimary, getString(R.string.connection_test_stopped));
    }

    private void startBackup() {
        backupRunning = true;
        backupGen++;
        btnBackup.setText(R.string.btn_connection_test_stop);
        appendLine(tvBackup, scrollBackup, getString(R.string.connection_test_started));
        mainHandler.removeCallbacks(backupLoop);
        mainHandler.post(backupLoop);
    }

    private void stopBackup() {
        backupRunning = false;
        mainHandler.removeCallbacks(backupLoop);
        btnBackup.setText(R.string.btn_connection_test);
        appendLine(tvBackup, scrollBackup, getString(R.string.connection_test_stopped));
    }

    /**
     * Failed pings give timestamp, round-trip time and the error, or "?" without one; completed
     * pings add HTTP code, a JSON verdict naming the service when valid, and the URL.
     */
    private String formatResult(LansarelApi.PingResult r) {
        String ts = timeFmt.format(new Date());
        if (!r.completed) {
            return getString(
                    R.string.connection_test_line_error,
                    ts,
                    r.roundTripMs,
                    r.error != null ? r.error : "?");
        }
        String jsonPart =
                r.jsonOk
                        ? getString(R.string.connection_test_api_ok, r.service)
                        : getString(R.string.connection_test_api_bad);
        return getString(
                R.string.connection_test_line_ok,
                ts,
                r.httpCode,
                r.roundTripMs,
                jsonPart,
                r.url);
    }

    /**
     * Example: a 13,990-char log plus a newline and a 20-char line is 14,011 chars, so the first
     * 11 are cut, possibly splitting the oldest line. Scrolling is posted so it runs after the new
     * text is laid out.
     */
    private static void appendLine(TextView tv, ScrollView sv, String line) {
        CharSequence cur = tv.getText();
        String next = cur == null || cur.length() == 0 ? line : cur + "\n" + line;
        if (next.length() > MAX_LOG_CHARS) {
            next = next.substring(next.length() - MAX_LOG_CHARS);
        }
        tv.setText(next);
        sv.post(() -> sv.fullScroll(View.FOCUS_DOWN));
    }

    @Override
    protected void onDestroy() {
        // Clearing the flags first makes any result already queued through runOnUiThread return
        // without re-posting; shutdownNow then interrupts pings still running.
        primaryRunning = false;
        backupRunning = false;
        mainHandler.removeCallbacks(activeBaseTicker);
        mainHandler.removeCallbacks(primaryLoop);
        mainHandler.removeCallbacks(backupLoop);
        io.shutdownNow();
        super.onDestroy();
    }
}

/*
 * Screen that shows the cache size and last-clear time, lets the user toggle automatic clearing,
 * and clears caches on demand. Disk work runs on one background thread, and its results are posted
 * back to the main thread to update views. Toggling the checkbox stores the preference and then
 * asks the alarm scheduler to update. The executor is shut down in onDestroy.
 */
package com.lansarel.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Налаштування кешу: розмір, дата останнього очищення, автоочищення о 3:00 і ручне очищення. */
public final class CacheSettingsActivity extends AppCompatActivity {

    /**
     * A single thread, so a clear and any size refreshes run one at a time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    private TextView tvSize;
    private TextView tvLast;
    private View btnClear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cache_settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.cache_settings_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        tvSize = findViewById(R.id.cache_settings_size);
        tvLast = findViewById(R.id.cache_settings_last_cleared);
        btnClear = findViewById(R.id.btn_cache_clear);

        CheckBox auto = findViewById(R.id.cache_settings_auto_3am);
        auto.setChecked(CachePrefs.isAutoClearAt3am(this));
        auto.setOnCheckedChangeListener((buttonView, isChecked) -> {
            CachePrefs.setAutoClearAt3am(this, isChecked);
            CacheAlarmScheduler.updateSchedule(this);
        });

        btnClear.setOnClickListener(v -> {
            // Stays disabled until the clear finishes, so repeated taps cannot queue more clears.
            btnClear.setEnabled(false);
            io.execute(() -> {
                AppCacheHelper.clearDiskCachesBlocking(getApplicationContext());
                main.post(() -> {
                    try {
                        // Glide's memory cache is cleared on the main thread after the disk
                        // caches. Any failure is ignored, so the button is still re-enabled.
                        Glide.get(this).clearMemory();
                    } catch (Exception ignored) {
                    }
                    btnClear.setEnabled(true);
                    // After onDestroy the executor rejects new tasks, so starting a refresh then
                    // would throw.
                    if (!io.isShutdown()) {
                        refreshSize();
                    }
                    Toast.makeText(this, R.string.admin_cache_cleared, Toast.LENGTH_SHORT).show();
                });
            });
        });

        Button back = findViewById(R.id.cache_settings_btn_back);
        back.setOnClickListener(v -> finish());

        refreshSize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every return to the screen so that size changes made elsewhere show up. The
        // first onResume repeats the refresh already started in onCreate.
        refreshSize();
    }

    private void refreshSize() {
        io.execute(() -> {
            long sum = AppCacheHelper.totalCacheBytes(this);
            long last = CachePrefs.getLastClearedMs(this);
            main.post(() -> {
                tvSize.setText(getString(R.string.admin_cache_size_fmt, AppCacheHelper.formatSize(sum)));
                // For example, a stored value of 0 shows the "never" text instead of a 1970 date.
                if (last <= 0L) {
                    tvLast.setText(R.string.cache_settings_last_never);
                } else {
                    // A new formatter is made on each call because SimpleDateFormat instances are
                    // not thread-safe.
                    String dt = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(last));
                    tvLast.setText(getString(R.string.cache_settings_last_fmt, dt));
                }
            });
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running task and drops any queued ones.
        io.shutdownNow();
        super.onDestroy();
    }
}

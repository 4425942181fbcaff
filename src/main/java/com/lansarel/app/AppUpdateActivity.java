package com.lansarel.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Обновление приложения: последняя версия с сервера и её «что нового», скачивание APK с ходом
 * загрузки и передача его установщику. С {@code lansarel_auto_start_update} скачивание начинается
 * само, если версия новее установленной.
 */
public class AppUpdateActivity extends AppCompatActivity {

    public static final String EXTRA_AUTO_START = "lansarel_auto_start_update";
    /** Версия этой сборки (как в манифесте). */
    private static final int INSTALLED_VERSION_CODE = 1177;

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView tvStatus;
    private TextView tvInfo;
    private ProgressBar progress;
    private Button btnUpdate;
    private LansarelApi.AppUpdateLatestInfo latest;
    private boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.app_update_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        tvStatus = findViewById(R.id.app_update_status);
        tvInfo = findViewById(R.id.app_update_info);
        progress = findViewById(R.id.app_update_progress);
        btnUpdate = findViewById(R.id.btn_app_update_start);
        btnUpdate.setEnabled(false);
        btnUpdate.setOnClickListener(v -> startDownload());
        final boolean autoStart = getIntent() != null
                && getIntent().getBooleanExtra(EXTRA_AUTO_START, false);
        tvStatus.setText(R.string.app_update_checking);
        io.execute(() -> {
            LansarelApi.AppUpdateLatestInfo info = null;
            String whatsNew = "";
            String err = null;
            try {
                info = LansarelApi.fetchAppUpdateLatest(this);
                if (info.ok) {
                    whatsNew = LansarelApi.pickUpdateInfoLineForVersion(
                            LansarelApi.fetchAppUpdateInfoText(this), info.versionName, info.versionCode);
                }
            } catch (Exception e) {
                err = e.getMessage() != null ? e.getMessage() : "error";
            }
            final LansarelApi.AppUpdateLatestInfo fInfo = info;
            final String fWhatsNew = whatsNew;
            final String fErr = err;
            main.post(() -> {
                if (!LansarelUi.isActivitySafe(this)) return;
                if (fErr != null) {
                    tvStatus.setText(getString(R.string.app_update_failed, fErr));
                    return;
                }
                latest = fInfo;
                boolean newer = fInfo.ok && !TextUtils.isEmpty(fInfo.downloadUrl)
                        && fInfo.versionCode > INSTALLED_VERSION_CODE;
                tvInfo.setText(fWhatsNew);
                if (!newer) {
                    tvStatus.setText(R.string.app_update_latest_installed);
                    return;
                }
                tvStatus.setText(getString(R.string.app_update_available, fInfo.versionName, fInfo.versionCode));
                btnUpdate.setEnabled(true);
                if (autoStart) startDownload();
            });
        });
    }

    private void startDownload() {
        if (busy || latest == null) return;
        busy = true;
        btnUpdate.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(0);
        tvStatus.setText(R.string.app_update_downloading);
        final LansarelApi.AppUpdateLatestInfo info = latest;
        io.execute(() -> {
            try {
                LansarelAddon.clearAppCachesForInstall(this);
                File dir = new File(getCacheDir(), "addons");
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                File out = new File(dir, "lansarel_" + info.versionCode + ".apk");
                LansarelApi.downloadAppUpdateApk(this, info.downloadUrl, out, info.size,
                        pct -> main.post(() -> {
                            progress.setProgress(pct);
                            tvStatus.setText(getString(R.string.app_update_progress_fmt, pct));
                        }));
                main.post(() -> {
                    busy = false;
                    if (!LansarelUi.isActivitySafe(this)) return;
                    tvStatus.setText(R.string.app_update_install);
                    btnUpdate.setEnabled(true);
                    // The installer is the device's; without the permission the settings screen
                    // opens first.
                    if (LansarelAddon.needsInstallPermission(this)) {
                        Toast.makeText(this, R.string.themes_addon_need_perm, Toast.LENGTH_LONG).show();
                        LansarelAddon.openInstallPermissionSettings(this);
                        return;
                    }
                    LansarelAddon.installApk(this, out);
                });
            } catch (Exception e) {
                final String msg = e.getMessage() != null ? e.getMessage() : "error";
                main.post(() -> {
                    busy = false;
                    if (!LansarelUi.isActivitySafe(this)) return;
                    progress.setVisibility(View.GONE);
                    btnUpdate.setEnabled(true);
                    tvStatus.setText(getString(R.string.app_update_failed, msg));
                });
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        io.shutdownNow();
        super.onDestroy();
    }
}

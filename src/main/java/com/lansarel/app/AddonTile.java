/*
 * Drives one addon row: it shows Install, Run and Delete according to whether the package is
 * installed, and offers a pulsing update chip when the server reports a newer build. refresh()
 * redraws the row and, for an installed package, starts checkUpdate(), which fetches version info
 * on the io executor and posts the result back through the main handler. install() switches the
 * row into a downloading state, downloads the APK into the cache on io, posts progress to the main
 * handler, then passes the file to the installer and redraws. The busy flag and the checkGen
 * counter are the state that ties these paths together, and destroy() stops the running animation.
 */
package com.lansarel.app;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * One addon tile: blinking Update chip when a newer APK exists.
 */
final class AddonTile {
    private final AppCompatActivity act;
    private final ExecutorService io;
    private final Handler main;
    private final String addonId;
    private final String pkg;
    private final String action;
    private final int textNotInstalled;
    private final int textInstalled;
    private final int textDownloading;

    private final TextView status;
    private final TextView version;
    private final TextView btnInstall;
    private final TextView btnUpdate;
    private final TextView btnRun;
    private final TextView btnDelete;
    private final ProgressBar progress;

    /**
     * Animator for the update chip; it is non-null only while the chip is pulsing, and stopBlink()
     * cancels it and sets it back to null.
     */
    private android.animation.ObjectAnimator blink;
    /**
     * Set when a download starts and cleared in the posted success or failure callback; while
     * true, row clicks are ignored, buttons stay hidden and refresh() returns before redrawing.
     */
    private boolean busy;
    /**
     * Generation of the update check. refresh() increments it, and each pending check compares its
     * captured value before showing a result. Example: refresh #1 sets 1 and starts a check;
     * refresh #2 sets 2 before that check returns, so the first result sees 1 != 2 and is dropped.
     */
    private int checkGen;

    /**
     * Views are looked up on the activity, not on row. status, version and progress are
     * null-checked before each use, but the four buttons are used directly, so their ids must
     * resolve.
     */
    AddonTile(
            AppCompatActivity act,
            ExecutorService io,
            Handler main,
            String addonId,
            String pkg,
            String viewAction,
            int textNotInstalledRes,
            int textInstalledRes,
            int textDownloadingRes,
            View row,
            int statusId,
            int versionId,
            int installId,
            int updateId,
            int runId,
            int deleteId,
            int progressId
    ) {
        this.act = act;
        this.io = io;
        this.main = main;
        this.addonId = addonId;
        this.pkg = pkg;
        this.action = viewAction;
        this.textNotInstalled = textNotInstalledRes;
        this.textInstalled = textInstalledRes;
        this.textDownloading = textDownloadingRes;
        status = act.findViewById(statusId);
        version = act.findViewById(versionId);
        btnInstall = act.findViewById(installId);
        btnUpdate = act.findViewById(updateId);
        btnRun = act.findViewById(runId);
        btnDelete = act.findViewById(deleteId);
        progress = act.findViewById(progressId);

        // A row tap while busy does nothing; otherwise it launches the addon if it is installed,
        // else starts a download.
        row.setOnClickListener(
                v -> {
                    if (busy) {
                        return;
                    }
                    if (LansarelAddon.isInstalled(act, pkg)) {
                        run();
                    } else {
                        install();
                    }
                });
        btnInstall.setOnClickListener(v -> install());
        btnUpdate.setOnClickListener(v -> install());
        btnRun.setOnClickListener(v -> run());
        btnDelete.setOnClickListener(v -> LansarelAddon.uninstall(act, pkg));
    }

    /**
     * Button visibility is set even while busy, so buttons stay hidden during a download. Example:
     * installed and not busy gives Install hidden, Run and Delete shown.
     */
    void refresh() {
        boolean installed = LansarelAddon.isInstalled(act, pkg);
        btnInstall.setVisibility(installed || busy ? View.GONE : View.VISIBLE);
        btnRun.setVisibility(installed && !busy ? View.VISIBLE : View.GONE);
        btnDelete.setVisibility(installed && !busy ? View.VISIBLE : View.GONE);
        // The chip is hidden and the generation bumped before the busy return, so a check still in
        // flight can never put the chip back over a new state.
        hideUpdate();
        checkGen++;
        if (busy) {
            return;
        }
        if (version != null) {
            // An empty name (not installed) also hides the version view.
            String ver = installed ? LansarelAddon.installedVersionName(act, pkg) : "";
            version.setText(ver);
            version.setVisibility(ver.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (status != null) {
            status.setText(installed ? textInstalled : textNotInstalled);
        }
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        if (installed) {
            checkUpdate();
        }
    }

    void destroy() {
        stopBlink();
    }

    /**
     * Runs on io: fetches the latest info and reads the installed code and name. A chip is only
     * offered when the response is ok, carries a non-empty download URL and isRemoteNewer agrees;
     * a null response gives remote code 0 and no chip. Any exception leaves hasNew false.
     */
    private void checkUpdate() {
        final int gen = checkGen;
        try {
            io.execute(() -> {
                boolean hasNew = false;
                String chipText = "";
                try {
                    LansarelApi.AddonLatestInfo latest = LansarelApi.fetchAddonLatest(act, addonId);
                    int instCode = LansarelAddon.installedVersionCode(act, pkg);
                    String instName = LansarelAddon.installedVersionName(act, pkg);
                    int remoteCode =
                            latest != null ? LansarelAddon.remoteVersionCode(latest) : 0;
                    String remoteName =
                            latest != null && latest.versionName != null ? latest.versionName : "";
                    hasNew =
                            latest != null
                                    && latest.ok
                                    && latest.downloadUrl != null
                                    && !latest.downloadUrl.isEmpty()
                                    && LansarelAddon.isRemoteNewer(remoteCode, remoteName, instCode, instName);
                    if (hasNew) {
                        chipText = act.getString(R.string.themes_addon_update_ver_fmt, remoteName);
                    }
                } catch (Exception ignored) {
                    // no chip when the check fails
                }
                final boolean show = hasNew;
                final String chip = chipText;
                main.post(
                        () -> {
                            // The result is dropped if the activity is gone, a download started
                            // or a later refresh ran meanwhile. The chip must not reappear over a
                            // running install.
                            if (!LansarelUi.isActivitySafe(act) || busy || gen != checkGen) {
                                return;
                            }
                            showUpdate(show, chip);
                        });
            });
        } catch (RejectedExecutionException ignored) {
            // executor already shut down
        }
    }

    /**
     * Stops any previous animator first, so at most one runs at a time. An empty chip text falls
     * back to the generic update label.
     */
    private void showUpdate(boolean show, String chipText) {
        stopBlink();
        if (!show) {
            btnUpdate.setVisibility(View.GONE);
            return;
        }
        btnUpdate.setText(
                chipText.isEmpty() ? act.getString(R.string.themes_addon_update) : chipText);
        btnUpdate.setVisibility(View.VISIBLE);
        // Alpha runs 1 → 0.45 → 1 over 900 ms and repeats forever in reverse mode; it stops only
        // through stopBlink().
        blink =
                android.animation.ObjectAnimator.ofFloat(
                        btnUpdate, View.ALPHA, 1f, 0.45f, 1f);
        blink.setDuration(900);
        blink.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        blink.setRepeatMode(android.animation.ValueAnimator.REVERSE);
        blink.start();
    }

    private void hideUpdate() {
        stopBlink();
        btnUpdate.setVisibility(View.GONE);
    }

    private void stopBlink() {
        if (blink != null) {
            blink.cancel();
            blink = null;
        }
        // Cancelling leaves the alpha wherever the animation was, so it is reset to fully opaque.
        btnUpdate.setAlpha(1f);
    }

    private void run() {
        // Usage is counted before the launch attempt, even if the launch then fails.
        HubUsage.count(act, addonId);
        if (!LansarelAddon.run(act, pkg, action)) {
            Toast.makeText(act, R.string.themes_addon_run_fail, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Install permission is checked first: without it the settings screen opens and nothing else
     * changes. Otherwise busy is set and the row is switched to the downloading state before the
     * background task is queued.
     */
    private void install() {
        if (busy) {
            return;
        }
        if (LansarelAddon.needsInstallPermission(act)) {
            Toast.makeText(act, R.string.themes_addon_need_perm, Toast.LENGTH_LONG).show();
            LansarelAddon.openInstallPermissionSettings(act);
            return;
        }
        busy = true;
        hideUpdate();
        btnInstall.setVisibility(View.GONE);
        btnRun.setVisibility(View.GONE);
        btnDelete.setVisibility(View.GONE);
        if (progress != null) {
            progress.setProgress(0);
            progress.setVisibility(View.VISIBLE);
        }
        if (status != null) {
            status.setText(textDownloading);
        }
        io.execute(() -> {
            try {
                // Caches are cleared and the latest info is fetched again at download time. A
                // missing response, a not-ok response or an empty URL throws with the server's
                // error text or "no_addon_apk", which ends in the failure toast.
                LansarelAddon.clearAppCachesForInstall(act);
                LansarelApi.AddonLatestInfo info = LansarelApi.fetchAddonLatest(act, addonId);
                if (info == null || !info.ok || info.downloadUrl == null || info.downloadUrl.isEmpty()) {
                    throw new IllegalStateException(
                            info != null && info.error != null ? info.error : "no_addon_apk");
                }
                File dir = new File(act.getCacheDir(), "addons");
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                // The version code and the current time make each download a separate file.
                // Example: addon "x", versionCode 5 gives addon_x_v5_<millis>.apk.
                File apk = new File(
                        dir,
                        "addon_" + addonId + "_v" + info.versionCode + "_"
                                + System.currentTimeMillis() + ".apk");
                LansarelApi.downloadAppUpdateApk(
                        act, info.downloadUrl, apk, info.size,
                        percent -> main.post(() -> {
                            if (progress != null) {
                                progress.setProgress(percent);
                            }
                            if (status != null) {
                                status.setText(
                                        act.getString(R.string.themes_addon_progress_fmt, percent));
                            }
                        }));
                main.post(() -> {
                    // busy is cleared before refresh() so the refresh redraws the buttons and
                    // starts a new update check rather than returning early.
                    busy = false;
                    LansarelAddon.installApk(act, apk);
                    refresh();
                });
            } catch (Exception e) {
                main.post(() -> {
                    busy = false;
                    // The failure text uses the exception message, or the exception's simple class
                    // name when the message is null.
                    Toast.makeText(
                                    act,
                                    act.getString(
                                            R.string.themes_addon_fail,
                                            e.getMessage() != null
                                                    ? e.getMessage()
                                                    : e.getClass().getSimpleName()),
                                    Toast.LENGTH_LONG)
                            .show();
                    refresh();
                });
            }
        });
    }
}

/*
 * Runs process-wide start-up in onCreate. It sets up error logging, JVM network properties, an API
 * base reset on version change plus a background host probe, and notification channels. It also
 * schedules alarms and reminders, registers activity lifecycle overlays, and restarts duty and
 * listening services that were left active. The class also supplies a default WorkManager
 * configuration.
 */
package com.lansarel.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

public class LansarelApplication extends Application implements Configuration.Provider {
    private static final String PREF_LIFECYCLE = "lansarel_lifecycle";
    private static final String K_LAST_VERSION_CODE = "last_version_code";

    @Override
    public void onCreate() {
        super.onCreate();
        LansarelErrorLog.installCrashHandler(this);
        LansarelErrorLog.scheduleUpload(this);
        // Prefer IPv4 and keep DNS cache lifetimes short.
        try {
            System.setProperty("java.net.preferIPv4Stack", "true");
            System.setProperty("networkaddress.cache.ttl", "10");
            System.setProperty("networkaddress.cache.negative.ttl", "5");
        } catch (Throwable ignored) {
        }
        maybeResetApiBaseOnUpgrade();
        purgeRetiredApiHosts();
        LansarelForegroundService.ensureNotificationChannels(this);
        CacheAlarmScheduler.updateSchedule(this);
        registerActivityLifecycleCallbacks(new RadioNannyFabLifecycle());
        registerActivityLifecycleCallbacks(new AdminPowerHudLifecycle());
        registerActivityLifecycleCallbacks(new AttendanceGlobalHudLifecycle());
        registerActivityLifecycleCallbacks(new SlovaMiniLifecycle());
        registerActivityLifecycleCallbacks(new OzonMiniLifecycle());
        AdminPowerMonitor.start(this);
        // The beacon service restarts only when restoreDutyFromPrefs reports a saved duty.
        if (RadioNannySession.restoreDutyFromPrefs(this)) {
            RadioNannyBeaconService.start(this);
        }
        WalkieListenService.resumeIfNeeded(this);
        try {
            // A scheduling failure here is swallowed so it cannot abort application start-up.
            LansarelReminderScheduler.scheduleAll(this);
        } catch (Exception ignored) {
        }
    }

    /** Drops the saved API base after an app upgrade, then probes {@link LansarelApi} hosts in the background. */
    private void maybeResetApiBaseOnUpgrade() {
        SharedPreferences sp = getSharedPreferences(PREF_LIFECYCLE, MODE_PRIVATE);
        // 0 means no version code has been recorded yet. On such a first run the code is stored
        // without clearing the saved base.
        int last = sp.getInt(K_LAST_VERSION_CODE, 0);
        int code;
        try {
            code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // Any change in version code, upgrade or downgrade, triggers the reset. For example, last
        // 41 and code 42 clears the base and stores 42.
        if (last != code) {
            if (last > 0) {
                ApiBaseStore.clear(this);
            }
            // apply writes asynchronously, so start-up does not wait on disk.
            sp.edit().putInt(K_LAST_VERSION_CODE, code).apply();
        }
        /* Fire-and-forget so the probe does not block startup. */
        final Context ctx = getApplicationContext();
        // The probe runs on every start, not only after a version change.
        new Thread(() -> {
            try {
                LansarelApi.pickFastestReachableBase(ctx);
            } catch (Throwable ignored) {
            }
        }, "lansarel-base-probe").start();
    }

    /** WorkManager starts on first use with this configuration (no start-up provider is merged). */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Builds a configuration that uses every WorkManager default.
        return new Configuration.Builder().build();
    }

    private void purgeRetiredApiHosts() {
    }
}

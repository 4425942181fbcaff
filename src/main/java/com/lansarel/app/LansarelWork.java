/*
 * Registers and cancels a single unique periodic WorkManager job that runs LansarelPollWorker
 * every 30 minutes, registering it only while a session token is stored.
 */
package com.lansarel.app;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class LansarelWork {
    /**
     * schedule and cancel both use this unique name, so they always refer to the same job.
     */
    private static final String UNIQUE = "lansarel_fg_keepalive";

    private LansarelWork() {}

    /** Периодический запуск LansarelPollWorker раз в 30 минут, если пользователь вошёл. */
    public static void schedule(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            // Without a token nothing is scheduled, and an already scheduled job is left running.
            if (TextUtils.isEmpty(SessionPrefs.getToken(app))) return;
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(LansarelPollWorker.class, 30, TimeUnit.MINUTES)
                    .build();
            WorkManager.getInstance(app).enqueueUniquePeriodicWork(
                    UNIQUE,
                    ExistingPeriodicWorkPolicy.KEEP,
                    req
            );
        } catch (Throwable ignored) {
        }
    }

    public static void cancel(Context ctx) {
        WorkManager.getInstance(ctx.getApplicationContext()).cancelUniqueWork(UNIQUE);
    }
}

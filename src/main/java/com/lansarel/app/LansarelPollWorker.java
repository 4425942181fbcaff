/*
 * WorkManager job that starts the foreground service only when a session token is stored and
 * notifications can be posted. It returns success in every case, so a skipped run is never
 * retried.
 */
package com.lansarel.app;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Periyodik gelen iletiler denetimi: oturum açıksa ve bildirim izni varsa ön plan servisini başlatır.
 */
public class LansarelPollWorker extends Worker {

    public LansarelPollWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context ctx = getApplicationContext();
        if (TextUtils.isEmpty(SessionPrefs.getToken(ctx))) {
            return Result.success();
        }
        if (!LansarelForegroundService.canPostNotifications(ctx)) {
            return Result.success();
        }
        // Runs only when both checks have passed.
        LansarelForegroundService.start(ctx);
        return Result.success();
    }
}

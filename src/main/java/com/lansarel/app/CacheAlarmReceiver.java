/*
 * Runs the nightly disk cache clear when the daily alarm fires, then books the next alarm.
 */
package com.lansarel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CacheAlarmReceiver extends BroadcastReceiver {

    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        if (!CachePrefs.isAutoClearAt3am(app)) {
            CacheAlarmScheduler.cancel(app);
            return;
        }
        // goAsync keeps the broadcast alive while the clear runs on a shared single-thread
        // executor. The finally block reschedules and finishes even if clearing throws.
        PendingResult pending = goAsync();
        EXEC.execute(() -> {
            try {
                AppCacheHelper.clearDiskCachesBlocking(app);
            } finally {
                CacheAlarmScheduler.scheduleNextDay(app);
                pending.finish();
            }
        });
    }
}

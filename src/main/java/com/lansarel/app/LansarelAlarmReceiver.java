/*
 * Handles every alarm broadcast armed by LansarelAlarmScheduler. When a session token and
 * notification permission are both present, it starts LansarelForegroundService. For a fast tick,
 * it then asks the scheduler to arm the next fast window, which is what keeps the fast chain
 * going.
 */
package com.lansarel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

/**
 * Starts the stay-alive foreground service on every alarm tick and chains the next "fast window" tick.
 */
public class LansarelAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        // With no token, the tick is dropped. For a fast tick, this also means the chain is not
        // renewed.
        if (TextUtils.isEmpty(SessionPrefs.getToken(app))) {
            return;
        }
        // Without notification permission the service is not started, and the fast chain ends here
        // as well.
        if (!LansarelForegroundService.canPostNotifications(app)) {
            return;
        }
        // A missing intent or an empty op counts as slow, so only an explicit fast extra leads to
        // rescheduling.
        String op = intent != null ? intent.getStringExtra(LansarelAlarmScheduler.EXTRA_OP) : null;
        if (TextUtils.isEmpty(op)) {
            op = LansarelAlarmScheduler.OP_SLOW;
        }
        try {
            ContextCompat.startForegroundService(app, new Intent(app, LansarelForegroundService.class));
        } catch (Exception ignored) {
            // If the foreground start throws, a plain startService is tried instead. Failures of
            // both are swallowed.
            try {
                app.startService(new Intent(app, LansarelForegroundService.class));
            } catch (Exception ignored2) {
            }
        }
        if (LansarelAlarmScheduler.OP_FAST.equals(op)) {
            LansarelAlarmScheduler.onFastAlarmDelivered(app);
        }
    }
}

/*
 * Restores background work for a logged-in user when the device finishes booting, a quick boot
 * power-on arrives, or the user unlocks. Nothing runs without a saved token. The foreground
 * service, periodic work and alarm start only when notifications may be posted, while the cache
 * schedule, reminders, push registration, radio nanny duty and walkie resumption are handled
 * either way.
 */
package com.lansarel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * After device reboot or user unlock: restart polling/notifications and FCM device registration
 * for a logged-in user.
 */
public class BootReceiver extends BroadcastReceiver {

    /** {@link android.content.Intent#ACTION_USER_UNLOCKED}. */
    private static final String ACTION_USER_UNLOCKED = "android.intent.action.USER_UNLOCKED";

    private static boolean shouldHandle(String action) {
        if (action == null) {
            return false;
        }
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            return true;
        }
        if (ACTION_USER_UNLOCKED.equals(action)) {
            return true;
        }
        return "android.intent.action.QUICKBOOT_POWERON".equals(action);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent, or any action outside the three handled ones, is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (!shouldHandle(action)) {
            return;
        }
        Context app = context.getApplicationContext();
        String token = SessionPrefs.getToken(app);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        if (LansarelForegroundService.canPostNotifications(app)) {
            LansarelForegroundService.start(app);
            LansarelWork.schedule(app);
            LansarelAlarmScheduler.schedule(app);
        }
        CacheAlarmScheduler.updateSchedule(app);
        // A failure while scheduling reminders is swallowed, so the steps after it still run.
        try {
            LansarelReminderScheduler.scheduleAll(app);
        } catch (Exception ignored) {
        }
        LansarelFcmHelper.registerWithServerIfPossible(app);
        if (RadioNannySession.restoreDutyFromPrefs(app)) {
            RadioNannyBeaconService.start(app);
        }
        WalkieListenService.resumeIfNeeded(app);
    }
}

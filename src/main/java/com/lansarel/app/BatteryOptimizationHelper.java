/*
 * Asks the user to exempt the app from battery optimization, using a dialog that opens the
 * matching system settings. One entry asks once per install, tracked by a flag in private
 * preferences; the other asks every time the app is still restricted. Both go through one private
 * method that checks the exemption, records the flag, then posts the dialog to the window's
 * message queue.
 */
package com.lansarel.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * Runtime battery exemption prompt.
 */
public final class BatteryOptimizationHelper {

    private static final String PREF = "lansarel_battery_prompt";
    private static final String KEY_ASKED = "asked";

    private BatteryOptimizationHelper() {}

    public static void maybePrompt(Activity activity) {
        promptIfRestricted(activity, true, R.string.battery_opt_msg);
    }

    /** Спрашиваем всегда, даже если уже отказывали раньше. */
    public static void promptIfRestricted(Activity activity) {
        promptIfRestricted(activity, false, R.string.walkie_battery_opt_msg);
    }

    /**
     * In once-only mode the asked flag is saved both when the app is already exempt and just
     * before the dialog is posted, so a dismissed or failed dialog is not retried. If the
     * exemption check throws, the method returns without saving the flag, so a later call can try
     * again.
     */
    private static void promptIfRestricted(Activity activity, boolean onceOnly, int messageRes) {
        if (activity == null) {
            return;
        }
        if (onceOnly) {
            SharedPreferences prefs = activity.getSharedPreferences(PREF, Activity.MODE_PRIVATE);
            if (prefs.getBoolean(KEY_ASKED, false)) {
                return;
            }
        }
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return;
        }
        try {
            if (pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                if (onceOnly) {
                    activity.getSharedPreferences(PREF, Activity.MODE_PRIVATE).edit()
                            .putBoolean(KEY_ASKED, true).apply();
                }
                return;
            }
        } catch (Exception ignored) {
            return;
        }
        if (onceOnly) {
            activity.getSharedPreferences(PREF, Activity.MODE_PRIVATE).edit()
                    .putBoolean(KEY_ASKED, true).apply();
        }
        try {
            // Posting moves the dialog to a later pass of the UI loop, so the activity is checked
            // again before the dialog is built.
            activity.getWindow().getDecorView().post(() -> {
                if (!LansarelUi.isActivitySafe(activity)) {
                    return;
                }
                try {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.battery_opt_title)
                            .setMessage(messageRes)
                            .setPositiveButton(R.string.battery_opt_open, (dialog, which) -> openSettings(activity))
                            .setNegativeButton(R.string.battery_opt_later, null)
                            .show();
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }

    @SuppressLint("BatteryLife")
    private static void openSettings(Activity activity) {
        String pkg = activity.getPackageName();
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + pkg));
            activity.startActivity(i);
        } catch (Exception ignored) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                Toast.makeText(activity, R.string.battery_opt_manual, Toast.LENGTH_LONG).show();
            } catch (Exception ignored2) {
            }
        }
    }
}

/*
 * Checks, and walks the user through, the system settings that background reminders depend on.
 * These are notification permission and switches, the reminder channel, exact alarms on API 31+,
 * full-screen intents on API 34+ and the battery optimization exemption. Notifications, the
 * channel and exact alarms are blocking; the other two are not. ensureOnCreate asks once for
 * non-blocking gaps, tracked by a flag in private SharedPreferences. It asks again on every call
 * while a blocking gap remains. openNextFix opens only the first unresolved screen per call, so
 * repeated prompts step through them in that order. Most checks treat a missing system service or
 * a failing query as allowed.
 */
package com.lansarel.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

/**
 * Запрашивает для напоминаний фоновый доступ: уведомления, точные будильники,
 * полноэкранные уведомления на Android 14+ и исключение из оптимизации батареи.
 */
public final class AlarmBackgroundHelper {

    private static final String PREF = "lansarel_alarm_bg";
    private static final String KEY_ASKED = "asked_once";

    private AlarmBackgroundHelper() {}

    /**
     * Full-screen and battery checks are left out here so that, after the first ask, they alone
     * never bring the prompt back.
     */
    private static boolean hasBlockingRestrictions(Context ctx) {
        return !notificationsAllowed(ctx)
                || !LansarelReminderReceiver.channelEnabled(ctx)
                || !exactAlarmsAllowed(ctx);
    }

    /**
     * Example: on first run with only battery optimization active this returns true; after
     * markAsked it returns false, but if notifications are off it returns true on every call.
     */
    private static boolean shouldAsk(Context ctx) {
        if (!hasRestrictions(ctx)) return false;
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (!sp.getBoolean(KEY_ASKED, false)) return true;
        return hasBlockingRestrictions(ctx);
    }

    private static void markAsked(Context ctx) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_ASKED, true).apply();
    }

    /** Есть ли ограничения, мешающие будильникам/уведомлениям в фоне. */
    public static boolean hasRestrictions(Context ctx) {
        if (ctx == null) return false;
        // Checks use the application context so a short-lived activity is not held.
        ctx = ctx.getApplicationContext();
        if (hasBlockingRestrictions(ctx)) return true;
        if (!fullScreenAllowed(ctx)) return true;
        return !batteryUnrestricted(ctx);
    }

    /** Автоматический запрос при создании активити, если есть ограничения. */
    public static void ensureOnCreate(Activity act) {
        if (act == null) return;
        Context ctx = act.getApplicationContext();
        if (!shouldAsk(ctx)) return;
        // Marked before anything is opened, so the one-time ask counts as used even if opening the
        // settings fails.
        markAsked(ctx);
        try {
            // Сразу открываем первую нужную настройку; если блокирующие ограничения
            // остались, через 1.2 с показываем объясняющий диалог.
            openNextFix(act);
            // After 1.2 s the state is read again; the dialog appears only if a blocking gap
            // remains and LansarelUi.isActivitySafe passes.
            act.getWindow().getDecorView().postDelayed(() -> {
                if (!LansarelUi.isActivitySafe(act)) return;
                if (hasBlockingRestrictions(ctx)) showPrompt(act);
            }, 1200L);
        } catch (Throwable ignored) {
            // If opening a screen threw, the explaining dialog is offered instead, with a toast
            // pointing to manual setup.
            promptIfRestricted(act);
            try {
                Toast.makeText(act, R.string.remind_bg_manual, Toast.LENGTH_LONG).show();
            } catch (Throwable ignoredAgain) {}
        }
    }

    /** Показывает диалог, если есть блокирующие ограничения. */
    public static void promptIfRestricted(Activity act) {
        if (act == null) return;
        if (!hasBlockingRestrictions(act.getApplicationContext())) return;
        try {
            // Posted to the decor view so the dialog is built on the main thread once the current
            // work is done.
            act.getWindow().getDecorView().post(() -> {
                if (!LansarelUi.isActivitySafe(act)) return;
                showPrompt(act);
            });
        } catch (Throwable ignored) {}
    }

    /** Объясняющий диалог и безопасный переход к ближайшей нужной настройке. */
    private static void showPrompt(Activity act) {
        try {
            new AlertDialog.Builder(act)
                    .setTitle(R.string.remind_bg_title)
                    .setMessage(R.string.remind_bg_msg)
                    .setPositiveButton(R.string.remind_bg_allow,
                            (d, w) -> openNextFix(act))
                    .setNegativeButton(R.string.battery_opt_later, null)
                    .show();
        } catch (Throwable ignored) {}
    }

    /**
     * Открывает первую нужную настройку по порядку: разрешение уведомлений,
     * точные будильники, fullscreen на Android 14+ и исключение из оптимизации батареи.
     * За один вызов — не больше одного экрана.
     */
    public static void openNextFix(Activity act) {
        if (act == null) return;
        Context ctx = act.getApplicationContext();
        try {
            if (!notificationsAllowed(ctx) || !LansarelReminderReceiver.channelEnabled(ctx)) {
                // On API 33+ a missing runtime permission gets the system prompt. If the
                // permission is granted but notifications or the reminder channel are switched
                // off, the app's notification settings open.
                if (Build.VERSION.SDK_INT >= 33
                        && ContextCompat.checkSelfPermission(act,
                        Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Shows the system permission dialog and returns without opening any other
                    // screen; the result is not handled here.
                    act.requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7101);
                    return;
                }
                Intent it = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                it.putExtra(Settings.EXTRA_APP_PACKAGE, act.getPackageName());
                act.startActivity(it);
                return;
            }
            // Below API 31 exactAlarmsAllowed is already true; the version check also guards use
            // of the newer settings action.
            if (!exactAlarmsAllowed(ctx) && Build.VERSION.SDK_INT >= 31) {
                Intent it = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                it.setData(Uri.parse("package:" + act.getPackageName()));
                act.startActivity(it);
                return;
            }
            if (!fullScreenAllowed(ctx) && Build.VERSION.SDK_INT >= 34) {
                Intent it = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                it.setData(Uri.parse("package:" + act.getPackageName()));
                act.startActivity(it);
                return;
            }
            // Battery exemption is the last step, reached only when every earlier check passes.
            if (!batteryUnrestricted(ctx)) {
                Intent it = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                it.setData(Uri.parse("package:" + act.getPackageName()));
                act.startActivity(it);
            }
        } catch (Exception e) {
            try {
                // Any failure in the steps falls back to the app's details screen with a toast
                // asking for manual changes.
                Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                it.setData(Uri.parse("package:" + act.getPackageName()));
                act.startActivity(it);
                Toast.makeText(act, R.string.battery_opt_manual, Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {}
        }
    }

    private static boolean notificationsAllowed(Context ctx) {
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // A missing notification manager counts as allowed.
        return nm == null || nm.areNotificationsEnabled();
    }

    private static boolean exactAlarmsAllowed(Context ctx) {
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        return am == null || am.canScheduleExactAlarms();
    }

    private static boolean fullScreenAllowed(Context ctx) {
        if (Build.VERSION.SDK_INT < 34) return true;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return true;
        // A query that throws counts as allowed, so it never blocks the reminder flow.
        try { return nm.canUseFullScreenIntent(); } catch (Throwable ignored) { return true; }
    }

    private static boolean batteryUnrestricted(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return true;
        try { return pm.isIgnoringBatteryOptimizations(ctx.getPackageName()); }
        catch (Exception ignored) { return true; }
    }
}

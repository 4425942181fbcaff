/*
 * Creates and manages quick alarms: reminders that use a recorded voice file as their sound, fire
 * once after a fixed delay, then repeat until acknowledged. create fills a new store item, and
 * save enables, stores and schedules it through the reminder store and scheduler. cancelAlarm and
 * reschedule cancel pending triggers before changing the item. A home-screen shortcut to
 * QuickAlarmActivity is offered once after a quick alarm is created and can be toggled later; both
 * flags live in a private preferences file. formatRemain and formatAt build the countdown and
 * fire-time texts.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/** Быстро-будильник: голосовая запись, срабатывание через задержку с повторами до подтверждения. */
final class QuickAlarm {

    private QuickAlarm() {}

    /**
     * Delay from creation to the first firing: 600000 ms, ten minutes.
     */
    static final long DEFAULT_DELAY_MS = 600000L;

    static final String TITLE_PREFIX = "Быстро-будильник";

    /**
     * Gap between repeat firings while the alarm waits for acknowledgement; it is copied into each
     * new item together with NAG_TIMES.
     */
    static final long NAG_EVERY_MS = 600000L;

    static final int NAG_TIMES = 5;

    /**
     * Preferences file holding the shortcut switch and the asked-once flag.
     */
    private static final String PREF = "lansarel_quick_alarm";

    private static final String K_SHORTCUT = "shortcut_on";

    /**
     * One id shared by building, pinning, enabling and disabling, so all of them act on the same
     * shortcut.
     */
    private static final String SHORTCUT_ID = "quick_alarm";

    private static final String K_PIN_ASKED = "shortcut_pin_asked";

    /**
     * Quick alarms are recognised only by their title prefix, so an item whose title loses the
     * prefix no longer counts as one.
     */
    static boolean isQuick(LansarelReminderStore.Item item) {
        return item != null
                && item.title != null
                && item.title.startsWith(TITLE_PREFIX);
    }

    /**
     * Builds a one-shot alarm that plays voiceFile and is due DEFAULT_DELAY_MS after now, saves
     * and schedules it, then may offer the shortcut; the returned item already carries its store
     * id.
     */
    static LansarelReminderStore.Item create(Activity activity, File voiceFile) {
        LansarelReminderStore.Item item = new LansarelReminderStore.Item();
        item.kind = "alarm";
        long now = System.currentTimeMillis();
        item.createdAtMs = now;
        // The creation time is appended as yyyyMMdd_HHmmss with Locale.US, so the digits stay
        // ASCII on any device locale.
        item.title = TITLE_PREFIX + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(now));
        item.body = "";
        item.repeatMode = "once";
        item.intervalMs = 0;
        item.nagTimes = NAG_TIMES;
        item.nagEveryMs = NAG_EVERY_MS;
        item.soundUri = Uri.fromFile(voiceFile).toString();
        item.soundKind = "voice";
        item.nextAtMs = item.createdAtMs + DEFAULT_DELAY_MS;
        // The id is set before save because scheduling, cancelling and storing all work by
        // item.id.
        item.id = LansarelReminderStore.nextId(activity);
        AlarmBackgroundHelper.ensureOnCreate(activity);
        save(activity, item);
        offerDefaultShortcut(activity);
        return item;
    }

    /**
     * Asks to pin at most once and never while the switch is off; the asked flag is stored before
     * the pinned check, so neither an existing pin nor a declined request brings the prompt back.
     */
    private static void offerDefaultShortcut(Context context) {
        SharedPreferences sp = prefs(context);
        if (!shortcutOn(context) || sp.getBoolean(K_PIN_ASKED, false)) {
            return;
        }
        sp.edit().putBoolean(K_PIN_ASKED, true).apply();
        if (isPinned(context)) {
            return;
        }
        // On launchers without pin support nothing is shown, and the flag stays set.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            ShortcutManagerCompat.requestPinShortcut(context, buildShortcut(context), null);
            Toast.makeText(context, R.string.quick_alarm_shortcut_requested, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Cancels the pending trigger and the repeats, then stores the item disabled with repeat state
     * cleared, without scheduling; an unknown id does nothing.
     */
    static void cancelAlarm(Context context, int id) {
        LansarelReminderStore.Item item = LansarelReminderStore.get(context, id);
        if (item == null) {
            return;
        }
        LansarelReminderScheduler.cancel(context, item.id);
        LansarelReminderScheduler.cancelNag(context, item.id);
        item.enabled = false;
        item.awaitingAck = false;
        item.nagLeft = 0;
        LansarelReminderStore.upsert(context, item);
    }

    /**
     * Moves the alarm to atMs: old triggers are cancelled first so only the new time remains, the
     * repeat and fire counters are reset, and save re-enables and schedules it.
     */
    static void reschedule(Context context, int id, long atMs) {
        LansarelReminderStore.Item item = LansarelReminderStore.get(context, id);
        if (item == null) {
            return;
        }
        LansarelReminderScheduler.cancel(context, item.id);
        LansarelReminderScheduler.cancelNag(context, item.id);
        item.nextAtMs = atMs;
        item.enabled = true;
        item.awaitingAck = false;
        item.nagLeft = 0;
        item.fireCount = 0;
        save(context, item);
    }

    /**
     * Shared persist path: forces enabled, calls syncSeriesAnchor before upsert so the stored item
     * includes whatever it sets, makes sure the notification channel exists, then schedules.
     */
    private static void save(Context context, LansarelReminderStore.Item item) {
        item.enabled = true;
        LansarelReminderStore.syncSeriesAnchor(item);
        LansarelReminderStore.upsert(context, item);
        LansarelReminderReceiver.ensureChannel(context);
        LansarelReminderScheduler.schedule(context, item);
    }

    /**
     * Copies the temporary recording to a time-stamped file in the melody folder and deletes the
     * temporary file whether or not the copy worked; returns the copy, or null if copying failed.
     */
    static File keepVoice(Context context, File temp) {
        File dir = LansarelAlarmEditor.melodyDir(context);
        File dst = new File(dir, "voice_" + System.currentTimeMillis() + ".m4a");
        boolean ok = LansarelAlarmEditor.copyFile(temp, dst);
        temp.delete();
        return ok ? dst : null;
    }

    /**
     * Defaults to true, so a quick alarm can offer the shortcut before the user has ever set the
     * switch.
     */
    static boolean shortcutOn(Context context) {
        return prefs(context).getBoolean(K_SHORTCUT, true);
    }

    /**
     * Also marks the pin prompt as asked, so create never prompts after a manual choice; on
     * re-enables an existing pin, else requests pinning, else reports no support; off disables the
     * pinned shortcut.
     */
    static void setShortcut(Context context, boolean on) {
        prefs(context).edit().putBoolean(K_SHORTCUT, on).putBoolean(K_PIN_ASKED, true).apply();
        if (on) {
            if (enablePinned(context)) {
                Toast.makeText(context, R.string.quick_alarm_shortcut_enabled, Toast.LENGTH_SHORT)
                        .show();
            } else if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
                ShortcutManagerCompat.requestPinShortcut(context, buildShortcut(context), null);
                Toast.makeText(context, R.string.quick_alarm_shortcut_requested, Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(context, R.string.quick_alarm_shortcut_unsupported, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // ShortcutManager exists from API 25 (N_MR1); below that only the toast is shown, and
            // the disabled message appears when the user taps the disabled shortcut.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                try {
                    ShortcutManager sm = context.getSystemService(ShortcutManager.class);
                    if (sm != null) {
                        sm.disableShortcuts(
                                Collections.singletonList(SHORTCUT_ID),
                                context.getString(R.string.quick_alarm_shortcut_disabled_msg));
                    }
                } catch (Exception ignored) {
                    // ignore
                }
            }
            Toast.makeText(context, R.string.quick_alarm_shortcut_off, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the platform lists a pinned shortcut with SHORTCUT_ID; older APIs and any
     * exception count as not pinned.
     */
    private static boolean isPinned(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return false;
        }
        try {
            ShortcutManager sm = context.getSystemService(ShortcutManager.class);
            if (sm == null) {
                return false;
            }
            for (ShortcutInfo info : sm.getPinnedShortcuts()) {
                if (SHORTCUT_ID.equals(info.getId())) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            // ignore
        }
        return false;
    }

    /**
     * Re-enables a pinned shortcut that setShortcut(false) disabled; false when nothing is pinned
     * or the call fails, so setShortcut falls back to a pin request.
     */
    private static boolean enablePinned(Context context) {
        if (!isPinned(context)) {
            return false;
        }
        try {
            ShortcutManager sm = context.getSystemService(ShortcutManager.class);
            if (sm != null) {
                sm.enableShortcuts(Collections.singletonList(SHORTCUT_ID));
                return true;
            }
        } catch (Exception ignored) {
            // ignore
        }
        return false;
    }

    /**
     * The shortcut starts QuickAlarmActivity with NEW_TASK and CLEAR_TASK; its icon is the decoded
     * bitmap, or the resource itself when decoding returns null.
     */
    private static ShortcutInfoCompat buildShortcut(Context context) {
        Intent intent = new Intent(context, QuickAlarmActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bitmap photo =
                BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.ic_quick_alarm_photo);
        IconCompat icon =
                photo != null
                        ? IconCompat.createWithBitmap(photo)
                        : IconCompat.createWithResource(context, R.drawable.ic_quick_alarm_photo);
        String label = context.getString(R.string.quick_alarm_title);
        return new ShortcutInfoCompat.Builder(context, SHORTCUT_ID)
                .setShortLabel(label)
                .setLongLabel(label)
                .setIcon(icon)
                .setIntent(intent)
                .build();
    }

    /**
     * Rounds up to whole seconds and shows only the two largest units; zero or negative gives the
     * now text, 61500 ms gives 62 s, shown as 1 min 2 s, and 90061000 ms gives 1 day 1 hour.
     */
    static String formatRemain(Context context, long ms) {
        if (ms <= 0) {
            return context.getString(R.string.quick_alarm_remain_now);
        }
        long total = (ms + 999) / 1000;
        long days = total / 86400;
        long hours = (total % 86400) / 3600;
        long mins = (total % 3600) / 60;
        long secs = total % 60;
        if (days > 0) {
            return context.getString(R.string.quick_alarm_remain_days, days, hours);
        }
        if (hours > 0) {
            return context.getString(R.string.quick_alarm_remain_hours, hours, mins);
        }
        return context.getString(R.string.quick_alarm_remain_min, mins, secs);
    }

    /**
     * Hour and minute, then day and abbreviated month in Russian, in the device's default time
     * zone.
     */
    static String formatAt(long ms) {
        Locale ru = new Locale("ru");
        return new SimpleDateFormat("HH:mm, d MMM", ru).format(new Date(ms));
    }

    /**
     * Opens the private preferences file through the application context, so any Context passed in
     * reaches the same file.
     */
    private static android.content.SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}

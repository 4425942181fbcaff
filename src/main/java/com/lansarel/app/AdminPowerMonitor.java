package com.lansarel.app;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.Locale;

/**
 * Ток и заряд батареи (BatteryManager) для администратора: снимок «сейчас», замеры раз в минуту
 * в {@link AdminPowerStore} с приложением, которое было на экране (нужен доступ к статистике
 * использования), цвета и подписи приложений для графиков.
 */
final class AdminPowerMonitor {

    private static final long SAMPLE_MS = 60_000L;
    private static final int[] COLORS = {
            0xffef5350, 0xffab47bc, 0xff5c6bc0, 0xff29b6f6, 0xff26a69a,
            0xff9ccc65, 0xffffca28, 0xffff7043, 0xff8d6e63, 0xffec407a
    };
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Runnable tick;

    /** Снимок батареи. milliamps — модуль тока; percent — заряд 0–100. */
    static final class Snapshot {
        boolean currentKnown;
        boolean charging;
        int milliamps;
        int percent;
        String etaText = "—";
        String hudText = "";
    }

    private AdminPowerMonitor() {}

    /** Замеры раз в минуту, пока живёт процесс (записываются только у администратора). */
    static synchronized void start(Context ctx) {
        if (tick != null) return;
        final Context app = ctx.getApplicationContext();
        tick = new Runnable() {
            @Override
            public void run() {
                capture(app);
                MAIN.postDelayed(this, SAMPLE_MS);
            }
        };
        MAIN.postDelayed(tick, SAMPLE_MS);
    }

    /** Один замер в историю (только для администратора). */
    static void capture(Context ctx) {
        if (!SessionPrefs.isAdmin(ctx)) return;
        Snapshot s = read(ctx);
        if (!s.currentKnown) return;
        AdminPowerStore.add(ctx, new AdminPowerStore.Sample(System.currentTimeMillis(),
                s.charging ? -s.milliamps : s.milliamps, s.charging, foregroundPkg(ctx)));
    }

    static Snapshot read(Context ctx) {
        Snapshot s = new Snapshot();
        BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
        Intent st = ctx.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = st != null ? st.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = st != null ? st.getIntExtra(BatteryManager.EXTRA_SCALE, 100) : 100;
        int status = st != null ? st.getIntExtra(BatteryManager.EXTRA_STATUS, -1) : -1;
        s.charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        s.percent = level >= 0 && scale > 0 ? Math.round(100f * level / scale)
                : (bm != null ? bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : 0);
        if (s.percent == Integer.MIN_VALUE) s.percent = 0;
        int microA = bm != null ? bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
                : Integer.MIN_VALUE;
        s.currentKnown = microA != Integer.MIN_VALUE && microA != 0;
        s.milliamps = s.currentKnown ? Math.abs(microA) / 1000 : 0;
        int counterUah = bm != null ? bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
                : Integer.MIN_VALUE;
        if (s.currentKnown && s.milliamps > 0 && counterUah > 0 && s.percent > 0) {
            double nowMah = counterUah / 1000.0;
            double hours = s.charging
                    ? (nowMah * 100.0 / s.percent - nowMah) / s.milliamps
                    : nowMah / s.milliamps;
            long min = Math.max(0, Math.round(hours * 60));
            s.etaText = String.format(Locale.getDefault(), "%d ч %02d мин", min / 60, min % 60);
        }
        s.hudText = s.currentKnown
                ? String.format(Locale.getDefault(), "%s%d мА · %d%%", s.charging ? "+" : "−",
                        s.milliamps, s.percent)
                : String.format(Locale.getDefault(), "%d%%", s.percent);
        return s;
    }

    static boolean hasUsageAccess(Context ctx) {
        try {
            AppOpsManager ops = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
            return ops != null && ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), ctx.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    /** Приложение, последним вышедшее на экран за минуту; null без доступа к статистике. */
    private static String foregroundPkg(Context ctx) {
        if (!hasUsageAccess(ctx)) return null;
        try {
            UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            UsageEvents ev = usm.queryEvents(now - SAMPLE_MS, now);
            UsageEvents.Event e = new UsageEvents.Event();
            String last = null;
            while (ev.hasNextEvent()) {
                ev.getNextEvent(e);
                if (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) last = e.getPackageName();
            }
            return last;
        } catch (Exception e) {
            return null;
        }
    }

    static int colorForPkg(String pkg) {
        return COLORS[Math.abs((pkg != null ? pkg : "").hashCode() % COLORS.length)];
    }

    static String appLabel(Context ctx, String pkg) {
        if (pkg == null || pkg.isEmpty()) return "—";
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            return String.valueOf(pm.getApplicationLabel(ai));
        } catch (Exception e) {
            return pkg;
        }
    }
}

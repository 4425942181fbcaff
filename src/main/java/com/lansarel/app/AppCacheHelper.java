package com.lansarel.app;

import android.content.Context;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Locale;

/** Дисковые кэши приложения (Glide, cacheDir, внешний cacheDir): размер и очистка. */
public final class AppCacheHelper {

    private AppCacheHelper() {
    }

    /**
     * Очищает дисковые кэши. Блокирует — только не на главном потоке. Отмечает время очистки
     * в {@link CachePrefs}.
     */
    public static void clearDiskCachesBlocking(Context ctx) {
        Context app = ctx.getApplicationContext();
        try {
            Glide.get(app).clearDiskCache();
        } catch (Exception ignored) {
        }
        deleteContents(app.getCacheDir());
        deleteContents(app.getExternalCacheDir());
        CachePrefs.markClearedNow(app);
    }

    public static long totalCacheBytes(Context ctx) {
        return sizeOf(ctx.getCacheDir()) + sizeOf(ctx.getExternalCacheDir());
    }

    /** Например 0 Б, 512 Б, 1.5 КБ, 12.3 МБ, 1.2 ГБ. */
    public static String formatSize(long bytes) {
        if (bytes < 1024L) return Math.max(0L, bytes) + " Б";
        double kb = bytes / 1024.0;
        if (kb < 1024.0) return String.format(Locale.ROOT, "%.1f КБ", kb);
        double mb = kb / 1024.0;
        if (mb < 1024.0) return String.format(Locale.ROOT, "%.1f МБ", mb);
        return String.format(Locale.ROOT, "%.2f ГБ", mb / 1024.0);
    }

    private static long sizeOf(File f) {
        if (f == null || !f.exists()) return 0L;
        if (f.isFile()) return f.length();
        long sum = 0L;
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) sum += sizeOf(k);
        }
        return sum;
    }

    /** The directory itself stays; only what is inside goes. */
    private static void deleteContents(File dir) {
        if (dir == null) return;
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory()) deleteContents(k);
            //noinspection ResultOfMethodCallIgnored
            k.delete();
        }
    }
}

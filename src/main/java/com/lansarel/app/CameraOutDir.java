package com.lansarel.app;

import android.content.Context;

import java.io.File;

/**
 * Каталог {@code camera_out} во {@code files/} для исходящих файлов камеры.
 * <p>Раз в процесс при первом вызове {@link #get} удаляются файлы старше {@link #KEEP_MS}.
 */
public final class CameraOutDir {

    private static final long KEEP_MS = 48L * 60L * 60L * 1000L; // 48 ч
    private static volatile boolean swept;

    private CameraOutDir() {
    }

    public static File get(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), "camera_out");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        if (!swept) {
            swept = true;
            sweepOld(dir);
        }
        return dir;
    }

    private static void sweepOld(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long cutoff = System.currentTimeMillis() - KEEP_MS;
        for (File f : files) {
            if (f.isFile() && f.lastModified() < cutoff) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }
}

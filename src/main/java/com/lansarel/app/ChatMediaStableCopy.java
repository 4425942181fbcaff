package com.lansarel.app;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Полная копия выбранного вложения в свой файл под его именем (в своей папке), чтобы выгрузка
 * не зависела от временного разрешения на content-URI.
 */
public final class ChatMediaStableCopy {

    private ChatMediaStableCopy() {}

    public static Uri copyFullyToStableFile(ContentResolver resolver, Uri source, File outDir, String displayName,
            String mime) throws IOException {
        String safe = displayName != null ? displayName.trim().replaceAll("[\\\\/:*?\"<>|]+", "_") : "";
        if (safe.length() > 80) safe = safe.substring(safe.length() - 80);
        if (safe.isEmpty()) safe = "file";
        safe = ChatMediaPrep.ensureFileNameExtension(safe, mime);
        File out = new File(new File(outDir, "chat_media_stable_" + System.currentTimeMillis()), safe);
        out.getParentFile().mkdirs();
        try (InputStream in = resolver.openInputStream(source);
             FileOutputStream fos = new FileOutputStream(out)) {
            if (in == null) throw new IOException("openInputStream_null");
            byte[] buf = new byte[64 * 1024];
            int r;
            while ((r = in.read(buf)) >= 0) {
                if (r > 0) fos.write(buf, 0, r);
            }
        }
        if (out.length() == 0L) {
            out.delete();
            throw new IOException("empty_file");
        }
        return Uri.fromFile(out);
    }
}

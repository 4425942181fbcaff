/*
 * Copies the bytes behind a content URI into a new file whose name is built from the prefix, the
 * current time in milliseconds and a cleaned display-name hint. It then returns a file URI for
 * that copy. If the copy is under 512 bytes and its name maps to a video MIME type, the file is
 * deleted and an IOException is thrown.
 */
package com.lansarel.app;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Полная копия исходящего видео во внутренний файл с префиксом {@link #STABLE_PREFIX}.
 */
public final class CameraVideoStableCopy {

    public static final String STABLE_PREFIX = "chat_video_stable_";

    private static final int MIN_VIDEO_BYTES = 512;

    private CameraVideoStableCopy() {
    }

    public static Uri copyFullyToStableFile(ContentResolver resolver, Uri sourceUri, File outDir, String displayNameHint)
            throws IOException {
        String safe = displayNameHint;
        if (safe == null || safe.trim().isEmpty()) {
            safe = "video";
        } else {
            safe = safe.trim();
            // The hint is trimmed and each run of path separators, reserved characters or
            // whitespace becomes one underscore: " my clip:1.mov " becomes "my_clip_1.mov". The
            // result is cut to 80 characters.
            safe = safe.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
            if (safe.length() > 80) {
                safe = safe.substring(0, 80);
            }
            if (safe.isEmpty()) {
                safe = "video";
            }
        }
        // The extension check only looks for any dot in the name: "clip" becomes "clip.mp4", but
        // "my_clip_1.mov" is kept as it is.
        File out = new File(outDir, STABLE_PREFIX + System.currentTimeMillis() + "_" + safe + (safe.contains(".") ? "" : ".mp4"));
        if (out.exists()) {
            //noinspection ResultOfMethodCallIgnored
            out.delete();
        }
        copyStreamFully(resolver, sourceUri, out);
        // The size check depends on ChatSaveNames.mimeOfFileName, so a tiny file whose name does
        // not map to a video/ type is returned without error.
        if (out.length() < MIN_VIDEO_BYTES && ChatSaveNames.mimeOfFileName(out.getName()).startsWith("video/")) {
            //noinspection ResultOfMethodCallIgnored
            out.delete();
            throw new IOException("video_file_too_small");
        }
        return Uri.fromFile(out);
    }

    private static void copyStreamFully(ContentResolver resolver, Uri srcUri, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        try (InputStream in = resolver.openInputStream(srcUri);
             FileOutputStream fos = new FileOutputStream(dst)) {
            if (in == null) {
                throw new IOException("openInputStream_null");
            }
            byte[] buf = new byte[64 * 1024];
            int r;
            // Copies until end of stream in 64 KB chunks, writing nothing for a zero-length read.
            // An IOException from either stream propagates to the caller.
            while ((r = in.read(buf)) >= 0) {
                if (r > 0) {
                    fos.write(buf, 0, r);
                }
            }
            fos.flush();
        }
    }
}

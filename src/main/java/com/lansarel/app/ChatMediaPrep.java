package com.lansarel.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

/** Подготовка вложения чата к выгрузке: тип, имя с расширением, размер и время изменения. */
public final class ChatMediaPrep {

    private ChatMediaPrep() {}

    /** What the upload needs of one picked item. */
    public static final class PrepResult {
        public final Uri uri;
        public final String fileName;
        public final String mime;
        /** -1 when unknown. */
        public final long sizeBytes;
        /** 0 when unknown. */
        public final long lastModifiedMs;

        PrepResult(Uri uri, String fileName, String mime, long sizeBytes, long lastModifiedMs) {
            this.uri = uri;
            this.fileName = fileName;
            this.mime = mime;
            this.sizeBytes = sizeBytes;
            this.lastModifiedMs = lastModifiedMs;
        }
    }

    /**
     * The MIME type as the chat sends it: lower case, without parameters, "image/jpg" as
     * "image/jpeg"; null for null or blank.
     */
    public static String chatMime(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        String m = raw.trim().toLowerCase(Locale.ROOT);
        int semi = m.indexOf(';');
        if (semi >= 0) m = m.substring(0, semi).trim();
        if ("image/jpg".equals(m) || "image/pjpeg".equals(m)) return "image/jpeg";
        return m.isEmpty() ? null : m;
    }

    /** The type told by the first bytes of the content, or null. */
    public static String sniffMime(ContentResolver cr, Uri uri) {
        byte[] h = new byte[16];
        int n = 0;
        try (InputStream in = cr.openInputStream(uri)) {
            if (in == null) return null;
            int r;
            while (n < h.length && (r = in.read(h, n, h.length - n)) > 0) n += r;
        } catch (Exception e) {
            return null;
        }
        if (n >= 3 && (h[0] & 0xFF) == 0xFF && (h[1] & 0xFF) == 0xD8 && (h[2] & 0xFF) == 0xFF) return "image/jpeg";
        if (n >= 8 && (h[0] & 0xFF) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G') return "image/png";
        if (n >= 6 && h[0] == 'G' && h[1] == 'I' && h[2] == 'F' && h[3] == '8') return "image/gif";
        if (n >= 12 && h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F'
                && h[8] == 'W' && h[9] == 'E' && h[10] == 'B' && h[11] == 'P') return "image/webp";
        if (n >= 12 && h[4] == 'f' && h[5] == 't' && h[6] == 'y' && h[7] == 'p') {
            String brand = new String(h, 8, 4, java.nio.charset.StandardCharsets.US_ASCII);
            if (brand.startsWith("hei") || brand.startsWith("mif1")) return "image/heic";
            if (brand.startsWith("M4A")) return "audio/mp4";
            return "video/mp4";
        }
        if (n >= 4 && h[0] == '%' && h[1] == 'P' && h[2] == 'D' && h[3] == 'F') return "application/pdf";
        if (n >= 4 && h[0] == 'O' && h[1] == 'g' && h[2] == 'g' && h[3] == 'S') return "audio/ogg";
        if (n >= 4 && h[0] == 'P' && h[1] == 'K' && h[2] == 3 && h[3] == 4) return "application/zip";
        return null;
    }

    /** Adds the extension of mime when the name has none ("photo" + image/jpeg gives "photo.jpg"). */
    public static String ensureFileNameExtension(String name, String mime) {
        String n = name != null ? name.trim() : "";
        if (n.isEmpty()) n = "file";
        int dot = n.lastIndexOf('.');
        if (dot > 0 && dot < n.length() - 1) return n;
        String ext = mime != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) : null;
        if (TextUtils.isEmpty(ext)) {
            if ("image/jpeg".equals(mime)) ext = "jpg";
            else if ("video/mp4".equals(mime)) ext = "mp4";
            else return n;
        }
        return (dot == n.length() - 1 ? n.substring(0, dot) : n) + "." + ext;
    }

    /** Reads the size and modification time of the item; the URI itself is kept. */
    public static PrepResult prepare(Context ctx, Uri uri, String fileName, String mime) {
        long size = -1L;
        long modified = 0L;
        String name = fileName;
        if ("file".equalsIgnoreCase(uri.getScheme()) && uri.getPath() != null) {
            File f = new File(uri.getPath());
            if (f.isFile()) {
                size = f.length();
                modified = f.lastModified();
            }
            if (TextUtils.isEmpty(name)) name = f.getName();
        } else {
            try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int si = c.getColumnIndex(OpenableColumns.SIZE);
                    if (si >= 0 && !c.isNull(si)) size = c.getLong(si);
                    int mi = c.getColumnIndex("last_modified");
                    if (mi >= 0 && !c.isNull(mi)) modified = c.getLong(mi);
                    int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (TextUtils.isEmpty(name) && ni >= 0) name = c.getString(ni);
                }
            } catch (Exception ignored) {
            }
        }
        String m = chatMime(mime);
        if (m == null) m = "application/octet-stream";
        return new PrepResult(uri, ensureFileNameExtension(name, m), m, size, modified);
    }
}

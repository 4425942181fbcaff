package com.lansarel.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import okhttp3.Request;
import okhttp3.Response;

/** Вложения сообщений: меню файла, открыть, сохранить в выбранное место, поделиться, свойства. */
public final class ChatFileActionsHelper {

    private ChatFileActionsHelper() {}

    /** The user asked to save m; suggestedName is the name to offer. */
    public interface OnSaveRequest {
        void onSave(ChatMessage m, String suggestedName);
    }

    /** The menu of an attachment; onReact may be null (no reaction row). */
    public static void showMenu(AppCompatActivity act, ExecutorService io, ChatMessage m, Runnable onForward,
            OnSaveRequest onSave, Runnable onReact) {
        ArrayList<CharSequence> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        labels.add(act.getString(R.string.chat_file_action_open));
        actions.add(() -> openFileMessage(act, io, m));
        labels.add(act.getString(R.string.chat_file_action_save));
        actions.add(() -> onSave.onSave(m, suggestedSaveName(m)));
        labels.add(act.getString(R.string.chat_file_action_share));
        actions.add(() -> shareMessage(act, io, m, suggestedSaveName(m)));
        if (onForward != null) {
            labels.add(act.getString(R.string.chat_msg_forward));
            actions.add(onForward);
        }
        labels.add(act.getString(R.string.chat_file_action_properties));
        actions.add(() -> showProperties(act, m));
        if (onReact != null) {
            labels.add(act.getString(R.string.chat_msg_reaction));
            actions.add(onReact);
        }
        new AlertDialog.Builder(act)
                .setTitle(ChatMessage.displayAttachmentFileName(m))
                .setItems(labels.toArray(new CharSequence[0]), (d, which) -> actions.get(which).run())
                .show();
    }

    /** Name, size, type and time of the attachment. */
    public static void showProperties(Activity act, ChatMessage m) {
        if (m == null) return;
        String name = ChatMessage.displayAttachmentFileName(m);
        String size = m.fileSize > 0 ? Formatter.formatFileSize(act, m.fileSize) : "—";
        String type = mimeOfName(name);
        String when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(m.ts));
        new AlertDialog.Builder(act)
                .setTitle(R.string.chat_file_action_properties)
                .setMessage(act.getString(R.string.chat_file_properties_fmt, name, size,
                        type != null ? type : (m.type != null ? m.type : ""), when))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Downloads the attachment to the cache and hands it to an app that shows its type. */
    public static void openFileMessage(Activity act, ExecutorService io, ChatMessage m) {
        fetchAttachmentToCache(act, io, m, file -> {
            Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", file);
            String mime = mimeOfName(file.getName());
            Intent view = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime != null ? mime : "*/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                act.startActivity(view);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(act, R.string.chat_file_no_app, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** The attachment as a file in the cache (downloaded once); onReady runs on the UI thread. */
    public static void fetchAttachmentToCache(Activity act, ExecutorService io, ChatMessage m, Consumer<File> onReady) {
        if (m == null || TextUtils.isEmpty(m.mediaUrl)) return;
        String rel = stripMediaQuery(m.mediaUrl);
        String alt = LansarelApi.alternateMediaBase(act);
        String primary = LansarelApi.absoluteUrl(act, rel);
        String secondary = !alt.isEmpty() && rel.startsWith("/") ? alt + rel : null;
        String name = safeName(suggestedSaveName(m));
        io.execute(() -> {
            try {
                File dir = new File(act.getCacheDir(), "chat_files/" + Integer.toHexString(rel.hashCode()));
                File f = new File(dir, name);
                if (!f.isFile() || f.length() == 0L) download(act, primary, secondary, f);
                act.runOnUiThread(() -> onReady.accept(f));
            } catch (Exception e) {
                act.runOnUiThread(() -> failToast(act, e));
            }
        });
    }

    /** Writes what url serves into target (a document the user picked); onDone runs after success. */
    public static void saveUrlToUserUri(Activity act, ExecutorService io, String url, Uri target, Runnable onDone) {
        saveToUserUri(act, io, LansarelApi.absoluteUrl(act, url), null, target, onDone);
    }

    public static void saveMessageToUserUri(Activity act, ExecutorService io, ChatMessage m, Uri target) {
        String rel = stripMediaQuery(m.mediaUrl);
        String alt = LansarelApi.alternateMediaBase(act);
        saveToUserUri(act, io, LansarelApi.absoluteUrl(act, rel),
                !alt.isEmpty() && rel.startsWith("/") ? alt + rel : null, target, null);
    }

    private static void saveToUserUri(Activity act, ExecutorService io, String primary, String secondary, Uri target,
            Runnable onDone) {
        io.execute(() -> {
            try {
                File tmp = File.createTempFile("save_", ".part", act.getCacheDir());
                try {
                    download(act, primary, secondary, tmp);
                    try (InputStream in = new java.io.FileInputStream(tmp);
                         OutputStream out = act.getContentResolver().openOutputStream(target)) {
                        if (out == null) throw new java.io.IOException("no_output");
                        copy(in, out);
                    }
                } finally {
                    tmp.delete();
                }
                act.runOnUiThread(() -> {
                    Toast.makeText(act, R.string.chat_file_saved, Toast.LENGTH_SHORT).show();
                    if (onDone != null) onDone.run();
                });
            } catch (Exception e) {
                act.runOnUiThread(() -> failToast(act, e));
            }
        });
    }

    /** The attachment of m, under fileName, offered to other apps. */
    public static void shareMessage(Activity act, ExecutorService io, ChatMessage m, String fileName) {
        String rel = stripMediaQuery(m.mediaUrl);
        String alt = LansarelApi.alternateMediaBase(act);
        downloadThenShare(act, io, LansarelApi.absoluteUrl(act, rel),
                !alt.isEmpty() && rel.startsWith("/") ? alt + rel : null, fileName);
    }

    /** Downloads (secondary when primary fails) and offers the file to other apps. */
    public static void downloadThenShare(Activity act, ExecutorService io, String primary, String secondary,
            String fileName) {
        io.execute(() -> {
            try {
                File dir = new File(act.getCacheDir(), "chat_share");
                File f = new File(dir, safeName(fileName));
                download(act, primary, secondary, f);
                act.runOnUiThread(() -> {
                    Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", f);
                    String mime = mimeOfName(f.getName());
                    Intent send = new Intent(Intent.ACTION_SEND)
                            .setType(mime != null ? mime : "application/octet-stream")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        act.startActivity(Intent.createChooser(send, act.getString(R.string.chat_save_via_app)));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(act, R.string.chat_file_no_app, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                act.runOnUiThread(() -> failToast(act, e));
            }
        });
    }

    /** The URL without its query ("/media/a/b.jpg?max=512" gives "/media/a/b.jpg"); null gives "". */
    public static String stripMediaQuery(String url) {
        if (url == null) return "";
        String u = url.trim();
        int q = u.indexOf('?');
        return q >= 0 ? u.substring(0, q) : u;
    }

    /** The attachment's display name, or a name made from its type and time. */
    public static String suggestedSaveName(ChatMessage m) {
        String n = ChatMessage.displayAttachmentFileName(m);
        if (!TextUtils.isEmpty(n)) return n;
        String type = m != null && m.type != null ? m.type : "file";
        String ext = "image".equals(type) ? ".jpg" : ("video".equals(type) ? ".mp4" : ("audio".equals(type) ? ".m4a" : ""));
        return type + "_" + (m != null ? m.ts : System.currentTimeMillis()) + ext;
    }

    /**
     * A small preview URL for an image attachment (on altBase when given), null for other types.
     */
    public static String thumbDownloadUrl(Context ctx, ChatMessage m, String altBase) {
        if (m == null || TextUtils.isEmpty(m.mediaUrl) || !"image".equals(m.type)) return null;
        String rel = stripMediaQuery(m.mediaUrl);
        String abs = !TextUtils.isEmpty(altBase) && rel.startsWith("/") ? altBase + rel : LansarelApi.absoluteUrl(ctx, rel);
        return LansarelApi.mediaUrlWithServerPreviewMax(abs, 512);
    }

    // ---- Helpers ----

    private static void download(Context ctx, String primary, String secondary, File out) throws Exception {
        try {
            downloadOnce(ctx, primary, out);
        } catch (Exception e) {
            if (TextUtils.isEmpty(secondary)) throw e;
            downloadOnce(ctx, secondary, out);
        }
    }

    private static void downloadOnce(Context ctx, String url, File out) throws Exception {
        File dir = out.getParentFile();
        if (dir != null) dir.mkdirs();
        if (url.startsWith("file:") || url.startsWith("content:")) {
            try (InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(url));
                 OutputStream os = new FileOutputStream(out)) {
                if (in == null) throw new java.io.FileNotFoundException(url);
                copy(in, os);
            }
            return;
        }
        Request req = new Request.Builder().url(url).build();
        try (Response resp = LansarelApi.httpClient().newCall(req).execute()) {
            if (!resp.isSuccessful() || resp.body() == null) throw new Exception("http_" + resp.code());
            try (InputStream in = resp.body().byteStream(); OutputStream os = new FileOutputStream(out)) {
                copy(in, os);
            }
        } catch (Exception e) {
            out.delete();
            throw e;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) >= 0) {
            if (n > 0) out.write(buf, 0, n);
        }
    }

    private static String safeName(String name) {
        String s = name != null ? name.trim().replaceAll("[\\\\/:*?\"<>|]+", "_") : "";
        return s.isEmpty() ? "file.bin" : s;
    }

    private static String mimeOfName(String name) {
        int dot = name != null ? name.lastIndexOf('.') : -1;
        if (dot < 0) return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    private static void failToast(Context ctx, Exception e) {
        Toast.makeText(ctx, ctx.getString(R.string.chat_file_failed,
                e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()), Toast.LENGTH_LONG).show();
    }
}

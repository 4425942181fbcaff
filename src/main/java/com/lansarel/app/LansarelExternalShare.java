package com.lansarel.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Sharing out of the app to other apps: our own picker of targets (most used first, the app's own
 * family left out) in the white dialog, text or a downloaded file, and landing links on the public
 * base.
 */
public final class LansarelExternalShare {

    private static final String SHARE_DIR = "external_share";

    private LansarelExternalShare() {}

    /** The public landing page of a shared thing: /share.html?k=kind&query. */
    public static String shareLandingUrl(Context ctx, String kind, String query) {
        return VideoIframeShareHelper.publicOrigin(ctx) + "/share.html?k=" + Uri.encode(kind)
                + (TextUtils.isEmpty(query) ? "" : "&" + query);
    }

    /** The app's own family (the app and its add-ons) never appears among external targets. */
    public static boolean isBlockedExternalPackage(String pkg) {
        return pkg != null && pkg.toLowerCase(Locale.ROOT).startsWith("com.lansarel.");
    }

    public static boolean isBlockedExternalLabel(CharSequence label) {
        return label != null && label.toString().trim().toLowerCase(Locale.ROOT).startsWith("lansarel");
    }

    /** Most used first (ShareTargetUsagePrefs); equal counts keep the system order. */
    public static void sortShareTargetsByUsage(Context ctx, PackageManager pm, List<ResolveInfo> targets) {
        if (targets == null || targets.size() < 2) return;
        Collections.sort(targets, (a, b) -> Integer.compare(
                ShareTargetUsagePrefs.count(ctx, b.activityInfo.packageName),
                ShareTargetUsagePrefs.count(ctx, a.activityInfo.packageName)));
    }

    /** White background and dark texts, after show() (the views exist only then). */
    public static void applyWhiteShareDialogLook(AlertDialog dialog) {
        if (dialog == null) return;
        Window w = dialog.getWindow();
        if (w != null) w.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        View title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        if (title instanceof TextView) ((TextView) title).setTextColor(Color.BLACK);
        if (dialog.getListView() != null) dialog.getListView().setBackgroundColor(Color.WHITE);
    }

    /** Plain text through our own picker. */
    public static void pickAndShareText(Activity activity, String title, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text != null ? text : "");
        if (!TextUtils.isEmpty(title)) send.putExtra(Intent.EXTRA_SUBJECT, title);
        pickAndSend(activity, title, send);
    }

    /** The message text with the poster attached: the poster is downloaded first, off the UI thread. */
    public static void shareLandingWithPreviewAsync(Activity activity, String title, String message, String posterUrl) {
        ExecutorService io = Executors.newSingleThreadExecutor();
        io.execute(() -> {
            File poster = download(activity, posterUrl, "poster.jpg");
            activity.runOnUiThread(() -> {
                if (poster == null) {
                    pickAndShareText(activity, title, message);
                } else {
                    pickAndSend(activity, title, streamIntent(activity, poster, "image/*", message));
                }
            });
            io.shutdown();
        });
    }

    /**
     * A chat message to another app: text as text (with the item link when the menu found one);
     * media and files downloaded on io, then sent as a stream with the text as caption.
     */
    public static void shareChatMessage(Activity activity, ExecutorService io, ChatMessage m, String itemLinkOrNull) {
        if (m == null) return;
        String text = !TextUtils.isEmpty(itemLinkOrNull) ? itemLinkOrNull : (m.text != null ? m.text : "");
        if (TextUtils.isEmpty(m.mediaUrl)) {
            pickAndShareText(activity, null, text);
            return;
        }
        String name = !TextUtils.isEmpty(m.fileName) ? m.fileName
                : Uri.parse(m.mediaUrl).getLastPathSegment();
        String mime = mimeOf(m);
        io.execute(() -> {
            File f = download(activity, LansarelApi.absoluteUrl(activity, m.mediaUrl), name);
            activity.runOnUiThread(() -> {
                if (f == null) {
                    Toast.makeText(activity, R.string.share_into_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                pickAndSend(activity, null, streamIntent(activity, f, mime, text));
            });
        });
    }

    private static String mimeOf(ChatMessage m) {
        String t = m.type != null ? m.type : "";
        if (t.startsWith("image") || "photo".equals(t)) return "image/*";
        if (t.startsWith("video")) return "video/*";
        if (t.startsWith("audio") || "voice".equals(t)) return "audio/*";
        return "*/*";
    }

    private static Intent streamIntent(Context ctx, File f, String mime, String text) {
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mime);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        if (!TextUtils.isEmpty(text)) send.putExtra(Intent.EXTRA_TEXT, text);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return send;
    }

    /** Into the cache folder the FileProvider serves; null when the download fails. */
    private static File download(Context ctx, String url, String name) {
        if (TextUtils.isEmpty(url)) return null;
        try {
            File dir = new File(ctx.getCacheDir(), SHARE_DIR);
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            File out = new File(dir, ChatSaveNames.sanitizeFileName(TextUtils.isEmpty(name) ? "file.bin" : name));
            Request.Builder rb = new Request.Builder().url(url);
            try (Response resp = LansarelApi.httpClient().newCall(rb.build()).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) return null;
                try (InputStream in = resp.body().byteStream(); FileOutputStream fo = new FileOutputStream(out)) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) != -1) fo.write(buf, 0, n);
                }
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /** The targets of send, blocked ones out, most used first; the choice is counted. */
    private static void pickAndSend(Activity activity, String title, Intent send) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> all = pm.queryIntentActivities(send, PackageManager.MATCH_DEFAULT_ONLY);
        ArrayList<ResolveInfo> targets = new ArrayList<>();
        for (ResolveInfo ri : all) {
            if (ri == null || ri.activityInfo == null) continue;
            String pkg = ri.activityInfo.packageName;
            if (activity.getPackageName().equals(pkg) || isBlockedExternalPackage(pkg)
                    || isBlockedExternalLabel(ri.loadLabel(pm))) continue;
            targets.add(ri);
        }
        sortShareTargetsByUsage(activity, pm, targets);
        if (targets.isEmpty()) {
            Toast.makeText(activity, R.string.share_into_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayAdapter<ResolveInfo> ad = new ArrayAdapter<ResolveInfo>(activity,
                android.R.layout.select_dialog_item, targets) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : activity.getLayoutInflater().inflate(R.layout.item_share_target_row, parent, false);
                ResolveInfo item = getItem(position);
                ((TextView) row.findViewById(R.id.share_target_label)).setText(item.loadLabel(pm));
                ((ImageView) row.findViewById(R.id.share_target_icon)).setImageDrawable(item.loadIcon(pm));
                return row;
            }
        };
        AlertDialog dlg = new AlertDialog.Builder(activity, R.style.Theme_Lansarel_WhiteShareDialog)
                .setTitle(title)
                .setAdapter(ad, (d, which) -> {
                    ResolveInfo chosen = targets.get(which);
                    ShareTargetUsagePrefs.note(activity, chosen.activityInfo.packageName);
                    Intent out = new Intent(send);
                    out.setComponent(new ComponentName(chosen.activityInfo.packageName, chosen.activityInfo.name));
                    try {
                        activity.startActivity(out);
                    } catch (Exception e) {
                        Toast.makeText(activity, R.string.share_into_fail, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dlg.show();
        applyWhiteShareDialogLook(dlg);
    }
}

/*
 * Builds a system chooser intent for picking a video from other apps. Six pick, get-content and
 * open-document probes are resolved against the package manager. Each distinct resolving activity
 * not belonging to this app becomes an explicit intent. Installed packages from a fixed list that
 * none of the probes matched each get a generic get-content intent. The first collected intent is
 * the chooser's target, and the rest go into EXTRA_INITIAL_INTENTS, with 30 intents in total at
 * most. After the pick, uriFromResult extracts the URI and takeReadPermission tries to keep read
 * access to it.
 */
package com.lansarel.app;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Выбор файла видео с телефона: все приложения из системного выбора,
 * включая файловые менеджеры (Total Commander, Solid Explorer, …).
 */
final class VideoFileChooser {

    /**
     * Installed packages are offered even when no probe resolved to them. Their order here sets
     * their order among the extras.
     */
    private static final String[] KNOWN_PACKAGES = {
            "com.lonelycatgames.Xplore",
            "com.sec.android.app.myfiles",
            "com.google.android.apps.nbu.files",
            "com.android.documentsui",
            "com.google.android.documentsui",
            "com.google.android.apps.photos",
            "com.sec.android.gallery3d",
            "com.miui.gallery",
            "com.android.gallery3d",
            "com.ghisler.android.TotalCommander",
            "com.estrongs.android.pop",
            "com.mixplorer",
            "nextapp.fx",
            "me.zhanghai.android.files",
            "ru.zdevs.zarchiver",
            "pl.solidexplorer2",
            "com.speedsoftware.rootexplorer"
    };

    private VideoFileChooser() {
    }

    /**
     * Returns the chooser intent. When nothing resolves, it falls back to a plain video
     * get-content chooser.
     */
    static Intent create(Context context, CharSequence title) {
        PackageManager pm = context.getPackageManager();
        ArrayList<Intent> extras = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        LinkedHashSet<String> seenPkgs = new LinkedHashSet<>();

        // Probe order decides the order of the extras and therefore which intent becomes primary;
        // gallery pick matches come first.
        Intent[] probes = {
                galleryPick(),
                galleryPickTyped(),
                getContent("video/*"),
                getContent("*/*"),
                openDocument("video/*"),
                openDocument("*/*")
        };
        for (Intent probe : probes) {
            addMatches(context, pm, probe, extras, seen, seenPkgs);
        }
        addKnownPackages(context, extras, seen, seenPkgs);

        if (extras.isEmpty()) {
            return Intent.createChooser(getContent("video/*"), title);
        }
        // The cap of 30 counts the primary too. For example, 31 matches are trimmed to 30, which
        // gives one primary and 29 initial intents.
        if (extras.size() > 30) {
            extras.subList(30, extras.size()).clear();
        }
        // Removing the first entry keeps the primary from appearing twice in the chooser.
        Intent primary = extras.remove(0);
        Intent chooser = Intent.createChooser(primary, title);
        if (!extras.isEmpty()) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toArray(new Parcelable[0]));
        }
        return chooser;
    }

    /**
     * Prefers getData and otherwise uses the first ClipData item. Returns null when the result
     * intent or both sources are missing.
     */
    static Uri uriFromResult(Intent data) {
        if (data == null) return null;
        Uri uri = data.getData();
        if (uri != null) return uri;
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            return clip.getItemAt(0).getUri();
        }
        return null;
    }

    /** Persistable read access для content:// из файлового менеджера / DocumentsUI. */
    static void takeReadPermission(Context context, Uri uri, Intent data) {
        if (uri == null) return;
        try {
            // A persistable grant only succeeds for URIs the provider returned with persistable
            // permission. Any exception is swallowed, so the plain grant below is still tried.
            context.getContentResolver().takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
            /* не все провайдеры дают persistable grant */
        }
        try {
            // Grants read access to this app's own package; any failure is ignored as well.
            context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
        }
    }

    /**
     * Resolves one probe and appends an explicit copy of it for each new activity. A query failure
     * drops only this probe.
     */
    private static void addMatches(
            Context context,
            PackageManager pm,
            Intent probe,
            ArrayList<Intent> extras,
            LinkedHashSet<String> seen,
            LinkedHashSet<String> seenPkgs) {
        List<ResolveInfo> matches;
        try {
            matches = query(pm, probe);
        } catch (Exception ignored) {
            return;
        }
        if (matches == null) return;
        String ourPkg = context.getPackageName();
        for (int i = 0; i < matches.size(); i++) {
            ResolveInfo ri = matches.get(i);
            if (ri.activityInfo == null) continue;
            String pkg = ri.activityInfo.packageName;
            String cls = ri.activityInfo.name;
            if (pkg == null || cls == null) continue;
            // This app's own activities are never offered.
            if (pkg.equals(ourPkg)) continue;
            // An activity matched by several probes is kept once, with the intent of the first
            // probe that found it.
            if (!seen.add(pkg + "/" + cls)) continue;
            seenPkgs.add(pkg);
            // Copying the probe keeps its action, type, category, extras and flags; only the
            // target becomes explicit.
            Intent direct = new Intent(probe);
            direct.setComponent(new ComponentName(pkg, cls));
            direct.setPackage(pkg);
            extras.add(direct);
        }
    }

    private static void addKnownPackages(
            Context context,
            ArrayList<Intent> extras,
            LinkedHashSet<String> seen,
            LinkedHashSet<String> seenPkgs) {
        PackageManager pm = context.getPackageManager();
        for (String pkg : KNOWN_PACKAGES) {
            if (seenPkgs.contains(pkg)) continue;
            try {
                // getPackageInfo throws when the package is not installed, and such packages are
                // skipped.
                pm.getPackageInfo(pkg, 0);
            } catch (Exception ignored) {
                continue;
            }
            Intent direct = getContent("*/*");
            direct.setPackage(pkg);
            if (!seen.add(pkg + "/*")) continue;
            seenPkgs.add(pkg);
            extras.add(direct);
        }
    }

    private static List<ResolveInfo> query(PackageManager pm, Intent probe) {
        // On API 33 and up the ResolveInfoFlags overload is used; older releases take int flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.queryIntentActivities(
                    probe,
                    PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL));
        }
        return pm.queryIntentActivities(probe, PackageManager.MATCH_ALL);
    }

    private static Intent galleryPick() {
        Intent pick = new Intent(Intent.ACTION_PICK,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        pick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return pick;
    }

    private static Intent galleryPickTyped() {
        Intent pick = new Intent(Intent.ACTION_PICK);
        pick.setType("video/*");
        pick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return pick;
    }

    private static Intent getContent(String mime) {
        Intent content = new Intent(Intent.ACTION_GET_CONTENT);
        content.addCategory(Intent.CATEGORY_OPENABLE);
        content.setType(mime);
        content.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if ("*/*".equals(mime)) {
            content.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                    "video/*", "video/mp4", "video/3gpp", "video/quicktime", "*/*"
            });
        }
        return content;
    }

    private static Intent openDocument(String mime) {
        Intent doc = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        doc.addCategory(Intent.CATEGORY_OPENABLE);
        doc.setType(mime);
        doc.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if ("*/*".equals(mime)) {
            doc.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                    "video/*", "video/mp4", "video/3gpp", "video/quicktime", "*/*"
            });
        }
        return doc;
    }
}

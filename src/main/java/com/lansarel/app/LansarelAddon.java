/*
 * Finds, launches, installs and removes the separately installed addon apps, each described by an
 * id, a package name and a launch action, and decides which test phone numbers may see some
 * addons. Installed versions come from PackageManager, and remote ones come from
 * LansarelApi.AddonLatestInfo through remoteVersionCode. isRemoteNewer compares the two to decide
 * on an update. installApk then hands a FileProvider URI to the system installer; a caller would
 * first check needsInstallPermission and, when it is true, send the user to
 * openInstallPermissionSettings.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Плагины (отдельно устанавливаемые приложения). */
final class LansarelAddon {
    /**
     * Every action constant in this class is the same string, so run() tells addons apart only by
     * the package it is given.
     */
    static final String ABIPIT_ID = "abipit";
    static final String ABIPIT_PKG = "com.lansarel.abipit";
    static final String ABIPIT_ACTION = "com.lansarel.addon.RUN";

    static final String CREATOR_ID = "creator";
    static final String CREATOR_PKG = "com.lansarel.creator";
    static final String CREATOR_ACTION = "com.lansarel.addon.RUN";

    static final String STORAGE_ID = "storage";
    static final String STORAGE_PKG = "com.lansarel.storage";
    static final String STORAGE_ACTION = "com.lansarel.addon.RUN";

    static final String ROAD_SIGNS_ID = "road_signs";
    static final String ROAD_SIGNS_PKG = "com.lansarel.auto";
    static final String ROAD_SIGNS_ACTION = "com.lansarel.addon.RUN";

    static final String PARS_ID = "pars";
    static final String PARS_PKG = "com.lansarel.pars";
    static final String PARS_ACTION = "com.lansarel.addon.RUN";

    static final String WORDS_ID = "words";
    static final String WORDS_PKG = "com.lansarel.words";
    static final String WORDS_ACTION = "com.lansarel.addon.RUN";

    static final String BOOKS_ID = "books";
    static final String BOOKS_PKG = "com.lansarel.books";
    static final String BOOKS_ACTION = "com.lansarel.addon.RUN";
    /** Входная Activity аддона книг. */
    static final String BOOKS_ENTRY = "com.lansarel.books.BooksActivity";

    static final String FACE_RECOG_ID = "face_recog";
    static final String FACE_RECOG_PKG = "com.lansarel.face";
    static final String FACE_RECOG_ACTION = "com.lansarel.addon.RUN";

    static final String PHOTO_WORK_ID = "photo_work";
    static final String PHOTO_WORK_PKG = "com.lansarel.photo";
    static final String PHOTO_WORK_ACTION = "com.lansarel.addon.RUN";

    static final String MIRANTFID_ID = "mirantfid";
    static final String MIRANTFID_PKG = "com.lansarel.mirantfid";
    static final String MIRANTFID_ACTION = "com.lansarel.addon.RUN";

    static final String THEMES_ID = "themes";
    static final String THEMES_PKG = "com.lansarel.themes";
    static final String THEMES_ACTION = "com.lansarel.addon.RUN";

    static final String WALKIE_ID = "walkie_talkie";
    static final String WALKIE_PKG = "com.lansarel.walkie";
    static final String WALKIE_ACTION = "com.lansarel.addon.RUN";

    static final String INFOGRAFIKA_ID = "infografika";
    static final String INFOGRAFIKA_PKG = "com.lansarel.infografika";
    static final String INFOGRAFIKA_ACTION = "com.lansarel.addon.RUN";

    /** Тестеры инфографики (полное совпадение номера). */
    static final String[] INFOGRAFIKA_PHONE_DIGITS = {
            "79000000001",
            "79000000002",
            "79000000003",
    };

    /**
     * Needs the number in exactly the stored form, country code included: a leading plus sign or a
     * missing digit gives no match. A null phone returns false.
     */
    static boolean isInfografikaPhone(String phone) {
        for (String p : INFOGRAFIKA_PHONE_DIGITS) {
            if (p.equals(phone)) {
                return true;
            }
        }
        return false;
    }

    static final String OZON_ID = "ozon";
    static final String OZON_PKG = "com.lansarel.ozon";
    static final String OZON_ACTION = "com.lansarel.addon.RUN";

    /**
     * Тестировщики Ozon.
     * Сравниваем последние 10 цифр номера (RU).
     */
    static final String[] OZON_PHONE_DIGITS = {
            "79000000004",
            "79000000001",
            "79000000005",
    };

    /**
     * Keeps only the last 10 characters of the input, so a 12-character "+7…" number and an
     * 11-character "7…" number both reduce to the same 10. That suffix must then end one of the
     * stored entries. An input shorter than 10 characters never matches, and a null phone throws a
     * NullPointerException.
     */
    static boolean isOzonPhone(String phone) {
        if (phone.length() > 10) {
            phone = phone.substring(phone.length() - 10);
        }
        for (String p : OZON_PHONE_DIGITS) {
            if (p.endsWith(phone) && phone.length() == 10) {
                return true;
            }
        }
        return false;
    }

    /** Тестировщики MiranTfid — по последним 10 цифрам номера (RU). */
    static final String[] MIRANTFID_PHONE_DIGITS = {
            "79000000006",
    };

    /**
     * Uses the same last-10-characters suffix match as isOzonPhone, against a single entry; phone
     * must not be null.
     */
    static boolean isMirAntFidPhone(String phone) {
        if (phone.length() > 10) {
            phone = phone.substring(phone.length() - 10);
        }
        for (String p : MIRANTFID_PHONE_DIGITS) {
            if (p.endsWith(phone) && phone.length() == 10) {
                return true;
            }
        }
        return false;
    }

    static final String EMAIL_ID = "email";
    static final String EMAIL_PKG = "com.lansarel.email";
    static final String EMAIL_ACTION = "com.lansarel.addon.RUN";

    /** Тестировщики почты (полное совпадение номера) */
    static final String[] EMAIL_PHONE_DIGITS = {
            "79000000001",
    };

    /**
     * Exact string match, like isInfografikaPhone; a null phone returns false.
     */
    static boolean isEmailPhone(String phone) {
        for (String p : EMAIL_PHONE_DIGITS) {
            if (p.equals(phone)) {
                return true;
            }
        }
        return false;
    }

    private LansarelAddon() {
    }

    static boolean isInstalled(Context ctx, String pkg) {
        // A package that is missing, or that reports versionCode 0, counts as not installed.
        return installedVersionCode(ctx, pkg) > 0;
    }

    /**
     * Returns 0 when the package is not found, which callers can treat as "no local version".
     */
    static int installedVersionCode(Context ctx, String pkg) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo info;
            // Android 13 and later take the PackageInfoFlags overload; older releases use the
            // int-flags call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                info = pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0));
            } else {
                info = pm.getPackageInfo(pkg, 0);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                long vc = info.getLongVersionCode();
                // getLongVersionCode also carries versionCodeMajor in its high bits, so values
                // above Integer.MAX_VALUE are clamped rather than truncated by the cast.
                return vc > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) vc;
            }
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    static String installedVersionName(Context ctx, String pkg) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo info;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                info = pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0));
            } else {
                info = pm.getPackageInfo(pkg, 0);
            }
            // Trimmed so that stray whitespace does not become an extra character in
            // compareVersionName; a missing name gives "".
            return info.versionName != null ? info.versionName.trim() : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** versionCode с сервера или из versionName / имени APK. */
    static int remoteVersionCode(LansarelApi.AddonLatestInfo info) {
        // Tries three sources in order and stops at the first positive one: the server's
        // versionCode, then the last dotted segment of versionName ("1.4.27" gives 27), then a
        // "_build" number in the filename ("x_build153.apk" gives 153).
        if (info.versionCode > 0) {
            return info.versionCode;
        }
        int fromName = lastNumericSegment(info.versionName != null ? info.versionName : "");
        if (fromName > 0) {
            return fromName;
        }
        String fn = info.filename != null ? info.filename : "";
        Matcher m = Pattern.compile("_build(\\d+)", Pattern.CASE_INSENSITIVE).matcher(fn);
        if (m.find()) {
            try {
                // A digit run too long for int throws and is skipped, which leaves the result at
                // 0.
                int v = Integer.parseInt(m.group(1));
                if (v > 0) {
                    return v;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    /**
     * Есть ли на сервере обновление. При равных положительных versionCode всегда {@code false}
     * (versionName тогда не сравнивается).
     */
    static boolean isRemoteNewer(int remoteCode, String remoteName,
                                 int localCode, String localName) {
        // A larger code always wins. A remote code of 0, meaning unknown, is never larger, so it
        // falls through to the name comparison.
        if (remoteCode > localCode) {
            return true;
        }
        if (remoteCode > 0 && localCode > 0 && remoteCode == localCode) {
            return false;
        }
        // Reached when the codes differ but remote is not larger, or when either code is 0.
        // Example: remote 0 "1.3" against local 5 "1.2" compares 3 with 2 and returns true.
        return compareVersionName(remoteName, localName) > 0;
    }

    private static int lastNumericSegment(String versionName) {
        String v = versionName != null ? versionName.trim() : "";
        // With no dot the whole string is parsed, so "12" gives 12. "1.4-beta" leaves "4-beta",
        // which fails to parse and gives 0.
        int dot = v.lastIndexOf('.');
        if (dot >= 0) {
            v = v.substring(dot + 1);
        }
        try {
            int n = Integer.parseInt(v);
            return n > 0 ? n : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int compareVersionName(String a, String b) {
        // A missing segment counts as 0, so "1.2" equals "1.2.0". Segments compare as numbers, so
        // "1.10" is newer than "1.9".
        String[] pa = String.valueOf(a == null ? "" : a).split("\\.");
        String[] pb = String.valueOf(b == null ? "" : b).split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            int ia = i < pa.length ? parseVerPart(pa[i]) : 0;
            int ib = i < pb.length ? parseVerPart(pb[i]) : 0;
            if (ia != ib) {
                return ia > ib ? 1 : -1;
            }
        }
        return 0;
    }

    private static int parseVerPart(String s) {
        if (s == null) return 0;
        // Drops every non-digit before parsing, so "2b" counts as 2 and "rc" counts as 0.
        s = s.replaceAll("[^0-9]", "");
        if (s.isEmpty()) return 0;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean run(Activity from, String pkg, String action) {
        Intent i = new Intent(action);
        i.setPackage(pkg);
        // NEW_TASK starts the addon in its own task rather than stacking it on the caller's.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            from.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    static void uninstall(Activity from, String pkg) {
        Intent del = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg));
        // The caller does not ask for a result from the uninstall screen.
        del.putExtra(Intent.EXTRA_RETURN_RESULT, false);
        try {
            from.startActivity(del);
        } catch (ActivityNotFoundException e) {
            // Falls back to the app's system details page, where the user can uninstall by hand;
            // this second start is not guarded.
            from.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + pkg)));
        }
    }

    static boolean needsInstallPermission(Activity from) {
        // Before Android 8.0 there is no per-app "install unknown apps" permission to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        return !from.getPackageManager().canRequestPackageInstalls();
    }

    static void openInstallPermissionSettings(Activity from) {
        // Opens the "install unknown apps" toggle for this app, which is the page needed when
        // needsInstallPermission returns true.
        from.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + from.getPackageName())));
    }

    /** Очистка дисковых кэшей; при ошибке — ручная очистка каталогов кэша. */
    static void clearAppCachesForInstall(Context ctx) {
        try {
            AppCacheHelper.clearDiskCachesBlocking(ctx);
        } catch (Exception e) {
            // Only the fallback path lands here: it empties the internal and external cache
            // directories but keeps the directories themselves, and getExternalCacheDir may be
            // null when external storage is unavailable.
            wipeDirContents(ctx.getCacheDir());
            File ext = ctx.getExternalCacheDir();
            if (ext != null) {
                wipeDirContents(ext);
            }
            try {
                // Called only in the fallback path. Any failure here is swallowed so that clearing
                // caches never stops an install.
                CachePrefs.markClearedNow(ctx.getApplicationContext());
            } catch (Exception ignored) {
            }
        }
    }

    private static void wipeDirContents(File dir) {
        // listFiles returns null for a missing or unreadable directory, and the method then does
        // nothing.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteRecursively(child);
        }
    }

    private static void deleteRecursively(File f) {
        // Children are deleted first because File.delete cannot remove a non-empty directory.
        // Individual failures are ignored, so some files may be left behind.
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File k : kids) {
                    deleteRecursively(k);
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    static void installApk(Activity from, File apk) {
        // Returns silently for a missing path, a directory or a file under 1 KiB, so the caller
        // gets no signal that nothing was started.
        if (!apk.isFile() || apk.length() < 1024) {
            return;
        }
        // The authority must match a FileProvider declared in the manifest as
        // "<applicationId>.fileprovider"; otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(from,
                from.getPackageName() + ".fileprovider", apk);
        // ClipData carries the URI along with the data field, so the read grant from
        // FLAG_GRANT_READ_URI_PERMISSION reaches the installer.
        ClipData clip = ClipData.newUri(from.getContentResolver(), "apk", uri);
        Intent i = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        i.setData(uri);
        i.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setClipData(clip);
        try {
            from.startActivity(i);
        } catch (ActivityNotFoundException e1) {
            // The fallback uses ACTION_VIEW with the APK MIME type, keeps the same URI and grant,
            // and has no catch of its own.
            i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setClipData(clip);
            from.startActivity(i);
        }
    }
}

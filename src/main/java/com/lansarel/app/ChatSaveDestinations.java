/*
 * Builds and shows a dialog listing places to save one file name: five public-folder rows, a
 * system document-picker row, one row for each installed package from KNOWN_PACKAGES, and a
 * share-with-any-app row. Rows are ordered by usage counts from ShareTargetUsagePrefs, highest
 * first, with ties broken by label. A click dismisses the dialog, records the row's key and hands
 * off to the Host. Folder rows create an entry through insertInFolder and pass its Uri to
 * onSaveToUri, while picker rows pass an ACTION_CREATE_DOCUMENT intent to launchExplorer, whose
 * result uriFromResult can read. On API 29+ insertOnce marks new MediaStore entries pending, and
 * clearPendingFlag is the only code here that unmarks them.
 */
package com.lansarel.app;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Миниатюры мест сохранения: папки (через MediaStore / файл) и запуск других файл-менеджеров
 * через системный CreateDocument.
 */
public final class ChatSaveDestinations {

    /**
     * Public directories a folder row can target. On API 29+ each maps to a MediaStore collection
     * plus a relative path. Below that, PICTURES and DCIM share the image collection, and
     * DOCUMENTS and DOWNLOADS become plain files.
     */
    public enum Folder {
        DOWNLOADS,
        PICTURES,
        DCIM,
        MOVIES,
        DOCUMENTS
    }

    /** Хосты обработки результата (папка → копирование в Uri). */
    public interface Host {
        /**
         * Gets the destination made by insertInFolder. This is a content Uri, marked pending on
         * API 29+, or below API 29 a file Uri for Downloads and Documents that does not exist yet.
         */
        void onSaveToUri(@NonNull Uri destUri);

        /**
         * Gets either the chooser from explorerChooser or a CREATE_DOCUMENT intent aimed at one
         * package; the host starts it and reads the returned Uri.
         */
        void launchExplorer(@NonNull Intent intent);

        /**
         * Used by the "via app" row, and as the fallback when a listed package has no activity
         * that resolves its CREATE_DOCUMENT intent.
         */
        void onShareViaApps(@NonNull String fileName);

        /**
         * Fired by both the Cancel button and the cancel listener. A row click calls dismiss(),
         * which does not fire the cancel listener, so picking a row never calls this.
         */
        default void onCancelled() {
        }
    }

    /**
     * Checked in this order by show, explorerChooser and shareChooser; only installed packages are
     * used. The order decides the extras order in the two choosers, while show re-sorts its rows.
     */
    private static final String[] KNOWN_PACKAGES = {
            "com.lonelycatgames.Xplore",
            "com.google.android.apps.nbu.files",
            "com.android.documentsui",
            "com.google.android.documentsui",
            "com.sec.android.app.myfiles",
            "com.mi.android.globalFileexplorer",
            "com.android.fileexplorer",
            "com.huawei.hidisk",
            "com.ghisler.android.TotalCommander",
            "com.estrongs.android.pop",
            "com.mixplorer",
            "nextapp.fx",
            "me.zhanghai.android.files",
            "ru.zdevs.zarchiver",
            "pl.solidexplorer2",
            "com.speedsoftware.rootexplorer",
    };

    private ChatSaveDestinations() {
    }

    /**
     * Builds every row, sorts them, inflates them into the scroll container, then shows and sizes
     * the dialog. All host callbacks run later, on a row click or on cancel.
     */
    public static void show(
            @NonNull AppCompatActivity activity,
            @NonNull String displayName,
            @NonNull Host host
    ) {
        // Rows are first added in a fixed order; only the sort below decides what the user sees.
        ArrayList<Tile> tiles = new ArrayList<>();

        addFolderTile(activity, tiles, "folder:downloads", R.drawable.ic_save_downloads_photo,
                R.string.chat_save_folder_downloads, Folder.DOWNLOADS, displayName, host);
        addFolderTile(activity, tiles, "folder:pictures", R.drawable.ic_save_pictures_photo,
                R.string.chat_save_folder_pictures, Folder.PICTURES, displayName, host);
        addFolderTile(activity, tiles, "folder:dcim", R.drawable.ic_save_dcim_photo,
                R.string.chat_save_folder_dcim, Folder.DCIM, displayName, host);
        addFolderTile(activity, tiles, "folder:movies", R.drawable.ic_save_movies_photo,
                R.string.chat_save_folder_movies, Folder.MOVIES, displayName, host);
        addFolderTile(activity, tiles, "folder:documents", R.drawable.ic_save_documents_photo,
                R.string.chat_save_folder_documents, Folder.DOCUMENTS, displayName, host);

        // The generic picker row gathers every CREATE_DOCUMENT handler through explorerChooser,
        // under usage key "explorer".
        tiles.add(new Tile("explorer", R.drawable.ic_save_explorer_photo,
                activity.getString(R.string.chat_save_explorer), () -> {
            ShareTargetUsagePrefs.note(activity, "explorer");
            host.launchExplorer(explorerChooser(activity, displayName));
        }));

        PackageManager pm = activity.getPackageManager();
        // seen.add returns false for a package listed twice in KNOWN_PACKAGES, so each package
        // gets at most one row.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String pkg : KNOWN_PACKAGES) {
            if (!seen.add(pkg) || !isInstalled(pm, pkg)) {
                continue;
            }
            String label = appLabel(pm, pkg);
            Drawable icon = appIcon(pm, pkg);
            // The "pkg:" prefix keeps package usage counts apart from the folder, "explorer" and
            // "share:any" keys.
            String usageKey = "pkg:" + pkg;
            // Resolution happens at click time. If no activity in the package handles
            // CREATE_DOCUMENT, for example after an uninstall, the row falls back to the share
            // path.
            Runnable action = () -> {
                ShareTargetUsagePrefs.note(activity, usageKey);
                Intent doc = createDocumentForPackage(displayName, pkg);
                if (doc != null && pm.resolveActivity(doc, 0) != null) {
                    host.launchExplorer(doc);
                } else {
                    host.onShareViaApps(displayName);
                }
            };
            // appIcon returns null when loading fails, and the row then uses the generic explorer
            // drawable.
            if (icon != null) {
                tiles.add(new Tile(usageKey, icon, label, action));
            } else {
                tiles.add(new Tile(usageKey, R.drawable.ic_save_explorer_photo, label, action));
            }
        }

        tiles.add(new Tile("share:any", R.drawable.ic_save_share_photo,
                activity.getString(R.string.chat_save_via_app), () -> {
            ShareTargetUsagePrefs.note(activity, "share:any");
            host.onShareViaApps(displayName);
        }));

        // Sorts by count descending. For example, Downloads used 5 times comes before Pictures
        // used 2 times; equal counts compare labels case-insensitively. Counts are read again on
        // every comparison.
        Collections.sort(tiles, (a, b) -> {
            int ca = ShareTargetUsagePrefs.count(activity, a.usageKey);
            int cb = ShareTargetUsagePrefs.count(activity, b.usageKey);
            if (ca != cb) {
                return Integer.compare(cb, ca);
            }
            return a.label.compareToIgnoreCase(b.label);
        });

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with no parent because the AlertDialog supplies the real container through
        // setView.
        View content = inflater.inflate(R.layout.dialog_chat_save_where, null, false);
        LinearLayout container = content.findViewById(R.id.list_chat_save_where);
        androidx.core.widget.NestedScrollView scroll =
                content.findViewById(R.id.scroll_chat_save_where);

        // The dialog is created before the rows so that each row's click listener can capture it
        // and dismiss it.
        androidx.appcompat.app.AlertDialog dialog =
                new androidx.appcompat.app.AlertDialog.Builder(
                        activity,
                        R.style.Theme_Lansarel_WhiteShareDialog
                )
                        .setView(content)
                        .setNegativeButton(android.R.string.cancel, (d, w) -> host.onCancelled())
                        .setOnCancelListener(d -> host.onCancelled())
                        .create();

        for (int i = 0; i < tiles.size(); i++) {
            Tile tile = tiles.get(i);
            View row = inflater.inflate(R.layout.item_share_target_row, container, false);
            ImageView icon = row.findViewById(R.id.share_target_icon);
            TextView label = row.findViewById(R.id.share_target_label);
            label.setText(tile.label);
            if (tile.appIcon != null) {
                icon.setImageDrawable(tile.appIcon.mutate());
            } else {
                icon.setImageResource(tile.iconRes);
            }
            // Dismissing before running the action keeps the dialog from staying over any activity
            // the action starts, and it does not trigger onCancelled.
            row.setOnClickListener(v -> {
                dialog.dismiss();
                tile.action.run();
            });
            container.addView(row);
        }

        dialog.show();
        LansarelExternalShare.applyWhiteShareDialogLook(dialog);
        // Width is set after show() to 92% of the screen, e.g. 1080px gives (int) 993.6 = 993px;
        // height wraps content.
        Window dlgWindow = dialog.getWindow();
        if (dlgWindow != null) {
            dlgWindow.setLayout(
                    (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
        // Ограничиваем высоту списка, дальше — скролл
        if (scroll != null) {
            // Caps the list at 58% of screen height, e.g. 2400px gives 1392px. The check is posted
            // because the scroll view's height is known only after layout, and it only ever
            // shrinks the view.
            final int maxScrollPx = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.58f);
            scroll.post(() -> {
                if (scroll.getHeight() > maxScrollPx) {
                    ViewGroup.LayoutParams lp = scroll.getLayoutParams();
                    lp.height = maxScrollPx;
                    scroll.setLayoutParams(lp);
                }
            });
        }
    }

    /**
     * Adds one folder row. Its action records usage, creates the destination, and shows a toast
     * instead of calling the host when creation fails even after the Downloads retry.
     */
    private static void addFolderTile(
            @NonNull AppCompatActivity activity,
            @NonNull ArrayList<Tile> tiles,
            @NonNull String usageKey,
            int iconRes,
            int labelRes,
            @NonNull Folder folder,
            @NonNull String displayName,
            @NonNull Host host
    ) {
        tiles.add(new Tile(usageKey, iconRes, activity.getString(labelRes), () -> {
            ShareTargetUsagePrefs.note(activity, usageKey);
            // Runs on the thread that handles the click. The returned Uri may point to Downloads
            // rather than the chosen folder, because of the retry in insertInFolder.
            Uri out = insertInFolder(activity, folder, displayName);
            if (out == null) {
                Toast.makeText(activity, R.string.chat_save_folder_failed, Toast.LENGTH_LONG).show();
                return;
            }
            host.onSaveToUri(out);
        }));
    }

    /**
     * Converts dp to pixels, rounding to the nearest value, e.g. 16dp at density 2.75 gives 44px.
     */
    private static int dp(@NonNull Context c, int dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    @Nullable
    private static Drawable appIcon(@NonNull PackageManager pm, @NonNull String pkg) {
        // Any failure, including an unknown package, yields null.
        try {
            return pm.getApplicationIcon(pkg);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Вставка пустого файла в системную папку (MediaStore / Documents).
     */
    @Nullable
    public static Uri insertInFolder(@NonNull Context context, @NonNull Folder folder, @NonNull String displayName) {
        String mime = ChatSaveNames.mimeOfFileName(displayName);
        ContentResolver cr = context.getContentResolver();
        // If the chosen folder fails, it tries Downloads once. For example, when insertion into
        // the image collection throws or returns null, the file goes to Downloads instead.
        Uri out = insertOnce(cr, folder, displayName, mime);
        if (out == null) {
            out = insertOnce(cr, Folder.DOWNLOADS, displayName, mime);
        }
        return out;
    }

    @Nullable
    private static Uri insertOnce(
            @NonNull ContentResolver cr,
            @NonNull Folder folder,
            @NonNull String displayName,
            @NonNull String mime
    ) {
        // Any exception becomes null, which tells insertInFolder to retry or give up.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime.equals("*/*") ? "application/octet-stream" : mime);
                // IS_PENDING = 1 keeps the new entry hidden from other apps until clearPendingFlag
                // sets it back to 0 after writing.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri collection;
                switch (folder) {
                    case PICTURES:
                        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                        collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case DCIM:
                        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                        collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case MOVIES:
                        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
                        collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case DOCUMENTS:
                        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS);
                        // Documents has no dedicated MediaStore collection here, so it uses the
                        // generic external Files collection with a Documents relative path.
                        collection = MediaStore.Files.getContentUri("external");
                        break;
                    case DOWNLOADS:
                    default:
                        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                        collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                        break;
                }
                return cr.insert(collection, cv);
            }

            // Before API 29 there is no RELATIVE_PATH or IS_PENDING. Images and video go to the
            // provider's default place, and Downloads and Documents skip MediaStore.
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, mime.equals("*/*") ? "application/octet-stream" : mime);
            switch (folder) {
                case PICTURES:
                case DCIM:
                    return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                case MOVIES:
                    return cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                case DOCUMENTS:
                case DOWNLOADS:
                default: {
                    File dir =
                            folder == Folder.DOCUMENTS
                                    ? Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_DOCUMENTS
                                    )
                                    : Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_DOWNLOADS
                                    );
                    // getExternalStoragePublicDirectory can return null, and the method then
                    // reports failure.
                    if (dir == null) {
                        return null;
                    }
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                    // Only picks a free name; no file is created here, and the host writes to the
                    // returned file Uri.
                    File outFile = uniqueFile(dir, displayName);
                    return Uri.fromFile(outFile);
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    @NonNull
    private static File uniqueFile(@NonNull File dir, @NonNull String displayName) {
        // Tries the plain name first. If "photo.jpg" exists, it tries photo_2.jpg through
        // photo_99.jpg, then falls back to photo_<currentTimeMillis>.jpg.
        File f = new File(dir, displayName);
        if (!f.exists()) {
            return f;
        }
        String ext = ChatSaveNames.extensionOf(displayName);
        // With no usable extension the whole name is the stem, so "notes" becomes "notes_2".
        String stem =
                ext.isEmpty() || !displayName.toLowerCase(java.util.Locale.US).endsWith(ext.toLowerCase(java.util.Locale.US))
                        ? displayName
                        : displayName.substring(0, displayName.length() - ext.length());
        for (int i = 2; i < 100; i++) {
            File c = new File(dir, stem + "_" + i + ext);
            if (!c.exists()) {
                return c;
            }
        }
        return new File(dir, stem + "_" + System.currentTimeMillis() + ext);
    }

    /**
     * Acts only on content Uris on API 29+, so file Uris from the older path are skipped. Update
     * errors are swallowed, which can leave the entry pending.
     */
    public static void clearPendingFlag(@NonNull Context context, @NonNull Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
            context.getContentResolver().update(uri, cv, null, null);
        } catch (Exception ignored) {
        }
    }

    @NonNull
    public static Intent explorerChooser(@NonNull Context context, @NonNull String suggestedName) {
        String mime = ChatSaveNames.mimeOfFileName(suggestedName);
        Intent create = createDocumentIntent(suggestedName, mime);

        PackageManager pm = context.getPackageManager();
        ArrayList<Intent> initial = new ArrayList<>();
        LinkedHashSet<String> seenCn = new LinkedHashSet<>();
        LinkedHashSet<String> seenPkg = new LinkedHashSet<>();

        addMatches(context, pm, create, initial, seenCn, seenPkg);
        addMatches(context, pm, createDocumentIntent(suggestedName, "*/*"), initial, seenCn, seenPkg);

        for (String pkg : KNOWN_PACKAGES) {
            if (seenPkg.contains(pkg) || !isInstalled(pm, pkg)) {
                continue;
            }
            Intent targeted = createDocumentForPackage(suggestedName, pkg);
            if (targeted != null) {
                seenPkg.add(pkg);
                seenCn.add(pkg + "/*");
                initial.add(targeted);
            }
        }

        // With nothing found, it falls back to a plain system chooser over the untargeted intent.
        if (initial.isEmpty()) {
            return Intent.createChooser(create, context.getString(R.string.chat_save_chooser_title));
        }
        // Keeps 24 intents. The first becomes the chooser's target and up to 23 go in
        // EXTRA_INITIAL_INTENTS.
        if (initial.size() > 24) {
            initial.subList(24, initial.size()).clear();
        }
        Intent chooser = Intent.createChooser(initial.remove(0), context.getString(R.string.chat_save_chooser_title));
        if (!initial.isEmpty()) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initial.toArray(new Parcelable[0]));
        }
        return chooser;
    }

    /** CreateDocument для пакета установленного файл-менеджера. */
    @Nullable
    public static Intent createDocumentForPackage(
            @NonNull String suggestedName,
            @NonNull String packageName
    ) {
        Intent targeted = createDocumentIntent(suggestedName, "*/*");
        targeted.setPackage(packageName);
        return targeted;
    }

    @NonNull
    private static Intent createDocumentIntent(@NonNull String suggestedName, @Nullable String mime) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // CATEGORY_OPENABLE asks only for Uris that can be opened as streams, and EXTRA_TITLE
        // prefills the suggested name.
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mime == null || mime.isEmpty() ? "*/*" : mime);
        i.putExtra(Intent.EXTRA_TITLE, suggestedName);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return i;
    }

    @NonNull
    public static Intent shareChooser(
            @NonNull Context context,
            @NonNull Intent shareSend,
            @NonNull String title
    ) {
        // Puts up to 12 listed packages that resolve the send intent ahead of the system's normal
        // share list.
        PackageManager pm = context.getPackageManager();
        ArrayList<Intent> initial = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String pkg : KNOWN_PACKAGES) {
            if (!seen.add(pkg) || !isInstalled(pm, pkg)) {
                continue;
            }
            // Copies the intent so that shareSend itself stays untargeted as the chooser's base.
            Intent targeted = new Intent(shareSend);
            targeted.setPackage(pkg);
            if (pm.resolveActivity(targeted, 0) != null) {
                initial.add(targeted);
            }
        }
        Intent chooser = Intent.createChooser(shareSend, context.getString(R.string.chat_save_via_app));
        if (!initial.isEmpty()) {
            if (initial.size() > 12) {
                initial.subList(12, initial.size()).clear();
            }
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initial.toArray(new Parcelable[0]));
        }
        return chooser;
    }

    @Nullable
    public static Uri uriFromResult(@Nullable Intent data) {
        if (data == null) {
            return null;
        }
        Uri direct = data.getData();
        if (direct != null) {
            return direct;
        }
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            return clip.getItemAt(0).getUri();
        }
        return null;
    }

    /**
     * One dialog row. Exactly one icon source is set, and show uses appIcon whenever it is
     * non-null.
     */
    private static final class Tile {
        final String usageKey;
        final int iconRes;
        @Nullable
        final Drawable appIcon;
        final String label;
        final Runnable action;

        Tile(@NonNull String usageKey, int iconRes, @NonNull String label, @NonNull Runnable action) {
            this.usageKey = usageKey;
            this.iconRes = iconRes;
            this.appIcon = null;
            this.label = label;
            this.action = action;
        }

        Tile(@NonNull String usageKey, @NonNull Drawable appIcon, @NonNull String label, @NonNull Runnable action) {
            this.usageKey = usageKey;
            this.iconRes = 0;
            this.appIcon = appIcon;
            this.label = label;
            this.action = action;
        }
    }

    /**
     * Appends one explicit intent per matching activity. It skips the app's own package and any
     * package/class pair already in seenCn, and records each package in seenPkg. A query failure
     * adds nothing.
     */
    private static void addMatches(
            @NonNull Context context,
            @NonNull PackageManager pm,
            @NonNull Intent base,
            @NonNull ArrayList<Intent> out,
            @NonNull LinkedHashSet<String> seenCn,
            @NonNull LinkedHashSet<String> seenPkg
    ) {
        List<android.content.pm.ResolveInfo> matches;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                matches =
                        pm.queryIntentActivities(
                                base,
                                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL)
                        );
            } else {
                //noinspection deprecation
                matches = pm.queryIntentActivities(base, PackageManager.MATCH_ALL);
            }
        } catch (Exception e) {
            return;
        }
        if (matches == null) {
            return;
        }
        String self = context.getPackageName();
        for (int i = 0; i < matches.size(); i++) {
            android.content.pm.ResolveInfo ri = matches.get(i);
            android.content.pm.ActivityInfo ai = ri.activityInfo;
            if (ai == null) {
                continue;
            }
            String pkg = ai.packageName;
            String cls = ai.name;
            if (pkg == null || cls == null || pkg.equals(self)) {
                continue;
            }
            String cn = pkg + "/" + cls;
            if (!seenCn.add(cn)) {
                continue;
            }
            seenPkg.add(pkg);
            Intent send = new Intent(base);
            send.setComponent(new ComponentName(pkg, cls));
            send.setPackage(pkg);
            out.add(send);
        }
    }

    /**
     * Any exception from getPackageInfo, such as package not found, counts as not installed.
     */
    private static boolean isInstalled(@NonNull PackageManager pm, @NonNull String packageName) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Falls back to the raw package name when the label cannot be read.
     */
    @NonNull
    private static String appLabel(@NonNull PackageManager pm, @NonNull String packageName) {
        try {
            android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            CharSequence lbl = pm.getApplicationLabel(ai);
            return String.valueOf(lbl);
        } catch (Exception e) {
            return packageName;
        }
    }
}

/*
 * Shares an electronic business card image to an app the user picks from a custom chooser dialog.
 * Each share call bumps a global generation counter, shows the picker at once, and starts a worker
 * thread that writes or downloads the PNG into the cache and records the result in a VideoPrep.
 * Once an app is chosen, launchWhenVideoReady waits on that VideoPrep's latch behind a progress
 * dialog and then starts the ACTION_SEND intent. A separate prefetch thread can fill one shared
 * warm file, keyed by the card's p query parameter, which shareFromShotUrl copies instead of
 * downloading. Cancelling or starting a new share advances the counter, so older preparations stop
 * publishing files and waiting launches report failure.
 */
package com.lansarel.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Рассылка электронной визитки через выбранное приложение (Intent.ACTION_SEND).
 */
public final class CardShareHelper {

    /** Промо-текст по умолчанию для share(). */
    public static final String PROMO_TEXT =
            "Бизнес-мессенджер Lansarel для Андроид телефона выводит коммуникации между предпринимателями на совершенный уровень";

    /**
     * Limit of 15 MiB (15 × 1024 × 1024 = 15,728,640 bytes) that downloadUrlToFile applies both to
     * the declared Content-Length and to the bytes actually read.
     */
    private static final long MAX_DOWNLOAD_BYTES = 15L * 1024L * 1024L;
    /** Счётчик рассылок: при отмене / новой рассылке прежняя подготовка файла становится неактуальной. */
    private static final AtomicInteger SHARE_GEN = new AtomicInteger();
    /**
     * Matches http or https followed by any run of non-whitespace, case-insensitively, so trailing
     * punctuation such as "," or ")" is captured too and callers must trim it themselves.
     */
    private static final Pattern HTTP_URL = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);
    /** Guards warm.png and warmKey. */
    private static final Object WARM_LOCK = new Object();
    /** Card key (p parameter) of the complete file now in warm.png; null when unknown. */
    private static String warmKey;

    /**
     * Private constructor keeps this static-only helper from being instantiated from outside.
     */
    private CardShareHelper() {}
    /**
     * Joins stage and detail as "stage: detail" and sends it to the error log under the
     * "ecard_share" tag; both branches make the same call, passing the throwable or null.
     */
    private static void logShareFail(Context ctx, String stage, String detail, Throwable t) {
        String msg = stage + ": " + detail;
        if (t != null) LansarelErrorLog.e(ctx, "ecard_share", msg, t);
        else LansarelErrorLog.e(ctx, "ecard_share", msg, null);
    }


    /**
     * An empty or null url shows the open-failure toast and copies nothing. A missing clipboard
     * service skips the copy, but the "copied" toast is still shown.
     */
    public static void copyLink(Context ctx, String url) {
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(ctx, R.string.account_my_ecard_open_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("Lansarel card", url));
        }
        Toast.makeText(ctx, R.string.ecard_link_copied, Toast.LENGTH_SHORT).show();
    }

    /** Ссылка + PNG с промо-текстом по умолчанию. */
    public static void share(AppCompatActivity act, String cardUrl, String pngBase64, String qrPageUrl) {
        // Delegates with the default promo text and with no share image URL or contact name, so
        // the caption's name comes from the profile data.
        share(act, cardUrl, pngBase64, qrPageUrl, PROMO_TEXT, null, null);
    }

    public static void share(AppCompatActivity act, String cardUrl, String pngBase64, String qrPageUrl,
                             String promoCaption, String shareImageUrl) {
        share(act, cardUrl, pngBase64, qrPageUrl, promoCaption, shareImageUrl, null);
    }

    /**
     * Order matters here: the counter is incremented before the VideoPrep is built, so the new
     * prep captures the new value and every earlier prep stops being current. The picker is shown
     * right away while the PNG is prepared on a worker thread, so the user may choose an app
     * before the file exists.
     */
    public static void share(AppCompatActivity act, String cardUrl, String pngBase64, String qrPageUrl,
                             String promoCaption, String shareImageUrl, String contactName) {
        String caption = buildShareCaption(act, cardUrl, contactName);
        SHARE_GEN.incrementAndGet();
        VideoPrep prep = new VideoPrep();
        prep.asImage = true;

        // Runs on the caller's thread and only builds and shows the dialog, so the worker started
        // below runs while the user is still choosing.
        pickTargetAndSendPackage(act, caption, prep);

        new Thread(() -> {
            try {
                // Stops early if another share or a cancel has already advanced the counter; the
                // finally block still releases the latch.
                if (!prep.isCurrent()) return;
                File dir = new File(act.getCacheDir(), "ecard_share");
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                // Deletes every earlier file in the share folder, including collages from previous
                // launches, before the new PNG is written under the same fixed name.
                File[] old = dir.listFiles();
                if (old != null) for (File f : old) //noinspection ResultOfMethodCallIgnored
                    f.delete();

                File png = writePng(dir, "01_lansarel_ecard.png", pngBase64);
                // A file under 1000 bytes counts as broken; the same threshold is used for
                // downloads, the warm copy and the final check before launch.
                if (png == null || !png.isFile() || png.length() < 1000L) {
                    logShareFail(act, "png_write", "b64Empty=" + TextUtils.isEmpty(pngBase64), null);
                    // error is read by the waiting thread and shown as a toast; file and uri stay
                    // null, so no launch happens.
                    prep.error = act.getString(R.string.ecard_share_fail);
                    return;
                }
                Uri u = toUri(act, png);
                if (u == null) {
                    logShareFail(act, "fileprovider", "file=" + png.getAbsolutePath(), null);
                    prep.error = act.getString(R.string.ecard_share_fail);
                    return;
                }
                // Checked again after the disk work so a preparation made stale during it does not
                // publish its file into the shared VideoPrep fields.
                if (!prep.isCurrent()) return;
                prep.file = png;
                prep.uri = u;
                prep.asImage = true;
            } catch (Exception e) {
                logShareFail(act, "share_png", String.valueOf(e.getMessage()), e);
                prep.error = e.getMessage() != null
                        ? e.getMessage() : act.getString(R.string.ecard_share_fail);
            } finally {
                // Released on every path, whether success, error or early return, so the waiting
                // thread does not sit out the full 120 seconds for a finished preparation.
                prep.done.countDown();
            }
        }, "ecard-share-png").start();
    }

    /**
     * Отправка из приложения — PNG из сервера (/card/shot), не фронт-рендер.
     */
    public static void shareFromShotUrl(AppCompatActivity act, String cardUrl, String shotUrl, String contactName) {
        // The caption is built first, but an empty shot URL returns with a toast before the
        // counter is bumped, so an earlier pending share stays current.
        String caption = buildShareCaption(act, cardUrl, contactName);
        final String shot = shotUrl == null ? "" : shotUrl.trim();
        if (TextUtils.isEmpty(shot)) {
            logShareFail(act, "share_shot", "empty_url", null);
            Toast.makeText(act, R.string.ecard_share_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        SHARE_GEN.incrementAndGet();
        VideoPrep prep = new VideoPrep();
        prep.asImage = true;

        pickTargetAndSendPackage(act, caption, prep);

        new Thread(() -> {
            try {
                if (!prep.isCurrent()) return;
                File dir = new File(act.getCacheDir(), "ecard_share");
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                File[] old = dir.listFiles();
                if (old != null) for (File f : old) //noinspection ResultOfMethodCallIgnored
                    f.delete();

                File png = new File(dir, "01_lansarel_ecard.png");
                // Scroll-mp4 URLs get a direct download with progress and a fallback to the shot
                // endpoint; other URLs go straight to the shot download unless the warm file
                // matches.
                boolean fromScroll = shot.toLowerCase(Locale.US).contains("scroll-mp4");
                prep.setProgress(5, "cache");
                // The warm file is checked for any shot URL, not only scroll-mp4 ones; only the p
                // parameter has to match.
                File warm = prefetchFile(act);
                boolean gotShot = false;
                synchronized (WARM_LOCK) {
                    String key = cardKey(shot);
                    // The copy runs under WARM_LOCK so prefetchScrollMp4 cannot swap warm.png
                    // mid-copy. A URL without p gives a null key, which never matches. For example
                    // "…/scroll-mp4?p=A&t=1" matches a prefetch of "…?p=A&t=2", because t is
                    // ignored.
                    if (key != null && key.equals(warmKey) && warm.isFile() && warm.length() > 1000L) {
                        try {
                            java.nio.file.Files.copy(warm.toPath(), png.toPath(),
                                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                            // A failed or short copy leaves gotShot false, so the code falls
                            // through to downloading.
                            if (png.isFile() && png.length() > 1000L) {
                                gotShot = true;
                                prep.setProgress(90, "prefetch");
                            }
                        } catch (Exception ignored) { }
                    }
                }
                if (!gotShot && fromScroll) {
                    prep.setProgress(10, "download");
                    DownloadResult mp4 = downloadUrlToFile(shot, png, (done, total) -> {
                        if (total > 0) {
                            // Maps byte progress onto 10–90%: 3 MB of 6 MB gives 10 + 3·80/6 = 50.
                            // Math.min caps the added part at 80 if more bytes arrive than were
                            // declared.
                            int pct = 10 + (int) Math.min(80L, (done * 80L) / total);
                            prep.setProgress(pct, "download");
                        } else {
                            // With no declared length, progress rises one point per 50,000 bytes
                            // from 10 and is capped at 85; 1,000,000 bytes gives 10 + 20 = 30.
                            prep.setProgress(Math.min(85, 10 + (int) (done / 50_000L)), "download");
                        }
                    });
                    if (mp4.ok && png.isFile() && png.length() > 1000L) {
                        gotShot = true;
                        prep.setProgress(92, "download_ok");
                        // Keeps the fresh download as the warm file for later shares. warmKey is
                        // cleared before the copy, so a failed copy leaves no key pointing at a
                        // partly overwritten file.
                        synchronized (WARM_LOCK) {
                            warmKey = null;
                            try {
                                java.nio.file.Files.copy(png.toPath(), warm.toPath(),
                                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                                warmKey = cardKey(shot);
                            } catch (Exception ignored) { }
                        }
                    } else {
                        // urlHost logs only the host and path, without the query string.
                        logShareFail(act, "scroll_mp4_download",
                                "code=" + mp4.code + " bytes=" + mp4.bytes
                                        + " reason=" + mp4.reason + " url=" + urlHost(shot),
                                null);
                        //noinspection ResultOfMethodCallIgnored
                        png.delete();
                    }
                }
                if (!gotShot) {
                    prep.setProgress(20, "shot");
                    // Fallback URL: "…/api/v1/card/scroll-mp4?p=A" becomes
                    // "…/api/v1/card/shot?p=A"; the second replace also covers "scroll-mp4"
                    // appearing without the /card prefix.
                    String fetchUrl = fromScroll
                            ? shot.replace("/card/scroll-mp4", "/card/shot").replace("scroll-mp4", "shot")
                            : shot;
                    // No progress callback is passed, so the bar stays at 20% until this download
                    // ends.
                    DownloadResult pr = downloadUrlToFile(fetchUrl, png, null);
                    if (!pr.ok || !png.isFile() || png.length() < 1000L) {
                        // Thrown exceptions land in the catch below, which logs them and sets the
                        // generic failure text.
                        throw new Exception("shot_download code=" + pr.code + " " + pr.reason);
                    }
                    prep.setProgress(95, "shot_ok");
                }
                prep.setProgress(98, "uri");
                Uri u = toUri(act, png);
                if (u == null) {
                    throw new Exception("fileprovider file=" + png.getAbsolutePath());
                }
                if (!prep.isCurrent()) return;
                prep.file = png;
                prep.uri = u;
                prep.asImage = true;
                prep.setProgress(100, "ready");
            } catch (Exception e) {
                logShareFail(act, "share_shot", String.valueOf(e.getMessage()), e);
                // Unlike share(), the user sees only the generic failure text, not the exception
                // message.
                prep.error = act.getString(R.string.ecard_share_fail);
            } finally {
                prep.done.countDown();
            }
        }, "ecard-share-shot-png").start();
    }

    /** Подпись: заголовок, имя контакта и ссылка на визитку. */
    static String buildShareCaption(android.content.Context ctx, String cardUrlMaybe) {
        return buildShareCaption(ctx, cardUrlMaybe, null);
    }

    static String buildShareCaption(android.content.Context ctx, String cardUrlMaybe, String contactName) {
        // Text that already contains the caption header is taken as a finished caption: it is kept
        // apart from removing download/APK links and lines holding only a phone number.
        if (!TextUtils.isEmpty(cardUrlMaybe)
                && cardUrlMaybe.contains("Посмотреть электронную визитку")) {
            return stripPhoneFromCaption(stripApkFromCaption(cardUrlMaybe.trim()));
        }
        String url = "";
        if (!TextUtils.isEmpty(cardUrlMaybe)) {
            java.util.regex.Matcher m = HTTP_URL.matcher(cardUrlMaybe);
            while (m.find()) {
                String u = m.group();
                if (u == null) continue;
                while (u.endsWith(",") || u.endsWith(".") || u.endsWith(")") || u.endsWith("]"))
                    u = u.substring(0, u.length() - 1);
                String ul = u.toLowerCase(Locale.US);
                if (ul.contains("app-update") || ul.endsWith(".apk")) continue;
                if (ul.contains("/card") && url.isEmpty()) url = u;
                else if (url.isEmpty()) url = u;
            }
        }
        // Falls back to the card page URL built for the signed-in phone.
        if (url.isEmpty()) {
            String phone = SessionPrefs.getPhone(ctx);
            url = LansarelApi.cardPageUrl(ctx, phone);
        }
        // Name order: explicit contactName, then the stored display name, then guessContactName,
        // which checks the display name again and then falls back to the phone and finally to the
        // literal "контакт".
        String who = "";
        if (!TextUtils.isEmpty(contactName)) who = contactName.trim();
        if (TextUtils.isEmpty(who)) who = ProfileDisplayNamePrefs.get(ctx);
        if (TextUtils.isEmpty(who)) who = guessContactName(ctx, cardUrlMaybe);
        StringBuilder caption = new StringBuilder("Посмотреть электронную визитку");
        if (!TextUtils.isEmpty(who)) caption.append('\n').append(who);
        if (!TextUtils.isEmpty(url)) caption.append('\n').append(url);
        return caption.toString();
    }

    /**
     * Drops each line that, once trimmed, is seven or more digits, spaces, parentheses or hyphens
     * with an optional leading plus, such as "000-000-0000"; lines containing letters stay. The -1
     * limit keeps trailing empty parts, and runs of three or more newlines are then collapsed to
     * one blank line.
     */
    private static String stripPhoneFromCaption(String text) {
        String[] lines = text.split("\\n", -1);
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            String t = line.trim();
            if (t.matches("^[+]?[0-9()\\-\\s]{7,}$")) continue;
            if (out.length() > 0) out.append('\n');
            out.append(line);
        }
        return out.toString().replaceAll("\\n{3,}", "\n\n").trim();
    }

    /**
     * Replaces the download label, with its optional leading comma, by a newline, removes
     * app-update and .apk links, strips spaces and tabs before newlines, collapses extra blank
     * lines and trims the ends.
     */
    private static String stripApkFromCaption(String text) {
        return text
                .replaceAll("(?i),?\\s*скачать бизнес-коммуникатор Lansarel:\\s*", "\n")
                .replaceAll("(?i)https?://\\S*app-update\\S*", "")
                .replaceAll("(?i)https?://\\S*\\.apk\\S*", "")
                .replaceAll("[ \\t]+\\n", "\n")
                .replaceAll("\\n{3,}", "\n\n")
                .trim();
    }

    /**
     * Display name first, then the session phone, then the literal "контакт"; the caption argument
     * plays no part in the result.
     */
    private static String guessContactName(android.content.Context ctx, String caption) {
        String display = ProfileDisplayNamePrefs.get(ctx);
        if (!TextUtils.isEmpty(display)) return display.trim();
        String phone = SessionPrefs.getPhone(ctx);
        if (!TextUtils.isEmpty(phone)) return phone.trim();
        return "контакт";
    }

    /** Убирает хвостовые «:» / «：» в тексте промо. */
    static String sanitizePromo(String promo) {
        // Null gives "". Both ASCII and fullwidth colons are removed repeatedly with trimming in
        // between: "Try it: ：" becomes "Try it:" and then "Try it".
        if (promo == null) return "";
        String p = promo.trim();
        while (p.endsWith(":") || p.endsWith("\uFF1A")) {
            p = p.substring(0, p.length() - 1).trim();
        }
        return p;
    }

    /**
     * An empty url returns the promo alone, an empty promo returns the url, and otherwise the two
     * are joined with a blank line between them.
     */
    static String mergeCaption(String cardUrl, String promoCaption) {
        String url = cardUrl == null ? "" : cardUrl.trim();
        String p = sanitizePromo(promoCaption);
        if (TextUtils.isEmpty(url)) return p;
        if (TextUtils.isEmpty(p)) return url;
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        // The "lansarel" check ignores case, but the promo must appear in the URL text exactly. In
        // that case the text is returned unchanged instead of repeating the promo.
        if (lowerUrl.contains("lansarel") && url.contains(p)) return url;
        return url + "\n\n" + p;
    }

    /** Делает текущую подготовку файла неактуальной. */
    public static void cancelPending() {
        // Every VideoPrep created before this call reports isCurrent() false: its worker stops
        // before publishing, and a launch still waiting on it shows the failure toast instead of
        // sending.
        SHARE_GEN.incrementAndGet();
    }

    /**
     * Creates the folder on every call so the returned path can be written; the file itself may
     * not exist yet.
     */
    private static File prefetchFile(android.content.Context ctx) {
        File dir = new File(ctx.getCacheDir(), "ecard_share_prefetch");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // One fixed file serves every card. prefetchScrollMp4 replaces it only with a complete
        // download, and shareFromShotUrl copies it only when warmKey matches the shared card.
        return new File(dir, "warm.png");
    }

    /**
     * Returns the p query value, or null when it is absent or the URL cannot be parsed. For
     * "…/scroll-mp4?p=A&t=9" the key is "A", so URLs that differ only in t share one key.
     */
    @Nullable
    private static String cardKey(String url) {
        try {
            return Uri.parse(url).getQueryParameter("p");
        } catch (Exception e) {
            return null;
        }
    }

    /** Фоновая загрузка файла в кэш prefetch для ускорения последующей отправки. */
    public static void prefetchScrollMp4(android.content.Context ctx, String shareMp4Url) {
        // Downloads into a uniquely named temp file in the prefetch folder, so warm.png is
        // replaced only by a complete download through rename. The rename and key update happen
        // under WARM_LOCK, and warmKey stays null if the rename fails. The temp file is deleted at
        // the end; after a successful rename nothing is left at that path. Every failure is
        // silent.
        final String url = shareMp4Url == null ? "" : shareMp4Url.trim();
        if (TextUtils.isEmpty(url)) return;
        new Thread(() -> {
            try {
                File warm = prefetchFile(ctx);
                File tmp = File.createTempFile("warm", ".part", warm.getParentFile());
                DownloadResult r = downloadUrlToFile(url, tmp, null);
                if (r.ok && tmp.isFile() && tmp.length() >= 1000L) {
                    synchronized (WARM_LOCK) {
                        warmKey = null;
                        if (tmp.renameTo(warm)) warmKey = cardKey(url);
                    }
                }
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            } catch (Exception ignored) { }
        }, "ecard-prefetch-mp4").start();
    }

    /** URL scroll-mp4 на сервере по ссылке на страницу визитки (параметр p или phone). */
    public static String scrollMp4UrlFromCardPage(android.content.Context ctx, String cardUrlMaybe) {
        if (TextUtils.isEmpty(cardUrlMaybe)) return "";
        try {
            Uri u = Uri.parse(cardUrlMaybe);
            String phone = u.getQueryParameter("p");
            if (TextUtils.isEmpty(phone)) phone = u.getQueryParameter("phone");
            if (TextUtils.isEmpty(phone)) return "";
            String base = LansarelApi.workingBase(ctx);
            if (TextUtils.isEmpty(base)) base = LansarelApi.publicBaseUrl(ctx);
            if (TextUtils.isEmpty(base)) return "";
            return base.replaceAll("/+$", "") + "/api/v1/card/scroll-mp4?p="
                    + Uri.encode(phone) + "&t=" + System.currentTimeMillis();
        } catch (Exception e) {
            return "";
        }
    }

    @Nullable
    private static Uri toUri(Context ctx, File f) {
        // The authority is the package name plus ".fileprovider"; getUriForFile throws when the
        // file lies outside the paths that provider exposes, and callers catch that in their own
        // try blocks.
        if (f == null) return null;
        return FileProvider.getUriForFile(
                ctx, ctx.getPackageName() + ".fileprovider", f);
    }

    /** Диалог выбора приложения для отправки; выбор запоминается в ShareTargetUsagePrefs. */
    private static void pickTargetAndSendPackage(AppCompatActivity act, String caption, VideoPrep prep) {
        Intent probe = new Intent(Intent.ACTION_SEND);
        probe.setType("image/*");
        if (!TextUtils.isEmpty(caption)) probe.putExtra(Intent.EXTRA_TEXT, caption);
        PackageManager pm = act.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY);
        if (list == null || list.isEmpty()) {
            probe.setType("*/*");
            list = pm.queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY);
        }
        final ArrayList<ResolveInfo> targets = new ArrayList<>();
        String self = act.getPackageName();
        if (list != null) {
            for (ResolveInfo ri : list) {
                // Skips incomplete entries, this app's own package and anything the external-share
                // block rules reject by package or label.
                if (ri == null || ri.activityInfo == null) continue;
                String pkg = ri.activityInfo.packageName;
                String cls = ri.activityInfo.name;
                if (TextUtils.isEmpty(pkg) || TextUtils.isEmpty(cls)) continue;
                if (self.equals(pkg)) continue;
                if (LansarelExternalShare.isBlockedExternalPackage(pkg)
                        || LansarelExternalShare.isBlockedExternalLabel(ri.loadLabel(pm))) continue;
                targets.add(ri);
            }
        }
        // Orders the remaining targets by recorded use, so the apps picked most often in earlier
        // shares come first.
        LansarelExternalShare.sortShareTargetsByUsage(act, pm, targets);
        if (targets.isEmpty()) {
            logShareFail(act, "pick_apps", "no_share_targets", null);
            Toast.makeText(act, R.string.ecard_share_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // The row layout comes from item_share_target_row, inflated only when no reusable
        // convertView is given; label and icon are loaded from the PackageManager for each bind.
        ArrayAdapter<ResolveInfo> ad = new ArrayAdapter<ResolveInfo>(act,
                android.R.layout.select_dialog_item, targets) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                if (row == null) {
                    LayoutInflater inf = act.getLayoutInflater();
                    row = inf.inflate(R.layout.item_share_target_row, parent, false);
                }
                ResolveInfo item = getItem(position);
                TextView tv = row.findViewById(R.id.share_target_label);
                android.widget.ImageView icon = row.findViewById(R.id.share_target_icon);
                if (item != null) {
                    tv.setText(item.loadLabel(pm));
                    icon.setImageDrawable(item.loadIcon(pm));
                }
                return row;
            }
        };
        androidx.appcompat.app.AlertDialog dlg = new androidx.appcompat.app.AlertDialog.Builder(act,
                R.style.Theme_Lansarel_WhiteShareDialog)
                .setTitle(R.string.ecard_share_apps)
                .setAdapter(ad, (d, which) -> {
                    // The dialog passes only an index, so bounds and nulls are checked again. The
                    // package is recorded for usage sorting before the launch starts.
                    if (which < 0 || which >= targets.size()) return;
                    ResolveInfo chosen = targets.get(which);
                    if (chosen == null || chosen.activityInfo == null) return;
                    String pkg = chosen.activityInfo.packageName;
                    String cls = chosen.activityInfo.name;
                    if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(cls)) {
                        ShareTargetUsagePrefs.note(act, pkg);
                        launchWhenVideoReady(act, new ComponentName(pkg, cls), caption, prep);
                    } else {
                        Toast.makeText(act, R.string.ecard_share_fail, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dlg.show();
        // Styling is applied after show(), when the AlertDialog has created its views.
        LansarelExternalShare.applyWhiteShareDialogLook(dlg);
    }

    /**
     * После выбора приложения: ждёт готовности файла (с диалогом прогресса) и запускает отправку.
     */
    private static void launchWhenVideoReady(AppCompatActivity act, ComponentName target,
                                             String caption, VideoPrep prep) {
        if (prep.uri != null && prep.file != null && prep.file.isFile()) {
            ArrayList<Uri> uris = new ArrayList<>();
            ArrayList<File> files = new ArrayList<>();
            uris.add(prep.uri);
            files.add(prep.file);
            launchPackage(act, target, uris, files, caption, !prep.asImage);
            return;
        }

        // Single-element arrays let lambdas share the dialog, bar, label and tick runnable created
        // on the main thread with the cleanup posted later by the waiting thread.
        AlertDialog[] dlgRef = new AlertDialog[1];
        ProgressBar[] barRef = new ProgressBar[1];
        TextView[] pctRef = new TextView[1];
        Handler ui = new Handler(Looper.getMainLooper());
        Runnable[] tickRef = new Runnable[1];
        // The picker's click handler runs on the main thread, so runOnUiThread builds and shows
        // the progress dialog immediately.
        act.runOnUiThread(() -> {
            if (act.isFinishing()) return;
            float d = act.getResources().getDisplayMetrics().density;
            int pad = Math.round(20 * d);
            LinearLayout box = new LinearLayout(act);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(pad, pad / 2, pad, pad / 2);
            TextView hint = new TextView(act);
            hint.setText(R.string.ecard_share_progress_hint);
            hint.setTextSize(14f);
            box.addView(hint);
            ProgressBar bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100);
            // At least 1% is shown so the bar never appears completely empty.
            bar.setProgress(Math.max(1, prep.progressPct));
            LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            barLp.topMargin = Math.round(12 * d);
            box.addView(bar, barLp);
            TextView pctTv = new TextView(act);
            pctTv.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            pctTv.setText(act.getString(R.string.ecard_share_progress_fmt, prep.progressPct));
            pctTv.setPadding(0, Math.round(8 * d), 0, 0);
            box.addView(pctTv);
            dlgRef[0] = new AlertDialog.Builder(act)
                    .setTitle(R.string.ecard_share_progress_title)
                    .setView(box)
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        SHARE_GEN.incrementAndGet();
                        dialog.dismiss();
                    })
                    .create();
            barRef[0] = bar;
            pctRef[0] = pctTv;
            dlgRef[0].show();
            // Refreshes bar and percentage every 250 ms from the volatile progressPct, and stops
            // rescheduling once the dialog is gone or the activity is finishing.
            tickRef[0] = new Runnable() {
                @Override
                public void run() {
                    if (act.isFinishing()) return;
                    AlertDialog dlg = dlgRef[0];
                    if (dlg == null || !dlg.isShowing()) return;
                    int pct = prep.progressPct;
                    ProgressBar b = barRef[0];
                    if (b != null) b.setProgress(Math.max(1, pct));
                    TextView t = pctRef[0];
                    if (t != null) {
                        t.setText(act.getString(R.string.ecard_share_progress_fmt, pct));
                    }
                    ui.postDelayed(this, 250);
                }
            };
            ui.post(tickRef[0]);
        });
        new Thread(() -> {
            try {
                // Waits at most 120 seconds; false means the worker has not finished in that time.
                boolean ok = prep.done.await(120, TimeUnit.SECONDS);
                // Dismissal is posted to the main thread on every outcome, because dialog views
                // may be touched only there.
                ui.post(() -> {
                    if (tickRef[0] != null) ui.removeCallbacks(tickRef[0]);
                    AlertDialog dlg = dlgRef[0];
                    if (dlg != null && dlg.isShowing()) dlg.dismiss();
                });
                if (!ok || !prep.isCurrent()) {
                    logShareFail(act, "wait_video",
                            "timeout_or_cancel finished=" + ok + " current=" + prep.isCurrent(), null);
                    act.runOnUiThread(() -> Toast.makeText(act,
                            R.string.ecard_share_fail, Toast.LENGTH_LONG).show());
                    return;
                }
                // The volatile fields are read once, so the main-thread lambda checks and launches
                // with the same values.
                Uri u = prep.uri;
                File f = prep.file;
                String err = prep.error;
                act.runOnUiThread(() -> {
                    if (act.isFinishing()) return;
                    // Same 1000-byte threshold as the worker; a preparation that failed shows its
                    // own error text if it set one.
                    if (u == null || f == null || !f.isFile() || f.length() < 1000L) {
                        logShareFail(act, "wait_video_empty",
                                "err=" + err + " fileLen=" + (f != null ? f.length() : -1), null);
                        Toast.makeText(act, err != null ? err : act.getString(R.string.ecard_share_fail),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    ArrayList<Uri> uris = new ArrayList<>();
                    ArrayList<File> files = new ArrayList<>();
                    uris.add(u);
                    files.add(f);
                    launchPackage(act, target, uris, files, caption, !prep.asImage);
                });
            } catch (InterruptedException e) {
                // Restores the interrupt flag before the cleanup is posted to the main thread.
                Thread.currentThread().interrupt();
                ui.post(() -> {
                    if (tickRef[0] != null) ui.removeCallbacks(tickRef[0]);
                    AlertDialog dlg = dlgRef[0];
                    if (dlg != null && dlg.isShowing()) dlg.dismiss();
                    Toast.makeText(act, R.string.ecard_share_fail, Toast.LENGTH_LONG).show();
                });
            }
        }, "ecard-share-wait-mp4").start();
    }

    /**
     * No URIs gives a plain-text ACTION_SEND, one URI gives ACTION_SEND with EXTRA_STREAM, and
     * more give ACTION_SEND_MULTIPLE. The ClipData mirrors the URIs so
     * FLAG_GRANT_READ_URI_PERMISSION covers them; null URIs are skipped in the clip but remain in
     * the stream list.
     */
    private static Intent buildShareIntent(Context ctx, @Nullable ComponentName target,
                                           ArrayList<Uri> uris, String caption, boolean asVideo) {
        String mime = asVideo ? "video/*" : "image/*";
        Intent send;
        if (uris.isEmpty()) {
            send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, caption != null ? caption : "");
        } else if (uris.size() == 1) {
            send = new Intent(Intent.ACTION_SEND);
            Uri only = uris.get(0);
            send.setType(mime);
            send.putExtra(Intent.EXTRA_STREAM, only);
            send.setClipData(ClipData.newUri(ctx.getContentResolver(), "ecard", only));
            if (!TextUtils.isEmpty(caption)) send.putExtra(Intent.EXTRA_TEXT, caption);
        } else {
            send = new Intent(Intent.ACTION_SEND_MULTIPLE);
            send.setType(mime);
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            ClipData clip = null;
            for (Uri u : uris) {
                if (u == null) continue;
                if (clip == null) {
                    clip = ClipData.newUri(ctx.getContentResolver(), "ecard", u);
                } else {
                    clip.addItem(new ClipData.Item(u));
                }
            }
            if (clip != null) send.setClipData(clip);
            if (!TextUtils.isEmpty(caption)) send.putExtra(Intent.EXTRA_TEXT, caption);
        }
        if (target != null) send.setComponent(target);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return send;
    }

    /** Telegram, WhatsApp и org.thoughtcrime.securesms получают один склеенный PNG. */
    private static boolean needsCaptionOnFirstImage(String pkg) {
        // Lowercased substring match on the package name; any package containing one of the listed
        // fragments gets the single-image path.
        if (pkg == null) return false;
        String p = pkg.toLowerCase(Locale.US);
        return p.contains("telegram") || p.contains("org.telegram")
                || p.contains("whatsapp") || p.contains("org.thoughtcrime.securesms");
    }

    private static void launchPackage(AppCompatActivity act, ComponentName cn,
                                      ArrayList<Uri> uris, ArrayList<File> files,
                                      String caption, boolean asVideo) {
        // Read access is granted explicitly to the target package for each URI, in addition to the
        // intent flag; grant failures are ignored. Any exception, including a target that cannot
        // be started, ends in the catch with a toast.
        try {
            String pkg = cn.getPackageName();
            if (TextUtils.isEmpty(pkg)) {
                Toast.makeText(act, R.string.ecard_share_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            for (Uri u : uris) {
                if (u == null) continue;
                try {
                    act.grantUriPermission(pkg, u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignored) { }
            }
            // For matching packages in image mode, the frames are redrawn into one collage and
            // sent as a single image; if any step fails, the code falls through to the regular
            // intent below.
            if (!asVideo && needsCaptionOnFirstImage(pkg) && !files.isEmpty()) {
                File outDir = new File(act.getCacheDir(), "ecard_share");
                //noinspection ResultOfMethodCallIgnored
                outDir.mkdirs();
                File merged = writeShareCollagePng(outDir, files, caption);
                if (merged != null && merged.isFile()) {
                    // The collage is renamed to a fixed "ecard.png"; if the rename fails, it is
                    // sent under its original name.
                    File byNum = new File(outDir, "ecard.png");
                    if (!merged.getAbsolutePath().equals(byNum.getAbsolutePath())) {
                        if (byNum.exists()) //noinspection ResultOfMethodCallIgnored
                            byNum.delete();
                        if (merged.renameTo(byNum)) merged = byNum;
                    }
                    Uri mu = toUri(act, merged);
                    if (mu != null) {
                        try {
                            act.grantUriPermission(pkg, mu, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (Exception ignored) { }
                        Intent one = new Intent(Intent.ACTION_SEND);
                        one.setComponent(cn);
                        one.setType("image/*");
                        if (!TextUtils.isEmpty(caption)) one.putExtra(Intent.EXTRA_TEXT, caption);
                        one.putExtra(Intent.EXTRA_STREAM, mu);
                        one.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.ecard_share_subject));
                        one.setClipData(ClipData.newUri(act.getContentResolver(), "ecard.png", mu));
                        one.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        act.startActivity(one);
                        Toast.makeText(act, R.string.ecard_share_sequence_hint, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            // Regular path: the intent from buildShareIntent plus a subject line, followed by the
            // same hint toast as the collage path.
            Intent send = buildShareIntent(act, cn, uris, caption, asVideo);
            send.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.ecard_share_subject));
            act.startActivity(send);
            Toast.makeText(act, R.string.ecard_share_sequence_hint, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            logShareFail(act, "launch_package", String.valueOf(e.getMessage()), e);
            Toast.makeText(act, e.getMessage() != null ? e.getMessage()
                    : act.getString(R.string.ecard_share_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /** Сшивает кадры в одну PNG шириной 1280 с белыми промежутками. */
    @Nullable
    private static File writeShareCollagePng(File outDir, ArrayList<File> frames, String caption) {
        // Frames are decoded as ARGB_8888 with density scaling off, and any frame not 1280 wide is
        // scaled to 1280 keeping its aspect: 1080×1920 gives h = round(1920 × 1280/1080) = 2276.
        // Total height is 32 plus each height plus 32, so one such frame gives 2340. Out-of-memory
        // errors return null, which sends launchPackage to its regular intent.
        try {
            final int stripW = 1280;
            ArrayList<Bitmap> bmps = new ArrayList<>();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inScaled = false;
            for (File f : frames) {
                if (f == null || !f.isFile()) continue;
                Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
                if (b != null) bmps.add(b);
            }
            if (bmps.isEmpty()) return null;

            ArrayList<Bitmap> scaled = new ArrayList<>();
            int gap = 32;
            int total = gap;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            for (Bitmap src : bmps) {
                Bitmap b = src;
                if (b.getWidth() != stripW) {
                    int h = Math.max(1, Math.round(b.getHeight() * (stripW / (float) b.getWidth())));
                    Bitmap s = Bitmap.createBitmap(stripW, h, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(s);
                    c.drawColor(Color.WHITE);
                    c.drawBitmap(b, null, new Rect(0, 0, stripW, h), p);
                    // Each source bitmap is recycled once scaled, and each scaled one after it is
                    // drawn, to limit memory held at one time.
                    b.recycle();
                    b = s;
                }
                scaled.add(b);
                total += b.getHeight() + gap;
            }

            Bitmap out = Bitmap.createBitmap(stripW, total, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            canvas.drawColor(Color.WHITE);
            int y = gap;
            for (Bitmap b : scaled) {
                canvas.drawBitmap(b, 0, y, p);
                y += b.getHeight() + gap;
                b.recycle();
            }

            // Written into the share cache folder, which the next share clears at its start.
            File dst = new File(outDir, "00_lansarel_ecard_collage.png");
            try (FileOutputStream fos = new FileOutputStream(dst)) {
                out.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            out.recycle();
            return dst;
        } catch (OutOfMemoryError | Exception ignored) {
            return null;
        }
    }

    /** Крупная надпись на PNG. */
    @Nullable
    private static Bitmap renderCaptionBitmap(String caption, int w) {
        // Sizes grow with width but have floors: for w = 1280, pad = max(48, 53.3) = 53.3, title =
        // max(52, 58.2) = 58.2, URL = max(40, 45.7) = 45.7 and lineGap = max(18, 16) = 18. Any
        // exception returns null.
        try {
            ArrayList<String> lines = formatCaptionLines(caption);
            final float pad = Math.max(48f, w / 24f);
            float titleSize = Math.max(52f, w / 22f);
            float urlSize = Math.max(40f, w / 28f);
            float lineGap = Math.max(18f, w / 80f);

            Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            tp.setColor(Color.parseColor("#FF0D47A1"));
            tp.setTextSize(titleSize);
            tp.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            tp.setFakeBoldText(true);

            Paint up = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            up.setColor(Color.parseColor("#FF1565C0"));
            up.setTextSize(urlSize);
            up.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));

            float maxW = w - pad * 2f;
            ArrayList<String> wrapped = new ArrayList<>();
            ArrayList<Boolean> isUrl = new ArrayList<>();
            for (String line : lines) {
                boolean url = line.startsWith("http://") || line.startsWith("https://");
                Paint p = url ? up : tp;
                String rest = line;
                while (!rest.isEmpty()) {
                    // breakText gives how many characters fit in maxW; if none fit, one character
                    // is taken anyway so the loop always advances.
                    int n = p.breakText(rest, true, maxW, null);
                    if (n <= 0) n = Math.min(1, rest.length());
                    wrapped.add(rest.substring(0, n));
                    isUrl.add(url);
                    rest = rest.substring(n);
                }
                // Adds a blank separator after each source line; trailing blanks are removed just
                // below, so the image does not end in empty space.
                wrapped.add("");
                isUrl.add(false);
            }
            while (!wrapped.isEmpty() && wrapped.get(wrapped.size() - 1).isEmpty()) {
                wrapped.remove(wrapped.size() - 1);
                isUrl.remove(isUrl.size() - 1);
            }

            // The height is summed with the same steps as the draw loop, so the text fits exactly;
            // at least 240 pixels.
            float contentH = pad * 2f;
            for (int i = 0; i < wrapped.size(); i++) {
                String ln = wrapped.get(i);
                if (ln.isEmpty()) {
                    contentH += lineGap * 1.4f;
                    continue;
                }
                Paint p = isUrl.get(i) ? up : tp;
                Paint.FontMetrics fm = p.getFontMetrics();
                contentH += (fm.descent - fm.ascent) + lineGap;
            }
            int h = (int) contentH;
            h = Math.max(h, 240);

            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);

            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(Math.max(4f, w / 400f));
            border.setColor(Color.parseColor("#FF90CAF9"));
            // The border is inset by half the padding on every side.
            canvas.drawRect(pad / 2f, pad / 2f, w - pad / 2f, h - pad / 2f, border);

            float y = pad;
            for (int i = 0; i < wrapped.size(); i++) {
                String ln = wrapped.get(i);
                if (ln.isEmpty()) {
                    y += lineGap * 1.4f;
                    continue;
                }
                Paint p = isUrl.get(i) ? up : tp;
                Paint.FontMetrics fm = p.getFontMetrics();
                // ascent is negative, so subtracting it moves the baseline down to where the glyph
                // tops start at y.
                y -= fm.ascent;
                canvas.drawText(ln, pad, y, p);
                y += fm.descent + lineGap;
            }
            return bmp;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Splits on newlines and keeps each trimmed non-empty line; the URL list is used only when no
     * such line remains.
     */
    private static ArrayList<String> formatCaptionLines(String caption) {
        ArrayList<String> lines = new ArrayList<>();
        java.util.regex.Matcher m = HTTP_URL.matcher(caption);
        ArrayList<String> urls = new ArrayList<>();
        while (m.find()) {
            String u = m.group();
            if (u == null) continue;
            while (u.endsWith(",") || u.endsWith(".") || u.endsWith(")") || u.endsWith("]"))
                u = u.substring(0, u.length() - 1);
            urls.add(u);
        }
        if (!TextUtils.isEmpty(caption)) {
            String[] chunks = caption.split("\\n");
            for (String ch : chunks) {
                String t = ch.trim();
                if (!t.isEmpty()) lines.add(t);
            }
        }
        if (lines.isEmpty() && !urls.isEmpty()) {
            lines.add("Посмотреть электронную визитку");
            lines.add(urls.get(0));
        }
        return lines;
    }

    /**
     * Декодирует PNG, обрезает высокую картинку до квадрата снизу и добавляет подпись над изображением.
     */
    @Nullable
    private static File writeLabeledQrPng(File dir, String fileName, String pngB64, String label) {
        // The decoded PNG is written first as raw_<name>. An image more than 5% taller than wide
        // is cropped to its bottom square: 800×1200 gives side 800 and y = 400. The caption band
        // is max(120, w/6) high, 133 for w = 800. The text starts at max(48, w/12) and shrinks by
        // 2 until it fits within w − 2·pad or reaches 28. If decoding fails or an exception
        // occurs, the raw file is returned.
        File raw = writePng(dir, "raw_" + fileName, pngB64);
        if (raw == null) return null;
        try {
            Bitmap src = BitmapFactory.decodeFile(raw.getAbsolutePath());
            if (src == null) return raw;
            if (src.getHeight() > src.getWidth() * 1.05f) {
                int side = Math.min(src.getWidth(), src.getHeight());
                int y = Math.max(0, src.getHeight() - side);
                try {
                    Bitmap crop = Bitmap.createBitmap(src, 0, y, side, side);
                    if (crop != src) src.recycle();
                    src = crop;
                } catch (Exception ignored) { }
            }
            int pad = Math.max(24, src.getWidth() / 32);
            int capH = Math.max(120, src.getWidth() / 6);
            int outW = src.getWidth();
            int outH = src.getHeight() + capH;
            Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            canvas.drawColor(Color.WHITE);

            Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            tp.setColor(Color.parseColor("#FF0D47A1"));
            tp.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            tp.setFakeBoldText(true);
            float ts = Math.max(48f, src.getWidth() / 12f);
            tp.setTextSize(ts);
            tp.setTextAlign(Paint.Align.CENTER);
            String cap = label == null ? "" : label.trim();
            while (tp.measureText(cap) > outW - pad * 2f && ts > 28f) {
                ts -= 2f;
                tp.setTextSize(ts);
            }
            float cx = outW / 2f;
            // The baseline sits at 62% of the caption band, and the image is drawn directly
            // beneath the band.
            float ty = capH * 0.62f;
            canvas.drawText(cap, cx, ty, tp);

            canvas.drawBitmap(src, 0, capH, null);

            File labeled = new File(dir, fileName);
            try (FileOutputStream out2 = new FileOutputStream(labeled)) {
                out.compress(Bitmap.CompressFormat.PNG, 100, out2);
            }
            if (src != null && !src.isRecycled()) src.recycle();
            out.recycle();
            //noinspection ResultOfMethodCallIgnored
            raw.delete();
            return labeled;
        } catch (Exception e) {
            return raw;
        }
    }

    /**
     * Shared by the worker, the waiting thread and the main thread; fields are volatile for
     * visibility across threads, and the latch is released once by the worker. gen is captured at
     * construction, so the counter must be incremented before the object is built.
     */
    private static final class VideoPrep {
        volatile File file;
        volatile Uri uri;
        volatile String error;
        volatile String progressStage;
        volatile int progressPct;
        final CountDownLatch done = new CountDownLatch(1);
        final int gen = SHARE_GEN.get();
        /** false = отправлять как видео (video/*). */
        volatile boolean asImage = true;

        boolean isCurrent() {
            return gen == SHARE_GEN.get();
        }

        /**
         * Clamps to 0–100; a null stage keeps the previous stage.
         */
        void setProgress(int pct, String stage) {
            progressPct = Math.max(0, Math.min(100, pct));
            if (stage != null) progressStage = stage;
        }
    }

    private interface DownloadProgress {
        void onProgress(long done, long total);
    }

    /**
     * Download outcome for callers and logs: code is the HTTP status, or -1 after an exception;
     * reason is a short tag such as "http_404", "too_small" or "ex:<message>".
     */
    private static final class DownloadResult {
        final boolean ok;
        final int code;
        final long bytes;
        final String reason;

        DownloadResult(boolean ok, int code, long bytes, String reason) {
            this.ok = ok;
            this.code = code;
            this.bytes = bytes;
            this.reason = reason;
        }
    }

    private static String urlHost(String url) {
        if (TextUtils.isEmpty(url)) return "";
        try {
            Uri u = Uri.parse(url);
            String h = u.getHost();
            String p = u.getPath();
            return (h != null ? h : "") + (p != null ? p : "");
        } catch (Exception ignored) {
            return url.length() > 80 ? url.substring(0, 80) : url;
        }
    }

    /**
     * Overwrites dst with the response body. Most failure paths delete dst; a missing or
     * zero-length result is only reported as "empty_file".
     */
    private static DownloadResult downloadUrlToFile(String url, File dst, @Nullable DownloadProgress progress) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(120000);
            conn.setInstanceFollowRedirects(true);
            // Accept prefers PNG but allows any type; the content-type check below then rejects
            // JSON and HTML bodies.
            conn.setRequestProperty("Accept", "image/png,image/*,*/*;q=0.8");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                //noinspection ResultOfMethodCallIgnored
                dst.delete();
                return new DownloadResult(false, code, 0, "http_" + code);
            }
            String ct = conn.getContentType();
            if (ct != null) {
                String l = ct.toLowerCase(Locale.US);
                // A JSON or HTML body is treated as a failure even with a 2xx status.
                if (l.contains("json") || l.contains("text/html")) {
                    //noinspection ResultOfMethodCallIgnored
                    dst.delete();
                    return new DownloadResult(false, code, 0, "bad_content_type:" + ct);
                }
            }
            // -1 when the server declares no length, which passes this check and leaves only the
            // running-total limit.
            long declared = conn.getContentLengthLong();
            if (declared > MAX_DOWNLOAD_BYTES) {
                //noinspection ResultOfMethodCallIgnored
                dst.delete();
                return new DownloadResult(false, code, declared, "content_too_large");
            }
            long total = 0;
            long lastReport = -1;
            try (java.io.InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                    total += n;
                    // Checked after each chunk is written, so up to one 64 KiB buffer past the
                    // limit is read before the file is deleted.
                    if (total > MAX_DOWNLOAD_BYTES) {
                        out.flush();
                        //noinspection ResultOfMethodCallIgnored
                        dst.delete();
                        return new DownloadResult(false, code, total, "body_too_large");
                    }
                    // Reports after at least 64 KiB more data, or when the total reaches the
                    // declared length; with an undeclared length (-1) only the 64 KiB rule
                    // applies.
                    if (progress != null && (total - lastReport >= 65536 || total == declared)) {
                        lastReport = total;
                        progress.onProgress(total, declared);
                    }
                }
                out.flush();
            }
            if (!dst.isFile() || dst.length() <= 0) {
                return new DownloadResult(false, code, 0, "empty_file");
            }
            // Bodies under 1000 bytes are rejected, matching the threshold the share paths use.
            if (dst.length() < 1000L) {
                long len = dst.length();
                //noinspection ResultOfMethodCallIgnored
                dst.delete();
                return new DownloadResult(false, code, len, "too_small");
            }
            return new DownloadResult(true, code, dst.length(), "ok");
        } catch (Exception e) {
            //noinspection ResultOfMethodCallIgnored
            dst.delete();
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            return new DownloadResult(false, -1, 0, "ex:" + msg);
        } finally {
            // The connection is closed in finally on every outcome.
            if (conn != null) conn.disconnect();
        }
    }

    @Nullable
    private static File writePng(File dir, String fileName, String b64) {
        // Empty input gives null. A "data:…;base64," prefix is removed up to the first comma;
        // decode failures and write errors also give null, and an existing file with the same name
        // is overwritten.
        if (TextUtils.isEmpty(b64)) return null;
        String s = b64.trim();
        int comma = s.indexOf(',');
        if (s.startsWith("data:") && comma > 0) s = s.substring(comma + 1);
        try {
            byte[] bytes = Base64.decode(s, Base64.DEFAULT);
            if (bytes == null || bytes.length == 0) return null;
            File f = new File(dir, fileName);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(bytes);
            }
            return f;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Вызывается при возврате в Activity; сейчас ничего не делает. */
    public static void onHostResumed(AppCompatActivity act) {
    }

}

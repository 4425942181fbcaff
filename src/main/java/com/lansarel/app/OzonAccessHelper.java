/*
 * Decides whether the Ozon addon features show for the current session and keeps their settings in
 * one private preferences file. refreshAsync asks the server on a single background thread and
 * caches the visible flag. It may apply a first-run bootstrap and acknowledge it, then goes back
 * to the main thread to rewire the search buttons and offer install or update dialogs.
 * isVisibleCached is the gate read by the buttons and both prompts, so the cache written by
 * refreshAsync steers them. Order-status filters live in the same file as a comma-separated list,
 * with ordered,assembling as the fallback.
 */
package com.lansarel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Видимость Ozon-аддона (/api/v1/ozon/visible), первый bootstrap
 * на «Все страницы», подсказки об установке и обновлении APK и мини-окно поиска заказов.
 */
final class OzonAccessHelper {

    private static final String PREFS = "lansarel_ozon_access";
    private static final String K_VISIBLE = "visible";
    private static final String K_INSTALL_DAY = "install_prompt_day";
    private static final String K_FETCHED_AT = "fetched_at";
    private static final String K_SF = "status_filters";
    private static final String K_UPDATE_AT = "update_prompt_at";
    /** Повторное предложение обновления APK аддона Ozon не чаще 1 раза в 3 часа. */
    private static final long UPDATE_PROMPT_GAP_MS = 3L * 60L * 60L * 1000L;

    /**
     * Callbacks that touch views or show dialogs are posted here from the IO thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker runs the visible fetch, the bootstrap ack and the update checks one at a time, in
     * the order they were submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private OzonAccessHelper() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Admins always see the addon. For others, a cached server answer wins once present, even when
     * it is false. Only before the first successful fetch does the phone decide, with every
     * non-digit stripped, through LansarelAddon.isOzonPhone.
     */
    static boolean isVisibleCached(Context ctx) {
        if (SessionPrefs.isAdmin(ctx)) {
            return true;
        }
        if (prefs(ctx).contains(K_VISIBLE)) {
            return prefs(ctx).getBoolean(K_VISIBLE, false);
        }
        String phone = SessionPrefs.getPhone(ctx);
        if (phone != null && LansarelAddon.isOzonPhone(phone.replaceAll("\\D", ""))) {
            return true;
        }
        return false;
    }

    /** Аддон com.lansarel.ozon уже установлен на устройстве. */
    static boolean isAddonApkInstalled(Context ctx) {
        return LansarelAddon.isInstalled(ctx, "com.lansarel.ozon");
    }

    /**
     * A missing or empty stored value reads back as ordered,assembling, so callers never get an
     * empty filter list.
     */
    static String statusFiltersCsv(Context ctx) {
        String csv = prefs(ctx).getString(K_SF, "");
        if (!TextUtils.isEmpty(csv)) {
            return csv;
        }
        return "ordered,assembling";
    }

    /**
     * Null or blank input is saved as the default list instead of an empty string, which matches
     * what statusFiltersCsv returns.
     */
    static void setStatusFiltersCsv(Context ctx, String csv) {
        String value = csv != null ? csv.trim() : "";
        if (TextUtils.isEmpty(value)) {
            value = "ordered,assembling";
        }
        prefs(ctx).edit().putString(K_SF, value).apply();
    }

    /** Переключить один sf*, сохранить; при пустом результате — вернуть дефолт. */
    static void toggleStatusFilter(Context ctx, String dbVal, boolean on) {
        String key = dbVal != null ? dbVal.trim() : "";
        if (key.isEmpty()) {
            return;
        }
        // The LinkedHashSet drops duplicates and blank pieces but keeps the stored order, so
        // turning on a value that is already present changes nothing.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (String part : statusFiltersCsv(ctx).split(",")) {
            String p = part != null ? part.trim() : "";
            if (!p.isEmpty()) {
                set.add(p);
            }
        }
        // Starting from ordered,assembling, turning delivering on gives
        // ordered,assembling,delivering. Turning ordered off and then assembling off leaves an
        // empty string, which setStatusFiltersCsv turns back into ordered,assembling.
        if (on) {
            set.add(key);
        } else {
            set.remove(key);
        }
        StringBuilder sb = new StringBuilder();
        for (String v : set) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(v);
        }
        setStatusFiltersCsv(ctx, sb.toString());
    }

    /**
     * Показать одну кнопку «поиск заказов» (visibility) и повесить открытие
     * мини-окна. Кнопка прячется, пока аддон не виден.
     */
    static void wireSearchButton(Activity host, View btn) {
        if (host == null || btn == null) {
            return;
        }
        // Reads only the cache, so the button shows the last fetched answer until refreshAsync
        // updates it.
        boolean vis = isVisibleCached(host);
        btn.setVisibility(vis ? View.VISIBLE : View.GONE);
        if (!vis) {
            // Removing the listener means a button that was wired earlier no longer opens the mini
            // window once it is hidden.
            btn.setOnClickListener(null);
            return;
        }
        btn.setOnClickListener((v) -> OzonMiniWindow.openFromSearch(host));
    }

    /**
     * Фоновый запрос /api/v1/ozon/visible:
     * при bootstrapPending и allPages в дефолтах — «все страницы» и статусы по умолчанию,
     * затем bootstrap-ack; обновить кнопки поиска и предложить установить или обновить APK аддона.
     */
    static void refreshAsync(final Activity host) {
        // Without a token or a working base URL nothing is requested, and the cached answer stays
        // in force.
        final String tok = SessionPrefs.getToken(host);
        final String base = LansarelApi.workingBase(host);
        if (TextUtils.isEmpty(tok) || TextUtils.isEmpty(base)) {
            return;
        }
        // Preferences are written from the worker through the application context. The activity
        // itself is used only back on the main thread.
        final Context app = host.getApplicationContext();
        IO.execute(() -> {
            final VisiblePack pk = fetchVisible(base, tok);
            // A failed or not-ok reply leaves the cache, the buttons and the prompts untouched.
            if (pk == null) {
                return;
            }
            // The flag is stored before the main-thread post, so wireSearchButton and both prompts
            // read the fresh answer.
            prefs(app).edit()
                    .putBoolean(K_VISIBLE, pk.visible)
                    .putLong(K_FETCHED_AT, System.currentTimeMillis())
                    .apply();
            // The bootstrap runs only when the server reports it as pending and its defaults ask
            // for all pages. The ack is sent after the local settings are written, on the same
            // worker thread.
            if (pk.bootstrapPending && pk.defaultsAllPages) {
                applyBootstrap(app, pk.filtersCsv);
                ackBootstrap(base, tok);
            }
            MAIN.post(() -> {
                // The activity may have closed during the request, and in that case its views and
                // dialogs are not touched.
                if (host.isFinishing()) {
                    return;
                }
                // Each step has its own try block, so a failing call does not stop the steps after
                // it.
                try {
                    wireSearchButton(host, host.findViewById(R.id.btn_main_ozon));
                } catch (Exception ignored) {
                }
                try {
                    wireSearchButton(host, host.findViewById(R.id.btn_groups_ozon));
                } catch (Exception ignored) {
                }
                try {
                    if (host instanceof GamesHubActivity) {
                        ((GamesHubActivity) host).applyOzonAccessVisibility();
                    }
                } catch (Exception ignored) {
                }
                try {
                    // на экране группового чата глобальное мини-окно не привязывается
                    if (!(host instanceof GroupChatActivity)) {
                        OzonMiniWindow.bindGlobal(host);
                    }
                } catch (Exception ignored) {
                }
                // Both prompts check visibility and install state themselves. The install check
                // makes them exclusive: at most one of them can pass.
                maybePromptInstall(host);
                maybePromptUpdate(host);
            });
        });
    }

    /**
     * Turns on the mini window's all-pages mode and writes the server's filters, or the default
     * list when the server sent none or only blanks.
     */
    private static void applyBootstrap(Context ctx, String sfCsv) {
        OzonMiniWindow.setAllPages(ctx, true);
        String v = TextUtils.isEmpty(sfCsv) ? "ordered,assembling" : sfCsv;
        prefs(ctx).edit().putString(K_SF, v).apply();
    }

    /**
     * Parsed reply of the visible endpoint. defaultsAllPages starts as true, so a reply without
     * defaults still allows the bootstrap.
     */
    private static final class VisiblePack {
        boolean visible;
        boolean bootstrapPending;
        boolean defaultsAllPages = true;
        String filtersCsv;
    }

    /**
     * Returns null on any exception, such as a timeout, a bad URL or a body that is not JSON. It
     * also returns null when the reply's ok field is not true.
     */
    private static VisiblePack fetchVisible(String base, String token) {
        HttpURLConnection c = null;
        try {
            // Only one trailing slash is removed, so the path does not start with a double slash.
            // The token is URL-encoded into the query.
            String url = base.replaceAll("/$", "") + "/api/v1/ozon/visible?token="
                    + Uri.encode(token);
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(15000);
            c.setRequestMethod("GET");
            int code = c.getResponseCode();
            // Error replies are read and parsed too, so a 4xx or 5xx body with ok false also ends
            // as null. A missing error stream reads as empty text, which JSONObject rejects.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String body = readAll(in);
            JSONObject root = new JSONObject(body);
            if (!root.optBoolean("ok", false)) {
                return null;
            }
            VisiblePack out = new VisiblePack();
            out.visible = root.optBoolean("visible", false);
            out.bootstrapPending = root.optBoolean("bootstrapPending", false);
            JSONObject def = root.optJSONObject("defaults");
            if (def != null) {
                out.defaultsAllPages = def.optBoolean("allPages", true);
                // Blank entries are skipped when joining, so ordered, a blank and delivering give
                // ordered,delivering. An empty or missing array leaves filtersCsv null.
                JSONArray sf = def.optJSONArray("statusFilters");
                if (sf != null && sf.length() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < sf.length(); i++) {
                        String s = sf.optString(i, "").trim();
                        if (s.isEmpty()) {
                            continue;
                        }
                        if (sb.length() > 0) {
                            sb.append(',');
                        }
                        sb.append(s);
                    }
                    out.filtersCsv = sb.toString();
                }
            }
            return out;
        } catch (Exception ignored) {
            return null;
        } finally {
            // The connection is released on every path, including the early return for a reply
            // that is not ok.
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * POST that tells the server the bootstrap was applied. Any failure is swallowed, and the
     * local settings already written stay in place.
     */
    private static void ackBootstrap(String base, String token) {
        HttpURLConnection c = null;
        try {
            String url = base.replaceAll("/$", "") + "/api/v1/ozon/bootstrap-ack?token="
                    + Uri.encode(token);
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(15000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // The token is also sent in a small JSON body. Double quotes are removed from it so
            // the hand-built string stays valid JSON.
            byte[] bodyBytes = ("{\"token\":\"" + token.replace("\"", "") + "\"}")
                    .getBytes("UTF-8");
            c.getOutputStream().write(bodyBytes);
            // Reading the response code makes the request complete before the connection is
            // closed.
            c.getResponseCode();
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8. A null stream gives an empty string
     * instead of an error.
     */
    private static String readAll(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int n;
        while ((n = in.read(buf)) >= 0) {
            bos.write(buf, 0, n);
        }
        return bos.toString("UTF-8");
    }

    /** Раз в день предложить установить APK, когда аддон виден, но ещё не поставлен. */
    static void maybePromptInstall(Activity host) {
        // Runs only for sessions that see the addon but do not have the package. Once the package
        // is installed, maybePromptUpdate takes over.
        if (!isVisibleCached(host) || isAddonApkInstalled(host)) {
            return;
        }
        // The day key is the local date in yyyyMMdd form. Locale.US keeps the digits ASCII, so the
        // string comparison below is stable.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        String last = prefs(host).getString(K_INSTALL_DAY, "");
        if (day.equals(last)) {
            return;
        }
        // The day is recorded before the dialog opens, so cancelling or ignoring it still counts
        // as that day's prompt.
        prefs(host).edit().putString(K_INSTALL_DAY, day).apply();
        new AlertDialog.Builder(host)
                .setTitle(R.string.ozon_brand)
                .setMessage(R.string.ozon_install_prompt_msg)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.ozon_install_prompt_go, (d, w) -> {
                    // Starting GamesHubActivity can throw; in that case a toast says the addon is
                    // not installed.
                    try {
                        host.startActivity(
                                new Intent(host, GamesHubActivity.class));
                    } catch (Exception e) {
                        Toast.makeText(host, R.string.ozon_addon_not_installed, Toast.LENGTH_LONG)
                                .show();
                    }
                })
                .show();
    }

    /**
     * Если аддон Ozon уже установлен, но на сервере вышла новая версия —
     * предложить обновить APK. Не чаще раза в {@link #UPDATE_PROMPT_GAP_MS}.
     */
    static void maybePromptUpdate(Activity host) {
        // Runs only when the addon is visible and installed. The gap check comes before any
        // network call, so most calls return at once.
        if (!isVisibleCached(host) || !isAddonApkInstalled(host)) {
            return;
        }
        long last = prefs(host).getLong(K_UPDATE_AT, 0L);
        if (System.currentTimeMillis() - last < UPDATE_PROMPT_GAP_MS) {
            return;
        }
        final String tok = SessionPrefs.getToken(host);
        final String base = LansarelApi.workingBase(host);
        if (TextUtils.isEmpty(tok) || TextUtils.isEmpty(base)) {
            return;
        }
        final Context app = host.getApplicationContext();
        // The latest-release lookup and the version comparison run on the IO worker. Nothing is
        // shown when the reply lacks ok or a download URL, or when LansarelAddon.isRemoteNewer
        // says the remote version is not newer.
        IO.execute(() -> {
            try {
                LansarelApi.AddonLatestInfo info =
                        LansarelApi.fetchAddonLatest(app, "ozon");
                if (info == null || !info.ok
                        || TextUtils.isEmpty(info.downloadUrl)) {
                    return;
                }
                int installed = LansarelAddon.installedVersionCode(app, "com.lansarel.ozon");
                String instName = LansarelAddon.installedVersionName(app, "com.lansarel.ozon");
                int remote = LansarelAddon.remoteVersionCode(info);
                String remName = info.versionName != null ? info.versionName : "";
                if (!LansarelAddon.isRemoteNewer(remote, remName, installed, instName)) {
                    return;
                }
                // With no remote name and code 42, the text becomes 1.0.42. When a name is
                // present, it is used as it is.
                String nameFallback =
                        remName.isEmpty() && remote > 0 ? "1.0." + remote : remName;
                String what = "";
                try {
                    what =
                            LansarelApi.pickAddonWhatsNew(
                                    LansarelApi.fetchAppUpdateInfoText(app), nameFallback);
                } catch (Exception ignored) {
                }
                // The message falls back to the version text when no what's-new text was found or
                // the fetch failed.
                final String whatFinal =
                        !TextUtils.isEmpty(what) ? what : nameFallback;
                MAIN.post(() -> {
                    if (host.isFinishing()) {
                        return;
                    }
                    // The gap is checked again here because two quick calls can both pass the
                    // first check before either stores a time. The first one to reach this point
                    // shows its dialog, and the second returns.
                    long lastAt = prefs(host).getLong(K_UPDATE_AT, 0L);
                    if (System.currentTimeMillis() - lastAt < UPDATE_PROMPT_GAP_MS) {
                        return;
                    }
                    // The time is stored only when a dialog is about to show, so a failed lookup
                    // does not use up the three-hour window.
                    prefs(host).edit().putLong(K_UPDATE_AT, System.currentTimeMillis()).apply();
                    String msg = host.getString(R.string.ozon_update_prompt_msg, whatFinal);
                    AlertDialog.Builder b = new AlertDialog.Builder(host)
                            .setTitle(R.string.ozon_brand)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setMessage(msg)
                            .setPositiveButton(
                                    R.string.ozon_update_prompt_go,
                                    (d, w) -> {
                                        try {
                                            host.startActivity(
                                                    new Intent(
                                                            host, GamesHubActivity.class));
                                        } catch (Exception ignored) {
                                        }
                                    });
                    b.show();
                });
            } catch (Exception ignored) {
                // без сети/сервера предложить обновление нельзя, но не мешаем
            }
        });
    }
}

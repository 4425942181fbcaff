package com.lansarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Видимость медиа-хаба MediaGarross: ответ сервера (/api/v1/mediagarross/visible) хранится
 * в настройках; администратор видит хаб всегда. После обновления хаб игр перекрашивает плитку.
 */
final class MediaGarrossAccess {

    private static final String PREFS = "lansarel_mediagarross_access";
    private static final String K_VISIBLE = "visible";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private MediaGarrossAccess() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean isVisibleCached(Context ctx) {
        if (SessionPrefs.isAdmin(ctx)) {
            return true;
        }
        return prefs(ctx).getBoolean(K_VISIBLE, false);
    }

    /** Спросить сервер; при ошибке сети остаётся прежний ответ. */
    static void refreshAsync(final Activity host) {
        final String tok = SessionPrefs.getToken(host);
        final String base = LansarelApi.workingBase(host);
        if (TextUtils.isEmpty(tok) || TextUtils.isEmpty(base)) {
            return;
        }
        final Context app = host.getApplicationContext();
        IO.execute(() -> {
            HttpURLConnection c = null;
            try {
                String url = base.replaceAll("/+$", "") + "/api/v1/mediagarross/visible?token="
                        + Uri.encode(tok);
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(12000);
                c.setReadTimeout(15000);
                int code = c.getResponseCode();
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[2048];
                int n;
                while (in != null && (n = in.read(buf)) >= 0) {
                    bos.write(buf, 0, n);
                }
                JSONObject root = new JSONObject(bos.toString("UTF-8"));
                if (!root.optBoolean("ok", false)) {
                    return;
                }
                prefs(app).edit().putBoolean(K_VISIBLE, root.optBoolean("visible", false)).apply();
            } catch (Exception ignored) {
                return;
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }
            MAIN.post(() -> {
                if (!host.isFinishing() && host instanceof GamesHubActivity) {
                    ((GamesHubActivity) host).applyMediaGarrossVisibility();
                }
            });
        });
    }
}

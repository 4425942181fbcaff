/*
 * Caches the user's avatar in private SharedPreferences from two independent sources: a locally
 * chosen image URI and a server-reported URL, plus a stamp that changes whenever that URL changes.
 * isNoPhoto and getDataUri read the two sources together. clearLocalUri drops only the local
 * image, while clearOnLogout removes all three keys. Each method ignores a null Context.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public final class AvatarPrefs {

    private static final String PREF = "lansarel_avatar";

    private static final String K_URI = "avatar_uri";

    private static final String K_SERVER_AVATAR = "server_avatar_url";

    /**
     * Holds the current time from the last store of a different non-blank server URL; reads as 0
     * when absent.
     */
    private static final String K_AVATAR_STAMP = "avatar_stamp";

    private AvatarPrefs() {}

    public static void saveUri(Context ctx, Uri uri) {
        if (ctx == null || uri == null) {
            return;
        }
        ctx.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putString(K_URI, uri.toString())
                .apply();
    }

    /** Только локальный URI; серверный URL в prefs не удаляет. */
    public static void clearLocalUri(Context ctx) {
        if (ctx == null) {
            return;
        }
        ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(K_URI).apply();
    }

    /**
     * URL аватара с сервера. Пустая строка — удалить серверный URL и отметку времени.
     * {@code avatar_stamp} обновляется при смене URL.
     */
    public static void saveServerAvatarUrl(Context ctx, String url) {
        // Values are compared after trimming, so an identical URL, even with different spaces
        // around it, keeps the existing stamp. A null or blank url removes both URL and stamp.
        // Example: saving the same URL twice keeps the first stamp.
        if (ctx == null) {
            return;
        }
        String u = url != null ? url.trim() : "";
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String prevRaw = sp.getString(K_SERVER_AVATAR, null);
        String prev = prevRaw != null ? prevRaw.trim() : "";
        if (u.equals(prev)) {
            return;
        }
        SharedPreferences.Editor ed = sp.edit();
        if (u.isEmpty()) {
            ed.remove(K_SERVER_AVATAR);
            ed.remove(K_AVATAR_STAMP);
        } else {
            ed.putString(K_SERVER_AVATAR, u);
            ed.putLong(K_AVATAR_STAMP, System.currentTimeMillis());
        }
        ed.apply();
    }

    public static long getAvatarStamp(Context ctx) {
        if (ctx == null) {
            return 0L;
        }
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(K_AVATAR_STAMP, 0L);
    }

    /** Сохранённый URL аватара с сервера или пустая строка. */
    public static String getServerAvatarUrl(Context ctx) {
        if (ctx == null) {
            return "";
        }
        String v =
                ctx.getApplicationContext()
                        .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                        .getString(K_SERVER_AVATAR, null);
        return v != null ? v.trim() : "";
    }

    /** Сохраняет непустой URL своего аватара после успешного опроса контактов. */
    public static void mergeMyAvatarUrlFromContactsPoll(Context ctx, boolean ok, String myAvatarUrl) {
        // Failed polls and blank URLs are ignored, so a poll never clears a stored server avatar;
        // otherwise it delegates to saveServerAvatarUrl.
        if (ctx == null || !ok) {
            return;
        }
        String u = myAvatarUrl != null ? myAvatarUrl.trim() : "";
        if (u.isEmpty()) {
            return;
        }
        saveServerAvatarUrl(ctx, u);
    }

    public static Uri getUri(Context ctx) {
        if (ctx == null) {
            return null;
        }
        String v =
                ctx.getApplicationContext()
                        .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                        .getString(K_URI, null);
        // Returns null for a missing or blank value and for a parse failure.
        if (v == null || v.trim().isEmpty()) {
            return null;
        }
        try {
            return Uri.parse(v);
        } catch (Exception e) {
            return null;
        }
    }

    /** Локальное фото, если оно хранится как data-URI (вставлено, а не выбрано файлом), иначе null. */
    public static Uri getDataUri(Context ctx) {
        Uri u = getUri(ctx);
        // The scheme match ignores case; file or content URIs give null here.
        return u != null && "data".equalsIgnoreCase(u.getScheme()) ? u : null;
    }

    /** Фото нет ни локально, ни на сервере. */
    public static boolean isNoPhoto(Context ctx) {
        return getUri(ctx) == null && getServerAvatarUrl(ctx).isEmpty();
    }

    /** При полном выходе — сброс локального фото и кэша серверного аватара. */
    public static void clearOnLogout(Context ctx) {
        if (ctx == null) {
            return;
        }
        // Unlike clearLocalUri, this also drops the server URL and its stamp.
        ctx.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .remove(K_URI)
                .remove(K_SERVER_AVATAR)
                .remove(K_AVATAR_STAMP)
                .apply();
    }
}

/*
 * Decides, for each link opened in the card WebView, whether the WebView loads it itself or the
 * app handles it. It returns false only for http(s) paths under /card or /api/ that do not look
 * like an APK. Every other case returns true after one of these actions: opening the dialer,
 * starting an external activity, or passing a card invite to CardInvite.ingest. The intent-scheme
 * branch uses browser_fallback_url when launching fails, and otherwise the latest.apk path on the
 * working base URL.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Обработка ссылок внутри WebView визиток: APK и http(s) вне {@code /card} и {@code /api/} — во
 * внешнее приложение; tel/mailto/intent — нативные приложения; lansarel://card/ —
 * передача приглашения {@link CardInvite}; прочие схемы — во внешнее приложение.
 */
final class CardWebNav {

    private CardWebNav() {
    }

    /**
     * @return {@code true}, если ссылка обработана здесь и WebView не должен её загружать.
     */
    static boolean handle(@Nullable Activity activity, @Nullable Uri uri) {
        // Returning true when the activity is missing or no longer usable makes the WebView skip
        // the load rather than navigate.
        if (activity == null || uri == null || !LansarelUi.isActivitySafe(activity)) {
            return true;
        }
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
        String path = uri.getPath() != null ? uri.getPath() : "";
        String last = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "";
        // The APK test runs before the /card check, so a path under /card whose last segment ends
        // in .apk still goes to an external app.
        boolean looksApk = path.startsWith("/app-update/") || last.toLowerCase().endsWith(".apk");
        if ("http".equals(scheme) || "https".equals(scheme)) {
            if (looksApk) {
                openExternal(activity, uri);
                return true;
            }
            if (path.startsWith("/card") || path.startsWith("/api/")) {
                return false;
            }
            openExternal(activity, uri);
            return true;
        }
        if ("tel".equals(scheme)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_DIAL, uri));
            } catch (Exception e) {
                Toast.makeText(activity, R.string.account_my_ecard_open_fail, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        if ("mailto".equals(scheme)) {
            openExternal(activity, uri);
            return true;
        }
        if ("lansarel".equals(scheme)) {
            CardInvite.ingest(activity, new Intent(Intent.ACTION_VIEW, uri));
            maybeToastOwnCard(activity, uri);
            return true;
        }
        if ("intent".equals(scheme)) {
            try {
                // Intent-scheme links are parsed into a real Intent; if its data is a lansarel
                // card link, it gets the same invite handling as a direct lansarel link.
                Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                Uri d = intent.getData();
                if (d != null && "lansarel".equalsIgnoreCase(d.getScheme())
                        && "card".equalsIgnoreCase(d.getHost())) {
                    CardInvite.ingest(activity, intent);
                    maybeToastOwnCard(activity, d);
                    return true;
                }
                // Ссылка из веб-страницы не должна адресовать конкретные (в т.ч. внутренние) компоненты
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (Exception ignored) {
                // Reached when parsing throws or no activity can start the intent; the URI is
                // parsed again only to read browser_fallback_url, and a parse failure leaves it
                // null.
                String fb = null;
                try {
                    fb = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                            .getStringExtra("browser_fallback_url");
                } catch (Exception e2) {
                    fb = null;
                }
                if (!TextUtils.isEmpty(fb)) {
                    openExternal(activity, Uri.parse(fb));
                } else {
                    // With no fallback URL, the link ends up opening the app's latest.apk under
                    // LansarelApi.workingBase.
                    openExternal(activity, Uri.parse(LansarelApi.workingBase(activity) + "/app-update/latest.apk"));
                }
            }
            return true;
        }
        openExternal(activity, uri);
        return true;
    }

    /**
     * Uses the same phone normalization as CardInvite.ingest, so the toast appears exactly when
     * tryOpen skips the chat because the card is the user's own.
     */
    private static void maybeToastOwnCard(@NonNull Activity activity, @NonNull Uri u) {
        String p = u.getQueryParameter("p");
        if (TextUtils.isEmpty(p)) {
            p = u.getQueryParameter("phone");
        }
        String peer = LansarelApi.normalizePhone(p);
        if (peer == null && !TextUtils.isEmpty(p)) {
            peer = LansarelApi.normalizePhone("+" + p.replaceAll("\\D", ""));
        }
        String my = LansarelApi.normalizePhone(SessionPrefs.getPhone(activity));
        if (my != null && my.equals(peer)) {
            Toast.makeText(activity, R.string.account_my_ecard_own, Toast.LENGTH_SHORT).show();
        }
    }

    private static void openExternal(@NonNull Activity activity, @NonNull Uri url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (Exception e) {
            Toast.makeText(activity, R.string.account_my_ecard_open_fail, Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Shows a card page in a WebView inside an AlertDialog sized to the screen. show finds the hosting
 * Activity, builds the URL through LansarelApi.cardPageUrl and makes sure it carries an embed
 * parameter. showUrl then inflates the layout, configures the WebView and sends every navigation
 * and download to CardWebNav.handle. It sizes and shows the dialog before loading the page, and
 * tears the WebView down on dismiss.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

/**
 * Opens an ecard page in a floating WebView dialog ({@code dialog_ecard_mini}).
 */
public final class EcardMiniDialog {

    private EcardMiniDialog() {
    }

    /**
     * Returns without showing anything when no Activity is found, when the Activity is finishing
     * or when the URL is empty.
     */
    public static void show(Context ctx, String cardId) {
        Activity act = activityOf(ctx);
        if (act == null || act.isFinishing()) return;
        String url = LansarelApi.cardPageUrl(act, cardId);
        if (TextUtils.isEmpty(url)) return;
        // A URL without a query gets "?embed=1" and one with a query gets "&embed=1". A URL that
        // already contains "embed=" is left as it is.
        if (!url.contains("embed=")) {
            String sep = url.contains("?") ? "&" : "?";
            url = url + sep + "embed=1";
        }
        showUrl(act, url);
    }

    private static void showUrl(Activity act, String url) {
        final View root = LayoutInflater.from(act).inflate(R.layout.dialog_ecard_mini, null, false);
        final WebView web = root.findViewById(R.id.ecard_mini_web);
        final ImageButton close = root.findViewById(R.id.ecard_mini_close);
        // Without the WebView no dialog is shown; the close button is optional.
        if (web == null) return;

        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        // Both the request form and the deprecated string form are overridden so navigation is
        // routed on all platform levels. Whatever CardWebNav.handle returns decides the result:
        // true stops the WebView from loading the URL itself.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request != null && request.getUrl() != null) {
                    return CardWebNav.handle(act, request.getUrl());
                }
                return false;
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String u) {
                if (TextUtils.isEmpty(u)) return false;
                return CardWebNav.handle(act, Uri.parse(u));
            }
        });
        // Downloads are not fetched by the WebView; the URL goes to the same handler.
        web.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (!TextUtils.isEmpty(downloadUrl)) {
                CardWebNav.handle(act, Uri.parse(downloadUrl));
            }
        });

        Context dialogCtx = new ContextThemeWrapper(act,
                androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
        AlertDialog dialog = new AlertDialog.Builder(dialogCtx)
                .setView(root)
                .create();
        if (close != null) {
            close.setOnClickListener(v -> dialog.dismiss());
        }
        // On dismiss the WebView is stopped, blanked and destroyed, and any error during teardown
        // is ignored.
        dialog.setOnDismissListener(d -> {
            try {
                web.stopLoading();
                web.loadUrl("about:blank");
                web.destroy();
            } catch (Throwable ignored) {
            }
        });
        // Width is the screen width less 16dp, capped at 440dp; height is 86% of the screen
        // height. At density 2 on a 1080 px screen: margin 32, cap 880, width min(1048, 880) =
        // 880.
        int margin = dp(act, 16);
        int maxW = dp(act, 440);
        int w = Math.min(act.getResources().getDisplayMetrics().widthPixels - margin, maxW);
        int h = (int) (act.getResources().getDisplayMetrics().heightPixels * 0.86f);
        root.setLayoutParams(new ViewGroup.LayoutParams(w, h));
        web.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The page only starts loading after the dialog is shown and its window is given a
        // transparent background and the computed size.
        dialog.show();
        Window dw = dialog.getWindow();
        if (dw != null) {
            dw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dw.setLayout(w, h);
        }
        web.loadUrl(url);
    }

    /**
     * Unwraps the ContextWrapper chain until an Activity is found; returns null when there is
     * none, for example for an application context.
     */
    private static Activity activityOf(Context c) {
        Context x = c;
        while (x instanceof ContextWrapper) {
            if (x instanceof Activity) return (Activity) x;
            x = ((ContextWrapper) x).getBaseContext();
        }
        return null;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel.
     */
    private static int dp(Activity act, int v) {
        float d = act.getResources().getDisplayMetrics().density;
        return Math.round(v * d);
    }
}

/*
 * Shows a business-card page in an in-app WebView. The WebView gets JavaScript enabled and a
 * JavaScript bridge whose methods forward to CardShareHelper on the UI thread. Every navigation
 * and download first goes to CardWebNav.handle, which either opens the link outside or lets the
 * WebView load it. After a page finishes loading, the activity prefetches the card's scroll video.
 * With the auto-share extra, it also once calls the page's window.lansarelAutoShare function after
 * a 900 ms delay. When the activity is finishing, onDestroy cancels pending share work.
 */
package com.lansarel.app;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Визитка в WebView внутри приложения (вместо выхода во внешний браузер).
 * Кнопки «Поделиться» / «Скопировать ссылку» вызывают нативные API через мост {@code LansarelCardShare}.
 */
public class CardBrowseActivity extends AppCompatActivity {

    public static final String EXTRA_CARD_URL = "card_url";
    public static final String EXTRA_AUTO_SHARE = "auto_share";

    private boolean autoShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_browse);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.account_my_ecard);
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        // A missing intent or an empty card_url shows a toast and closes the activity before any
        // WebView setup.
        String url = getIntent() != null ? getIntent().getStringExtra(EXTRA_CARD_URL) : null;
        autoShare = getIntent() != null && getIntent().getBooleanExtra(EXTRA_AUTO_SHARE, false);
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, R.string.account_my_ecard_need_login, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // A URL with a query gets "&autoshare=1" and one without gets "?autoshare=1"; a URL that
        // already contains "autoshare=" anywhere is left unchanged.
        if (autoShare && !url.contains("autoshare=")) {
            url += (url.contains("?") ? "&" : "?") + "autoshare=1";
        }

        WebView web = findViewById(R.id.card_browse_web);
        if (web == null) {
            finish();
            return;
        }
        WebSettings st = web.getSettings();
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        st.setLoadWithOverviewMode(true);
        st.setUseWideViewPort(true);

        // Pages loaded in this WebView reach the ShareBridge methods under the name
        // LansarelCardShare.
        web.addJavascriptInterface(new ShareBridge(), "LansarelCardShare");

        // Downloads are never fetched by the WebView; the link goes through the same routing as a
        // navigation, so a link to an .apk is opened by an external app.
        web.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (!TextUtils.isEmpty(downloadUrl)) {
                CardWebNav.handle(this, Uri.parse(downloadUrl));
            }
        });

        final String loadUrl = url;
        web.setWebViewClient(new WebViewClient() {
            private boolean shareTriggered;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // True from CardWebNav.handle means the link was dealt with natively and the
                // WebView must not load it; false lets it load.
                if (request != null && request.getUrl() != null) {
                    return CardWebNav.handle(CardBrowseActivity.this, request.getUrl());
                }
                return false;
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (TextUtils.isEmpty(url)) {
                    return false;
                }
                return CardWebNav.handle(CardBrowseActivity.this, Uri.parse(url));
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                super.onPageFinished(view, pageUrl);
                try {
                    // The prefetch is derived from the initial URL, not from pageUrl, and runs on
                    // every finished page. Any exception from it is swallowed, so loading never
                    // fails because of it.
                    String mp4 = CardShareHelper.scrollMp4UrlFromCardPage(CardBrowseActivity.this, loadUrl);
                    if (!TextUtils.isEmpty(mp4)) {
                        CardShareHelper.prefetchScrollMp4(CardBrowseActivity.this, mp4);
                    }
                } catch (Exception ignored) {
                }
                // shareTriggered belongs to this client, so auto-share fires at most once even if
                // several pages finish loading. The delayed task is skipped if the activity is
                // finishing by then.
                if (autoShare && !shareTriggered && view != null) {
                    shareTriggered = true;
                    view.postDelayed(() -> {
                        if (isFinishing()) {
                            return;
                        }
                        view.evaluateJavascript(
                                "(function(){try{if(typeof window.lansarelAutoShare==='function'){window.lansarelAutoShare();}}catch(e){}})();",
                                null);
                    }, 900);
                }
            }
        });
        web.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CardShareHelper.onHostResumed(this);
    }

    @Override
    protected void onDestroy() {
        // Pending shares are cancelled only when the activity is really closing, not when it is
        // recreated for a configuration change.
        if (isFinishing()) {
            CardShareHelper.cancelPending();
        }
        super.onDestroy();
    }

    private final class ShareBridge {

        /**
         * JavaScript interface methods are invoked on a WebView background thread, so each one
         * hops to the UI thread before touching CardShareHelper.
         */
        @JavascriptInterface
        public void copyLink(String url) {
            runOnUiThread(() -> CardShareHelper.copyLink(CardBrowseActivity.this, url));
        }

        @JavascriptInterface
        public void share(String title, String text, String article, String rankingImg, String lang, String frames) {
            runOnUiThread(() -> CardShareHelper.share(CardBrowseActivity.this, title, text, article, rankingImg, lang, frames));
        }

        @JavascriptInterface
        public void shareWithShotUrl(String article, String shotId, String frames) {
            runOnUiThread(() -> CardShareHelper.shareFromShotUrl(CardBrowseActivity.this, article, shotId, frames));
        }
    }
}

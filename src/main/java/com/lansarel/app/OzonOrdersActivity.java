/*
 * Shows the server's Ozon page inside a WebView, signed in with the saved session token. It closes
 * itself when there is no token, base URL or WebView to use.
 */
package com.lansarel.app;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/** Ozon UI of the site panel: /ozon.html in a WebView. */
public class OzonOrdersActivity extends AppCompatActivity {

    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the card-browse layout, which supplies the toolbar and the card_browse_web
        // WebView.
        setContentView(R.layout.activity_card_browse);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.ozon_brand);
            toolbar.setNavigationOnClickListener(v -> finish());
        }
        String tok = SessionPrefs.getToken(this);
        String base = LansarelApi.workingBase(this);
        web = findViewById(R.id.card_browse_web);
        if (TextUtils.isEmpty(tok) || TextUtils.isEmpty(base) || web == null) {
            finish();
            return;
        }
        WebSettings st = web.getSettings();
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        st.setLoadWithOverviewMode(true);
        st.setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        web.setWebViewClient(new WebViewClient());
        // All trailing slashes are stripped before the path. The token is trimmed and, like the
        // base, URL-encoded as a query value for the page.
        String url = base.replaceAll("/+$", "") + "/ozon.html"
                + "?client=android&token=" + Uri.encode(tok.trim())
                + "&base=" + Uri.encode(base);
        web.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the page history and leaves the screen only when the WebView
        // cannot go back.
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }
}

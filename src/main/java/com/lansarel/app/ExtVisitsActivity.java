/*
 * Opens an admin web page from the server in a WebView and passes the session token as a query
 * parameter. The page name and toolbar title come from intent extras, defaulting to
 * ext-visits.html and account_ext_visits. Users without a token or admin rights get a toast and
 * the screen closes without loading anything.
 */
package com.lansarel.app;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Extended visits / admin pages loaded from the server base URL in a WebView.
 */
public class ExtVisitsActivity extends AppCompatActivity {

    public static final String EXTRA_PAGE = "page";
    public static final String EXTRA_TITLE_RES = "title_res";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the card browse layout for its toolbar and WebView.
        setContentView(R.layout.activity_card_browse);
        String page = getIntent().getStringExtra(EXTRA_PAGE);
        if (TextUtils.isEmpty(page)) {
            page = "ext-visits.html";
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getIntent().getIntExtra(EXTRA_TITLE_RES, R.string.account_ext_visits));
            toolbar.setNavigationOnClickListener(v -> finish());
        }
        String token = SessionPrefs.getToken(this);
        WebView web = findViewById(R.id.card_browse_web);
        // A missing WebView is handled the same way as a missing login, so nothing below runs with
        // a null view.
        if (TextUtils.isEmpty(token) || !SessionPrefs.isAdmin(this) || web == null) {
            Toast.makeText(this, R.string.account_my_ecard_need_login, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // A default WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser.
        web.setWebViewClient(new WebViewClient());
        // Trailing slashes are stripped so joining with "/" + page gives exactly one slash,
        // whether the base ends in "/", "//" or none.
        String base = LansarelApi.workingBase(this).replaceAll("/+$", "");
        // The token is trimmed and URI-encoded so characters such as & or + cannot break the query
        // string.
        String url = base + "/" + page + "?token=" + Uri.encode(token.trim());
        web.loadUrl(url);
    }
}

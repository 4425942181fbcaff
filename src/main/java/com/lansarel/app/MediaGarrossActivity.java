package com.lansarel.app;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/** Медиа-хаб MediaGarross: страница сервера /mediagarross.html в WebView. */
public class MediaGarrossActivity extends AppCompatActivity {

    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tok = SessionPrefs.getToken(this);
        String base = LansarelApi.workingBase(this);
        if (TextUtils.isEmpty(tok) || TextUtils.isEmpty(base) || !MediaGarrossAccess.isVisibleCached(this)) {
            Toast.makeText(this, R.string.mediagarross_forbidden, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_card_browse);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("MediaGarross");
            toolbar.setNavigationOnClickListener(v -> finish());
        }
        web = findViewById(R.id.card_browse_web);
        WebSettings st = web.getSettings();
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        st.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(base.replaceAll("/+$", "") + "/mediagarross.html?client=android&token="
                + Uri.encode(tok.trim()));
    }

    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }
}

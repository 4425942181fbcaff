/*
 * Hosts a web-based cutting calculator for one group in a WebView that fills its own screen.
 * onCreate needs a stored session token and a non-blank group id; without them it shows the login
 * message and closes. Otherwise it sets up a JavaScript close bridge, a file chooser backed by an
 * activity-result launcher and full-screen custom-view handling, then loads cutting.html with the
 * token and group id. Toolbar navigation and back both ask the page before leaving, and back first
 * exits any full-screen view. filePathCallback carries a pending chooser request to the launcher's
 * result, and the three custom-view fields are set and cleared together.
 */
package com.lansarel.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class CuttingCalcActivity extends AppCompatActivity {

    /**
     * Intent extra key read in onCreate and written by open; the value is trimmed on both sides.
     */
    public static final String EXTRA_GROUP_ID = "groupId";

    private Toolbar toolbar;
    private WebView cuttingWeb;
    /**
     * Pending WebView chooser request; it is set in onShowFileChooser and cleared before being
     * answered, so one request gets one answer.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ActivityResultLauncher<String[]> filePick;
    private WebChromeClient cuttingChrome;

    private View customView;
    private FrameLayout fullscreenContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_browse);

        // The launcher is registered here in onCreate, as AndroidX requires before the activity
        // starts. A cancelled or empty pick answers null, which reports no files to the page.
        filePick = registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), uris -> {
            if (filePathCallback == null) return;
            ValueCallback<Uri[]> cb = filePathCallback;
            filePathCallback = null;
            if (uris == null || uris.isEmpty()) {
                cb.onReceiveValue(null);
            } else {
                cb.onReceiveValue(uris.toArray(new Uri[0]));
            }
        });

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.cutting_calc_title);
            // Navigation goes through the page's leave check rather than finishing directly.
            toolbar.setNavigationOnClickListener(v -> requestLeaveViaPage());
        }

        String token = SessionPrefs.getToken(this);
        // A missing intent or extra becomes "" and whitespace is trimmed, so a blank id fails the
        // check below.
        String groupId = getIntent() != null ? getIntent().getStringExtra(EXTRA_GROUP_ID) : "";
        groupId = groupId != null ? groupId.trim() : "";

        WebView web = findViewById(R.id.card_browse_web);
        // The early return leaves cuttingWeb null, which requestLeaveViaPage handles by just
        // finishing.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(groupId) || web == null) {
            Toast.makeText(this, R.string.cutting_calc_need_login, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        cuttingWeb = web;

        // Page script calls window.LansarelCuttingBridge.close(). Bridge methods run on a WebView
        // background thread, so finish is posted to the UI thread.
        cuttingWeb.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void close() {
                runOnUiThread(() -> finish());
            }
        }, "LansarelCuttingBridge");

        WebSettings ws = cuttingWeb.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setSupportZoom(true);

        // With two or more pointers down, as in a pinch zoom, the parent is told not to intercept.
        // Returning false still lets the WebView handle the event.
        cuttingWeb.setOnTouchListener((v, event) -> {
            if (event.getPointerCount() > 1) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return false;
        });

        // A plain WebViewClient makes links load inside this WebView instead of opening an outside
        // browser.
        cuttingWeb.setWebViewClient(new WebViewClient());
        cuttingChrome = new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // A request still waiting is answered with null before it is replaced, so it is
                // not left open.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = cb;
                String[] accept = (params != null && params.getAcceptTypes() != null) ? params.getAcceptTypes()
                        : new String[] { "*/*" };
                if (accept.length == 0 || TextUtils.isEmpty(accept[0])) {
                    accept = new String[] { "*/*" };
                }
                // If the launch throws, the request is dropped and false tells WebView that no
                // chooser was shown.
                try {
                    filePick.launch(accept);
                } catch (Exception ex) {
                    filePathCallback = null;
                    return false;
                }
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A show request while a view is already up hides the current one and ignores the
                // new one.
                if (customView != null) {
                    onHideCustomView();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                ViewGroup decor = findViewById(android.R.id.content);
                if (decor == null) return;
                // A black full-size container is laid over the content root. The toolbar is hidden
                // and the system bars go immersive until onHideCustomView.
                fullscreenContainer = new FrameLayout(CuttingCalcActivity.this);
                fullscreenContainer.setBackgroundColor(0xFF000000);
                fullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                decor.addView(fullscreenContainer, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (toolbar != null) toolbar.setVisibility(View.GONE);
                setCuttingImmersive(true);
            }

            @Override
            public void onHideCustomView() {
                // The container is removed and the fields are cleared before WebView is notified.
                // A throw from the callback is swallowed so the toolbar and bars are still
                // restored.
                if (customView == null) return;
                ViewGroup decor = findViewById(android.R.id.content);
                if (fullscreenContainer != null && decor != null) {
                    decor.removeView(fullscreenContainer);
                }
                fullscreenContainer = null;
                customView = null;
                if (customViewCallback != null) {
                    try {
                        customViewCallback.onCustomViewHidden();
                    } catch (Exception ignored) {
                    }
                    customViewCallback = null;
                }
                if (toolbar != null) toolbar.setVisibility(View.VISIBLE);
                setCuttingImmersive(false);
            }
        };
        cuttingWeb.setWebChromeClient(cuttingChrome);

        // Trailing slashes are stripped from the base, so a base ending in "/" still yields a
        // single slash before cutting.html. Both query values are URI-encoded.
        String base = LansarelApi.workingBase(this).replaceAll("/+$", "");
        String url = base + "/cutting.html?token=" + Uri.encode(token.trim())
                + "&groupId=" + Uri.encode(groupId);
        cuttingWeb.loadUrl(url);
    }

    /**
     * When on, the screen stays awake and the status and navigation bars hide, with a swipe
     * showing them briefly. When off, both are undone.
     */
    private void setCuttingImmersive(boolean on) {
        WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            wic.hide(WindowInsetsCompat.Type.systemBars());
            wic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            wic.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a full-screen custom view; only when none is shown does it reach the
        // page's leave check.
        if (customView != null && cuttingChrome != null) {
            cuttingChrome.onHideCustomView();
            return;
        }
        requestLeaveViaPage();
    }

    private void requestLeaveViaPage() {
        // Reached when onCreate bailed out before storing the WebView.
        if (cuttingWeb == null) {
            finish();
            return;
        }
        // The page may veto leaving. A missing hook yields 'nofn' and a throw yields 'err'; both,
        // or a null result, finish here. Any other result keeps the screen, and the page can later
        // call LansarelCuttingBridge.close().
        cuttingWeb.evaluateJavascript(
                "(function(){try{return window.lansarelRequestLeave?window.lansarelRequestLeave():'nofn';}catch(e){return 'err';}})()",
                result -> {
                    // evaluateJavascript returns a JSON-encoded value, such as "\"nofn\"", so a
                    // substring test matches the quoted word.
                    if (result == null || result.contains("nofn") || result.contains("err")) {
                        finish();
                    }
                });
    }

    /** Launches the cutting calculator in its own screen (full WebView). */
    public static void open(AppCompatActivity host, String groupId) {
        // Does nothing for a null host or an empty id; the id is trimmed before it is stored as
        // the extra.
        if (host == null || TextUtils.isEmpty(groupId)) return;
        Intent i = new Intent(host, CuttingCalcActivity.class);
        i.putExtra(EXTRA_GROUP_ID, groupId.trim());
        host.startActivity(i);
    }
}

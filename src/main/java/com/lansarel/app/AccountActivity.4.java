package com.lansarel.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Login and account management: phone + PIN, profile sync with the server.
 */
public class AccountActivity extends AppCompatActivity implements BaraholkaEditors.ProductMediaPicker {

    private EditText etDisplayName;
    private EditText etCity;
    private EditText etActivity;
    private TextView tvStatus;

    private View accountCardLiveBlock;
    private WebView accountCardLiveWeb;
    private boolean cardLiveWebOk;
    private boolean cardApkBusy;
    private int lastCardLiveHeightPx;

    private final Handler profileCheckHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private final class CardHeightBridge {
        @JavascriptInterface
        public void onHeight(int heightPx) {
            profileCheckHandler.post(() -> applyCardLiveHeightCss(heightPx));
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    private void setupCardLiveWeb() {
        cardLiveWebOk = false;
        if (accountCardLiveWeb == null) return;
        try {
            accountCardLiveWeb.getSettings().setJavaScriptEnabled(true);
            accountCardLiveWeb.getSettings().setDomStorageEnabled(true);
            accountCardLiveWeb.setVerticalScrollBarEnabled(false);
            accountCardLiveWeb.setHorizontalScrollBarEnabled(false);
            accountCardLiveWeb.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
            accountCardLiveWeb.setNestedScrollingEnabled(false);
            accountCardLiveWeb.addJavascriptInterface(new CardHeightBridge(), "LansarelCardHost");
            accountCardLiveWeb.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
                if (TextUtils.isEmpty(url)) return;
                handleCardPreviewNav(Uri.parse(url));
            });
            accountCardLiveWeb.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    measureCardLiveHeight(view);
                    profileCheckHandler.postDelayed(() -> measureCardLiveHeight(view), 200L);
                    profileCheckHandler.postDelayed(() -> measureCardLiveHeight(view), 700L);
                    profileCheckHandler.postDelayed(() -> measureCardLiveHeight(view), 1600L);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (request == null || request.getUrl() == null) return false;
                    return handleCardPreviewNav(request.getUrl());
                }

                @Override
                @SuppressWarnings("deprecation")
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (TextUtils.isEmpty(url)) return false;
                    return handleCardPreviewNav(Uri.parse(url));
                }
            });
            cardLiveWebOk = true;
        } catch (Throwable ignored) {
            disableCardLiveWeb();
        }
    }

    private void disableCardLiveWeb() {
        cardLiveWebOk = false;
        try {
            if (accountCardLiveBlock != null) accountCardLiveBlock.setVisibility(View.GONE);
            WebView dead = accountCardLiveWeb;
            accountCardLiveWeb = null;
            if (dead != null) {
                try { dead.stopLoading(); } catch (Throwable ignored) { }
                try { dead.loadUrl("about:blank"); } catch (Throwable ignored) { }
                try {
                    ViewParent p = dead.getParent();
                    if (p instanceof ViewGroup) ((ViewGroup) p).removeView(dead);
                } catch (Throwable ignored) { }
                dead.destroy();
            }
        } catch (Throwable ignored) { }
    }

    @SuppressWarnings("deprecation")
    private void measureCardLiveHeight(WebView view) {
        if (!cardLiveWebOk || view == null) return;
        try {
            view.evaluateJavascript(
                    "(function(){var w=document.querySelector('.wrap');return w?Math.ceil(w.getBoundingClientRect().height+12):Math.ceil(Math.max(document.body.scrollHeight,document.documentElement.scrollHeight));})()",
                    result -> {
                        if (result == null || "null".equals(result)) return;
                        try {
                            int h = (int) Math.ceil(Double.parseDouble(result));
                            applyCardLiveHeightCss(h);
                        } catch (Exception ignored) {
                        }
                    });
        } catch (Throwable ignored) {
            disableCardLiveWeb();
        }
    }

    private void applyCardLiveHeightCss(int heightPx) {
        if (!cardLiveWebOk || accountCardLiveWeb == null || heightPx < 80) return;
        try {
            float d = getResources().getDisplayMetrics().density;
            int px = Math.round(heightPx * d);
            int min = Math.round(200f * d);
            int max = Math.round(12000f * d);
            px = Math.max(min, Math.min(max, px));
            if (Math.abs(px - lastCardLiveHeightPx) < 12) return;
            lastCardLiveHeightPx = px;
            ViewGroup.LayoutParams lp = accountCardLiveWeb.getLayoutParams();
            if (lp == null) return;
            lp.height = px;
            accountCardLiveWeb.setLayoutParams(lp);
        } catch (Throwable ignored) {
            disableCardLiveWeb();
        }
    }

    private boolean handleCardPreviewNav(Uri u) {
        String scheme = u.getScheme() != null ? u.getScheme().toLowerCase() : "";
        String path = u.getPath() != null ? u.getPath() : "";
        String last = u.getLastPathSegment() != null ? u.getLastPathSegment() : "";
        if ((path.startsWith("/app-update/") || last.toLowerCase().endsWith(".apk"))
                && ("http".equals(scheme) || "https".equals(scheme))) {
            startCardApkDownloadAndInstall(u);
            return true;
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            if (path.startsWith("/card") || path.startsWith("/api/")) return false;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, u));
            } catch (Exception ignored) {
            }
            return true;
        }
        if ("tel".equals(scheme) || "mailto".equals(scheme)) {
            try {
                Intent in = "tel".equals(scheme) ? new Intent(Intent.ACTION_DIAL, u) : new Intent(Intent.ACTION_VIEW, u);
                startActivity(in);
            } catch (Exception ignored) {
            }
            return true;
        }
        if ("lansarel".equals(scheme)) {
            CardInvite.ingest(this, new Intent(Intent.ACTION_VIEW, u));
            return true;
        }
        if ("intent".equals(scheme)) {
            try {
                Intent parsed = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
                Uri pu = parsed.getData();
                if (pu != null && "lansarel".equalsIgnoreCase(pu.getScheme()) && "card".equalsIgnoreCase(pu.getHost())) {
                    CardInvite.ingest(this, parsed);
                    return true;
                }
            } catch (Exception ignored) {
            }
            startCardApkDownloadAndInstall(Uri.parse(LansarelApi.workingBase(this) + "/app-update/latest.apk"));
            return true;
        }
        return false;
    }

    private void startCardApkDownloadAndInstall(Uri uri) {
        if (cardApkBusy) return;
        String path = uri.getPath();
        if (TextUtils.isEmpty(path) || !path.startsWith("/")) path = "/app-update/latest.apk";
        final String apkPath = path;
        if (LansarelAddon.needsInstallPermission(this)) {
            Toast.makeText(this, R.string.road_signs_addon_need_perm, Toast.LENGTH_LONG).show();
            LansarelAddon.openInstallPermissionSettings(this);
            return;
        }
        cardApkBusy = true;
        Toast.makeText(this, R.string.account_card_apk_downloading, Toast.LENGTH_SHORT).show();
        io.execute(() -> {
            try {
                LansarelAddon.clearAppCachesForInstall(this);
                File out = new File(getCacheDir(), "card_lansarel_" + System.currentTimeMillis() + ".apk");
                LansarelApi.downloadAppUpdateApk(this, apkPath, out);
                profileCheckHandler.post(() -> {
                    cardApkBusy = false;
                    try {
                        LansarelAddon.installApk(this, out);
                    } catch (Exception ex) {
                        Toast.makeText(this, getString(R.string.account_card_apk_fail,
                                ex.getMessage() != null ? ex.getMessage() : "install"), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception ex) {
                profileCheckHandler.post(() -> {
                    cardApkBusy = false;
                    Toast.makeText(this, getString(R.string.account_card_apk_fail,
                            ex.getMessage() != null ? ex.getMessage() : "error"), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void bindCardLivePage(String cardUrl) {
        if (accountCardLiveBlock == null || !cardLiveWebOk || accountCardLiveWeb == null) {
            if (accountCardLiveBlock != null) accountCardLiveBlock.setVisibility(View.GONE);
            return;
        }
        try {
            accountCardLiveBlock.setVisibility(View.VISIBLE);
            String u = cardUrl + (cardUrl.contains("?") ? "&" : "?") + "embed=1";
            String last = accountCardLiveWeb.getUrl();
            if (last != null && last.startsWith(u)) {
                accountCardLiveWeb.reload();
            } else {
                lastCardLiveHeightPx = 0;
                accountCardLiveWeb.loadUrl(u);
            }
        } catch (Throwable ignored) {
            disableCardLiveWeb();
        }
    }

    private void tryStartNotifierAfterLogin() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 503);
            return;
        }
        LansarelForegroundService.start(this);
        LansarelFcmHelper.registerWithServerIfPossible(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 503 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LansarelForegroundService.start(this);
            LansarelFcmHelper.registerWithServerIfPossible(this);
        }
    }

    private String formatAuthError(LansarelApi.AuthResult result) {
        String text = translateError(result != null ? result.error : null);
        if (result != null && "display_name_taken".equals(result.error)
                && !android.text.TextUtils.isEmpty(result.suggestedName)) {
            text = getString(R.string.account_display_name_taken_suggest, result.suggestedName);
        }
        if (result != null && "wrong_pin".equals(result.error) && result.attemptsLeft >= 0) {
            text = getString(R.string.err_wrong_pin_attempts, result.attemptsLeft);
        }
        if (result != null && "pin_locked".equals(result.error)) {
            long sec = Math.max(1L, (result.retryAfterSec + 59L) / 60L);
            text = getString(R.string.err_pin_locked, sec / 60L, sec % 60L);
        }
        if (result != null && result.responsePreview != null && !result.responsePreview.isEmpty()) {
            text += "\n" + getString(R.string.account_error_response_fragment, result.responsePreview);
        }
        return text;
    }

    private String translateError(String code) {
        if ("wrong_pin".equals(code)) return getString(R.string.err_wrong_pin);
        if ("account_not_found".equals(code)) return getString(R.string.err_account_not_found);
        if ("need_name_and_city".equals(code)) return getString(R.string.account_need_name_city);
        if ("display_name_taken".equals(code)) return getString(R.string.account_display_name_taken);
        if ("bad_phone_or_pin".equals(code)) return getString(R.string.err_bad_phone_pin);
        if ("invalid_json".equals(code)) return getString(R.string.err_invalid_json);
        if ("empty_response".equals(code)) return getString(R.string.err_empty_response);
        if ("html_response".equals(code)) return getString(R.string.err_html_response);
        if ("bad_response".equals(code)) return getString(R.string.err_bad_response);
        return getString(R.string.err_generic, code != null ? code : "?");
    }

    private void promptCreateAccount(String phone, String pin, View loginBtn) {
        loginBtn.setEnabled(true);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        float d = getResources().getDisplayMetrics().density;
        int pad = Math.round(20 * d);
        box.setPadding(pad, Math.round(8 * d), pad, 0);

        EditText etNameDlg = new EditText(this);
        etNameDlg.setHint(R.string.account_display_name_hint);
        etNameDlg.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        etNameDlg.setMaxLines(1);
        if (etDisplayName != null && etDisplayName.getText() != null) {
            etNameDlg.setText(etDisplayName.getText().toString());
        }
        EditText etCityDlg = new EditText(this);
        etCityDlg.setHint(R.string.account_city_hint);
        etCityDlg.setInputType(InputType.TYPE_CLASS_TEXT);
        etCityDlg.setMaxLines(1);
        if (etCity != null && etCity.getText() != null) {
            etCityDlg.setText(etCity.getText().toString());
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(8 * d);
        box.addView(etNameDlg, lp);
        box.addView(etCityDlg, lp);

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.account_create_title)
                .setMessage(R.string.account_create_hint)
                .setView(box)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.account_create_ok, null)
                .create();
        dlg.setOnShowListener(di -> {
            Button ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            if (ok == null) return;
            ok.setOnClickListener(v -> {
                String name = etNameDlg.getText() != null ? etNameDlg.getText().toString().trim() : "";
                String city = etCityDlg.getText() != null ? etCityDlg.getText().toString().trim() : "";
                String act = etActivity != null ? etActivity.getText().toString().trim() : "";
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(city)) {
                    Toast.makeText(this, R.string.account_need_name_city, Toast.LENGTH_SHORT).show();
                    return;
                }
                dlg.dismiss();
                if (etDisplayName != null) etDisplayName.setText(name);
                if (etCity != null) etCity.setText(city);
                doAuthCreate(phone, pin, name, city, act, loginBtn);
            });
        });
        dlg.show();
    }

    private void doAuthCreate(String phone, String pin, String name, String city, String act, View loginBtn) {
        loginBtn.setEnabled(false);
        if (tvStatus != null) tvStatus.setText("");
        io.execute(() -> {
            try {
                LansarelApi.AuthResult res = LansarelApi.authCreate(this, phone, pin, name, city, act);
                runOnUiThread(() -> applyAuthResult(res, pin, loginBtn));
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    loginBtn.setEnabled(true);
                    if (tvStatus != null) {
                        tvStatus.setText(getString(R.string.account_network_error, ex.getMessage()));
                    }
                });
            }
        });
    }

    private void applyAuthResult(LansarelApi.AuthResult result, String pin, View loginBtn) {
        loginBtn.setEnabled(true);
        if (result != null && result.ok) {
            try {
                SessionPrefs.save(this, result.token, result.phone, result.role);
                LastPhonePrefs.save(this, result.phone);
                AuthPrefs.save(this, result.phone, pin);
                if (result.hasMyAvatarUrlField) {
                    AvatarPrefs.saveServerAvatarUrl(this, result.myAvatarUrl != null ? result.myAvatarUrl : "");
                }
                if (result.hasMyDisplayNameField) {
                    ProfileDisplayNamePrefs.save(this, result.myDisplayName != null ? result.myDisplayName : "");
                    if (etDisplayName != null) etDisplayName.setText(ProfileDisplayNamePrefs.get(this));
                }
                ProfileDetailsPrefs.mergeFromServerIfPresent(this,
                        result.hasMyCityField, result.myCity,
                        result.hasMyCommentField, result.myComment,
                        result.hasMyWebsiteField, result.myWebsite,
                        result.hasMyPhonesField, result.myPhones,
                        result.hasMyWhatsappField, result.myWhatsapp,
                        result.hasMyTelegramField, result.myTelegram,
                        result.hasMyInstagramField, result.myInstagram,
                        result.hasMyYoutubeField, result.myYoutube,
                        result.hasMyEmailsField, result.myEmails);
                if (result.hasMyActivityField) {
                    ProfileDetailsPrefs.setActivity(this, result.myActivity);
                }
                if (etCity != null) etCity.setText(ProfileDetailsPrefs.getCity(this));
                if (etActivity != null) etActivity.setText(ProfileDetailsPrefs.getActivity(this));
                EditText etComment = findViewById(R.id.et_comment);
                EditText etWebsite = findViewById(R.id.et_website);
                if (etComment != null) etComment.setText(ProfileDetailsPrefs.getComment(this));
                if (etWebsite != null) etWebsite.setText(ProfileDetailsPrefs.getWebsite(this));
                Uri local = AvatarPrefs.getUri(this);
                if (local != null) {
                    io.execute(() -> {
                        try {
                            LansarelApi.uploadLocalAvatarAndRegister(this, result.token, local);
                        } catch (Exception ignored) { }
                    });
                }
                if (result.nameAdjusted && !android.text.TextUtils.isEmpty(result.myDisplayName)) {
                    Toast.makeText(this,
                            getString(R.string.account_display_name_adjusted, result.myDisplayName),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.account_ok, Toast.LENGTH_SHORT).show();
                }
            } catch (Throwable ignored) { }
            returnToMainAfterLogin();
            return;
        }
        if (tvStatus != null) {
            tvStatus.setText(formatAuthError(result != null ? result : new LansarelApi.AuthResult()));
        }
    }

    private void returnToMainAfterLogin() {
        setResult(RESULT_OK);
        try {
            Intent main = new Intent(this, MainActivity.class);
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(main);
        } catch (Throwable ignored) { }
        finish();
    }

}

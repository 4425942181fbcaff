package com.lansarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * Мини-окно поиска заказов Ozon поверх активности: строка поиска и страница /ozon.html сервера
 * в режиме mini (с фильтрами статусов из {@link OzonAccessHelper}). «Открыть» ведёт на полную
 * страницу заказов ({@link OzonOrdersActivity}). В групповом чате окно ищет по названию группы;
 * с режимом «все страницы» оно показывается и на остальных экранах. Закрытое крестиком окно
 * не возвращается для того же чата, пока не сброшено (resetClosed).
 */
final class OzonMiniWindow {

    private static final String TAG = "OzonMiniWindow";
    private static final String PREFS = "lansarel_ozon_mini";
    private static final String K_ALL_PAGES = "all_pages";
    /** Ключ глобального окна (вне группового чата). */
    private static final String GLOBAL = "";
    /** Ключи окон, закрытых крестиком: название группы или GLOBAL. */
    private static final Set<String> CLOSED = new HashSet<>();

    private OzonMiniWindow() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean isAllPages(Context ctx) {
        return prefs(ctx).getBoolean(K_ALL_PAGES, false);
    }

    static void setAllPages(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean(K_ALL_PAGES, on).apply();
    }

    /** Кнопка «поиск заказов»: открыть окно с пустым запросом, даже если его закрывали. */
    static void openFromSearch(Activity host) {
        if (host == null || !OzonAccessHelper.isVisibleCached(host)) {
            return;
        }
        CLOSED.remove(GLOBAL);
        show(host, GLOBAL, "");
    }

    /** Окно «на всех страницах»: только когда аддон виден, режим включён и окно не закрыто. */
    static void bindGlobal(Activity host) {
        if (host == null || host.isFinishing()) {
            return;
        }
        if (!OzonAccessHelper.isVisibleCached(host) || !isAllPages(host) || CLOSED.contains(GLOBAL)) {
            hide(host);
            return;
        }
        show(host, GLOBAL, "");
    }

    /** Групповой чат: кнопка мини-окна (поиск по названию группы) и переключатель «все страницы». */
    static void bind(Activity host, String groupName, View miniBtn, View allPagesBtn) {
        if (host == null) {
            return;
        }
        final String key = groupName != null ? groupName.trim() : "";
        boolean vis = OzonAccessHelper.isVisibleCached(host);
        if (miniBtn != null) {
            miniBtn.setVisibility(vis ? View.VISIBLE : View.GONE);
            miniBtn.setOnClickListener(vis ? v -> {
                CLOSED.remove(key);
                show(host, key, key);
            } : null);
        }
        if (allPagesBtn != null) {
            allPagesBtn.setVisibility(vis ? View.VISIBLE : View.GONE);
            allPagesBtn.setSelected(isAllPages(host));
            allPagesBtn.setOnClickListener(vis ? v -> {
                boolean on = !isAllPages(host);
                setAllPages(host, on);
                v.setSelected(on);
            } : null);
        }
        if (!vis || CLOSED.contains(key) || key.isEmpty()) {
            hide(host);
            return;
        }
        show(host, key, key);
    }

    /** Убрать окно с экрана (без пометки «закрыто»). */
    static void hide(Activity host) {
        if (host == null) {
            return;
        }
        ViewGroup root = host.findViewById(android.R.id.content);
        View ov = root != null ? root.findViewWithTag(TAG) : null;
        if (ov != null && ov.getParent() instanceof ViewGroup) {
            ((ViewGroup) ov.getParent()).removeView(ov);
            if (ov instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) ov;
                for (int i = 0; i < g.getChildCount(); i++) {
                    if (g.getChildAt(i) instanceof WebView) {
                        WebView w = (WebView) g.getChildAt(i);
                        w.stopLoading();
                        w.destroy();
                    }
                }
            }
        }
    }

    /** Окно этого чата снова может показываться. */
    static void resetClosed(String groupName) {
        CLOSED.remove(groupName != null ? groupName.trim() : "");
    }

    private static void show(Activity host, String key, String query) {
        ViewGroup root = host.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        String tok = SessionPrefs.getToken(host);
        String base = LansarelApi.workingBase(host);
        if (TextUtils.isEmpty(tok) || TextUtils.isEmpty(base)) {
            return;
        }
        View old = root.findViewWithTag(TAG);
        if (old != null && key.equals(old.getTag(R.id.ozon_mini_key))) {
            return;
        }
        hide(host);
        LinearLayout box = new LinearLayout(host);
        box.setTag(TAG);
        box.setTag(R.id.ozon_mini_key, key);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        box.setElevation(dp(host, 8));

        LinearLayout bar = new LinearLayout(host);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(host);
        title.setText(R.string.ozon_brand);
        title.setPadding(dp(host, 8), 0, dp(host, 8), 0);
        EditText q = new EditText(host);
        q.setSingleLine(true);
        q.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        q.setText(query);
        Button open = new Button(host);
        open.setText("↗");
        Button close = new Button(host);
        close.setText("×");
        bar.addView(title);
        bar.addView(q, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(open);
        bar.addView(close);
        box.addView(bar);

        WebView web = new WebView(host);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        box.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(host, 260)));
        web.loadUrl(pageUrl(host, base, tok, query));

        q.setOnEditorActionListener((v, actionId, ev) -> {
            web.loadUrl(pageUrl(host, base, tok, v.getText().toString().trim()));
            return true;
        });
        open.setOnClickListener(v -> host.startActivity(new Intent(host, OzonOrdersActivity.class)));
        close.setOnClickListener(v -> {
            CLOSED.add(key);
            hide(host);
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(box, lp);
    }

    /** /ozon.html в режиме mini: токен, адрес сервера, запрос и фильтры статусов. */
    static String pageUrl(Context ctx, String base, String tok, String query) {
        return base.replaceAll("/+$", "") + "/ozon.html?client=android&mini=1"
                + "&token=" + Uri.encode(tok.trim())
                + "&base=" + Uri.encode(base)
                + "&q=" + Uri.encode(query != null ? query : "")
                + "&sf=" + Uri.encode(OzonAccessHelper.statusFiltersCsv(ctx));
    }

    private static int dp(Context ctx, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                ctx.getResources().getDisplayMetrics());
    }
}

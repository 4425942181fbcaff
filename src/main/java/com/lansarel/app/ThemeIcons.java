package com.lansarel.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Применяет оформление из {@link ThemePrefs}: фон корня экрана и оттенок значков, помеченных
 * тегом {@code theme_icon}. Основное оформление ("main") ничего не меняет.
 */
public final class ThemeIcons {

    public static final String TAG_THEMED = "theme_icon";

    private ThemeIcons() {
    }

    /** Фон корня экрана по оформлению; 0 — без фона. */
    private static int backgroundFor(String themeId) {
        switch (themeId) {
            case "fishing": return 0xFFE3F2FD;
            case "hunting": return 0xFFEFEBE9;
            case "programmer": return 0xFFECEFF1;
            case "plants": return 0xFFE8F5E9;
            case "rally": return 0xFFFFF3E0;
            default: return 0;
        }
    }

    /** Акцентный цвет оформления; 0 — основной. */
    private static int accentFor(String themeId) {
        switch (themeId) {
            case "fishing": return 0xFF1565C0;
            case "hunting": return 0xFF5D4037;
            case "programmer": return 0xFF37474F;
            case "plants": return 0xFF2E7D32;
            case "rally": return 0xFFE65100;
            default: return 0;
        }
    }

    public static void applyRootBackground(Activity activity) {
        if (activity == null) return;
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup) || ((ViewGroup) content).getChildCount() == 0) return;
        View root = ((ViewGroup) content).getChildAt(0);
        int bg = backgroundFor(ThemePrefs.getThemeId(activity));
        if (bg != 0) {
            root.setBackgroundColor(bg);
        } else {
            root.setBackground(null);
        }
    }

    public static void applyTaggedIcons(Activity activity) {
        if (activity == null) return;
        int accent = accentFor(ThemePrefs.getThemeId(activity));
        tint(activity.findViewById(android.R.id.content), accent);
    }

    private static void tint(View v, int accent) {
        if (v == null) return;
        if (v instanceof ImageView && TAG_THEMED.equals(v.getTag())) {
            if (accent != 0) {
                ((ImageView) v).setColorFilter(accent, PorterDuff.Mode.SRC_ATOP);
            } else {
                ((ImageView) v).clearColorFilter();
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) tint(g.getChildAt(i), accent);
        }
    }

    /** Кружок цвета оформления для строки выбора; для основного — null (берётся значок). */
    public static Drawable pickerDrawable(Context c, String themeId) {
        int accent = accentFor(themeId != null ? themeId : "main");
        if (accent == 0) return null;
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(accent);
        int px = Math.round(40 * c.getResources().getDisplayMetrics().density);
        d.setSize(px, px);
        return d;
    }

    public static int pickerIcon(Context c, String themeId) {
        return R.drawable.ic_lansarel_launcher;
    }

    /** Ставит значок; null-вью пропускается. */
    public static void setImage(ImageView iv, int drawableRes) {
        if (iv == null) return;
        iv.setImageResource(drawableRes);
        int accent = accentFor(ThemePrefs.getThemeId(iv.getContext()));
        if (accent != 0 && TAG_THEMED.equals(iv.getTag())) {
            iv.setColorFilter(accent, PorterDuff.Mode.SRC_ATOP);
        }
    }
}

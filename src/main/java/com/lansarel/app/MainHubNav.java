package com.lansarel.app;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Map;

/**
 * Нижняя навигация главных экранов: «Контакты», «Группы», «Избранное», «Видеоканалы»
 * (хаб барахолки). Экраны без какой-то кнопки в разметке просто её не получают.
 */
public final class MainHubNav {

    private static final String[] SCREENS = {"contacts", "groups", "favorites", "video_channels"};
    private static final int[] BUTTONS = {
            R.id.btn_main_contacts, R.id.btn_main_groups, R.id.btn_main_favorites, R.id.btn_main_video_channels
    };

    private MainHubNav() {
    }

    /** Вешает переходы на кнопки и рисует текущее состояние. screen — экран, где стоит панель. */
    public static void bind(AppCompatActivity activity, String screen) {
        for (int i = 0; i < SCREENS.length; i++) {
            View b = activity.findViewById(BUTTONS[i]);
            if (b == null) continue;
            final String target = SCREENS[i];
            b.setOnClickListener(v -> open(activity, screen, target));
        }
        applyActiveScreen(activity, screen);
        applyFavoritesVisibility(activity);
        applyGroupsUnreadBadge(activity);
        applyContactsUnreadBadge(activity);
    }

    private static void open(AppCompatActivity activity, String from, String target) {
        if (target.equals(from)) return;
        Intent i;
        if ("contacts".equals(target)) {
            // Back to the contacts home, with its search cleared.
            i = new Intent(activity, MainActivity.class);
            i.putExtra(MainActivity.EXTRA_CLEAR_SEARCH, true);
        } else {
            if (GuestLoginGate.blocked(activity)) return;
            if ("groups".equals(target)) {
                i = new Intent(activity, GroupsHubActivity.class);
            } else if ("favorites".equals(target)) {
                i = new Intent(activity, FavoritesActivity.class);
            } else {
                i = new Intent(activity, BaraholkaHubActivity.class);
            }
        }
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(i);
        // The home stays under the other hub screens; a hub screen gives way to the next one.
        if (!(activity instanceof MainActivity)) activity.finish();
    }

    /** Выделяет кнопку текущего экрана. */
    public static void applyActiveScreen(AppCompatActivity activity, String screen) {
        float den = activity.getResources().getDisplayMetrics().density;
        for (int i = 0; i < SCREENS.length; i++) {
            View b = activity.findViewById(BUTTONS[i]);
            if (b == null) continue;
            boolean active = SCREENS[i].equals(screen);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(12 * den);
            bg.setColor(ContextCompat.getColor(activity,
                    active ? R.color.main_hub_nav_fill_active : R.color.main_hub_nav_fill_inactive));
            bg.setStroke(Math.round(den), ContextCompat.getColor(activity,
                    active ? R.color.main_hub_nav_stroke_active : R.color.main_hub_nav_stroke_inactive));
            b.setBackground(bg);
            b.setSelected(active);
            if (b instanceof TextView) {
                ((TextView) b).setTextColor(ContextCompat.getColor(activity,
                        active ? R.color.main_hub_nav_text_active : R.color.main_hub_nav_text_inactive));
            }
        }
    }

    /** «Избранное» видно, только если включено в настройках. */
    public static void applyFavoritesVisibility(AppCompatActivity activity) {
        View b = activity.findViewById(R.id.btn_main_favorites);
        if (b != null) {
            b.setVisibility(UiSettingsPrefs.showFavorites(activity) ? View.VISIBLE : View.GONE);
        }
    }

    /** Непрочитанное в группах: обычный бейдж, а если есть только «тихие» группы — тихий. */
    public static void applyGroupsUnreadBadge(AppCompatActivity activity) {
        int loud = LansarelGroupUnreadStore.total(activity);
        int quiet = 0;
        for (LansarelGroupsPrefs.LocalGroup g : LansarelGroupsPrefs.loadAll(activity)) {
            if (g != null && LansarelGroupQuietPrefs.isQuiet(activity, g.id)) {
                quiet += LansarelGroupUnreadStore.get(activity, g.id);
            }
        }
        setBadge(activity.findViewById(R.id.btn_main_groups_badge), loud);
        setBadge(activity.findViewById(R.id.btn_main_groups_badge_quiet), loud > 0 ? 0 : quiet);
    }

    /** Непрочитанное в контактах по последнему ответу сервера (без сети). */
    public static void applyContactsUnreadBadge(AppCompatActivity activity) {
        String token = SessionPrefs.getToken(activity);
        LansarelApi.ContactsFetchResult cf =
                TextUtils.isEmpty(token) ? null : LansarelApi.peekContactsCache(token);
        int sum = 0;
        if (cf != null) {
            Map<String, Integer> nested = LansarelGroupsPrefs.peerNestedUnreadByPhone(activity);
            for (ContactItem c : cf.contacts) {
                if (c == null || c.isGroupTarget) continue;
                int v = LansarelGroupsPrefs.contactVisibleUnread(c.id, c.unreadCount, nested);
                if (v > 0) sum += v;
            }
        }
        applyContactsUnreadBadge(activity, sum);
    }

    public static void applyContactsUnreadBadge(AppCompatActivity activity, int unread) {
        setBadge(activity.findViewById(R.id.btn_main_contacts_badge), unread);
    }

    private static void setBadge(View v, int n) {
        if (!(v instanceof TextView)) return;
        TextView t = (TextView) v;
        if (n > 0) {
            t.setText(n > 99 ? "99+" : String.valueOf(n));
            t.setVisibility(View.VISIBLE);
        } else {
            t.setVisibility(View.GONE);
        }
    }
}

package com.lansarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * Непросмотренное в видеоканалах (vc) и на барахолке (bh): последние известные итоги, их
 * обновление с сервера и бейджи пункта "video_channels" нижней навигации.
 */
final class VideoChannelUnreadStore {

    private static final String PREFS = "lansarel_vc_unread";
    private static final String K_VC = "vc_total";
    private static final String K_BH = "bh_total";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private VideoChannelUnreadStore() {}

    static int vcTotal(Context ctx) {
        return prefs(ctx).getInt(K_VC, 0);
    }

    static int bhTotal(Context ctx) {
        return prefs(ctx).getInt(K_BH, 0);
    }

    static void setTotal(Context ctx, int total) {
        prefs(ctx).edit().putInt(K_VC, Math.max(0, total)).apply();
    }

    static void setBhTotal(Context ctx, int total) {
        prefs(ctx).edit().putInt(K_BH, Math.max(0, total)).apply();
    }

    /**
     * Перечитывает оба итога в фоне (vc — сумма непросмотренного по каналам) и вызывает done на
     * главном потоке. Ошибка оставляет прежний итог; без входа done вызывается сразу.
     */
    static void refreshAsync(Context ctx, Runnable done) {
        Context app = ctx.getApplicationContext();
        String token = SessionPrefs.getToken(app);
        if (TextUtils.isEmpty(token)) {
            if (done != null) MAIN.post(done);
            return;
        }
        new Thread(() -> {
            try {
                List<LansarelApi.VideoChannelListItem> items = LansarelApi.fetchVideoChannels(app, token);
                int sum = 0;
                for (LansarelApi.VideoChannelListItem it : items) {
                    if (it != null) sum += Math.max(0, it.unread);
                }
                setTotal(app, sum);
            } catch (Exception ignored) {
            }
            try {
                setBhTotal(app, LansarelApi.fetchBaraholkaUnreadTotal(app, token));
            } catch (Exception ignored) {
            }
            if (done != null) MAIN.post(done);
        }, "vc-unread").start();
    }

    /** Бейджи пункта "video_channels" на экране, где есть нижняя навигация. */
    static void applyBadge(Activity activity) {
        if (activity == null) return;
        applyOne(activity.findViewById(R.id.btn_main_video_channels_badge_vc), vcTotal(activity));
        applyOne(activity.findViewById(R.id.btn_main_video_channels_badge_bh), bhTotal(activity));
    }

    /** Число на бейдже; больше 99 — "99+", ноль прячет бейдж. */
    static void applyOne(TextView badge, int count) {
        if (badge == null) return;
        if (count > 0) {
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

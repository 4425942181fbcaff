package com.lansarel.app;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Строка батареи для администратора поверх каждой активности: ток и заряд
 * ({@link AdminPowerMonitor#read}), обновляется, пока активность на экране; касание открывает
 * экран расхода.
 */
final class AdminPowerHudLifecycle implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AdminPowerHud";
    private static final long TICK_MS = 2000L;

    @Override
    public void onActivityResumed(Activity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null || !SessionPrefs.isAdmin(activity)) return;
        TextView hud = root.findViewWithTag(TAG);
        if (hud == null) {
            hud = new TextView(activity);
            hud.setTag(TAG);
            hud.setTextColor(Color.WHITE);
            hud.setBackgroundColor(0x99000000);
            hud.setTextSize(10);
            hud.setPadding(8, 2, 8, 2);
            hud.setOnClickListener(v -> activity.startActivity(
                    new android.content.Intent(activity, AdminPowerActivity.class)));
            root.addView(hud, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        final TextView tv = hud;
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || tv.getTag(R.id.admin_power_hud_tick) != this) return;
                tv.setText(AdminPowerMonitor.read(activity).hudText);
                tv.postDelayed(this, TICK_MS);
            }
        };
        tv.setTag(R.id.admin_power_hud_tick, tick);
        tv.setVisibility(View.VISIBLE);
        tick.run();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        View hud = root != null ? root.findViewWithTag(TAG) : null;
        if (hud != null) {
            Object tick = hud.getTag(R.id.admin_power_hud_tick);
            if (tick instanceof Runnable) hud.removeCallbacks((Runnable) tick);
            hud.setTag(R.id.admin_power_hud_tick, null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}

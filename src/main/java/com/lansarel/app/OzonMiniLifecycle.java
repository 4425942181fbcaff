package com.lansarel.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Глобальное мини-окно поиска заказов Ozon («все страницы»): привязывается на resume каждой
 * активности, кроме группового чата (тот привязывает своё окно сам), и прячется на pause.
 */
final class OzonMiniLifecycle implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityResumed(Activity activity) {
        if (!(activity instanceof GroupChatActivity)) {
            OzonMiniWindow.bindGlobal(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!(activity instanceof GroupChatActivity)) {
            OzonMiniWindow.hide(activity);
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

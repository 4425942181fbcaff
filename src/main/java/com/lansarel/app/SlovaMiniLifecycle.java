package com.lansarel.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Мини-окошко «Слова»: привязывается к каждой активности на resume и отвязывается на pause. */
final class SlovaMiniLifecycle implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityResumed(Activity activity) {
        SlovaMiniOverlay.bind(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        SlovaMiniOverlay.unbind(activity);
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

package com.lansarel.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Binds {@link AttendanceGlobalHud} to every screen while it is in front, and unbinds it on pause. */
final class AttendanceGlobalHudLifecycle implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityResumed(Activity activity) {
        AttendanceGlobalHud.bind(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AttendanceGlobalHud.unbind(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

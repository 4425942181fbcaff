package com.lansarel.app;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/** Поздравление после выгрузки ролика; кнопка "Смотреть" выполняет then. */
final class VcUploadCelebration {

    private VcUploadCelebration() {}

    static void show(Activity activity, Runnable then) {
        if (!LansarelUi.isActivitySafe(activity)) {
            if (then != null) then.run();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.vc_upload_celebrate_title)
                .setMessage(R.string.vc_upload_celebrate_text)
                .setCancelable(false)
                .setPositiveButton(R.string.video_channel_watch, (d, w) -> {
                    if (then != null) then.run();
                })
                .show();
    }
}

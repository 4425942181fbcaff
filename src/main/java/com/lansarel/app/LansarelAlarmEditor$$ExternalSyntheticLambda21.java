package com.lansarel.app;

import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Click listener that forwards to _lambda$open$12. The launcher arrays are read at click time, so
 * launchers placed in them after this listener is built are still visible to the handler.
 */
public final class LansarelAlarmEditor$$ExternalSyntheticLambda21 implements View.OnClickListener {
    public final AppCompatActivity f$0;
    public final ActivityResultLauncher[] f$1;
    public final ActivityResultLauncher[] f$2;
    public final ActivityResultLauncher[] f$3;
    public final int[] f$4;

    public LansarelAlarmEditor$$ExternalSyntheticLambda21(AppCompatActivity appCompatActivity, ActivityResultLauncher[] launchers, ActivityResultLauncher[] launchers2, ActivityResultLauncher[] launchers3, int[] values) {
        this.f$0 = appCompatActivity;
        this.f$1 = launchers;
        this.f$2 = launchers2;
        this.f$3 = launchers3;
        this.f$4 = values;
    }

    @Override
    public final void onClick(View view) {
        LansarelAlarmEditor._lambda$open$12(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}

package com.lansarel.app;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Touch listener whose result is whatever _lambda$open$74 returns.
 */
public final class LansarelAlarmEditor$$ExternalSyntheticLambda14 implements View.OnTouchListener {
    public final AppCompatActivity f$0;
    public final View f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;
    public final Runnable f$6;
    public final ActivityResultLauncher[] f$7;
    public final Runnable[] f$8;
    public final Runnable[] f$9;

    public LansarelAlarmEditor$$ExternalSyntheticLambda14(AppCompatActivity appCompatActivity, View view, EditText editText, EditText editText2, EditText editText3, EditText editText4, Runnable runnable, ActivityResultLauncher[] launchers, Runnable[] runnables, Runnable[] runnables2) {
        this.f$0 = appCompatActivity;
        this.f$1 = view;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = runnable;
        this.f$7 = launchers;
        this.f$8 = runnables;
        this.f$9 = runnables2;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Android treats true as the touch being consumed, so the view's own onTouchEvent, and
        // with it click handling, is skipped. The three array fields are shared, so entries stored
        // in them later are still visible to the handler.
        return LansarelAlarmEditor._lambda$open$74(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, view, motionEvent);
    }
}

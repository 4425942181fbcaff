package com.lansarel.app;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Click listener that forwards to _lambda$open$36. The boolean[] and long[] fields are shared
 * holders, so the handler reads the values they hold at click time, not at construction.
 */
public final class LansarelAlarmEditor$$ExternalSyntheticLambda128 implements View.OnClickListener {
    public final boolean[] f$0;
    public final AppCompatActivity f$1;
    public final View f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;
    public final EditText f$6;
    public final long[] f$7;
    public final Runnable f$8;

    public LansarelAlarmEditor$$ExternalSyntheticLambda128(boolean[] flags, AppCompatActivity appCompatActivity, View view, EditText editText, EditText editText2, EditText editText3, EditText editText4, long[] times, Runnable runnable) {
        this.f$0 = flags;
        this.f$1 = appCompatActivity;
        this.f$2 = view;
        this.f$3 = editText;
        this.f$4 = editText2;
        this.f$5 = editText3;
        this.f$6 = editText4;
        this.f$7 = times;
        this.f$8 = runnable;
    }

    @Override
    public final void onClick(View view) {
        LansarelAlarmEditor._lambda$open$36(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, view);
    }
}

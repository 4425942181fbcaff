package com.lansarel.app;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Click listener that passes its captured values, then the clicked view, to _lambda$open$24.
 */
public final class LansarelAlarmEditor$$ExternalSyntheticLambda120 implements View.OnClickListener {
    public final AppCompatActivity f$0;
    public final View f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;
    public final int[] f$6;
    public final Runnable f$7;

    public LansarelAlarmEditor$$ExternalSyntheticLambda120(AppCompatActivity appCompatActivity, View view, EditText editText, EditText editText2, EditText editText3, EditText editText4, int[] values, Runnable runnable) {
        this.f$0 = appCompatActivity;
        this.f$1 = view;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = values;
        this.f$7 = runnable;
    }

    @Override
    public final void onClick(View view) {
        // The four EditText fields go in the order they were given. Swapping them still compiles
        // but binds the wrong field.
        LansarelAlarmEditor._lambda$open$24(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, view);
    }
}

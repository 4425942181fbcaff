package com.lansarel.app;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Click listener that forwards to _lambda$open$52 with the clicked view last. f$1, f$6 and the
 * clicked view are all View, so argument order alone tells them apart.
 */
public final class LansarelAlarmEditor$$ExternalSyntheticLambda145 implements View.OnClickListener {
    public final AppCompatActivity f$0;
    public final View f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;
    public final View f$6;

    public LansarelAlarmEditor$$ExternalSyntheticLambda145(AppCompatActivity appCompatActivity, View view, EditText editText, EditText editText2, EditText editText3, EditText editText4, View view2) {
        this.f$0 = appCompatActivity;
        this.f$1 = view;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = view2;
    }

    @Override
    public final void onClick(View view) {
        LansarelAlarmEditor._lambda$open$52(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view);
    }
}

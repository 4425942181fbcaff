package com.lansarel.app;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Click listener that forwards to _lambda$open$58.
 */
public final class LansarelAlarmEditor$$ExternalSyntheticLambda2 implements View.OnClickListener {
    public final AppCompatActivity f$0;
    public final View f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;
    public final LansarelReminderStore.Item f$6;
    public final int[] f$7;
    public final Runnable f$8;
    public final Runnable f$9;
    public final Runnable f$10;

    public LansarelAlarmEditor$$ExternalSyntheticLambda2(AppCompatActivity appCompatActivity, View view, EditText editText, EditText editText2, EditText editText3, EditText editText4, LansarelReminderStore.Item item, int[] values, Runnable runnable, Runnable runnable2, Runnable runnable3) {
        this.f$0 = appCompatActivity;
        this.f$1 = view;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = item;
        this.f$7 = values;
        this.f$8 = runnable;
        this.f$9 = runnable2;
        this.f$10 = runnable3;
    }

    @Override
    public final void onClick(View view) {
        // Three Runnable values follow the int[], in the order f$8, f$9, f$10. Because they share
        // a type, reordering them compiles but runs the wrong callback. The int[] is shared, so
        // its elements reflect later writes.
        LansarelAlarmEditor._lambda$open$58(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, view);
    }
}

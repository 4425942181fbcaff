package com.lansarel.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

/**
 * Click listener that passes twenty captured values, plus the clicked view, to _lambda$open$79.
 */
public final class LansarelAlarmEditor$$ExternalSyntheticLambda19 implements View.OnClickListener {
    public final AppCompatActivity f$0;
    public final View f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;
    public final String f$6;
    public final LansarelReminderStore.Item f$7;
    public final Calendar f$8;
    public final int[] f$9;
    public final Button f$10;
    public final Button f$11;
    public final Button f$12;
    public final Button f$13;
    public final Button f$14;
    public final Runnable f$15;
    public final boolean[] f$16;
    public final long[] f$17;
    /**
     * Plain boolean, fixed when this listener is built. This differs from the shared boolean[] in
     * f$16, whose element may change before a click.
     */
    public final boolean f$18;
    public final AlertDialog f$19;

    public LansarelAlarmEditor$$ExternalSyntheticLambda19(AppCompatActivity appCompatActivity, View view, EditText editText, EditText editText2, EditText editText3, EditText editText4, String text, LansarelReminderStore.Item item, Calendar calendar, int[] values, Button button, Button button2, Button button3, Button button4, Button button5, Runnable runnable, boolean[] flags, long[] times, boolean flag, AlertDialog alertDialog) {
        this.f$0 = appCompatActivity;
        this.f$1 = view;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = text;
        this.f$7 = item;
        this.f$8 = calendar;
        this.f$9 = values;
        this.f$10 = button;
        this.f$11 = button2;
        this.f$12 = button3;
        this.f$13 = button4;
        this.f$14 = button5;
        this.f$15 = runnable;
        this.f$16 = flags;
        this.f$17 = times;
        this.f$18 = flag;
        this.f$19 = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        // Order must match the target. Five Button and four EditText arguments share types, so a
        // swap still compiles but wires the wrong widget.
        LansarelAlarmEditor._lambda$open$79(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, this.f$17, this.f$18, this.f$19, view);
    }
}

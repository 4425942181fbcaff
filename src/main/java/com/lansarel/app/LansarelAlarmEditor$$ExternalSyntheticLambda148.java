package com.lansarel.app;

import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

/**
 * Click listener that forwards to _lambda$open$55. The Calendar and ToggleButton[] are shared with
 * the creator, so the handler sees the Calendar's state and the array's contents as they are at
 * click time. The four EditText values must stay in their given order.
 */
public final class LansarelAlarmEditor$$ExternalSyntheticLambda148 implements View.OnClickListener {
    public final AppCompatActivity f$0;
    public final View f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;
    public final LansarelReminderStore.Item f$6;
    public final Calendar f$7;
    public final ToggleButton[] f$8;
    public final Runnable f$9;

    public LansarelAlarmEditor$$ExternalSyntheticLambda148(AppCompatActivity appCompatActivity, View view, EditText editText, EditText editText2, EditText editText3, EditText editText4, LansarelReminderStore.Item item, Calendar calendar, ToggleButton[] toggleButtons, Runnable runnable) {
        this.f$0 = appCompatActivity;
        this.f$1 = view;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = item;
        this.f$7 = calendar;
        this.f$8 = toggleButtons;
        this.f$9 = runnable;
    }

    @Override
    public final void onClick(View view) {
        LansarelAlarmEditor._lambda$open$55(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, view);
    }
}

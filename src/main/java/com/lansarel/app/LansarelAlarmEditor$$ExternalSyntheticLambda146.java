package com.lansarel.app;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Click listener that forwards to _lambda$open$53. f$6 is a reference to the item, not a snapshot.
 * Changes made to that item after construction are what the handler sees, and changes the handler
 * makes reach the creator.
 */
public final class LansarelAlarmEditor$$ExternalSyntheticLambda146 implements View.OnClickListener {
    public final AppCompatActivity f$0;
    public final View f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;
    public final LansarelReminderStore.Item f$6;
    public final Runnable f$7;

    public LansarelAlarmEditor$$ExternalSyntheticLambda146(AppCompatActivity appCompatActivity, View view, EditText editText, EditText editText2, EditText editText3, EditText editText4, LansarelReminderStore.Item item, Runnable runnable) {
        this.f$0 = appCompatActivity;
        this.f$1 = view;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = item;
        this.f$7 = runnable;
    }

    @Override
    public final void onClick(View view) {
        LansarelAlarmEditor._lambda$open$53(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, view);
    }
}

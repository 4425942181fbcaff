package com.lansarel.app;

import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Click listener that forwards fourteen captured values and the clicked view to _lambda$open$62.
 */
public final class LansarelAlarmEditor$$ExternalSyntheticLambda4 implements View.OnClickListener {
    public final AppCompatActivity f$0;
    public final View f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;
    public final LansarelReminderStore.Item f$6;
    public final Runnable f$7;
    public final ActivityResultLauncher[] f$8;
    public final ActivityResultLauncher[] f$9;
    public final ActivityResultLauncher[] f$10;
    public final Uri[] f$11;
    public final ActivityResultLauncher[] f$12;
    public final Runnable[] f$13;

    public LansarelAlarmEditor$$ExternalSyntheticLambda4(AppCompatActivity appCompatActivity, View view, EditText editText, EditText editText2, EditText editText3, EditText editText4, LansarelReminderStore.Item item, Runnable runnable, ActivityResultLauncher[] launchers, ActivityResultLauncher[] launchers2, ActivityResultLauncher[] launchers3, Uri[] uris, ActivityResultLauncher[] launchers4, Runnable[] runnables) {
        this.f$0 = appCompatActivity;
        this.f$1 = view;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = item;
        this.f$7 = runnable;
        this.f$8 = launchers;
        this.f$9 = launchers2;
        this.f$10 = launchers3;
        // Shared Uri holder: a Uri stored into this array after construction is the one the
        // handler reads.
        this.f$11 = uris;
        this.f$12 = launchers4;
        this.f$13 = runnables;
    }

    @Override
    public final void onClick(View view) {
        // Four ActivityResultLauncher[] arguments go in as f$8, f$9 and f$10, then f$12 after the
        // Uri[]. A swap still compiles, so this order must be kept.
        LansarelAlarmEditor._lambda$open$62(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, view);
    }
}

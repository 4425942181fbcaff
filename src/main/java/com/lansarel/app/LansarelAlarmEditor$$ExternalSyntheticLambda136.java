package com.lansarel.app;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Runnable that forwards to _lambda$open$44. f$2 and f$4 are both ImageView and go in as the third
 * and fifth arguments. Swapping them still compiles, so their order must be kept.
 */
public final class LansarelAlarmEditor$$ExternalSyntheticLambda136 implements Runnable {
    public final TextView f$0;
    public final LansarelReminderStore.Item f$1;
    public final ImageView f$2;
    public final AppCompatActivity f$3;
    public final ImageView f$4;
    public final Runnable f$5;

    public LansarelAlarmEditor$$ExternalSyntheticLambda136(TextView textView, LansarelReminderStore.Item item, ImageView imageView, AppCompatActivity appCompatActivity, ImageView imageView2, Runnable runnable) {
        this.f$0 = textView;
        this.f$1 = item;
        this.f$2 = imageView;
        this.f$3 = appCompatActivity;
        this.f$4 = imageView2;
        this.f$5 = runnable;
    }

    @Override
    public final void run() {
        LansarelAlarmEditor._lambda$open$44(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}

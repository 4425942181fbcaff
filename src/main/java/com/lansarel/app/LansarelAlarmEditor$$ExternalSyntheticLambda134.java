package com.lansarel.app;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Runnable that forwards to _lambda$open$41. The SimpleDateFormat and Calendar are the creator's
 * own mutable instances. Neither is thread-safe, so running this off the thread that uses them can
 * interleave their state.
 */
public final class LansarelAlarmEditor$$ExternalSyntheticLambda134 implements Runnable {
    public final TextView f$0;
    public final SimpleDateFormat f$1;
    public final Calendar f$2;
    public final TextView f$3;
    public final AppCompatActivity f$4;

    public LansarelAlarmEditor$$ExternalSyntheticLambda134(TextView textView, SimpleDateFormat simpleDateFormat, Calendar calendar, TextView textView2, AppCompatActivity appCompatActivity) {
        this.f$0 = textView;
        this.f$1 = simpleDateFormat;
        this.f$2 = calendar;
        this.f$3 = textView2;
        this.f$4 = appCompatActivity;
    }

    @Override
    public final void run() {
        LansarelAlarmEditor._lambda$open$41(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}

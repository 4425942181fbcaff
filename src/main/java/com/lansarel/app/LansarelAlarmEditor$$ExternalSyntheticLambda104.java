package com.lansarel.app;

import android.media.MediaRecorder;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Runnable that forwards fourteen captured values to _lambda$showVoiceMelodyRecorder$143.
 */
public final class LansarelAlarmEditor$$ExternalSyntheticLambda104 implements Runnable {
    public final Runnable f$0;
    public final Runnable f$1;
    public final File[] f$2;
    public final View f$3;
    public final View f$4;
    public final AppCompatActivity f$5;
    public final MediaRecorder[] f$6;
    public final File[] f$7;
    public final boolean[] f$8;
    public final long[] f$9;
    public final TextView f$10;
    public final Runnable f$11;
    public final Runnable[] f$12;
    public final Handler f$13;

    public LansarelAlarmEditor$$ExternalSyntheticLambda104(Runnable runnable, Runnable runnable2, File[] files, View view, View view2, AppCompatActivity appCompatActivity, MediaRecorder[] recorders, File[] files2, boolean[] flags, long[] times, TextView textView, Runnable runnable3, Runnable[] runnables, Handler handler) {
        this.f$0 = runnable;
        this.f$1 = runnable2;
        this.f$2 = files;
        this.f$3 = view;
        this.f$4 = view2;
        this.f$5 = appCompatActivity;
        this.f$6 = recorders;
        this.f$7 = files2;
        this.f$8 = flags;
        this.f$9 = times;
        this.f$10 = textView;
        this.f$11 = runnable3;
        this.f$12 = runnables;
        this.f$13 = handler;
    }

    @Override
    public final void run() {
        // Order must match the target's parameter list exactly. It takes three Runnable, two
        // File[] and two View values, so swapping two of the same type still compiles but passes
        // the wrong one. Arrays such as f$9 and f$12 are shared, not copied.
        LansarelAlarmEditor._lambda$showVoiceMelodyRecorder$143(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13);
    }
}

package com.lansarel.app;

import android.media.MediaRecorder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Runnable that hands its ten captured values to _lambda$showVoiceMelodyRecorder$142 each time it
 * runs. The array fields are shared references, so element writes made elsewhere after
 * construction are seen here, and writes made here are seen by the creator.
 */
public final class LansarelAlarmEditor$$ExternalSyntheticLambda103 implements Runnable {
    public final Runnable f$0;
    public final boolean[] f$1;
    public final MediaRecorder[] f$2;
    public final TextView f$3;
    public final File[] f$4;
    public final File[] f$5;
    public final View f$6;
    public final View f$7;
    public final AppCompatActivity f$8;
    public final Runnable f$9;

    public LansarelAlarmEditor$$ExternalSyntheticLambda103(Runnable runnable, boolean[] flags, MediaRecorder[] recorders, TextView textView, File[] files, File[] files2, View view, View view2, AppCompatActivity appCompatActivity, Runnable runnable2) {
        this.f$0 = runnable;
        this.f$1 = flags;
        this.f$2 = recorders;
        this.f$3 = textView;
        this.f$4 = files;
        this.f$5 = files2;
        this.f$6 = view;
        this.f$7 = view2;
        this.f$8 = appCompatActivity;
        this.f$9 = runnable2;
    }

    @Override
    public final void run() {
        LansarelAlarmEditor._lambda$showVoiceMelodyRecorder$142(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}

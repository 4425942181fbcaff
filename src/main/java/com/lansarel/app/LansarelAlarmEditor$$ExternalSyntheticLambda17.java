package com.lansarel.app;

import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Handler;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Dismiss listener that forwards to _lambda$open$77 whenever the dialog is dismissed, whether by a
 * button, the back key or code.
 */
public final class LansarelAlarmEditor$$ExternalSyntheticLambda17 implements DialogInterface.OnDismissListener {
    public final Runnable f$0;
    public final Handler f$1;
    public final Runnable f$2;
    public final MediaRecorder[] f$3;
    public final Runnable f$4;
    public final File[] f$5;
    public final ActivityResultLauncher[] f$6;
    public final ActivityResultLauncher[] f$7;
    public final ActivityResultLauncher[] f$8;
    public final ActivityResultLauncher[] f$9;
    public final ActivityResultLauncher[] f$10;
    public final ActivityResultLauncher[] f$11;
    public final AppCompatActivity f$12;

    public LansarelAlarmEditor$$ExternalSyntheticLambda17(Runnable runnable, Handler handler, Runnable runnable2, MediaRecorder[] recorders, Runnable runnable3, File[] files, ActivityResultLauncher[] launchers, ActivityResultLauncher[] launchers2, ActivityResultLauncher[] launchers3, ActivityResultLauncher[] launchers4, ActivityResultLauncher[] launchers5, ActivityResultLauncher[] launchers6, AppCompatActivity appCompatActivity) {
        this.f$0 = runnable;
        this.f$1 = handler;
        this.f$2 = runnable2;
        this.f$3 = recorders;
        this.f$4 = runnable3;
        this.f$5 = files;
        this.f$6 = launchers;
        this.f$7 = launchers2;
        this.f$8 = launchers3;
        this.f$9 = launchers4;
        this.f$10 = launchers5;
        this.f$11 = launchers6;
        this.f$12 = appCompatActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Six ActivityResultLauncher[] values are passed as arguments seven to twelve. They share
        // a type, so the order given here is the only thing that tells them apart. The Handler,
        // recorder array and file array are the same ones the creator holds.
        LansarelAlarmEditor._lambda$open$77(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, dialogInterface);
    }
}

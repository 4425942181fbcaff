package com.lansarel.app;

import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Handler;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Dismiss listener that forwards to onDialogDismiss whenever the dialog is dismissed, whether by a
 * button, the back key or code.
 */
public final class AlarmEditorDismiss implements DialogInterface.OnDismissListener {
    public final Runnable stopPreview;
    public final Handler handler;
    public final Runnable tick;
    public final MediaRecorder[] recorder;
    public final Runnable hostRefresh;
    public final File[] recTmp;
    public final ActivityResultLauncher[] lImage;
    public final ActivityResultLauncher[] lCamPerm;
    public final ActivityResultLauncher[] lCamera;
    public final ActivityResultLauncher[] lRingtone;
    public final ActivityResultLauncher[] lMedia;
    public final ActivityResultLauncher[] lMicPerm;
    public final AppCompatActivity act;

    public AlarmEditorDismiss(Runnable stopPreview, Handler handler, Runnable tick, MediaRecorder[] recorder, Runnable hostRefresh, File[] recTmp, ActivityResultLauncher[] lImage, ActivityResultLauncher[] lCamPerm, ActivityResultLauncher[] lCamera, ActivityResultLauncher[] lRingtone, ActivityResultLauncher[] lMedia, ActivityResultLauncher[] lMicPerm, AppCompatActivity act) {
        this.stopPreview = stopPreview;
        this.handler = handler;
        this.tick = tick;
        this.recorder = recorder;
        this.hostRefresh = hostRefresh;
        this.recTmp = recTmp;
        this.lImage = lImage;
        this.lCamPerm = lCamPerm;
        this.lCamera = lCamera;
        this.lRingtone = lRingtone;
        this.lMedia = lMedia;
        this.lMicPerm = lMicPerm;
        this.act = act;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Six ActivityResultLauncher[] values are passed as arguments seven to twelve. They share
        // a type, so the order given here is the only thing that tells them apart. The Handler,
        // recorder array and file array are the same ones the creator holds.
        LansarelAlarmEditor.onDialogDismiss(this.stopPreview, this.handler, this.tick, this.recorder, this.hostRefresh, this.recTmp, this.lImage, this.lCamPerm, this.lCamera, this.lRingtone, this.lMedia, this.lMicPerm, this.act, dialogInterface);
    }
}

package com.lansarel.app;

import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Click listener that forwards to onPictureClick. The launcher arrays are read at click time, so
 * launchers placed in them after this listener is built are still visible to the handler.
 */
public final class AlarmEditorPictureClick implements View.OnClickListener {
    public final AppCompatActivity act;
    public final ActivityResultLauncher[] lImage;
    public final ActivityResultLauncher[] lCamPerm;
    public final ActivityResultLauncher[] lCamera;
    public final int[] pick;

    public AlarmEditorPictureClick(AppCompatActivity act, ActivityResultLauncher[] lImage, ActivityResultLauncher[] lCamPerm, ActivityResultLauncher[] lCamera, int[] pick) {
        this.act = act;
        this.lImage = lImage;
        this.lCamPerm = lCamPerm;
        this.lCamera = lCamera;
        this.pick = pick;
    }

    @Override
    public final void onClick(View view) {
        LansarelAlarmEditor.onPictureClick(this.act, this.lImage, this.lCamPerm, this.lCamera, this.pick, view);
    }
}

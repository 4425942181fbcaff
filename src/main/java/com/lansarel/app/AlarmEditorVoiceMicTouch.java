package com.lansarel.app;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Touch listener whose result is whatever onVoiceMicTouch returns.
 */
public final class AlarmEditorVoiceMicTouch implements View.OnTouchListener {
    public final AppCompatActivity act;
    public final View root;
    public final EditText etTitle;
    public final EditText etBody;
    public final EditText etSend;
    public final EditText etTimes;
    public final Runnable stopPreview;
    public final ActivityResultLauncher[] lMicPerm;
    public final Runnable[] recStart;
    public final Runnable[] recStop;

    public AlarmEditorVoiceMicTouch(AppCompatActivity act, View root, EditText etTitle, EditText etBody, EditText etSend, EditText etTimes, Runnable stopPreview, ActivityResultLauncher[] lMicPerm, Runnable[] recStart, Runnable[] recStop) {
        this.act = act;
        this.root = root;
        this.etTitle = etTitle;
        this.etBody = etBody;
        this.etSend = etSend;
        this.etTimes = etTimes;
        this.stopPreview = stopPreview;
        this.lMicPerm = lMicPerm;
        this.recStart = recStart;
        this.recStop = recStop;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Android treats true as the touch being consumed, so the view's own onTouchEvent, and
        // with it click handling, is skipped. The three array fields are shared, so entries stored
        // in them later are still visible to the handler.
        return LansarelAlarmEditor.onVoiceMicTouch(this.act, this.root, this.etTitle, this.etBody, this.etSend, this.etTimes, this.stopPreview, this.lMicPerm, this.recStart, this.recStop, view, motionEvent);
    }
}

package com.lansarel.app;

import android.media.MediaRecorder;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Runnable that forwards fourteen captured values to startVoiceRecording.
 */
public final class AlarmEditorVoiceRecordStart implements Runnable {
    public final Runnable stopPreview;
    public final Runnable stopTick;
    public final File[] recTmp;
    public final View idle;
    public final View rec;
    public final AppCompatActivity act;
    public final MediaRecorder[] recorder;
    public final File[] recKept;
    public final boolean[] recording;
    public final long[] startedAt;
    public final TextView status;
    public final Runnable tick;
    public final Runnable[] recStop;
    public final Handler handler;

    public AlarmEditorVoiceRecordStart(Runnable stopPreview, Runnable stopTick, File[] recTmp, View idle, View rec, AppCompatActivity act, MediaRecorder[] recorder, File[] recKept, boolean[] recording, long[] startedAt, TextView status, Runnable tick, Runnable[] recStop, Handler handler) {
        this.stopPreview = stopPreview;
        this.stopTick = stopTick;
        this.recTmp = recTmp;
        this.idle = idle;
        this.rec = rec;
        this.act = act;
        this.recorder = recorder;
        this.recKept = recKept;
        this.recording = recording;
        this.startedAt = startedAt;
        this.status = status;
        this.tick = tick;
        this.recStop = recStop;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // Order must match the target's parameter list exactly. It takes three Runnable, two
        // File[] and two View values, so swapping two of the same type still compiles but passes
        // the wrong one. Arrays such as startedAt and recStop are shared, not copied.
        LansarelAlarmEditor.startVoiceRecording(this.stopPreview, this.stopTick, this.recTmp, this.idle, this.rec, this.act, this.recorder, this.recKept, this.recording, this.startedAt, this.status, this.tick, this.recStop, this.handler);
    }
}

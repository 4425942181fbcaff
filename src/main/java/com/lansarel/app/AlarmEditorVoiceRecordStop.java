package com.lansarel.app;

import android.media.MediaRecorder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Runnable that hands its ten captured values to stopVoiceRecording each time it
 * runs. The array fields are shared references, so element writes made elsewhere after
 * construction are seen here, and writes made here are seen by the creator.
 */
public final class AlarmEditorVoiceRecordStop implements Runnable {
    public final Runnable stopTick;
    public final boolean[] recording;
    public final MediaRecorder[] recorder;
    public final TextView status;
    public final File[] recTmp;
    public final File[] recKept;
    public final View idle;
    public final View rec;
    public final AppCompatActivity act;
    public final Runnable onKept;

    public AlarmEditorVoiceRecordStop(Runnable stopTick, boolean[] recording, MediaRecorder[] recorder, TextView status, File[] recTmp, File[] recKept, View idle, View rec, AppCompatActivity act, Runnable onKept) {
        this.stopTick = stopTick;
        this.recording = recording;
        this.recorder = recorder;
        this.status = status;
        this.recTmp = recTmp;
        this.recKept = recKept;
        this.idle = idle;
        this.rec = rec;
        this.act = act;
        this.onKept = onKept;
    }

    @Override
    public final void run() {
        LansarelAlarmEditor.stopVoiceRecording(this.stopTick, this.recording, this.recorder, this.status, this.recTmp, this.recKept, this.idle, this.rec, this.act, this.onKept);
    }
}

package com.lansarel.app;

import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Click listener that forwards fourteen captured values and the clicked view to onMelodyClick.
 */
public final class AlarmEditorMelodyClick implements View.OnClickListener {
    public final AppCompatActivity act;
    public final View root;
    public final EditText etTitle;
    public final EditText etBody;
    public final EditText etSend;
    public final EditText etTimes;
    public final LansarelReminderStore.Item item;
    public final Runnable refresh;
    public final ActivityResultLauncher[] lRingtone;
    public final ActivityResultLauncher[] lMedia;
    public final ActivityResultLauncher[] lCamera;
    public final Uri[] ringUri;
    public final ActivityResultLauncher[] lMicPerm;
    public final Runnable[] showVoice;

    public AlarmEditorMelodyClick(AppCompatActivity act, View root, EditText etTitle, EditText etBody, EditText etSend, EditText etTimes, LansarelReminderStore.Item item, Runnable refresh, ActivityResultLauncher[] lRingtone, ActivityResultLauncher[] lMedia, ActivityResultLauncher[] lCamera, Uri[] ringUri, ActivityResultLauncher[] lMicPerm, Runnable[] showVoice) {
        this.act = act;
        this.root = root;
        this.etTitle = etTitle;
        this.etBody = etBody;
        this.etSend = etSend;
        this.etTimes = etTimes;
        this.item = item;
        this.refresh = refresh;
        this.lRingtone = lRingtone;
        this.lMedia = lMedia;
        this.lCamera = lCamera;
        // Shared Uri holder: a Uri stored into this array after construction is the one the
        // handler reads.
        this.ringUri = ringUri;
        this.lMicPerm = lMicPerm;
        this.showVoice = showVoice;
    }

    @Override
    public final void onClick(View view) {
        // Four ActivityResultLauncher[] arguments go in as lRingtone, lMedia and lCamera, then lMicPerm after the
        // Uri[]. A swap still compiles, so this order must be kept.
        LansarelAlarmEditor.onMelodyClick(this.act, this.root, this.etTitle, this.etBody, this.etSend, this.etTimes, this.item, this.refresh, this.lRingtone, this.lMedia, this.lCamera, this.ringUri, this.lMicPerm, this.showVoice, view);
    }
}

package com.lansarel.app;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Click listener that forwards to onVolumeClick. item is a reference to the item, not a snapshot.
 * Changes made to that item after construction are what the handler sees, and changes the handler
 * makes reach the creator.
 */
public final class AlarmEditorVolumeClick implements View.OnClickListener {
    public final AppCompatActivity act;
    public final View root;
    public final EditText etTitle;
    public final EditText etBody;
    public final EditText etSend;
    public final EditText etTimes;
    public final LansarelReminderStore.Item item;
    public final Runnable refresh;

    public AlarmEditorVolumeClick(AppCompatActivity act, View root, EditText etTitle, EditText etBody, EditText etSend, EditText etTimes, LansarelReminderStore.Item item, Runnable refresh) {
        this.act = act;
        this.root = root;
        this.etTitle = etTitle;
        this.etBody = etBody;
        this.etSend = etSend;
        this.etTimes = etTimes;
        this.item = item;
        this.refresh = refresh;
    }

    @Override
    public final void onClick(View view) {
        LansarelAlarmEditor.onVolumeClick(this.act, this.root, this.etTitle, this.etBody, this.etSend, this.etTimes, this.item, this.refresh, view);
    }
}

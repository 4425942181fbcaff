package com.lansarel.app;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Click listener that forwards to onCustomIntervalClick. The boolean[] and long[] fields are shared
 * holders, so the handler reads the values they hold at click time, not at construction.
 */
public final class AlarmEditorCustomIntervalClick implements View.OnClickListener {
    public final boolean[] customStart;
    public final AppCompatActivity act;
    public final View root;
    public final EditText etTitle;
    public final EditText etBody;
    public final EditText etSend;
    public final EditText etTimes;
    public final long[] custom;
    public final Runnable refresh;

    public AlarmEditorCustomIntervalClick(boolean[] customStart, AppCompatActivity act, View root, EditText etTitle, EditText etBody, EditText etSend, EditText etTimes, long[] custom, Runnable refresh) {
        this.customStart = customStart;
        this.act = act;
        this.root = root;
        this.etTitle = etTitle;
        this.etBody = etBody;
        this.etSend = etSend;
        this.etTimes = etTimes;
        this.custom = custom;
        this.refresh = refresh;
    }

    @Override
    public final void onClick(View view) {
        LansarelAlarmEditor.onCustomIntervalClick(this.customStart, this.act, this.root, this.etTitle, this.etBody, this.etSend, this.etTimes, this.custom, this.refresh, view);
    }
}

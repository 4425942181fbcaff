package com.lansarel.app;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Click listener that passes its captured values, then the clicked view, to onNagClick.
 */
public final class AlarmEditorNagClick implements View.OnClickListener {
    public final AppCompatActivity act;
    public final View root;
    public final EditText etTitle;
    public final EditText etBody;
    public final EditText etSend;
    public final EditText etTimes;
    public final int[] nag;
    public final Runnable refresh;

    public AlarmEditorNagClick(AppCompatActivity act, View root, EditText etTitle, EditText etBody, EditText etSend, EditText etTimes, int[] nag, Runnable refresh) {
        this.act = act;
        this.root = root;
        this.etTitle = etTitle;
        this.etBody = etBody;
        this.etSend = etSend;
        this.etTimes = etTimes;
        this.nag = nag;
        this.refresh = refresh;
    }

    @Override
    public final void onClick(View view) {
        // The four EditText fields go in the order they were given. Swapping them still compiles
        // but binds the wrong field.
        LansarelAlarmEditor.onNagClick(this.act, this.root, this.etTitle, this.etBody, this.etSend, this.etTimes, this.nag, this.refresh, view);
    }
}

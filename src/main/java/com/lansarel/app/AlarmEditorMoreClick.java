package com.lansarel.app;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Click listener that forwards to onMoreClick with the clicked view last. root, section and the
 * clicked view are all View, so argument order alone tells them apart.
 */
public final class AlarmEditorMoreClick implements View.OnClickListener {
    public final AppCompatActivity act;
    public final View root;
    public final EditText etTitle;
    public final EditText etBody;
    public final EditText etSend;
    public final EditText etTimes;
    public final View section;

    public AlarmEditorMoreClick(AppCompatActivity act, View root, EditText etTitle, EditText etBody, EditText etSend, EditText etTimes, View section) {
        this.act = act;
        this.root = root;
        this.etTitle = etTitle;
        this.etBody = etBody;
        this.etSend = etSend;
        this.etTimes = etTimes;
        this.section = section;
    }

    @Override
    public final void onClick(View view) {
        LansarelAlarmEditor.onMoreClick(this.act, this.root, this.etTitle, this.etBody, this.etSend, this.etTimes, this.section, view);
    }
}

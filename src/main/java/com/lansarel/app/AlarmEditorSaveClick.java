package com.lansarel.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

/**
 * Click listener that passes twenty captured values, plus the clicked view, to onSaveClick.
 */
public final class AlarmEditorSaveClick implements View.OnClickListener {
    public final AppCompatActivity act;
    public final View root;
    public final EditText etTitle;
    public final EditText etBody;
    public final EditText etSend;
    public final EditText etTimes;
    public final String defaultTitle;
    public final LansarelReminderStore.Item item;
    public final Calendar cal;
    public final int[] nag;
    public final Button bWhen;
    public final Button bRepeat;
    public final Button bCustom;
    public final Button bRecipients;
    public final Button bMelody;
    public final Runnable stopPreview;
    public final boolean[] customStart;
    public final long[] custom;
    /**
     * Plain boolean, fixed when this listener is built. This differs from the shared boolean[] in
     * customStart, whose element may change before a click.
     */
    public final boolean create;
    public final AlertDialog dialog;

    public AlarmEditorSaveClick(AppCompatActivity act, View root, EditText etTitle, EditText etBody, EditText etSend, EditText etTimes, String defaultTitle, LansarelReminderStore.Item item, Calendar cal, int[] nag, Button bWhen, Button bRepeat, Button bCustom, Button bRecipients, Button bMelody, Runnable stopPreview, boolean[] customStart, long[] custom, boolean create, AlertDialog dialog) {
        this.act = act;
        this.root = root;
        this.etTitle = etTitle;
        this.etBody = etBody;
        this.etSend = etSend;
        this.etTimes = etTimes;
        this.defaultTitle = defaultTitle;
        this.item = item;
        this.cal = cal;
        this.nag = nag;
        this.bWhen = bWhen;
        this.bRepeat = bRepeat;
        this.bCustom = bCustom;
        this.bRecipients = bRecipients;
        this.bMelody = bMelody;
        this.stopPreview = stopPreview;
        this.customStart = customStart;
        this.custom = custom;
        this.create = create;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Order must match the target. Five Button and four EditText arguments share types, so a
        // swap still compiles but wires the wrong widget.
        LansarelAlarmEditor.onSaveClick(this.act, this.root, this.etTitle, this.etBody, this.etSend, this.etTimes, this.defaultTitle, this.item, this.cal, this.nag, this.bWhen, this.bRepeat, this.bCustom, this.bRecipients, this.bMelody, this.stopPreview, this.customStart, this.custom, this.create, this.dialog, view);
    }
}

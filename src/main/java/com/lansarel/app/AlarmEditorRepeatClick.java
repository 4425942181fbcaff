package com.lansarel.app;

import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

/**
 * Click listener that forwards to onRepeatClick. The Calendar and ToggleButton[] are shared with
 * the creator, so the handler sees the Calendar's state and the array's contents as they are at
 * click time. The four EditText values must stay in their given order.
 */
public final class AlarmEditorRepeatClick implements View.OnClickListener {
    public final AppCompatActivity act;
    public final View root;
    public final EditText etTitle;
    public final EditText etBody;
    public final EditText etSend;
    public final EditText etTimes;
    public final LansarelReminderStore.Item item;
    public final Calendar cal;
    public final ToggleButton[] days;
    public final Runnable refresh;

    public AlarmEditorRepeatClick(AppCompatActivity act, View root, EditText etTitle, EditText etBody, EditText etSend, EditText etTimes, LansarelReminderStore.Item item, Calendar cal, ToggleButton[] days, Runnable refresh) {
        this.act = act;
        this.root = root;
        this.etTitle = etTitle;
        this.etBody = etBody;
        this.etSend = etSend;
        this.etTimes = etTimes;
        this.item = item;
        this.cal = cal;
        this.days = days;
        this.refresh = refresh;
    }

    @Override
    public final void onClick(View view) {
        LansarelAlarmEditor.onRepeatClick(this.act, this.root, this.etTitle, this.etBody, this.etSend, this.etTimes, this.item, this.cal, this.days, this.refresh, view);
    }
}

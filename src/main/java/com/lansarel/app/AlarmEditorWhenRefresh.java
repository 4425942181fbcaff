package com.lansarel.app;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Runnable that forwards to refreshWhenText. The SimpleDateFormat and Calendar are the creator's
 * own mutable instances. Neither is thread-safe, so running this off the thread that uses them can
 * interleave their state.
 */
public final class AlarmEditorWhenRefresh implements Runnable {
    public final TextView when;
    public final SimpleDateFormat fmt;
    public final Calendar cal;
    public final TextView remain;
    public final AppCompatActivity act;

    public AlarmEditorWhenRefresh(TextView when, SimpleDateFormat fmt, Calendar cal, TextView remain, AppCompatActivity act) {
        this.when = when;
        this.fmt = fmt;
        this.cal = cal;
        this.remain = remain;
        this.act = act;
    }

    @Override
    public final void run() {
        LansarelAlarmEditor.refreshWhenText(this.when, this.fmt, this.cal, this.remain, this.act);
    }
}

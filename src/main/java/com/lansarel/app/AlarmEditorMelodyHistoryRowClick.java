package com.lansarel.app;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Click listener that forwards to onMelodyHistoryRowClick. The File and boolean are fixed at
 * construction. The item, runnables and MelodyFileConsumer are references, so the handler works
 * with their current state.
 */
public final class AlarmEditorMelodyHistoryRowClick implements View.OnClickListener {
    public final AppCompatActivity act;
    public final File file;
    public final boolean voice;
    public final LansarelReminderStore.Item item;
    public final Runnable refresh;
    public final LansarelAlarmEditor.MelodyFileConsumer consumer;
    public final Runnable close;

    public AlarmEditorMelodyHistoryRowClick(AppCompatActivity act, File file, boolean voice, LansarelReminderStore.Item item, Runnable refresh, LansarelAlarmEditor.MelodyFileConsumer consumer, Runnable close) {
        this.act = act;
        this.file = file;
        this.voice = voice;
        this.item = item;
        this.refresh = refresh;
        this.consumer = consumer;
        this.close = close;
    }

    @Override
    public final void onClick(View view) {
        LansarelAlarmEditor.onMelodyHistoryRowClick(this.act, this.file, this.voice, this.item, this.refresh, this.consumer, this.close, view);
    }
}

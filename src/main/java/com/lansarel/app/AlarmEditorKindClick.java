package com.lansarel.app;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Click listener that forwards to onKindClick.
 */
public final class AlarmEditorKindClick implements View.OnClickListener {
    public final AppCompatActivity act;
    public final View root;
    public final EditText etTitle;
    public final EditText etBody;
    public final EditText etSend;
    public final EditText etTimes;
    public final LansarelReminderStore.Item item;
    public final int[] kindIdx;
    public final Runnable applyKind;
    public final Runnable refresh;
    public final Runnable afterRecipients;

    public AlarmEditorKindClick(AppCompatActivity act, View root, EditText etTitle, EditText etBody, EditText etSend, EditText etTimes, LansarelReminderStore.Item item, int[] kindIdx, Runnable applyKind, Runnable refresh, Runnable afterRecipients) {
        this.act = act;
        this.root = root;
        this.etTitle = etTitle;
        this.etBody = etBody;
        this.etSend = etSend;
        this.etTimes = etTimes;
        this.item = item;
        this.kindIdx = kindIdx;
        this.applyKind = applyKind;
        this.refresh = refresh;
        this.afterRecipients = afterRecipients;
    }

    @Override
    public final void onClick(View view) {
        // Three Runnable values follow the int[], in the order applyKind, refresh, afterRecipients. Because they share
        // a type, reordering them compiles but runs the wrong callback. The int[] is shared, so
        // its elements reflect later writes.
        LansarelAlarmEditor.onKindClick(this.act, this.root, this.etTitle, this.etBody, this.etSend, this.etTimes, this.item, this.kindIdx, this.applyKind, this.refresh, this.afterRecipients, view);
    }
}

package com.lansarel.app;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Click listener that forwards to _lambda$bindMelodyHistory$134. The File and boolean are fixed at
 * construction. The item, runnables and MelodyFileConsumer are references, so the handler works
 * with their current state.
 */
public final class LansarelAlarmEditor$$ExternalSyntheticLambda66 implements View.OnClickListener {
    public final AppCompatActivity f$0;
    public final File f$1;
    public final boolean f$2;
    public final LansarelReminderStore.Item f$3;
    public final Runnable f$4;
    public final LansarelAlarmEditor.MelodyFileConsumer f$5;
    public final Runnable f$6;

    public LansarelAlarmEditor$$ExternalSyntheticLambda66(AppCompatActivity appCompatActivity, File file, boolean flag, LansarelReminderStore.Item item, Runnable runnable, LansarelAlarmEditor.MelodyFileConsumer melodyFileConsumer, Runnable runnable2) {
        this.f$0 = appCompatActivity;
        this.f$1 = file;
        this.f$2 = flag;
        this.f$3 = item;
        this.f$4 = runnable;
        this.f$5 = melodyFileConsumer;
        this.f$6 = runnable2;
    }

    @Override
    public final void onClick(View view) {
        LansarelAlarmEditor._lambda$bindMelodyHistory$134(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view);
    }
}

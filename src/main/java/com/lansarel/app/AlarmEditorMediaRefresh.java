package com.lansarel.app;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Runnable that forwards to refreshMediaViews. avatar and photo are both ImageView and go in as the third
 * and fifth arguments. Swapping them still compiles, so their order must be kept.
 */
public final class AlarmEditorMediaRefresh implements Runnable {
    public final TextView melody;
    public final LansarelReminderStore.Item item;
    public final ImageView avatar;
    public final AppCompatActivity act;
    public final ImageView photo;
    public final Runnable refreshLabels;

    public AlarmEditorMediaRefresh(TextView melody, LansarelReminderStore.Item item, ImageView avatar, AppCompatActivity act, ImageView photo, Runnable refreshLabels) {
        this.melody = melody;
        this.item = item;
        this.avatar = avatar;
        this.act = act;
        this.photo = photo;
        this.refreshLabels = refreshLabels;
    }

    @Override
    public final void run() {
        LansarelAlarmEditor.refreshMediaViews(this.melody, this.item, this.avatar, this.act, this.photo, this.refreshLabels);
    }
}

/*
 * Shows a dialog with a vertical slider that edits the saved voice-message volume. The slider
 * counts in system music-stream steps from 0 to max. Each user change is converted to a percent
 * and saved through ChatAudioPrefs.setVolumePercent, which also sets the stream and the live
 * players. The close button dismisses the dialog.
 */
package com.lansarel.app;

import android.content.Context;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

/** Диалог громкости голосовых сообщений. */
final class ChatAudioVolumeDialog {

    private ChatAudioVolumeDialog() {
    }

    static void show(Context ctx) {
        // Only a non-application context, such as an Activity, can host the dialog window, so an
        // application context returns without showing anything.
        if (ctx.getApplicationContext() == ctx) {
            return;
        }
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return;
        }
        // max is at least 1, so the divisions below never divide by zero. The starting position
        // truncates the saved percent to stream steps: max 15 and 50% give 7.
        final int max = Math.max(1, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int vol = Math.max(0, Math.min(max, ChatAudioPrefs.getVolumePercent(ctx) * max / 100));

        float density = ctx.getResources().getDisplayMetrics().density;
        int padding = Math.round(16 * density);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);

        ImageView icon = new ImageView(ctx);
        icon.setImageResource(R.drawable.ic_chat_audio_volume);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
            Math.round(40 * density),
            Math.round(40 * density));
        iconLp.bottomMargin = padding / 2;
        root.addView(icon, iconLp);

        int trackLength = Math.round(180 * density);
        int trackThickness = Math.round(48 * density);
        FrameLayout vertical = new FrameLayout(ctx);
        LinearLayout.LayoutParams vertLp = new LinearLayout.LayoutParams(trackThickness, trackLength);
        vertLp.gravity = Gravity.CENTER_HORIZONTAL;

        SeekBar slider = new SeekBar(ctx);
        slider.setMax(max);
        slider.setProgress(vol);
        FrameLayout.LayoutParams sliderLp = new FrameLayout.LayoutParams(
            trackLength,
            trackThickness,
            Gravity.CENTER);
        // The frame is thickness wide and length tall, while the slider is laid out length wide.
        // Turning the slider -90° about its centre makes it fit the frame, with the maximum at the
        // top.
        slider.setRotation(-90f);
        vertical.addView(slider, sliderLp);
        root.addView(vertical, vertLp);

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only changes made by the user are saved, and setProgress calls from code are
                // skipped. Step 7 of 15 saves round(46.67)=47%.
                if (fromUser) {
                    int pct = (int) Math.round(100.0 * progress / max);
                    ChatAudioPrefs.setVolumePercent(ctx, pct);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves the final position again when the touch ends.
                int pct = (int) Math.round(100.0 * seekBar.getProgress() / max);
                ChatAudioPrefs.setVolumePercent(ctx, pct);
            }
        });

        Button btnClose = new Button(ctx);
        btnClose.setText(R.string.chat_incoming_audio_close);
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        closeLp.topMargin = padding;
        root.addView(btnClose, closeLp);

        AlertDialog dlg = new AlertDialog.Builder(ctx)
            .setTitle(R.string.chat_audio_volume_title)
            .setView(root)
            .create();
        btnClose.setOnClickListener(v -> dlg.dismiss());
        // Any exception from show() is swallowed, and the call then simply shows nothing.
        try {
            dlg.show();
        } catch (Exception ignored) {
        }
    }
}

/*
 * Shows a full-screen activity over the lock screen while a clip plays. onCreate turns the screen
 * on, asks to dismiss the keyguard, and fills the title and body from intent extras, falling back
 * to default strings. One button opens RadioNannyActivity for the room and the other just closes
 * the activity.
 */
package com.lansarel.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Full-screen cue shown over the lock screen while a Radio Nanny voice/alert clip plays.
 * Uses setShowWhenLocked + turnScreenOn so the user knows audio is incoming.
 */
public final class RadioNannyLockPlayActivity extends AppCompatActivity {

    public static final String EXTRA_TITLE = "rn_lock_title";
    public static final String EXTRA_BODY = "rn_lock_body";
    public static final String EXTRA_ROOM_ID = "rn_lock_room";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the O_MR1 methods and the older window flags below are applied, covering devices on
        // either side of that API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        try {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // requestDismissKeyguard exists from O; on a secure lock screen the user still has to
            // authenticate. Failures are ignored so the cue still appears.
            if (km != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                km.requestDismissKeyguard(this, null);
            }
        } catch (Exception ignored) {
        }

        setContentView(R.layout.activity_radio_nanny_lock_play);
        Intent in = getIntent();
        // Any extra may be absent; a missing intent or empty text falls back to the default
        // strings below.
        final String title = in != null ? in.getStringExtra(EXTRA_TITLE) : null;
        final String body = in != null ? in.getStringExtra(EXTRA_BODY) : null;
        final String roomId = in != null ? in.getStringExtra(EXTRA_ROOM_ID) : null;

        TextView t = findViewById(R.id.rn_lock_title);
        TextView b = findViewById(R.id.rn_lock_body);
        if (t != null) {
            t.setText(TextUtils.isEmpty(title) ? getString(R.string.radio_nanny_title) : title);
        }
        if (b != null) {
            b.setText(TextUtils.isEmpty(body) ? getString(R.string.radio_nanny_lock_playing) : body);
        }

        Button open = findViewById(R.id.rn_lock_open);
        if (open != null) {
            open.setOnClickListener(v -> {
                // NEW_TASK with CLEAR_TOP and SINGLE_TOP reuses an existing RadioNannyActivity.
                // The extras match those sent by the beacon service's notification, and finish
                // closes this screen after the hand-off.
                Intent openIntent = new Intent(this, RadioNannyActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (!TextUtils.isEmpty(roomId)) {
                    openIntent.putExtra("radio_nanny_room_id", roomId);
                }
                openIntent.putExtra("radio_nanny_skip_auto_listen", true);
                startActivity(openIntent);
                finish();
            });
        }

        Button dismiss = findViewById(R.id.rn_lock_dismiss);
        if (dismiss != null) {
            dismiss.setOnClickListener(v -> finish());
        }
    }
}

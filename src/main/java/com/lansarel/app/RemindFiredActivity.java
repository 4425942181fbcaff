/*
 * Shows a fired reminder or alarm as a full-screen page that can appear over the lock screen and
 * turn the display on. Started through intent(), it reads the item id from the extra, loads the
 * item from LansarelReminderStore and fills the title, time, body, an optional looping video or
 * photo slideshow, a sound preview button and the action buttons. A repeat launch arrives in
 * onNewIntent and rebinds the same views for the new id. The preview player, the slideshow handler
 * and the video tick listener are kept in fields so onDestroy can stop and release them. Confirm
 * and close acknowledge the item, snooze reschedules it through postponeReminder, and each of
 * these closes the page.
 */
package com.lansarel.app;

import android.app.DatePickerDialog;
import android.app.KeyguardManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lansarel.app.LansarelReminderStore.Item;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Полноэкранное напоминание поверх блокировки с подтверждением. */
public final class RemindFiredActivity extends AppCompatActivity {
    /**
     * Extra key holding the reminder id; onCreate and onNewIntent read it with a default of 0.
     */
    public static final String EXTRA_ID = "fired_id";

    /**
     * Id of the item currently shown; 0 or below means no valid item and closes the page.
     */
    private int itemId;
    /**
     * Main-looper handler used only for slideshow steps, so removeCallbacksAndMessages(null) on it
     * cancels the whole slideshow chain.
     */
    private final Handler slideHandler = new Handler(Looper.getMainLooper());
    /**
     * Listener registered with IntervalTickService while a video is shown; the same instance is
     * kept so it can be cleared on rebind and in onDestroy.
     */
    private Runnable videoTick;
    private VideoView videoVv;
    /**
     * The listen button starts at most one of melodyPreviewMp and melodyPreviewRt, and only when
     * both are null; either being non-null means a preview is playing and the next tap stops it.
     */
    private MediaPlayer melodyPreviewMp;
    private Ringtone melodyPreviewRt;

    /**
     * NEW_TASK lets a non-activity context start the page; SINGLE_TOP with CLEAR_TOP sends a
     * repeat launch to the existing instance through onNewIntent instead of stacking a second
     * page; NO_USER_ACTION keeps the covered activity from getting onUserLeaveHint.
     */
    public static Intent intent(Context ctx, int id) {
        Intent i = new Intent(ctx, RemindFiredActivity.class);
        i.putExtra(EXTRA_ID, id);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        return i;
    }

    @Override
    protected void onCreate(@Nullable Bundle s) {
        // Window flags go on before super.onCreate and setContentView, so the window may already
        // show over the keyguard and turn the screen on when it first appears.
        applyLockScreenFlags();
        super.onCreate(s);
        setContentView(R.layout.activity_remind_fired);
        ClockStrip.bind(this);
        // A missing intent or extra yields 0, which the check below treats like any non-positive
        // id: the page closes without binding anything.
        itemId = getIntent() != null ? getIntent().getIntExtra(EXTRA_ID, 0) : 0;
        if (itemId <= 0) {
            finish();
            return;
        }
        bindItem(itemId);
        tryDismissKeyguard();
    }

    @Override
    protected void onNewIntent(@Nullable Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the id now shown.
        setIntent(intent);
        itemId = intent != null ? intent.getIntExtra(EXTRA_ID, 0) : 0;
        if (itemId <= 0) {
            finish();
            return;
        }
        applyLockScreenFlags();
        // Rebinding replaces every click listener and restarts the media for the new item;
        // bindMedia cancels the previous slideshow itself.
        bindItem(itemId);
        tryDismissKeyguard();
    }

    @Override
    protected void onDestroy() {
        // Releases everything that could outlive the page: the tick listener, pending slide steps,
        // the preview player or ringtone, and video playback.
        IntervalTickService.clearTickListener(videoTick);
        slideHandler.removeCallbacksAndMessages(null);
        stopMelodyPreview();
        if (videoVv != null) {
            try {
                videoVv.stopPlayback();
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    /**
     * On API 27 and up the activity methods are used; older levels get the matching window flags,
     * including FLAG_DISMISS_KEYGUARD. Keep-screen-on applies on every level, and any failure is
     * swallowed so the page still shows.
     */
    private void applyLockScreenFlags() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs only on API 26 and up and only while the keyguard is locked; the callback is null, so
     * the outcome is not observed. On API 26 this and FLAG_DISMISS_KEYGUARD both apply.
     */
    private void tryDismissKeyguard() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                KeyguardManager km = getSystemService(KeyguardManager.class);
                if (km != null && km.isKeyguardLocked()) {
                    km.requestDismissKeyguard(this, null);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void bindItem(int id) {
        // An id with no stored item closes the page at once.
        Item it = LansarelReminderStore.get(this, id);
        if (it == null) {
            finish();
            return;
        }
        TextView badge = findViewById(R.id.remind_fired_badge);
        TextView titleTv = findViewById(R.id.remind_fired_title);
        TextView whenTv = findViewById(R.id.remind_fired_when);
        TextView bodyTv = findViewById(R.id.remind_fired_body);
        // An empty title is replaced by the badge text, so the title view is never left empty.
        String title = TextUtils.isEmpty(it.title)
                ? getString(R.string.remind_fired_badge) : it.title;
        if (titleTv != null) {
            titleTv.setText(title);
        }
        if (badge != null) {
            badge.setText("alarm".equals(it.kind)
                    ? R.string.remind_alarms : R.string.remind_fired_badge);
        }
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        // Shows the last firing time when one is recorded (above 0), otherwise the next scheduled
        // time, formatted day.month.year with a 24-hour clock in the device locale.
        long when = it.lastFiredAtMs > 0 ? it.lastFiredAtMs : it.nextAtMs;
        String dateStr = df.format(new java.util.Date(when));
        if (whenTv != null) {
            whenTv.setText(kindLabel(it) + " · " + dateStr);
        }
        if (bodyTv != null) {
            // The body falls back to the raw item title, not the substituted one, so an item with
            // neither body nor title shows an empty body.
            bodyTv.setText(TextUtils.isEmpty(it.body) ? it.title : it.body);
        }
        bindMedia(it);
        bindMelodyListen(it);

        View confirm = findViewById(R.id.remind_fired_confirm);
        View snooze = findViewById(R.id.remind_fired_snooze);
        View open = findViewById(R.id.remind_fired_open);
        View close = findViewById(R.id.remind_fired_close);

        if (confirm != null) {
            // Confirm silences the firing, acknowledges the item in the store, removes its
            // notification, then closes.
            confirm.setOnClickListener(v -> {
                LansarelReminderReceiver.silenceFired(this, it.id);
                LansarelReminderStore.ack(this, it);
                LansarelReminderReceiver.cancelNotif(this, it.id);
                Toast.makeText(this, R.string.remind_acked, Toast.LENGTH_SHORT).show();
                finish();
            });
        }
        if (snooze != null) {
            snooze.setOnClickListener(v -> promptPostpone(it));
        }
        View edit = findViewById(R.id.remind_fired_edit);
        if (edit != null) {
            // Edit silences and removes the notification but neither acknowledges the item nor
            // closes this page, which stays underneath the editor.
            edit.setOnClickListener(v -> {
                LansarelReminderReceiver.silenceFired(this, it.id);
                LansarelReminderReceiver.cancelNotif(this, it.id);
                LansarelAlarmEditor.open(this, it, false);
            });
        }
        // Without a chat intent for the item the open button is hidden; when present, opening
        // silences the firing and closes without acknowledging.
        Intent chat = RemindersActivity.chatIntent(this, it);
        if (open != null) {
            if (chat == null) {
                open.setVisibility(View.GONE);
            } else {
                open.setOnClickListener(v -> {
                    LansarelReminderReceiver.silenceFired(this, it.id);
                    startActivity(chat);
                    finish();
                });
            }
        }
        if (close != null) {
            // Same steps as confirm, without the toast.
            close.setOnClickListener(v -> {
                LansarelReminderReceiver.silenceFired(this, it.id);
                LansarelReminderStore.ack(this, it);
                LansarelReminderReceiver.cancelNotif(this, it.id);
                finish();
            });
        }
    }

    /** Кнопка прослушивания мелодии: запускает или останавливает предпросмотр звука. */
    private void bindMelodyListen(Item it) {
        // Sets the sound label and kind icon, then makes the play button a start/stop toggle for a
        // preview of the item's sound.
        View row = findViewById(R.id.remind_fired_melody);
        TextView tv = findViewById(R.id.remind_fired_melody_name);
        ImageView icon = findViewById(R.id.remind_fired_melody_icon);
        ImageView play = findViewById(R.id.remind_fired_melody_listen);
        // Without the row nothing is bound; without the play button only the label and icon are
        // set.
        if (row == null) return;
        String nm = LansarelAlarmEditor.soundLabelForItem(this, it);
        if (tv != null) tv.setText(nm);
        if (icon != null) {
            // Icon follows soundKind; any kind not listed gets the alarm icon.
            if ("voice".equals(it.soundKind)) {
                icon.setImageResource(R.drawable.ic_chat_mic_photo);
            } else if ("video".equals(it.soundKind)) {
                icon.setImageResource(R.drawable.ic_remind_kind_video);
            } else if ("beep3".equals(it.soundKind)) {
                icon.setImageResource(R.drawable.ic_remind_listen);
            } else if ("audio".equals(it.soundKind)) {
                icon.setImageResource(R.drawable.ic_remind_kind_audio);
            } else {
                icon.setImageResource(R.drawable.ic_remind_alarm);
            }
        }
        if (play == null) return;
        play.setOnClickListener(v -> {
            // A second tap while anything plays only stops it.
            if (melodyPreviewMp != null || melodyPreviewRt != null) {
                stopMelodyPreview();
                return;
            }
            LansarelReminderReceiver.silenceFired(this, it.id);
            try {
                // beep3 — прямой MediaPlayer.
                if ("beep3".equals(it.soundKind)) {
                    // A beep3 item with no URI of its own plays beep3SoundUri.
                    Uri b3 = TextUtils.isEmpty(it.soundUri)
                            ? LansarelReminderReceiver.beep3SoundUri(this)
                            : Uri.parse(it.soundUri);
                    // The field is set right away so that if setDataSource or prepare throws,
                    // stopMelodyPreview in the catch releases this player.
                    MediaPlayer mp = melodyPreviewMp = new MediaPlayer();
                    mp.setDataSource(this, b3);
                    // Completion clears the fields, so the next tap starts the preview again.
                    mp.setOnCompletionListener(m -> stopMelodyPreview());
                    mp.prepare();
                    applyPreviewVolume(mp, it.volumePercent);
                    melodyPreviewMp = mp;
                    mp.start();
                    return;
                }
                // An empty soundUri falls back to the default alarm sound.
                Uri uri = TextUtils.isEmpty(it.soundUri)
                        ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                        : Uri.parse(it.soundUri);
                // Голосовое/файл без URI → RingtoneManager default.
                boolean localFile = "voice".equals(it.soundKind)
                        || "audio".equals(it.soundKind)
                        || "video".equals(it.soundKind)
                        || (uri != null && (uri.toString().startsWith("file:")
                        || uri.toString().startsWith("content:")));
                // MediaPlayer is used only when the item has its own URI and it is a voice, audio
                // or video kind or a file:/content: URI. For example a voice item with an empty
                // soundUri goes to the Ringtone branch with the default alarm URI, while a
                // content: URI of any kind goes to MediaPlayer.
                if (localFile && uri != null && !TextUtils.isEmpty(it.soundUri)) {
                    MediaPlayer mp = melodyPreviewMp = new MediaPlayer();
                    mp.setDataSource(this, uri);
                    mp.setOnCompletionListener(m -> stopMelodyPreview());
                    mp.prepare();
                    applyPreviewVolume(mp, it.volumePercent);
                    melodyPreviewMp = mp;
                    mp.start();
                } else {
                    // Ringtone has no completion listener here and no volume from volumePercent;
                    // it plays until tapped again or onDestroy.
                    Ringtone rt = RingtoneManager.getRingtone(this, uri);
                    if (rt == null) {
                        Toast.makeText(this, R.string.remind_melody_voice_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    melodyPreviewRt = rt;
                    rt.play();
                }
            } catch (Exception e) {
                // Any failure releases what was built and tells the user.
                stopMelodyPreview();
                Toast.makeText(this, R.string.remind_melody_voice_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Clamps the percent to 0..100 and scales to 0..1: 40 gives 0.4, 150 gives 1.0, -5 gives 0.0.
     */
    private static void applyPreviewVolume(MediaPlayer mp, int volumePercent) {
        float v = Math.max(0, Math.min(100, volumePercent)) / 100f;
        try {
            mp.setVolume(v, v);
        } catch (Exception ignored) {
        }
    }

    /**
     * Fields are nulled before stopping, so a re-entrant call from a completion listener finds
     * nothing; later calls do nothing.
     */
    private void stopMelodyPreview() {
        MediaPlayer mp = melodyPreviewMp;
        melodyPreviewMp = null;
        if (mp != null) {
            try {
                mp.stop();
            } catch (Exception ignored) {
            }
            try {
                mp.release();
            } catch (Exception ignored) {
            }
        }
        Ringtone rt = melodyPreviewRt;
        melodyPreviewRt = null;
        if (rt != null) {
            try {
                rt.stop();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Shows either a looping video or a photo slideshow in the media frame, or hides the frame
     * when the item has neither.
     */
    private void bindMedia(Item it) {
        FrameLayout wrap = findViewById(R.id.remind_fired_media);
        ImageView photo = findViewById(R.id.remind_fired_photo);
        videoVv = findViewById(R.id.remind_fired_video);
        Button pause = findViewById(R.id.remind_fired_photo_pause);

        // Cancels the slideshow chain left from a previous bind.
        slideHandler.removeCallbacksAndMessages(null);
        // One-element arrays give the lambdas and gesture listener below shared mutable state:
        // current index, pause flag and the self-reposting step.
        final int[] photoIdx = {0};
        final boolean[] paused = {false};
        final Runnable[] slideStep = {null};

        // Works on a copy of the item's photo list.
        List<String> photos = new ArrayList<>(it.photoUris);
        // Video wins over photos: only a video kind with a non-empty URI counts.
        boolean hasVideo = "video".equals(it.soundKind) && !TextUtils.isEmpty(it.soundUri);
        if (wrap == null) {
            return;
        }

        if (hasVideo && videoVv != null) {
            wrap.setVisibility(View.VISIBLE);
            if (photo != null) photo.setVisibility(View.GONE);
            videoVv.setVisibility(View.VISIBLE);
            try {
                videoVv.setVideoURI(Uri.parse(it.soundUri));
                // Once prepared the video loops at full volume and starts.
                videoVv.setOnPreparedListener(mp -> {
                    try {
                        mp.setLooping(true);
                        mp.setVolume(1f, 1f);
                    } catch (Exception ignored) { }
                    videoVv.start();
                });
            } catch (Exception ignored) { }
            // The old listener is cleared before a new one replaces the field, so two ticks never
            // restart the same video.
            IntervalTickService.clearTickListener(videoTick);
            // Each tick from IntervalTickService rewinds the video to the start and plays it.
            videoTick = () -> {
                if (videoVv != null) {
                    try {
                        videoVv.seekTo(0);
                        videoVv.start();
                    } catch (Exception ignored) { }
                }
            };
            // Registered under the item id.
            IntervalTickService.setTickListener(it.id, videoTick);
            if (pause != null) {
                pause.setOnClickListener(v -> {
                    // The pause button toggles video playback and its own label.
                    if (videoVv.isPlaying()) {
                        videoVv.pause();
                        pause.setText(R.string.remind_fired_resume);
                    } else {
                        videoVv.start();
                        pause.setText(R.string.remind_fired_pause);
                    }
                });
            }
        } else if (!photos.isEmpty() && photo != null) {
            wrap.setVisibility(View.VISIBLE);
            if (videoVv != null) videoVv.setVisibility(View.GONE);
            photo.setVisibility(View.VISIBLE);

            // Wraps the index before loading: with 3 photos, index 3 becomes 0 and -1 becomes 2.
            Runnable showPhoto = () -> {
                if (photos.isEmpty()) return;
                if (photoIdx[0] < 0) photoIdx[0] = photos.size() - 1;
                if (photoIdx[0] >= photos.size()) photoIdx[0] = 0;
                try {
                    // Load errors are swallowed, leaving the previous image.
                    Glide.with(this).load(Uri.parse(photos.get(photoIdx[0]))).fitCenter().into(photo);
                } catch (Throwable ignored) {
                    // при ошибке загрузки просто не показываем картинку, не валим Activity.
                }
            };
            showPhoto.run();
            final boolean[] zoomed = {false};
            final Runnable showPhotoRef = showPhoto;
            // Advances one photo and reposts itself every 3000 ms; while paused it returns without
            // reposting, which ends the chain until resume posts it again.
            slideStep[0] = () -> {
                if (!paused[0] && photos.size() > 1) {
                    photoIdx[0]++;
                    showPhotoRef.run();
                    slideHandler.postDelayed(slideStep[0], 3000L);
                }
            };
            // A single photo never starts the timer.
            if (photos.size() > 1) {
                slideHandler.postDelayed(slideStep[0], 3000L);
            }

            GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                    // A fling counts only with at least 80 px horizontal travel; leftward shows
                    // the next photo, rightward the previous. It does not reset the slide timer.
                    if (e1 == null || e2 == null) return false;
                    float dx = e2.getX() - e1.getX();
                    if (Math.abs(dx) < 80f) return false;
                    photoIdx[0] += dx < 0 ? 1 : -1;
                    showPhotoRef.run();
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Double tap toggles between crop-to-fill and fit-inside.
                    zoomed[0] = !zoomed[0];
                    photo.setScaleType(zoomed[0] ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                    return true;
                }
            });
            // Returning the detector result lets the view consume touches the detector handles.
            photo.setOnTouchListener((v, ev) -> gd.onTouchEvent(ev));
            if (pause != null) {
                pause.setOnClickListener(v -> {
                    paused[0] = !paused[0];
                    pause.setText(paused[0] ? R.string.remind_fired_resume : R.string.remind_fired_pause);
                    if (!paused[0] && photos.size() > 1) {
                        // не допускаем второй параллельной цепочки слайдов
                        slideHandler.removeCallbacks(slideStep[0]);
                        slideHandler.postDelayed(slideStep[0], 3000L);
                    }
                });
            }
        } else {
            // No video and no photos: the frame is hidden.
            wrap.setVisibility(View.GONE);
        }
    }

    /**
     * Offers four fixed delays and a custom date-time; a fixed choice postpones from now and
     * closes the page.
     */
    private void promptPostpone(Item it) {
        String[] labels = {
                getString(R.string.remind_preset_10m),
                getString(R.string.remind_preset_30m),
                getString(R.string.remind_preset_1h),
                getString(R.string.remind_preset_1d),
                getString(R.string.remind_pick_datetime),
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.remind_snooze_pick)
                .setItems(labels, (d, which) -> {
                    // Index 4 is the last label, the custom picker.
                    if (which == 4) {
                        pickCustomPostpone(it);
                        return;
                    }
                    // Order must match labels 0..3: 10 minutes, 30 minutes, 1 hour, 1 day in
                    // milliseconds, e.g. 600000 ms is 10 minutes.
                    long[] deltas = {
                            600000L, 1800000L, 3600000L, 86400000L,
                    };
                    RemindersActivity.postponeReminder(this, it, System.currentTimeMillis() + deltas[which]);
                    Toast.makeText(this, R.string.remind_snoozed, Toast.LENGTH_SHORT).show();
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void pickCustomPostpone(Item it) {
        // Pickers open preset one hour from now with seconds zeroed; the same Calendar is filled
        // by the date then the time callback.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, 1);
        cal.set(Calendar.SECOND, 0);
        // The picker month is zero-based like Calendar.MONTH, so it is stored unchanged.
        new DatePickerDialog(this, (view, y, mo, day) -> {
            cal.set(Calendar.YEAR, y);
            cal.set(Calendar.MONTH, mo);
            cal.set(Calendar.DAY_OF_MONTH, day);
            new TimePickerDialog(this, (tv, h, mi) -> {
                cal.set(Calendar.HOUR_OF_DAY, h);
                cal.set(Calendar.MINUTE, mi);
                cal.set(Calendar.SECOND, 0);
                long at = cal.getTimeInMillis();
                // A time not after now is rejected with a toast and nothing is postponed; the page
                // stays open.
                if (at <= System.currentTimeMillis()) {
                    Toast.makeText(this, R.string.remind_time_past, Toast.LENGTH_SHORT).show();
                    return;
                }
                RemindersActivity.postponeReminder(this, it, at);
                Toast.makeText(this, R.string.remind_snoozed, Toast.LENGTH_SHORT).show();
                finish();
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Checks run in order: send kind, then repeat mode, then alarm kind, so an alarm with a daily
     * repeat shows the daily label.
     */
    private String kindLabel(Item it) {
        if (it == null) {
            return getString(R.string.remind_once);
        }
        if ("send".equals(it.kind)) {
            return getString(R.string.remind_send_later);
        }
        if ("custom".equals(it.repeatMode)) {
            return getString(R.string.remind_repeat_custom);
        }
        if ("daily".equals(it.repeatMode)) {
            return getString(R.string.remind_repeat_daily);
        }
        if ("weekly".equals(it.repeatMode)) {
            return getString(R.string.remind_repeat_weekly);
        }
        if ("weekdays".equals(it.repeatMode)) {
            return getString(R.string.remind_repeat_weekdays);
        }
        if ("monthly".equals(it.repeatMode)) {
            return getString(R.string.remind_repeat_monthly);
        }
        if ("alarm".equals(it.kind)) {
            return getString(R.string.remind_alarms);
        }
        return getString(R.string.remind_title);
    }
}

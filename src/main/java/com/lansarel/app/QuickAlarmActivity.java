/*
 * Shows one quick alarm, either after recording a new one by holding the mic button or directly
 * from an intent that carries its id. Recording goes through QuickVoiceHold, then
 * QuickAlarm.create, then showResult, which hides the mic block and shows the result block. The
 * alarmId, setAtMs and chosenLabel fields are shared by a one-second tick on the main looper. Each
 * tick re-reads the reminder from LansarelReminderStore, so changes made elsewhere appear on
 * screen. The confirm, time, settings and cancel actions all act on the stored alarmId. onDestroy
 * stops the tick and the voice player.
 */
package com.lansarel.app;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * Шторка «Быстрый будильник».
 * <p>
 * Режим записи: одна кнопка с микрофоном — просто удержать и сказать фразу.
 * Режим результата: отсчёт, выбор времени, настройки и отмена будильника.
 */
public class QuickAlarmActivity extends AppCompatActivity {

    /**
     * Intent extras: a positive EXTRA_ID opens the result view straight away, and EXTRA_PLAY also
     * plays the saved voice.
     */
    static final String EXTRA_ID = "quickAlarmId";
    static final String EXTRA_PLAY = "quickAlarmPlay";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The runnable re-posts itself, so it repeats until onDestroy removes it; refresh has to run
     * on the main thread because it updates views.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refresh();
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Stays 0 until showResult runs, so every store lookup made from the buttons depends on that
     * call happening first.
     */
    private int alarmId;
    /** Дата/время, в котором напоминание сейчас взведено. */
    private long setAtMs;

    /** Краткая подпись выбранного момента для подтверждения. */
    private String chosenLabel = "";
    /**
     * At most one player exists; playVoice releases the previous one before creating another.
     */
    private MediaPlayer player;

    private TextView remainTv;
    private TextView atTv;
    private TextView confirmLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_alarm);

        remainTv = findViewById(R.id.quick_remain);
        atTv = findViewById(R.id.quick_at);
        confirmLabel = findViewById(R.id.quick_confirm_label);

        findViewById(R.id.quick_close).setOnClickListener(v -> finish());
        findViewById(R.id.quick_confirm).setOnClickListener(v -> confirm());
        findViewById(R.id.quick_time_btn).setOnClickListener(v -> showTimeChooser());
        findViewById(R.id.quick_settings_btn).setOnClickListener(v -> openSettings());
        findViewById(R.id.quick_cancel_btn).setOnClickListener(v -> cancelAlarm());

        CheckBox shortcut = findViewById(R.id.quick_shortcut_chk);
        shortcut.setChecked(QuickAlarm.shortcutOn(this));
        // Every toggle writes the shortcut setting at once; there is no separate save step.
        shortcut.setOnCheckedChangeListener((b, on) -> QuickAlarm.setShortcut(this, on));

        // Удержал микрофон — диктуешь голос для нового будильника.
        TextView micStatus = findViewById(R.id.quick_mic_status);
        QuickVoiceHold.attach(this, findViewById(R.id.quick_mic), new QuickVoiceHold.Listener() {
            @Override public void onStart() {
                micStatus.setText(R.string.quick_alarm_mic_recording);
            }

            @Override public void onStop() {
                micStatus.setText(R.string.quick_alarm_mic_hint);
            }

            @Override public void onRecorded(File voice) {
                // Creates the reminder from the kept file and shows its result with playback, so
                // the user hears the recording.
                LansarelReminderStore.Item rec = QuickAlarm.create(QuickAlarmActivity.this, voice);
                showResult(rec.id, true);
            }
        });

        // A missing intent or a missing extra gives 0, which leaves the mic block showing for a
        // new recording.
        int id = getIntent() != null ? getIntent().getIntExtra(EXTRA_ID, 0) : 0;
        if (id > 0) {
            showResult(id, getIntent().getBooleanExtra(EXTRA_PLAY, false));
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(tick);
        releasePlayer();
        super.onDestroy();
    }

    /** Переключает на блок результата и запускает отсчёт. */
    private void showResult(int id, boolean playVoice) {
        alarmId = id;
        LansarelReminderStore.Item reminder = LansarelReminderStore.get(this, id);
        // When the reminder is gone, setAtMs is 0 and refresh shows the "off" text.
        setAtMs = reminder != null ? reminder.nextAtMs : 0L;
        // setAtMs already equals nextAtMs here, so refresh keeps this 10-minute label until the
        // stored time changes.
        chosenLabel = lowerFirst(getString(R.string.quick_time_10m));

        findViewById(R.id.quick_mic_block).setVisibility(View.GONE);
        findViewById(R.id.quick_result_block).setVisibility(View.VISIBLE);

        // Removing the tick before posting it keeps a second showResult call, such as a second
        // recording, from running two ticks and refreshing twice a second.
        handler.removeCallbacks(tick);
        handler.post(tick);

        if (playVoice && reminder != null) {
            playVoice(reminder.soundUri);
        }
    }

    /** Обновляет отсчёт и моменты срабатывания. */
    private void refresh() {
        LansarelReminderStore.Item reminder = LansarelReminderStore.get(this, alarmId);
        // A reminder that has already fired but still awaits acknowledgment still counts as on.
        boolean on = reminder != null && (reminder.enabled || reminder.awaitingAck);

        if (!on || reminder == null) {
            remainTv.setText(R.string.quick_alarm_off);
            atTv.setText("");
            confirmLabel.setText(chosenLabel);
            return;
        }

        // Picks up a time changed outside this screen, for example in the settings editor, and
        // replaces the label with the short "at" form.
        if (reminder.nextAtMs != setAtMs) {
            setAtMs = reminder.nextAtMs;
            chosenLabel = getString(R.string.quick_alarm_at_short, QuickAlarm.formatAt(setAtMs));
        }

        // Milliseconds left until it fires; the value is negative once that moment has passed.
        long diff = reminder.nextAtMs - System.currentTimeMillis();
        remainTv.setText(QuickAlarm.formatRemain(this, diff));
        atTv.setText(getString(R.string.quick_alarm_at, QuickAlarm.formatAt(setAtMs)));
        confirmLabel.setText(chosenLabel);
    }

    /** Отменяет будильник. */
    private void cancelAlarm() {
        // After cancelling, the screen closes, because the result view has nothing left to show.
        QuickAlarm.cancelAlarm(this, alarmId);
        Toast.makeText(this, R.string.quick_alarm_cancelled, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Подтверждение: если будильник выключен или его время прошло — взводит его
     * не раньше чем через 10 минут.
     */
    private void confirm() {
        LansarelReminderStore.Item reminder = LansarelReminderStore.get(this, alarmId);
        if (reminder == null) {
            finish();
            return;
        }
        // Re-arms only when the alarm is disabled or already past. Example: nextAtMs five minutes
        // ago gives at = now + 10 min. A disabled alarm an hour ahead keeps its hour, because
        // Math.max picks it.
        if (!reminder.enabled || reminder.nextAtMs <= System.currentTimeMillis()) {
            long min = System.currentTimeMillis() + 10L * 60_000L;
            long at = Math.max(reminder.nextAtMs, min);
            QuickAlarm.reschedule(this, alarmId, at);
            // Re-reads the reminder so the toast shows the stored time after rescheduling.
            reminder = LansarelReminderStore.get(this, alarmId);
        }
        if (reminder != null) {
            Toast.makeText(this,
                    getString(R.string.quick_alarm_activated, QuickAlarm.formatAt(reminder.nextAtMs)),
                    Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /** Выбор даты, затем времени напоминания. */
    private void showTimeChooser() {
        LansarelReminderStore.Item reminder = LansarelReminderStore.get(this, alarmId);
        if (reminder == null) return;

        Calendar cal = Calendar.getInstance();
        // The dialogs start at the alarm's time if it is still ahead, otherwise at now plus 10
        // minutes.
        cal.setTimeInMillis(reminder.nextAtMs > System.currentTimeMillis()
                ? reminder.nextAtMs : System.currentTimeMillis() + 10L * 60_000L);

        // The date dialog opens the time dialog. Both lambdas write to the same captured Calendar,
        // so the chosen date is kept when the time is set.
        new DatePickerDialog(this, (view, year, month, day) -> {
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            new TimePickerDialog(this, (tp, hour, minute) -> {
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                // Seconds and milliseconds are zeroed, so the alarm lands exactly on the chosen
                // minute.
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                long at = cal.getTimeInMillis();
                // A past moment is rejected with a toast and nothing is rescheduled.
                if (at <= System.currentTimeMillis()) {
                    Toast.makeText(this, R.string.remind_time_past, Toast.LENGTH_SHORT).show();
                    return;
                }
                String label = getString(R.string.quick_alarm_at_short, QuickAlarm.formatAt(at));
                applyTime(at, label);
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * setAtMs is assigned before refresh, so refresh sees no change and keeps the label passed in.
     */
    private void applyTime(long at, String label) {
        QuickAlarm.reschedule(this, alarmId, at);
        setAtMs = at;
        chosenLabel = label;
        refresh();
    }

    private void openSettings() {
        LansarelReminderStore.Item reminder = LansarelReminderStore.get(this, alarmId);
        if (reminder == null) return;
        // Opens the editor for this reminder; the running tick shows any time change made there.
        LansarelAlarmEditor.open(this, reminder, false, true);
    }

    private void playVoice(String uri) {
        releasePlayer();
        // A null or empty URI only stops the current playback.
        if (uri == null || uri.isEmpty()) return;
        try {
            player = MediaPlayer.create(this, Uri.parse(uri));
            if (player != null) {
                // Releasing on completion means a finished clip does not hold the player until
                // onDestroy.
                player.setOnCompletionListener(p -> releasePlayer());
                player.start();
            }
        } catch (Exception e) {
            releasePlayer();
        }
    }

    private void releasePlayer() {
        // The field is cleared before release, so a second call from the completion listener or
        // onDestroy finds null and does nothing.
        MediaPlayer p = player;
        player = null;
        if (p != null) {
            try { p.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Lower-cases only the first character, using Russian locale rules; an empty string is
     * returned unchanged.
     */
    private static String lowerFirst(String s) {
        if (s.isEmpty()) return s;
        return s.substring(0, 1).toLowerCase(new Locale("ru")) + s.substring(1);
    }
}

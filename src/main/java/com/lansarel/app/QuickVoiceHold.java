/*
 * Turns a view into a hold-to-record button. Pressing starts a MediaRecorder into a temp file in
 * the cache, releasing finishes and keeps the file, and a cancelled gesture deletes it. One
 * instance per attach call holds the recorder, the temp file and the start time, all captured by
 * the touch listener. The recorder is always released before the file is checked or deleted.
 */
package com.lansarel.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * Запись голоса «удержать — говори, отпустить — создать» для кнопки с микрофоном.
 */
final class QuickVoiceHold {

    /**
     * onStart fires only after recording has really started, and onStop fires whenever that
     * recording ends, before onRecorded.
     */
    interface Listener {
        void onStart();
        void onStop();
        /** Записано — вызывающий сам создаёт будильник и решает, что показать дальше. */
        void onRecorded(File voiceFile);
    }

    /**
     * Request code for the microphone prompt; the press that triggers the prompt records nothing.
     */
    private static final int REQ_MIC = 4711;

    private final AppCompatActivity act;
    private MediaRecorder recorder;
    private File tmp;
    private long startedAt;

    private QuickVoiceHold(AppCompatActivity act) {
        this.act = act;
    }

    static void attach(AppCompatActivity act, View mic, Listener listener) {
        QuickVoiceHold h = new QuickVoiceHold(act);
        mic.setOnTouchListener((v, e) -> {
            int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) {
                // Stops scrolling parents from taking over the gesture mid-hold, which would send
                // CANCEL and discard the take.
                if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
                if (ContextCompat.checkSelfPermission(act, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.RECORD_AUDIO},
                            REQ_MIC);
                    Toast.makeText(act, R.string.quick_alarm_mic_perm, Toast.LENGTH_LONG).show();
                    return true;
                }
                if (h.start()) {
                    v.setAlpha(0.6f);
                    listener.onStart();
                }
                return true;
            }
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                if (a == MotionEvent.ACTION_UP) v.performClick();
                // If recording never started because of a missing permission or a failed start,
                // the release is consumed and ignored.
                if (!h.isRecording()) return true;
                v.setAlpha(1f);
                // Only a real UP keeps the audio; CANCEL goes to cancel() and deletes the file.
                File voice = a == MotionEvent.ACTION_UP ? h.finish() : null;
                if (a == MotionEvent.ACTION_CANCEL) h.cancel();
                listener.onStop();
                if (voice != null) listener.onRecorded(voice);
                return true;
            }
            // Moves and other events are consumed, so the hold is not broken up.
            return true;
        });
    }

    private boolean isRecording() {
        return recorder != null;
    }

    private boolean start() {
        try {
            File dir = new File(act.getCacheDir(), "alarm_voice_tmp");
            dir.mkdirs();
            // Names the file by the current time in a cache subfolder, so successive takes don't
            // overwrite each other.
            tmp = new File(dir, "quick_" + System.currentTimeMillis() + ".m4a");
            MediaRecorder r = LansarelAlarmEditor.createVoiceMelodyRecorder(tmp);
            if (r == null) {
                Toast.makeText(act, R.string.remind_melody_voice_fail, Toast.LENGTH_SHORT).show();
                return false;
            }
            // Assigned before start() so a failed start can still be released; the catch clears
            // it, so isRecording stays false when starting fails.
            recorder = r;
            r.start();
            startedAt = SystemClock.elapsedRealtime();
            return true;
        } catch (Exception e) {
            cancel();
            Toast.makeText(act, R.string.remind_melody_voice_fail, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /** Завершает запись и сохраняет её через QuickAlarm.keepVoice. Короткую запись отбрасывает. */
    private File finish() {
        // Measured before release, so the duration does not include the time spent stopping the
        // recorder.
        long ms = SystemClock.elapsedRealtime() - startedAt;
        release();
        File f = tmp;
        tmp = null;
        // A take shorter than 400 ms or under 800 bytes counts as too short and is deleted. For
        // example, a 300 ms tap is discarded even if the file exists.
        if (f == null || !f.exists() || f.length() < 800 || ms < 400) {
            if (f != null) f.delete();
            Toast.makeText(act, R.string.remind_melody_voice_short, Toast.LENGTH_SHORT).show();
            return null;
        }
        // If keepVoice returns null, the caller gets null and onRecorded is skipped.
        File kept = QuickAlarm.keepVoice(act, f);
        if (kept == null) {
            Toast.makeText(act, R.string.remind_melody_voice_fail, Toast.LENGTH_SHORT).show();
        }
        return kept;
    }

    private void cancel() {
        release();
        File f = tmp;
        if (f != null) {
            f.delete();
            tmp = null;
        }
    }

    private void release() {
        MediaRecorder r = recorder;
        recorder = null;
        if (r == null) return;
        // stop can throw, for example when nothing was captured; it is swallowed so that release
        // still runs.
        try { r.stop(); } catch (Exception ignored) {}
        try { r.release(); } catch (Exception ignored) {}
    }
}

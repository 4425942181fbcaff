package com.lansarel.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.function.IntConsumer;

/**
 * «Рация»: голосовое сообщение, пока кнопка удерживается. Отпускание заканчивает запись и отдаёт
 * файл загрузчику чата в фоне; жест, отменённый системой, запись выбрасывает.
 */
public final class ChatRationHoldRecorder {

    /** Takes shorter than this are dropped. */
    private static final long MIN_TAKE_MS = 400L;

    /** What the chat does with a finished take: upload it and send the message. Runs on io. */
    public interface Uploader {
        void upload(AppCompatActivity act, String token, File file, long durationMs, String text,
                IntConsumer progress, OnPosted posted) throws Exception;
    }

    public interface OnPosted {
        void onPosted();

        void onError(String msg);
    }

    private final AppCompatActivity act;
    private MediaRecorder recorder;
    private File tmp;
    private long startedAt;

    private ChatRationHoldRecorder(AppCompatActivity act) {
        this.act = act;
    }

    /** Holding mic records; releasing sends the take without text. */
    public static void bindComposerMic(AppCompatActivity act, View mic, Handler main, ExecutorService io,
            String token, Uploader uploader, int permissionRequestCode, OnPosted posted) {
        if (mic == null) return;
        bindHold(act, mic, main, io, token, uploader, permissionRequestCode, posted, null);
    }

    /** A dialog with a comment field and a mic to hold; the comment goes with the take. */
    public static void open(AppCompatActivity act, Handler main, ExecutorService io, String token,
            Uploader uploader, int permissionRequestCode, OnPosted posted) {
        View v = act.getLayoutInflater().inflate(R.layout.dialog_chat_ration, null);
        EditText comment = v.findViewById(R.id.et_ration_comment);
        AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle(R.string.chat_ration_strip_title)
                .setMessage(R.string.chat_ration_dialog_hint)
                .setView(v)
                .setNegativeButton(R.string.lansarel_cancel, null)
                .create();
        bindHold(act, v.findViewById(R.id.btn_ration_dialog_mic), main, io, token, uploader, permissionRequestCode,
                new OnPosted() {
                    @Override
                    public void onPosted() {
                        if (dlg.isShowing()) dlg.dismiss();
                        posted.onPosted();
                    }

                    @Override
                    public void onError(String msg) {
                        posted.onError(msg);
                    }
                },
                comment);
        dlg.show();
    }

    private static void bindHold(AppCompatActivity act, View mic, Handler main, ExecutorService io, String token,
            Uploader uploader, int reqCode, OnPosted posted, EditText comment) {
        ChatRationHoldRecorder h = new ChatRationHoldRecorder(act);
        mic.setOnTouchListener((v, e) -> {
            int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) {
                if (v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
                if (ContextCompat.checkSelfPermission(act, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.RECORD_AUDIO}, reqCode);
                    return true;
                }
                if (h.start()) {
                    v.setPressed(true);
                } else {
                    posted.onError(act.getString(R.string.chat_permission_denied));
                }
                return true;
            }
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                if (a == MotionEvent.ACTION_UP) v.performClick();
                if (!h.isRecording()) return true;
                v.setPressed(false);
                if (a == MotionEvent.ACTION_CANCEL) {
                    h.cancel();
                    return true;
                }
                long durMs = SystemClock.elapsedRealtime() - h.startedAt;
                File take = h.finish(durMs);
                if (take == null) {
                    Toast.makeText(act, R.string.chat_ration_dialog_hint, Toast.LENGTH_SHORT).show();
                    return true;
                }
                String text = comment != null && comment.getText() != null ? comment.getText().toString() : "";
                io.execute(() -> {
                    try {
                        uploader.upload(act, token, take, durMs, text, null, posted);
                        take.delete();
                    } catch (Exception ex) {
                        take.delete();
                        String msg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
                        main.post(() -> posted.onError(msg));
                    }
                });
                return true;
            }
            return true;
        });
    }

    private boolean isRecording() {
        return recorder != null;
    }

    private boolean start() {
        MediaRecorder r = null;
        try {
            File dir = new File(act.getCacheDir(), "ration");
            dir.mkdirs();
            tmp = File.createTempFile("ration_", ".m4a", dir);
            r = new MediaRecorder();
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setAudioSamplingRate(44100);
            r.setAudioEncodingBitRate(64000);
            r.setOutputFile(tmp.getAbsolutePath());
            r.prepare();
            r.start();
            recorder = r;
            startedAt = SystemClock.elapsedRealtime();
            return true;
        } catch (Exception e) {
            if (r != null) r.release();
            if (tmp != null) tmp.delete();
            tmp = null;
            return false;
        }
    }

    /** The file of the take, or null (and the file deleted) when it is too short or empty. */
    private File finish(long durMs) {
        release();
        File f = tmp;
        tmp = null;
        if (f == null || !f.isFile() || f.length() == 0L || durMs < MIN_TAKE_MS) {
            if (f != null) f.delete();
            return null;
        }
        return f;
    }

    private void cancel() {
        release();
        if (tmp != null) tmp.delete();
        tmp = null;
    }

    private void release() {
        MediaRecorder r = recorder;
        recorder = null;
        if (r == null) return;
        try { r.stop(); } catch (Exception ignored) {}
        try { r.release(); } catch (Exception ignored) {}
    }
}

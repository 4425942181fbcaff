/*
 * Records app errors and crashes on local storage and sends them to a server in batches. Callers
 * use e or w, and the crash handler calls write directly: each entry goes to logcat, to a rotating
 * readable text log, and as one JSON line to a pending queue file. scheduleUpload groups bursts of
 * calls into one delayed upload on a background thread. The upload renames the queue to a sending
 * file, posts its lines in groups of BATCH, and on failure appends the unsent lines back to the
 * queue. write and the rename/requeue steps share the class lock, so appends and renames do not
 * interleave.
 */
package com.lansarel.app;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Caja negra de Lansarel.
 *
 * Guarda errores y crasheos en errorsLansarel.txt y los encola en
 * pending_errorsLansarel.jsonl para subirlos al servidor por lotes.
 *
 * Uso desde cualquier antro:
 *   LansarelErrorLog.e(context, "[Login]", "HTTP 401", throwable);
 *   LansarelErrorLog.w(context, "[Market]", "precio fuera de rango");
 *
 * Opcional en Application.onCreate(): LansarelErrorLog.installCrashHandler(this);
 */
final class LansarelErrorLog {

    private static final String TAG = "LansarelErr";
    private static final String FILE_NAME = "errorsLansarel.txt";
    private static final String PENDING_NAME = "pending_errorsLansarel.jsonl";
    /**
     * Holds the batch being uploaded; if it is still present, the next upload resends it before
     * taking the pending queue.
     */
    private static final String SENDING_NAME = "sending_errorsLansarel.jsonl";
    /**
     * The human log rotates past 512 KiB (524288 bytes). One previous copy is kept as
     * errorsLansarel_old.txt, so disk use stays near twice this.
     */
    private static final long MAX_BYTES = 512 * 1024;
    /**
     * When the queue is over this size at write time, the whole queue is deleted before the new
     * entry is appended, so only the newest entry survives.
     */
    private static final long MAX_PENDING_BYTES = 256 * 1024;
    /**
     * Number of queued lines sent per server call; 120 lines go out as 50, 50 and 20.
     */
    private static final int BATCH = 50;
    /** Ráfaga de errores en varios flujos → una sola subida pasados unos segundos. */
    private static final long UPLOAD_DELAY_MS = 10_000L;

    /**
     * The scheduling flag is read and written only inside runnables posted to this main-thread
     * handler, so it needs no lock.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs uploads one after another, so two uploads cannot run at the same
     * time.
     */
    private static final ExecutorService UPLOADER = Executors.newSingleThreadExecutor();

    private static boolean uploadScheduled;

    private LansarelErrorLog() {
    }

    /**
     * Logs the throwable to logcat with its stack, stores it in both files, then asks for a
     * delayed upload.
     */
    static void e(Context ctx, String proceso, String detalle, Throwable t) {
        Log.e(TAG, proceso + ": " + detalle, t);
        write(ctx, "E", proceso, detalle, t);
        scheduleUpload(ctx);
    }

    static void w(Context ctx, String proceso, String detalle) {
        Log.w(TAG, proceso + ": " + detalle);
        write(ctx, "W", proceso, detalle, null);
        scheduleUpload(ctx);
    }

    /**
     * The previous default handler is kept so the app still goes through the normal crash path
     * after the entry is written. No upload is scheduled, so the queued crash is sent by a later
     * upload.
     */
    static void installCrashHandler(Context ctx) {
        final Context app = ctx.getApplicationContext();
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((th, ex) -> {
            try {
                write(app, "E", "crash", "thread=" + th.getName(), ex);
            } catch (Throwable ignored) {
            }
            // Without this call, the thread's uncaught exception would stop at this handler.
            if (prev != null) {
                prev.uncaughtException(th, ex);
            }
        });
    }

    /**
     * The first call starts a 10-second timer. Calls made before it fires return early, so a burst
     * of errors leads to one upload.
     */
    static void scheduleUpload(Context ctx) {
        if (ctx == null) {
            return;
        }
        final Context app = ctx.getApplicationContext();
        MAIN.post(() -> {
            if (uploadScheduled) {
                return;
            }
            uploadScheduled = true;
            // The flag is cleared before the upload is queued, so an error logged during the
            // upload starts a new timer.
            MAIN.postDelayed(() -> {
                uploadScheduled = false;
                UPLOADER.execute(() -> uploadPending(app));
            }, UPLOAD_DELAY_MS);
        });
    }

    /**
     * Prefers app-specific external storage and falls back to internal files when external storage
     * is unavailable (null).
     */
    private static File logsDir(Context ctx) {
        File ext = ctx.getApplicationContext().getExternalFilesDir(null);
        File base = ext != null ? ext : ctx.getApplicationContext().getFilesDir();
        return new File(base, "logs");
    }

    /**
     * A null context or a failed directory creation drops the entry without any trace. Other
     * exceptions are swallowed, so logging never throws to the caller.
     */
    private static synchronized void write(Context ctx, String lvl, String proceso,
                                           String detalle, Throwable t) {
        if (ctx == null) {
            return;
        }
        try {
            File dir = logsDir(ctx);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            String stack = "";
            if (t != null) {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                stack = sw.toString();
            }

            // jornal humano
            File human = new File(dir, FILE_NAME);
            // The size is checked before the append, so the file can grow a little past the limit.
            // The older copy is deleted first so the rename has a free target.
            if (human.length() > MAX_BYTES) {
                File old = new File(dir, "errorsLansarel_old.txt");
                old.delete();
                //noinspection ResultOfMethodCallIgnored
                human.renameTo(old);
            }
            String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                    .format(new Date());
            StringBuilder sb = new StringBuilder();
            sb.append(ts).append(' ').append(lvl).append(" v")
                    .append("0.1.1177").append(" [").append(proceso).append("] ")
                    .append(detalle).append('\n');
            if (!stack.isEmpty()) {
                sb.append(stack).append('\n');
            }
            append(human, sb.toString());

            // cola para servidor (jsonl)
            File pending = new File(dir, PENDING_NAME);
            if (pending.length() > MAX_PENDING_BYTES) {
                pending.delete(); // evitar mega-cola; se queda lo reciente
            }
            JSONObject o = new JSONObject();
            o.put("ts", System.currentTimeMillis());
            o.put("level", lvl);
            o.put("where", proceso);
            o.put("msg", detalle);
            // The queued entry keeps at most 3000 characters of the stack, while the text log
            // keeps all of it.
            o.put("stack", stack.length() > 3000 ? stack.substring(0, 3000) : stack);
            o.put("appVersion", "0.1.1177");
            append(pending, o.toString() + "\n");
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens in append mode, so each call adds to the file's end and creates the file if it is
     * missing.
     */
    private static void append(File f, String text) throws Exception {
        try (FileOutputStream fos = new FileOutputStream(f, true)) {
            fos.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Subida por lotes; al fallar reencola el resto. */
    private static void uploadPending(Context ctx) {
        // With no token, nothing is renamed or deleted, and the queue waits for a later upload.
        String token = SessionPrefs.getToken(ctx);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        File dir = logsDir(ctx);
        File sendingFile = new File(dir, SENDING_NAME);
        // The rename happens under the same lock as write, so an entry is never appended to a file
        // while that file is being renamed away.
        synchronized (LansarelErrorLog.class) {
            File pending = new File(dir, PENDING_NAME);
            if (!sendingFile.exists()) {
                if (!pending.isFile() || pending.length() == 0) {
                    return;
                }
                if (!pending.renameTo(sendingFile)) {
                    return;
                }
            }
        }

        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(sendingFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (Exception e) {
            // If the batch file cannot be read, it is dropped along with its entries, so the next
            // upload does not retry a file it cannot read.
            sendingFile.delete();
            return;
        }

        JSONObject client = new JSONObject();
        try {
            client.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            client.put("android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            client.put("appVersion", "0.1.1177");
        } catch (Exception ignored) {
        }

        int i = 0;
        try {
            while (i < lines.size()) {
                JSONArray arr = new JSONArray();
                // Lines that fail to parse as JSON are skipped without notice, so a batch can be
                // smaller than BATCH.
                for (int j = i; j < Math.min(lines.size(), i + BATCH); j++) {
                    try {
                        arr.put(new JSONObject(lines.get(j)));
                    } catch (Exception ignored) {
                    }
                }
                LansarelApi.postClientErrors(ctx, token, client, arr);
                i = Math.min(lines.size(), i + BATCH);
            }
            // Deleted only after every batch has been sent, so a crash partway through leaves the
            // file to be resent in full.
            sendingFile.delete();
        } catch (Exception e) {
            Log.w(TAG, "upload failed: " + e.getMessage());
            synchronized (LansarelErrorLog.class) {
                try {
                    StringBuilder rest = new StringBuilder();
                    // The requeued lines go after any entries written to the queue during the
                    // upload, so the original order is lost.
                    for (int j = i; j < lines.size(); j++) {
                        rest.append(lines.get(j)).append('\n');
                    }
                    File pending = new File(dir, PENDING_NAME);
                    append(pending, rest.toString());
                } catch (Exception ignored) {
                }
                // The sending file is removed even if requeueing failed, so the next upload takes
                // the pending queue instead of resending this file.
                sendingFile.delete();
            }
        }
    }
}

/*
 * Runs a share job in a foreground service: start() packs the token, the content URIs or text, the
 * recipient ids with matching group flags, and a caption into an intent, and onStartCommand hands
 * them to a single background thread. For a text-only share, each recipient gets one message.
 * Otherwise each URI is copied into the cache and uploaded once, and the resulting media id is
 * sent to every recipient. Progress and the final result are posted to the main thread, which
 * passes them to the static listener and to one notification id. A static cancel flag is polled
 * between steps and during the copy and upload, and ends the job early.
 */
package com.lansarel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Foreground service that uploads + sends share payloads.
 * Progress is reported via a static listener (same process) and
 * shown in an ongoing notification.
 */
public class ShareSendService extends Service {

    /**
     * Intent extra keys written by start() and read back in onStartCommand; the recipient id list
     * and the group flag array are matched by index.
     */
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_URIS = "uris";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_RECIPIENT_IDS = "recipient_ids";
    public static final String EXTRA_RECIPIENT_GROUPS = "recipient_groups";
    public static final String EXTRA_CAPTION = "caption";

    /**
     * Notification channel id, created in ensureChannel before the first foreground notification
     * and used for both the progress and the done notifications.
     */
    private static final String CHAN = "lansarel_share_send";
    /**
     * Shared by the foreground notification, each progress update and the final done notification,
     * so each one replaces the one before; also used as the request code of the open-activity
     * PendingIntent.
     */
    private static final int NOTIF_ID = 7611;

    /**
     * Both callbacks reach the listener only through main.post, so they run on the main thread.
     */
    public interface Listener {
        void onProgress(String headline, String detail, int percent);
        void onDone(int sent, int failed, boolean cancelled, String summary, String lastName);
    }

    /**
     * Read afresh inside each posted runnable, so a listener set or cleared mid-job takes effect
     * from the next update; when it is null, updates reach only the notification.
     */
    private static Listener uiListener;
    /**
     * Volatile because isRunning may be called from any thread while the main thread sets and
     * clears it.
     */
    private static volatile boolean running;
    /**
     * Shared by every job: reset by start(), set by requestCancel(), and polled by the send loops,
     * copyToCache and the upload call.
     */
    private static final AtomicBoolean cancelFlag = new AtomicBoolean(false);

    public static boolean isRunning() { return running; }

    public static void setListener(Listener l) { uiListener = l; }

    public static void requestCancel() { cancelFlag.set(true); }

    /**
     * Clears any earlier cancel request before sending the intent; isGroups[i] says whether
     * recipientIds.get(i) is a group, and a missing entry counts as not a group.
     */
    public static void start(Context ctx, String token, ArrayList<Uri> uris, String text,
                             ArrayList<String> recipientIds, boolean[] isGroups, String caption) {
        cancelFlag.set(false);
        Intent i = new Intent(ctx, ShareSendService.class);
        i.putExtra(EXTRA_TOKEN, token);
        i.putParcelableArrayListExtra(EXTRA_URIS, uris);
        i.putExtra(EXTRA_TEXT, text);
        i.putExtra(EXTRA_CAPTION, caption);
        i.putStringArrayListExtra(EXTRA_RECIPIENT_IDS, recipientIds);
        i.putExtra(EXTRA_RECIPIENT_GROUPS, isGroups);
        // From Android O a background start must go through startForegroundService, which requires
        // the service to call startForeground soon after; onStartCommand does so on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
    }

    /**
     * One worker thread, so doSend runs off the main thread and jobs never overlap on it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Latest start id, read and written on the main thread only. */
    private int lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no payload to send, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        ensureChannel();
        lastStartId = startId;
        // Called before the running check so that every start, including one ignored below, meets
        // the startForegroundService requirement; the bar starts indeterminate at 0%.
        startForeground(NOTIF_ID, buildNotif(getString(R.string.share_into_sending), "", 0, true));
        // While a job is running, a further start only refreshes the notification and the stop id;
        // its extras are not read.
        if (running) {
            return START_NOT_STICKY;
        }
        running = true;
        final String token = intent.getStringExtra(EXTRA_TOKEN);
        final ArrayList<Uri> uris = intent.getParcelableArrayListExtra(EXTRA_URIS);
        final String text = intent.getStringExtra(EXTRA_TEXT);
        final String caption = intent.getStringExtra(EXTRA_CAPTION);
        final ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_RECIPIENT_IDS);
        final boolean[] groups = intent.getBooleanArrayExtra(EXTRA_RECIPIENT_GROUPS);
        // The extras are read into finals here, so the worker does not touch the intent.
        io.execute(() -> doSend(token, uris, text, ids, groups, caption));
        return START_NOT_STICKY;
    }

    /**
     * Runs on the io thread; the finally block reports a result and stops the service on every
     * path out of the try, including the early return.
     */
    private void doSend(String token, ArrayList<Uri> uris, String text,
                        ArrayList<String> ids, boolean[] groups, String caption) {
        int sent = 0;
        int failed = 0;
        boolean cancelled = false;
        String lastName = "";
        Exception lastErr = null;
        try {
            if (TextUtils.isEmpty(token) || ids == null || ids.isEmpty()) {
                // Missing token or recipients counts as one failure.
                failed = 1;
                // The finally block still runs and reports 0 sent, 1 failed and the generic
                // failure summary, because lastErr is null.
                return;
            }
            // Text is sent on its own only when no URIs are given; when URIs are present the text
            // extra is not used, and the caption is the only text sent.
            if (!TextUtils.isEmpty(text) && (uris == null || uris.isEmpty())) {
                publish(getString(R.string.share_into_sending_text), text, 5);
                for (int i = 0; i < ids.size(); i++) {
                    if (cancelFlag.get()) {
                        cancelled = true;
                        break;
                    }
                    try {
                        sendText(token, ids.get(i),
                                groups != null && i < groups.length && groups[i],
                                text);
                        sent++;
                    } catch (Exception ex) {
                        failed++;
                        lastErr = ex;
                    }
                    // Spreads recipients over 10–90%: with 4 recipients, the first gives 10 + 80/4
                    // = 30 and the last 10 + 320/4 = 90; min keeps the value at 99 or below.
                    int pct = 10 + ((i + 1) * 80 / Math.max(1, ids.size()));
                    publish(getString(R.string.share_into_sending_text), text, Math.min(99, pct));
                }
            } else if (uris != null) {
                // Each URI gets an equal slice of the bar; max(1, …) guards the division for an
                // empty list, in which case the loop does not run and the job ends with 0 sent, 0
                // failed and the generic failure summary.
                int totalItems = Math.max(1, uris.size());
                for (int ui = 0; ui < uris.size(); ui++) {
                    if (cancelFlag.get()) {
                        cancelled = true;
                        break;
                    }
                    Uri u = uris.get(ui);
                    // A null entry counts as one failure, and nothing is uploaded for it.
                    if (u == null) {
                        failed++;
                        continue;
                    }
                    String mime = resolveMime(u);
                    String name = resolveName(u, mime);
                    lastName = name;
                    // Start of this item's slice: with 3 items, the slices start at 0, 33 and 66.
                    int base = (ui * 100) / totalItems;
                    publish(getString(R.string.share_into_sending), name, base);
                    File tmp = null;
                    try {
                        // The content is first copied to a file in the app's cache, so the upload
                        // reads a plain file and its length can be passed along.
                        tmp = copyToCache(u, name);
                        Uri prepared = Uri.fromFile(tmp);
                        final int uiBase = base;
                        // The upload progress s is scaled into this item's slice: with 3 items the
                        // weight is 33, so s = 50 on the second item gives 33 + 50*33/100 = 49.
                        final int weight = Math.max(1, 100 / totalItems);
                        final String itemName = name;
                        LansarelApi.UploadProgressListener upListener = s -> {
                            int pct = Math.min(99, uiBase + (s * weight / 100));
                            publish(getString(R.string.share_into_sending), itemName, pct);
                        };
                        String mediaId = LansarelApi.uploadMediaFromUri(ShareSendService.this, token,
                                prepared, name, mime, cancelFlag, upListener, tmp.length(), -1L);
                        // Checked again after the upload so that no message is sent for media
                        // uploaded while a cancel was requested.
                        if (cancelFlag.get()) {
                            cancelled = true;
                            break;
                        }
                        String chatType = mimeToChatType(mime);
                        // Only the item at index 0 carries the caption, trimmed; later items are
                        // sent with an empty caption.
                        String capUse = (ui == 0 && !TextUtils.isEmpty(caption)) ? caption.trim() : "";
                        // The media id from one upload is reused for every recipient, and each
                        // send counts once, so 2 items sent to 3 recipients give up to 6 in sent
                        // plus failed.
                        for (int i = 0; i < ids.size(); i++) {
                            if (cancelFlag.get()) {
                                cancelled = true;
                                break;
                            }
                            try {
                                String recipientId = ids.get(i);
                                boolean isGroup = groups != null && i < groups.length && groups[i];
                                sendMedia(token, recipientId, isGroup, chatType, mediaId, lastName, capUse);
                                sent++;
                            } catch (Exception ex) {
                                failed++;
                                lastErr = ex;
                            }
                        }
                        // Also leaves the outer loop when the cancel came during the recipient
                        // loop.
                        if (cancelled) break;
                    } catch (Exception ex) {
                        lastErr = ex;
                        if (cancelFlag.get()) {
                            cancelled = true;
                            break;
                        }
                        failed++;
                    } finally {
                        // The cache copy is removed whether the item succeeded, failed or was
                        // cancelled.
                        if (tmp != null) {
                            try {
                                tmp.delete();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            }
        } finally {
            final int fSent = sent;
            final int fFailed = failed;
            final boolean fCancelled = cancelled;
            final String fLastName = lastName;
            // Cancellation takes precedence over the counts; otherwise the order is full success,
            // then partial success with the sent count (3 sent and 1 failed gives the partial text
            // with 3), then the last exception's message, then a generic failure.
            String summary;
            if (fCancelled) {
                summary = getString(R.string.share_into_cancelled);
            } else if (fSent > 0 && fFailed == 0) {
                summary = getString(R.string.share_into_ok);
            } else if (fSent > 0) {
                summary = getString(R.string.share_into_partial, fSent);
            } else if (lastErr != null && lastErr.getMessage() != null) {
                summary = lastErr.getMessage();
            } else {
                summary = getString(R.string.share_into_fail);
            }
            final String fSummary = summary;
            main.post(() -> {
                // Cleared on the main thread, where starts are handled, so a start accepted after
                // this point is never stopped below.
                running = false;
                Listener l = uiListener;
                if (l != null) {
                    l.onDone(fSent, fFailed, fCancelled, fSummary, fLastName);
                }
                // A non-ongoing, auto-cancelling notification on the same id replaces the progress
                // notification.
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) {
                    nm.notify(NOTIF_ID, new NotificationCompat.Builder(this, CHAN)
                            .setSmallIcon(R.drawable.ic_stat_lansarel)
                            .setContentTitle(getString(R.string.share_into_notif_done))
                            .setContentText(fSummary)
                            .setAutoCancel(true)
                            .setOngoing(false)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .build());
                }
                // false keeps the done notification posted after the service leaves the foreground
                // state; stopSelf with the latest start id stops the service only if no newer
                // start has arrived.
                stopForeground(false);
                stopSelf(lastStartId);
            });
        }
    }

    /**
     * Clamps the percent to 0–100 and posts to the main thread, which updates the listener and the
     * ongoing notification; notification errors are swallowed so that progress reporting cannot
     * disturb the send.
     */
    private void publish(String headline, String detail, int percent) {
        final int p = Math.max(0, Math.min(100, percent));
        main.post(() -> {
            Listener l = uiListener;
            if (l != null) {
                l.onProgress(headline, detail, p);
            }
            try {
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) {
                    nm.notify(NOTIF_ID, buildNotif(headline, detail, p, true));
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Tapping the notification opens the share activity, reusing it if it is on top; the text is
     * the detail plus the percent, or the formatted percent alone when the detail is empty.
     */
    private Notification buildNotif(String title, String detail, int percent, boolean ongoing) {
        Intent open = new Intent(this, ShareIntoActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent piOpen = PendingIntent.getActivity(this, NOTIF_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHAN)
                .setSmallIcon(R.drawable.ic_stat_lansarel)
                .setContentTitle(title)
                .setContentText(TextUtils.isEmpty(detail)
                        ? getString(R.string.share_into_pct_fmt, percent)
                        : (detail + " · " + percent + "%"))
                .setContentIntent(piOpen)
                .setOnlyAlertOnce(true)
                .setOngoing(ongoing)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        if (ongoing) {
            // At 0% the bar is shown indeterminate, as on the first foreground notification.
            b.setProgress(100, percent, percent <= 0);
        }
        return b.build();
    }

    private void ensureChannel() {
        // Channels exist only from Android O; creating an existing channel again is allowed, so
        // this can run on every start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CHAN,
                getString(R.string.share_into_notif_channel),
                NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(ch);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Interrupts the worker if a job is still running when the service is destroyed.
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * Writes to a new file cache/share_send/millis_name, with any of \ / : * ? " < > | in the name
     * replaced by underscores.
     */
    private File copyToCache(Uri uri, String displayName) throws Exception {
        File dir = new File(getCacheDir(), "share_send");
        if (!dir.exists()) {
            if (!dir.mkdirs()) throw new IllegalStateException("cache_dir");
        }
        String safe = displayName != null ? displayName.replaceAll("[\\\\/:*?\"<>|]", "_") : "file.bin";
        File out = new File(dir, System.currentTimeMillis() + "_" + safe);
        // A cancel request throws InterruptedException in the middle of the copy; on any failure
        // the partial file is deleted and the exception is rethrown.
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream fos = new FileOutputStream(out)) {
            // Thrown inside the try so the catch below deletes the file just created.
            if (in == null) throw new IllegalStateException("open_failed");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) >= 0) {
                if (cancelFlag.get()) throw new InterruptedException("cancelled");
                fos.write(buf, 0, n);
            }
        } catch (Exception e) {
            out.delete();
            throw e;
        }
        return out;
    }

    /**
     * Groups are addressed by the raw id; direct recipients go through normalizePhone, falling
     * back to the trimmed id when it returns null.
     */
    private void sendText(String token, String recipientId, boolean isGroup, String text) throws Exception {
        if (isGroup) {
            LansarelApi.sendGroupMessage(this, token, recipientId, "text", text,
                    null, null, null);
        } else {
            String peer = LansarelApi.normalizePhone(recipientId);
            LansarelApi.sendMessage(this, token, peer != null ? peer : recipientId.trim(),
                    "text", text, null, null);
        }
    }

    private void sendMedia(String token, String recipientId, boolean isGroup, String chatType,
                            String mediaId, String name, String caption) throws Exception {
        String cap = caption == null ? "" : caption;
        if (isGroup) {
            LansarelApi.sendGroupMessage(this, token, recipientId, chatType, cap, mediaId, name, null);
        } else {
            String peer = LansarelApi.normalizePhone(recipientId);
            LansarelApi.sendMessage(this, token, peer != null ? peer : recipientId.trim(),
                    chatType, cap, mediaId, name);
        }
    }

    /**
     * Uses the provider's type, passed through ChatMediaPrep.chatMime, unless the type is missing
     * or generic; otherwise it guesses from the name's extension, so clip.MP4 gives video/mp4 and
     * an unknown extension stays application/octet-stream.
     */
    private String resolveMime(Uri uri) {
        String mime = getContentResolver().getType(uri);
        if (!TextUtils.isEmpty(mime) && !"application/octet-stream".equals(mime)) {
            return ChatMediaPrep.chatMime(mime);
        }
        String name = resolveName(uri, "application/octet-stream");
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    /**
     * Tries the provider's display name, then the URI's last path segment, then a generic name
     * chosen by the MIME prefix; query errors are ignored and the next fallback is used. When
     * called from resolveMime, the last fallback is file.bin.
     */
    private String resolveName(Uri uri, String mime) {
        String name = null;
        try {
            try (Cursor c = getContentResolver().query(uri,
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) name = c.getString(idx);
                }
            }
        } catch (Exception ignored) {
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            if (mime != null && mime.startsWith("image/")) name = "photo.jpg";
            else if (mime != null && mime.startsWith("video/")) name = "video.mp4";
            else name = "file.bin";
        }
        return name;
    }

    /**
     * Maps the MIME prefix to the chat message type; null and all other types are sent as file.
     */
    private static String mimeToChatType(String mime) {
        if (mime == null) return "file";
        if (mime.startsWith("image/")) return "image";
        if (mime.startsWith("video/")) return "video";
        if (mime.startsWith("audio/")) return "audio";
        return "file";
    }
}

/*
 * Handles reminder broadcasts, covering the silence, acknowledge and nag actions from notification
 * buttons and scheduled nags, plus the plain firing alarm. A firing reminder goes either to
 * IntervalTickService or, under a wake lock and goAsync, to a background thread running fire. fire
 * updates and persists the item, sends chat messages, plays sound, posts the ongoing notification,
 * opens RemindFiredActivity and schedules the next alarm or nag. Playback state lives in static
 * fields guarded by RING_LOCK, so stopSound, called from any path, can mute whatever the last
 * start path began.
 */
package com.lansarel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fires reminder alarms: full-screen activity, persistent notification,
 * optional send-to-chat, nags, and scheduling of the next alarm for repeating reminders.
 */
public class LansarelReminderReceiver extends BroadcastReceiver {

  /**
   * Channel id for every alarm notification; ensureChannel deletes any other channel whose id
   * starts with "lansarel_remind", so this is the only one kept.
   */
  static final String CHAN = "lansarel_remind_alarm_v2";

  /**
   * Read by the fallback tone thread on each loop pass; stopSound sets it true and
   * playBeep3Pattern resets it to false right before starting a new pattern.
   */
  private static volatile boolean beepStop = false;
  /**
   * Fallback tone thread started only when the bundled beep resource fails; isSoundPlaying counts
   * it as audible while it is alive.
   */
  private static Thread beepThread;
  /** Currently playing alarm (stop / mute on ack). */
  private static final Object RING_LOCK = new Object();
  /**
   * Each start path clears the other field under RING_LOCK, so after any start at most one of
   * playingRt and playingMp is set; stopSound nulls both.
   */
  private static Ringtone playingRt;
  private static MediaPlayer playingMp;
  /**
   * Notification id is NOTIF_BASE plus the reminder id, and the same sum is the request code of
   * the "open" PendingIntent.
   */
  private static final int NOTIF_BASE = 94001;
  /**
   * Actions for broadcasts aimed back at this receiver, built by showNotif for the notification
   * buttons.
   */
  static final String ACTION_SILENCE = "com.lansarel.app.REMIND_SILENCE";
  static final String ACTION_ACK = "com.lansarel.app.REMIND_ACK";
  /**
   * Nag broadcasts are recognised either by this action or by a true "reminder_nag" extra.
   */
  static final String ACTION_NAG = "com.lansarel.app.REMIND_NAG";

  @Override
  public void onReceive(Context ctx, Intent intent) {
    // Application context is used because fire keeps using it on a background thread after
    // onReceive returns.
    final Context app = ctx.getApplicationContext();
    String action = intent != null ? intent.getAction() : null;
    // A missing extra gives 0, which every id-based path below treats as "no reminder".
    int id = intent != null ? intent.getIntExtra("reminder_id", 0) : 0;

    // Silence stops sound and nags but leaves the reminder awaiting acknowledgement.
    if (ACTION_SILENCE.equals(action)) {
      silenceFired(app, id);
      return;
    }
    // stopSound runs even without a valid id; storing the ack and removing the notification need
    // id > 0.
    if (ACTION_ACK.equals(action)) {
      stopSound(app);
      if (id > 0) {
        LansarelReminderStore.Item item = LansarelReminderStore.get(app, id);
        if (item != null) LansarelReminderStore.ack(app, item);
        cancelNotif(app, id);
      }
      return;
    }
    // A nag only replays while the stored item is still awaiting ack; once acknowledged the nag is
    // dropped. scheduleNextNag decrements nagLeft, so each nag arms at most one more.
    if (ACTION_NAG.equals(action) || (intent != null && intent.getBooleanExtra("reminder_nag", false))) {
      LansarelReminderStore.Item item = id > 0 ? LansarelReminderStore.get(app, id) : null;
      if (item != null && item.awaitingAck) {
        AlarmSoundService.start(app, item.id);
        playAlarm(app, item);
        scheduleNextNag(app, item);
        launchFiredScreen(app, item.id);
      }
      return;
    }

    // Anything past here is a normal firing and needs a real reminder id.
    if (id <= 0) return;

    final LansarelReminderStore.Item item = LansarelReminderStore.get(app, id);
    // Disabled reminders, and ones whose previous firing is still unacknowledged, are skipped so
    // alarms do not stack.
    if (item == null || !item.enabled || item.awaitingAck) return;

    // Precise interval reminders prefer IntervalTickService. If it is already ticking it is poked
    // and the broadcast is kept alive 3 seconds; if start returns true the service takes over;
    // otherwise firing falls through to the normal path.
    if (IntervalTickService.isPrecise(item)) {
      if (IntervalTickService.isTicking(item.id)) {
        IntervalTickService.poke();
        final PendingResult pr0 = goAsync();
        new Handler(Looper.getMainLooper()).postDelayed(pr0::finish, 3000);
        return;
      }
      if (IntervalTickService.start(app, item.id)) return;
    }

    // goAsync keeps the broadcast alive until the worker thread calls pr.finish in its finally
    // block.
    final PendingResult pr = goAsync();
    PowerManager.WakeLock wl = null;
    try {
      PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
      if (pm != null) {
        // Tries a screen-waking lock held at most 60 s; if creating or acquiring it throws, a
        // partial lock capped at 25 s is used. The timeouts release the lock even if fire never
        // returns.
        wl = pm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE,
            "lansarel:remind");
        wl.acquire(60_000L);
      }
    } catch (Exception ignored) {
      try {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
          wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lansarel:remind");
          wl.acquire(25_000L);
        }
      } catch (Exception ignored2) {
      }
    }
    final PowerManager.WakeLock wlf = wl;
    // fire may do network I/O (chat sends, bitmap downloads), so it runs off the main thread; the
    // finally block releases the wake lock only if still held and always finishes the pending
    // result.
    new Thread(() -> {
      try {
        fire(app, item);
      } finally {
        if (wlf != null && wlf.isHeld()) {
          try {
            wlf.release();
          } catch (Exception ignored) {
          }
        }
        pr.finish();
      }
    }).start();
  }

  /**
   * Messages are sent before any state changes. seriesAtMs is filled once from the first nextAtMs
   * and never overwritten afterwards.
   */
  private static void fire(Context app, LansarelReminderStore.Item item) {
    ensureChannel(app);
    // A "send" reminder with no nags is silent: it is marked fired and disabled, with no sound,
    // notification or screen.
    boolean silentSend = "send".equals(item.kind) && item.nagTimes <= 0;
    if ("send".equals(item.kind)) trySend(app, item);
    item.lastFiredAtMs = System.currentTimeMillis();
    item.fireCount++;
    if (item.seriesAtMs <= 0 && item.nextAtMs > 0) item.seriesAtMs = item.nextAtMs;

    if (silentSend) {
      item.nagLeft = 0;
      item.awaitingAck = true;
      item.enabled = false;
      LansarelReminderStore.upsert(app, item);
      LansarelReminderStore.addHistory(app, item);
      LansarelReminderScheduler.cancel(app, item.id);
      return;
    }

    // Three outcomes: a repeating custom-interval reminder gets a new nextAtMs and stays enabled
    // without waiting for ack; a one-shot custom one waits for ack disabled; every other reminder
    // waits for ack, stays enabled and nags nagTimes times.
    boolean precise = isCustomInterval(item);
    item.nagLeft = precise ? 0 : Math.max(0, item.nagTimes);
    if (precise) {
      if (LansarelReminderStore.isRepeating(item)) {
        item.nextAtMs = LansarelReminderStore.computeNextAt(item, System.currentTimeMillis());
        item.awaitingAck = false;
        item.enabled = true;
      } else {
        item.awaitingAck = true;
        item.enabled = false;
      }
    } else {
      item.awaitingAck = true;
      item.enabled = true;
    }

    // The item is persisted and its pending alarm cancelled before anything is rescheduled;
    // schedule then re-arms repeating custom reminders at the freshly computed nextAtMs.
    LansarelReminderStore.upsert(app, item);
    LansarelReminderStore.addHistory(app, item);
    LansarelReminderScheduler.cancel(app, item.id);

    playAlarm(app, item);
    // Vibration and lights are requested only for non-precise reminders.
    showNotif(app, item, !precise, precise);
    AlarmSoundService.start(app, item.id);
    launchFiredScreen(app, item.id);

    if (precise) {
      if (item.enabled) LansarelReminderScheduler.schedule(app, item);
    } else {
      scheduleNextNag(app, item);
    }
  }

  private static boolean isCustomInterval(LansarelReminderStore.Item item) {
    // A null repeatMode is compared as "", so it never counts as custom.
    return item != null && "custom".equals(item.repeatMode != null ? item.repeatMode : "");
  }

  /**
   * Nags need nagLeft > 0 and an interval of at least 15 s. nagLeft is decremented and persisted
   * before arming, so nagTimes 3 and nagEveryMs 60000 give nags at +1, +2 and +3 minutes; on the
   * third, nagLeft is already 0 and nothing more is armed.
   */
  private static void scheduleNextNag(Context app, LansarelReminderStore.Item item) {
    if (item == null || item.nagLeft <= 0 || item.nagEveryMs < 15_000) return;
    item.nagLeft--;
    LansarelReminderStore.upsert(app, item);
    long next = System.currentTimeMillis() + item.nagEveryMs;
    LansarelReminderScheduler.scheduleNag(app, item.id, next);
  }

  static void dismissTray(Context ctx, int id) {
    // Same effect as silenceFired: the reminder still awaits acknowledgement.
    silenceFired(ctx, id);
  }

  /** Stop sound and nags and remove the notification; the reminder stays awaiting acknowledgement. */
  static void silenceFired(Context ctx, int id) {
    Context app = ctx.getApplicationContext();
    stopSound(app);
    // Sound and nags are stopped even for id <= 0; only removing the notification needs a real id.
    LansarelReminderScheduler.cancelNag(app, id);
    if (id <= 0) return;
    cancelNotif(app, id);
  }

  /** Stop alarms of fired reminders linked to the chat the user opens. */
  static void cancelFiredForChat(Context ctx, String peer, String groupId) {
    Context app = ctx.getApplicationContext();
    // Matches on group id, or on the normalized phone of the peer. Empty values never match, and
    // matched reminders are not acknowledged, only silenced.
    String pp = LansarelApi.normalizePhone(peer);
    for (LansarelReminderStore.Item item : LansarelReminderStore.loadAll(app)) {
      if (item == null || !item.awaitingAck) continue;
      String ig = item.groupId != null ? item.groupId : "";
      boolean match = false;
      if (!TextUtils.isEmpty(groupId) && groupId.equals(ig)) match = true;
      if (!match && !TextUtils.isEmpty(pp) && pp.equals(LansarelApi.normalizePhone(item.peer))) match = true;
      if (!match) continue;
      cancelNotif(app, item.id);
      // stopSound is global, so any match mutes whatever alarm is currently playing, not just that
      // reminder's.
      stopSound(app);
      LansarelReminderScheduler.cancelNag(app, item.id);
    }
  }

  /** Mute alarm only — never cancels notifications / clears status-bar reminders. */
  static void stopSound(Context ctx) {
    // Setting the flag first lets the tone thread leave its loop at its next check even if it is
    // not sleeping when interrupted.
    beepStop = true;
    synchronized (RING_LOCK) {
      if (playingRt != null) {
        try {
          if (Build.VERSION.SDK_INT >= 28) {
            // Looping is switched off before stop on API 28+, where Ringtone supports it.
            playingRt.setLooping(false);
          }
          playingRt.stop();
        } catch (Exception ignored) {
        }
        playingRt = null;
      }
      if (playingMp != null) {
        try {
          playingMp.stop();
        } catch (Exception ignored) {
        }
        try {
          playingMp.release();
        } catch (Exception ignored) {
        }
        playingMp = null;
      }
    }
    try {
      if (beepThread != null) {
        // Interrupting breaks the tone thread out of Thread.sleep, which its catch turns into a
        // loop exit.
        beepThread.interrupt();
        beepThread = null;
      }
    } catch (Exception ignored) {}
    try {
      AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
      if (am != null) am.abandonAudioFocus(null);
    } catch (Exception ignored) {}
  }

  /** True while our ringtone / beep pattern is still audible. */
  static boolean isSoundPlaying() {
    synchronized (RING_LOCK) {
      // A player that throws from isPlaying is treated as silent instead of propagating.
      try {
        if (playingMp != null && playingMp.isPlaying()) return true;
      } catch (Exception ignored) {}
      try {
        if (playingRt != null && playingRt.isPlaying()) return true;
      } catch (Exception ignored) {}
    }
    return beepThread != null && beepThread.isAlive();
  }

  /** Remove alarm notification row(s). */
  static void cancelNotif(Context ctx, int id) {
    // Also stops the per-reminder foreground services, so removing the row ends any sound or
    // ticking they drive.
    AlarmSoundService.stop(ctx, id);
    IntervalTickService.stop(ctx, id);
    try {
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      if (nm != null) nm.cancel(notifId(id));
    } catch (Exception ignored) {}
  }

  private static void trySend(Context ctx, LansarelReminderStore.Item item) {
    // Nothing is sent without a session token, or when there is neither text nor media; sendText
    // wins over body.
    String tok = SessionPrefs.getToken(ctx);
    if (TextUtils.isEmpty(tok)) return;
    String text = !TextUtils.isEmpty(item.sendText) ? item.sendText : item.body;
    boolean hasMedia = !TextUtils.isEmpty(item.chatMediaUrl);
    if (TextUtils.isEmpty(text) && !hasMedia) return;
    if (text == null) text = "";
    item.syncPrimaryRecipients();
    // Copies the recipient lists and falls back to the single groupId / peer only when the list is
    // empty.
    java.util.List<String> groupIds = new ArrayList<>(item.groupIds);
    if (groupIds.isEmpty() && !TextUtils.isEmpty(item.groupId)) {
      groupIds.add(item.groupId);
    }
    java.util.List<String> peers = new ArrayList<>(item.peers);
    if (peers.isEmpty() && !TextUtils.isEmpty(item.peer)) {
      peers.add(item.peer);
    }
    String typ = "text";
    String filename = null;
    String mediaUrl = null;
    // The media kind picks the message type and a placeholder filename; any unknown kind is sent
    // as an image.
    if (hasMedia) {
      mediaUrl = item.chatMediaUrl;
      String mk = item.chatMediaKind != null ? item.chatMediaKind : "";
      if ("video".equals(mk)) {
        typ = "video";
        filename = "video.mp4";
      } else if ("audio".equals(mk)) {
        typ = "audio";
        filename = "voice.m4a";
      } else if ("file".equals(mk)) {
        typ = "file";
        filename = "file.bin";
      } else {
        typ = "image";
        filename = "photo.jpg";
      }
    }
    // Each send is wrapped separately so one failing recipient does not stop the rest; groups are
    // sent before direct peers.
    for (String gid : groupIds) {
      if (TextUtils.isEmpty(gid)) continue;
      try {
        LansarelApi.sendGroupMessage(ctx, tok, gid, typ, text, mediaUrl, filename, null);
      } catch (Exception ignored) {
      }
    }
    for (String peer : peers) {
      if (TextUtils.isEmpty(peer)) continue;
      try {
        LansarelApi.sendMessage(
            ctx,
            tok,
            peer,
            typ,
            text,
            mediaUrl,
            filename,
            null);
      } catch (Exception ignored) {
      }
    }
  }

  static void launchFiredScreen(Context ctx, int reminderId) {
    // Invalid ids are ignored, and a failed activity start is swallowed so sound and notification
    // still proceed.
    if (reminderId <= 0) return;
    try {
      ctx.startActivity(RemindFiredActivity.intent(ctx, reminderId));
    } catch (Exception ignored) {
    }
  }

  /**
   * Builds the ongoing, non-auto-cancel alarm notification, which stays until cancelNotif removes
   * it. Request codes are offset per action; for id 7: open 94008, silence 98008, ack 98508, chat
   * 99008.
   */
  static void showNotif(Context ctx, LansarelReminderStore.Item item, boolean playBeep, boolean skipSound) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return;
    Intent open = RemindFiredActivity.intent(ctx, item.id);
    PendingIntent piOpen = PendingIntent.getActivity(
        ctx, item.id + NOTIF_BASE, open, LansarelUi.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    Intent sil = new Intent(ctx, LansarelReminderReceiver.class);
    sil.setAction(ACTION_SILENCE);
    sil.putExtra("reminder_id", item.id);
    PendingIntent piSil = PendingIntent.getBroadcast(
        ctx, item.id + 98001, sil, LansarelUi.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    Intent ack = new Intent(ctx, LansarelReminderReceiver.class);
    ack.setAction(ACTION_ACK);
    ack.putExtra("reminder_id", item.id);
    PendingIntent piAck = PendingIntent.getBroadcast(
        ctx, item.id + 98501, ack, LansarelUi.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    // An empty title falls back to the string resource, and an empty body falls back to the title.
    String title = TextUtils.isEmpty(item.title) ? ctx.getString(R.string.remind_notif_title) : item.title;
    String body = TextUtils.isEmpty(item.body) ? title : item.body;
    ensureChannel(ctx);
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHAN)
        .setSmallIcon(R.drawable.ic_stat_lansarel)
        .setContentTitle(title)
        .setContentText(body)
        .setContentIntent(piOpen)
        .setFullScreenIntent(piOpen, true)
        .setAutoCancel(false)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .addAction(0, ctx.getString(R.string.remind_ack), piAck)
        .addAction(0, ctx.getString(R.string.remind_silence), piSil);
    // A "sound" reminder tied to a peer or group can show that chat's media and avatar.
    boolean soundReminder =
        "sound".equals(item.kind)
            && (!TextUtils.isEmpty(item.peer) || !TextUtils.isEmpty(item.groupId));
    // Picture order: first alarm photo, then chat media for sound reminders. With a picture,
    // BigPictureStyle is used and the large icon is hidden when expanded; otherwise long text plus
    // an avatar, falling back to avatarUri.
    Bitmap lead = loadFirstAlarmPhoto(ctx, item);
    if (lead == null && soundReminder) lead = loadChatMediaBitmap(ctx, item);
    if (lead != null) {
      b.setLargeIcon(lead);
      b.setStyle(
          new NotificationCompat.BigPictureStyle()
              .bigPicture(lead)
              .bigLargeIcon((Bitmap) null)
              .setSummaryText(body));
    } else {
      b.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
      Bitmap avatar =
          soundReminder
              ? loadAvatarBitmap(ctx, item.chatAvatarUrl)
              : loadAvatarBitmap(ctx, item != null ? item.avatarUri : null);
      if (avatar == null && item != null) avatar = loadAvatarBitmap(ctx, item.avatarUri);
      if (avatar != null) b.setLargeIcon(avatar);
    }
    PendingIntent piChat = chatPending(ctx, item);
    if (piChat != null) {
      b.addAction(0, ctx.getString(R.string.remind_open_chat), piChat);
    }
    b.addAction(0, ctx.getString(R.string.remind_open_calendar), piOpen);
    // Audio is played separately — keep the notification itself silent.
    b.setSilent(true);
    b.setSound(null);
    if (playBeep) {
      // Standard vibrate timing: no delay, then 400 ms on, 200 off, 400 on, 200 off, 600 on.
      b.setVibrate(new long[] {0, 400, 200, 400, 200, 600});
      b.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
    } else {
      b.setVibrate(null);
    }
    Notification n = b.build();
    // Posting with the reminder's fixed id replaces any earlier row for the same reminder.
    nm.notify(notifId(item.id), n);
  }

  /** Send-chat / sound reminder: use chat media as big picture when present. */
  private static Bitmap loadChatMediaBitmap(Context ctx, LansarelReminderStore.Item item) {
    if (item == null || TextUtils.isEmpty(item.chatMediaUrl)) return null;
    String mk = item.chatMediaKind != null ? item.chatMediaKind : "";
    // Audio and text media have nothing to decode; other kinds are tried and give null if decoding
    // fails.
    if ("audio".equals(mk) || "text".equals(mk)) return null;
    String url = item.chatMediaUrl;
    // Values without a scheme or absolute path are treated as server-relative and resolved through
    // LansarelApi.absoluteUrl.
    if (!url.startsWith("http") && !url.startsWith("content:") && !url.startsWith("file:") && !url.startsWith("/")) {
      url = LansarelApi.absoluteUrl(ctx, url);
    }
    return loadBitmapScaled(ctx, url, 1024);
  }

  /** First alarm photo as big-picture thumbnail. */
  private static Bitmap loadFirstAlarmPhoto(Context ctx, LansarelReminderStore.Item item) {
    if (item == null || item.photoUris == null || item.photoUris.isEmpty()) return null;
    // Only the first photo is used.
    return loadBitmapScaled(ctx, item.photoUris.get(0), 1024);
  }

  private static Bitmap loadAvatarBitmap(Context ctx, String uri) {
    return loadBitmapScaled(ctx, uri, 256);
  }

  private static Bitmap loadBitmapScaled(Context ctx, String uri, int maxEdge) {
    if (TextUtils.isEmpty(uri)) return null;
    try {
      InputStream in;
      if (uri.startsWith("http://") || uri.startsWith("https://")) {
        HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(12000);
        c.setInstanceFollowRedirects(true);
        in = c.getInputStream();
      } else if (uri.startsWith("/") && !uri.startsWith("//")) {
        in = new FileInputStream(uri);
      } else if (uri.startsWith("file://")) {
        String path = Uri.parse(uri).getPath();
        in = path != null ? new FileInputStream(path) : null;
      } else {
        in = ctx.getContentResolver().openInputStream(Uri.parse(uri));
      }
      if (in == null) return null;
      try (InputStream streamToClose = in) {
        Bitmap bmp = BitmapFactory.decodeStream(streamToClose);
        if (bmp == null) return null;
        // Shrinks to fit maxEdge keeping aspect ratio: 3000x2000 with 1024 gives f = min(0.341,
        // 0.512), so 1024x683. Smaller images are returned unscaled.
        if (bmp.getWidth() > maxEdge || bmp.getHeight() > maxEdge) {
          float f = Math.min(maxEdge / (float) bmp.getWidth(), maxEdge / (float) bmp.getHeight());
          int w = Math.max(1, Math.round(bmp.getWidth() * f));
          int h = Math.max(1, Math.round(bmp.getHeight() * f));
          Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
          // The original is recycled only when createScaledBitmap returned a separate bitmap.
          if (scaled != bmp) bmp.recycle();
          return scaled;
        }
        return bmp;
      }
    } catch (Exception ignored) {
      return null;
    }
  }

  private static PendingIntent chatPending(Context ctx, LansarelReminderStore.Item item) {
    Intent ch = RemindersActivity.chatIntent(ctx, item);
    // No chat intent means the notification gets no "open chat" button.
    if (ch == null) return null;
    return PendingIntent.getActivity(
        ctx, item.id + NOTIF_BASE + 5000, ch, LansarelUi.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
  }

  /** Match reminder volume slider to system alarm stream (0–100%). */
  static void applyAlarmVolume(Context ctx, LansarelReminderStore.Item item) {
    // Sets the system alarm stream, not just this player, so it affects other alarms too. A null
    // item uses 90%; the percentage is clamped to 0–100 and the target is at least 1, e.g. max 7
    // at 50% gives round(3.5) = 4, and 0% gives 1.
    try {
      AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
      if (am == null) return;
      int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
      if (max <= 0) return;
      float pct = item != null ? Math.max(0f, Math.min(100f, item.volumePercent)) : 90f;
      int target = Math.max(1, Math.round(max * (pct / 100f)));
      am.setStreamVolume(AudioManager.STREAM_ALARM, target, 0);
    } catch (Exception ignored) {
    }
  }

  /**
   * Order: bundled beep for "beep3", then the stored URI, then the default alarm, then the default
   * notification sound.
   */
  static Uri alarmSoundUri(Context ctx, LansarelReminderStore.Item item) {
    if ("beep3".equals(item.soundKind)) return beep3SoundUri(ctx);
    if (!TextUtils.isEmpty(item.soundUri)) {
      try {
        return Uri.parse(item.soundUri);
      } catch (Exception ignored) {
      }
    }
    Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    return u;
  }

  private static void playAlarm(Context ctx, LansarelReminderStore.Item item) {
    try {
      applyAlarmVolume(ctx, item);
      // The player volume is scaled by the same percentage on top of the stream volume set just
      // above.
      float vol =
          item != null ? Math.max(0f, Math.min(1f, item.volumePercent / 100f)) : 1f;
      if (item != null && "beep3".equals(item.soundKind)) {
        playBeep3Pattern(ctx, true);
        return;
      }
      Uri uri = null;
      if (item != null && !TextUtils.isEmpty(item.soundUri)) {
        try {
          uri = Uri.parse(item.soundUri);
        } catch (Exception ignored) {
        }
      }
      // MediaPlayer is used for audio, voice or video kinds, and for any content: or file: URI
      // whatever the kind; everything else goes to Ringtone.
      if (uri != null && item != null
          && (("audio".equals(item.soundKind))
              || ("voice".equals(item.soundKind))
              || ("video".equals(item.soundKind)
                  || uri.toString().startsWith("content:")
                  || uri.toString().startsWith("file:")))) {
        MediaPlayer mp = null;
        try {
          mp = new MediaPlayer();
          mp.setAudioAttributes(
              new AudioAttributes.Builder()
                  .setUsage(AudioAttributes.USAGE_ALARM)
                  .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                  .build());
          mp.setDataSource(ctx, uri);
          mp.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
          mp.setLooping(false);
          mp.setVolume(vol, vol);
          // prepare is synchronous, so a bad source throws here and falls back to the ringtone
          // path.
          mp.prepare();
          synchronized (RING_LOCK) {
            if (playingMp != null) {
              try {
                playingMp.release();
              } catch (Exception ignored) {}
            }
            if (playingRt != null) {
              try {
                playingRt.stop();
              } catch (Exception ignored) {}
              playingRt = null;
            }
            playingMp = mp;
          }
          mp.start();
          return;
        } catch (Exception ignored) {
          // fall through to ringtone
          synchronized (RING_LOCK) {
            // A player already installed in playingMp is left for stopSound to release; only an
            // uninstalled one is released here.
            if (mp != null && mp != playingMp) {
              try {
                mp.release();
              } catch (Exception ignored2) {}
            }
          }
        }
      }
      // Ringtone fallback: the default alarm, else the default notification sound; with neither it
      // returns silently.
      if (uri == null) {
        uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
      }
      Ringtone rt = RingtoneManager.getRingtone(
          ctx, uri != null ? uri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
      if (rt == null) return;
      // Usage, looping and per-ringtone volume are only applied on API 28+, where Ringtone
      // supports them.
      if (Build.VERSION.SDK_INT >= 28) {
        rt.setAudioAttributes(
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        rt.setLooping(false);
        rt.setVolume(vol);
      }
      synchronized (RING_LOCK) {
        if (playingRt != null) {
          try {
            playingRt.stop();
          } catch (Exception ignored) {}
        }
        if (playingMp != null) {
          try {
            playingMp.release();
          } catch (Exception ignored) {}
          playingMp = null;
        }
        playingRt = rt;
      }
      rt.play();
    } catch (Exception ignored) {
    }
  }

  /** Bundled three-beep sound resource. */
  static Uri beep3SoundUri(Context ctx) {
    // Builds an android.resource URI from the package name and the numeric resource id.
    return Uri.parse(
        ContentResolver.SCHEME_ANDROID_RESOURCE
            + "://"
            + ctx.getPackageName()
            + "/"
            + R.raw.remind_beep3);
  }

  /**
   * Mutes anything playing, then plays the bundled beep. With asAlarm it plays once and calls
   * stopSound on completion, so isSoundPlaying turns false; otherwise it loops until stopped.
   */
  private static void playBeep3Pattern(Context ctx, boolean asAlarm) {
    stopSound(ctx);
    beepStop = false;
    try {
      MediaPlayer mp = new MediaPlayer();
      mp.setAudioAttributes(
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ALARM)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build());
      mp.setDataSource(ctx, beep3SoundUri(ctx));
      mp.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
      mp.setLooping(!asAlarm);
      mp.setVolume(1f, 1f);
      mp.prepare();
      synchronized (RING_LOCK) {
        if (playingMp != null) {
          try {
            playingMp.release();
          } catch (Exception ignored) {}
        }
        if (playingRt != null) {
          try {
            playingRt.stop();
          } catch (Exception ignored) {}
          playingRt = null;
        }
        playingMp = mp;
      }
      mp.setOnCompletionListener(
          m -> {
            if (asAlarm) stopSound(ctx);
          });
      mp.start();
    } catch (Exception ignored) {
      // Fallback tone generator if resource fails
      beepThread =
          new Thread(
              () -> {
                // Fallback: up to three 1 s tones with 500 ms gaps and no gap after the last,
                // about 4 s in all, ending early on beepStop or interrupt.
                ToneGenerator tg = null;
                try {
                  tg = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                  int n = 0;
                  while (n < 3 && !beepStop) {
                    try {
                      tg.startTone(93, 1000);
                      Thread.sleep(1000);
                      if (n < 2 && !beepStop) Thread.sleep(500);
                    } catch (InterruptedException ie) {
                      break;
                    }
                    n++;
                  }
                } catch (Exception ignored2) {
                } finally {
                  if (tg != null) {
                    try {
                      tg.release();
                    } catch (Exception ignored3) {}
                  }
                }
              },
              "lansarel-beep3");
      beepThread.start();
    }
  }

  static void ensureChannel(Context ctx) {
    // Channels exist only on API 26+, so older versions need nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return;
    // Delete other lansarel_remind* channels so only CHAN remains.
    try {
      for (NotificationChannel old : nm.getNotificationChannels()) {
        String oid = old.getId();
        if (oid == null || !oid.startsWith("lansarel_remind")) continue;
        if (CHAN.equals(oid)) continue;
        nm.deleteNotificationChannel(oid);
      }
    } catch (Exception ignored) {}
    // Recreating an existing channel id only updates its name and description; importance and
    // sound keep the user's settings.
    NotificationChannel ch = new NotificationChannel(
        CHAN,
        ctx.getString(R.string.remind_channel_name),
        NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription(ctx.getString(R.string.remind_channel_desc));
    ch.enableVibration(true);
    // High importance with DND bypass lets the full-screen alarm appear; vibration stays enabled
    // while sound is off.
    ch.setBypassDnd(true);
    ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    // Silent channel; alarm audio is played separately.
    ch.setSound(null, null);
    nm.createNotificationChannel(ch);
  }

  /** Reminder alarm channel is not blocked in system settings. */
  static boolean channelEnabled(Context ctx) {
    // Reports enabled when it can't tell (pre-O, no manager, channel not yet created); false only
    // when the user set importance to none.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return true;
    NotificationChannel ch = nm.getNotificationChannel(CHAN);
    if (ch == null) return true;
    return ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  /**
   * For reminder id 7 this gives 94008, the same number used as the open intent's request code.
   */
  static int notifId(int reminderId) {
    return NOTIF_BASE + reminderId;
  }
}

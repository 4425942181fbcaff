package com.lansarel.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Map;

/**
 * Фоновая служба на переднем плане: пока есть сессия, раз в {@link #POLL_MS} проверяет
 * непрочитанные и показывает уведомление о новых сообщениях, обновляет бейдж значка.
 */
public class LansarelForegroundService extends Service {

    /** Постоянное уведомление самой службы. */
    public static final String CHANNEL_SERVICE = "lansarel_service";
    /** Уведомления о сообщениях и прочие важные оповещения (погода и т. п.). */
    public static final String CHANNEL_ALERT = "lansarel_alert_sdk31";
    private static final int SERVICE_NOTIF_ID = 7400;
    private static final long POLL_MS = 30_000L;

    private volatile Thread poller;

    public static void start(Context ctx) {
        Context app = ctx.getApplicationContext();
        ContextCompat.startForegroundService(app, new Intent(app, LansarelForegroundService.class));
    }

    public static void stop(Context ctx) {
        Context app = ctx.getApplicationContext();
        app.stopService(new Intent(app, LansarelForegroundService.class));
    }

    /** Уведомления разрешены (с API 33 — ещё и runtime-разрешение). */
    public static boolean canPostNotifications(Context ctx) {
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    }

    /** Создаёт каналы, в которые пишет приложение; повторный вызов ничего не меняет. */
    public static void ensureNotificationChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel service = new NotificationChannel(CHANNEL_SERVICE,
                ctx.getString(R.string.notif_channel_service), NotificationManager.IMPORTANCE_MIN);
        service.setShowBadge(false);
        nm.createNotificationChannel(service);
        NotificationChannel alert = new NotificationChannel(CHANNEL_ALERT,
                ctx.getString(R.string.notif_channel_alert), NotificationManager.IMPORTANCE_HIGH);
        alert.enableVibration(true);
        nm.createNotificationChannel(alert);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureNotificationChannels(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureNotificationChannels(this);
        startForeground(SERVICE_NOTIF_ID, buildServiceNotification());
        if (TextUtils.isEmpty(SessionPrefs.getToken(this))) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (poller == null) {
            Thread t = new Thread(this::pollLoop, "lansarel-fg-poll");
            poller = t;
            t.start();
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LansarelAlarmScheduler.scheduleResurrectAfterTaskRemoved(this);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Thread t = poller;
        poller = null;
        if (t != null) t.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void pollLoop() {
        while (poller == Thread.currentThread()) {
            String token = SessionPrefs.getToken(this);
            if (TextUtils.isEmpty(token)) {
                stopSelf();
                return;
            }
            try {
                pollOnce(token);
            } catch (Exception ignored) {
                // The next round tries again.
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Один опрос: контакты, новые непрочитанные — уведомления, бейдж. */
    void pollOnce(String token) throws Exception {
        LansarelApi.ContactsFetchResult cf = LansarelApi.fetchContacts(this, token);
        Map<String, ContactItem> grown = UnreadSnapshotStore.diffAndStore(this, cf.contacts);
        for (ContactItem c : grown.values()) {
            notifyNewMessages(c);
        }
        AppBadge.applyFromContacts(this, cf.contacts);
    }

    private void notifyNewMessages(ContactItem c) {
        if (!canPostNotifications(this)) return;
        Intent open = new Intent(this, MainActivity.class)
                .setAction(MainActivity.ACTION_OPEN_CHAT_FROM_NOTIF)
                .putExtra(MainActivity.EXTRA_OPEN_PEER, c.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int id = LansarelChatPushNotifs.dmNotifId(c.id);
        PendingIntent pi = PendingIntent.getActivity(this, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ALERT)
                .setSmallIcon(R.drawable.ic_stat_lansarel)
                .setContentTitle(c.title)
                .setContentText(getString(R.string.notif_new_messages_fmt, c.unreadCount))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        NotificationOpenPrefs.saveDm(this, c.id, c.title);
        try {
            NotificationManagerCompat.from(this).notify(id, n);
        } catch (SecurityException ignored) {
        }
    }

    private Notification buildServiceNotification() {
        Intent main = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, SERVICE_NOTIF_ID, main,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_SERVICE)
                .setSmallIcon(R.drawable.ic_stat_lansarel)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notif_service_running))
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }
}

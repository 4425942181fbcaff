package com.lansarel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Push from the server (FCM data messages): a new message is cached (LansarelPushSyncHelper) and
 * shown as a notification whose tap opens that chat through MainActivity; walkie and radio-nanny
 * pushes go to their helpers; a new FCM token is registered with the server.
 */
public class LansarelFcmService extends FirebaseMessagingService {

    private static final String CHAN_CHAT = "lansarel_chat_messages";

    @Override
    public void onNewToken(@NonNull String token) {
        LansarelFcmHelper.registerWithServerIfPossible(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        handle(this, message.getData());
    }

    static void handle(Context ctx, Map<String, String> data) {
        if (data == null || data.isEmpty()) return;
        String kind = data.get("kind");
        if ("new_message".equals(kind) || "new_group_message".equals(kind)) {
            LansarelPushSyncHelper.onIncomingPush(ctx, data);
            notifyMessage(ctx, data, "new_group_message".equals(kind));
        } else if ("walkie_boost".equals(kind)) {
            WalkieBoostHelper.applyFromPush(ctx, data.get("roomId"),
                    "1".equals(data.get("remoteBoost")) || "true".equals(data.get("remoteBoost")),
                    data.get("audioUrl"));
        } else if ("walkie_clip".equals(kind)) {
            WalkieBoostHelper.playClip(ctx, data.get("audioUrl"));
        } else if ("walkie_call_end".equals(kind)) {
            WalkieBoostHelper.clearCallUi(ctx);
        } else if ("radio_nanny_audio_request".equals(kind)) {
            long ms;
            try {
                ms = Long.parseLong(data.get("durationMs"));
            } catch (Exception e) {
                ms = 0L;
            }
            // FCM keeps "from" for itself (getData() drops it), so the requester comes under the sender keys.
            RadioNannyMonitorBridge.triggerAudioRequest(ctx, data.get("requestId"),
                    first(data.get("sender"), data.get("senderPhone"), data.get("fromPhone")), ms);
        }
    }

    /**
     * One notification per conversation (LansarelChatPushNotifs ids, so opening the chat cancels
     * it). The tap goes to MainActivity with ACTION_OPEN_CHAT_FROM_NOTIF; the target is also saved
     * in NotificationOpenPrefs for a tap whose intent arrives without extras.
     */
    private static void notifyMessage(Context ctx, Map<String, String> data, boolean group) {
        String sender = first(data.get("sender"), data.get("from"), data.get("senderPhone"), data.get("fromPhone"));
        String groupId = first(data.get("groupId"), data.get("group_id"));
        String groupName = first(data.get("groupName"), data.get("group_name"));
        if (group ? TextUtils.isEmpty(groupId) : TextUtils.isEmpty(sender)) return;
        // The chat open on screen and muted there: no notification.
        if (ChatInChatMute.isSilencedNow(ctx, group ? ChatInChatMute.groupKey(groupId) : ChatInChatMute.dmKey(sender))) return;
        String title = first(data.get("pushTitle"), data.get("senderName"), group ? groupName : null, group ? groupId : sender);
        String body = first(data.get("pushBody"), data.get("msgText"), data.get("msg_text"));
        Intent open = new Intent(ctx, MainActivity.class);
        open.setAction(MainActivity.ACTION_OPEN_CHAT_FROM_NOTIF);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int id;
        if (group) {
            open.putExtra("kind", "new_group_message");
            open.putExtra("groupId", groupId);
            open.putExtra("groupName", groupName != null ? groupName : "");
            NotificationOpenPrefs.saveGroup(ctx, groupId, groupName);
            id = LansarelChatPushNotifs.groupNotifId(groupId);
        } else {
            open.putExtra(MainActivity.EXTRA_OPEN_PEER, sender);
            NotificationOpenPrefs.saveDm(ctx, sender, title);
            id = LansarelChatPushNotifs.dmNotifId(sender);
        }
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHAN_CHAT,
                    ctx.getString(R.string.push_chat_channel), NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHAN_CHAT)
                .setSmallIcon(R.drawable.ic_stat_lansarel)
                .setContentTitle(title)
                .setContentText(body != null ? body : "")
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pi);
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return;
        nm.notify(id, b.build());
    }

    private static String first(String... vals) {
        for (String v : vals) {
            if (!TextUtils.isEmpty(v)) return v.trim();
        }
        return null;
    }
}

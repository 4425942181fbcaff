package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A push as Firebase hands it to the app's messaging service; the tap as the tray sends it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatPushTest extends ChatTestBase {

    private LansarelFcmService service() {
        return Robolectric.buildService(LansarelFcmService.class).get();
    }

    private static RemoteMessage push(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("lansarel@fcm.googleapis.com");
        for (int k = 0; k + 1 < kv.length; k += 2) b.addData(kv[k], kv[k + 1]);
        return b.build();
    }

    @Test
    public void messagePushShowsANotificationWhoseTapOpensThatChat() throws Exception {
        ChatMessage m = LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "Ты где?", null, null);
        service().onMessageReceived(push("kind", "new_message", "sender", peer.phone,
                "msgId", m.id, "msgText", "Ты где?", "msgTs", String.valueOf(m.ts), "senderName", "Борис"));

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(LansarelChatPushNotifs.dmNotifId(peer.phone));
        assertNotNull(n);
        assertEquals("Борис", shadowOf(n).getContentTitle().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.ACTION_OPEN_CHAT_FROM_NOTIF, tap.getAction());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent chat = shadowOf(main).getNextStartedActivity();
        while (chat != null && !ChatActivity.class.getName().equals(chat.getComponent().getClassName())) {
            chat = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(chat);
        assertEquals(peer.phone, chat.getStringExtra("extra_phone"));

        // Opening the chat clears the conversation's notification; the chat, given only the phone, finds the name.
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        assertNull(shadowOf(nm).getNotification(LansarelChatPushNotifs.dmNotifId(peer.phone)));
        waitUntil(() -> "Борис".equals(((TextView) a.findViewById(R.id.toolbar_chat_title)).getText().toString()));
    }

    @Test
    public void pushSyncFetchesTheThreadIntoTheCacheAndLeavesItUnread() throws Exception {
        ChatMessage m = LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "Ты где?", null, null);
        // The worker a push enqueues, run by hand (the host runs no jobs), on this server alone.
        LansarelApi.setManualServerSelection(ctx, true);
        LansarelApi.setManualSelectedBase(ctx, server.baseUrl());
        Data in = new Data.Builder().putString(LansarelPushSyncHelper.KEY_KIND, LansarelPushSyncHelper.KIND_DM)
                .putString(LansarelPushSyncHelper.KEY_PEER, peer.phone).build();
        new LansarelPushSyncWorker(ctx, new WorkerParameters(UUID.randomUUID(), in, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null)).doWork();
        assertEquals(m.id, LansarelChatTailCache.loadDm(ctx, peer.phone).get(0).id);
        // Only the chat's read mark reads it.
        assertEquals(1, LansarelApi.fetchContacts(ctx, me.token).contacts.get(0).unreadCount);
    }

    @Test
    public void pushedMessageFromANumberOutsidePlus7ShowsInTheChatOffline() throws Exception {
        LansarelApi.AuthResult olena = account("+380501234567", "Олена");
        ChatMessage m = LansarelApi.sendMessage(ctx, olena.token, me.phone, "text", "Я в Киеве", null, null);
        service().onMessageReceived(push("kind", "new_message", "sender", olena.phone,
                "msgId", m.id, "msgText", "Я в Киеве", "msgTs", String.valueOf(m.ts)));
        server.close();
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class,
                new Intent(ctx, ChatActivity.class).putExtra("extra_phone", olena.phone)).setup().get();
        List<ChatMessage> shown = ((ChatAdapter) ((RecyclerView) a.findViewById(R.id.rv_messages)).getAdapter()).getItems();
        assertEquals(1, shown.size());
        assertEquals("Я в Киеве", shown.get(0).text);
    }

    @Test
    public void pushForTheOpenChatMutedThereShowsNothing() throws Exception {
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class,
                new Intent(ctx, ChatActivity.class).putExtra("extra_phone", peer.phone)).setup().get();
        a.findViewById(R.id.chat_in_chat_mute_btn).performClick();
        ChatMessage m = LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "Тихо", null, null);
        service().onMessageReceived(push("kind", "new_message", "sender", peer.phone,
                "msgId", m.id, "msgText", "Тихо", "msgTs", String.valueOf(m.ts)));
        assertNull(shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(
                LansarelChatPushNotifs.dmNotifId(peer.phone)));
    }

    @Test
    public void groupPushUsesTheGroupKeyAndOpensTheGroup() {
        service().onMessageReceived(push("kind", "new_group_message", "groupId", "g42", "groupName", "Дача",
                "sender", peer.phone, "msgText", "Едем?"));
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(LansarelChatPushNotifs.groupNotifId("g42"));
        assertNotNull(n);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("new_group_message", tap.getStringExtra("kind"));
        assertEquals("g42", tap.getStringExtra("groupId"));
    }

    @Test
    public void groupTapFromTheTrayWithASenderOpensNoDirectChatAfterRotation() {
        // A tap on the system tray's push hands the push's data to the app as extras, sender included.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(ctx, MainActivity.class).putExtra("kind", "new_group_message")
                        .putExtra("groupId", "g42").putExtra("sender", peer.phone)).setup();
        boolean groupOpened = false;
        for (Intent i; (i = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
            groupOpened |= i.getComponent() != null && "g42".equals(i.getStringExtra("lansarel_gc_group_id"))
                    && GroupChatActivity.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(groupOpened);

        main.recreate();
        for (Intent i; (i = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
            assertNotEquals("a direct chat with the sender opened", ChatActivity.class.getName(),
                    i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
    }

    @Test
    public void pushWithoutSenderShowsNothing() {
        service().onMessageReceived(push("kind", "new_message", "msgText", "?"));
        List<Notification> all = shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(0, all.size());
    }

    @Test
    public void radioNannyAudioRequestPushReachesTheMonitorWithItsDuration() {
        service().onMessageReceived(push("kind", "radio_nanny_audio_request", "requestId", "rq1",
                "fromPhone", peer.phone, "durationMs", "15000", "requestedAt", "1700000000000"));
        Intent i = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(RadioNannyActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("rq1", i.getStringExtra(RadioNannyActivity.EXTRA_AUDIO_REQUEST_ID));
        assertEquals(15000L, i.getLongExtra(RadioNannyActivity.EXTRA_AUDIO_REQUEST_MS, 0L));
    }

    @Test
    public void newTokenIsRegisteredWithTheServer() throws Exception {
        service().onNewToken("fcm-token-1");
        waitUntil(() -> {
            synchronized (server.state()) {
                return me.phone.equals(server.state().pushTokens.get("fcm-token-1"));
            }
        });
    }
}

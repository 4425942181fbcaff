package com.lansarel.app;

import static com.lansarel.app.HomeStartTest.account;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lansarel.stubs.LansarelStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The background service: its channels, and a message that arrives between two polls becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class HomeBackgroundTest {

    private LansarelStubServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = new LansarelStubServer().start(0);
        ctx = RuntimeEnvironment.getApplication();
        ApiBaseStore.setActiveBase(ctx, server.baseUrl());
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void newMessageBetweenPollsIsNotified() throws Exception {
        LansarelApi.AuthResult peer = account(ctx, "+79120003344", "Борис");
        LansarelApi.AuthResult me = account(ctx, "+79120001122", "Анна");
        SessionPrefs.save(ctx, me.token, me.phone, me.role);
        LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "старое", null, null);
        LansarelForegroundService svc = Robolectric.buildService(LansarelForegroundService.class).create().get();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("lansarel_alert_sdk31"));
        int id = LansarelChatPushNotifs.dmNotifId(peer.phone);
        svc.pollOnce(me.token);
        // The first poll only remembers what is already unread.
        assertNull(shadowOf(nm).getNotification(id));
        LansarelApi.sendMessage(ctx, peer.token, me.phone, "text", "новое", null, null);
        svc.pollOnce(me.token);
        Notification n = shadowOf(nm).getNotification(id);
        assertNotNull(n);
        assertEquals("lansarel_alert_sdk31", n.getChannelId());
        assertEquals(MainActivity.ACTION_OPEN_CHAT_FROM_NOTIF,
                shadowOf(n.contentIntent).getSavedIntent().getAction());
        assertEquals(peer.phone, shadowOf(n.contentIntent).getSavedIntent().getStringExtra(MainActivity.EXTRA_OPEN_PEER));
    }
}

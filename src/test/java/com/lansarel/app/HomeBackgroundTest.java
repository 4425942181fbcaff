package com.lansarel.app;

import static com.lansarel.app.HomeStartTest.account;
import static com.lansarel.app.HomeStartTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import androidx.work.WorkManager;

import com.lansarel.stubs.LansarelStubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The background: the service's channels and polls, re-arming at boot (service, work, keep-alive and
 * cache alarms), the resurrect tick after the task is swiped, and the 03:00 cache clear.
 */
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

    /** Started service intents of that class, taken from the record. */
    private int started(Class<?> cls) {
        int n = 0;
        for (Intent i; (i = shadowOf((Application) ctx).getNextStartedService()) != null; ) {
            if (cls.getName().equals(i.getComponent().getClassName())) n++;
        }
        return n;
    }

    /** What each armed alarm addresses: the receiver's simple name, with ":op" for the keep-alive ticks. */
    private List<String> alarms() {
        List<String> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            String op = i.getStringExtra(LansarelAlarmScheduler.EXTRA_OP);
            out.add(i.getComponent().getShortClassName().replace(".", "") + (op != null ? ":" + op : ""));
        }
        return out;
    }

    private ShadowAlarmManager.ScheduledAlarm cacheAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (CacheAlarmReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        }
        return null;
    }

    @Test
    public void bootReArmsServiceWorkAndAlarmsAndSwipeArmsResurrect() throws Exception {
        LansarelApi.AuthResult me = account(ctx, "+79120001122", "Анна");
        SessionPrefs.save(ctx, me.token, me.phone, me.role);
        CacheAlarmScheduler.cancel(ctx);
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        int[] fg = {0};
        // BootReceiver starts the service once; LansarelPollWorker, run by WorkManager, starts it again.
        waitUntil(() -> (fg[0] += started(LansarelForegroundService.class)) >= 2);
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("lansarel_fg_keepalive").get().size());
        List<String> armed = alarms();
        assertTrue(armed.toString(), armed.contains("LansarelAlarmReceiver:slow") && armed.contains("LansarelAlarmReceiver:fast")
                && armed.contains("CacheAlarmReceiver"));
        Robolectric.buildService(LansarelForegroundService.class).create().get().onTaskRemoved(null);
        assertTrue(alarms().contains("LansarelAlarmReceiver:resurrect"));
    }

    @Test
    public void withoutNotificationPermissionUnlockArmsOnlyTheCacheClear() throws Exception {
        shadowOf((Application) ctx).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        LansarelApi.AuthResult me = account(ctx, "+79120001122", "Анна");
        SessionPrefs.save(ctx, me.token, me.phone, me.role);
        CacheAlarmScheduler.cancel(ctx);
        ctx.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        waitUntil(() -> cacheAlarm() != null);
        assertEquals(0, started(LansarelForegroundService.class));
        assertTrue(alarms().toString(), alarms().contains("CacheAlarmReceiver") && !alarms().toString().contains("LansarelAlarmReceiver"));
    }

    @Test
    public void cacheIsClearedAt3AndTheAlarmReArmsUntilTurnedOff() throws Exception {
        File planted = new File(ctx.getCacheDir(), "planted.bin");
        try (FileOutputStream out = new FileOutputStream(planted)) {
            out.write(new byte[4096]);
        }
        // Armed at start: auto-clear is on until the user turns it off.
        ShadowAlarmManager.ScheduledAlarm a = cacheAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(a.triggerAtTime);
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertTrue(a.triggerAtTime > System.currentTimeMillis());
        // Delivered: the one-shot alarm leaves the list and its broadcast goes out.
        ctx.getSystemService(AlarmManager.class).cancel(a.operation);
        a.operation.send();
        waitUntil(() -> !planted.exists() && CachePrefs.getLastClearedMs(ctx) > 0 && cacheAlarm() != null);

        CheckBox auto = Robolectric.buildActivity(CacheSettingsActivity.class).setup().get().findViewById(R.id.cache_settings_auto_3am);
        assertTrue(auto.isChecked());
        auto.performClick();
        assertNull(cacheAlarm());
    }
}

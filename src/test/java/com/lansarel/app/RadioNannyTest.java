package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Radio nanny against the stand-in: "me" runs the screen, "peer" is the other phone, whose app is
 * played through LansarelApi. The microphone is a fed PCM source: a 75% tone while {@link #loud}
 * is set, silence otherwise, at the real 16 kHz rate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RadioNannyTest extends ChatTestBase {

    private static final AtomicBoolean loud = new AtomicBoolean(false);
    private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void mic() {
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.RECORD_AUDIO);
        loud.set(false);
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            long t;

            @Override
            public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
                for (int i = 0; i < len; i++) buf[off + i] = (short) (loud.get() ? 4200 * Math.sin(t++ * 0.25) : 0);
                try {
                    Thread.sleep(Math.max(1, len / 16));
                } catch (InterruptedException e) {
                    return 0;
                }
                return len;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(800, 10));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void quiet() {
        RadioNannyBeaconEngine.get().setLevelListener(null);
        RadioNannyBeaconEngine.get().stop();
        RadioNannySession.clear();
        ShadowAudioRecord.clearSource();
    }

    private RadioNannyActivity open(String roomId) {
        Intent i = new Intent(ctx, RadioNannyActivity.class);
        if (roomId != null) {
            i.putExtra(RadioNannyActivity.EXTRA_ROOM_ID, roomId).putExtra(RadioNannyActivity.EXTRA_SKIP_AUTO_LISTEN, true);
        }
        return Robolectric.buildActivity(RadioNannyActivity.class, i).setup().get();
    }

    private LansarelApi.RadioNannyRoom state(LansarelApi.AuthResult who, String roomId) throws Exception {
        return LansarelApi.fetchRadioNannyState(ctx, who.token, roomId);
    }

    /** Lets the screen's 1.2 s polls run until the condition holds. */
    private static void pollUntil(BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!c.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250));
            Thread.sleep(80);
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }

    private static BooleanSupplier unchecked(ThrowingSupplier s) {
        return () -> {
            try {
                return s.get();
            } catch (Exception e) {
                return false;
            }
        };
    }

    private interface ThrowingSupplier {
        boolean get() throws Exception;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The clips the alert player was given, in order. */
    private List<DataSource> played() {
        List<DataSource> out = new ArrayList<>();
        synchronized (players) {
            for (ShadowMediaPlayer p : players) out.add(p.getDataSource());
        }
        return out;
    }

    private DataSource clip(String mediaPath) {
        return DataSource.toDataSource(server.baseUrl() + mediaPath);
    }

    /** The data bytes a WAV header announces, after checking it is one and holds them. */
    private int wavDataBytes(String mediaPath) throws Exception {
        try (Response r = LansarelApi.httpClient().newCall(new Request.Builder()
                .url(server.baseUrl() + mediaPath).build()).execute()) {
            byte[] b = r.body().bytes();
            assertEquals("RIFF", new String(b, 0, 4, "US-ASCII"));
            assertEquals("WAVE", new String(b, 8, 4, "US-ASCII"));
            int len = (b[40] & 0xff) | (b[41] & 0xff) << 8 | (b[42] & 0xff) << 16 | (b[43] & 0xff) << 24;
            assertTrue(b.length - 44 >= len);
            return len;
        }
    }

    private List<String> startedServices() {
        List<String> out = new ArrayList<>();
        for (Intent i; (i = shadowOf((Application) ctx).getNextStartedService()) != null; ) {
            out.add(i.getComponent().getClassName() + (i.getAction() != null ? "#" + i.getAction() : ""));
        }
        return out;
    }

    private String roomWithBeacon(LansarelApi.AuthResult beacon, LansarelApi.AuthResult observer) throws Exception {
        return LansarelApi.createRadioNannyRoom(ctx, beacon.token, "Радионяня", beacon.phone,
                Collections.singletonList(observer.phone), 35).id;
    }

    private static void press(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    @Test
    public void pickNanniesAndStartDutyAsBeacon() throws Exception {
        LansarelApi.AuthResult third = account("+79120005566", "Вера");
        LansarelApi.addContactByPhone(ctx, me.token, third.phone);
        RadioNannyActivity a = open(null);
        a.findViewById(R.id.rn_btn_pick).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rv_forward)).getChildCount() == 2);
        Dialog d = ShadowDialog.getLatestDialog();
        RecyclerView rv = d.findViewById(R.id.rv_forward);
        rv.getChildAt(0).performClick();
        rv.getChildAt(1).performClick();
        d.findViewById(R.id.btn_forward_send).performClick();
        assertFalse(d.isShowing());
        // Entry 0 of the beacon spinner is this phone.
        assertEquals(0, ((Spinner) a.findViewById(R.id.rn_beacon_spinner)).getSelectedItemPosition());

        a.findViewById(R.id.rn_btn_start).performClick();
        waitUntil(() -> RadioNannySession.beaconActive);
        LansarelApi.RadioNannyRoom r = state(peer, RadioNannySession.roomId);
        assertEquals(me.phone, r.beaconPhone);
        assertEquals(new java.util.HashSet<>(Arrays.asList(peer.phone, third.phone)), new java.util.HashSet<>(r.observers));
        assertEquals(35, r.threshold);
        assertEquals(2, RadioNannyPrefs.load(ctx).observers.size());
        assertEquals(r.id, RadioNannyPrefs.loadBeaconRoom(ctx));
        // Each nanny finds the room's invite card in the chat with the beacon.
        ChatMessage card = LansarelApi.fetchMessages(ctx, third.token, me.phone, null, null, 5).get(0);
        assertTrue(RadioNannyInviteHelper.canOpenMonitor(RadioNannyInviteHelper.inviteOf(card)));
        assertTrue(startedServices().contains(RadioNannyBeaconService.class.getName()));
        assertTrue(RadioNannyBeaconEngine.get().isRunning());
    }

    @Test
    public void beaconRecordsCryAndPostsAlertPhases() throws Exception {
        String roomId = roomWithBeacon(me, peer);
        RadioNannyActivity a = open(roomId);
        waitUntil(() -> RadioNannyBeaconEngine.get().isRunning());
        loud.set(true);
        waitUntil(() -> text(a.getWindow().getDecorView(), R.id.rn_status).equals(a.getString(R.string.radio_nanny_baby_crying)));
        waitUntil(unchecked(() -> state(peer, roomId).needsMyAck && state(peer, roomId).level >= 60));
        Thread.sleep(1000);
        loud.set(false);
        waitUntil(unchecked(() -> !state(peer, roomId).lastAlertMediaUrl.isEmpty()));
        LansarelApi.RadioNannyRoom r = state(peer, roomId);
        assertEquals(1, r.alertHistory.size());
        LansarelApi.RadioNannyAlertEntry e = r.alertHistory.get(0);
        assertFalse(e.ongoing);
        assertTrue(e.peakLevel >= 60);
        // Loud for ~1.5 s, of which the clip holds the last second and the 3 s of quiet after it.
        assertTrue(String.valueOf(e.durationMs), e.durationMs > 3000 && e.durationMs < 6000);
        int full = wavDataBytes(r.lastAlertMediaUrl);
        assertTrue(full > 3 * 32000 && full < 6 * 32000);
        assertEquals(full, wavDataBytes(r.lastAlertPreviewMediaUrl));
    }

    @Test
    public void observerRingsPlaysPreviewThenFullAndAcks() throws Exception {
        String roomId = roomWithBeacon(peer, me);
        RadioNannyActivity a = open(roomId);
        View root = a.getWindow().getDecorView();
        LansarelApi.postRadioNannyLevel(ctx, peer.token, roomId, 42, false);
        pollUntil(() -> text(root, R.id.rn_level_text).startsWith(a.getString(R.string.radio_nanny_level_fmt, 42, 35)));

        String wav = LansarelApi.uploadMedia(ctx, peer.token, new byte[2000], "cry.wav", "audio/wav");
        String id = LansarelApi.postRadioNannyAlert(ctx, peer.token, roomId, "start", null, null, null, null,
                System.currentTimeMillis(), 0, 70).alertId;
        LansarelApi.postRadioNannyAlert(ctx, peer.token, roomId, "preview", id, null, wav, null,
                System.currentTimeMillis(), 0, 70);
        // The alarm ringtone has players of its own; the clips are the ones from the stand-in.
        pollUntil(() -> root.findViewById(R.id.rn_alarm_overlay).getVisibility() == View.VISIBLE
                && played().contains(clip(wav)));
        assertTrue(RadioNannySession.alarmNeedsAck);

        String fullWav = LansarelApi.uploadMedia(ctx, peer.token, new byte[4000], "full.wav", "audio/wav");
        LansarelApi.postRadioNannyAlert(ctx, peer.token, roomId, "full", id, fullWav, null, null,
                System.currentTimeMillis(), 20_000, 80);
        pollUntil(() -> played().contains(clip(fullWav)));
        List<DataSource> p = played();
        assertTrue(p.lastIndexOf(clip(wav)) < p.indexOf(clip(fullWav)));
        assertTrue(p.indexOf(clip(wav)) < p.lastIndexOf(clip(wav)));

        a.findViewById(R.id.rn_btn_ack_alert).performClick();
        waitUntil(() -> root.findViewById(R.id.rn_alarm_overlay).getVisibility() == View.GONE);
        assertFalse(state(me, roomId).needsMyAck);
        assertTrue(state(peer, roomId).alertHistory.get(0).durationMs == 20_000);
    }

    @Test
    public void onePressAcksEveryWaitingAlertOfThisNannyAlone() throws Exception {
        LansarelApi.AuthResult third = account("+79120005566", "Вера");
        String roomId = LansarelApi.createRadioNannyRoom(ctx, peer.token, "Радионяня", peer.phone,
                Arrays.asList(me.phone, third.phone), 35).id;
        for (int i = 0; i < 2; i++) {
            LansarelApi.postRadioNannyAlert(ctx, peer.token, roomId, "start", null, null, null, null,
                    System.currentTimeMillis(), 0, 70);
        }
        RadioNannyActivity a = open(roomId);
        View overlay = a.findViewById(R.id.rn_alarm_overlay);
        pollUntil(() -> overlay.getVisibility() == View.VISIBLE);
        a.findViewById(R.id.rn_btn_ack_alert).performClick();
        waitUntil(() -> overlay.getVisibility() == View.GONE);
        assertFalse(state(me, roomId).needsMyAck);
        assertTrue(state(third, roomId).needsMyAck);
    }

    @Test
    public void thresholdMovesFromObserverToServerAndFromServerToBeacon() throws Exception {
        String roomId = roomWithBeacon(peer, me);
        RadioNannyActivity a = open(roomId);
        SeekBar bar = a.findViewById(R.id.rn_live_threshold);
        waitUntil(() -> text(a.getWindow().getDecorView(), R.id.rn_role_badge).equals(a.getString(R.string.radio_nanny_role_observer)));
        bar.setProgress(55);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitUntil(unchecked(() -> state(peer, roomId).threshold == 60));
        a.finish();

        String mine = roomWithBeacon(me, peer);
        RadioNannyActivity b = open(mine);
        waitUntil(() -> RadioNannyBeaconEngine.get().isRunning());
        LansarelApi.postRadioNannyThreshold(ctx, peer.token, mine, 70);
        SeekBar beaconBar = b.findViewById(R.id.rn_live_threshold);
        pollUntil(() -> beaconBar.getProgress() == 65);
        assertEquals(b.getString(R.string.radio_nanny_threshold_sync, 70), text(b.getWindow().getDecorView(), R.id.rn_live_threshold_label));
    }

    @Test
    public void snapshotOnPushRequestHasTheRequestedLength() throws Exception {
        String roomId = roomWithBeacon(me, peer);
        RadioNannyActivity a = open(roomId);
        waitUntil(() -> RadioNannyBeaconEngine.get().isRunning());
        // The screen's first poll is over before the request exists; later polls wait for the clock.
        handled(ReflectionHelpers.getField(a, "io"));
        String req = LansarelApi.postRadioNannyAudioRequest(ctx, peer.token, roomId);
        // The push brings the request with its duration; the beacon records that long, not 30 s.
        RadioNannyMonitorBridge.triggerAudioRequest(ctx, req, peer.phone, 3000);
        // The request is acknowledged after the clip is posted.
        waitUntil(unchecked(() -> state(peer, roomId).lastBeaconVoiceAt > 0 && state(peer, roomId).audioRequestId.isEmpty()));
        LansarelApi.RadioNannyRoom r = state(peer, roomId);
        assertEquals(peer.phone, r.lastBeaconVoiceTo);
        int bytes = wavDataBytes(r.lastBeaconVoiceMediaUrl);
        assertTrue(String.valueOf(bytes), bytes > 80_000 && bytes < 4 * 32000);
    }

    @Test
    public void pushToTalkFromObserverReachesBeacon() throws Exception {
        String roomId = roomWithBeacon(peer, me);
        RadioNannyActivity a = open(roomId);
        View ptt = a.findViewById(R.id.rn_btn_ptt);
        waitUntil(() -> ptt.getVisibility() == View.VISIBLE);
        loud.set(true);
        press(ptt, MotionEvent.ACTION_DOWN);
        // Held until the recorder has written more than half a second, however slow its start.
        waitUntil(() -> (int) ReflectionHelpers.getField(a, "pttWavDataBytes") > 20_000);
        press(ptt, MotionEvent.ACTION_UP);
        waitUntil(unchecked(() -> !state(peer, roomId).lastNannyVoiceMediaUrl.isEmpty()));
        assertEquals(me.phone, state(peer, roomId).observers.get(0));
        assertTrue(wavDataBytes(state(peer, roomId).lastNannyVoiceMediaUrl) > 16_000);
    }

    @Test
    public void pushToTalkPermissionAnswerStartsNoRoom() throws Exception {
        shadowOf((Application) ctx).denyPermissions(Manifest.permission.RECORD_AUDIO);
        String roomId = roomWithBeacon(peer, me);
        RadioNannyActivity a = open(roomId);
        View ptt = a.findViewById(R.id.rn_btn_ptt);
        waitUntil(() -> ptt.getVisibility() == View.VISIBLE);
        press(ptt, MotionEvent.ACTION_DOWN);
        press(ptt, MotionEvent.ACTION_UP);
        int code = shadowOf(a).getLastRequestedPermission().requestCode;
        a.onRequestPermissionsResult(code, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(text(a.getWindow().getDecorView(), R.id.rn_status).equals(a.getString(R.string.radio_nanny_starting)));
        assertEquals(roomId, RadioNannySession.roomId);
    }

    @Test
    public void withoutOwnPhoneTheSpinnerEntriesAreThePicks() throws Exception {
        LansarelApi.AuthResult third = account("+79120005566", "Вера");
        SessionPrefs.save(ctx, me.token, "", me.role);
        RadioNannyPrefs.save(ctx, Arrays.asList(peer.phone, third.phone), third.phone, 35);
        RadioNannyActivity a = open(null);
        // Without an own phone the entries are the two picks; the second one is chosen.
        Spinner spinner = a.findViewById(R.id.rn_beacon_spinner);
        assertEquals(2, spinner.getCount());
        spinner.setSelection(1);
        a.findViewById(R.id.rn_btn_start).performClick();
        waitUntil(() -> RadioNannySession.observerActive);
        LansarelApi.RadioNannyRoom r = state(peer, RadioNannySession.roomId);
        assertEquals(third.phone, r.beaconPhone);
        assertEquals(Collections.singletonList(peer.phone), r.observers);
    }

    @Test
    public void listenCallsTheBeaconAndBeaconCallPausesTheMicUntilTheCallEnds() throws Exception {
        String roomId = roomWithBeacon(peer, me);
        RadioNannyActivity a = open(roomId);
        waitUntil(() -> RadioNannySession.observerActive);
        a.findViewById(R.id.rn_btn_listen).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(VoiceCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(peer.phone, call.getStringExtra(VoiceCallActivity.EXTRA_PEER));
        a.finish();

        String mine = roomWithBeacon(me, peer);
        RadioNannyActivity b = open(mine);
        View rows = b.findViewById(R.id.rn_nannies_list);
        waitUntil(() -> RadioNannyBeaconEngine.get().isRunning() && ((ViewGroup) rows).getChildCount() == 1);
        ((ViewGroup) rows).getChildAt(0).findViewById(R.id.rn_nanny_call_btn).performClick();
        assertTrue(RadioNannySession.micPausedForCall);
        assertFalse(RadioNannyBeaconEngine.get().isRunning());
        assertEquals(peer.phone, shadowOf(b).getNextStartedActivity().getStringExtra(VoiceCallActivity.EXTRA_PEER));
        // The call ends; the next poll gives the microphone back to the duty.
        RadioNannySession.clearMicPauseForCall();
        pollUntil(() -> RadioNannyBeaconEngine.get().isRunning());
    }

    @Test
    public void beaconEndsDutyAndObserverScreenCloses() throws Exception {
        String roomId = roomWithBeacon(peer, me);
        RadioNannyActivity a = open(roomId);
        waitUntil(() -> RadioNannySession.observerActive);
        assertEquals(roomId, RadioNannyPrefs.loadObserverRoom(ctx));
        LansarelApi.postRadioNannyEndDuty(ctx, peer.token, roomId);
        pollUntil(() -> !RadioNannySession.isLive());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rn_setup_block).getVisibility());
        assertEquals("", RadioNannyPrefs.loadObserverRoom(ctx));

        String mine = roomWithBeacon(me, peer);
        RadioNannyActivity b = open(mine);
        waitUntil(() -> RadioNannyBeaconEngine.get().isRunning());
        b.findViewById(R.id.rn_btn_end_duty).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(unchecked(() -> !state(peer, mine).dutyActive));
        waitUntil(() -> !RadioNannyBeaconEngine.get().isRunning() && !RadioNannySession.isLive());
    }

    @Test
    public void rotatingTheLiveRoomKeepsPollingWithoutACrash() throws Exception {
        String roomId = roomWithBeacon(peer, me);
        Intent i = new Intent(ctx, RadioNannyActivity.class)
                .putExtra(RadioNannyActivity.EXTRA_ROOM_ID, roomId).putExtra(RadioNannyActivity.EXTRA_SKIP_AUTO_LISTEN, true);
        ActivityController<RadioNannyActivity> c = Robolectric.buildActivity(RadioNannyActivity.class, i).setup();
        waitUntil(() -> RadioNannySession.observerActive);
        c.recreate();
        // Past the old screen's next 1.2 s poll tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        View root = c.get().getWindow().getDecorView();
        waitUntil(() -> text(root, R.id.rn_role_badge).equals(c.get().getString(R.string.radio_nanny_role_observer)));
    }

    @Test
    public void lastObserverLeavingEndsTheDuty() throws Exception {
        String roomId = roomWithBeacon(peer, me);
        RadioNannyActivity a = open(roomId);
        waitUntil(() -> RadioNannySession.observerActive);
        a.findViewById(R.id.rn_btn_stop).performClick();
        waitUntil(() -> !RadioNannySession.isLive());
        LansarelApi.RadioNannyRoom r = state(peer, roomId);
        assertFalse(r.dutyActive);
        assertTrue(r.observers.isEmpty());
    }

    @Test
    public void backgroundServicePlaysNewAlertAndBootRestoresDuty() throws Exception {
        String roomId = roomWithBeacon(peer, me);
        RadioNannyPrefs.saveObserverLink(ctx, roomId, peer.phone);
        new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(RadioNannySession.observerActive);
        assertTrue(startedServices().contains(RadioNannyBeaconService.class.getName()));

        RadioNannyBeaconService svc = Robolectric.buildService(RadioNannyBeaconService.class).create().get();
        svc.onStartCommand(null, 0, 1);
        Thread.sleep(500);
        waitUntil(() -> true);
        String wav = LansarelApi.uploadMedia(ctx, peer.token, new byte[2000], "cry.wav", "audio/wav");
        String id = LansarelApi.postRadioNannyAlert(ctx, peer.token, roomId, "start", null, null, null, null,
                System.currentTimeMillis() + 1000, 0, 70).alertId;
        LansarelApi.postRadioNannyAlert(ctx, peer.token, roomId, "preview", id, null, wav, null, 0, 0, 70);
        Thread.sleep(1600);
        svc.onStartCommand(new Intent(RadioNannyBeaconService.ACTION_IMMEDIATE_POLL), 0, 2);
        Intent[] alert = new Intent[1];
        waitUntil(() -> {
            for (Intent i; (i = shadowOf((Application) ctx).getNextStartedService()) != null; ) {
                if (RadioNannyAlertPlaybackService.ACTION_ALERT.equals(i.getAction())) alert[0] = i;
            }
            return alert[0] != null;
        });
        assertEquals(wav, alert[0].getStringExtra(RadioNannyAlertPlaybackService.EXTRA_PREVIEW));
        assertTrue(RadioNannySession.alarmNeedsAck);
        svc.onDestroy();
    }

    @Test
    public void beaconServiceRunsWithTheMicrophoneTypeItsManifestEntryAllows() throws Exception {
        String roomId = roomWithBeacon(me, peer);
        open(roomId);
        waitUntil(() -> RadioNannyBeaconEngine.get().isRunning());
        assertTrue(startedServices().contains(RadioNannyBeaconService.class.getName()));
        RadioNannyBeaconService svc = Robolectric.buildService(RadioNannyBeaconService.class).create().get();
        svc.onStartCommand(null, 0, 1);
        int used = svc.getForegroundServiceType();
        assertTrue((used & android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0);
        // Android 14 refuses a start with a type the manifest entry lacks.
        int declared = ctx.getPackageManager().getServiceInfo(
                new android.content.ComponentName(ctx, RadioNannyBeaconService.class), 0).getForegroundServiceType();
        assertEquals(used, used & declared);
        svc.onDestroy();
    }

    @Test
    public void inviteCardOpensTheRoomAndFabLeadsBack() throws Exception {
        String roomId = roomWithBeacon(peer, me);
        ChatMessage card = LansarelApi.fetchMessages(ctx, me.token, peer.phone, null, null, 5).get(0);
        WeatherSettingsActivity host = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        RadioNannyInviteHelper.openFromMessage(host, card);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(roomId, started.getStringExtra(RadioNannyActivity.EXTRA_ROOM_ID));
        Robolectric.buildActivity(RadioNannyActivity.class, started).setup();
        waitUntil(() -> RadioNannySession.observerActive);

        // Any other screen shows the way back while the duty runs.
        RadioNannyActiveFab.bind(host);
        View fab = host.findViewById(android.R.id.content).findViewWithTag("RadioNannyActiveFab");
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        assertEquals(roomId, shadowOf(host).getNextStartedActivity().getStringExtra(RadioNannyActivity.EXTRA_ROOM_ID));
    }
}

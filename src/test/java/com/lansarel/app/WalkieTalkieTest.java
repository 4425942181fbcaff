package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Walkie-talkie rooms, from their screen and the listening service against the stand-in (port
 * 0). The microphone writes nothing here, so clips are planted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalkieTalkieTest extends WalkieTestBase {

    @Test
    public void enterCreatesRoomAndShowsPeerLeds() throws Exception {
        WalkieTalkieActivity a = Robolectric.buildActivity(WalkieTalkieActivity.class).setup().get();
        TextView status = a.findViewById(R.id.walkie_status);
        waitUntil(() -> status.getText().toString().equals("В комнате: 1"));
        String roomId = ctx.getSharedPreferences("lansarel_walkie", Context.MODE_PRIVATE).getString("room", "");
        assertFalse(roomId.isEmpty());

        LansarelApi.inviteWalkie(ctx, hostToken, roomId, list(PEER));
        LansarelApi.joinWalkieRoom(ctx, peerToken, roomId);
        LansarelApi.setWalkieTalking(ctx, peerToken, roomId, true);
        ViewGroup peers = a.findViewById(R.id.walkie_peers);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitUntil(() -> peers.getChildCount() == 1);
        assertEquals("Пётр", ((TextView) peers.getChildAt(0).findViewById(R.id.walkie_peer_name)).getText().toString());
        assertEquals(R.drawable.bg_walkie_led_tx,
                shadowOf(peers.getChildAt(0).findViewById(R.id.walkie_peer_led).getBackground()).getCreatedFromResId());
    }

    @Test
    public void inviteFromPickerAddsMemberAndPostsChatCard() throws Exception {
        WalkieTalkieActivity a = Robolectric.buildActivity(WalkieTalkieActivity.class).setup().get();
        waitUntil(() -> !ctx.getSharedPreferences("lansarel_walkie", Context.MODE_PRIVATE).getString("room", "").isEmpty());
        String roomId = ctx.getSharedPreferences("lansarel_walkie", Context.MODE_PRIVATE).getString("room", "");
        a.findViewById(R.id.walkie_btn_add).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ContactsMultiPickActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("lansarel_result_comma", PEER));
        waitUntil(() -> {
            try {
                List<ChatMessage> msgs = LansarelApi.fetchMessages(ctx, peerToken, HOST, null, null, 50);
                return !msgs.isEmpty() && msgs.get(msgs.size() - 1).meta != null;
            } catch (Exception e) {
                return false;
            }
        });
        List<ChatMessage> msgs = LansarelApi.fetchMessages(ctx, peerToken, HOST, null, null, 50);
        ChatMessage card = msgs.get(msgs.size() - 1);
        assertTrue(WalkieInviteHelper.isWalkieInvite(card));
        assertEquals(roomId, WalkieInviteHelper.roomIdOf(card));
        assertEquals(roomId, LansarelApi.joinWalkieRoom(ctx, peerToken, roomId).getString("id"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void roomControlsAndThePeerMenuShowWhatTheyDo() throws Exception {
        String roomId = LansarelApi.createWalkieRoom(ctx, hostToken, list(PEER)).getString("id");
        LansarelApi.joinWalkieRoom(ctx, peerToken, roomId);
        WalkieTalkieActivity a = Robolectric.buildActivity(WalkieTalkieActivity.class,
                new Intent(ctx, WalkieTalkieActivity.class).putExtra(WalkieTalkieActivity.EXTRA_ROOM_ID, roomId)).setup().get();
        ViewGroup peers = a.findViewById(R.id.walkie_peers);
        waitUntil(() -> peers.getChildCount() == 1);
        ScreenChecks.assertUsable(a.getWindow().getDecorView(), R.id.walkie_btn_add, R.id.walkie_btn_everywhere,
                R.id.walkie_btn_leave, R.id.walkie_btn_call, R.id.walkie_ptt);
        peers.getChildAt(0).performLongClick();
        ScreenChecks.assertUsable(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                R.id.walkie_peer_action_kick, R.id.walkie_peer_action_boost);
    }

    @Test
    public void pushToTalkUploadsPlantedClip() throws Exception {
        WalkieTalkieActivity a = Robolectric.buildActivity(WalkieTalkieActivity.class).setup().get();
        waitUntil(() -> !ctx.getSharedPreferences("lansarel_walkie", Context.MODE_PRIVATE).getString("room", "").isEmpty());
        String roomId = ctx.getSharedPreferences("lansarel_walkie", Context.MODE_PRIVATE).getString("room", "");
        View ptt = a.findViewById(R.id.walkie_ptt);
        long t = SystemClock.uptimeMillis();
        ptt.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The recorder writes nothing here: the clip is planted where it records to.
        try (FileOutputStream out = new FileOutputStream(new File(a.getCacheDir(), "walkie_ptt.m4a"))) {
            out.write(new byte[2048]);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ptt.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitUntil(() -> room(hostToken, roomId).optJSONArray("clips") != null
                && room(hostToken, roomId).optJSONArray("clips").length() == 1);
        JSONObject clip = room(hostToken, roomId).getJSONArray("clips").getJSONObject(0);
        assertEquals(HOST, clip.getString("from"));
        assertTrue(clip.getString("mediaUrl").startsWith("/media/"));
    }

    @Test
    public void shortPressSendsNoClip() throws Exception {
        WalkieTalkieActivity a = Robolectric.buildActivity(WalkieTalkieActivity.class).setup().get();
        waitUntil(() -> !ctx.getSharedPreferences("lansarel_walkie", Context.MODE_PRIVATE).getString("room", "").isEmpty());
        View ptt = a.findViewById(R.id.walkie_ptt);
        long t = SystemClock.uptimeMillis();
        ptt.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ptt.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("Держите кнопку дольше", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void kickedPeerIsForcedOutAndBadPinIsRefused() throws Exception {
        String roomId = LansarelApi.createWalkieRoom(ctx, hostToken, list(PEER)).getString("id");
        try {
            LansarelApi.boostWalkieMember(ctx, hostToken, roomId, PEER, "1111");
            fail();
        } catch (Exception e) {
            assertEquals("bad_pin", e.getMessage());
        }
        SessionPrefs.save(ctx, peerToken, PEER, "user");
        Intent i = new Intent(ctx, WalkieTalkieActivity.class).putExtra(WalkieTalkieActivity.EXTRA_ROOM_ID, roomId);
        WalkieTalkieActivity a = Robolectric.buildActivity(WalkieTalkieActivity.class, i).setup().get();
        waitUntil(() -> ((TextView) a.findViewById(R.id.walkie_status)).getText().toString().equals("В комнате: 2"));
        LansarelApi.kickWalkieMember(ctx, hostToken, roomId, PEER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitUntil(a::isFinishing);
        assertEquals("Вас удалили из комнаты", ShadowToast.getTextOfLatestToast());
        try {
            LansarelApi.joinWalkieRoom(ctx, peerToken, roomId);
            fail();
        } catch (Exception e) {
            assertEquals("kicked", e.getMessage());
        }
    }

    @Test
    public void listenServicePlaysOnlyNewClipsOfOthersAndRingsWhilePeerCalls() throws Exception {
        String roomId = LansarelApi.createWalkieRoom(ctx, hostToken, list(PEER)).getString("id");
        LansarelApi.joinWalkieRoom(ctx, peerToken, roomId);
        String old = LansarelApi.uploadMedia(ctx, peerToken, new byte[400], "a.m4a", "audio/mp4");
        LansarelApi.postWalkieClip(ctx, peerToken, roomId, old, 500);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        WalkieListenService.setSoundEverywhere(ctx, true);
        WalkieListenService.start(ctx, hostToken, roomId);
        Intent started = shadowOf((Application) ctx).getNextStartedService();
        WalkieListenService s = Robolectric.buildService(WalkieListenService.class, started).create().startCommand(0, 1).get();
        assertTrue(WalkieListenService.isRunning());
        Field first = WalkieListenService.class.getDeclaredField("firstPoll");
        first.setAccessible(true);
        waitUntil(() -> {
            try {
                return !(Boolean) first.get(s);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        String fresh = LansarelApi.uploadMedia(ctx, peerToken, new byte[400], "b.m4a", "audio/mp4");
        LansarelApi.postWalkieClip(ctx, peerToken, roomId, fresh, 500);
        LansarelApi.setWalkieCalling(ctx, peerToken, roomId, true);
        Field playing = WalkieListenService.class.getDeclaredField("player");
        playing.setAccessible(true);
        Field ringing = WalkieListenService.class.getDeclaredField("ringing");
        ringing.setAccessible(true);
        for (int k = 0; k < 50 && playing.get(s) == null; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        android.media.MediaPlayer p = (android.media.MediaPlayer) playing.get(s);
        assertNotNull(p);
        assertEquals(DataSource.toDataSource(LansarelApi.absoluteUrl(ctx, fresh)), shadowOf(p).getDataSource());
        assertTrue((Boolean) ringing.get(s));
        WalkieListenService.stop(ctx);
        s.onDestroy();
        assertFalse(WalkieListenService.isRunning());
    }

}

package com.lansarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Voice calls through the signalling socket of the stand-in (port 0), the ICE configuration and
 * the mirror. The WebRTC native library and the camera are not on the host: calls are followed up
 * to the peer connection, and the mirror says that it has no camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalkieCallsTest extends WalkieTestBase {

    /** The peer's side of the signalling socket. */
    private BlockingQueue<JSONObject> peerSocket(String token, WebSocket[] out) throws Exception {
        BlockingQueue<JSONObject> q = new LinkedBlockingQueue<>();
        out[0] = LansarelApi.httpClient().newWebSocket(new Request.Builder()
                .url(server.baseUrl().replace("http", "ws") + "/api/v1/webrtc/ws?token=" + token).build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket ws, String text) {
                        try {
                            q.add(new JSONObject(text));
                        } catch (Exception ignored) {
                        }
                    }
                });
        JSONObject welcome = q.poll(5, TimeUnit.SECONDS);
        assertEquals("webrtc_welcome", welcome.getString("type"));
        return q;
    }

    private static JSONObject next(BlockingQueue<JSONObject> q) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        JSONObject j = null;
        while (j == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            j = q.poll(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull("no frame", j);
        return j;
    }

    @Test
    public void outgoingVoiceCallInvitesPeerAndEndsOnRemoteHangup() throws Exception {
        WebSocket[] ws = new WebSocket[1];
        BlockingQueue<JSONObject> peer = peerSocket(peerToken, ws);
        Intent i = new Intent(ctx, VoiceCallActivity.class).putExtra("voice_call_mode", "out")
                .putExtra("voice_call_peer", PEER).putExtra("voice_call_id", "call-1");
        VoiceCallActivity a = Robolectric.buildActivity(VoiceCallActivity.class, i).setup().get();
        JSONObject invite = next(peer);
        assertEquals(HOST, invite.getString("from"));
        assertEquals("invite", invite.getJSONObject("body").getString("k"));
        assertEquals("audio", invite.getJSONObject("body").getString("media"));
        TextView status = a.findViewById(R.id.voice_call_status);
        waitUntil(() -> status.getText().toString().equals("Вызов…"));
        ScreenChecks.assertUsable(a.getWindow().getDecorView(), R.id.voice_call_mic, R.id.voice_call_speaker,
                R.id.voice_call_hangup);
        ws[0].send(new JSONObject().put("type", "webrtc").put("to", HOST).put("callId", "call-1")
                .put("body", new JSONObject().put("k", "hangup")).toString());
        waitUntil(a::isFinishing);
        ws[0].close(1000, null);
    }

    @Test
    public void incomingVoiceInviteOpensCallScreenAndRejectSendsHangup() throws Exception {
        WebRtcSignalingCoordinator.get(ctx).acquire();
        WebSocket[] ws = new WebSocket[1];
        BlockingQueue<JSONObject> peer = peerSocket(peerToken, ws);
        waitUntil(() -> WebRtcSignalingCoordinator.get(ctx).isReady());
        ws[0].send(new JSONObject().put("type", "webrtc").put("to", HOST).put("callId", "call-2")
                .put("body", new JSONObject().put("k", "invite").put("media", "audio")).toString());
        Intent[] opened = new Intent[1];
        waitUntil(() -> (opened[0] = shadowOf((Application) ctx).getNextStartedActivity()) != null);
        assertEquals(VoiceCallActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(PEER, opened[0].getStringExtra("voice_call_peer"));
        VoiceCallActivity a = Robolectric.buildActivity(VoiceCallActivity.class, opened[0]).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.voice_call_incoming_area).getVisibility());
        // Accept is an icon, reject a button with its word.
        ScreenChecks.assertUsable(a.getWindow().getDecorView(), R.id.voice_call_accept, R.id.voice_call_reject);
        a.findViewById(R.id.voice_call_reject).performClick();
        JSONObject hangup = next(peer);
        assertEquals("hangup", hangup.getJSONObject("body").getString("k"));
        assertEquals("call-2", hangup.getString("callId"));
        assertTrue(a.isFinishing());
        // A video invite opens the video call screen instead.
        ws[0].send(new JSONObject().put("type", "webrtc").put("to", HOST).put("callId", "call-3")
                .put("body", new JSONObject().put("k", "invite").put("media", "video")).toString());
        waitUntil(() -> (opened[0] = shadowOf((Application) ctx).getNextStartedActivity()) != null);
        assertEquals(VideoCallActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("call-3", opened[0].getStringExtra("video_call_id"));
        ws[0].close(1000, null);
        // That screen needs WebRTC's native library, which the host lacks: its layout is drawn alone,
        // ringing, then in the call.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.setContentView(R.layout.activity_video_call);
        host.findViewById(R.id.video_call_active_area).setVisibility(View.GONE);
        ScreenChecks.assertUsable(host.getWindow().getDecorView(), R.id.video_call_accept, R.id.video_call_reject);
        host.findViewById(R.id.video_call_incoming_area).setVisibility(View.GONE);
        host.findViewById(R.id.video_call_active_area).setVisibility(View.VISIBLE);
        ScreenChecks.assertUsable(host.getWindow().getDecorView(), R.id.video_call_mic, R.id.video_call_speaker,
                R.id.video_call_camera_toggle, R.id.video_call_mute_sound, R.id.video_call_reset_windows,
                R.id.video_call_hangup);
    }

    @Test
    public void iceServersComeFromTheServerBeforeLocalFallbacks() throws Exception {
        WebRtcIceConfig.refreshFromServerBackground(ctx);
        List<org.webrtc.PeerConnection.IceServer> ice = WebRtcIceConfig.iceServersSnapshot(ctx);
        assertEquals("stun:127.0.0.1:3478", ice.get(0).urls.get(0));
        assertEquals(1, ice.size());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void mirrorWithoutCameraSaysSoAndToggleGrid() throws Exception {
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.CAMERA);
        MirrorActivity a = Robolectric.buildActivity(MirrorActivity.class).setup().get();
        assertNull(a.getSupportActionBar());
        ScreenChecks.assertUsable(a.getWindow().getDecorView(), R.id.mirror_btn_close, R.id.mirror_btn_camera,
                R.id.mirror_btn_flip, R.id.mirror_btn_grid, R.id.mirror_mode_face, R.id.mirror_mode_makeup,
                R.id.mirror_mode_hair, R.id.mirror_mode_clothes, R.id.mirror_mode_magnify, R.id.mirror_filter_none,
                R.id.mirror_filter_warm, R.id.mirror_filter_cool, R.id.mirror_filter_bw, R.id.mirror_btn_light,
                R.id.mirror_btn_freeze, R.id.mirror_btn_capture);
        a.findViewById(R.id.mirror_btn_capture).performClick();
        assertEquals("Камера недоступна", ShadowToast.getTextOfLatestToast());
        View grid = a.findViewById(R.id.mirror_grid);
        assertEquals(View.GONE, grid.getVisibility());
        a.findViewById(R.id.mirror_btn_grid).performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
    }
}

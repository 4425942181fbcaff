/*
 * Keeps one process-wide signaling connection that screens share by counting acquire and release
 * calls: the first acquire connects, and the last release closes the socket and drops queued work.
 * Work queued with runWhenReady runs once the socket opens, and the open also starts a background
 * ICE server refresh. Incoming messages are filtered by type and offered first to the voice
 * router. An incoming invite that nobody consumes starts the voice or video call screen, and other
 * webrtc messages go to the chat router. send wraps a body in a webrtc envelope addressed to a
 * normalized phone number.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shared, reference-counted WebSocket to the WebRTC signaling server. Incoming envelopes go to
 * the voice router first, then to the chat router; unconsumed invites open the matching call
 * screen.
 */
public final class WebRtcSignalingCoordinator {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /** In-memory router for voice + video WebRTC frames. */
    public interface EnvelopeRouter {
        /**
         * @return {@code true} when the envelope was consumed by an active UI listener. Leave
         *     {@code false} to let the coordinator handle it (invites open the call screen).
         */
        boolean route(JSONObject env);
    }

    /**
     * Double-checked lazy singleton; volatile makes the fully built instance visible to other
     * threads.
     */
    private volatile static WebRtcSignalingCoordinator instance;

    public static WebRtcSignalingCoordinator get(Context context) {
        if (instance == null) {
            synchronized (WebRtcSignalingCoordinator.class) {
                if (instance == null) {
                    // Holds only the application context, so the singleton does not keep an
                    // activity alive.
                    instance = new WebRtcSignalingCoordinator(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private final Context appCtx;
    private final WebRtcSignalingClient client = new WebRtcSignalingClient();
    /**
     * Guarded by its own monitor; holds tasks added before the socket opened.
     */
    private final List<Runnable> whenReady = new ArrayList<>();
    /**
     * Number of current users; the socket stays open while this is above zero.
     */
    private int refCount;
    private volatile boolean socketReady;
    private EnvelopeRouter voiceRouter;
    private EnvelopeRouter chatRouter;

    private WebRtcSignalingCoordinator(Context app) {
        this.appCtx = app.getApplicationContext();
    }

    public void acquire() {
        refCount++;
        if (refCount == 1) {
            connectLocked();
        }
    }

    public void release() {
        // Clamped so an extra release cannot drive the count negative and break the first-acquire
        // check.
        refCount = Math.max(0, refCount - 1);
        if (refCount == 0) {
            socketReady = false;
            client.closeQuietly();
            // Clearing the queue means work queued before a close never runs after a later
            // reconnect.
            whenReady.clear();
        }
    }

    private void connectLocked() {
        String url = LansarelWebRtcNet.signalingWebSocketUrl(appCtx);
        // With no signaling URL nothing connects, and queued tasks stay pending.
        if (url == null) {
            return;
        }
        client.setListener(
                new WebRtcSignalingClient.Listener() {
                    @Override
                    public void onOpen() {
                        // Runs on a new thread because the refresh fetches from the network; the
                        // refresh's own throttle limits repeats.
                        new Thread(
                                        () ->
                                                WebRtcIceConfig.refreshFromServerBackground(appCtx),
                                        "lansarel-ice-prefetch")
                                .start();
                        // socketReady is set under the same lock that runWhenReady uses, so each
                        // task is either queued before the flush or run directly, not left in the
                        // queue afterwards. Tasks run on the socket callback thread, and one that
                        // throws does not stop the rest.
                        synchronized (whenReady) {
                            socketReady = true;
                            for (Runnable r : whenReady) {
                                try {
                                    r.run();
                                } catch (Throwable ignored) {
                                }
                            }
                            whenReady.clear();
                        }
                    }

                    @Override
                    public void onJsonMessage(JSONObject msg) {
                        routeIncoming(msg);
                    }

                    @Override
                    public void onClosing() {
                        // Readiness drops on close or failure, so later runWhenReady calls queue
                        // again until another open.
                        socketReady = false;
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        socketReady = false;
                    }
                });
        client.connect(url);
    }

    public void runWhenReady(Runnable r) {
        synchronized (whenReady) {
            if (!socketReady) {
                whenReady.add(r);
                return;
            }
        }
        // Runs directly on the caller's thread when already connected.
        r.run();
    }

    public boolean isReady() {
        return socketReady;
    }

    public void setVoiceRouter(EnvelopeRouter router) {
        this.voiceRouter = router;
    }

    public void setChatRouter(EnvelopeRouter router) {
        this.chatRouter = router;
    }

    private void routeIncoming(JSONObject env) {
        if (env == null) {
            return;
        }
        String type = env.optString("type", "");
        // These three service types are dropped without reaching any router.
        if ("webrtc_welcome".equals(type)
                || "pong".equals(type)
                || "webrtc_invite_queued".equals(type)) {
            return;
        }
        if ("webrtc_error".equals(type)) {
            // Error envelopes go to the voice router only, and its return value is ignored.
            EnvelopeRouter vr = voiceRouter;
            if (vr != null) {
                vr.route(env);
            }
            return;
        }
        if (!"webrtc".equals(type)) {
            return;
        }
        /* Active call screens get first pick; an invite they do not consume opens the call
         * screen below, anything else goes to the chat router. */
        EnvelopeRouter vr = voiceRouter;
        if (vr != null && vr.route(env)) {
            return;
        }
        JSONObject b = env.optJSONObject("body");
        if (b != null && "invite".equals(b.optString("k", ""))) {
            String from = env.optString("from", "");
            String callId = env.optString("callId", "");
            // An invite needs both a sender and a callId. Without them it is dropped rather than
            // passed to the chat router.
            if (TextUtils.isEmpty(from) || TextUtils.isEmpty(callId)) {
                return;
            }
            Context ctx = appCtx;
            // A media value of "video", in any letter case, selects the video screen; any other or
            // missing value means voice.
            boolean isVideo = "video".equalsIgnoreCase(b.optString("media", ""));
            Intent i = new Intent(ctx, isVideo ? VideoCallActivity.class : VoiceCallActivity.class);
            if (isVideo) {
                i.putExtra("video_call_mode", "in");
                i.putExtra("video_call_peer", from);
                i.putExtra("video_call_id", callId);
            } else {
                i.putExtra("voice_call_mode", "in");
                i.putExtra("voice_call_peer", from);
                i.putExtra("voice_call_id", callId);
            }
            // NEW_TASK is required to start an activity from the application context, and
            // SINGLE_TOP reuses an instance of the same screen already on top.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Started on the main thread because messages arrive on a socket thread; a launch
            // failure is ignored.
            MAIN_HANDLER.post(
                    () -> {
                        try {
                            ctx.startActivity(i);
                        } catch (Throwable ignored) {
                        }
                    });
            return;
        }
        // Non-invite webrtc messages the voice router did not consume end here, and with no chat
        // router they are dropped.
        EnvelopeRouter cr = chatRouter;
        if (cr != null) {
            cr.route(env);
        }
    }

    /**
     * The phone number is normalized for the to field, and if that yields empty text the raw value
     * is sent, which may be null. Returns false on any error while building the envelope or when
     * the client cannot send.
     */
    public boolean send(String peerPhone, String callId, JSONObject body) {
        try {
            String toCanon =
                    LansarelApi.normalizePhone(peerPhone != null ? peerPhone : "");
            String toWire =
                    TextUtils.isEmpty(toCanon) ? peerPhone : toCanon;
            JSONObject env = new JSONObject();
            env.put("type", "webrtc");
            env.put("to", toWire);
            env.put("callId", callId);
            env.put("body", body);
            return client.send(env);
        } catch (Exception e) {
            return false;
        }
    }
}

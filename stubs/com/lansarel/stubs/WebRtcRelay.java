// Stands in for the backend's call signalling: the websocket /api/v1/webrtc/ws?token= relays
// "webrtc" envelopes (invite, accept, sdp, ice, hangup, ...) between connected accounts, and keeps
// an invite for an account that is offline until it connects (for INVITE_TTL_MS).
package com.lansarel.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONException;
import org.json.JSONObject;

final class WebRtcRelay {

    private static final long INVITE_TTL_MS = 60_000L;

    private final StubState state;
    private final Map<String, Set<WebSocket>> sockets = new HashMap<>();
    /** Invites for accounts with no socket, by recipient. */
    private final Map<String, List<Invite>> pendingInvites = new HashMap<>();

    private static final class Invite {
        final long at = System.currentTimeMillis();
        final String callId;
        final String frame;

        Invite(String callId, String frame) {
            this.callId = callId;
            this.frame = frame;
        }
    }

    private WebRtcRelay(StubState state) {
        this.state = state;
    }

    static void register(LansarelStubServer s) {
        WebRtcRelay relay = new WebRtcRelay(s.state());
        s.route("GET", "/api/v1/webrtc/ws", x -> new MockResponse().withWebSocketUpgrade(relay.listener(x.account().phone)));
    }

    private WebSocketListener listener(String phone) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                List<String> queued = new ArrayList<>();
                synchronized (WebRtcRelay.this) {
                    sockets.computeIfAbsent(phone, k -> new HashSet<>()).add(ws);
                    List<Invite> list = pendingInvites.remove(phone);
                    long now = System.currentTimeMillis();
                    for (Invite p : list != null ? list : Collections.<Invite>emptyList()) {
                        if (now - p.at < INVITE_TTL_MS) queued.add(p.frame);
                    }
                }
                ws.send(frame("webrtc_welcome", "phone", phone));
                for (String q : queued) ws.send(q);
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                relay(phone, ws, text);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                drop(phone, ws);
                ws.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                drop(phone, ws);
            }
        };
    }

    private void relay(String from, WebSocket ws, String text) {
        JSONObject in;
        try {
            in = new JSONObject(text);
        } catch (JSONException e) {
            return;
        }
        String type = in.optString("type", "");
        if ("ping".equals(type)) {
            ws.send(frame("pong"));
            return;
        }
        if (!"webrtc".equals(type)) return;
        String to = in.optString("to", "").trim();
        String callId = in.optString("callId", "");
        JSONObject body = in.optJSONObject("body");
        String k = body != null ? body.optString("k", "") : "";
        boolean known;
        synchronized (state) {
            known = state.accounts.containsKey(to);
        }
        if (!known) {
            ws.send(frame("webrtc_error", "error", "peer_not_found", "callId", callId, "to", to));
            return;
        }
        String out;
        try {
            out = new JSONObject().put("type", "webrtc").put("from", from).put("to", to)
                    .put("callId", callId).put("body", body != null ? body : new JSONObject()).toString();
        } catch (JSONException e) {
            return;
        }
        List<WebSocket> targets;
        boolean withdrawn = false;
        synchronized (this) {
            targets = new ArrayList<>(sockets.getOrDefault(to, Collections.emptySet()));
            if (targets.isEmpty() && "invite".equals(k)) {
                pendingInvites.computeIfAbsent(to, x -> new ArrayList<>()).add(new Invite(callId, out));
            } else if (targets.isEmpty() && ("hangup".equals(k) || "reject".equals(k))) {
                // A caller who hangs up before the peer connects withdraws the queued invite.
                List<Invite> list = pendingInvites.getOrDefault(to, new ArrayList<>());
                withdrawn = list.removeIf(p -> p.callId.equals(callId));
            }
        }
        if (!targets.isEmpty()) {
            for (WebSocket t : targets) t.send(out);
        } else if ("invite".equals(k)) {
            ws.send(frame("webrtc_invite_queued", "callId", callId, "to", to));
        } else if (!withdrawn) {
            ws.send(frame("webrtc_error", "error", "peer_offline", "callId", callId, "to", to));
        }
    }

    private synchronized void drop(String phone, WebSocket ws) {
        Set<WebSocket> set = sockets.get(phone);
        if (set != null && set.remove(ws) && set.isEmpty()) sockets.remove(phone);
    }

    /** {"type": type, name: value, ...}. */
    private static String frame(String type, String... pairs) {
        try {
            JSONObject o = new JSONObject().put("type", type);
            for (int i = 0; i + 1 < pairs.length; i += 2) o.put(pairs[i], pairs[i + 1]);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

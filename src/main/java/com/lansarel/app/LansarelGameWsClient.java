/*
 * Wraps one OkHttp WebSocket connection and passes its events to a caller-supplied Listener.
 * connect closes any earlier socket, then opens a new one and keeps it in a shared field. Message,
 * closing and failure callbacks are forwarded only while their socket is still the stored one, so
 * events from a replaced connection are dropped. sendJson writes a JSONObject as text to the
 * stored socket, and closeQuietly ends it with normal-closure code 1000.
 */
package com.lansarel.app;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Игровой WS-клиент Lansarel.
 * Принимает URL, события пишет через колбэки.
 */
public final class LansarelGameWsClient {
    public interface Listener {
        void onOpen();
        void onMessage(String text);
        void onClosing(int code, String reason);
        void onFailure(Throwable error, okhttp3.Response response);
    }

    /**
     * A ping every 25 seconds keeps an idle connection open and lets OkHttp notice a dead peer,
     * which then arrives as onFailure.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .pingInterval(25, TimeUnit.SECONDS)
            .build();

    private WebSocket socket;

    public synchronized void connect(String url, Listener listener) {
        // Closing first keeps at most one stored socket, so callbacks from the old socket no
        // longer pass isCurrent.
        closeQuietly();
        Request req = new Request.Builder().url(url).build();
        socket = client.newWebSocket(req, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                if (listener != null) listener.onOpen();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (listener != null && isCurrent(webSocket)) listener.onMessage(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                if (listener != null && isCurrent(webSocket)) listener.onClosing(code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
                if (listener != null && isCurrent(webSocket)) listener.onFailure(t, response);
            }
        });
    }

    /**
     * Compares references with the stored socket. After closeQuietly the field is null, so every
     * checked callback is ignored.
     */
    private synchronized boolean isCurrent(WebSocket webSocket) {
        return webSocket == socket;
    }

    public boolean sendJson(JSONObject obj) {
        if (socket == null || obj == null) return false;
        // OkHttp's send returns false once the socket is closing or closed, or when its outgoing
        // queue is full. It returns true when the text was queued.
        return socket.send(obj.toString());
    }

    public void closeQuietly() {
        if (socket != null) {
            // Any error from close is swallowed, and the field is cleared either way.
            try { socket.close(1000, "bye"); } catch (Throwable ignored) {}
            socket = null;
        }
    }
}

/*
 * Wraps one OkHttp WebSocket that carries JSON signaling messages and forwards its events to a
 * single Listener. connect closes any previous socket before opening a new one, send writes a
 * message only while a socket is held, and closeQuietly ends the session with a normal close code.
 * Closing and failure callbacks from a socket that connect has since replaced are dropped, so they
 * do not disturb the current session.
 */
package com.lansarel.app;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

public final class WebRtcSignalingClient {

    public interface Listener {
        void onOpen();

        void onJsonMessage(JSONObject msg);

        void onClosing();

        void onFailure(Throwable t);
    }

    private final OkHttpClient client =
            new OkHttpClient.Builder().pingInterval(45, TimeUnit.SECONDS).build();
    private volatile WebSocket socket;
    /**
     * Set it before connect so the first events are delivered; callbacks run on OkHttp threads.
     */
    private Listener listener;

    public void setListener(Listener l) {
        this.listener = l;
    }

    public void connect(String wsUrl) {
        closeQuietly();
        Request req = new Request.Builder().url(wsUrl).build();
        socket =
                client.newWebSocket(
                        req,
                        new WebSocketListener() {
                            @Override
                            public void onOpen(WebSocket webSocket, Response response) {
                                if (listener != null) {
                                    listener.onOpen();
                                }
                            }

                            @Override
                            public void onMessage(WebSocket webSocket, String text) {
                                // Text that is not valid JSON is dropped, and exceptions thrown by
                                // the listener are swallowed too.
                                if (listener == null) {
                                    return;
                                }
                                try {
                                    listener.onJsonMessage(new JSONObject(text));
                                } catch (Exception ignored) {
                                }
                            }

                            @Override
                            public void onClosing(WebSocket webSocket, int code, String reason) {
                                // Skips events from an older socket that a later connect replaced.
                                // When socket is null after closeQuietly, the event still reaches
                                // the listener.
                                WebSocket current = socket;
                                if (current != null && current != webSocket) {
                                    return;
                                }
                                if (listener != null) {
                                    listener.onClosing();
                                }
                            }

                            @Override
                            public void onFailure(
                                    WebSocket webSocket, Throwable t, Response response) {
                                WebSocket current = socket;
                                if (current != null && current != webSocket) {
                                    return;
                                }
                                if (listener != null) {
                                    listener.onFailure(t);
                                }
                            }
                        });
    }

    /**
     * Returns false when no socket is held or msg is null. Otherwise it returns OkHttp's enqueue
     * result, which is false when the socket is closing or its outgoing buffer is full.
     */
    public boolean send(JSONObject msg) {
        WebSocket s = socket;
        if (s == null || msg == null) {
            return false;
        }
        return s.send(msg.toString());
    }

    public void closeQuietly() {
        WebSocket s = socket;
        if (s != null) {
            try {
                // 1000 is the WebSocket normal-closure code.
                s.close(1000, "bye");
            } catch (Throwable ignored) {
            }
            socket = null;
        }
    }
}

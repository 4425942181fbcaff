package com.lansarel.app;

import android.content.Context;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** URL игрового WebSocket (комнаты сетевых игр; токен передаётся в query). */
public final class LansarelGameNet {
    private LansarelGameNet() {}

    /** null без токена или без рабочего адреса сервера. */
    public static String webSocketUrl(Context ctx) {
        if (ctx == null) return null;
        String token = SessionPrefs.getToken(ctx);
        if (TextUtils.isEmpty(token)) return null;
        String base = LansarelApi.workingBase(ctx);
        if (TextUtils.isEmpty(base)) return null;
        String ws;
        if (base.startsWith("https://")) {
            ws = "wss://" + base.substring("https://".length());
        } else if (base.startsWith("http://")) {
            ws = "ws://" + base.substring("http://".length());
        } else {
            ws = "ws://" + base;
        }
        while (ws.endsWith("/")) ws = ws.substring(0, ws.length() - 1);
        return ws + "/api/v1/games/ws?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8);
    }
}

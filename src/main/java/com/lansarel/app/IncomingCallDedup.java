package com.lansarel.app;

import android.text.TextUtils;

/**
 * Call-ID window so the same incoming call does not paint the incoming UI twice.
 *
 * <p>Window is tracked by the single most-recent UI callId (no Set).
 */
public final class IncomingCallDedup {
    private static final long WINDOW_MS = 2500L;
    private static final Object LOCK = new Object();

    private static String sLastCallId = "";
    private static long sLastAtMs = 0L;

    private IncomingCallDedup() {}

    /**
     * @return true = do NOT show UI (empty id, or same call within {@link #WINDOW_MS}).
     */
    public static boolean shouldSuppressIncomingUi(String callId) {
        // A null or empty id counts as a duplicate, so it never shows UI.
        if (TextUtils.isEmpty(callId)) return true;
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            // Only one id is remembered, so calls A, B, A inside the window show A twice.
            if (callId.equals(sLastCallId) && (now - sLastAtMs) < WINDOW_MS) {
                return true;
            }
            // Suppressed repeats do not refresh the timestamp, so the window runs from the last
            // shown call.
            sLastCallId = callId;
            sLastAtMs = now;
            return false;
        }
    }
}

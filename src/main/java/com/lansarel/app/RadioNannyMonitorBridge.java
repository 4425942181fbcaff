/*
 * Holds at most one bound RadioNannyActivity in a volatile static field so that code outside the
 * activity can reach it. An incoming call pauses its monitor. An audio request is handed to the
 * bound activity on its UI thread; when no activity is bound, the request instead launches the
 * activity, carrying the request and the saved beacon room as intent extras. bind and unbind must
 * bracket the activity's lifetime.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/** Bridge to the bound RadioNannyActivity: pauses the monitor for incoming calls and forwards audio requests. */
public final class RadioNannyMonitorBridge {
    private static volatile RadioNannyActivity active;

    private RadioNannyMonitorBridge() {}

    static void bind(RadioNannyActivity activity) {
        active = activity;
    }

    static void unbind(RadioNannyActivity activity) {
        // Comparing by identity stops a late unbind from an older instance from clearing a newer
        // instance that has already bound.
        if (active == activity) active = null;
    }

    static void pauseMonitorForCall() {
        // The volatile field is read once into a local, so a concurrent unbind cannot null it
        // between the check and the posted call.
        RadioNannyActivity a = active;
        if (a == null) return;
        a.runOnUiThread(a::pauseMonitorForIncomingCall);
    }

    static void triggerAudioRequest(Context context, String requestId, String fromPhone, long durationMs) {
        if (TextUtils.isEmpty(requestId) || TextUtils.isEmpty(fromPhone)) return;
        RadioNannyActivity a = active;
        if (a != null) {
            a.runOnUiThread(() -> a.handleAudioRequest(requestId, fromPhone, durationMs));
            return;
        }
        // With no bound activity, a null context means the request is dropped.
        if (context == null) return;
        Intent i = new Intent(context, RadioNannyActivity.class);
        String room = RadioNannyPrefs.loadBeaconRoom(context);
        if (!TextUtils.isEmpty(room)) i.putExtra("radio_nanny_room_id", room);
        i.putExtra("radio_nanny_skip_auto_listen", true);
        i.putExtra("radio_nanny_audio_req_id", requestId);
        i.putExtra("radio_nanny_audio_req_from", fromPhone);
        i.putExtra("radio_nanny_audio_req_ms", durationMs);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            context.startActivity(i);
        } catch (Throwable ignored) {
        }
    }
}

/*
 * Recognises Radio Nanny invite chat messages and decides whether one can open the room monitor. A
 * message counts as an invite by its type or by a radioNannyInvite object in its meta.
 * openFromMessage reads that object and checks it with canOpenMonitor. It then launches
 * RadioNannyActivity for the invite's room, or shows a toast on any failure.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONObject;

/** Shared checks for Radio Nanny invite chat cards. */
public final class RadioNannyInviteHelper {

    private RadioNannyInviteHelper() {
    }

    public static boolean isRnInvite(ChatMessage bead) {
        if (bead == null) {
            return false;
        }
        if ("radio_nanny_invite".equals(bead.type)) {
            return true;
        }
        return bead.meta != null && bead.meta.optJSONObject("radioNannyInvite") != null;
    }

    public static JSONObject inviteOf(ChatMessage bead) {
        if (bead == null || bead.meta == null) {
            return null;
        }
        return bead.meta.optJSONObject("radioNannyInvite");
    }

    /** Primary "we need a nanny" invite only (not alerts or shutdown). */
    public static boolean isPrimaryNannyInvite(JSONObject invite) {
        // Requires becomeNanny true, a kind other than "alert" or "ended" (a missing kind passes),
        // and a non-empty roomId.
        if (invite == null) {
            return false;
        }
        if (!invite.optBoolean("becomeNanny", false)) {
            return false;
        }
        if ("alert".equals(invite.optString("kind", ""))) {
            return false;
        }
        if ("ended".equals(invite.optString("kind", ""))) {
            return false;
        }
        return !TextUtils.isEmpty(invite.optString("roomId", ""));
    }

    public static boolean isDutyActive(JSONObject invite) {
        if (invite == null) {
            return false;
        }
        // A missing dutyActive counts as active; only an explicit false keeps the monitor closed.
        return invite.optBoolean("dutyActive", true);
    }

    public static boolean canOpenMonitor(JSONObject invite) {
        return isPrimaryNannyInvite(invite) && isDutyActive(invite);
    }

    /** Open Radio Nanny room monitor for an active duty invite. */
    public static void openFromMessage(Context ctx, ChatMessage bead) {
        JSONObject invite = inviteOf(bead);
        if (invite == null) {
            Toast.makeText(ctx, R.string.radio_nanny_invite_bad, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!canOpenMonitor(invite)) {
            Toast.makeText(ctx, R.string.radio_nanny_duty_off, Toast.LENGTH_SHORT).show();
            return;
        }
        // Trimmed here, though isPrimaryNannyInvite checked the raw value, so a roomId of only
        // spaces passes that check and is caught here.
        String rid = invite.optString("roomId", "").trim();
        if (TextUtils.isEmpty(rid)) {
            Toast.makeText(ctx, R.string.radio_nanny_invite_bad, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i = new Intent(ctx, RadioNannyActivity.class);
        i.putExtra("radio_nanny_room_id", rid);
        i.putExtra("radio_nanny_skip_auto_listen", true);
        // Starting an activity from a non-Activity context needs NEW_TASK.
        if (!(ctx instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(i);
    }
}

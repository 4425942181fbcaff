/*
 * Recognises chat messages whose meta holds a "walkieInvite" object and reads the room id from it.
 * It then opens the walkie screen for that room, or sends the user to the add-on hub if the walkie
 * add-on is not installed.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Invitation Talkie walkie partagée dans le chat.
 * L'installation se fait via le hub add-ons Lansarel.
 */
final class WalkieInviteHelper {
    private WalkieInviteHelper() {}

    static boolean isWalkieInvite(ChatMessage m) {
        return m != null && m.meta != null && m.meta.optJSONObject("walkieInvite") != null;
    }

    static String roomIdOf(ChatMessage m) {
        if (m == null || m.meta == null) return null;
        JSONObject inv = m.meta.optJSONObject("walkieInvite");
        if (inv == null) return null;
        // Blank or missing ids become null, so " " gives null and " r1 " gives "r1".
        String id = inv.optString("roomId", "").trim();
        return id.isEmpty() ? null : id;
    }

    static void open(Context ctx, String roomId) {
        if (TextUtils.isEmpty(roomId)) {
            Toast.makeText(ctx, R.string.walkie_invite_bad, Toast.LENGTH_SHORT).show();
            return;
        }
        // When the add-on is missing, the hub opens instead and the room is not opened.
        if (!LansarelAddon.isInstalled(ctx, "com.lansarel.walkie")) {
            Toast.makeText(ctx, R.string.walkie_need_install, Toast.LENGTH_LONG).show();
            Intent hub = new Intent(ctx, GamesHubActivity.class);
            // A non-activity context needs a new task to start an activity.
            if (!(ctx instanceof Activity)) hub.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(hub);
            return;
        }
        Intent i = new Intent(ctx, WalkieTalkieActivity.class);
        i.putExtra("walkie_room_id", roomId);
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }
}

package com.lansarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONObject;

/** Карточка приглашения в видеоканал или к ролику в чате ({@code meta.vcInvite}). */
public final class VideoChannelInviteHelper {

    private VideoChannelInviteHelper() {}

    public static boolean isVcInvite(ChatMessage m) {
        return m != null && m.meta != null && m.meta.optJSONObject("vcInvite") != null;
    }

    public static JSONObject inviteOf(ChatMessage m) {
        if (m == null || m.meta == null) return null;
        return m.meta.optJSONObject("vcInvite");
    }

    /** Приглашение в канал целиком: ролика в нём нет. */
    public static boolean isChannelInvite(JSONObject inv) {
        return inv != null && inv.optString("videoId", "").trim().isEmpty();
    }

    /** Открывает канал; у приглашения к ролику он сразу открывается в плеере. */
    public static void openFromMessage(Context ctx, ChatMessage m) {
        JSONObject inv = inviteOf(m);
        String phoneKey = inv != null ? inv.optString("phoneKey", "").trim() : "";
        if (TextUtils.isEmpty(phoneKey)) {
            Toast.makeText(ctx, R.string.video_channels_load_error, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i = new Intent(ctx, VideoChannelActivity.class);
        i.putExtra(VideoChannelActivity.EXTRA_PHONE_KEY, phoneKey);
        i.putExtra(VideoChannelActivity.EXTRA_CHANNEL_ID,
                LansarelApi.normalizeChannelId(inv.optString("channelId", "")));
        if (!isChannelInvite(inv)) {
            i.putExtra(VideoChannelActivity.EXTRA_FOCUS_VIDEO_ID, inv.optString("videoId", "").trim());
        }
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }
}

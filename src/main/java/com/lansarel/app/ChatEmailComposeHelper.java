package com.lansarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Письмо по сообщению чата через аддон «Email»: ответ или новое письмо с текстом сообщения;
 * карточка письма, отправленного из аддона в чат (meta.lansarelEmailCompose).
 */
public final class ChatEmailComposeHelper {

    private ChatEmailComposeHelper() {}

    /** Admins and the phones the e-mail add-on is open to. */
    public static boolean canUse(Context ctx) {
        if (SessionPrefs.isAdmin(ctx)) return true;
        String phone = SessionPrefs.getPhone(ctx);
        return phone != null && LansarelAddon.isEmailPhone(phone.replaceAll("\\D", ""));
    }

    /** Starts the add-on's compose screen with the message (reply or a new letter). */
    public static void open(Activity act, ChatMessage m, boolean reply, String groupId, String peerPhone) {
        Intent i = new Intent(LansarelAddon.EMAIL_ACTION)
                .setPackage(LansarelAddon.EMAIL_PKG)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("compose", reply ? "reply" : "write")
                .putExtra("text", m != null && m.text != null ? m.text : "")
                .putExtra("messageId", m != null ? m.id : "")
                .putExtra("from", m != null ? m.from : "");
        if (m != null && !TextUtils.isEmpty(m.mediaUrl)) {
            i.putExtra("mediaUrl", LansarelApi.absoluteUrl(act, m.mediaUrl));
        }
        if (!TextUtils.isEmpty(groupId)) i.putExtra("groupId", groupId);
        if (!TextUtils.isEmpty(peerPhone)) i.putExtra("peer", peerPhone);
        try {
            act.startActivity(i);
        } catch (android.content.ActivityNotFoundException e) {
            addonMissing(act);
        }
    }

    public static void openAddon(Activity act) {
        if (!LansarelAddon.run(act, LansarelAddon.EMAIL_PKG, LansarelAddon.EMAIL_ACTION)) addonMissing(act);
    }

    /** The fields of a letter sent from the add-on, one per line. */
    public static void showComposeCells(Context ctx, JSONObject compose) {
        if (compose == null) return;
        StringBuilder sb = new StringBuilder();
        for (Iterator<String> it = compose.keys(); it.hasNext(); ) {
            String k = it.next();
            String v = compose.optString(k, "");
            if (v.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append("\n\n");
            sb.append(k).append(": ").append(v.trim());
        }
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.chat_email_compose_title)
                .setMessage(sb.toString())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static void addonMissing(Activity act) {
        Toast.makeText(act, R.string.email_addon_not_installed, Toast.LENGTH_LONG).show();
        act.startActivity(new Intent(act, GamesHubActivity.class));
    }
}

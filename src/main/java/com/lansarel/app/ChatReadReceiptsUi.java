package com.lansarel.app;

import android.app.Activity;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;

/** Кто и когда прочитал сообщение. */
public final class ChatReadReceiptsUi {

    private ChatReadReceiptsUi() {}

    /** The state of a 1:1 message for its peer. */
    public static void openDm(Activity act, boolean read, long readAt, String peer, String name, String avatar) {
        show(act, !TextUtils.isEmpty(name) ? name : PhonePrivacy.maskTailThree(peer), read, readAt);
    }

    /** The state of a group message for one member. */
    public static void openOne(Activity act, ChatMessage.ReadReceipt r) {
        if (r == null) return;
        show(act, !TextUtils.isEmpty(r.name) ? r.name : PhonePrivacy.maskTailThree(r.phone), r.read, r.at);
    }

    private static void show(Activity act, String who, boolean read, long at) {
        String state;
        if (read && at > 0) {
            Date d = new Date(at);
            state = act.getString(R.string.chat_receipt_read_at,
                    DateFormat.getDateFormat(act).format(d) + " " + DateFormat.getTimeFormat(act).format(d));
        } else {
            state = act.getString(read ? R.string.chat_receipt_read : R.string.chat_receipt_delivered);
        }
        new AlertDialog.Builder(act)
                .setTitle(who)
                .setMessage(state)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

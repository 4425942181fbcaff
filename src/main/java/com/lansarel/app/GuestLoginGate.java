package com.lansarel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Guard for screens that need a session. When the user has no token, shows a
 * dialog offering to open {@link AccountActivity} to log in.
 *
 * Returns true when the caller should not load the protected screen.
 */
final class GuestLoginGate {

    private GuestLoginGate() {}

    /**
     * Returns false only when a non-empty token exists. Otherwise the dialog is shown and true
     * returns at once, without waiting for a choice.
     */
    static boolean blocked(AppCompatActivity activity) {
        if (!TextUtils.isEmpty(SessionPrefs.getToken(activity))) return false;
        new AlertDialog.Builder(activity)
                .setMessage(R.string.guest_need_login_msg)
                .setPositiveButton(R.string.guest_need_login_btn, (d, w) -> {
                    Intent i = new Intent(activity, AccountActivity.class);
                    activity.startActivity(i);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }
}

/*
 * Refreshes ContactsAvatarCache on a new thread named "lansarel-avatar-cache". It reads the
 * session token, fetches contacts, replaces the cache, then runs the callback on the UI thread. A
 * missing token or any exception ends the thread silently without running the callback.
 */
package com.lansarel.app;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.Nullable;

public final class ContactsAvatarLoader {

    private ContactsAvatarLoader() {}

    /**
     * Загружает контакты, заполняет {@link ContactsAvatarCache} и при успехе вызывает {@code onContactsUpdated} на UI-потоке.
     */
    public static void refreshAsync(Activity activity, @Nullable Runnable onContactsUpdated) {
        new Thread(() -> {
            try {
                String token = SessionPrefs.getToken(activity);
                if (TextUtils.isEmpty(token)) return;
                LansarelApi.ContactsFetchResult r = LansarelApi.fetchContacts(activity, token);
                ContactsAvatarCache.updateFromContacts(r.contacts);
                if (onContactsUpdated != null) {
                    activity.runOnUiThread(onContactsUpdated);
                }
            } catch (Exception ignored) {
            }
        }, "lansarel-avatar-cache").start();
    }
}

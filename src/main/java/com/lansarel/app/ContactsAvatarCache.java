/*
 * Keeps a process-wide map from normalized phone to trimmed server avatar path. updateFromContacts
 * rebuilds the map from a contact list, and avatarServerPathForPhone normalizes a phone the same
 * way to look it up. The concurrent map allows a background thread to fill it while other threads
 * read.
 */
package com.lansarel.app;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** Нормализованный телефон → путь аватара с сервера. */
public final class ContactsAvatarCache {

    private static final ConcurrentHashMap<String, String> NORM_PHONE_TO_AVATAR = new ConcurrentHashMap<>();

    private ContactsAvatarCache() {}

    public static void updateFromContacts(@Nullable List<ContactItem> contacts) {
        // Clears first, so a null list leaves the map empty. Contacts with no avatar or an id that
        // does not normalize are skipped, and a later duplicate number overwrites an earlier one.
        NORM_PHONE_TO_AVATAR.clear();
        if (contacts == null) return;
        for (ContactItem c : contacts) {
            if (c == null || c.avatarUrl == null || c.avatarUrl.trim().isEmpty()) continue;
            String norm = LansarelApi.normalizePhone(c.id);
            if (norm == null) continue;
            NORM_PHONE_TO_AVATAR.put(norm, c.avatarUrl.trim());
        }
    }

    @Nullable
    public static String avatarServerPathForPhone(@Nullable String phone) {
        if (phone == null || phone.isEmpty()) return null;
        String norm = LansarelApi.normalizePhone(phone);
        if (norm == null) return null;
        String v = NORM_PHONE_TO_AVATAR.get(norm);
        return v == null || v.isEmpty() ? null : v;
    }
}

package com.lansarel.app;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Получатели пересылки: контакты и группы пользователя одним списком. */
public final class LansarelForwardRecipients {

    private LansarelForwardRecipients() {}

    /**
     * The contacts followed by the stored groups as group targets (id as stored), without
     * excludeGroupId, in the forward picker's order.
     */
    public static List<ContactItem> mergeContactsAndGroups(Context ctx, List<ContactItem> contacts,
            String excludeGroupId) {
        ArrayList<ContactItem> out = new ArrayList<>();
        if (contacts != null) {
            for (ContactItem c : contacts) {
                if (c != null && !TextUtils.isEmpty(c.id)) out.add(c);
            }
        }
        for (LansarelGroupsPrefs.LocalGroup g : LansarelGroupsPrefs.loadAll(ctx)) {
            if (TextUtils.isEmpty(g.id) || g.id.equals(excludeGroupId)) continue;
            String title = g.name != null && !g.name.trim().isEmpty() ? g.name.trim() : g.id;
            String initials = title.substring(0, Math.min(2, title.length())).toUpperCase(Locale.ROOT);
            out.add(new ContactItem(
                    g.id,
                    title,
                    initials,
                    LansarelApi.colorForPhone(g.id),
                    LansarelGroupUnreadStore.get(ctx, g.id),
                    g.avatarUrl != null ? g.avatarUrl : "",
                    false,
                    true,
                    ctx.getString(R.string.group_members_meta_fmt, g.memberPhonesNormalized.size()),
                    g.messageCount));
        }
        ContactListSort.sortForwardRecipientsInPlace(ctx, out);
        return out;
    }

    /** Without network: the last contacts answer for the token, if any, with the groups. */
    public static List<ContactItem> loadQuick(Context ctx, String token, String excludeGroupId) {
        LansarelApi.ContactsFetchResult cached = LansarelApi.peekContactsCache(token);
        return mergeContactsAndGroups(ctx, cached != null ? cached.contacts : null, excludeGroupId);
    }
}

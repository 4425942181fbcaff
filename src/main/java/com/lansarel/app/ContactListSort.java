/*
 * Reorders contact, forward-recipient and group lists in place with Collections.sort, using
 * comparators built from UI settings. Unread state and message totals come from
 * LansarelGroupsPrefs, which folds in counts from nested group branches. Group totals are looked
 * up once per group before sorting, not on each comparison. Unread ordering only splits items into
 * two buckets, any unread versus none, without ranking by the amount unread.
 */
package com.lansarel.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Сортировки списков: непрочитанный → активность (группы — вложенные ветки).
 */
public final class ContactListSort {

    private ContactListSort() {}

    /** In-place: сначала контакты с непрочитанным, затем по числу сообщений в треде. */
    public static void sortContactsInPlace(@NonNull Context ctx, @Nullable List<ContactItem> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // With both settings off, the list keeps its current order; otherwise nested unread counts
        // are loaded only when the unread setting needs them.
        boolean unreadUp = UiSettingsPrefs.unreadContactsAtTop(ctx);
        boolean freqUp = UiSettingsPrefs.frequentContactsAtTop(ctx);
        if (!unreadUp && !freqUp) {
            return;
        }
        final Map<String, Integer> nestedUnread =
                unreadUp ? LansarelGroupsPrefs.peerNestedUnreadByPhone(ctx) : null;
        // Collections.sort is stable, so contacts the comparator calls equal keep their previous
        // relative order.
        Collections.sort(list, contactComparator(unreadUp, freqUp, nestedUnread));
    }

    /**
     * Порядок для пикера «Переслать в…»: число сообщений в треде по убыванию,
     * затем по имени.
     */
    public static void sortForwardRecipientsInPlace(@Nullable Context ctx, @Nullable List<ContactItem> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        Collections.sort(
                list,
                (o1, o2) -> {
                    // Higher message counts come first; equal counts fall back to a
                    // case-insensitive title comparison, with null titles treated as empty.
                    int c = Integer.compare(o2.messageCount, o1.messageCount);
                    if (c != 0) {
                        return c;
                    }
                    String t1 = o1 != null && o1.title != null ? o1.title : "";
                    String t2 = o2 != null && o2.title != null ? o2.title : "";
                    return t1.compareToIgnoreCase(t2);
                });
    }

    /** In-place: закреплённые группы сверху, непрочитанное вверх, сумма сообщений, имя. */
    public static void sortGroupsInPlace(@NonNull Context ctx, @Nullable List<LansarelGroupsPrefs.LocalGroup> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        boolean unreadUp = UiSettingsPrefs.unreadGroupsAtTop(ctx);
        boolean freqUp = UiSettingsPrefs.frequentGroupsAtTop(ctx);
        // Nested totals are computed once per distinct non-empty group id, so duplicate ids in the
        // list share one lookup.
        Map<String, Integer> nestedTotals = null;
        if (freqUp) {
            nestedTotals = new HashMap<>();
            for (LansarelGroupsPrefs.LocalGroup g : list) {
                if (g != null && g.id != null && !g.id.isEmpty() && !nestedTotals.containsKey(g.id)) {
                    nestedTotals.put(g.id, LansarelGroupsPrefs.nestedMessageTotal(ctx, g.id));
                }
            }
        }
        Collections.sort(list, groupComparator(ctx, unreadUp, freqUp, nestedTotals));
    }

    private static Comparator<ContactItem> contactComparator(
            boolean unreadUp, boolean freqUp, @Nullable Map<String, Integer> nestedUnread) {
        return (a, b) -> {
            if (unreadUp) {
                int ua =
                        LansarelGroupsPrefs.contactVisibleUnread(
                                a != null ? a.id : null,
                                a != null ? a.unreadCount : 0,
                                nestedUnread);
                int ub =
                        LansarelGroupsPrefs.contactVisibleUnread(
                                b != null ? b.id : null,
                                b != null ? b.unreadCount : 0,
                                nestedUnread);
                // Counts are reduced to 0 or 1, so 1 and 50 unread rank the same, and sb - sa puts
                // the bucket with unread messages first.
                int sa = ua > 0 ? 1 : 0;
                int sb = ub > 0 ? 1 : 0;
                if (sa != sb) {
                    return sb - sa;
                }
            }
            if (freqUp) {
                int c = Integer.compare(b.messageCount, a.messageCount);
                if (c != 0) {
                    return c;
                }
            }
            // Returning 0 leaves ties to the stable sort rather than adding a name order.
            return 0;
        };
    }

    private static Comparator<LansarelGroupsPrefs.LocalGroup> groupComparator(
            @NonNull Context ctx,
            boolean unreadUp,
            boolean freqUp,
            @Nullable Map<String, Integer> nestedMessagesByGid) {
        return (a, b) -> {
            // Pinned rank is checked before any setting, so pinned groups keep their rank order
            // even with both settings off; a lower rank sorts first.
            int ra =
                    LansarelGroupsPrefs.pinnedTopGroupRank(a != null ? a.name : null);
            int rb =
                    LansarelGroupsPrefs.pinnedTopGroupRank(b != null ? b.name : null);
            if (ra != rb) {
                return Integer.compare(ra, rb);
            }
            if (unreadUp) {
                int ua = LansarelGroupsPrefs.nestedUnreadTotal(ctx, a != null ? a.id : null);
                int ub = LansarelGroupsPrefs.nestedUnreadTotal(ctx, b != null ? b.id : null);
                int sa = ua > 0 ? 1 : 0;
                int sb = ub > 0 ? 1 : 0;
                if (sa != sb) {
                    return sb - sa;
                }
            }
            if (freqUp) {
                int as = a != null ? a.messageCount : 0;
                int bs = b != null ? b.messageCount : 0;
                // A precomputed nested total replaces the group's own messageCount when present;
                // for example, an own count of 5 with a nested total of 40 ranks by 40.
                if (nestedMessagesByGid != null) {
                    if (a != null && a.id != null && nestedMessagesByGid.containsKey(a.id)) {
                        Integer m = nestedMessagesByGid.get(a.id);
                        if (m != null) {
                            as = m;
                        }
                    }
                    if (b != null && b.id != null && nestedMessagesByGid.containsKey(b.id)) {
                        Integer m = nestedMessagesByGid.get(b.id);
                        if (m != null) {
                            bs = m;
                        }
                    }
                }
                int c = Integer.compare(bs, as);
                if (c != 0) {
                    return c;
                }
            }
            // Unlike contacts, groups always end with a case-insensitive name comparison, with
            // null names counting as empty.
            String n1 = a != null && a.name != null ? a.name : "";
            String n2 = b != null && b.name != null ? b.name : "";
            return n1.compareToIgnoreCase(n2);
        };
    }
}

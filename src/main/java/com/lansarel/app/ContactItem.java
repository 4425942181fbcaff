/*
 * Holds one contact or group-target entry for list display and for the contact menu. The widest
 * constructor stores the values, turning a null avatar, subtitle, city, comment or website into an
 * empty string, trimming the last three and clamping messageCount at zero. The shorter
 * constructors chain to it, supplying isGroupTarget false, no subtitle, zero messages and empty
 * city, comment and website as needed. sameCircleUi lets list code decide whether a redraw is
 * needed by comparing only the displayed fields.
 */
package com.lansarel.app;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Objects;

/** Элемент списка контактов. */
public final class ContactItem {

    /**
     * id, title and initials are stored exactly as given, with no null replacement.
     */
    public final String id;
    public final String title;
    public final String initials;
    public final int colorArgb;
    public final int unreadCount;
    public final String avatarUrl;

    public final boolean online;
    public final boolean isGroupTarget;
    /** Строка под именем; для обычного контакта может быть пустой. */
    public final String subtitleLine;
    /** Число сообщений в треде (для сортировки «частые»). */
    public final int messageCount;
    /**
     * activity and adminInvisible are the only non-final fields and may be changed after
     * construction.
     */
    public String activity;

    public final String city;
    public final String website;
    public final String comment;

    /** Контакт скрыт; вместо чата открывается {@link AdminInvisibleContacts}. */
    public boolean adminInvisible = false;

    /**
     * The list references are final but start empty, so numbers and links are added after
     * construction; ContactActionsMenu reads the first non-blank phone, Instagram and YouTube
     * entries.
     */
    public final ArrayList<String> phones = new ArrayList<>();
    public final ArrayList<String> whatsapp = new ArrayList<>();
    public final ArrayList<String> telegram = new ArrayList<>();
    public final ArrayList<String> instagram = new ArrayList<>();
    public final ArrayList<String> youtube = new ArrayList<>();
    public final ArrayList<String> emails = new ArrayList<>();

    public ContactItem(
            String id,
            String title,
            String initials,
            int colorArgb,
            int unreadCount,
            String avatarUrl,
            boolean online) {
        this(id, title, initials, colorArgb, unreadCount, avatarUrl, online, false, null, 0);
    }

    public ContactItem(
            String id,
            String title,
            String initials,
            int colorArgb,
            int unreadCount,
            String avatarUrl,
            boolean online,
            boolean isGroupTarget,
            String subtitleLine) {
        this(id, title, initials, colorArgb, unreadCount, avatarUrl, online, isGroupTarget, subtitleLine, 0);
    }

    public ContactItem(
            String id,
            String title,
            String initials,
            int colorArgb,
            int unreadCount,
            String avatarUrl,
            boolean online,
            boolean isGroupTarget,
            String subtitleLine,
            int messageCount) {
        // Passes empty city, comment and website; the widest constructor takes them in the order
        // city, comment, website.
        this(id, title, initials, colorArgb, unreadCount, avatarUrl, online, isGroupTarget, subtitleLine, messageCount, "", "", "");
    }

    public ContactItem(
            String id,
            String title,
            String initials,
            int colorArgb,
            int unreadCount,
            String avatarUrl,
            boolean online,
            boolean isGroupTarget,
            String subtitleLine,
            int messageCount,
            String city,
            String comment,
            String website) {
        this.id = id;
        this.title = title;
        this.initials = initials;
        this.colorArgb = colorArgb;
        this.unreadCount = unreadCount;
        this.messageCount = Math.max(0, messageCount);
        this.avatarUrl = avatarUrl != null ? avatarUrl : "";
        this.online = online;
        this.isGroupTarget = isGroupTarget;
        this.subtitleLine = subtitleLine != null ? subtitleLine : "";
        this.city = city != null ? city.trim() : "";
        this.comment = comment != null ? comment.trim() : "";
        this.website = website != null ? website.trim() : "";
    }

    /** Совпадают ли поля, от которых зависит отображение элемента в списке. */
    boolean sameCircleUi(@Nullable ContactItem o) {
        if (o == null) {
            return false;
        }
        // Avatar URLs are compared after trimming, so whitespace-only differences do not count as
        // a change.
        String u1 = this.avatarUrl != null ? this.avatarUrl.trim() : "";
        String u2 = o.avatarUrl != null ? o.avatarUrl.trim() : "";
        // messageCount, activity, initials, colorArgb, city, comment, website and the link lists
        // are not compared, so a change to those alone still reports the same UI.
        return id.equals(o.id)
                && unreadCount == o.unreadCount
                && online == o.online
                && Objects.equals(u1, u2)
                && title.equals(o.title)
                && isGroupTarget == o.isGroupTarget
                && subtitleLine.equals(o.subtitleLine)
                && adminInvisible == o.adminInvisible;
    }
}

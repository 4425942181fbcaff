package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Настройки интерфейса из экрана «Настройки» (локально на устройстве). */
public final class UiSettingsPrefs {

    private static final String PREF = "lansarel_ui_settings";
    private static final String K_SHOW_FAVORITES = "show_favorites";
    private static final String K_OPEN_FAVORITES_ON_START = "open_favorites_on_start";
    private static final String K_UNREAD_CONTACTS_TOP = "unread_contacts_top";
    private static final String K_FREQUENT_CONTACTS_TOP = "frequent_contacts_top";
    private static final String K_UNREAD_GROUPS_TOP = "unread_groups_top";
    private static final String K_FREQUENT_GROUPS_TOP = "frequent_groups_top";
    private static final String K_CONTACTS_TABLE = "contacts_as_table";
    private static final String K_HEATING_5D = "heating_5d_notify";
    private static final String K_ATT_EVERYWHERE = "attendance_show_everywhere";
    private static final String K_ATT_ONLY_MINE = "attendance_show_only_mine";
    private static final String K_ATT_WHEN_INACTIVE = "attendance_show_when_inactive";
    private static final String K_SKIP_REMOTE_MEDIA = "skip_remote_media";
    private static final String K_MESSAGES_NEWEST_TOP = "messages_newest_at_top";
    private static final String K_GROUPS_EXPAND_LEVEL = "groups_expand_level";
    private static final String K_STRIP_SORT = "subgroup_strip_sort";
    private static final String K_STRIP_AVATAR_DP = "subgroup_strip_avatar_dp";
    private static final String K_STRIP_COLS_DEPTH = "strip_cols_depth_";

    private static final int STRIP_AVATAR_DP_DEFAULT = 48;
    private static final int STRIP_AVATAR_DP_MIN = 24;
    private static final int STRIP_AVATAR_DP_MAX = 120;

    private UiSettingsPrefs() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static void put(Context c, String key, boolean on) {
        prefs(c).edit().putBoolean(key, on).apply();
    }

    public static boolean showFavorites(Context c) {
        return prefs(c).getBoolean(K_SHOW_FAVORITES, true);
    }

    public static void setShowFavorites(Context c, boolean on) {
        put(c, K_SHOW_FAVORITES, on);
    }

    public static boolean openFavoritesOnStart(Context c) {
        return prefs(c).getBoolean(K_OPEN_FAVORITES_ON_START, false);
    }

    public static void setOpenFavoritesOnStart(Context c, boolean on) {
        put(c, K_OPEN_FAVORITES_ON_START, on);
    }

    public static boolean unreadContactsAtTop(Context c) {
        return prefs(c).getBoolean(K_UNREAD_CONTACTS_TOP, true);
    }

    public static void setUnreadContactsAtTop(Context c, boolean on) {
        put(c, K_UNREAD_CONTACTS_TOP, on);
    }

    public static boolean frequentContactsAtTop(Context c) {
        return prefs(c).getBoolean(K_FREQUENT_CONTACTS_TOP, false);
    }

    public static void setFrequentContactsAtTop(Context c, boolean on) {
        put(c, K_FREQUENT_CONTACTS_TOP, on);
    }

    public static boolean unreadGroupsAtTop(Context c) {
        return prefs(c).getBoolean(K_UNREAD_GROUPS_TOP, true);
    }

    public static void setUnreadGroupsAtTop(Context c, boolean on) {
        put(c, K_UNREAD_GROUPS_TOP, on);
    }

    public static boolean frequentGroupsAtTop(Context c) {
        return prefs(c).getBoolean(K_FREQUENT_GROUPS_TOP, false);
    }

    public static void setFrequentGroupsAtTop(Context c, boolean on) {
        put(c, K_FREQUENT_GROUPS_TOP, on);
    }

    /** Контакты на главной таблицей (списком) вместо сетки. */
    public static boolean contactsAsTable(Context c) {
        return prefs(c).getBoolean(K_CONTACTS_TABLE, false);
    }

    public static void setContactsAsTable(Context c, boolean on) {
        put(c, K_CONTACTS_TABLE, on);
    }

    /** Уведомление о начале отопительного сезона по 5-дневному прогнозу. */
    public static boolean heating5DayNotify(Context c) {
        return prefs(c).getBoolean(K_HEATING_5D, true);
    }

    public static void setHeating5DayNotify(Context c, boolean on) {
        put(c, K_HEATING_5D, on);
    }

    public static boolean attendanceShowEverywhere(Context c) {
        return prefs(c).getBoolean(K_ATT_EVERYWHERE, true);
    }

    public static void setAttendanceShowEverywhere(Context c, boolean on) {
        put(c, K_ATT_EVERYWHERE, on);
    }

    public static boolean attendanceShowOnlyMine(Context c) {
        return prefs(c).getBoolean(K_ATT_ONLY_MINE, false);
    }

    public static void setAttendanceShowOnlyMine(Context c, boolean on) {
        put(c, K_ATT_ONLY_MINE, on);
    }

    public static boolean attendanceShowWhenInactive(Context c) {
        return prefs(c).getBoolean(K_ATT_WHEN_INACTIVE, false);
    }

    public static void setAttendanceShowWhenInactive(Context c, boolean on) {
        put(c, K_ATT_WHEN_INACTIVE, on);
    }

    /** Не загружать аватарки и превью с сервера (экономия трафика). */
    public static boolean skipRemoteMedia(Context c) {
        return prefs(c).getBoolean(K_SKIP_REMOTE_MEDIA, false);
    }

    public static void setSkipRemoteMedia(Context c, boolean on) {
        put(c, K_SKIP_REMOTE_MEDIA, on);
    }

    public static boolean messagesNewestAtTop(Context c) {
        return prefs(c).getBoolean(K_MESSAGES_NEWEST_TOP, false);
    }

    /** Уровень раскрытия дерева групп: 0, 1 или 2. */
    public static int groupsExpandLevel(Context c) {
        int v = prefs(c).getInt(K_GROUPS_EXPAND_LEVEL, 0);
        return v < 0 || v > 2 ? 0 : v;
    }

    public static void setGroupsExpandLevel(Context c, int level) {
        prefs(c).edit().putInt(K_GROUPS_EXPAND_LEVEL, level).apply();
    }

    /** Ключ сортировки полосы подгрупп: created, created_bottom, name, messages. */
    public static String subgroupStripSort(Context c) {
        return prefs(c).getString(K_STRIP_SORT, "created");
    }

    public static void setSubgroupStripSort(Context c, String key) {
        prefs(c).edit().putString(K_STRIP_SORT, key).apply();
    }

    public static int subgroupStripAvatarDp(Context c) {
        return prefs(c).getInt(K_STRIP_AVATAR_DP, STRIP_AVATAR_DP_DEFAULT);
    }

    /** Меняет размер аватарок полосы на deltaDp в пределах 24…120 dp и возвращает новый размер. */
    public static int bumpSubgroupStripAvatarDp(Context c, int deltaDp) {
        int n = Math.max(STRIP_AVATAR_DP_MIN,
                Math.min(STRIP_AVATAR_DP_MAX, subgroupStripAvatarDp(c) + deltaDp));
        prefs(c).edit().putInt(K_STRIP_AVATAR_DP, n).apply();
        return n;
    }

    /** Число колонок раскрытой полосы подгрупп для глубины вложенности родителя (1…10). */
    public static int stripColumnsForParentDepth(Context c, int depth) {
        int n = prefs(c).getInt(K_STRIP_COLS_DEPTH + Math.max(0, depth), depth >= 1 ? 3 : 4);
        return Math.max(1, Math.min(10, n));
    }

    public static void setStripColumnsForParentDepth(Context c, int depth, int columns) {
        prefs(c).edit().putInt(K_STRIP_COLS_DEPTH + Math.max(0, depth), columns).apply();
    }
}

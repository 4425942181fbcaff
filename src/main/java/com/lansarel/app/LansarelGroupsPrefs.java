package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Группы пользователя на устройстве: дерево группа → подгруппа → под-подгруппа (глубина 0–2),
 * подчаты переписки с контактом (глубина 1), права основателя, учётчики групп посещаемости.
 * Список хранится в порядке создания.
 */
public final class LansarelGroupsPrefs {

    private static final String PREFS = "lansarel_groups";
    private static final String K_GROUPS = "groups";
    private static final String K_TRACKERS = "attendance_trackers_";
    /** Depth of a sub-subgroup; nothing is created below it. */
    private static final int MAX_DEPTH = 2;

    private LansarelGroupsPrefs() {}

    public static final class LocalGroup {
        public String id;
        public String name;
        public String comment;
        public String avatarUrl;
        /** Never null. */
        public List<String> memberPhonesNormalized = new ArrayList<>();
        public String founderPhoneNormalized;
        /** "" for a top-level group. */
        public String parentGroupId;
        /** The contact whose chat holds this group, "" otherwise. */
        public String parentPeerPhone;
        public boolean showAllNestedSubgroups = true;
        public boolean batchClosed;
        public int messageCount;
        /** Others' messages after this account's read mark, as the server counts them. */
        public int unreadCount;
        /** When the newest of those was sent; 0 without any. */
        public long lastUnreadAt;

        JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject()
                    .put("id", id)
                    .put("name", name != null ? name : "")
                    .put("comment", comment != null ? comment : "")
                    .put("avatarUrl", avatarUrl != null ? avatarUrl : "")
                    .put("members", new JSONArray(memberPhonesNormalized))
                    .put("founder", founderPhoneNormalized != null ? founderPhoneNormalized : "")
                    .put("parentGroupId", parentGroupId != null ? parentGroupId : "")
                    .put("parentPeerPhone", parentPeerPhone != null ? parentPeerPhone : "")
                    .put("show_all_nested_subgroups", showAllNestedSubgroups)
                    .put("batchClosed", batchClosed)
                    .put("messageCount", messageCount);
            return o;
        }

        /** Also reads the server's form of a group (LansarelApi.fetchMyGroups). */
        static LocalGroup fromJson(JSONObject o) {
            LocalGroup g = new LocalGroup();
            g.id = o.optString("id", "").trim();
            g.name = o.optString("name", "");
            g.comment = o.optString("comment", "");
            g.avatarUrl = o.optString("avatarUrl", "");
            JSONArray arr = o.optJSONArray("members");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                String n = LansarelApi.normalizePhone(arr.optString(i, ""));
                if (n != null && !g.memberPhonesNormalized.contains(n)) g.memberPhonesNormalized.add(n);
            }
            String f = LansarelApi.normalizePhone(o.optString("founder", ""));
            g.founderPhoneNormalized = f != null ? f : "";
            g.parentGroupId = o.optString("parentGroupId", "").trim();
            String pp = LansarelApi.normalizePhone(o.optString("parentPeerPhone", ""));
            g.parentPeerPhone = pp != null ? pp : "";
            g.showAllNestedSubgroups = o.optBoolean("show_all_nested_subgroups", true);
            g.batchClosed = o.optBoolean("batchClosed", false);
            g.messageCount = o.optInt("messageCount", 0);
            g.unreadCount = o.optInt("unreadCount", 0);
            g.lastUnreadAt = o.optLong("lastUnreadAt", 0);
            return g;
        }
    }

    // ---- Storage ----

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Every stored group, oldest first; a fresh copy on each call. */
    public static synchronized List<LocalGroup> loadAll(Context ctx) {
        ArrayList<LocalGroup> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs(ctx).getString(K_GROUPS, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null && !o.optString("id", "").trim().isEmpty()) out.add(LocalGroup.fromJson(o));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private static synchronized void saveAll(Context ctx, List<LocalGroup> groups) {
        JSONArray arr = new JSONArray();
        for (LocalGroup g : groups) {
            try {
                arr.put(g.toJson());
            } catch (Exception ignored) {
            }
        }
        prefs(ctx).edit().putString(K_GROUPS, arr.toString()).apply();
    }

    public static LocalGroup findById(Context ctx, String groupId) {
        if (TextUtils.isEmpty(groupId)) return null;
        for (LocalGroup g : loadAll(ctx)) {
            if (groupId.equals(g.id)) return g;
        }
        return null;
    }

    // ---- Create, change, delete ----

    /**
     * A new group founded by the user; parentGroupId "" or null for a top-level one. Returns its
     * id, or "" when the parent is missing or already at the deepest level.
     */
    public static synchronized String addGroup(Context ctx, String name, List<String> members,
            String parentGroupId, boolean showAllNested) {
        String parent = parentGroupId != null ? parentGroupId.trim() : "";
        if (!parent.isEmpty() && !canCreateChild(ctx, parent)) return "";
        return add(ctx, name, members, parent, "", showAllNested);
    }

    /** A group inside the chat with peerPhone. Returns its id, or "" for a phone that is none. */
    public static synchronized String addGroupForPeer(Context ctx, String name, List<String> members,
            String peerPhone, boolean showAllNested) {
        String peer = LansarelApi.normalizePhone(peerPhone);
        if (peer == null) return "";
        return add(ctx, name, members, "", peer, showAllNested);
    }

    private static String add(Context ctx, String name, List<String> members, String parent, String peer,
            boolean showAllNested) {
        LocalGroup g = new LocalGroup();
        g.id = "g_" + UUID.randomUUID().toString().replace("-", "");
        g.name = name != null ? name.trim() : "";
        g.comment = "";
        g.avatarUrl = "";
        g.memberPhonesNormalized = normalizedMembers(members);
        String me = LansarelApi.normalizePhone(SessionPrefs.getPhone(ctx));
        g.founderPhoneNormalized = me != null ? me : "";
        g.parentGroupId = parent;
        g.parentPeerPhone = peer;
        g.showAllNestedSubgroups = showAllNested;
        List<LocalGroup> all = loadAll(ctx);
        all.add(g);
        saveAll(ctx, all);
        return g.id;
    }

    public static void updateGroup(Context ctx, String groupId, String name, String comment, String avatarUrl,
            List<String> members) {
        LocalGroup g = findById(ctx, groupId);
        updateGroup(ctx, groupId, name, comment, avatarUrl, members, g == null || g.showAllNestedSubgroups);
    }

    /** Rewrites the editable properties of a stored group; an unknown id changes nothing. */
    public static synchronized void updateGroup(Context ctx, String groupId, String name, String comment,
            String avatarUrl, List<String> members, boolean showAllNested) {
        List<LocalGroup> all = loadAll(ctx);
        for (LocalGroup g : all) {
            if (g.id.equals(groupId)) {
                g.name = name != null ? name.trim() : "";
                g.comment = comment != null ? comment : "";
                g.avatarUrl = avatarUrl != null ? avatarUrl.trim() : "";
                if (members != null) g.memberPhonesNormalized = normalizedMembers(members);
                g.showAllNestedSubgroups = showAllNested;
                saveAll(ctx, all);
                return;
            }
        }
    }

    /** Removes the group with its subgroups and their trackers. */
    public static synchronized void deleteById(Context ctx, String groupId) {
        if (TextUtils.isEmpty(groupId)) return;
        List<LocalGroup> all = loadAll(ctx);
        Set<String> gone = new HashSet<>();
        gone.add(groupId);
        for (boolean grew = true; grew; ) {
            grew = false;
            for (LocalGroup g : all) {
                if (!gone.contains(g.id) && gone.contains(g.parentGroupId)) grew = gone.add(g.id);
            }
        }
        ArrayList<LocalGroup> keep = new ArrayList<>();
        for (LocalGroup g : all) {
            if (!gone.contains(g.id)) keep.add(g);
        }
        SharedPreferences.Editor e = prefs(ctx).edit();
        for (String id : gone) e.remove(K_TRACKERS + id);
        e.apply();
        saveAll(ctx, keep);
    }

    /**
     * Takes the server's groups: known ones get the server's properties, new ones are added at
     * the end. Groups only this device knows stay (they may not be synced yet).
     */
    public static synchronized void mergeFromServer(Context ctx, List<LocalGroup> serverGroups) {
        if (serverGroups == null) return;
        List<LocalGroup> all = loadAll(ctx);
        Map<String, Integer> at = new HashMap<>();
        for (int i = 0; i < all.size(); i++) at.put(all.get(i).id, i);
        for (LocalGroup s : serverGroups) {
            if (s == null || TextUtils.isEmpty(s.id)) continue;
            Integer i = at.get(s.id);
            if (i != null) {
                all.set(i, s);
            } else {
                at.put(s.id, all.size());
                all.add(s);
            }
        }
        saveAll(ctx, all);
    }

    public static synchronized void setBatchClosed(Context ctx, String groupId, boolean closed) {
        if (TextUtils.isEmpty(groupId)) return;
        List<LocalGroup> all = loadAll(ctx);
        for (LocalGroup g : all) {
            if (g.id.equals(groupId)) {
                g.batchClosed = closed;
                saveAll(ctx, all);
                return;
            }
        }
    }

    /** Applies the server's batchClosed flags; true when a stored group changed. */
    public static synchronized boolean applyBatchClosedMap(Context ctx, Map<String, Boolean> map) {
        if (map == null || map.isEmpty()) return false;
        List<LocalGroup> all = loadAll(ctx);
        boolean changed = false;
        for (LocalGroup g : all) {
            Boolean v = map.get(g.id);
            if (v != null && v != g.batchClosed) {
                g.batchClosed = v;
                changed = true;
            }
        }
        if (changed) saveAll(ctx, all);
        return changed;
    }

    // ---- Attendance trackers ----

    /** The phones that mark attendance in the group; never null. */
    public static List<String> getAttendanceTrackers(Context ctx, String groupId) {
        ArrayList<String> out = new ArrayList<>();
        if (TextUtils.isEmpty(groupId)) return out;
        try {
            JSONArray arr = new JSONArray(prefs(ctx).getString(K_TRACKERS + groupId, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                String s = arr.optString(i, "").trim();
                if (!s.isEmpty()) out.add(s);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public static void setAttendanceTrackers(Context ctx, String groupId, List<String> trackers) {
        if (TextUtils.isEmpty(groupId)) return;
        prefs(ctx).edit()
                .putString(K_TRACKERS + groupId, new JSONArray(normalizedMembers(trackers)).toString())
                .apply();
    }

    // ---- Tree ----

    /**
     * 0 for a top-level group, 1 for a subgroup or a group in a contact's chat, 2 below that;
     * -1 for an unknown id.
     */
    public static int nestingDepth(Context ctx, String groupId) {
        Map<String, LocalGroup> byId = byId(loadAll(ctx));
        LocalGroup g = byId.get(groupId);
        if (g == null) return -1;
        int depth = 0;
        Set<String> seen = new HashSet<>();
        while (g != null && seen.add(g.id)) {
            if (!TextUtils.isEmpty(g.parentGroupId)) {
                depth++;
                g = byId.get(g.parentGroupId);
            } else {
                if (!TextUtils.isEmpty(g.parentPeerPhone)) depth++;
                break;
            }
        }
        return depth;
    }

    public static boolean canCreateChild(Context ctx, String groupId) {
        int d = nestingDepth(ctx, groupId);
        return d >= 0 && d < MAX_DEPTH;
    }

    public static List<LocalGroup> directChildren(Context ctx, String groupId) {
        ArrayList<LocalGroup> out = new ArrayList<>();
        if (TextUtils.isEmpty(groupId)) return out;
        for (LocalGroup g : loadAll(ctx)) {
            if (groupId.equals(g.parentGroupId)) out.add(g);
        }
        return out;
    }

    /** The groups below groupId, each after its parent; only the children when not allLevels. */
    public static List<LocalGroup> nestedForStrip(Context ctx, String groupId, boolean allLevels) {
        List<LocalGroup> all = loadAll(ctx);
        ArrayList<LocalGroup> out = new ArrayList<>();
        appendDescendants(all, groupId, allLevels, out, new HashSet<>());
        return out;
    }

    private static void appendDescendants(List<LocalGroup> all, String parentId, boolean deep,
            List<LocalGroup> out, Set<String> seen) {
        if (TextUtils.isEmpty(parentId)) return;
        for (LocalGroup g : all) {
            if (parentId.equals(g.parentGroupId) && seen.add(g.id)) {
                out.add(g);
                if (deep) appendDescendants(all, g.id, true, out, seen);
            }
        }
    }

    /**
     * Sorts subgroup chips: "created" newest first, "created_bottom" oldest first, "name"
     * alphabetically, "messages" by message count (with their own subgroups) descending.
     */
    public static void sortSubgroupsForStrip(Context ctx, List<LocalGroup> list, String sortKey) {
        if (list == null || list.size() < 2) return;
        final Map<String, Integer> created = new HashMap<>();
        List<LocalGroup> all = loadAll(ctx);
        for (int i = 0; i < all.size(); i++) created.put(all.get(i).id, i);
        if ("name".equals(sortKey)) {
            Collections.sort(list, (a, b) -> title(a).compareToIgnoreCase(title(b)));
        } else if ("messages".equals(sortKey)) {
            final Map<String, Integer> totals = new HashMap<>();
            for (LocalGroup g : list) totals.put(g.id, nestedMessageTotal(all, g.id));
            Collections.sort(list, (a, b) -> Integer.compare(val(totals, b.id), val(totals, a.id)));
        } else if ("created_bottom".equals(sortKey)) {
            Collections.sort(list, (a, b) -> Integer.compare(val(created, a.id), val(created, b.id)));
        } else {
            Collections.sort(list, (a, b) -> Integer.compare(val(created, b.id), val(created, a.id)));
        }
    }

    /**
     * The list in tree order: each group followed by its subgroups found in the list, siblings in
     * the order given; a group whose parent is not in the list stands as a root. With rootsOnly
     * just the top-level groups (and the groups in contacts' chats) are returned.
     */
    public static List<LocalGroup> orderForDisplay(Context ctx, List<LocalGroup> list, boolean rootsOnly) {
        ArrayList<LocalGroup> out = new ArrayList<>();
        if (list == null) return out;
        Set<String> ids = new HashSet<>();
        for (LocalGroup g : list) {
            if (g != null && !TextUtils.isEmpty(g.id)) ids.add(g.id);
        }
        Set<String> seen = new HashSet<>();
        for (LocalGroup g : list) {
            if (g == null || TextUtils.isEmpty(g.id)) continue;
            boolean root = TextUtils.isEmpty(g.parentGroupId) || !ids.contains(g.parentGroupId);
            if (rootsOnly && !TextUtils.isEmpty(g.parentGroupId)) continue;
            if (root && seen.add(g.id)) {
                out.add(g);
                if (!rootsOnly) appendDescendants(list, g.id, true, out, seen);
            }
        }
        return out;
    }

    /** A group hanging in the chat between the user and another contact. */
    public static boolean isPeerSubchatForMe(Context ctx, LocalGroup g) {
        if (g == null || TextUtils.isEmpty(g.parentPeerPhone) || !TextUtils.isEmpty(g.parentGroupId)) return false;
        String me = LansarelApi.normalizePhone(SessionPrefs.getPhone(ctx));
        if (me == null) return false;
        return me.equals(g.founderPhoneNormalized) || me.equals(g.parentPeerPhone)
                || g.memberPhonesNormalized.contains(me);
    }

    // ---- Counts ----

    public static int nestedUnreadTotal(Context ctx, String groupId) {
        if (TextUtils.isEmpty(groupId)) return 0;
        int sum = LansarelGroupUnreadStore.get(ctx, groupId);
        for (LocalGroup g : nestedForStrip(ctx, groupId, true)) sum += LansarelGroupUnreadStore.get(ctx, g.id);
        return sum;
    }

    public static int nestedMessageTotal(Context ctx, String groupId) {
        return nestedMessageTotal(loadAll(ctx), groupId);
    }

    private static int nestedMessageTotal(List<LocalGroup> all, String groupId) {
        if (TextUtils.isEmpty(groupId)) return 0;
        int sum = 0;
        for (LocalGroup g : all) {
            if (groupId.equals(g.id)) sum += g.messageCount;
        }
        ArrayList<LocalGroup> below = new ArrayList<>();
        appendDescendants(all, groupId, true, below, new HashSet<>());
        for (LocalGroup g : below) sum += g.messageCount;
        return sum;
    }

    /**
     * Unread of the groups in each contact's chat (with their subgroups), by the contact's
     * normalized phone.
     */
    public static Map<String, Integer> peerNestedUnreadByPhone(Context ctx) {
        HashMap<String, Integer> out = new HashMap<>();
        String me = LansarelApi.normalizePhone(SessionPrefs.getPhone(ctx));
        for (LocalGroup g : loadAll(ctx)) {
            if (!isPeerSubchatForMe(ctx, g)) continue;
            String peer = g.parentPeerPhone.equals(me) ? g.founderPhoneNormalized : g.parentPeerPhone;
            if (TextUtils.isEmpty(peer)) continue;
            int n = nestedUnreadTotal(ctx, g.id);
            if (n > 0) out.put(peer, val(out, peer) + n);
        }
        return out;
    }

    /** A contact's own unread plus that of the groups in its chat. */
    public static int contactVisibleUnread(String contactId, int unreadCount, Map<String, Integer> nestedByPhone) {
        if (nestedByPhone == null || contactId == null) return unreadCount;
        String n = LansarelApi.normalizePhone(contactId);
        return unreadCount + (n != null ? val(nestedByPhone, n) : 0);
    }

    public static int contactVisibleUnread(Context ctx, String contactId, int unreadCount) {
        return contactVisibleUnread(contactId, unreadCount, peerNestedUnreadByPhone(ctx));
    }

    /** Attendance groups are kept on top of the list (0); every other group ranks 1. */
    public static int pinnedTopGroupRank(String groupName) {
        return AttendanceStampHelper.isAttendanceGroupName(groupName) ? 0 : 1;
    }

    // ---- Rights ----

    /** The founder edits; a group whose founder is unknown is open to its members. */
    public static boolean canEditProperties(Context ctx, LocalGroup g) {
        if (g == null) return false;
        String me = LansarelApi.normalizePhone(SessionPrefs.getPhone(ctx));
        if (me == null) return false;
        if (TextUtils.isEmpty(g.founderPhoneNormalized)) return true;
        return me.equals(g.founderPhoneNormalized);
    }

    /** Only the founder deletes. */
    public static boolean canDeleteGroup(Context ctx, LocalGroup g) {
        if (g == null || TextUtils.isEmpty(g.founderPhoneNormalized)) return false;
        return g.founderPhoneNormalized.equals(LansarelApi.normalizePhone(SessionPrefs.getPhone(ctx)));
    }

    // ---- Lists ----

    /** Each phone once, first occurrence first; blanks dropped. */
    public static List<String> dedupePreserveOrder(List<String> phones) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        if (phones != null) {
            for (String p : phones) {
                if (p != null && !p.trim().isEmpty()) set.add(p.trim());
            }
        }
        return new ArrayList<>(set);
    }

    private static List<String> normalizedMembers(List<String> phones) {
        ArrayList<String> out = new ArrayList<>();
        if (phones == null) return out;
        for (String p : phones) {
            String n = LansarelApi.normalizePhone(p);
            if (n != null && !out.contains(n)) out.add(n);
        }
        return out;
    }

    private static Map<String, LocalGroup> byId(List<LocalGroup> all) {
        HashMap<String, LocalGroup> m = new HashMap<>();
        for (LocalGroup g : all) m.put(g.id, g);
        return m;
    }

    private static String title(LocalGroup g) {
        return g.name != null && !g.name.trim().isEmpty() ? g.name.trim().toLowerCase(Locale.ROOT) : g.id;
    }

    private static int val(Map<String, Integer> m, String key) {
        Integer v = m.get(key);
        return v != null ? v : 0;
    }
}

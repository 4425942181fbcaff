/*
 * Stores reminders (sound, alarm and send kinds) as one JSON array string in a private
 * SharedPreferences file, together with a capped firing history, an id counter and the last chosen
 * sound. Each mutating call loads the whole list, changes it in memory and writes the whole list
 * back, so objects returned by the loaders change nothing until passed to upsert. Item converts
 * itself to and from JSON with defaults for every key, and computeNextAt derives the next firing
 * time from the series anchor and the repeat mode. ack and completeEarly combine flag changes,
 * scheduler calls and saving, and history rows collapse to one row per reminder id and series
 * anchor.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Хранилище напоминаний и истории.
 */
public final class LansarelReminderStore {

    /**
     * Stored in Item.kind and Hist.kind. loadActiveReminders only returns sound items, and the
     * alarm loaders only return alarm items, so send items reach callers only through the general
     * loaders.
     */
    public static final String KIND_SOUND = "sound";
    public static final String KIND_ALARM = "alarm";
    public static final String KIND_SEND = "send";

    /** Последний выбранный пользователем сигнал. */
    public static void saveLastMelody(Context context, String uri, String soundKind) {
        // Null arguments are stored as empty strings, so later reads of these keys never return
        // null.
        getPrefs(context).edit()
                .putString(K_LAST_SOUND_URI, uri == null ? "" : uri)
                .putString(K_LAST_SOUND_KIND, soundKind == null ? "" : soundKind)
                .apply();
    }

    /** Подставляет последнюю мелодию, если она ещё не задавалась в этом напоминании. */
    public static void applyLastMelody(Context context, Item item) {
        // Fills nothing if either field is already set, so an item keeps its own partial choice
        // rather than getting a mixed pair.
        if (!TextUtils.isEmpty(item.soundUri) || !TextUtils.isEmpty(item.soundKind)) return;
        item.soundUri = getPrefs(context).getString(K_LAST_SOUND_URI, "");
        item.soundKind = getPrefs(context).getString(K_LAST_SOUND_KIND, "");
    }

    /**
     * Read by isRepeating and computeNextAt. A null mode counts as once. fromJson and
     * computeNextAt also treat an empty mode as daily when intervalMs is positive, and as once
     * otherwise.
     */
    public static final String REPEAT_ONCE = "once";
    public static final String REPEAT_DAILY = "daily";
    public static final String REPEAT_WEEKLY = "weekly";
    public static final String REPEAT_MONTHLY = "monthly";
    public static final String REPEAT_WEEKDAYS = "weekdays"; // Пн–Пт
    public static final String REPEAT_CUSTOM = "custom";

    /**
     * One preference file holds items, history, the id counter and the last sound, all under the
     * keys below.
     */
    private static final String PREF = "lansarel_reminders_v1";
    private static final String K_ITEMS = "items";
    private static final String K_HISTORY = "history";
    private static final String K_NEXT_ID = "next_id";
    private static final String K_LAST_SOUND_URI = "last_sound_uri";
    private static final String K_LAST_SOUND_KIND = "last_sound_kind";

    private LansarelReminderStore() {}

    /**
     * Always goes through the application context, so every caller reaches the same private file
     * whichever context it passes.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * A mutable reminder record with public fields. The peers and groupIds lists are the full
     * recipient sets, and peer and groupId mirror their first entries; syncPrimaryRecipients keeps
     * the two in step.
     */
    public static final class Item {
        public int id;
        public String title = "";
        public String body = "";
        /**
         * Epoch milliseconds of the next firing; 0 means unset.
         */
        public long nextAtMs;
        /**
         * Step between firings for custom mode and for once mode with an interval. Any positive
         * value also makes isRepeating true for non-custom modes.
         */
        public long intervalMs;
        public String kind = KIND_SOUND;
        public String peer = "";
        public String groupId = "";
        /** Несколько получателей Lansarel (нормализованные номера). */
        public final ArrayList<String> peers = new ArrayList<>();
        /** Несколько групп. */
        public final ArrayList<String> groupIds = new ArrayList<>();
        public String messageId = "";
        public String chatMediaUrl = "";
        public String chatMediaKind = "";
        public String chatAvatarUrl = "";
        public String sendText = "";
        public boolean enabled = true;
        /**
         * Set while a firing is not yet acknowledged. Active loaders and findActiveForChatMessage
         * count such items even when enabled is false, and ack clears the flag.
         */
        public boolean awaitingAck = false;
        public long lastFiredAtMs = 0L;
        /** Якорь серии: от него берутся время суток и день повторов. */
        public long seriesAtMs = 0L;
        public String repeatMode = REPEAT_ONCE;
        /**
         * Weekday bits as defined by bitForDow, Monday bit 0 to Sunday bit 6. A value of 0 makes
         * computeNextAt use the anchor's weekday.
         */
        public int daysMask = 0;
        /** URI звука будильника/напоминания. */
        public String soundUri = "";
        /** Как читать soundUri. */
        public String soundKind = "";
        /** Громкость воспроизведения 0–100 (по умолчанию 100). */
        public int volumePercent = 100;
        /** Опциональная аватарка напоминания. */
        public String avatarUri = "";
        /** Фото напоминания (URI). */
        public final ArrayList<String> photoUris = new ArrayList<>();
        /** Сколько раз повторить настраиваемое напоминание; 0 и меньше — без ограничения. */
        public int customRepeatTimes = 5;
        /** Задано ли время старта для настраиваемого напоминания. */
        public boolean customHasStartAt = false;
        /** Сколько раз повторить напоминание, если его не остановить. */
        public int nagTimes = 0;
        /** Интервал повторов в мс (по умолчанию 10 минут). */
        public long nagEveryMs = 600_000L;
        /** Осталось повторов после первого. */
        public int nagLeft = 0;
        /** Сколько раз напоминание сработало. */
        public int fireCount = 0;
        /** Время создания (epoch, мс). */
        public long createdAtMs = 0L;

        /**
         * The lists win over the scalar fields. A non-empty list sets the scalar to its first
         * element, or to an empty string if that element is null. An empty list with a non-empty
         * scalar becomes a one-element list. For example, peers ["a","b"] with peer "c" gives peer
         * "a". If both are empty, nothing changes.
         */
        public void syncPrimaryRecipients() {
            if (!peers.isEmpty()) {
                peer = peers.get(0) != null ? peers.get(0) : "";
            } else if (!TextUtils.isEmpty(peer)) {
                peers.clear();
                peers.add(peer);
            }
            if (!groupIds.isEmpty()) {
                groupId = groupIds.get(0) != null ? groupIds.get(0) : "";
            } else if (!TextUtils.isEmpty(groupId)) {
                groupIds.clear();
                groupIds.add(groupId);
            }
        }

        /**
         * Replaces both lists; a null argument just leaves that list empty. Empty entries are
         * skipped. Peers go through LansarelApi.normalizePhone, falling back to the trimmed raw
         * string when it returns null. Duplicates are checked after normalizing, so the first
         * occurrence keeps its place, and the scalar mirrors end up as the first entry or an empty
         * string.
         */
        public void setRecipients(List<String> nextPeers, List<String> nextGroups) {
            peers.clear();
            groupIds.clear();
            if (nextPeers != null) {
                for (String p : nextPeers) {
                    if (TextUtils.isEmpty(p)) continue;
                    String norm = LansarelApi.normalizePhone(p);
                    if (norm == null) norm = p.trim();
                    if (!peers.contains(norm)) peers.add(norm);
                }
            }
            if (nextGroups != null) {
                for (String g : nextGroups) {
                    if (TextUtils.isEmpty(g)) continue;
                    String gid = g.trim();
                    if (!groupIds.contains(gid)) groupIds.add(gid);
                }
            }
            peer = peers.isEmpty() ? "" : peers.get(0);
            groupId = groupIds.isEmpty() ? "" : groupIds.get(0);
        }

        /**
         * Calls syncPrimaryRecipients first, so serializing can change this item's own peer,
         * groupId or lists. Null strings are written as their defaults, and empty list entries are
         * dropped.
         */
        JSONObject toJson() throws Exception {
            syncPrimaryRecipients();
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("title", title != null ? title : "");
            o.put("body", body != null ? body : "");
            o.put("nextAtMs", nextAtMs);
            o.put("intervalMs", intervalMs);
            o.put("kind", kind != null ? kind : KIND_SOUND);
            o.put("peer", peer != null ? peer : "");
            o.put("groupId", groupId != null ? groupId : "");
            JSONArray pa = new JSONArray();
            for (String s : peers) {
                if (!TextUtils.isEmpty(s)) pa.put(s);
            }
            o.put("peers", pa);
            JSONArray ga = new JSONArray();
            for (String s : groupIds) {
                if (!TextUtils.isEmpty(s)) ga.put(s);
            }
            o.put("groupIds", ga);
            o.put("messageId", messageId != null ? messageId : "");
            o.put("chatMediaUrl", chatMediaUrl != null ? chatMediaUrl : "");
            o.put("chatMediaKind", chatMediaKind != null ? chatMediaKind : "");
            o.put("chatAvatarUrl", chatAvatarUrl != null ? chatAvatarUrl : "");
            o.put("sendText", sendText != null ? sendText : "");
            o.put("enabled", enabled);
            o.put("awaitingAck", awaitingAck);
            o.put("lastFiredAtMs", lastFiredAtMs);
            o.put("seriesAtMs", seriesAtMs);
            o.put("repeatMode", repeatMode != null ? repeatMode : REPEAT_ONCE);
            o.put("daysMask", daysMask);
            o.put("soundUri", soundUri != null ? soundUri : "");
            o.put("soundKind", soundKind != null ? soundKind : "");
            // Only the written value is clamped, and the field keeps its value: 150 is written as
            // 100 and -5 as 0.
            o.put("volumePercent", Math.max(0, Math.min(100, volumePercent)));
            o.put("avatarUri", avatarUri != null ? avatarUri : "");
            JSONArray photos = new JSONArray();
            for (String uri : photoUris) {
                if (!TextUtils.isEmpty(uri)) photos.put(uri);
            }
            o.put("photoUris", photos);
            o.put("customRepeatTimes", customRepeatTimes);
            o.put("customHasStartAt", customHasStartAt);
            o.put("nagTimes", nagTimes);
            o.put("nagEveryMs", nagEveryMs);
            o.put("nagLeft", nagLeft);
            o.put("fireCount", fireCount);
            o.put("createdAtMs", createdAtMs);
            return o;
        }

        /**
         * Every key is optional, with defaults equal to the field initializers, so records saved
         * before a key existed still load.
         */
        static Item fromJson(JSONObject o) {
            Item it = new Item();
            it.id = o.optInt("id", 0);
            it.title = o.optString("title", "");
            it.body = o.optString("body", "");
            it.nextAtMs = o.optLong("nextAtMs", 0L);
            it.intervalMs = o.optLong("intervalMs", 0L);
            it.kind = o.optString("kind", KIND_SOUND);
            it.peer = o.optString("peer", "");
            it.groupId = o.optString("groupId", "");
            // The lists are cleared so that they hold only what this JSON holds.
            it.peers.clear();
            it.groupIds.clear();
            JSONArray pa = o.optJSONArray("peers");
            if (pa != null) {
                for (int i = 0; i < pa.length(); i++) {
                    String s = pa.optString(i, "");
                    // Empty entries and repeats are dropped, so a stored array ["a","a",""] loads
                    // as ["a"].
                    if (!TextUtils.isEmpty(s) && !it.peers.contains(s)) it.peers.add(s);
                }
            }
            JSONArray ga = o.optJSONArray("groupIds");
            if (ga != null) {
                for (int i = 0; i < ga.length(); i++) {
                    String s = ga.optString(i, "");
                    if (!TextUtils.isEmpty(s) && !it.groupIds.contains(s)) it.groupIds.add(s);
                }
            }
            // Records that carry only a scalar peer or groupId get a one-element list. The sync
            // that follows then makes each scalar equal to its list's first entry.
            if (it.peers.isEmpty() && !TextUtils.isEmpty(it.peer)) it.peers.add(it.peer);
            if (it.groupIds.isEmpty() && !TextUtils.isEmpty(it.groupId)) it.groupIds.add(it.groupId);
            it.syncPrimaryRecipients();
            it.messageId = o.optString("messageId", "");
            it.chatMediaUrl = o.optString("chatMediaUrl", "");
            it.chatMediaKind = o.optString("chatMediaKind", "");
            it.chatAvatarUrl = o.optString("chatAvatarUrl", "");
            it.sendText = o.optString("sendText", "");
            it.enabled = o.optBoolean("enabled", true);
            it.awaitingAck = o.optBoolean("awaitingAck", false);
            it.lastFiredAtMs = o.optLong("lastFiredAtMs", 0L);
            it.seriesAtMs = o.optLong("seriesAtMs", 0L);
            // With no stored anchor, the first scheduled time becomes the anchor, so computeNextAt
            // takes its time of day from it.
            if (it.seriesAtMs <= 0L && it.nextAtMs > 0L) it.seriesAtMs = it.nextAtMs;
            it.repeatMode = o.optString("repeatMode", REPEAT_ONCE);
            // An empty stored mode becomes daily when an interval exists, and once otherwise, the
            // same rule computeNextAt applies.
            if (TextUtils.isEmpty(it.repeatMode)) {
                it.repeatMode = it.intervalMs > 0L ? REPEAT_DAILY : REPEAT_ONCE;
            }
            it.daysMask = o.optInt("daysMask", 0);
            it.soundUri = o.optString("soundUri", "");
            it.soundKind = o.optString("soundKind", "");
            // Clamped on load as well, so the field always ends up between 0 and 100 here.
            it.volumePercent = Math.max(0, Math.min(100, o.optInt("volumePercent", 100)));
            it.avatarUri = o.optString("avatarUri", "");
            it.photoUris.clear();
            JSONArray photos = o.optJSONArray("photoUris");
            if (photos != null) {
                for (int i = 0; i < photos.length(); i++) {
                    String uri = photos.optString(i, "");
                    if (!TextUtils.isEmpty(uri) && !it.photoUris.contains(uri)) it.photoUris.add(uri);
                }
            }
            it.customRepeatTimes = o.optInt("customRepeatTimes", 5);
            it.customHasStartAt = o.optBoolean("customHasStartAt", false);
            it.nagTimes = o.optInt("nagTimes", 0);
            // 10 * 60_000 is 600,000 ms, the same as the field's initializer.
            it.nagEveryMs = o.optLong("nagEveryMs", 10 * 60_000L);
            it.nagLeft = o.optInt("nagLeft", 0);
            it.fireCount = o.optInt("fireCount", 0);
            it.createdAtMs = o.optLong("createdAtMs", 0L);
            return it;
        }
    }

    /**
     * One firing snapshot. itemJson holds the full Item JSON; seriesKey reads its seriesAtMs, and
     * resolveFromHist rebuilds an Item from it.
     */
    public static final class Hist {
        public int reminderId;
        public String title = "";
        public String body = "";
        public String kind = KIND_SOUND;
        public long firedAtMs;
        public String peer = "";
        public String groupId = "";
        public String messageId = "";
        /** JSON напоминания на момент срабатывания. */
        public String itemJson = "";
    }

    /**
     * Each call parses a fresh copy, so edits to the returned objects stay local until saved.
     * Entries that are not objects are skipped. If the stored string does not parse as an array,
     * the result is empty.
     */
    public static List<Item> loadAll(Context context) {
        ArrayList<Item> out = new ArrayList<>();
        try {
            SharedPreferences p = getPrefs(context);
            JSONArray arr = new JSONArray(p.getString(K_ITEMS, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(Item.fromJson(o));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Включённые напоминания. */
    public static List<Item> loadActive(Context context) {
        ArrayList<Item> out = new ArrayList<>();
        for (Item it : loadAll(context)) {
            if (it.enabled) out.add(it);
        }
        return out;
    }

    /**
     * Включённое или ожидающее подтверждения напоминание, привязанное к сообщению чата
     * (сверяется группа, иначе собеседник).
     */
    public static Item findActiveForChatMessage(Context context, String peer, String groupId, String messageId) {
        if (TextUtils.isEmpty(messageId)) return null;
        String mid = messageId.trim();
        String peerNorm = LansarelApi.normalizePhone(peer);
        String gid = groupId != null ? groupId.trim() : "";
        for (Item it : loadAll(context)) {
            if (it == null) continue;
            // Items that are neither enabled nor awaiting acknowledgement cannot match.
            if (!it.enabled && !it.awaitingAck) continue;
            if (TextUtils.isEmpty(it.messageId) || !mid.equals(it.messageId.trim())) continue;
            // If a group id was given and the item's group differs, the loop moves on without
            // trying the peer.
            if (!TextUtils.isEmpty(gid)) {
                String itGid = it.groupId != null ? it.groupId.trim() : "";
                if (gid.equals(itGid)) return it;
            } else if (!TextUtils.isEmpty(peerNorm)) {
                if (peerNorm.equals(LansarelApi.normalizePhone(it.peer))) return it;
            } else if (!TextUtils.isEmpty(it.messageId)) {
                return it;
            }
        }
        return null;
    }

    /**
     * Sound items that are enabled or awaiting acknowledgement, so a fired but unacknowledged
     * reminder still shows here.
     */
    public static List<Item> loadActiveReminders(Context context) {
        ArrayList<Item> out = new ArrayList<>();
        for (Item it : loadAll(context)) {
            if (!KIND_SOUND.equals(it.kind)) continue;
            if (it.enabled || it.awaitingAck) out.add(it);
        }
        return out;
    }

    /** Все будильники, включая завершённые. */
    public static List<Item> loadAlarmsAll(Context context) {
        ArrayList<Item> out = new ArrayList<>();
        for (Item it : loadAll(context)) {
            // Alarm items of any state: enabled, disabled or awaiting acknowledgement.
            if (KIND_ALARM.equals(it.kind)) out.add(it);
        }
        return out;
    }

    /**
     * Same filter as loadActiveReminders, applied to alarm items.
     */
    public static List<Item> loadActiveAlarms(Context context) {
        ArrayList<Item> out = new ArrayList<>();
        for (Item it : loadAll(context)) {
            if (!KIND_ALARM.equals(it.kind)) continue;
            if (it.enabled || it.awaitingAck) out.add(it);
        }
        return out;
    }

    /**
     * A custom series repeats while fireCount is below customRepeatTimes, and without limit when
     * the limit is 0 or less. For example, a limit of 5 with fireCount 5 gives false. Other modes
     * repeat if intervalMs is positive or the mode is neither once nor empty.
     */
    public static boolean isRepeating(Item it) {
        if (it == null) return false;
        String mode = it.repeatMode != null ? it.repeatMode : REPEAT_ONCE;
        if (REPEAT_CUSTOM.equals(mode)) {
            if (it.customRepeatTimes <= 0) return true;
            return it.fireCount < it.customRepeatTimes;
        }
        if (it.intervalMs > 0L) return true;
        return !REPEAT_ONCE.equals(mode) && !TextUtils.isEmpty(mode);
    }

    /**
     * Moves the anchor to the current next time, so later computeNextAt calls take the hour,
     * minute, weekday and month day from it. A zero nextAtMs leaves the anchor unchanged.
     */
    public static void syncSeriesAnchor(Item it) {
        if (it.nextAtMs > 0L) it.seriesAtMs = it.nextAtMs;
    }

    /**
     * Следующее срабатывание серии.
     * Время суток всегда от seriesAtMs, дата идёт вперёд от now (без накрутки секунд).
     */
    public static long computeNextAt(Item it, long afterMs) {
        // Applies the same empty-mode rule as fromJson, so old records schedule in the same way.
        String mode = it.repeatMode != null ? it.repeatMode : REPEAT_ONCE;
        if (TextUtils.isEmpty(mode)) {
            mode = it.intervalMs > 0L ? REPEAT_DAILY : REPEAT_ONCE;
        }
        Calendar cal = Calendar.getInstance();
        // The anchor comes from seriesAtMs, then nextAtMs, then afterMs. Its hour, minute, day of
        // month and weekday are read in the default time zone.
        long anchor = it.seriesAtMs > 0L ? it.seriesAtMs : it.nextAtMs;
        if (anchor <= 0L) anchor = afterMs;
        cal.setTimeInMillis(anchor);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int monthDay = cal.get(Calendar.DAY_OF_MONTH);
        int anchorDow = cal.get(Calendar.DAY_OF_WEEK);

        // A still-future nextAtMs is kept. Otherwise the method steps from the anchor by
        // intervalMs (10 minutes if unset, at least 1 s) to the first point strictly after
        // afterMs.
        if (REPEAT_CUSTOM.equals(mode)) {
            if (it.nextAtMs > afterMs) return it.nextAtMs;
            long step = it.intervalMs > 0L ? it.intervalMs : 10 * 60_000L;
            if (step < 1000L) step = 1000L;
            long target = anchor > 0L ? anchor : afterMs;
            if (target > afterMs) return target;
            long delta = afterMs - target;
            // The +1 keeps the result strictly after afterMs. For example, with anchor 1,000, step
            // 600,000 and afterMs 1,300,000: 1,299,000 / 600,000 = 2, so n = 3 and the result is
            // 1,801,000. With an exact multiple, such as a delta of 1,200,000, n = 3 still lands
            // one step past afterMs.
            long n = delta / step + 1L;
            return target + n * step;
        }

        // With an interval, nextAtMs (or afterMs plus one interval) is advanced by whole intervals
        // until it is after afterMs. Without one, a past or unset nextAtMs returns 0, which means
        // no further firing.
        if (REPEAT_ONCE.equals(mode)) {
            if (it.intervalMs > 0L) {
                long next = it.nextAtMs > 0L ? it.nextAtMs : (afterMs + it.intervalMs);
                while (next <= afterMs) next += it.intervalMs;
                return next;
            }
            return it.nextAtMs > afterMs ? it.nextAtMs : 0L;
        }

        // Only the date of afterMs plus 500 ms survives, because the hour, minute, second and
        // millisecond are then set to the anchor time.
        cal.setTimeInMillis(afterMs + 500L);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Today at the anchor time, or tomorrow if that is not strictly later. For example, anchor
        // 08:30 and afterMs 09:00 give the next day at 08:30, and afterMs exactly 08:30:00.000
        // also moves to the next day.
        if (REPEAT_DAILY.equals(mode)) {
            if (cal.getTimeInMillis() <= afterMs) cal.add(Calendar.DAY_OF_MONTH, 1);
            return cal.getTimeInMillis();
        }
        // The anchor day is clamped to the month's length. For example, anchor day 31 in April
        // gives April 30. If that has passed, one month is added and the day is clamped again,
        // giving May 31 rather than May 30.
        if (REPEAT_MONTHLY.equals(mode)) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.DAY_OF_MONTH, Math.min(monthDay, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
            if (cal.getTimeInMillis() <= afterMs) {
                cal.add(Calendar.MONTH, 1);
                cal.set(Calendar.DAY_OF_MONTH, Math.min(monthDay, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
            }
            return cal.getTimeInMillis();
        }

        // Weekly, weekdays and any unrecognized mode land here. Weekdays forces bits 0 to 4
        // (Monday to Friday under bitForDow), and an empty mask uses only the anchor's weekday.
        int mask = it.daysMask;
        if (REPEAT_WEEKDAYS.equals(mode)) mask = 0x1F;
        if (mask <= 0) {
            mask = 1 << bitForDow(anchorDow);
        }
        // Checks up to 16 days from the date of afterMs and returns the first day whose bit is set
        // and whose time is after afterMs. A mask with no bit from 0 to 6 set matches nothing and
        // yields 0.
        for (int i = 0; i < 16; i++) {
            int dow = cal.get(Calendar.DAY_OF_WEEK);
            if ((mask & (1 << bitForDow(dow))) != 0 && cal.getTimeInMillis() > afterMs) {
                return cal.getTimeInMillis();
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
            // The anchor hour and minute are set again after each day step, so each candidate
            // keeps the anchor's wall-clock time.
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
        }
        return 0L;
    }

    /** Пн=bit0 … Вс=bit6 */
    public static int bitForDow(int dow) {
        // Calendar numbers days Sunday = 1, Monday = 2 to Saturday = 7, so Monday maps to 0,
        // Saturday to 5 and Sunday to 6.
        if (dow == Calendar.SUNDAY) return 6;
        return dow - Calendar.MONDAY;
    }

    /**
     * Disabled items of any kind, including those still awaiting acknowledgement.
     */
    public static List<Item> loadInactive(Context context) {
        ArrayList<Item> out = new ArrayList<>();
        for (Item it : loadAll(context)) {
            if (!it.enabled) out.add(it);
        }
        return out;
    }

    /**
     * Linear search over a fresh load; returns the first item with the id, or null.
     */
    public static Item get(Context context, int id) {
        for (Item it : loadAll(context)) {
            if (it.id == id) return it;
        }
        return null;
    }

    /**
     * Starts at 1 and stores the incremented value. apply updates the in-memory preferences at
     * once and writes to disk later.
     */
    public static int nextId(Context context) {
        SharedPreferences p = getPrefs(context);
        int id = p.getInt(K_NEXT_ID, 1);
        p.edit().putInt(K_NEXT_ID, id + 1).apply();
        return id;
    }

    /**
     * Replaces the first item with the same id in place, or appends a new one at the end, and then
     * rewrites the whole list.
     */
    public static void upsert(Context context, Item item) {
        List<Item> all = loadAll(context);
        boolean found = false;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id == item.id) {
                all.set(i, item);
                found = true;
                break;
            }
        }
        if (!found) all.add(item);
        saveAll(context, all);
    }

    /**
     * Drops every item with the id and rewrites the list even when nothing matched. History rows
     * are left as they are.
     */
    public static void delete(Context context, int id) {
        List<Item> all = loadAll(context);
        ArrayList<Item> keep = new ArrayList<>();
        for (Item it : all) {
            if (it.id != id) keep.add(it);
        }
        saveAll(context, keep);
    }

    /**
     * toJson syncs recipients on the passed objects as a side effect. Because the catch wraps the
     * whole loop, an item whose toJson throws ends the array at that point.
     */
    private static void saveAll(Context context, List<Item> items) {
        JSONArray arr = new JSONArray();
        try {
            for (Item it : items) arr.put(it.toJson());
        } catch (Exception ignored) {}
        getPrefs(context).edit().putString(K_ITEMS, arr.toString()).apply();
    }

    /**
     * Rows come back in stored order (addHistory puts the newest first) and are then collapsed to
     * one row per series.
     */
    public static List<Hist> loadHistory(Context context) {
        ArrayList<Hist> out = new ArrayList<>();
        try {
            SharedPreferences p = getPrefs(context);
            JSONArray arr = new JSONArray(p.getString(K_HISTORY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Hist h = new Hist();
                h.reminderId = o.optInt("reminderId", 0);
                h.title = o.optString("title", "");
                h.body = o.optString("body", "");
                h.kind = o.optString("kind", KIND_SOUND);
                h.firedAtMs = o.optLong("firedAtMs", 0L);
                h.peer = o.optString("peer", "");
                h.groupId = o.optString("groupId", "");
                h.messageId = o.optString("messageId", "");
                h.itemJson = o.optString("itemJson", "");
                out.add(h);
            }
        } catch (Exception ignored) {}
        return firstOfEachSeries(out);
    }

    /** В истории одна строка на серию повторов: самое раннее срабатывание (дата старта серии). */
    private static List<Hist> firstOfEachSeries(List<Hist> raw) {
        HashMap<String, Hist> best = new HashMap<>();
        for (Hist h : raw) {
            String key = seriesKey(h);
            if (key == null) continue;
            Hist cur = best.get(key);
            if (cur == null || h.firedAtMs < cur.firedAtMs) best.put(key, h);
        }
        ArrayList<Hist> out = new ArrayList<>();
        for (Hist h : raw) {
            String key = seriesKey(h);
            if (key != null && best.get(key) != h) continue;
            out.add(h);
        }
        return out;
    }

    /**
     * The key is reminderId:seriesAtMs, with the anchor taken from the snapshot JSON. A missing or
     * unparsable snapshot gives anchor 0, so all such rows of reminder 7 share "7:0". An id of 0
     * or less gives null, which means the row is never collapsed.
     */
    private static String seriesKey(Hist h) {
        if (h.reminderId <= 0) return null;
        long seriesAt = 0L;
        if (!TextUtils.isEmpty(h.itemJson)) {
            try {
                seriesAt = new JSONObject(h.itemJson).optLong("seriesAtMs", 0L);
            } catch (Exception ignored) {}
        }
        return h.reminderId + ":" + seriesAt;
    }

    /**
     * Adds at most one row per series: if the key already exists, the method returns without
     * writing. Items with an id of 0 or less skip this check.
     */
    public static void addHistory(Context context, Item item) {
        List<Hist> list = loadHistory(context);
        // Built in the same form as seriesKey, since toJson writes seriesAtMs into the snapshot
        // that seriesKey later reads.
        String dupKey = item.id > 0 ? (item.id + ":" + item.seriesAtMs) : null;
        if (dupKey != null) {
            for (Hist old : list) {
                if (dupKey.equals(seriesKey(old))) return;
            }
        }
        Hist h = new Hist();
        h.reminderId = item.id;
        h.title = item.title != null ? item.title : "";
        h.body = item.body != null ? item.body : "";
        h.kind = item.kind != null ? item.kind : KIND_SOUND;
        // Uses the time of the last firing, or the current time if the item never recorded one.
        h.firedAtMs = item.lastFiredAtMs > 0L ? item.lastFiredAtMs : System.currentTimeMillis();
        h.peer = item.peer != null ? item.peer : "";
        h.groupId = item.groupId != null ? item.groupId : "";
        h.messageId = item.messageId != null ? item.messageId : "";
        try {
            // toJson syncs recipients on the item itself, so the caller's object can change here.
            h.itemJson = item.toJson().toString();
        } catch (Exception e) {
            h.itemJson = "";
        }
        // Newest first; because the list came from loadHistory, rows it collapsed are left out of
        // the rewrite.
        list.add(0, h);
        // Keeps the newest 200 rows; subList is a view, serialized straight away below.
        if (list.size() > 200) list = list.subList(0, 200);
        JSONArray arr = new JSONArray();
        try {
            for (Hist x : list) {
                JSONObject o = new JSONObject();
                o.put("reminderId", x.reminderId);
                o.put("title", x.title);
                o.put("body", x.body);
                o.put("kind", x.kind);
                o.put("firedAtMs", x.firedAtMs);
                o.put("peer", x.peer);
                o.put("groupId", x.groupId);
                o.put("messageId", x.messageId != null ? x.messageId : "");
                o.put("itemJson", x.itemJson != null ? x.itemJson : "");
                arr.put(o);
            }
        } catch (Exception ignored) {}
        getPrefs(context).edit().putString(K_HISTORY, arr.toString()).apply();
    }

    /** Напоминание из строки истории. */
    public static Item resolveFromHist(Context context, Hist h) {
        // The snapshot comes first. The rebuilt copy is marked disabled and not awaiting
        // acknowledgement, so opening a history row does not look like an active reminder.
        if (!TextUtils.isEmpty(h.itemJson)) {
            try {
                Item it = Item.fromJson(new JSONObject(h.itemJson));
                if (it != null) {
                    it.enabled = false;
                    it.awaitingAck = false;
                    return it;
                }
            } catch (Exception ignored) {}
        }
        // With no usable snapshot, the stored item is returned as it is, with its real flags.
        if (h.reminderId > 0) {
            Item live = get(context, h.reminderId);
            if (live != null) return live;
        }
        // Last resort: an item built only from the row's text fields, with no time, repeat or
        // sound settings.
        Item it = new Item();
        it.id = h.reminderId;
        it.title = h.title != null ? h.title : "";
        it.body = h.body != null ? h.body : "";
        it.kind = h.kind != null ? h.kind : KIND_SOUND;
        it.peer = h.peer != null ? h.peer : "";
        it.groupId = h.groupId != null ? h.groupId : "";
        it.messageId = h.messageId != null ? h.messageId : "";
        it.enabled = false;
        it.awaitingAck = false;
        return it;
    }

    /** Предпочитаем сохранённое напоминание с тем же id, иначе берём его из истории. */
    public static Item resolveLiveOrHist(Context context, Hist h) {
        // Reverses the priority of resolveFromHist: the current stored item wins over the
        // snapshot.
        if (h.reminderId > 0) {
            Item live = get(context, h.reminderId);
            if (live != null) return live;
        }
        return resolveFromHist(context, h);
    }

    /** Досрочно завершает напоминание и записывает его в историю. */
    public static void completeEarly(Context context, Item item) {
        // Cancels the scheduled firing and any nag before changing flags. Failures while silencing
        // a sound that is already playing are ignored.
        LansarelReminderScheduler.cancel(context, item.id);
        LansarelReminderScheduler.cancelNag(context, item.id);
        try { LansarelReminderReceiver.silenceFired(context, item.id); } catch (Throwable ignored) {}
        item.awaitingAck = false;
        item.nagLeft = 0;
        item.enabled = false;
        // Gives the history row a real firing time when the item never fired.
        if (item.lastFiredAtMs <= 0L) item.lastFiredAtMs = System.currentTimeMillis();
        // History is written before the item is saved; addHistory skips the row if this series
        // already has one.
        addHistory(context, item);
        upsert(context, item);
    }

    /**
     * Clears acknowledgement and nag state. A custom series ends on acknowledgement whatever count
     * remains. Other repeating modes get a new nextAtMs from the current time, and non-repeating
     * items are disabled.
     */
    public static void ack(Context context, Item item) {
        item.awaitingAck = false;
        item.nagLeft = 0;
        LansarelReminderScheduler.cancelNag(context, item.id);
        String mode = item.repeatMode != null ? item.repeatMode : REPEAT_ONCE;
        if (REPEAT_CUSTOM.equals(mode)) {
            item.enabled = false;
        } else if (isRepeating(item)) {
            // Backfills the anchor from the previous schedule, so the time of day stays the same.
            if (item.seriesAtMs <= 0L && item.nextAtMs > 0L) item.seriesAtMs = item.nextAtMs;
            item.enabled = true;
            long now = System.currentTimeMillis();
            long next = computeNextAt(item, now);
            // If computeNextAt returns 0, for example with a mask that has no valid day, the next
            // time falls back to 24 hours (86,400,000 ms) from now.
            item.nextAtMs = next > 0L ? next : now + 86_400_000L;
        } else {
            item.enabled = false;
        }
        // The item is saved before the scheduler call, so the scheduler sees the stored state.
        upsert(context, item);
        if (item.enabled) {
            LansarelReminderScheduler.schedule(context, item);
        } else {
            LansarelReminderScheduler.cancel(context, item.id);
        }
    }

    /**
     * The message type decides first, then the file extension, with both lowercased using
     * Locale.US so the result does not depend on the device language. For example, type
     * "image/png" gives photo, and an empty type with the name "clip.MOV" gives video. An
     * unrecognized attachment with a media URL gives an empty string; a message with no media URL
     * gives "text".
     */
    public static String mediaKindOf(ChatMessage m) {
        if (m == null) return "";
        String t = m.type != null ? m.type.toLowerCase(Locale.US) : "";
        if (t.startsWith("video")) return "video";
        if (t.startsWith("image") || "photo".equals(t)) return "photo";
        if ("audio".equals(t) || "voice".equals(t)) return "audio";
        String name = ChatMessage.displayAttachmentFileName(m).toLowerCase(Locale.US);
        if (name.matches(".*\\.(mp4|mov|webm|mkv|3gp)$")) return "video";
        if (name.matches(".*\\.(jpe?g|png|gif|webp|bmp|heic|heif)$")) return "photo";
        if (name.matches(".*\\.(m4a|mp3|ogg|wav|aac|opus|amr)$")) return "audio";
        if (!TextUtils.isEmpty(m.mediaUrl)) return "";
        return "text";
    }

    /**
     * Text is trimmed, cut to 160 characters plus an ellipsis, and prefixed with the Russian media
     * label when there is one. For example, a 200-character caption on a photo gives "Фото: "
     * followed by its first 160 characters and "…". Without text, the label is paired with the
     * file name. An unrecognized attachment gives just the file name.
     */
    public static String snippetOf(ChatMessage m) {
        if (m == null) return "";
        String mk = mediaKindOf(m);
        String kindLabel = "photo".equals(mk) ? "Фото" : "video".equals(mk) ? "Видео" : "audio".equals(mk) ? "Аудио" : "";
        String fname = ChatMessage.displayAttachmentFileName(m);
        if (!TextUtils.isEmpty(m.text)) {
            String t = m.text.trim();
            if (t.length() > 160) t = t.substring(0, 160) + "…";
            return !TextUtils.isEmpty(kindLabel) ? kindLabel + ": " + t : t;
        }
        if (!TextUtils.isEmpty(kindLabel)) {
            return !TextUtils.isEmpty(fname) ? kindLabel + ": " + fname : kindLabel;
        }
        if (!TextUtils.isEmpty(m.mediaUrl)) {
            return fname;
        }
        return "";
    }

    /**
     * Копирует выбранное изображение (не http/https/file/путь) в app-private files
     * и возвращает его file://; при неудаче возвращает исходную строку.
     */
    public static String persistAvatarUri(Context context, Uri uri) {
        // Remote URLs, file URIs and absolute paths are returned unchanged; every other URI, such
        // as content:, is copied into private storage.
        if (uri == null) return "";
        String raw = uri.toString();
        if (TextUtils.isEmpty(raw)) return "";
        if (raw.startsWith("http://") || raw.startsWith("https://")
                || raw.startsWith("file://") || raw.startsWith("/")) {
            return raw;
        }
        try {
            File dir = new File(context.getFilesDir(), "remind_avatars");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // The name comes from the current milliseconds and always ends in .jpg, whatever the
            // source format.
            String name = "avatar_" + System.currentTimeMillis() + ".jpg";
            File out = new File(dir, name);
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 FileOutputStream fos = new FileOutputStream(out)) {
                // If the resolver gives no stream, the original string is returned.
                if (in == null) return raw;
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) >= 0) fos.write(buf, 0, n);
            }
            // A copy under 32 bytes is deleted, and the original string is returned.
            if (out.length() < 32L) {
                //noinspection ResultOfMethodCallIgnored
                out.delete();
                return raw;
            }
            return Uri.fromFile(out).toString();
        } catch (Exception ignored) {
            return raw;
        }
    }

    /** Проверяет, что локальный файл аватарки существует и не пуст; прочие URI считаются доступными. */
    public static boolean avatarFileExists(String uri) {
        // An empty string counts as missing.
        if (TextUtils.isEmpty(uri)) return false;
        try {
            if (uri.startsWith("file://")) {
                File f = new File(Uri.parse(uri).getPath());
                return f.isFile() && f.length() > 0L;
            }
            // Strings starting with two slashes are not treated as local paths. Every other scheme
            // returns true without any check.
            if (uri.startsWith("/") && !uri.startsWith("//")) {
                File f = new File(uri);
                return f.isFile() && f.length() > 0L;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}

// Stands in for the backend's radio-nanny rooms: a beacon phone posts its sound levels and the
// alerts it records (start, preview, full clip), observers poll the room, acknowledge alerts, ask
// for audio snapshots and exchange voice clips with the beacon. Each room keeps its members, level
// history (for the 24-hour and 10-minute charts), alerts with the acks of each observer, voice
// clips and requests in memory. Creating a room sends the invite card to its members as a chat
// message.
package com.lansarel.stubs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lansarel.stubs.LansarelStubServer.ApiError;
import com.lansarel.stubs.LansarelStubServer.Exchange;
import com.lansarel.stubs.StubState.Account;

final class RadioNannyRoutes {

    static final int MAX_OBSERVERS = 5;
    /** An observer that polled or joined this recently counts as connected. */
    static final long CONNECTED_MS = 30_000L;
    static final long DAY_MS = 24 * 3600_000L;
    static final long SNAPSHOT_MS = 10_000L;
    static final int HISTORY = 20;

    static final class Alert {
        String id;
        int num;
        long at;
        long durationMs;
        boolean ongoing = true;
        int peakLevel;
        String previewMediaUrl = "";
        String mediaUrl = "";
        String imageUrl = "";
        final Set<String> acks = new HashSet<>();
    }

    static final class Room {
        String id;
        String title;
        String owner;
        String beacon;
        final List<String> observers = new ArrayList<>();
        final Map<String, Long> seen = new HashMap<>();
        boolean dutyActive = true;
        int threshold;
        int level;
        boolean crying;
        long startedAt;
        /** {time, level} per level post, the last 24 hours. */
        final List<long[]> levels = new ArrayList<>();
        final List<Alert> alerts = new ArrayList<>();
        long nannyVoiceAt;
        String nannyVoiceUrl = "";
        String nannyVoiceFrom = "";
        long beaconVoiceAt;
        String beaconVoiceUrl = "";
        String beaconVoiceTo = "";
        String requestId = "";
        String requestFrom = "";
        long requestDurationMs;
        String listenFrom = "";
        String listenMode = "";
        long listenAt;

        boolean member(String phone) {
            return phone.equals(owner) || phone.equals(beacon) || observers.contains(phone);
        }
    }

    /** Rooms by id, and the setup each account saved, for this server. */
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, JSONObject> prefs = new HashMap<>();
    private long nextId = 1;

    private RadioNannyRoutes() {}

    static void register(LansarelStubServer s) {
        new RadioNannyRoutes().routes(s);
    }

    private void routes(LansarelStubServer s) {
        s.route("POST", "/api/v1/radio-nanny/rooms", this::create);
        s.route("POST", "/api/v1/radio-nanny/prefs", this::prefs);
        s.route("GET", "/api/v1/radio-nanny/state", x -> {
            Account me = x.account();
            Room r = room(x, x.query("roomId"), me);
            if (r.observers.contains(me.phone)) r.seen.put(me.phone, System.currentTimeMillis());
            return answer(r, me);
        });
        s.route("POST", "/api/v1/radio-nanny/join", x -> withRoom(x, (r, me, in) -> {
            if (r.observers.contains(me.phone)) r.seen.put(me.phone, System.currentTimeMillis());
            return answer(r, me);
        }));
        s.route("POST", "/api/v1/radio-nanny/leave", x -> withRoom(x, (r, me, in) -> {
            if (!r.observers.contains(me.phone)) throw new ApiError(403, "not_observer");
            r.observers.remove(me.phone);
            r.seen.remove(me.phone);
            // A beacon with nobody left to watch it has no duty any more.
            boolean ended = r.dutyActive && r.observers.isEmpty();
            if (ended) r.dutyActive = false;
            return LansarelStubServer.ok(new JSONObject().put("dutyEnded", ended).put("room", roomJson(r, me)));
        }));
        s.route("POST", "/api/v1/radio-nanny/end", x -> withRoom(x, (r, me, in) -> {
            if (!me.phone.equals(r.beacon) && !me.phone.equals(r.owner)) throw new ApiError(403, "not_beacon");
            r.dutyActive = false;
            r.crying = false;
            return answer(r, me);
        }));
        s.route("POST", "/api/v1/radio-nanny/level", x -> withActiveRoom(x, (r, me, in) -> {
            beaconOnly(r, me);
            long now = System.currentTimeMillis();
            r.level = Math.max(0, Math.min(100, in.optInt("level", 0)));
            r.crying = in.optBoolean("crying", false);
            r.levels.add(new long[]{now, r.level});
            while (!r.levels.isEmpty() && r.levels.get(0)[0] < now - DAY_MS) r.levels.remove(0);
            return answer(r, me);
        }));
        s.route("POST", "/api/v1/radio-nanny/threshold", x -> withActiveRoom(x, (r, me, in) -> {
            r.threshold = clampThreshold(in.optInt("threshold", r.threshold));
            return answer(r, me);
        }));
        s.route("POST", "/api/v1/radio-nanny/alert", this::alert);
        s.route("POST", "/api/v1/radio-nanny/ack", x -> withRoom(x, (r, me, in) -> {
            String id = in.optString("alertId", "");
            for (Alert a : r.alerts) {
                if (id.isEmpty() || a.id.equals(id)) a.acks.add(me.phone);
            }
            return answer(r, me);
        }));
        s.route("POST", "/api/v1/radio-nanny/nanny-voice", x -> withActiveRoom(x, (r, me, in) -> {
            if (!r.observers.contains(me.phone)) throw new ApiError(403, "not_observer");
            r.nannyVoiceUrl = media(in);
            r.nannyVoiceFrom = me.phone;
            r.nannyVoiceAt = System.currentTimeMillis();
            return answer(r, me);
        }));
        s.route("POST", "/api/v1/radio-nanny/beacon-voice", x -> withActiveRoom(x, (r, me, in) -> {
            beaconOnly(r, me);
            String to = in.optString("to", "").trim();
            if (!r.observers.contains(to)) throw new ApiError(400, "not_observer");
            r.beaconVoiceUrl = media(in);
            r.beaconVoiceTo = to;
            r.beaconVoiceAt = System.currentTimeMillis();
            return answer(r, me);
        }));
        s.route("POST", "/api/v1/radio-nanny/audio-request", x -> withActiveRoom(x, (r, me, in) -> {
            if (!r.observers.contains(me.phone)) throw new ApiError(403, "not_observer");
            r.requestId = "rq" + (nextId++);
            r.requestFrom = me.phone;
            r.requestDurationMs = SNAPSHOT_MS;
            return LansarelStubServer.ok(new JSONObject().put("requestId", r.requestId).put("room", roomJson(r, me)));
        }));
        s.route("POST", "/api/v1/radio-nanny/audio-request/ack", x -> withRoom(x, (r, me, in) -> {
            beaconOnly(r, me);
            if (!r.requestId.equals(in.optString("requestId", ""))) throw new ApiError(409, "stale_request");
            r.requestId = "";
            r.requestFrom = "";
            r.requestDurationMs = 0;
            return answer(r, me);
        }));
        s.route("POST", "/api/v1/radio-nanny/listen", x -> withActiveRoom(x, (r, me, in) -> {
            String mode = in.optString("mode", "listen");
            if (!"listen".equals(mode) && !"talk".equals(mode)) throw new ApiError(400, "bad_mode");
            r.listenFrom = me.phone;
            r.listenMode = mode;
            r.listenAt = System.currentTimeMillis();
            return answer(r, me);
        }));
        s.route("POST", "/api/v1/radio-nanny/invite", x -> withActiveRoom(x, (r, me, in) -> {
            sendInvites(x.state, r, me.phone, in.optBoolean("image", false));
            return answer(r, me);
        }));
    }

    private interface RoomHandler {
        MockResponse handle(Room r, Account me, JSONObject in) throws Exception;
    }

    private MockResponse withRoom(Exchange x, RoomHandler h) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        return h.handle(room(x, in.optString("roomId", ""), me), me, in);
    }

    private MockResponse withActiveRoom(Exchange x, RoomHandler h) throws Exception {
        return withRoom(x, (r, me, in) -> {
            if (!r.dutyActive) throw new ApiError(409, "duty_ended");
            return h.handle(r, me, in);
        });
    }

    private Room room(Exchange x, String id, Account me) throws ApiError {
        Room r = rooms.get(id.trim());
        if (r == null) throw new ApiError(404, "room_not_found");
        if (!r.member(me.phone)) throw new ApiError(403, "not_in_room");
        return r;
    }

    private static void beaconOnly(Room r, Account me) throws ApiError {
        if (!me.phone.equals(r.beacon)) throw new ApiError(403, "not_beacon");
    }

    private static int clampThreshold(int t) {
        return Math.max(5, Math.min(90, t));
    }

    private static String media(JSONObject in) throws ApiError {
        String url = in.optString("mediaUrl", "").trim();
        if (url.isEmpty()) throw new ApiError(400, "no_media");
        return url;
    }

    /** The beacon and one to MAX_OBSERVERS other accounts; the creator may watch without a phone in it. */
    private MockResponse create(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        String beacon = in.optString("beaconPhone", "").trim();
        if (!x.state.accounts.containsKey(beacon)) throw new ApiError(400, "bad_beacon");
        Room r = new Room();
        JSONArray obs = in.optJSONArray("observers");
        for (int i = 0; obs != null && i < obs.length(); i++) {
            String p = obs.optString(i, "").trim();
            if (p.isEmpty() || p.equals(beacon) || r.observers.contains(p)) continue;
            if (!x.state.accounts.containsKey(p)) throw new ApiError(400, "bad_observer");
            r.observers.add(p);
        }
        if (r.observers.isEmpty()) throw new ApiError(400, "no_observers");
        if (r.observers.size() > MAX_OBSERVERS) throw new ApiError(400, "too_many_observers");
        r.id = "rn" + (nextId++);
        r.title = in.optString("title", "").trim();
        r.owner = me.phone;
        r.beacon = beacon;
        r.threshold = clampThreshold(in.optInt("threshold", 35));
        r.startedAt = System.currentTimeMillis();
        rooms.put(r.id, r);
        sendInvites(x.state, r, me.phone, false);
        return answer(r, me);
    }

    private MockResponse prefs(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        JSONObject saved = new JSONObject()
                .put("observers", in.optJSONArray("observers") != null ? in.optJSONArray("observers") : new JSONArray())
                .put("beaconPhone", in.optString("beaconPhone", ""))
                .put("threshold", clampThreshold(in.optInt("threshold", 35)));
        prefs.put(me.phone, saved);
        return LansarelStubServer.ok(new JSONObject().put("prefs", saved));
    }

    /** start opens an alert; preview and full add clips to it (a new one when the id is unknown). */
    private MockResponse alert(Exchange x) throws Exception {
        return withActiveRoom(x, (r, me, in) -> {
            beaconOnly(r, me);
            String phase = in.optString("phase", "");
            long at = in.optLong("at", System.currentTimeMillis());
            int peak = Math.max(0, Math.min(100, in.optInt("peakLevel", 0)));
            Alert a = null;
            for (Alert e : r.alerts) {
                if (e.id.equals(in.optString("alertId", ""))) a = e;
            }
            if (!"start".equals(phase) && !"preview".equals(phase) && !"full".equals(phase)) {
                throw new ApiError(400, "bad_phase");
            }
            if ("start".equals(phase) || a == null) {
                a = new Alert();
                a.id = "al" + (nextId++);
                a.num = r.alerts.size() + 1;
                a.at = at;
                r.alerts.add(a);
            }
            a.peakLevel = Math.max(a.peakLevel, peak);
            String preview = in.optString("previewMediaUrl", "").trim();
            String image = in.optString("imageUrl", "").trim();
            String full = in.optString("mediaUrl", "").trim();
            if (!preview.isEmpty()) a.previewMediaUrl = preview;
            if (!image.isEmpty()) a.imageUrl = image;
            if ("full".equals(phase)) {
                if (full.isEmpty()) throw new ApiError(400, "no_media");
                a.mediaUrl = full;
                a.durationMs = Math.max(0, in.optLong("durationMs", 0));
                a.ongoing = false;
            }
            return LansarelStubServer.ok(new JSONObject().put("alertId", a.id).put("room", roomJson(r, me)));
        });
    }

    private static MockResponse answer(Room r, Account me) throws JSONException {
        return LansarelStubServer.ok(new JSONObject().put("room", roomJson(r, me)));
    }

    /** The invite card in the chat of the sender with every other member. */
    private static void sendInvites(StubState st, Room r, String from, boolean image) throws JSONException {
        Set<String> to = new java.util.LinkedHashSet<>(r.observers);
        to.add(r.beacon);
        to.add(r.owner);
        to.remove(from);
        for (String p : to) {
            JSONObject invite = new JSONObject()
                    .put("roomId", r.id)
                    .put("title", r.title)
                    .put("becomeNanny", true)
                    .put("beaconPhone", r.beacon)
                    .put("dutyActive", r.dutyActive)
                    .put("threshold", r.threshold)
                    .put("level", r.level)
                    .put("alarming", r.crying)
                    .put("schedule24h", schedule(r, 24, 3600_000L, "HH:00"))
                    .put("schedule10m", schedule(r, 12, 600_000L, "HH:mm"));
            JSONObject body = new JSONObject()
                    .put("type", "radio_nanny_invite")
                    .put("text", r.title.isEmpty() ? "Радионяня" : r.title)
                    .put("meta", new JSONObject().put("radioNannyInvite", invite));
            if (image) body.put("mediaUrl", "/img/radio_nanny_baby_sleep.png");
            st.addMessage(StubState.dmKey(from, p), from, p, body);
        }
    }

    /** slots of slotMs each, the last one holding now; the highest level posted in each. */
    static JSONArray schedule(Room r, int slots, long slotMs, String label) throws JSONException {
        long now = System.currentTimeMillis();
        long lastStart = now - Math.floorMod(now + java.util.TimeZone.getDefault().getOffset(now), slotMs);
        long first = lastStart - (slots - 1) * slotMs;
        int[] max = new int[slots];
        boolean[] alarm = new boolean[slots];
        for (long[] s : r.levels) {
            if (s[0] < first) continue;
            int i = (int) Math.min(slots - 1, (s[0] - first) / slotMs);
            max[i] = Math.max(max[i], (int) s[1]);
        }
        for (Alert a : r.alerts) {
            if (a.at < first) continue;
            int i = (int) Math.min(slots - 1, (a.at - first) / slotMs);
            alarm[i] = true;
            max[i] = Math.max(max[i], a.peakLevel);
        }
        JSONArray arr = new JSONArray();
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < slots; i++) {
            c.setTimeInMillis(first + i * slotMs);
            arr.put(new JSONObject()
                    .put("hour", c.get(Calendar.HOUR_OF_DAY))
                    .put("hourLabel", new java.text.SimpleDateFormat(label, Locale.US).format(c.getTime()))
                    .put("maxLevel", max[i])
                    .put("alarm", alarm[i]));
        }
        return arr;
    }

    /** The room as `me` sees it: needsMyAck and activeAlertId are about its own acks. */
    static JSONObject roomJson(Room r, Account me) throws JSONException {
        long now = System.currentTimeMillis();
        JSONArray connected = new JSONArray();
        for (String p : r.observers) {
            Long t = r.seen.get(p);
            if (t != null && now - t < CONNECTED_MS) connected.put(p);
        }
        Alert last = r.alerts.isEmpty() ? null : r.alerts.get(r.alerts.size() - 1);
        String active = "";
        boolean observer = r.observers.contains(me.phone);
        for (Alert a : r.alerts) {
            if (observer && !a.acks.contains(me.phone)) active = a.id;
        }
        JSONArray history = new JSONArray();
        for (int i = Math.max(0, r.alerts.size() - HISTORY); i < r.alerts.size(); i++) {
            Alert a = r.alerts.get(i);
            history.put(new JSONObject().put("num", a.num).put("at", a.at).put("durationMs", a.durationMs)
                    .put("ongoing", a.ongoing).put("peakLevel", a.peakLevel));
        }
        return new JSONObject()
                .put("id", r.id)
                .put("title", r.title)
                .put("ownerPhone", r.owner)
                .put("beaconPhone", r.beacon)
                .put("observers", new JSONArray(r.observers))
                .put("connectedObservers", connected)
                .put("status", r.dutyActive ? "active" : "ended")
                .put("dutyActive", r.dutyActive)
                .put("threshold", r.threshold)
                .put("level", r.level)
                .put("alarming", r.dutyActive && r.crying)
                .put("sessionStartedAt", r.startedAt)
                .put("lastAlertAt", last != null ? last.at : 0L)
                .put("lastAlertPreviewMediaUrl", last != null ? last.previewMediaUrl : "")
                .put("lastAlertMediaUrl", last != null ? last.mediaUrl : "")
                .put("lastAlertImageUrl", last != null ? last.imageUrl : "")
                .put("activeAlertId", active)
                .put("needsMyAck", r.dutyActive && !active.isEmpty())
                .put("lastNannyVoiceAt", r.nannyVoiceAt)
                .put("lastNannyVoiceMediaUrl", r.nannyVoiceUrl)
                .put("lastNannyVoiceFrom", r.nannyVoiceFrom)
                .put("lastBeaconVoiceAt", r.beaconVoiceAt)
                .put("lastBeaconVoiceMediaUrl", r.beaconVoiceUrl)
                .put("lastBeaconVoiceTo", r.beaconVoiceTo)
                .put("audioRequestId", r.requestId)
                .put("audioRequestFrom", r.requestFrom)
                .put("audioRequestDurationMs", r.requestDurationMs)
                .put("listenFrom", r.listenFrom)
                .put("listenMode", r.listenMode)
                .put("listenAt", r.listenAt)
                .put("schedule24h", schedule(r, 24, 3600_000L, "HH:00"))
                .put("schedule10m", schedule(r, 12, 600_000L, "HH:mm"))
                .put("alertHistory", history);
    }
}

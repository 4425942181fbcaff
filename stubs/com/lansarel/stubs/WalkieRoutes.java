// Stands in for the backend's walkie-talkie rooms and the ICE server list of calls. A room has a
// host, members (invited or joined, with their talking, calling and boost flags) and the
// push-to-talk clips posted to it; a kicked phone stays out (errors kicked / not_member), a
// boost needs the boost PIN (bad_pin). /api/v1/webrtc/ice names the STUN server on the stand-in's
// own host.
package com.lansarel.stubs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lansarel.stubs.LansarelStubServer.ApiError;
import com.lansarel.stubs.LansarelStubServer.Exchange;
import com.lansarel.stubs.StubState.Account;

final class WalkieRoutes {

    static final String BOOST_PIN = "2023";
    static final int MAX_CLIPS = 50;

    static final class Member {
        boolean joined;
        boolean talking;
        boolean calling;
        boolean boosted;
    }

    static final class Room {
        String id;
        String host;
        final Map<String, Member> members = new LinkedHashMap<>();
        final Set<String> kicked = new HashSet<>();
        final List<JSONObject> clips = new ArrayList<>();
    }

    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private long nextId = 1;

    private WalkieRoutes() {}

    static void register(LansarelStubServer s) {
        new WalkieRoutes().routes(s);
    }

    private void routes(LansarelStubServer s) {
        s.route("POST", "/api/v1/walkie/create", x -> {
            Account me = x.account();
            Room r = new Room();
            r.id = "w" + (nextId++);
            r.host = me.phone;
            member(r, me.phone).joined = true;
            addInvited(x.state, r, x.json().optJSONArray("invite"), me);
            rooms.put(r.id, r);
            return answer(x.state, r, me);
        });
        s.route("POST", "/api/v1/walkie/join", x -> {
            Account me = x.account();
            Room r = room(x.json().optString("roomId"));
            if (r.kicked.contains(me.phone)) throw new ApiError(403, "kicked");
            member(r, me.phone).joined = true;
            if (r.host == null) r.host = me.phone;
            return answer(x.state, r, me);
        });
        s.route("GET", "/api/v1/walkie/room", x -> {
            Account me = x.account();
            Room r = room(x.query("roomId"));
            memberOf(r, me);
            return answer(x.state, r, me);
        });
        s.route("POST", "/api/v1/walkie/invite", x -> {
            Account me = x.account();
            JSONObject in = x.json();
            Room r = room(in.optString("roomId"));
            memberOf(r, me);
            addInvited(x.state, r, in.optJSONArray("phones"), me);
            return answer(x.state, r, me);
        });
        s.route("POST", "/api/v1/walkie/talking", x -> {
            Account me = x.account();
            JSONObject in = x.json();
            memberOf(room(in.optString("roomId")), me).talking = in.optBoolean("on", false);
            return LansarelStubServer.ok(new JSONObject());
        });
        s.route("POST", "/api/v1/walkie/calling", x -> {
            Account me = x.account();
            JSONObject in = x.json();
            memberOf(room(in.optString("roomId")), me).calling = in.optBoolean("on", false);
            return LansarelStubServer.ok(new JSONObject());
        });
        s.route("POST", "/api/v1/walkie/clip", x -> {
            Account me = x.account();
            JSONObject in = x.json();
            Room r = room(in.optString("roomId"));
            memberOf(r, me);
            String url = in.optString("mediaUrl", "").trim();
            if (!url.startsWith("/media/")) throw new ApiError(400, "bad_media");
            r.clips.add(new JSONObject().put("id", "k" + (nextId++)).put("from", me.phone).put("mediaUrl", url)
                    .put("durationMs", in.optLong("durationMs", 0)).put("at", System.currentTimeMillis()));
            while (r.clips.size() > MAX_CLIPS) r.clips.remove(0);
            return LansarelStubServer.ok(new JSONObject());
        });
        s.route("POST", "/api/v1/walkie/kick", x -> {
            Account me = x.account();
            JSONObject in = x.json();
            Room r = room(in.optString("roomId"));
            memberOf(r, me);
            if (!me.phone.equals(r.host)) throw new ApiError(403, "not_host");
            String phone = in.optString("phone", "").trim();
            if (r.members.remove(phone) == null) throw new ApiError(404, "not_member");
            r.kicked.add(phone);
            return answer(x.state, r, me);
        });
        s.route("POST", "/api/v1/walkie/boost", x -> {
            Account me = x.account();
            JSONObject in = x.json();
            Room r = room(in.optString("roomId"));
            memberOf(r, me);
            if (!BOOST_PIN.equals(in.optString("pin", ""))) throw new ApiError(403, "bad_pin");
            Member m = r.members.get(in.optString("phone", "").trim());
            if (m == null) throw new ApiError(404, "not_member");
            m.boosted = true;
            return LansarelStubServer.ok(new JSONObject());
        });
        s.route("POST", "/api/v1/walkie/leave", x -> {
            Account me = x.account();
            Room r = room(x.json().optString("roomId"));
            r.members.remove(me.phone);
            if (me.phone.equals(r.host)) {
                r.host = null;
                for (Map.Entry<String, Member> e : r.members.entrySet()) {
                    if (e.getValue().joined) {
                        r.host = e.getKey();
                        break;
                    }
                }
            }
            return LansarelStubServer.ok(new JSONObject());
        });
        s.route("GET", "/api/v1/webrtc/ice", x -> {
            x.account();
            String hostHeader = x.request.getHeader("Host");
            String host = hostHeader != null ? hostHeader.replaceAll(":\\d+$", "") : x.url.host();
            return LansarelStubServer.ok(new JSONObject().put("iceServers", new JSONArray()
                    .put(new JSONObject().put("urls", new JSONArray().put("stun:" + host + ":3478")))));
        });
    }

    private Room room(String id) throws ApiError {
        Room r = rooms.get(id == null ? "" : id.trim());
        if (r == null) throw new ApiError(404, "room_not_found");
        return r;
    }

    private static Member member(Room r, String phone) {
        return r.members.computeIfAbsent(phone, k -> new Member());
    }

    /** The caller's membership; kicked or not_member otherwise. */
    private static Member memberOf(Room r, Account me) throws ApiError {
        if (r.kicked.contains(me.phone)) throw new ApiError(403, "kicked");
        Member m = r.members.get(me.phone);
        if (m == null) throw new ApiError(403, "not_member");
        return m;
    }

    /** Known accounts only; an invite lets a kicked phone back in. */
    private static void addInvited(StubState st, Room r, JSONArray phones, Account me) {
        for (int i = 0; phones != null && i < phones.length(); i++) {
            String p = phones.optString(i, "").trim();
            if (p.isEmpty() || p.equals(me.phone) || !st.accounts.containsKey(p)) continue;
            r.kicked.remove(p);
            member(r, p);
        }
    }

    private static MockResponse answer(StubState st, Room r, Account me) throws JSONException {
        JSONArray members = new JSONArray();
        for (Map.Entry<String, Member> e : r.members.entrySet()) {
            Account a = st.accounts.get(e.getKey());
            Member m = e.getValue();
            members.put(new JSONObject().put("phone", e.getKey())
                    .put("name", a != null && !a.name().isEmpty() ? a.name() : e.getKey())
                    .put("avatarUrl", a != null ? a.profile.optString("avatarUrl", "") : "")
                    .put("self", e.getKey().equals(me.phone)).put("joined", m.joined)
                    .put("talking", m.talking).put("calling", m.calling).put("boosted", m.boosted));
        }
        return LansarelStubServer.ok(new JSONObject().put("id", r.id).put("host", r.host != null ? r.host : "")
                .put("members", members).put("clips", new JSONArray(r.clips)));
    }
}

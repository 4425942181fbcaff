// Stands in for the backend's 1:1 message actions (read up to a time, reactions, edit, delete) and
// for its push registry (the FCM tokens each account registered; no push leaves the stand-in).
package com.lansarel.stubs;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lansarel.stubs.LansarelStubServer.ApiError;
import com.lansarel.stubs.LansarelStubServer.Exchange;
import com.lansarel.stubs.StubState.Account;
import com.lansarel.stubs.StubState.Message;

final class ChatRoutes {

    private ChatRoutes() {}

    static void register(LansarelStubServer s) {
        s.route("POST", "/api/v1/messages/read", ChatRoutes::read);
        s.route("POST", "/api/v1/messages/react", ChatRoutes::react);
        s.route("POST", "/api/v1/messages/edit", ChatRoutes::edit);
        s.route("POST", "/api/v1/messages/delete", ChatRoutes::delete);
        s.route("POST", "/api/v1/push/register", x -> push(x, true));
        s.route("POST", "/api/v1/push/unregister", x -> push(x, false));
    }

    /** The peer's messages to me with ts <= upTo become delivered and read. */
    private static MockResponse read(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        long upTo = in.optLong("upTo", 0);
        int n = 0;
        for (Message m : thread(x, me, in)) {
            if (m.to.equals(me.phone) && m.readAt == 0 && m.ts <= upTo) {
                m.delivered = true;
                m.readAt = System.currentTimeMillis();
                n++;
            }
        }
        return LansarelStubServer.ok(new JSONObject().put("marked", n));
    }

    /** Adds my phone under the emoji, or takes it away when it is there already. */
    private static MockResponse react(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        String emoji = in.optString("emoji", "").trim();
        if (emoji.isEmpty()) throw new ApiError(400, "empty_emoji");
        Message m = find(x, me, in);
        if (m.body.optBoolean("deleted", false)) throw new ApiError(409, "message_deleted");
        JSONObject rx = m.body.optJSONObject("reactions");
        if (rx == null) m.body.put("reactions", rx = new JSONObject());
        JSONArray users = rx.optJSONArray(emoji);
        JSONArray next = new JSONArray();
        boolean had = false;
        for (int i = 0; users != null && i < users.length(); i++) {
            if (users.optString(i).equals(me.phone)) had = true;
            else next.put(users.optString(i));
        }
        if (!had) next.put(me.phone);
        if (next.length() == 0) rx.remove(emoji);
        else rx.put(emoji, next);
        return LansarelStubServer.ok(new JSONObject().put("message", m.toJson()));
    }

    private static MockResponse edit(Exchange x) throws Exception {
        Account me = x.account();
        JSONObject in = x.json();
        Message m = own(x, me, in);
        String text = in.optString("text", "");
        if (text.trim().isEmpty() && m.body.optString("mediaUrl", "").isEmpty()) throw new ApiError(400, "empty_message");
        m.body.put("text", text).put("editedAt", System.currentTimeMillis());
        return LansarelStubServer.ok(new JSONObject().put("message", m.toJson()));
    }

    /** Only the sender deletes; the row stays as a placeholder without content. */
    private static MockResponse delete(Exchange x) throws Exception {
        Account me = x.account();
        Message m = own(x, me, x.json());
        m.body.put("deleted", true).put("text", "");
        m.body.remove("mediaUrl");
        m.body.remove("fileName");
        m.body.remove("reactions");
        return LansarelStubServer.ok(new JSONObject().put("message", m.toJson()));
    }

    private static MockResponse push(Exchange x, boolean add) throws Exception {
        Account me = x.account();
        String fcm = x.json().optString("fcmToken", "").trim();
        if (fcm.isEmpty()) throw new ApiError(400, "empty_fcm_token");
        if (add) x.state.pushTokens.put(fcm, me.phone);
        else if (me.phone.equals(x.state.pushTokens.get(fcm))) x.state.pushTokens.remove(fcm);
        return LansarelStubServer.ok(new JSONObject());
    }

    private static List<Message> thread(Exchange x, Account me, JSONObject in) throws ApiError {
        String peer = in.optString("peer", "").trim();
        if (!x.state.accounts.containsKey(peer)) throw new ApiError(404, "peer_not_found");
        return x.state.thread(StubState.dmKey(me.phone, peer));
    }

    private static Message find(Exchange x, Account me, JSONObject in) throws ApiError {
        String id = in.optString("id", "").trim();
        for (Message m : thread(x, me, in)) {
            if (m.id.equals(id)) return m;
        }
        throw new ApiError(404, "message_not_found");
    }

    private static Message own(Exchange x, Account me, JSONObject in) throws ApiError {
        Message m = find(x, me, in);
        if (!m.from.equals(me.phone)) throw new ApiError(403, "not_your_message");
        if (m.body.optBoolean("deleted", false)) throw new ApiError(409, "message_deleted");
        return m;
    }
}

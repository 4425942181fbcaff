/*
 * Builds the list of ICE servers given to WebRTC peer connections, from a server-fetched list and
 * from comma-separated string resources. The call path reads iceServersSnapshot, which returns a
 * copy of the cached merged list while it is at most thirty minutes old and otherwise builds a
 * local list with no network. refreshFromServerBackground does the fetch, throttled to one attempt
 * per twelve seconds, and swaps in a new merged list under LOCK. Readers and the refresher share
 * only LOCK and the three volatile fields.
 */
package com.lansarel.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * STUN/TURN for voice/video calls, built from {@code @string/webrtc_*} resources
 * ({@link R.string#webrtc_extra_stun}, {@link R.string#webrtc_turn_urls}, {@link R.string#webrtc_turn_username}, {@link R.string#webrtc_turn_password}).
 *
 * <p>{@link #iceServersSnapshot} is synchronous (no HTTP on the call path). {@link #refreshFromServerBackground}
 * merges the server-provided ICE list with the local resources and caches the result.
 */
public final class WebRtcIceConfig {

    private WebRtcIceConfig() {}

    /** Cached merged list while fresh, otherwise local STUN/TURN from resources (no network). */
    public static List<PeerConnection.IceServer> iceServersSnapshot(Context context) {
        synchronized (LOCK) {
            // The copy keeps callers from altering the shared cached list. A cache older than
            // CACHE_MAX_AGE_MS is ignored here but not cleared, so a later refresh replaces it.
            if (cachedMerged != null && System.currentTimeMillis() - cachedAtMs <= CACHE_MAX_AGE_MS) {
                return new ArrayList<>(cachedMerged);
            }
        }
        // Built outside the lock because it only reads resources. A null context throws here,
        // unlike in refreshFromServerBackground.
        return buildLocalFallbackOnly(context.getApplicationContext());
    }

    /**
     * Pull server list and merge with local fallbacks. Safe to call from a background thread.
     * Updates in-memory cache for {@link #iceServersSnapshot}.
     */
    public static void refreshFromServerBackground(Context context) {
        if (context == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The attempt time is stamped before the fetch, so a failed or empty fetch still blocks
        // further attempts for MIN_REFRESH_GAP_MS. Concurrent callers within the gap return at
        // once.
        synchronized (LOCK) {
            if (now - lastRefreshAttemptMs < MIN_REFRESH_GAP_MS) {
                return;
            }
            lastRefreshAttemptMs = now;
        }
        Context app = context.getApplicationContext();
        try {
            JSONArray serverRtc = LansarelApi.fetchWebRtcIceServersOrNull(app);
            List<PeerConnection.IceServer> merged = new ArrayList<>();
            if (serverRtc != null && serverRtc.length() > 0) {
                appendFromRtcJson(serverRtc, merged);
            }
            // Server entries come first and local resource entries are appended after them, so the
            // merged list holds both sources.
            appendFromStringResources(app, merged);
            // The default STUN entry is added only when neither source gave anything, unlike the
            // local-only path, which always starts with it.
            if (merged.isEmpty()) {
                merged.add(defaultGoogleStun());
            }
            synchronized (LOCK) {
                cachedMerged = merged;
                cachedAtMs = System.currentTimeMillis();
            }
        } catch (Exception ignored) {
            /* keep previous cache / fallback in snapshot */
        }
    }

    private static final Object LOCK = new Object();
    /**
     * Replaced as a whole, never changed after publication; readers copy it under LOCK.
     */
    private static volatile List<PeerConnection.IceServer> cachedMerged;
    private static volatile long cachedAtMs;
    private static volatile long lastRefreshAttemptMs;
    /** How long a server-merged ICE list is considered fresh. */
    private static final long CACHE_MAX_AGE_MS = 30L * 60L * 1000L;
    /** Minimum gap between refresh attempts. */
    private static final long MIN_REFRESH_GAP_MS = 12_000L;

    /**
     * Local list used when no fresh merged cache exists: the default STUN entry first, then the
     * resource STUN and TURN entries.
     */
    private static List<PeerConnection.IceServer> buildLocalFallbackOnly(Context app) {
        List<PeerConnection.IceServer> servers = new ArrayList<>(4);
        servers.add(defaultGoogleStun());
        appendFromStringResources(app, servers);
        return servers;
    }

    private static PeerConnection.IceServer defaultGoogleStun() {
        return PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer();
    }

    /**
     * Each non-blank entry of the STUN CSV becomes its own server, while all TURN URLs share one
     * server entry with one credential pair. For example, "turn:a:3478, ,turn:b:443" yields one
     * entry with two URLs. Credentials are set only when the username is non-blank, and a blank
     * password is still passed with it.
     */
    private static void appendFromStringResources(Context app, List<PeerConnection.IceServer> servers) {
        String stunExtra = app.getString(R.string.webrtc_extra_stun).trim();
        if (!stunExtra.isEmpty()) {
            for (String u : stunExtra.split(",")) {
                u = u.trim();
                if (!u.isEmpty()) {
                    servers.add(PeerConnection.IceServer.builder(u).createIceServer());
                }
            }
        }
        String turnCsv = app.getString(R.string.webrtc_turn_urls).trim();
        if (turnCsv.isEmpty()) {
            return;
        }
        List<String> turnUrls = new ArrayList<>();
        for (String u : turnCsv.split(",")) {
            u = u.trim();
            if (!u.isEmpty()) {
                turnUrls.add(u);
            }
        }
        if (turnUrls.isEmpty()) {
            return;
        }
        String username = app.getString(R.string.webrtc_turn_username).trim();
        String credential = app.getString(R.string.webrtc_turn_password).trim();
        PeerConnection.IceServer.Builder b =
                PeerConnection.IceServer.builder(turnUrls);
        if (!username.isEmpty()) {
            b.setUsername(username);
            b.setPassword(credential);
        }
        servers.add(b.createIceServer());
    }

    /**
     * Entries with a urls field that may be an array or a single string are read. Items that are
     * not objects or have no non-blank URL are skipped.
     */
    private static void appendFromRtcJson(JSONArray arr, List<PeerConnection.IceServer> servers) throws JSONException {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) {
                continue;
            }
            List<String> urls = new ArrayList<>();
            JSONArray u = o.optJSONArray("urls");
            if (u != null) {
                for (int j = 0; j < u.length(); j++) {
                    String s = u.optString(j, "").trim();
                    if (!s.isEmpty()) {
                        urls.add(s);
                    }
                }
            } else {
                String s = o.optString("urls", "").trim();
                if (!s.isEmpty()) {
                    urls.add(s);
                }
            }
            if (urls.isEmpty()) {
                continue;
            }
            // Alternate key names are tried, so an entry that has only password still supplies a
            // credential.
            String username = firstNonEmpty(o, "username", "usernameFragment");
            String credential = firstNonEmpty(o, "credential", "password");
            PeerConnection.IceServer.Builder b =
                    PeerConnection.IceServer.builder(urls);
            if (!username.isEmpty()) {
                b.setUsername(username);
                b.setPassword(credential);
            }
            servers.add(b.createIceServer());
        }
    }

    /**
     * Returns the trimmed value of the first key with non-blank text, or an empty string when none
     * has any.
     */
    private static String firstNonEmpty(JSONObject o, String... keys) {
        for (String k : keys) {
            String v = o.optString(k, "").trim();
            if (!v.isEmpty()) {
                return v;
            }
        }
        return "";
    }
}

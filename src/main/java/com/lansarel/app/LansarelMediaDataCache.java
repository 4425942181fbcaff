/*
 * Keeps preview data URIs in process-wide memory, keyed by the trimmed media URL, and fills
 * missing entries on a two-thread background pool. prefetch answers straight from the cache when
 * it can. Otherwise it needs a session token and marks the key as in flight so that only one
 * download per key runs at a time. It then fetches on the pool and posts the result to the main
 * thread. getCached only reads the map, so it finds an entry only when given the same trimmed
 * string that prefetch stored.
 */
package com.lansarel.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Medyanın data: önizlemesini arka planda indirip bellekte tutar.
 */
public final class LansarelMediaDataCache {

    public interface Callback {
        void onReady(String dataUri);
    }

    /**
     * Completed previews by trimmed URL; this class only ever adds entries, so a stored URI stays
     * for the life of the process.
     */
    private static final ConcurrentHashMap<String, String> CACHE = new ConcurrentHashMap<>();
    /**
     * Keys whose download is running; the Boolean value is only a marker, and presence is what
     * counts.
     */
    private static final ConcurrentHashMap<String, Boolean> INFLIGHT = new ConcurrentHashMap<>();
    /**
     * Daemon threads, so the pool never keeps the process alive; at most two fetches run at once.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "lansarel-media-data");
        t.setDaemon(true);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private LansarelMediaDataCache() {}

    public static String getCached(String canonicalUrl) {
        // The key is used exactly as given and is not trimmed, unlike in prefetch.
        if (canonicalUrl == null || canonicalUrl.isEmpty()) return null;
        return CACHE.get(canonicalUrl);
    }

    public static void prefetch(
            Context ctx,
            String canonicalUrl,
            int previewMaxSide,
            Callback cb) {
        // Each early exit still posts one callback with null, so a non-null callback always fires
        // exactly once on the main thread.
        if (ctx == null || TextUtils.isEmpty(canonicalUrl)) {
            if (cb != null) MAIN.post(() -> cb.onReady(null));
            return;
        }
        final String key = canonicalUrl.trim();
        String hit = CACHE.get(key);
        if (hit != null) {
            if (cb != null) MAIN.post(() -> cb.onReady(hit));
            return;
        }
        final String tok = SessionPrefs.getToken(ctx);
        if (TextUtils.isEmpty(tok)) {
            if (cb != null) MAIN.post(() -> cb.onReady(null));
            return;
        }
        // A second request for a key already downloading starts no fetch; it checks the cache once
        // after 800 ms and gets null if the first download has not finished or failed.
        if (INFLIGHT.putIfAbsent(key, Boolean.TRUE) != null) {
            if (cb != null) {
                MAIN.postDelayed(() -> cb.onReady(CACHE.get(key)), 800);
            }
            return;
        }
        // The worker keeps only the application context, not the caller's context.
        final Context app = ctx.getApplicationContext();
        IO.execute(() -> {
            String dataUri = null;
            try {
                dataUri = LansarelApi.fetchMediaDataUri(app, tok, key, previewMaxSide);
                if (dataUri != null && !dataUri.isEmpty()) {
                    CACHE.put(key, dataUri);
                }
            } catch (Exception ignored) {
                dataUri = null;
            } finally {
                // The in-flight mark is cleared on success, empty result and exception alike, so a
                // later prefetch can retry a key that was not cached.
                INFLIGHT.remove(key);
            }
            final String out = dataUri;
            if (cb != null) MAIN.post(() -> cb.onReady(out));
        });
    }
}

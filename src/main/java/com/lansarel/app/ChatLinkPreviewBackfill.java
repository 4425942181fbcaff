/*
 * Finds chat messages whose text holds a URL marker but whose linkPreview is missing or blank, and
 * asks the server to fill it. needsFill decides per message; schedule picks at most six from the
 * end of a snapshot and runs one LansarelApi.ensureLinkPreview request each on a two-thread daemon
 * pool. Each successful reply is rebuilt into a ChatMessage and handed to OnPatched on the main
 * thread.
 */
package com.lansarel.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Fills missing {@code meta.linkPreview} for messages containing URLs.
 */
final class ChatLinkPreviewBackfill {

    interface OnPatched {
        /**
         * Called on the main thread once for each successful request, and not at all on failure.
         */
        void onPatched(ChatMessage updated);
    }

    private static final int MAX_PER_BATCH = 6;

    /**
     * Daemon threads do not keep the JVM alive; requests beyond two wait in the pool's queue.
     */
    private static final ExecutorService EXEC = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "lansarel-link-preview");
        t.setDaemon(true);
        return t;
    });

    private ChatLinkPreviewBackfill() {}

    static boolean needsFill(ChatMessage m) {
        if (m == null || m.deleted) return false;
        String txt = m.text != null ? m.text : "";
        if (txt.isEmpty()) return false;
        String lower = txt.toLowerCase();
        if (!lower.contains("http://") && !lower.contains("https://") && !lower.contains("www.")) return false;
        if (m.meta == null) return true;
        JSONObject lp = m.meta.optJSONObject("linkPreview");
        if (lp == null) return true;
        String title = lp.optString("title", "").trim();
        String summary = lp.optString("summary", "").trim();
        String imageUrl = lp.optString("imageUrl", "").trim();
        // Example: a preview whose title, summary and imageUrl are all blank still needs filling;
        // any one non-blank field stops it.
        return title.isEmpty() && summary.isEmpty() && imageUrl.isEmpty();
    }

    /**
     * Requests previews for up to {@link #MAX_PER_BATCH} of the newest messages that need one.
     * Work runs on this class's own pool; {@code executor} is not used.
     */
    static void schedule(
            ExecutorService executor,
            Context appContext,
            String baseUrl,
            String token,
            String conversationId,
            List<ChatMessage> snapshot,
            OnPatched onPatched
    ) {
        if (TextUtils.isEmpty(baseUrl) || snapshot == null || snapshot.isEmpty()) return;
        List<ChatMessage> targets = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        // Walks backwards from the last element and stops after six targets; messages without an
        // id, or repeating an id already taken, are skipped.
        for (int i = snapshot.size() - 1; i >= 0 && targets.size() < MAX_PER_BATCH; i--) {
            ChatMessage m = snapshot.get(i);
            if (!needsFill(m)) continue;
            if (TextUtils.isEmpty(m.id) || !ids.add(m.id)) continue;
            targets.add(m);
        }
        if (targets.isEmpty()) return;

        // Background tasks hold the application context rather than the caller's context.
        Context ctx = appContext.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        for (ChatMessage m : targets) {
            final String mid = m.id;
            try {
                EXEC.execute(() -> {
                    try {
                        JSONObject res = LansarelApi.ensureLinkPreview(ctx, baseUrl, mid, token, conversationId);
                        // A null reply, ok false or a missing message object ends the task without
                        // a callback.
                        if (res == null || !res.optBoolean("ok", false)) return;
                        JSONObject mo = res.optJSONObject("message");
                        if (mo == null) return;
                        ChatMessage patched = ChatMessage.fromJson(mo);
                        main.post(() -> onPatched.onPatched(patched));
                    } catch (Exception ignored) {}
                });
            } catch (RuntimeException ignored) {
                // Task rejected by the pool.
            }
        }
    }
}

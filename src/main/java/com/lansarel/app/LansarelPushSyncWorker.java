/*
 * Runs one sync of a chat thread after a push. It reads the chat kind and id that
 * LansarelPushSyncHelper put in its input, fetches the latest 50 messages, stores them in
 * LansarelChatTailCache, then clears that chat's push previews. Each run makes up to four fetch
 * attempts, choosing the server base again and pausing longer before each retry. If all four fail,
 * WorkManager is asked to retry the whole job while the run count is below three, and after that
 * the job fails. Without a session token the job reports success and does nothing.
 */
package com.lansarel.app;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

/** Подтягивает последние сообщения треда сразу после push и кладёт их в локальный кэш. */
public class LansarelPushSyncWorker extends Worker {
    /**
     * In-run attempts; the pauses before attempts two to four are 1.5, 3 and 4.5 seconds, 9
     * seconds in total.
     */
    private static final int ATTEMPTS = 4;

    public LansarelPushSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context ctx = getApplicationContext();
        String token = SessionPrefs.getToken(ctx);
        // With no token there is nothing to fetch; returning success keeps WorkManager from
        // retrying.
        if (TextUtils.isEmpty(token)) return Result.success();

        String kind = getInputData().getString(LansarelPushSyncHelper.KEY_KIND);
        try {
            // Chooses the server base before the first fetch; a failure here does not stop the
            // sync.
            LansarelApi.pickFastestReachableBase(ctx);
        } catch (Throwable ignored) {}

        // Any kind other than group, including a missing one, is handled as a direct chat.
        if (LansarelPushSyncHelper.KIND_GROUP.equals(kind)) {
            String gid = getInputData().getString(LansarelPushSyncHelper.KEY_GROUP_ID);
            if (TextUtils.isEmpty(gid)) return Result.success();
            return syncGroup(ctx, token, gid);
        }
        String peer = getInputData().getString(LansarelPushSyncHelper.KEY_PEER);
        if (TextUtils.isEmpty(peer)) return Result.success();
        return syncDm(ctx, token, peer);
    }

    private ListenableWorker.Result syncDm(Context ctx, String token, String peer) {
        for (int i = 0; i < ATTEMPTS; i++) {
            try {
                if (i > 0) {
                    try {
                        LansarelApi.pickFastestReachableBase(ctx);
                    } catch (Throwable ignored) {}
                    // Before retry i the base is chosen again and the thread sleeps 1500*i ms, so
                    // i=1 waits 1.5 s and i=3 waits 4.5 s.
                    sleepQuiet(1500L * i);
                }
                List<ChatMessage> list = LansarelApi.fetchMessages(ctx, token, peer, null, null, 50);
                // Previews are cleared only after the fetched list is saved to the cache. A null
                // list leaves both untouched but still ends in success.
                if (list != null) {
                    LansarelChatTailCache.saveDm(ctx, peer, list);
                    LansarelPushPreviewStore.clearDm(ctx, peer);
                }
                return Result.success();
            } catch (Exception ignored) {}
        }
        // getRunAttemptCount starts at 0, so runs 0, 1 and 2 ask for a backoff retry and the
        // fourth run ends in failure.
        return getRunAttemptCount() < 3 ? Result.retry() : Result.failure();
    }

    private ListenableWorker.Result syncGroup(Context ctx, String token, String groupId) {
        for (int i = 0; i < ATTEMPTS; i++) {
            try {
                if (i > 0) {
                    try {
                        LansarelApi.pickFastestReachableBase(ctx);
                    } catch (Throwable ignored) {}
                    sleepQuiet(1500L * i);
                }
                List<ChatMessage> list = LansarelApi.fetchGroupMessages(ctx, token, groupId, null, null, 50);
                if (list != null) {
                    LansarelChatTailCache.saveGroup(ctx, groupId, list);
                    LansarelPushPreviewStore.clearGroup(ctx, groupId);
                }
                return Result.success();
            } catch (Exception ignored) {}
        }
        return getRunAttemptCount() < 3 ? Result.retry() : Result.failure();
    }

    private static void sleepQuiet(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            // The interrupt flag is restored rather than lost, and the attempt then goes on to the
            // fetch.
            Thread.currentThread().interrupt();
        }
    }
}

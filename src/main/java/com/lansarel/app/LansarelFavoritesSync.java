package com.lansarel.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Syncs the local favorites with the server when logged in.
 */
public final class LansarelFavoritesSync {
    /**
     * One worker thread runs pulls and pushes one at a time, in the order they were submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Guards local edits against a pull replacing the local set at the same time. */
    private static final Object LOCK = new Object();
    /** Counts local edits made through this class; written under LOCK. */
    private static volatile int localEdits;

    private LansarelFavoritesSync() {
    }

    /**
     * Fetches the server favorites and replaces the local cache with them when non-empty. When the server has no
     * favorites but the local cache is non-empty, the local set is uploaded instead.
     */
    public static void pullThenMaybePush(@NonNull Context ctx, @Nullable Runnable onDone) {
        // onDone is still posted to the main thread when there is nothing to do, so callers can
        // rely on it firing.
        if (ctx == null) {
            if (onDone != null) MAIN.post(onDone);
            return;
        }
        // The application context is used so the queued task holds no Activity.
        final Context app = ctx.getApplicationContext();
        final String token = SessionPrefs.getToken(app);
        if (token == null || token.isEmpty()) {
            if (onDone != null) MAIN.post(onDone);
            return;
        }
        IO.execute(() -> {
            try {
                final int editsAtStart = localEdits;
                List<String> list = LansarelApi.fetchFavorites(app, token);
                if (list == null) list = new ArrayList<>();
                // An empty server list never wipes local favorites. It triggers an upload of them
                // instead. A non-empty server list replaces the local set without pushing it back,
                // unless the local set was edited during the fetch; that edit's push is queued.
                if (list.isEmpty()) {
                    Set<String> local = LansarelFavoritesPrefs.getNormalizedSet(app);
                    if (!local.isEmpty()) {
                        LansarelApi.putFavorites(app, token, local);
                    }
                } else {
                    synchronized (LOCK) {
                        if (localEdits == editsAtStart) {
                            LansarelFavoritesPrefs.replaceAllNormalizedLocalOnly(app, list);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            if (onDone != null) MAIN.post(onDone);
        });
    }

    public static void pullThenMaybePush(@NonNull Context ctx) {
        pullThenMaybePush(ctx, null);
    }

    /** Push current local favorites to the server. No-op if logged out. */
    public static void pushAsync(@NonNull Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        final String token = SessionPrefs.getToken(app);
        if (token == null || token.isEmpty()) return;
        // The set is read when the task runs, not when it is queued, so the latest local state is
        // sent.
        IO.execute(() -> {
            try {
                LansarelApi.putFavorites(app, token, LansarelFavoritesPrefs.getNormalizedSet(app));
            } catch (Exception ignored) {
            }
        });
    }

    public static void toggleAndPush(@NonNull Context ctx, @Nullable String phone) {
        synchronized (LOCK) {
            LansarelFavoritesPrefs.toggle(ctx, phone);
            localEdits++;
        }
        pushAsync(ctx);
    }

    public static void replaceAndPush(@NonNull Context ctx, @Nullable Collection<String> phones) {
        synchronized (LOCK) {
            LansarelFavoritesPrefs.replaceAllNormalizedLocalOnly(ctx, phones);
            localEdits++;
        }
        pushAsync(ctx);
    }
}

/*
 * Registers this device's Firebase Cloud Messaging token with the server for the signed-in
 * session, and removes it when asked. All server calls run one at a time on a single background
 * thread, in the order they were queued. A register that must first fetch the FCM token compares a
 * counter of unregister calls taken before the fetch with its value when the server call is about
 * to run. The counter also lets it skip the call if sign-out began in the meantime. The FCM token
 * last registered is saved so that unregister knows which token to remove.
 */
package com.lansarel.app;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers the FCM device token with the Lansarel server and removes it again.
 */
public final class LansarelFcmHelper {
    /**
     * Running on one thread keeps a queued register and a later unregister from overlapping or
     * running out of order.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    /** Bumped by each unregister call, so a register whose FCM token arrives later can tell. */
    private static volatile int unregisterCalls;

    private LansarelFcmHelper() {
    }

    /** Fetches current FCM token and registers it with the server (no-op if signed out). */
    public static void registerWithServerIfPossible(@NonNull Context ctx) {
        final Context app = ctx.getApplicationContext();
        final String token = SessionPrefs.getToken(app);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        // Snapshot taken before the asynchronous fetch and compared in the background task below.
        final int unregisterCallsAtStart = unregisterCalls;
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        // A failed fetch registers nothing, and nothing here tries again.
                        if (!task.isSuccessful()) {
                            return;
                        }
                        String fcm = task.getResult();
                        if (fcm == null || fcm.isEmpty()) {
                            return;
                        }
                        // The completion listener runs on the main thread, so the network call is
                        // handed to the background executor.
                        io.execute(() -> {
                            // Skip if sign-out started, or the session changed, while the FCM token was fetched.
                            if (unregisterCallsAtStart != unregisterCalls
                                    || !token.equals(SessionPrefs.getToken(app))) {
                                return;
                            }
                            try {
                                LansarelApi.registerFcmToken(app, token, fcm);
                                // The token is saved only after the server call returns without
                                // throwing, so unregister later removes the token the server
                                // actually has.
                                FcmTokenPrefs.set(app, fcm);
                            } catch (Exception ignored) {
                            }
                        });
                    });
        } catch (Throwable ignored) {
        }
    }

    /** Registers the given FCM token with the server (no-op if signed out). */
    public static void registerWithServerIfPossible(@NonNull Context ctx, @NonNull String fcmToken) {
        final Context app = ctx.getApplicationContext();
        final String token = SessionPrefs.getToken(app);
        if (TextUtils.isEmpty(token) || fcmToken == null || fcmToken.isEmpty()) {
            return;
        }
        io.execute(() -> {
            try {
                LansarelApi.registerFcmToken(app, token, fcmToken);
                FcmTokenPrefs.set(app, fcmToken);
            } catch (Exception ignored) {
            }
        });
    }

    public static void unregisterFromServerThenDeleteToken(@NonNull Context ctx, @Nullable Runnable after) {
        // Incremented on the calling thread before queueing, so any register task that runs after
        // this point sees a changed counter and skips.
        unregisterCalls++;
        final Context app = ctx.getApplicationContext();
        // The session and FCM tokens are read now, at call time, so the queued call uses them even
        // if they are cleared before it runs.
        final String token = SessionPrefs.getToken(app);
        final String fcm = FcmTokenPrefs.get(app);
        io.execute(() -> {
            try {
                // If either token is missing, the server call is skipped, but the saved token is
                // still cleared and the Firebase token still deleted.
                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(fcm)) {
                    LansarelApi.unregisterFcmToken(app, token, fcm);
                }
            } catch (Exception ignored) {
            }
            FcmTokenPrefs.clear(app);
            try {
                FirebaseMessaging.getInstance().deleteToken();
            } catch (Exception ignored) {
            }
            // after runs on the background thread, not the main thread, and any exception it
            // throws is swallowed.
            if (after != null) {
                try {
                    after.run();
                } catch (Exception ignored) {
                }
            }
        });
    }
}

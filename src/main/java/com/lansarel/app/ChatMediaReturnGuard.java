package com.lansarel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

/**
 * Групповой чат открыл просмотрщик медиа. Если система за это время закрыла чат и под
 * просмотрщиком поднялась главная, главная уходит обратно в тот же групповой чат.
 */
public final class ChatMediaReturnGuard {

    /** Столько после открытия просмотрщика чат не закрывается сам. */
    private static final long HOST_FINISH_BLOCK_MS = 1_500L;
    /** Столько живёт отметка (столько же держит защиту ввода сам чат). */
    private static final long ARM_TTL_MS = 120_000L;

    private static String armedGroupId;
    private static String armedGroupName;
    private static long armedAtElapsedMs;

    private ChatMediaReturnGuard() {
    }

    public static synchronized void armGroup(String groupId, String groupName) {
        armedGroupId = groupId;
        armedGroupName = groupName;
        armedAtElapsedMs = SystemClock.elapsedRealtime();
    }

    public static synchronized boolean shouldBlockHostFinish() {
        return !TextUtils.isEmpty(armedGroupId)
                && SystemClock.elapsedRealtime() - armedAtElapsedMs < HOST_FINISH_BLOCK_MS;
    }

    /**
     * Возвращает true, если главная открыла групповой чат вместо себя: отметка свежая, а
     * просмотрщик ещё жив. Отметка расходуется.
     */
    public static boolean bounceMainAwayIfNeeded(Activity main) {
        String gid;
        String name;
        synchronized (ChatMediaReturnGuard.class) {
            if (TextUtils.isEmpty(armedGroupId)) return false;
            if (SystemClock.elapsedRealtime() - armedAtElapsedMs >= ARM_TTL_MS) {
                armedGroupId = null;
                return false;
            }
            if (!ChatMediaViewerActivity.isViewerAlive()) return false;
            gid = armedGroupId;
            name = armedGroupName;
            armedGroupId = null;
        }
        Intent i = new Intent(main, GroupChatActivity.class);
        i.putExtra("lansarel_gc_group_id", gid);
        i.putExtra("lansarel_gc_group_name", name != null ? name : "");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        main.startActivity(i);
        return true;
    }
}

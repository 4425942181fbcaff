/*
 * Keeps the video-preview eye flag as one boolean in a private SharedPreferences file, which every
 * helper opens by the same name.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;

/** 聊天视频预览开关偏好。 */
public final class ChatVideoPrefs {

    private static final String PREF = "lansarel_chat_video";
    private static final String K_EYE_PREVIEW = "eye_preview_enabled";

    private ChatVideoPrefs() {}

    private static SharedPreferences getPrefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** 默认关闭。 */
    public static boolean isVideoPreviewEyeEnabled(Context c) {
        return getPrefs(c).getBoolean(K_EYE_PREVIEW, false);
    }

    public static void setVideoPreviewEyeEnabled(Context c, boolean enabled) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after sees the new value.
        getPrefs(c).edit().putBoolean(K_EYE_PREVIEW, enabled).apply();
    }

    /** 直接翻转当前值。 */
    public static void toggleVideoPreviewEye(Context c) {
        setVideoPreviewEyeEnabled(c, !isVideoPreviewEyeEnabled(c));
    }
}

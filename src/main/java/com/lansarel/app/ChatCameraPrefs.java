/*
 * Persists two integer choices for the chat camera in a private preferences file: a record quality
 * code and a preview binding mode. Getters fall back to QUALITY_FHD and PREVIEW_DEFAULT when
 * nothing is saved. Setters store whatever int they receive without checking it against the
 * constants.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * Настройки качества камеры чата: предпросмотр и запись.
 */
public final class ChatCameraPrefs {

    private static final String PREF_NAME = "lansarel_chat_cam";
    static final String KEY_RECORD_QUALITY = "record_quality_int";
    static final String KEY_PREVIEW_BIND = "preview_bind_int";

    /**
     * Codes stored under KEY_RECORD_QUALITY; QUALITY_FHD is returned when nothing is stored.
     */
    public static final int QUALITY_AUTO = 0;
    public static final int QUALITY_SD = 1;
    public static final int QUALITY_HD = 2;
    public static final int QUALITY_FHD = 3;
    public static final int QUALITY_UHD = 4;

    /**
     * Modes stored under KEY_PREVIEW_BIND; PREVIEW_DEFAULT is returned when nothing is stored.
     */
    public static final int PREVIEW_DEFAULT = 0;
    public static final int PREVIEW_BOUND_720 = 1;
    public static final int PREVIEW_BOUND_1080 = 2;

    private ChatCameraPrefs() {
    }

    public static int getRecordQuality(@NonNull Context context) {
        // The file is opened on the context passed in. apply() in the setters writes to disk
        // asynchronously, but a later get in the same process already sees the new value.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_RECORD_QUALITY, QUALITY_FHD);
    }

    public static void setRecordQuality(@NonNull Context context, int quality) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_RECORD_QUALITY, quality)
            .apply();
    }

    /**
     * @return {@link #PREVIEW_DEFAULT}, {@link #PREVIEW_BOUND_720} или {@link #PREVIEW_BOUND_1080}
     */
    public static int getPreviewBind(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_PREVIEW_BIND, PREVIEW_DEFAULT);
    }

    public static void setPreviewBind(@NonNull Context context, int mode) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_PREVIEW_BIND, mode)
            .apply();
    }
}

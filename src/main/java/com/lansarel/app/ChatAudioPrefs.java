/*
 * Keeps the chat's voice-message audio settings in one private preferences file and applies the
 * volume wherever it is used. Volume setters save a 0..100 percent, map it onto the system music
 * stream, ask the chat players to apply the saved gain, and then post the percent to registered
 * listeners on the main thread. Until a percent is saved, the volume is derived from the loud
 * flag. Players read their gain back from the stored percent, so the save has to come before the
 * apply steps.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Локальные настройки звука входящих голосовых в чате.
 */
public final class ChatAudioPrefs {

    /**
     * Keys in that file: the autoplay and loud flags, the saved 0..100 volume percent, and a flag
     * that setVolumePercent sets to true and setPlayLoud resets to false.
     */
    private static final String PREF = "chat_audio_prefs";
    private static final String K_AUTOPLAY = "autoplay_in_chat";
    private static final String K_LOUD = "play_loud";
    private static final String K_VOLUME_PCT = "volume_percent";
    private static final String K_MANUAL = "volume_manual";

    /** Шаг изменения громкости (в процентах) при нажатии хардварных кнопок громкости. */
    private static final int HARDWARE_STEP = 5;

    /**
     * Listener callbacks are posted to this main-thread handler. The copy-on-write list lets
     * listeners be added or removed from any thread, even while a notification is iterating over
     * it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    public interface Listener {
        void onVoiceVolumeChanged(int percent);
    }

    private ChatAudioPrefs() {
    }

    /**
     * Goes through the application context, so an Activity, a Service or the application itself
     * all resolve to the same preferences file.
     */
    private static SharedPreferences sp(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static void addListener(@Nullable Listener listener) {
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void removeListener(@Nullable Listener listener) {
        if (listener != null) {
            LISTENERS.remove(listener);
        }
    }

    /** Автовоспроизведение голосовых при заходе в чат (по умолчанию включено). */
    public static boolean isAutoplayInChat(Context context) {
        return sp(context).getBoolean(K_AUTOPLAY, true);
    }

    public static void setAutoplayInChat(Context context, boolean enabled) {
        sp(context).edit().putBoolean(K_AUTOPLAY, enabled).apply();
    }

    /** «Воспроизводить на громкой» (по умолчанию включено → 100%). */
    public static boolean isPlayLoud(Context context) {
        return sp(context).getBoolean(K_LOUD, true);
    }

    public static void setPlayLoud(Context context, boolean loud) {
        // Switching the loud flag also overwrites the stored percent with 100 or 50 and clears the
        // manual flag. It then pushes the value to the system stream, live players and listeners,
        // like any other volume change.
        int pct = loud ? 100 : 50;
        sp(context).edit()
            .putBoolean(K_LOUD, loud)
            .putBoolean(K_MANUAL, false)
            .putInt(K_VOLUME_PCT, pct)
            .apply();
        applyMusicVolumePercent(context, pct, 0);
        applyLivePlayerGain(context);
        notifyListeners(pct);
    }

    /** Общая громкость голосовых 0..100. Пока не меняли слайдером — зависит от {@link #isPlayLoud}. */
    public static int getVolumePercent(Context context) {
        SharedPreferences p = sp(context);
        // Before any setter has stored a percent, the value follows the loud flag: 100 when loud
        // (the default), otherwise 50.
        if (!p.contains(K_VOLUME_PCT)) {
            return isPlayLoud(context) ? 100 : 50;
        }
        return clampPercent(p.getInt(K_VOLUME_PCT, 100));
    }

    public static void setVolumePercent(Context context, int percent) {
        setVolumePercent(context, percent, 0);
    }

    /** @param flags {@link AudioManager#FLAG_SHOW_UI} при нажатии хардварных кнопок. */
    public static void setVolumePercent(Context context, int percent, int flags) {
        // The percent is saved before the stream and players are updated, because applyToExoPlayer
        // and applyToMediaPlayer read the gain back from preferences rather than taking it as an
        // argument.
        int pct = clampPercent(percent);
        sp(context).edit()
            .putInt(K_VOLUME_PCT, pct)
            .putBoolean(K_MANUAL, true)
            .apply();
        applyMusicVolumePercent(context, pct, flags);
        applyLivePlayerGain(context);
        notifyListeners(pct);
    }

    /** Кнопки громкости телефона в чате: меняют сохранённую и системную громкость. */
    public static boolean handleHardwareVolumeKey(Context context, int keyCode, boolean down) {
        // Only key-down events of the two volume keys are handled. Returning false leaves
        // everything else, including key-up, to the caller.
        if (!down) {
            return false;
        }
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false;
        }
        boolean up = keyCode == KeyEvent.KEYCODE_VOLUME_UP;
        int pct = getVolumePercent(context);
        // Steps by 5 from the saved percent and stops at the ends: 98 goes up to 100, and 3 goes
        // down to 0. FLAG_SHOW_UI makes the system volume overlay appear.
        int next = up
                ? Math.min(100, pct + HARDWARE_STEP)
                : Math.max(0, pct - HARDWARE_STEP);
        setVolumePercent(context, next, AudioManager.FLAG_SHOW_UI);
        return true;
    }

    /** Множитель для плееров 0f..1.0f. */
    public static float playerGain(Context context) {
        // Linear map of the percent, for example 35 gives 0.35f.
        return getVolumePercent(context) / 100f;
    }

    public static void applyToExoPlayer(Context context, @Nullable ExoPlayer player) {
        if (player == null) return;
        try {
            player.setVolume(playerGain(context));
        } catch (Exception ignored) {
        }
    }

    public static void applyToMediaPlayer(Context context, @Nullable MediaPlayer player) {
        if (player == null) return;
        try {
            float g = playerGain(context);
            player.setVolume(g, g);
        } catch (Exception ignored) {
        }
    }

    /** Выставить музыкальный поток по сохранённой громкости. */
    public static void applyPreferredMusicVolume(Context context) {
        applyMusicVolumePercent(context, getVolumePercent(context));
    }

    /** Тихо обновить музыкальный поток без оверлея и без сохранения pref. */
    public static void applyMusicVolumePercent(Context context, int percent) {
        applyMusicVolumePercent(context, percent, 0);
    }

    public static void applyMusicVolumePercent(Context context, int percent, int flags) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (max <= 0) return;
            int pct = clampPercent(percent);
            // Scales the percent onto the stream's steps and keeps at least one step for any
            // nonzero percent. With max 15, 50% gives round(7.5)=8, 3% gives round(0.45)=0, which
            // is raised to 1, and 0% stays 0.
            int vol = (int) Math.round(max * (pct / 100.0));
            if (pct > 0 && vol < 1) {
                vol = 1;
            }
            am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, flags);
        } catch (Exception ignored) {
        }
    }

    /** Слушать через громкоговоритель, а не через тихий телефон возле уха. */
    @SuppressWarnings("deprecation")
    public static void applyPlaybackRoute(Context context) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // Puts the audio mode back to normal and turns the speakerphone on before reapplying
            // the saved volume, so playback goes to the loudspeaker at the chosen level.
            am.setMode(AudioManager.MODE_NORMAL);
            am.setSpeakerphoneOn(true);
            applyPreferredMusicVolume(context);
        } catch (Exception ignored) {
        }
    }

    private static void applyLivePlayerGain(Context context) {
        ChatIncomingAudioHud.applySavedGainIfPlaying(context);
        ChatAdapter.applySavedBubbleGain(context);
        ChatRationBubblePlayer.applySavedGain(context);
    }

    private static void notifyListeners(int percent) {
        // Listeners always run on the main thread, after the setter has returned. An exception
        // from one listener is caught so the others still receive the percent.
        MAIN.post(() -> {
            for (Listener l : LISTENERS) {
                try {
                    l.onVoiceVolumeChanged(percent);
                } catch (Exception ignored) {
                }
            }
        });
    }

    private static int clampPercent(int percent) {
        return Math.max(0, Math.min(100, percent));
    }
}

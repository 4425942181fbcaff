/*
 * Plays chat voice clips through one shared ExoPlayer, with at most one clip, the "session",
 * active at a time across all bubbles. Each list holder binds its play, pause, stop, seek and
 * route controls through bindRationControls, tagged with a bind key and a URL. Pressing play
 * creates or resumes the player. A 200 ms loop on the main thread then keeps the active holder's
 * seek bar and time label current. The route toggle switches AudioManager between loudspeaker and
 * earpiece for every bubble. The state is static, and the active holder is held only weakly, so a
 * recycled view does not keep it alive.
 */
package com.lansarel.app;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Static-only holder of playback state; the private constructor prevents instances.
 */
final class ChatRationBubblePlayer {

    private ChatRationBubblePlayer() {
    }

    /**
     * Main-looper handler for the tick loop, the end-of-playback cleanup and the delayed route
     * re-application.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long TICK_MS = 200L;

    /**
     * Non-null only between creating the player in play and its release by stop, by the end of
     * playback or by a URL change.
     */
    private static ExoPlayer player;
    /**
     * Identifies the bubble that owns the session; null when nothing is active. Controls compare
     * their own key against it before acting.
     */
    private static String activeBindKey;
    private static String activeUrl;
    /**
     * Weak, so a recycled or detached holder can be collected; every UI update goes through
     * activeHolder() and is skipped once it reads null.
     */
    private static WeakReference<ChatAdapter.Holder> activeHolderRef;
    /**
     * Starts from the bound duration and is replaced by the player's duration once that is known.
     */
    private static long activeDurationMs;
    /**
     * Global route choice; defaults to speaker and is kept across stops and across bubbles.
     */
    private static boolean speakerRoute = true;
    /**
     * While true, the tick loop and syncUi leave the seek bar alone so they do not fight the
     * user's drag.
     */
    private static boolean userSeeking;
    private static Runnable tickRunnable;
    /**
     * Runs before each play request; a thrown exception is swallowed.
     */
    private static Runnable onManualPlaybackHook;

    static void setManualPlaybackHook(Runnable hook) {
        onManualPlaybackHook = hook;
    }

    static boolean isSpeakerRoute() {
        return speakerRoute;
    }

    /**
     * Called on every bind. All listeners are re-registered because a recycled holder may now show
     * a different message, and each lambda captures this bind's key and URL.
     */
    static void bindRationControls(ChatAdapter.Holder holder, String bindKey, String url, long durationMs) {
        if (holder.rationControls == null) {
            return;
        }
        holder.rationControls.setVisibility(View.VISIBLE);
        holder.rationPlayBindKey = bindKey;
        holder.rationPlayUrl = url;
        holder.rationPlayDurationMs = Math.max(0L, durationMs);
        if (holder.fileNameStrip != null) {
            holder.fileNameStrip.setClickable(false);
            holder.fileNameStrip.setFocusable(false);
        }
        if (holder.rationSeek != null) {
            // A positive duration becomes the seek range, clamped to int, for example 90000 ms
            // gives max 90000. Zero or a negative value gives a placeholder max of 1000.
            int max = durationMs > 0L ? (int) Math.min(Integer.MAX_VALUE, durationMs) : 1000;
            holder.rationSeek.setMax(max);
            // Rebinding the active bubble keeps its progress; any other bubble starts at zero.
            if (!bindKey.equals(activeBindKey)) {
                holder.rationSeek.setProgress(0);
            }
        }
        bindRouteToggleUi(holder.rationRouteToggle);

        if (holder.rationPlay != null) {
            holder.rationPlay.setOnClickListener(v -> play(holder, bindKey, url));
        }
        if (holder.rationPause != null) {
            holder.rationPause.setOnClickListener(v -> {
                // Pause and stop are ignored unless this bubble owns the session.
                if (isActiveBindKey(bindKey)) {
                    pause();
                }
            });
        }
        if (holder.rationStop != null) {
            holder.rationStop.setOnClickListener(v -> {
                if (isActiveBindKey(bindKey)) {
                    stop();
                }
            });
        }
        if (holder.rationRouteToggle != null) {
            holder.rationRouteToggle.setOnClickListener(v -> {
                // The toggle works from any bubble, even one that is not playing. It then redraws
                // both this button and the active holder's button, which may belong to another
                // row.
                speakerRoute = !speakerRoute;
                bindRouteToggleUi(holder.rationRouteToggle);
                applyRoute(v.getContext().getApplicationContext());
                ChatAdapter.Holder active = activeHolder();
                if (active != null) {
                    bindRouteToggleUi(active.rationRouteToggle);
                }
            });
        }
        if (holder.rationSeek != null) {
            holder.rationSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags update the label here; tick-driven setProgress calls update
                    // it themselves.
                    if (!fromUser || !isActiveBindKey(bindKey) || activeDurationMs <= 0L) {
                        return;
                    }
                    updateTimeLabel(holder, progress, activeDurationMs);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (isActiveBindKey(bindKey)) {
                        userSeeking = true;
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The seek is applied once, on release. userSeeking is cleared even when the
                    // seek throws or the bubble is not active, so ticking resumes.
                    if (isActiveBindKey(bindKey) && player != null) {
                        try {
                            player.seekTo(seekBar.getProgress());
                        } catch (Exception ignored) {
                        }
                    }
                    userSeeking = false;
                }
            });
        }

        // The active message may now sit in a different holder, so UI updates are redirected to it
        // and the tick loop is restarted if audio is playing.
        if (isActiveBindKey(bindKey)) {
            activeHolderRef = new WeakReference<>(holder);
            syncUi(holder);
            if (player != null && player.isPlaying()) {
                startTick();
            }
        } else {
            resetTransportUi(holder, false);
        }
    }

    /**
     * Clearing the bind key makes resetTransportUi treat this holder as not owning the session.
     */
    static void hideRationControls(ChatAdapter.Holder holder) {
        if (holder.rationControls != null) {
            holder.rationControls.setVisibility(View.GONE);
        }
        holder.rationPlayBindKey = null;
        holder.rationPlayUrl = null;
    }

    /**
     * Only detaches the UI; playback continues without a visible holder.
     */
    static void onHolderRecycled(ChatAdapter.Holder holder) {
        if (activeHolder() == holder) {
            activeHolderRef = null;
        }
    }

    /**
     * Unlike onHolderRecycled, this ends playback when the holder owns the session.
     */
    static void releaseIfHolder(ChatAdapter.Holder holder) {
        if (activeHolder() == holder) {
            stop();
        }
    }

    /**
     * Takes one of three paths. The same key with a new URL releases the old player and falls
     * through to a fresh start. The same key with a live player resumes, or does nothing if
     * already playing. Any other key tears down the previous session and builds a new player.
     */
    private static void play(ChatAdapter.Holder holder, String bindKey, String url) {
        if (url.isEmpty()) {
            return;
        }
        notifyManualPlaybackStarted();
        Context appContext = holder.itemView.getContext().getApplicationContext();
        // releasePlayer leaves activeBindKey set, but with player now null the next check fails
        // and the fresh-start path runs.
        if (player != null && bindKey.equals(activeBindKey) && !url.equals(activeUrl)) {
            releasePlayer();
        }
        if (player != null && bindKey.equals(activeBindKey)) {
            if (player.isPlaying()) {
                return;
            }
            try {
                // A finished clip is rewound to zero before play.
                if (player.getPlaybackState() == Player.STATE_ENDED) {
                    player.seekTo(0);
                }
                applyRoute(appContext);
                player.setPlayWhenReady(true);
                player.play();
                // Re-apply the route shortly after playback starts.
                MAIN.postDelayed(() -> applyRoute(appContext), 120L);
            } catch (Exception ignored) {
            }
            activeHolderRef = new WeakReference<>(holder);
            syncUi(holder);
            startTick();
            return;
        }
        // Stops the previous player without clearing the audio route, because applyRoute runs
        // again right after.
        stopQuietKeepSession();
        activeBindKey = bindKey;
        activeUrl = url;
        activeHolderRef = new WeakReference<>(holder);
        activeDurationMs = holder.rationPlayDurationMs;
        try {
            player = new ExoPlayer.Builder(appContext).build();
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
            // The second argument lets ExoPlayer manage audio focus.
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(), true);
            applyRoute(appContext);
            ChatAudioPrefs.applyToExoPlayer(appContext, player);
            player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
            // STATE_ENDED is posted rather than handled inline, so the player is released outside
            // its own listener callback.
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if (playbackState == Player.STATE_ENDED) {
                        MAIN.post(ChatRationBubblePlayer::onPlaybackEnded);
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    ChatAdapter.Holder h = activeHolder();
                    if (h != null) {
                        syncUi(h);
                    }
                }
            });
            player.prepare();
            player.setPlayWhenReady(true);
            player.play();
            applyRoute(appContext);
            ChatAudioPrefs.applyToExoPlayer(appContext, player);
            MAIN.postDelayed(() -> applyRoute(appContext), 120L);
            // If no duration was bound, the player is asked again 350 ms later. activeDurationMs
            // is updated whenever a valid value arrives, but the holder is only touched if it
            // still shows the same key.
            if (activeDurationMs <= 0L && holder.rationSeek != null) {
                holder.rationSeek.postDelayed(() -> {
                    if (!isActiveBindKey(bindKey) || player == null) {
                        return;
                    }
                    long dur = player.getDuration();
                    if (dur <= 0L || dur == C.TIME_UNSET) {
                        return;
                    }
                    activeDurationMs = dur;
                    if (!bindKey.equals(holder.rationPlayBindKey)) {
                        return;
                    }
                    holder.rationPlayDurationMs = dur;
                    if (holder.rationSeek != null) {
                        holder.rationSeek.setMax((int) Math.min(Integer.MAX_VALUE, dur));
                    }
                    updateStripDuration(holder, dur);
                }, 350L);
            }
            syncUi(holder);
            startTick();
        } catch (Exception ignored) {
            stopQuiet();
            resetTransportUi(holder, false);
            activeBindKey = null;
            activeUrl = null;
            activeDurationMs = 0L;
            activeHolderRef = null;
        }
    }

    private static void notifyManualPlaybackStarted() {
        // Read into a local so a concurrent setManualPlaybackHook cannot null it between the check
        // and the run.
        Runnable hook = onManualPlaybackHook;
        if (hook != null) {
            try {
                hook.run();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Keeps the player and session, so Stop stays enabled while the position is past zero.
     */
    private static void pause() {
        if (player == null) {
            return;
        }
        try {
            player.setPlayWhenReady(false);
            player.pause();
        } catch (Exception ignored) {
        }
        stopTick();
        ChatAdapter.Holder h = activeHolder();
        if (h != null) {
            syncUi(h);
        }
    }

    /** Stops ration playback. */
    static void stopIfPlaying() {
        stop();
    }

    /**
     * The order matters: stopQuiet needs activeHolder() to find a Context for clearRoute, so
     * activeHolderRef is cleared last.
     */
    private static void stop() {
        stopQuiet();
        ChatAdapter.Holder h = activeHolder();
        if (h != null) {
            resetTransportUi(h, false);
            if (h.rationSeek != null) {
                h.rationSeek.setProgress(0);
            }
        }
        activeBindKey = null;
        activeUrl = null;
        activeDurationMs = 0L;
        activeHolderRef = null;
    }

    private static void stopQuietKeepSession() {
        stopTick();
        if (player != null) {
            try {
                player.setPlayWhenReady(false);
                player.stop();
            } catch (Exception ignored) {
            }
            releasePlayer();
        }
    }

    /**
     * Same as stopQuietKeepSession, but also resets the audio route, provided a holder is still
     * reachable to supply a Context.
     */
    private static void stopQuiet() {
        stopTick();
        ChatAdapter.Holder h = activeHolder();
        Context ctx = h != null ? h.itemView.getContext().getApplicationContext() : null;
        if (player != null) {
            try {
                player.setPlayWhenReady(false);
                player.stop();
            } catch (Exception ignored) {
            }
            releasePlayer();
        }
        if (ctx != null) {
            clearRoute(ctx);
        }
    }

    private static void releasePlayer() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
    }

    /**
     * Releases the player but keeps activeBindKey and activeDurationMs. The label shows, for
     * example, "0:00 / 1:30", and a later play on this bubble finds player null and builds a new
     * one.
     */
    private static void onPlaybackEnded() {
        stopTick();
        if (player != null) {
            try {
                player.setPlayWhenReady(false);
                player.seekTo(0L);
            } catch (Exception ignored) {
            }
            releasePlayer();
        }
        ChatAdapter.Holder h = activeHolder();
        if (h != null) {
            resetTransportUi(h, false);
            if (h.rationSeek != null) {
                h.rationSeek.setProgress(0);
            }
            updateTimeLabel(h, 0L, activeDurationMs);
        }
    }

    /**
     * stopTick first ensures only one loop is posted at a time. The loop stops rescheduling itself
     * once the player, the holder or the seek bar is gone, or once playback has ended.
     */
    private static void startTick() {
        stopTick();
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                ChatAdapter.Holder h = activeHolder();
                if (player == null || h == null || h.rationSeek == null) {
                    return;
                }
                if (player.getPlaybackState() == Player.STATE_ENDED) {
                    return;
                }
                if (!userSeeking) {
                    long pos = Math.max(0L, player.getCurrentPosition());
                    long dur = player.getDuration();
                    if (dur > 0L && dur != C.TIME_UNSET) {
                        activeDurationMs = dur;
                        // The duration is clamped to int for the seek bar; 3,000,000,000 ms
                        // becomes 2147483647. setMax is called only when the value changes.
                        if (h.rationSeek.getMax() != (int) Math.min(Integer.MAX_VALUE, dur)) {
                            h.rationSeek.setMax((int) Math.min(Integer.MAX_VALUE, dur));
                        }
                    }
                    h.rationSeek.setProgress((int) Math.min(Integer.MAX_VALUE, pos));
                    updateTimeLabel(h, pos, activeDurationMs);
                }
                MAIN.postDelayed(this, TICK_MS);
            }
        };
        MAIN.post(tickRunnable);
    }

    private static void stopTick() {
        if (tickRunnable != null) {
            MAIN.removeCallbacks(tickRunnable);
            tickRunnable = null;
        }
    }

    private static ChatAdapter.Holder activeHolder() {
        return activeHolderRef != null ? activeHolderRef.get() : null;
    }

    private static boolean isActiveBindKey(String bindKey) {
        return activeBindKey != null && activeBindKey.equals(bindKey);
    }

    private static void syncUi(ChatAdapter.Holder holder) {
        // Refreshes the buttons from the live playing state, then the seek position and label,
        // unless the user is dragging.
        boolean playing = player != null && player.isPlaying();
        resetTransportUi(holder, playing);
        if (player == null || holder.rationSeek == null || userSeeking) {
            return;
        }
        long pos = Math.max(0L, player.getCurrentPosition());
        holder.rationSeek.setProgress((int) Math.min(Integer.MAX_VALUE, pos));
        updateTimeLabel(holder, pos, activeDurationMs);
    }

    /**
     * Disabled controls are dimmed to 0.45 alpha. hasSession is true only when this holder's key
     * owns a live player.
     */
    private static void resetTransportUi(ChatAdapter.Holder holder, boolean playing) {
        boolean thisBubble = holder.rationPlayBindKey != null && isActiveBindKey(holder.rationPlayBindKey);
        boolean hasSession = player != null && thisBubble;
        if (holder.rationPlay != null) {
            holder.rationPlay.setEnabled(!playing);
            holder.rationPlay.setAlpha(playing ? 0.45f : 1f);
        }
        if (holder.rationPause != null) {
            holder.rationPause.setEnabled(playing);
            holder.rationPause.setAlpha(playing ? 1f : 0.45f);
        }
        if (holder.rationStop != null) {
            // hasSession guarantees player is non-null before getCurrentPosition is read, so Stop
            // is usable while playing or when paused past the start.
            boolean canStop = hasSession && (playing || player.getCurrentPosition() > 0L);
            holder.rationStop.setEnabled(canStop);
            holder.rationStop.setAlpha(canStop ? 1f : 0.45f);
        }
        // Zeroing the seek bar only applies to bubbles without a session, so a paused clip keeps
        // its position.
        if (!playing && holder.rationSeek != null && !hasSession) {
            holder.rationSeek.setProgress(0);
        }
    }

    private static void updateTimeLabel(ChatAdapter.Holder holder, long posMs, long durMs) {
        if (holder.fileNameLabel == null) {
            return;
        }
        // The label is the strip title, a newline, then "pos / dur", or just pos when the duration
        // is unknown.
        String title = holder.itemView.getContext().getString(R.string.chat_ration_strip_title);
        if (durMs > 0L) {
            holder.fileNameLabel.setText(title + "\n"
                    + formatClock(posMs) + " / " + formatClock(durMs));
        } else {
            holder.fileNameLabel.setText(title + "\n" + formatClock(posMs));
        }
    }

    /**
     * Shows the total length before playback position is known, for example "Duration 1:30" under
     * the title.
     */
    private static void updateStripDuration(ChatAdapter.Holder holder, long durMs) {
        if (holder.fileNameLabel == null || durMs <= 0L) {
            return;
        }
        Context ctx = holder.itemView.getContext();
        String title = ctx.getString(R.string.chat_ration_strip_title);
        String dur = ctx.getString(R.string.chat_ration_duration_label) + " " + formatClock(durMs);
        holder.fileNameLabel.setText(title + "\n" + dur);
    }

    /**
     * Negative input is shown as 0:00. Minutes are not rolled into hours: 125400 ms gives "2:05"
     * and 3700000 ms gives "61:40".
     */
    private static String formatClock(long ms) {
        if (ms < 0L) {
            ms = 0L;
        }
        long s = ms / 1000L;
        long m = s / 60L;
        s = s % 60L;
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    private static void bindRouteToggleUi(ImageButton button) {
        if (button == null) {
            return;
        }
        button.setImageResource(speakerRoute
                ? R.drawable.ic_voice_route_speaker
                : R.drawable.ic_voice_route_earpiece);
        button.setContentDescription(button.getContext().getString(
                speakerRoute ? R.string.chat_ration_route_speaker_cd : R.string.chat_ration_route_earpiece_cd));
    }

    /**
     * False after stop or natural end, since both release the player; true while paused.
     */
    static boolean isActive() {
        return player != null;
    }

    static void applySavedGain(Context ctx) {
        ChatAudioPrefs.applyToExoPlayer(ctx, player);
    }

    /**
     * Speaker puts AudioManager in normal mode with speakerphone on and restores the preferred
     * music volume. Earpiece switches to in-communication mode and passes false to
     * CallAudioRoute.setSpeakerOn. Callers repeat this 120 ms after play starts.
     */
    private static void applyRoute(Context ctx) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return;
        }
        if (speakerRoute) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    am.clearCommunicationDevice();
                }
            } catch (Exception ignored) {
            }
            am.setMode(AudioManager.MODE_NORMAL);
            try {
                am.setSpeakerphoneOn(true);
            } catch (Exception ignored) {
            }
            ChatAudioPrefs.applyPreferredMusicVolume(ctx);
        } else {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            CallAudioRoute.setSpeakerOn(am, false);
        }
        ChatAudioPrefs.applyToExoPlayer(ctx, player);
    }

    /**
     * Returns AudioManager to normal mode with speakerphone off and the preferred music volume.
     * Each step is attempted on its own, so one failure does not skip the rest.
     */
    private static void clearRoute(Context ctx) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice();
            }
        } catch (Exception ignored) {
        }
        try {
            am.setSpeakerphoneOn(false);
        } catch (Exception ignored) {
        }
        try {
            am.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception ignored) {
        }
        ChatAudioPrefs.applyPreferredMusicVolume(ctx);
    }
}

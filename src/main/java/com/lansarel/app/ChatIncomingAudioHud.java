/*
 * Shows a full-screen overlay mini-player that plays queued voice-note URLs one after another on a
 * single MediaPlayer. enqueue adds items on the main thread and starts playHead when the queue
 * goes from empty to one item. playHead plays the head without removing it, and completion, error
 * or a failed prepare all go through advanceQueue, which drops the head and plays the next item or
 * hides the overlay. While playing, a 200 ms tick copies position into the scrubber and time
 * label. The volume slider writes to ChatAudioPrefs, and a prefs listener writes back. attach must
 * run before enqueue, and release undoes attach.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Floating mini-player for incoming voice notes: enqueue several URLs and play in order.
 * Compact player with play/pause, scrubber, volume and close.
 */
final class ChatIncomingAudioHud {

    /**
     * One queued voice note; phone may be null, and showOverlay can then take a phone from
     * displayName.
     */
    static final class Item {
        final String url;
        final String displayName;
        final String phone;
        final String avatarUrl;
        final String messageId;

        /**
         * Passes a null phone.
         */
        Item(String url, String displayName, String avatarUrl, String messageId) {
            this(url, displayName, null, avatarUrl, messageId);
        }

        Item(String url, String displayName, String phone, String avatarUrl, String messageId) {
            this.url = url;
            this.displayName = displayName;
            this.phone = phone;
            this.avatarUrl = avatarUrl;
            this.messageId = messageId;
        }
    }

    /**
     * At 200 ms the scrubber and time label refresh five times a second during playback.
     */
    private static final long TICK_MS = 200L;

    /**
     * Set by attach and cleared by release; most methods return early while it is null.
     */
    private Activity activity;
    private View overlay;
    private ImageView avatar;
    private TextView title;
    private TextView fromName;
    private TextView phoneLabel;
    private TextView timeLabel;
    private SeekBar seek;
    private SeekBar volSeek;
    private TextView volPct;
    /**
     * Null between items; prepared turns true only in the prepared listener and gates playResume.
     */
    private MediaPlayer player;
    private boolean prepared;
    private boolean visible;
    /**
     * True while syncVolumeUi moves the slider, so its change listener does not write the value
     * back into prefs.
     */
    private boolean volSeekUpdating;

    /**
     * Registered in attach and removed in release; keeps the slider in step when the saved volume
     * changes from outside this HUD.
     */
    private final ChatAudioPrefs.Listener volumeListener = percent -> syncVolumeUi();

    /**
     * The head is the item currently playing and stays queued until advanceQueue removes it, which
     * is why a size of one means nothing is playing yet.
     */
    private final ArrayDeque<Item> queue = new ArrayDeque<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Runnable tickRunnable;
    /**
     * True while a finger is on the scrubber, so the tick does not move the thumb under it.
     */
    private boolean userSeeking;

    /** HUD that last started playback, so saved volume can be applied without a direct reference. */
    private static WeakReference<ChatIncomingAudioHud> liveHud;

    void attach(Activity a) {
        activity = a;
        ChatAudioPrefs.addListener(volumeListener);
        ensureOverlay();
    }

    /**
     * Clears the queue, releases the player, detaches the overlay from its parent and drops the
     * static registration only if it points at this instance.
     */
    void release() {
        ChatAudioPrefs.removeListener(volumeListener);
        queue.clear();
        stopPlaybackInternal(true);
        if (overlay != null) {
            ViewGroup parent = (ViewGroup) overlay.getParent();
            if (parent != null) parent.removeView(overlay);
        }
        overlay = null;
        activity = null;
        visible = false;
        clearLiveIfThis();
    }

    /** Apply slider volume to the incoming-audio HUD player if currently active. */
    static void applySavedGainIfPlaying(Context ctx) {
        // The weak reference yields null once the HUD is collected; h.player is passed on as it
        // is, even between items.
        ChatIncomingAudioHud h = liveHud != null ? liveHud.get() : null;
        if (h == null) return;
        ChatAudioPrefs.applyToMediaPlayer(ctx, h.player);
    }

    private void markLive() {
        liveHud = new WeakReference<>(this);
    }

    private void clearLiveIfThis() {
        ChatIncomingAudioHud h = liveHud != null ? liveHud.get() : null;
        // Compares identity so releasing an older HUD cannot drop a newer one's registration.
        if (h == this) liveHud = null;
    }

    boolean isShowing() {
        return visible;
    }

    /** Add to queue; starts playback if this is the only item. */
    void enqueue(Item item) {
        // Items with an empty URL, or arriving before attach, are dropped.
        if (TextUtils.isEmpty(item.url) || activity == null) return;
        // Queue changes happen on the main thread. Example: enqueue A then B; A makes the size 1
        // and plays, and B makes it 2 and waits for advanceQueue.
        main.post(() -> {
            queue.addLast(item);
            if (queue.size() == 1) playHead();
        });
    }

    /** Clear queue and stop playback, hide overlay. */
    void clearQueueAndStop() {
        queue.clear();
        stopPlaybackInternal(true);
        hideOverlay();
    }

    boolean onKeyDown(int keyCode) {
        // Returns false while hidden so the caller handles the key as usual.
        if (!visible || activity == null) return false;
        return ChatAudioPrefs.handleHardwareVolumeKey(activity, keyCode, true);
    }

    void pause() {
        if (player == null) return;
        try {
            // Only a playing player is paused; the final sync leaves the scrubber at the exact
            // pause point.
            if (player.isPlaying()) {
                player.pause();
                stopTick();
                syncSeekFromPlayer();
            }
        } catch (Exception ignored) {}
    }

    void playResume() {
        // With no player, this restarts the queue head, or hides the overlay if the queue is
        // empty.
        if (player == null) {
            playHead();
            return;
        }
        // Taps while preparing are ignored; the prepared listener starts playback by itself.
        if (!prepared) return;
        try {
            player.start();
            startTick();
        } catch (Exception ignored) {}
    }

    /** Stop and remove HUD (clears current play + queue). */
    void stopAndClose() {
        queue.clear();
        stopPlaybackInternal(true);
        hideOverlay();
    }

    private void ensureOverlay() {
        // Runs once per overlay; later calls return at once until release clears it.
        if (activity == null || overlay != null) return;
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        if (!(parent instanceof FrameLayout)) {
            View child = parent.getChildAt(0);
            if (child instanceof ViewGroup) {
                parent = (ViewGroup) child.getParent();
            }
        }
        if (parent == null) return;

        overlay = LayoutInflater.from(activity).inflate(R.layout.overlay_chat_incoming_audio, parent, false);
        avatar = overlay.findViewById(R.id.incoming_audio_avatar);
        title = overlay.findViewById(R.id.incoming_audio_title);
        fromName = overlay.findViewById(R.id.incoming_audio_from);
        phoneLabel = overlay.findViewById(R.id.incoming_audio_phone);
        timeLabel = overlay.findViewById(R.id.incoming_audio_time);
        seek = overlay.findViewById(R.id.incoming_audio_seek);
        volSeek = overlay.findViewById(R.id.incoming_audio_vol_seek);
        volPct = overlay.findViewById(R.id.incoming_audio_vol_pct);
        ImageButton btnStop = overlay.findViewById(R.id.incoming_audio_stop);
        ImageButton btnPause = overlay.findViewById(R.id.incoming_audio_pause);
        ImageButton btnPlay = overlay.findViewById(R.id.incoming_audio_play);
        ImageButton btnClose = overlay.findViewById(R.id.incoming_audio_close);

        if (btnStop != null) btnStop.setOnClickListener(v -> stopAndClose());
        if (btnPause != null) btnPause.setOnClickListener(v -> pause());
        if (btnPlay != null) btnPlay.setOnClickListener(v -> playResume());
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> stopAndClose());
        }

        if (volSeek != null) {
            // The range 0 to 100 matches the percent stored in ChatAudioPrefs.
            volSeek.setMax(100);
            volSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    if (volSeekUpdating) return;
                    if (fromUser && activity != null) {
                        ChatAudioPrefs.setVolumePercent(activity, progress);
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar sb) {}
                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                    if (activity == null) return;
                    // Saves the final position again when a drag ends.
                    ChatAudioPrefs.setVolumePercent(activity, sb.getProgress());
                }
            });
        }
        syncVolumeUi();

        if (seek != null) {
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic progress from the tick updates the label itself, so only user
                    // drags are handled here.
                    if (!fromUser) return;
                    updateTimeLabel(progress, seekBar.getMax());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    userSeeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seeks once when the drag ends rather than on each step, and clears
                    // userSeeking so the tick resumes moving the thumb.
                    userSeeking = false;
                    if (player == null) return;
                    try {
                        player.seekTo(seekBar.getProgress());
                    } catch (Exception ignored) {}
                }
            });
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        parent.addView(overlay, lp);
        // The overlay is added hidden; showOverlay reveals it.
        overlay.setVisibility(View.GONE);
    }

    private void syncVolumeUi() {
        if (activity == null) return;
        int pct = ChatAudioPrefs.getVolumePercent(activity);
        // The flag brackets setProgress so the listener sees this update as programmatic.
        volSeekUpdating = true;
        if (volSeek != null) volSeek.setProgress(pct);
        volSeekUpdating = false;
        if (volPct != null) {
            volPct.setText(activity.getString(R.string.chat_audio_vol_pct_fmt, pct));
        }
    }

    private void playHead() {
        if (activity == null) return;
        ensureOverlay();
        // The head is only peeked at; advanceQueue does the removal.
        Item item = queue.peekFirst();
        if (item == null) {
            hideOverlay();
            return;
        }
        ChatRationBubblePlayer.stopIfPlaying();
        // Any previous player of this HUD is released before a new one is created.
        stopPlaybackInternal(false);
        showOverlay(item);

        try {
            player = new MediaPlayer();
            player.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
            player.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
            player.setDataSource(item.url);
            player.setOnPreparedListener(mp -> {
                try {
                    // getDuration can be negative when unknown, so it is clamped to 0; the
                    // scrubber then gets a placeholder max of 1000 and the label reads 0:00 / 0:00
                    // until the tick learns a real duration.
                    int dur = Math.max(0, mp.getDuration());
                    if (seek != null) {
                        seek.setMax(dur > 0 ? dur : 1000);
                        seek.setProgress(0);
                    }
                    updateTimeLabel(0, dur);
                    // Route and gain are applied before start so the first audio uses saved
                    // settings, and markLive makes this HUD reachable by applySavedGainIfPlaying
                    // only once a player is prepared.
                    ChatAudioPrefs.applyPlaybackRoute(activity);
                    ChatAudioPrefs.applyToMediaPlayer(activity, mp);
                    markLive();
                    prepared = true;
                    mp.start();
                    startTick();
                } catch (Exception e) {
                    // A failure while starting skips to the next item.
                    advanceQueue();
                }
            });
            player.setOnCompletionListener(mp -> advanceQueue());
            player.setOnErrorListener((mp, what, extra) -> {
                advanceQueue();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and advance the queue twice.
                return true;
            });
            player.prepareAsync();
        } catch (Exception e) {
            advanceQueue();
        }
    }

    private void advanceQueue() {
        // Example with queue [A, B]: A completes, A is removed and B plays; if B then errors, the
        // queue is empty and the overlay hides.
        stopPlaybackInternal(false);
        if (!queue.isEmpty()) {
            queue.removeFirst();
        }
        if (queue.isEmpty()) {
            hideOverlay();
        } else {
            playHead();
        }
    }

    private void showOverlay(Item item) {
        if (overlay == null || activity == null) return;
        visible = true;
        overlay.setVisibility(View.VISIBLE);
        // Keep HUD above the other content views.
        overlay.bringToFront();
        syncVolumeUi();
        if (title != null) title.setText(R.string.chat_audio_message_title);
        // Example: displayName "+40 712 345 678" with a null phone looks like a phone, so phone
        // becomes "+40 712 345 ...", hasName is false, the name line shows the masked phone and
        // the second line is hidden.
        String who = item.displayName == null ? "" : item.displayName.trim();
        String phone = item.phone == null ? "" : item.phone.trim();
        // When name is missing, sender label can come as a phone number.
        if (TextUtils.isEmpty(phone) && looksLikePhone(who)) {
            phone = who;
        }
        // Never show full phone; keep only a masked suffix for a floating HUD.
        phone = maskPhoneLast3Digits(phone);

        // Determine display flow:
        // - name, plus the masked phone on a second line if any
        // - else phone-only
        // - else hidden
        boolean nameIsPhone = looksLikePhone(who);
        // A phone-shaped name never counts as a name, so an unmasked number is never shown as the
        // name.
        boolean hasName = !TextUtils.isEmpty(who) && !nameIsPhone;
        boolean hasPhone = !TextUtils.isEmpty(phone);

        if (fromName != null) {
            if (hasName) {
                fromName.setText(who);
                fromName.setVisibility(View.VISIBLE);
            } else if (hasPhone) {
                fromName.setText(phone);
                fromName.setVisibility(View.VISIBLE);
            } else {
                fromName.setText("");
                fromName.setVisibility(View.GONE);
            }
        }
        if (phoneLabel != null) {
            // Show a secondary phone line only when we already have a distinct name.
            if (hasPhone && hasName) {
                phoneLabel.setText(phone);
                phoneLabel.setVisibility(View.VISIBLE);
            } else {
                phoneLabel.setText("");
                phoneLabel.setVisibility(View.GONE);
            }
        }
        bindAvatar(item.avatarUrl);
    }

    /**
     * Replace last 3 digits with dots for privacy.
     */
    static String maskPhoneLast3Digits(String phone) {
        // Walks from the end and replaces up to three digits while keeping separators;
        // "0712-34-56" becomes "0712-3.-..", and a string with fewer than three digits has all of
        // its digits replaced.
        if (phone == null || phone.isEmpty()) return "";
        String s = phone.trim();
        StringBuilder out = new StringBuilder(s);
        int replaced = 0;
        for (int i = out.length() - 1; i >= 0 && replaced < 3; i--) {
            char c = out.charAt(i);
            if (Character.isDigit(c)) {
                out.setCharAt(i, '.');
                replaced++;
            }
        }
        return out.toString();
    }

    /** True when string looks like a phone number (digits + common separators). */
    private static boolean looksLikePhone(String value) {
        if (TextUtils.isEmpty(value)) return false;
        // Needs at least ten digits anywhere and a trimmed string of at least 8 characters made
        // only of plus signs, digits, whitespace, parentheses and hyphens; "Ana 0712345678" fails
        // on the letters.
        String digits = value.replaceAll("\\D", "");
        if (digits.length() < 10) return false;
        return value.trim().matches("^[+\\d\\s()-]{8,}$");
    }

    private void hideOverlay() {
        visible = false;
        if (overlay != null) overlay.setVisibility(View.GONE);
    }

    private void bindAvatar(String avatarUrl) {
        if (avatar == null || activity == null) return;
        int ph = R.drawable.ic_chat_mic_white;
        // Clearing cancels any earlier Glide load into this view, so a previous sender's avatar
        // cannot arrive late over the mic icon.
        if (TextUtils.isEmpty(avatarUrl)) {
            try {
                Glide.with(activity).clear(avatar);
            } catch (Exception ignored) {}
            avatar.setImageResource(ph);
            return;
        }
        String url = LansarelApi.absoluteUrl(activity, avatarUrl);
        // RGB_565 uses half the memory per pixel of ARGB_8888.
        RequestOptions opts = new RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
                .dontAnimate()
                .circleCrop()
                .placeholder(ph)
                .error(ph);
        try {
            Glide.with(activity)
                    .load(url)
                    .apply(opts)
                    .signature(new ObjectKey("aud_hud_" + avatarUrl))
                    .into(avatar);
        } catch (Exception ignored) {
            avatar.setImageResource(ph);
        }
    }

    private void startTick() {
        // Stopping first leaves one loop at most; the runnable re-posts itself only while playing,
        // so it ends by itself after a pause or completion.
        stopTick();
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                syncSeekFromPlayer();
                if (player != null) {
                    try {
                        if (player.isPlaying()) {
                            main.postDelayed(this, TICK_MS);
                        }
                    } catch (Exception ignored) {}
                }
            }
        };
        main.post(tickRunnable);
    }

    private void stopTick() {
        if (tickRunnable != null) {
            main.removeCallbacks(tickRunnable);
            tickRunnable = null;
        }
    }

    private void syncSeekFromPlayer() {
        // Skipped during a drag, or when there is no player or scrubber.
        if (player == null || userSeeking || seek == null) return;
        try {
            int pos = Math.max(0, player.getCurrentPosition());
            int dur = Math.max(0, player.getDuration());
            // The max is corrected once the real duration is known, and progress is clamped to the
            // max.
            if (dur > 0 && seek.getMax() != dur) {
                seek.setMax(dur);
            }
            seek.setProgress(Math.min(pos, seek.getMax()));
            updateTimeLabel(pos, dur > 0 ? dur : seek.getMax());
        } catch (Exception ignored) {}
    }

    private void updateTimeLabel(int posMs, int durMs) {
        if (timeLabel == null) return;
        timeLabel.setText(formatMs(posMs) + " / " + formatMs(Math.max(0, durMs)));
    }

    private static String formatMs(int ms) {
        // Example: 75500 ms gives 75 s and "1:15"; negative input gives "0:00".
        int sec = Math.max(0, ms / 1000);
        int m = sec / 60;
        int s = sec % 60;
        return String.format(Locale.getDefault(), "%d:%02d", m, s);
    }

    private void stopPlaybackInternal(boolean resetOnly) {
        stopTick();
        if (player != null) {
            // Stop and release sit in separate try blocks, so a stop that throws, for instance
            // before preparation ends, still lets release run.
            try {
                player.stop();
            } catch (Exception ignored) {}
            try {
                player.release();
            } catch (Exception ignored) {}
            player = null;
            prepared = false;
        }
    }
}

package com.lansarel.app;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.LineBackgroundSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import java.lang.ref.WeakReference;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {
    private OnQuickRemindListener onQuickRemind;
    private OnQuickStrikeListener onQuickStrike;
    private OnSenderAvatarClickListener onSenderAvatarClick;
    private final OnFileActionListener onFileAction;
    private final OnPlainTextBubbleListener onPlainTextBubble;
    private final OnMessageActionListener onMessageAction;
    private final OnReplyPreviewClickListener onReplyPreviewClick;

    public static final class StrikeStyle {
        public final int color;
        public final int type;
        public StrikeStyle(int color, int type) { this.color = color; this.type = type; }
    }

    /**
     * Draws a strike line through each text line in a given color and type. Types: 1 is dashed, 2
     * is double, 3 is wavy, and 4 is a thick solid line. 0 and any unknown value give a thin solid
     * line.
     */
    private static final class StyledStrikeSpan implements LineBackgroundSpan {
        private final int color;
        private final int type;
        StyledStrikeSpan(int color, int type) { this.color = color; this.type = type; }

        @Override
        public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom, CharSequence t, int s, int e, int line) {
            // The line sits at the vertical middle of the text line, between top and bottom rather
            // than at the baseline.
            float y = (top + bottom) * 0.5f;
            // Works on a copy so the color, stroke and path effect set here do not leak into the
            // paint used for the text itself.
            Paint sp = new Paint(p);
            sp.setColor(color);
            sp.setStyle(Paint.Style.STROKE);
            // Only type 4 gets the 4px stroke. Every other type, including the wave and the double
            // line, uses 2px.
            sp.setStrokeWidth(type == 4 ? 4f : 2f);
            PathEffect prev = sp.getPathEffect();
            switch (type) {
                case 1:
                    // Dashes are 10px on and 7px off, starting at phase 0.
                    sp.setPathEffect(new DashPathEffect(new float[]{10f, 7f}, 0f));
                    c.drawLine(left, y, right, y, sp);
                    break;
                case 2:
                    // The two lines are 4px apart, 2px above and 2px below the middle.
                    c.drawLine(left, y - 2.0f, right, y - 2.0f, sp);
                    c.drawLine(left, y + 2.0f, right, y + 2.0f, sp);
                    break;
                case 3: {
                    Path wave = new Path();
                    wave.moveTo(left, y);
                    // The wave swings 2.5px above and below the middle line. The loop stops once x
                    // passes right.
                    float xAmp = 2.5f;
                    float step = 6f;
                    for (float x = left; x <= right; x += step) {
                        wave.quadTo(x + 3f, y - xAmp, x + step, y);
                        wave.quadTo(x + 9f, y + xAmp, x + 12f, y);
                    }
                    c.drawPath(wave, sp);
                    break;
                }
                case 4:
                case 0:
                default:
                    c.drawLine(left, y, right, y, sp);
                    break;
            }
            sp.setPathEffect(prev);
        }
    }

    /**
     * A link span that hands the tap to the message-action listener instead of opening the URL.
     * Without a listener it falls back to the default URLSpan behaviour.
     */
    private final class MenuUrlSpan extends URLSpan {
        /** Голубой цвет ссылки (#B8EAFF). */
        private static final int LINK_ARGB = 0xFFB8EAFF;
        private final ChatMessage message;

        MenuUrlSpan(String url, ChatMessage message) {
            super(url);
            this.message = message;
        }

        @Override
        public void onClick(View widget) {
            if (onMessageAction != null) onMessageAction.onLinkContext(message, getURL());
            else super.onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(true);
            ds.setColor(LINK_ARGB);
        }
    }

    public interface OnWalkieInviteListener {
        void onOpenWalkie(@NonNull String inviteId);
    }

    public interface OnMediaViewsListener {
        void onOpenMediaViews(@NonNull ChatMessage message);
    }

    public interface OnSenderAvatarClickListener {
        void onSenderAvatarClick(@NonNull String senderId);
    }

    public interface OnReplyPreviewClickListener {
        void onReplyPreviewClick(@NonNull String targetMessageId);
    }

    public interface OnReactionListener {
        void onOpenReactionPicker(@NonNull ChatMessage message);

        void onToggleReaction(@NonNull ChatMessage message, @NonNull String reaction);
    }

    public interface OnMessageActionListener {
        /** Тап по ссылке в тексте; по умолчанию — обычное действие над сообщением. */
        default void onLinkContext(ChatMessage message, String url) {
            onMessageAction(message);
        }

        void onMessageAction(@NonNull ChatMessage message);
    }

    public interface OnGameInviteListener {
        void onAcceptGameInvite(String first, String second, String third, String fourth);

        void onDeclineGameInvite(@NonNull ChatMessage message);
    }

    public interface OnBaraholkaOfferListener {
        void onComposeReply(@NonNull ChatMessage message);

        void onOpenSellerProduct(@NonNull ChatMessage message);

        void onOpenTradeProduct(@NonNull ChatMessage message);

        void onQuickReply(@NonNull ChatMessage message, @NonNull String reply);
    }

    public interface OnFileActionListener {
        void onFileAction(@NonNull ChatMessage message);
    }

    public interface OnChatMediaClickListener {
        void onChatMediaClick(@NonNull ChatMessage message);
    }

    public interface OnPlainTextBubbleListener {
        void onPlainTextBubble(@NonNull ChatMessage message);
    }

    public interface OnQuickStrikeListener {
        void onQuickStrike(@NonNull ChatMessage message);
    }

    public interface OnQuickRemindListener {
        void onQuickRemind(@NonNull ChatMessage message, int minutes);
    }

    /** Сначала уменьшенное превью фото; при ошибке — полный файл. */
    private void bindChatImagePreview(@NonNull Context pvCtx, @NonNull Holder holder, @NonNull ChatMessage m,
                                      @NonNull String fullAbs) {
        String previewAbs = chatImagePreviewUrl(fullAbs);
        // The cache key joins id, media url and a "|img" tag, so two messages with the same file
        // still get separate entries. A null id becomes empty, and a missing mediaUrl falls back
        // to the preview url.
        ObjectKey sig = new ObjectKey((m.id != null ? m.id : "") + "|" + (m.mediaUrl != null ? m.mediaUrl : previewAbs) + "|img");
        Drawable softPh = new ColorDrawable(0xFF37474F);
        // Resets zoom and pan left over from the message this recycled holder showed before.
        if (holder.photoZoomHost != null) holder.photoZoomHost.resetTransform();
        try {
            // Cancels any load still pending for the recycled view so a late result cannot replace
            // this image.
            Glide.with(pvCtx).clear(holder.preview);
        } catch (Exception ignored) {
        }
        try {
            Glide.with(pvCtx).load(glideLoadModel(previewAbs))
                    .signature(sig)
                    .override(1600, 1600)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .dontAnimate()
                    .placeholder(softPh)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model,
                                                    @NonNull Target<Drawable> target, boolean isFirstResource) {
                            // When there is no separate preview there is nothing to fall back to.
                            // Returning false lets Glide finish the failed request normally.
                            if (fullAbs.equals(previewAbs)) return false;
                            try {
                                Glide.with(pvCtx).load(glideLoadModel(fullAbs))
                                        .signature(new ObjectKey(sig.toString() + "|full"))
                                        .override(1600, 1600)
                                        .fitCenter()
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .dontAnimate()
                                        .placeholder(softPh)
                                        .into(holder.preview);
                            } catch (Exception ignored) {
                            }
                            // True marks the failure as handled, so Glide does not apply its own
                            // failure handling over the full-file load started above.
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model,
                                                       Target<Drawable> target, @NonNull DataSource dataSource,
                                                       boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(holder.preview);
        } catch (Exception ignored) {
            // Last resort: a bare load of the full file without signature or size cap.
            try {
                Glide.with(pvCtx).clear(holder.preview);
                Glide.with(pvCtx).load(glideLoadModel(fullAbs)).fitCenter().into(holder.preview);
            } catch (Exception ignored2) {
            }
        }
    }

    /** Путь постера {@code *_poster.jpg} рядом с исходным файлом. */
    private static String videoPosterPathFromMediaUrl(@Nullable String mediaUrl) {
        // Blank input gives "", which callers treat as "no poster".
        if (mediaUrl == null || mediaUrl.trim().isEmpty()) return "";
        String p = mediaStoragePathForDerivatives(mediaUrl);
        int slash = p.lastIndexOf('/');
        int dot = p.lastIndexOf('.');
        // Needs a slash and an extension after the last slash. For example, "a/b/clip.mp4" becomes
        // "a/b/clip_poster.jpg". Both "clip.mp4" and "a.b/clip" give "".
        if (dot > slash && slash >= 0) {
            return p.substring(0, dot) + "_poster.jpg";
        }
        return "";
    }

    /** Путь короткого клипа {@code *_preview.mp4} рядом с исходным файлом. */
    private static String videoPreviewClipPathFromMediaUrl(@Nullable String mediaUrl) {
        if (mediaUrl == null || mediaUrl.trim().isEmpty()) return "";
        String p = mediaStoragePathForDerivatives(mediaUrl);
        int slash = p.lastIndexOf('/');
        int dot = p.lastIndexOf('.');
        // Same rule as the poster: "a/b/clip.mp4" becomes "a/b/clip_preview.mp4", and no slash or
        // no extension gives "".
        if (dot > slash && slash >= 0) {
            return p.substring(0, dot) + "_preview.mp4";
        }
        return "";
    }

    /**
     * Сначала постер, затем клип-превью, затем кадр самого видео; если ничего нет — плашка-заглушка.
     */
    private void bindVideoPosterOrFirstFrame(@NonNull Context pvCtx, @NonNull Holder holder, @Nullable String mediaUrl) {
        String src = (mediaUrl != null && !mediaUrl.trim().isEmpty()) ? LansarelApi.absoluteUrl(pvCtx, mediaUrl) : "";
        String videoAbsAlt = thumbAltAbs(pvCtx, mediaUrl);
        String clipPath = videoPreviewClipPathFromMediaUrl(mediaUrl);
        String clipAbs = clipPath.isEmpty() ? "" : LansarelApi.absoluteUrl(pvCtx, clipPath);
        String clipAltAbs = thumbAltAbs(pvCtx, clipPath);
        String posterPath = videoPosterPathFromMediaUrl(mediaUrl);
        String posterAbs = posterPath.isEmpty() ? "" : LansarelApi.absoluteUrl(pvCtx, posterPath);
        String posterPreviewUrl = posterAbs.isEmpty() ? "" : chatImagePreviewUrl(posterAbs);
        try {
            // Cancels the recycled view's earlier request before choosing which chain to start.
            Glide.with(pvCtx).clear(holder.vf0);
        } catch (Exception ignored) {
        }
        // Without a poster the chain starts straight at the preview clip.
        if (posterPreviewUrl == null || posterPreviewUrl.isEmpty()) {
            loadPreviewClipOrPlaceholder(pvCtx, holder.vf0, clipAbs, clipAltAbs, src, videoAbsAlt);
            return;
        }
        try {
            String clipAbsFinal = clipAbs;
            String clipAltFinal = clipAltAbs;
            String srcFinal = src;
            String altFinal = videoAbsAlt;
            Glide.with(pvCtx).load(posterPreviewUrl)
                    .override(480, 480)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .dontAnimate()
                    .placeholder(R.drawable.ic_chat_video_placeholder)
                    .error(R.drawable.ic_chat_video_placeholder)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model,
                                                    @NonNull Target<Drawable> target, boolean isFirstResource) {
                            loadPreviewClipOrPlaceholder(pvCtx, holder.vf0, clipAbsFinal, clipAltFinal, srcFinal, altFinal);
                            // True keeps Glide from applying its error drawable on top of the clip
                            // chain started here.
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model,
                                                       Target<Drawable> target, @NonNull DataSource dataSource,
                                                       boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(holder.vf0);
        } catch (Exception ignored) {
            loadPreviewClipOrPlaceholder(pvCtx, holder.vf0, clipAbs, clipAltAbs, src, videoAbsAlt);
        }
    }

    /**
     * Shows the first frame of the short preview clip. It tries the alternate clip url once, then
     * a frame of the full video, then the placeholder.
     */
    private void loadPreviewClipOrPlaceholder(@NonNull Context pvCtx, @NonNull ImageView into,
                                              @Nullable String clipPrimary, @Nullable String clipAlt,
                                              @Nullable String videoPrimary, @Nullable String videoAlt) {
        if (clipPrimary == null || clipPrimary.isEmpty()) {
            // Without a clip, the full video is sampled at 1_000_000 µs, i.e. 1 second in, rather
            // than at 0.
            glideVideoFrameFromUrlFallback(pvCtx, into, videoPrimary, videoAlt, 1_000_000L);
            return;
        }
        try {
            Glide.with(pvCtx).clear(into);
            Glide.with(pvCtx).asBitmap()
                    .load(clipPrimary)
                    .apply(videoFrameOpts(0L))
                    .placeholder(R.drawable.ic_chat_video_placeholder)
                    .error(R.drawable.ic_chat_video_placeholder)
                    .listener(new RequestListener<Bitmap>() {
                        // A per-request flag, so the alternate clip is tried at most once.
                        private boolean triedClipAlt;

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model,
                                                    @NonNull Target<Bitmap> target, boolean isFirstResource) {
                            if (!triedClipAlt && clipAlt != null && !clipAlt.isEmpty()) {
                                triedClipAlt = true;
                                postLoadVideoClipAlt(pvCtx, into, clipAlt, videoPrimary, videoAlt);
                                return true;
                            }
                            glideVideoFrameFromUrlFallback(pvCtx, into, videoPrimary, videoAlt, 1_000_000L);
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(@NonNull Bitmap resource, @NonNull Object model,
                                                       Target<Bitmap> target, @NonNull DataSource dataSource,
                                                       boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(into);
        } catch (Exception ignored) {
            glideVideoFrameFromUrlFallback(pvCtx, into, videoPrimary, videoAlt, 1_000_000L);
        }
    }

    /**
     * Posted to the view's queue so the new request starts only after the failing request's
     * callback has returned.
     */
    private static void postLoadVideoClipAlt(Context ctx, ImageView into, String url, String videoAbs, String videoAltAbs) {
        into.post(() -> {
            try {
                Glide.with(into.getContext()).asBitmap()
                        .load(url)
                        .apply(videoFrameOpts(0L))
                        .placeholder(R.drawable.ic_chat_video_placeholder)
                        .error(R.drawable.ic_chat_video_placeholder)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model,
                                                        @NonNull Target<Bitmap> target, boolean isFirstResource) {
                                glideVideoFrameFromUrlFallback(ctx, into, videoAbs, videoAltAbs, 1_000_000L);
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(@NonNull Bitmap resource, @NonNull Object model,
                                                           Target<Bitmap> target, @NonNull DataSource dataSource,
                                                           boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(into);
            } catch (Exception ignored) {
                glideVideoFrameFromUrlFallback(ctx, into, videoAbs, videoAltAbs, 1_000_000L);
            }
        });
    }

    /**
     * Кадр видео через VideoDecoder с {@code FRAME_OPTION}; при ошибке — запасной адрес, затем плашка-заглушка.
     */
    private static void glideVideoFrameFromUrlFallback(@NonNull Context pvCtx, @NonNull ImageView into,
                                                       @Nullable String primaryAbs, @Nullable String altAbs,
                                                       long timeUs) {
        // No url goes straight to the placeholder, with no request at all.
        if (primaryAbs == null || primaryAbs.isEmpty()) {
            showChatVideoPreviewPlaceholder(pvCtx, into);
            return;
        }
        RequestOptions opts = videoFrameOpts(timeUs);
        try {
            Glide.with(pvCtx).clear(into);
            Glide.with(pvCtx)
                    .asBitmap()
                    .load(primaryAbs)
                    .placeholder(R.drawable.ic_chat_video_placeholder)
                    .error(R.drawable.ic_chat_video_placeholder)
                    .apply(opts)
                    .listener(new RequestListener<Bitmap>() {
                        private boolean triedAlt;

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model,
                                                    @NonNull Target<Bitmap> target, boolean isFirstResource) {
                            // The alternate url gets exactly one attempt. Its request has no
                            // listener, so if it fails, Glide shows the error drawable and the
                            // chain ends there.
                            if (triedAlt || altAbs == null || altAbs.isEmpty()) {
                                showChatVideoPreviewPlaceholder(pvCtx, into);
                                return true;
                            }
                            triedAlt = true;
                            // Deferred through post so the retry starts after this failure
                            // callback returns.
                            into.post(() -> {
                                try {
                                    Glide.with(into.getContext())
                                            .asBitmap()
                                            .load(altAbs)
                                            .apply(opts)
                                            .placeholder(R.drawable.ic_chat_video_placeholder)
                                            .error(R.drawable.ic_chat_video_placeholder)
                                            .into(into);
                                } catch (Exception ignored) {
                                    showChatVideoPreviewPlaceholder(pvCtx, into);
                                }
                            });
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(@NonNull Bitmap resource, @NonNull Object model,
                                                       Target<Bitmap> target, @NonNull DataSource dataSource,
                                                       boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(into);
        } catch (Exception ignored) {
            showChatVideoPreviewPlaceholder(pvCtx, into);
        }
    }

    @NonNull
    private static RequestOptions videoFrameOpts(long timeUs) {
        // frameOf takes microseconds. OPTION_CLOSEST_SYNC takes the nearest keyframe instead of
        // decoding an exact frame. RESOURCE caches only the decoded 480px frame, not the video
        // data.
        return RequestOptions.frameOf(timeUs)
                .set(VideoDecoder.FRAME_OPTION, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                .override(480, 480)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .dontAnimate();
    }

    /** Слабая ссылка на плеер голосового пузыря, который сейчас играет. */
    private static WeakReference<ExoPlayer> liveBubbleExo;

    /**
     * Plays a voice bubble in a fresh player owned by the holder. A null or empty url does
     * nothing.
     */
    private static void playBubbleAudio(Context ctx, Holder h, String rawUrl) {
        if (rawUrl == null || rawUrl.isEmpty()) return;
        // Сначала снимаем предыдущий плеер этого пузыря.
        releaseAudioExo(h);
        try {
            // Маршрут воспроизведения выбираем до создания плеера.
            com.lansarel.app.ChatAudioPrefs.applyPlaybackRoute(ctx);
            // Built on the application context so the player does not keep the activity alive.
            ExoPlayer p = new ExoPlayer.Builder(ctx.getApplicationContext()).build();
            // Stored on the holder before any setup call, so the catch below can release a
            // half-configured player.
            h.audioExo = p;
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build();
            // Passing true lets the player request and handle audio focus itself.
            p.setAudioAttributes(aa, true);
            // Сохранённая громкость пузыря.
            com.lansarel.app.ChatAudioPrefs.applyToExoPlayer(ctx, p);
            // Only the most recently started bubble player is tracked here.
            liveBubbleExo = new WeakReference<>(p);
            p.setMediaItem(MediaItem.fromUri(Uri.parse(rawUrl)));
            p.prepare();
            p.play();
            // State changes are delivered later on the application looper, so a listener added
            // after play() still sees STATE_ENDED.
            p.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if (playbackState == Player.STATE_ENDED) {
                        // The player is released once playback ends, so a finished bubble does not
                        // keep a player alive.
                        releaseAudioExo(h);
                    }
                }
            });
        } catch (Exception ignored) {
            releaseAudioExo(h);
        }
    }

    /**
     * Есть ли сейчас живой плеер голосового пузыря.
     */
    static boolean isBubbleAudioActive() {
        ExoPlayer p = liveBubbleExo != null ? liveBubbleExo.get() : null;
        // True as long as the tracked player has not been released through releaseAudioExo and the
        // reference still holds.
        return p != null;
    }

    /** Переприменяет сохранённую громкость к текущему плееру пузыря. */
    static void applySavedBubbleGain(@NonNull Context ctx) {
        com.lansarel.app.ChatAudioPrefs.applyToExoPlayer(ctx, liveBubbleExo != null ? liveBubbleExo.get() : null);
    }

    /**
     * Safe to call repeatedly: a null holder or an already released player is a no-op.
     */
    private static void releaseAudioExo(Holder h) {
        if (h == null) return;
        if (h.audioExo != null) {
            // Clears the global reference only when it points at this holder's player. Releasing
            // an older bubble leaves the current one tracked.
            if ((liveBubbleExo != null ? liveBubbleExo.get() : null) == h.audioExo) liveBubbleExo = null;
            try {
                h.audioExo.release();
            } catch (Exception ignored) {
            }
            // Nulled so the next play or end event does not release the same player twice.
            h.audioExo = null;
        }
    }

    /** Нет файла / ошибка кадра — плашка-заглушка видео. */
    private static void showChatVideoPreviewPlaceholder(@NonNull Context ctx, @NonNull ImageView into) {
        try {
            // Cancels any pending load first, so a late frame cannot overwrite the placeholder.
            Glide.with(ctx).clear(into);
        } catch (Exception ignored) {
        }
        into.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_chat_video_placeholder));
    }

    /**
     * Cancels loads on all three strip slots and resets them to the placeholder before the holder
     * shows another message.
     */
    private static void clearVideoPreviewStrip(@NonNull Context ctx, @NonNull Holder h) {
        try {
            Glide.with(ctx).clear(h.vf0);
            Glide.with(ctx).clear(h.vf1);
            Glide.with(ctx).clear(h.vf2);
        } catch (Exception ignored) {
        }
        h.vf0.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_chat_video_placeholder));
        h.vf1.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_chat_video_placeholder));
        h.vf2.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_chat_video_placeholder));
    }
}

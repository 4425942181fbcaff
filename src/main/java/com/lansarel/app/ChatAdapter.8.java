package com.lansarel.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * Renders message bodies with their links rewritten as tap targets. Link taps go to the message
 * action listener when one is set.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {
    private static final Pattern WWW_LINK = Pattern.compile("(?i)(?<![\\w/])www\\.[^\\s<>]+");
    /**
     * After "/media/" this runs to the end of the line, spaces included, so file names with spaces
     * stay in one match. Trailing punctuation is trimmed later in applyBodyLinks.
     */
    private static final Pattern MEDIA_URL_SPACED =
            Pattern.compile("(?i)https?://[^\\s<>\"'/]+(?::\\d+)?/media/[^\\n]+");
    /** {@code [подпись](https://…)}. */
    private static final Pattern MD_LINK =
            Pattern.compile("\\[([^\\]\\r\\n]{1,200})\\]\\((https?://[^\\s\\)]{1,2000})\\)");

    public interface OnChatMediaClickListener {
        void onChatMediaClick(ChatMessage message);
    }

    private final Context ctx;
    private final List<ChatMessage> items;
    private final OnChatMediaClickListener onMediaClick;
    @Nullable private final OnMessageActionListener onMessageAction;

    /** Ссылка в пузыре: по нажатию открывает меню ссылки (контекст), а не обычный {@link URLSpan}. */
    private final class MenuUrlSpan extends URLSpan {
        /** Яркий голубой. */
        private static final int LINK_ARGB = 0xFFB8EAFF;
        private final ChatMessage message;

        MenuUrlSpan(String url, ChatMessage message) {
            super(url);
            this.message = message;
        }

        @Override
        public void onClick(View widget) {
            // With a listener the link opens the link menu. Without one, URLSpan's default opening
            // runs.
            if (onMessageAction != null) {
                onMessageAction.onLinkContext(message, getURL());
                return;
            }
            super.onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(true);
            // Always uses LINK_ARGB with an underline. The paint's own link color is ignored.
            ds.setColor(LINK_ARGB);
        }
    }

    private static void loadVideoPosterUnderCircle(@NonNull Context ctx, @NonNull Holder h, String mediaRel) {
        if (h.videoCirclePosterUnderlay == null) {
            return;
        }
        String posterRel = videoPosterPathFromMediaUrl(mediaRel);
        String posterAbs =
                posterRel.isEmpty() ? "" : LansarelApi.absoluteUrl(ctx, posterRel);
        String posterLoad = posterAbs.isEmpty() ? "" : chatImagePreviewUrl(posterAbs);
        try {
            // Clears any earlier request on this recycled view so a previous row's poster cannot
            // land here.
            Glide.with(ctx).clear(h.videoCirclePosterUnderlay);
        } catch (Exception ignored) {
        }
        if (posterLoad.isEmpty()) {
            h.videoCirclePosterUnderlay.setImageResource(R.drawable.ic_chat_video_placeholder);
            return;
        }
        try {
            Glide.with(ctx)
                    .load(posterLoad)
                    .override(480, 480)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .dontAnimate()
                    .placeholder(R.drawable.ic_chat_video_placeholder)
                    .error(R.drawable.ic_chat_video_placeholder)
                    .into(h.videoCirclePosterUnderlay);
        } catch (Exception ignored) {
            h.videoCirclePosterUnderlay.setImageResource(R.drawable.ic_chat_video_placeholder);
        }
    }

    /**
     * Видео-кружок в ленте: постер под кругом в {@link Holder#videoCirclePosterUnderlay} и ExoPlayer
     * с закольцованным беззвучным клипом (первые 3 с). Без клипа — обычное превью видео.
     */
    private void bindVideoCircleClipPreview(
            @NonNull Context pvCtx,
            @NonNull Holder h,
            @NonNull ChatMessage m,
            @Nullable String thumbRel) {
        String mediaPath = m.mediaUrl;
        String clipPath = videoPreviewClipPathFromMediaUrl(mediaPath);
        String primary =
                clipPath.isEmpty() ? "" : LansarelApi.absoluteUrl(pvCtx, clipPath);
        String alt = thumbAltAbs(pvCtx, clipPath);
        String orig = thumbAltAbs(pvCtx, mediaPath);
        // Tried in order: clip on the main base, clip on the alternate base, thumbRel, then the
        // original media on the alternate base. Null or blank candidates are skipped.
        Uri clipUri = pickFirstNonEmptyUri(primary, alt, thumbRel, orig);
        String clipUriStr = clipUri != null ? clipUri.toString() : "";

        // Reuse check. The player exists and the same media and the same non-empty clip URI are
        // already bound, so playback just resumes instead of rebuilding the player on every
        // rebind.
        if (h.circleExo != null
                && mediaPath != null
                && mediaPath.equals(h.circleBoundMediaPath)
                && h.circleBoundClipUri != null
                && h.circleBoundClipUri.equals(clipUriStr)
                && !clipUriStr.isEmpty()) {
            try {
                h.circleExo.setPlayWhenReady(true);
            } catch (Exception ignored) {
            }
            return;
        }

        // The old player is released before the new binding is recorded, so a recycled holder
        // never keeps a player for another message.
        releaseChatCirclePlayer(h);
        h.circleBoundMediaPath = mediaPath != null ? mediaPath : "";
        h.circleBoundClipUri = clipUriStr;
        loadVideoPosterUnderCircle(pvCtx, h, m.mediaUrl);

        // No usable clip URI, so the row falls back to the regular video preview.
        if (clipUri == null) {
            h.circleBoundClipUri = "";
            releaseChatCirclePlayer(h);
            h.videoCircleContainer.setVisibility(View.GONE);
            h.chatVideoTriptych.setVisibility(View.VISIBLE);
            h.videoPlayOverlay.setVisibility(View.GONE);
            bindVideoPosterOrFirstFrame(pvCtx, h, m.mediaUrl);
            return;
        }

        // Small buffers, sized for a 3-second clip. The builder requires buffer-for-playback (200)
        // and after-rebuffer (400) to be no more than the minimum (400), and the minimum to be no
        // more than the maximum (4000).
        DefaultLoadControl lc =
                new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(400, 4000, 200, 400)
                        .build();
        ExoPlayer exo =
                new ExoPlayer.Builder(pvCtx.getApplicationContext()).setLoadControl(lc).build();
        h.circleExo = exo;
        h.videoCirclePlayer.setPlayer(exo);
        exo.setRepeatMode(Player.REPEAT_MODE_ONE);
        exo.setVolume(0f);

        MediaItem.Builder itemBuilder = new MediaItem.Builder().setUri(clipUri);
        itemBuilder.setClippingConfiguration(
                new MediaItem.ClippingConfiguration.Builder()
                        .setEndPositionMs(3000L)
                        .build());
        exo.setMediaItem(itemBuilder.build());
        exo.addListener(
                new Player.Listener() {
                    @Override
                    public void onPlayerError(@NonNull PlaybackException error) {
                        // Posted to the item view, so the release and the view changes run outside
                        // the player's own callback.
                        h.itemView.post(
                                () -> {
                                    releaseChatCirclePlayer(h);
                                    h.videoCircleContainer.setVisibility(View.GONE);
                                    h.chatVideoTriptych.setVisibility(View.VISIBLE);
                                    h.videoPlayOverlay.setVisibility(View.GONE);
                                    bindVideoPosterOrFirstFrame(pvCtx, h, m.mediaUrl);
                                });
                    }
                });
        exo.prepare();
        exo.setPlayWhenReady(true);

        // The outline reads the container's width and height each time it is queried.
        h.videoCircleContainer.post(() -> applyVideoPreviewRoundedClip(h.videoCircleContainer));
    }

    /** Первый непустой URI из кандидатов (по порядку). */
    @Nullable
    private static Uri pickFirstNonEmptyUri(String... candidates) {
        // Candidates are trimmed. Only the first non-blank one is parsed.
        for (String c : candidates) {
            if (c == null) {
                continue;
            }
            String t = c.trim();
            if (!t.isEmpty()) {
                return Uri.parse(t);
            }
        }
        return null;
    }

    private static void applyVideoPreviewRoundedClip(@NonNull View container) {
        float r =
                container.getResources().getDimension(R.dimen.chat_video_preview_corner_radius);
        container.setClipToOutline(true);
        container.setOutlineProvider(
                new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
                    }
                });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void openPreview(String url, ChatMessage m) {
        // The media listener, when set, takes over fully and the URL is ignored.
        if (onMediaClick != null) {
            onMediaClick.onChatMediaClick(m);
            return;
        }
        if (url == null || url.isEmpty()) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed because ctx may not be an Activity. A missing handler is
            // swallowed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /** Путь к файлу медиа (без query и хоста) для построения адресов производных. */
    private static String mediaStoragePathForDerivatives(String mediaUrlRaw) {
        if (mediaUrlRaw == null || mediaUrlRaw.trim().isEmpty()) {
            return "";
        }
        String u = mediaUrlRaw.trim();
        int q = u.indexOf('?');
        if (q >= 0) {
            u = u.substring(0, q);
        }
        if (u.startsWith("http://") || u.startsWith("https://")) {
            try {
                String p = Uri.parse(u).getPath();
                if (p != null && !p.isEmpty()) {
                    return p.startsWith("/") ? p : "/" + p;
                }
            } catch (Exception ignored) {
            }
        }
        return u.startsWith("/") ? u : "/" + u;
    }

    @Nullable
    private static String thumbAltAbs(Context ctx, String mediaUrlRaw) {
        // Returns null when the input is blank or no alternate base is configured. Otherwise the
        // result is the alternate base plus the storage path.
        if (mediaUrlRaw == null || mediaUrlRaw.trim().isEmpty()) {
            return null;
        }
        String altBase = LansarelApi.alternateMediaBase(ctx);
        if (altBase == null || altBase.isEmpty()) {
            return null;
        }
        String p = mediaStoragePathForDerivatives(mediaUrlRaw);
        if (p.isEmpty()) {
            return null;
        }
        return altBase + (p.startsWith("/") ? p : ("/" + p));
    }

    private static void setFileNameStripVisible(Holder holder, boolean visible) {
        int vis = visible ? View.VISIBLE : View.GONE;
        // The host is preferred; the strip itself is used only when the host is absent.
        if (holder.fileNameStripHost != null) {
            holder.fileNameStripHost.setVisibility(vis);
        } else if (holder.fileNameStrip != null) {
            holder.fileNameStrip.setVisibility(vis);
        }
    }

    /** Состояние зачёркивания: цвет и тип. */
    public static final class StrikeStyle {
        public final int color;
        public final int type;

        public StrikeStyle(int color, int type) {
            this.color = color;
            this.type = type;
        }
    }

    private static void bindMediaStrikeOverlays(
            Holder holder,
            @Nullable StrikeStyle f,
            boolean wantVideo,
            boolean wantPhoto,
            boolean wantFile) {
        // Each overlay is set at once and again from a post on its host view, or cleared with (0,
        // 0, false) so recycled holders never keep a stale strike.
        if (holder.videoStrike != null) {
            if (f != null && wantVideo) {
                final int c = f.color;
                final int t = f.type;
                holder.videoStrike.setStrike(c, t, true);
                holder.videoWrap.post(
                        () -> {
                            if (holder.videoStrike != null) {
                                holder.videoStrike.setStrike(c, t, true);
                            }
                        });
            } else {
                holder.videoStrike.setStrike(0, 0, false);
            }
        }
        if (holder.photoStrike != null) {
            if (f != null && wantPhoto) {
                final int c = f.color;
                final int t = f.type;
                holder.photoStrike.setStrike(c, t, true);
                if (holder.preview != null) {
                    holder.preview.post(
                            () -> {
                                if (holder.photoStrike != null) {
                                    holder.photoStrike.setStrike(c, t, true);
                                }
                            });
                }
            } else {
                holder.photoStrike.setStrike(0, 0, false);
            }
        }
        if (holder.fileStrike != null) {
            if (f != null && wantFile) {
                final int c = f.color;
                final int t = f.type;
                holder.fileStrike.setStrike(c, t, true);
                if (holder.fileNameStripHost != null) {
                    holder.fileNameStripHost.post(
                            () -> {
                                if (holder.fileStrike != null) {
                                    holder.fileStrike.setStrike(c, t, true);
                                }
                            });
                }
            } else {
                holder.fileStrike.setStrike(0, 0, false);
            }
        }
    }

    private void bindLinkPreviewLongPress(Holder holder, ChatMessage m) {
        // Binds only for a visible, non-deleted preview when a listener exists. The URL comes from
        // meta.linkPreview.url.
        if (holder.linkPreviewWrap == null
                || holder.linkPreviewWrap.getVisibility() != View.VISIBLE
                || onMessageAction == null
                || m.deleted) {
            return;
        }
        String u = "";
        if (m.meta != null) {
            JSONObject lp = m.meta.optJSONObject("linkPreview");
            if (lp != null) {
                u = lp.optString("url", "").trim();
            }
        }
        if (u.isEmpty()) {
            return;
        }
        final String href = u;
        holder.linkPreviewWrap.setOnLongClickListener(
                v -> {
                    onMessageAction.onLinkContext(m, href);
                    return true;
                });
        holder.linkPreviewWrap.setLongClickable(true);
    }

    @Nullable
    private static URLSpan urlSpanAt(Spannable sp, int offset) {
        // An offset of -1 from getTextOffsetForTouch means the touch missed the text.
        if (offset < 0) {
            return null;
        }
        URLSpan[] spans = sp.getSpans(offset, offset, URLSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }

    @Nullable
    private static URLSpan firstUrlSpan(Spannable sp) {
        int len = sp.length();
        URLSpan[] all = sp.getSpans(0, len, URLSpan.class);
        return all.length > 0 ? all[0] : null;
    }

    private void applyBodyLinks(
            TextView tv, String body, @Nullable StrikeStyle strike, @NonNull ChatMessage m) {
        // An empty body also drops the movement method, so a recycled view stops handling link
        // touches.
        if (body == null || body.isEmpty()) {
            tv.setText("");
            tv.setMovementMethod(null);
            return;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(body);

        // Markdown [текст](URL) — подпись вместо разметки, ссылка в span.
        List<int[]> mdRanges = new ArrayList<>();
        List<String> mdLabels = new ArrayList<>();
        List<String> mdHrefs = new ArrayList<>();
        Matcher mdLink = MD_LINK.matcher(ssb);
        while (mdLink.find()) {
            mdRanges.add(new int[] {mdLink.start(), mdLink.end()});
            mdLabels.add(mdLink.group(1));
            mdHrefs.add(mdLink.group(2));
        }
        // Replacements run from the last match to the first, so the offsets of earlier matches
        // stay valid after a later caption changes the length. Matches are collected first because
        // editing ssb during find() would disturb the matcher.
        for (int i = mdRanges.size() - 1; i >= 0; i--) {
            int ms = mdRanges.get(i)[0];
            int me = mdRanges.get(i)[1];
            String lab = mdLabels.get(i);
            String href = mdHrefs.get(i);
            // An empty caption cannot match MD_LINK (the pattern needs at least 1 character), so
            // this fallback only guards the lists.
            if (lab == null || lab.isEmpty()) {
                lab = shortHttpLinkLabel(href);
            }
            if (href == null || href.isEmpty()) {
                continue;
            }
            ssb.replace(ms, me, lab);
            ssb.setSpan(new URLSpan(href), ms, ms + lab.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // ссылки на медиа (с пробелами в имени — не трогать при autolink)
        Matcher mediaM = MEDIA_URL_SPACED.matcher(ssb);
        List<int[]> spans = new ArrayList<>();
        while (mediaM.find()) {
            spans.add(new int[] {mediaM.start(), mediaM.end()});
        }
        // Reverse order for the same reason as the markdown pass: each replacement shifts only the
        // text after it.
        for (int i = spans.size() - 1; i >= 0; i--) {
            int s = spans.get(i)[0];
            int e = spans.get(i)[1];
            String chunk = ssb.subSequence(s, e).toString();
            int e2 = e;
            // Strips trailing ")", ",", ".", ";", "!", "?" and "»" that the greedy pattern took
            // from the sentence. For example, "…/media/a b.jpg)." becomes "…/media/a b.jpg".
            while (e2 > s) {
                char c = ssb.charAt(e2 - 1);
                if (c == ')' || c == ',' || c == '.' || c == ';' || c == '!' || c == '?' || c == '»') {
                    e2--;
                } else {
                    break;
                }
            }
            String url = ssb.subSequence(s, e2).toString();
            String label = basenameFromMediaUrlForLink(url);
            if (label.isEmpty()) {
                label = url;
            }
            // Экранируем только пробелы.
            String gotoUrl = url.replace(" ", "%20");
            ssb.replace(s, e2, label);
            ssb.setSpan(new URLSpan(gotoUrl), s, s + label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        Linkify.addLinks(ssb, Linkify.WEB_URLS);

        // «www.…» без схемы, ещё не покрытые ссылкой.
        Matcher wwwM = WWW_LINK.matcher(ssb);
        while (wwwM.find()) {
            int a = wwwM.start();
            int b = wwwM.end();
            if (ssb.getSpans(a, b, URLSpan.class).length > 0) {
                continue;
            }
            String frag = ssb.subSequence(a, b).toString();
            ssb.setSpan(new URLSpan("http://" + frag), a, b, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        shortenBareUrlSpanLabels(ssb);

        if (strike != null) {
            ssb.setSpan(new StyledStrikeSpan(strike.color, strike.type), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Runs after every span-adding step, so each link, including Linkify's, ends up as a
        // MenuUrlSpan.
        stylizeLinkSpansBright(ssb, m);
        tv.setText(ssb);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Короткая подпись вместо полного URL в тексте пузыря (href без изменений). */
    private static void shortenBareUrlSpanLabels(SpannableStringBuilder ssb) {
        URLSpan[] spans = ssb.getSpans(0, ssb.length(), URLSpan.class);
        for (int i = spans.length - 1; i >= 0; i--) {
            URLSpan sp = spans[i];
            int s = ssb.getSpanStart(sp);
            int e = ssb.getSpanEnd(sp);
            if (s < 0 || e <= s) {
                continue;
            }
            String label = ssb.subSequence(s, e).toString();
            String url = sp.getURL();
            if (label == null || url == null) {
                continue;
            }
            if (!(label.regionMatches(true, 0, "http://", 0, 7)
                    || label.regionMatches(true, 0, "https://", 0, 8)
                    || label.regionMatches(true, 0, "www.", 0, 4))) {
                continue;
            }
            String pretty = shortHttpLinkLabel(url);
            if (pretty.isEmpty() || pretty.equals(label)) {
                continue;
            }
            // The span's original flags are kept. The href is copied unchanged and only the
            // visible text shrinks.
            int flags = ssb.getSpanFlags(sp);
            ssb.removeSpan(sp);
            ssb.replace(s, e, pretty);
            ssb.setSpan(new URLSpan(url), s, s + pretty.length(), flags);
        }
    }

    private static String shortHttpLinkLabel(String url) {
        if (url == null || url.trim().isEmpty()) {
            return "ссылка";
        }
        String name = basenameFromMediaUrlForLink(url);
        if (name != null && !name.isEmpty()
                && url.toLowerCase(Locale.US).contains("/media/")) {
            return name;
        }
        try {
            URI u = URI.create(url.trim());
            String host = u.getHost() != null ? u.getHost() : "";
            if (host.startsWith("www.")) {
                host = host.substring(4);
            }
            String path = u.getPath() != null ? u.getPath() : "";
            while (path.endsWith("/") && path.length() > 1) {
                path = path.substring(0, path.length() - 1);
            }
            if (path.length() > 36) {
                path = path.substring(0, 34) + "\u2026";
            }
            if (!host.isEmpty() && path.length() > 1) {
                return host + path;
            }
            if (!host.isEmpty()) {
                return host;
            }
        } catch (Exception ignored) {
        }
        // Used when parsing fails (for example on a space in the URL) or there is no host. Text
        // over 48 characters becomes its first 46 plus "…".
        String t = url.trim();
        if (t.length() > 48) {
            return t.substring(0, 46) + "\u2026";
        }
        return t;
    }

    private static String basenameFromMediaUrlForLink(String url) {
        try {
            url = java.net.URLDecoder.decode(url.replace("+", "%20"), "UTF-8");
        } catch (Exception ignored) {}
        int q = url.indexOf('?');
        if (q >= 0) {
            url = url.substring(0, q);
        }
        int sl = url.lastIndexOf('/');
        // When the URL ends in '/', the whole string is returned rather than an empty name.
        if (sl >= 0 && sl < url.length() - 1) {
            url = url.substring(sl + 1);
        }
        return url;
    }

    /**
     * Заменяет все {@link URLSpan} на {@link MenuUrlSpan}: контрастный цвет, подчёркивание и меню ссылки по нажатию.
     */
    private void stylizeLinkSpansBright(Spannable sb, @NonNull ChatMessage m) {
        int len = sb.length();
        for (URLSpan sp : sb.getSpans(0, len, URLSpan.class)) {
            int a = sb.getSpanStart(sp);
            int b = sb.getSpanEnd(sp);
            int fl = sb.getSpanFlags(sp);
            String url = sp.getURL();
            sb.removeSpan(sp);
            sb.setSpan(new MenuUrlSpan(url, m), a, b, fl);
        }
    }

    private static int getTextOffsetForTouch(TextView tv, MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        // Converts view coordinates to layout coordinates by removing padding and adding scroll.
        x -= tv.getTotalPaddingLeft();
        y -= tv.getTotalPaddingTop();
        x += tv.getScrollX();
        y += tv.getScrollY();
        Layout layout = tv.getLayout();
        if (layout == null) {
            return -1;
        }
        int line = layout.getLineForVertical(y);
        if (line < 0 || line >= layout.getLineCount()) {
            return -1;
        }
        float slop = (float) x;
        // A touch beyond the line's drawn extent returns -1, so tapping blank space past a short
        // line does not hit its last character.
        if (slop < layout.getLineLeft(line) || slop > layout.getLineRight(line)) {
            return -1;
        }
        return layout.getOffsetForHorizontal(line, slop);
    }

    /** Отображаемая в пузыре миниатюра — локальные Uri не наматывать {@code max=}. */
    private static String chatImagePreviewUrl(String thumbAbs) {
        if (thumbAbs == null || thumbAbs.isEmpty()) {
            return thumbAbs;
        }
        String t = thumbAbs.trim();
        // Local sources are returned unchanged, and so is any non-http(s) scheme. Only remote URLs
        // get a size parameter.
        if (t.startsWith("file:")
                || t.startsWith("content:")
                || t.startsWith("data:")
                || t.startsWith("/storage/")
                || t.startsWith("/data/")) {
            return thumbAbs;
        }
        try {
            Uri u = Uri.parse(thumbAbs);
            String scheme = u.getScheme();
            if (scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return thumbAbs;
            }
            // Gives 960.
            int mx = Math.min(1600, 960);
            return u.buildUpon()
                    .appendQueryParameter("max", String.valueOf(mx))
                    .build()
                    .toString();
        } catch (Exception ignored) {
            return thumbAbs;
        }
    }
}

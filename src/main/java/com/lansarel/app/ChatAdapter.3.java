package com.lansarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {
    /**
     * One daemon thread probes URLs one at a time and does not keep the process alive.
     */
    private static final ExecutorService RATION_AUDIO_DURATION_EXECUTOR =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "ration-audio-duration");
                t.setDaemon(true);
                return t;
            });
    /**
     * Shared by all adapters and keyed by URL. Entries are only ever added, never removed.
     */
    private static final ConcurrentHashMap<String, Long> RATION_AUDIO_DURATION_CACHE = new ConcurrentHashMap<>();
    private static final Handler RATION_DURATION_UI_HANDLER = new Handler(Looper.getMainLooper());

    private final List<ChatMessage> items;
    private boolean groupChatMode;
    private final Map<String, StrikeStyle> strikeStyles;
    private final DateFormat messageDateTime;
    private final OnMessageActionListener onMessageAction;
    private OnMediaViewsListener onMediaViewsListener;
    private final Context ctx;
    private final OnChatMediaClickListener onMediaClick;
    private String returnHighlightMessageId;
    private String findHighlightMessageId;
    private String findHighlightQuery;

    /**
     * Strike colour and type for one message, held in strikeStyles under the message id.
     */
    public static final class StrikeStyle {
        public final int color;
        public final int type;

        public StrikeStyle(int color, int type) {
            this.color = color;
            this.type = type;
        }
    }

    /** Подпись чата из поля {@link ChatMessage#text} (рация: {@code meta.rationText}, иначе legacy {@link ChatMessage#text}). */
    public static String forwardCaption(ChatMessage m) {
        if (m == null) {
            return "";
        }
        // Voice messages forward their transcript, never the placeholder caption.
        if (isRationAudio(m) || isAudioMessage(m)) {
            return rationTranscriptFromMessage(m);
        }
        return m.text != null ? m.text : "";
    }

    private static long rationDurationMsFromMessage(ChatMessage m) {
        if (m == null || m.meta == null) return 0;

        // optLong yields 0 for a missing or unreadable key, so the raw value is read again below.
        // The result may be zero or negative; callers treat anything not above zero as unknown.
        long v = m.meta.optLong("rationDurationMs", 0);
        if (v > 0) return v;

        if (m.meta.has("rationDurationMs")) {
            try {
                Object raw = m.meta.get("rationDurationMs");

                if (raw instanceof Number) {
                    return ((Number) raw).longValue();
                }

                if (raw instanceof String) {
                    return Long.parseLong(((String) raw).trim());
                }
            } catch (Exception ignore) {}
        }

        return 0;
    }

    /** Серверные заглушки голосовых сообщений в UI не показываем. */
    private static boolean isServerRationVoicePlaceholder(String raw) {
        // Null counts as a placeholder, so callers treat it like a stock caption and show nothing.
        if (raw == null) {
            return true;
        }
        String t = raw.trim();
        return "Голос (рация)".equals(t) || "Голосовое сообщение".equals(t);
    }

    /** Расшифровка рации: только meta.rationText, иначе legacy {@link ChatMessage#text}. */
    public static String rationTranscriptFromMessage(ChatMessage m) {
        if (m == null) {
            return "";
        }
        String fromMeta = "";
        if (m.meta != null) {
            fromMeta = m.meta.optString("rationText", "");
        }
        // A non-blank meta.rationText takes precedence; otherwise the plain text is used.
        String t = (fromMeta == null || fromMeta.trim().isEmpty()) ? m.text : fromMeta;
        if (t == null) {
            t = "";
        } else {
            t = t.trim();
        }
        // Server placeholder captions become empty, so no fake transcript is shown.
        if (isServerRationVoicePlaceholder(t)) {
            return "";
        }
        return t;
    }

    private static long effectiveRationDurationMs(ChatMessage m, String url) {

        long fromMessage = rationDurationMsFromMessage(m);
        if (fromMessage > 0) return fromMessage;

        if (url != null && !url.isEmpty()) {
            Long cached = RATION_AUDIO_DURATION_CACHE.get(url);
            if (cached != null && cached > 0) return cached;
        }

        return 0;
    }

    /**
     * Negative input shows as "0:00". 65 000 ms gives "1:05" and 3 723 000 ms gives "1:02:03".
     * Locale.US keeps the digits ASCII.
     */
    private static String formatRationDurationMs(long ms) {
        if (ms < 0) ms = 0;
        long sec = ms / 1000;
        long h = sec / 3600;
        long m = (sec % 3600) / 60;
        long s = sec % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * Длительность аудио по URL. Медленно — только из фонового потока.
     */
    private static long probeAudioDurationMs(String url) {

        // -1 means the duration is unknown; it is also returned on any failure.
        if (url == null || url.isEmpty()) return -1;

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();

        try {

            Map<String, String> headers = new HashMap<>(1);
            headers.put("User-Agent", "Lansarel-Android");

            mmr.setDataSource(url, headers);

            String ds = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            if (ds == null) return -1;

            return Long.parseLong(ds);

        } catch (Exception ignore) {
            return -1;

        } finally {
            // Always released, even after a failed setDataSource; errors from release are ignored.
            try { mmr.release(); } catch (Exception ignore) {}
        }
    }

    private String buildRationStripLabel(long durMs) {

        // Zero or less shows the localized "unknown" text instead of "0:00".
        String dur =
                durMs > 0
                        ? formatRationDurationMs(durMs)
                        : ctx.getString(R.string.chat_ration_duration_unknown);

        StringBuilder inner = new StringBuilder();

        inner.append(ctx.getString(R.string.chat_ration_strip_title));

        inner.append('\n')
                .append(ctx.getString(R.string.chat_ration_duration_label))
                .append(' ')
                .append(dur);

        String hints = ctx.getString(R.string.chat_ration_bubble_hints).trim();

        // Blank hint text adds no empty trailing line.
        if (!hints.isEmpty()) {
            inner.append('\n').append(hints);
        }

        return inner.toString();
    }

    private String buildRationTranscriptBody(ChatMessage m) {
        return rationTranscriptFromMessage(m);
    }

    private void bindRationAudioStripAndProbeDuration(Holder holder, ChatMessage m, String url) {

        String msgId = m.id != null ? m.id : "";
        String urlPart = url != null ? url : "";

        // Identifies what this strip shows. Null id or URL become empty, so "abc|" means message
        // "abc" with no URL.
        final String bindKey = msgId + "|" + urlPart;

        holder.rationStripBindKey = bindKey;

        long dur = effectiveRationDurationMs(m, url);

        holder.fileNameLabel.setText(buildRationStripLabel(dur));

        ChatRationBubblePlayer.bindRationControls(holder, bindKey, url, dur);

        if (onMediaClick != null && holder.rationPlay != null) {
            holder.rationPlay.setOnClickListener(v -> onMediaClick.onChatMediaClick(m));
        }

        if (url == null || url.isEmpty()) return;

        // A duration stored in meta always wins over a probed one, so no probe is started.
        if (rationDurationMsFromMessage(m) > 0) return;

        // The cache holds only positive durations, so a cached URL needs no new probe.
        if (RATION_AUDIO_DURATION_CACHE.containsKey(url)) return;

        // The probe opens the URL and blocks, so it runs off the main thread. Results come back
        // through the main-looper handler, because views may only be touched there.
        RATION_AUDIO_DURATION_EXECUTOR.execute(() -> {

            long ms = probeAudioDurationMs(url);

            // Failed or zero probes are never cached, so the URL is probed again on the next bind.
            if (ms <= 0) return;

            RATION_AUDIO_DURATION_CACHE.put(url, ms);

            RATION_DURATION_UI_HANDLER.post(() -> {

                // The holder may have been recycled for another message while the probe ran; apply
                // the result only if it still shows the same message id and URL.
                if (!bindKey.equals(holder.rationStripBindKey)) return;

                holder.fileNameLabel.setText(buildRationStripLabel(ms));
                ChatRationBubblePlayer.bindRationControls(holder, bindKey, url, ms);

                // Rebinding the controls may replace the play button's listener, so the click
                // handler is set again.
                if (onMediaClick != null && holder.rationPlay != null) {
                    holder.rationPlay.setOnClickListener(v -> onMediaClick.onChatMediaClick(m));
                }

                String tr2 = buildRationTranscriptBody(m);

                // Strike styles are looked up by message id; with a null id there is none.
                StrikeStyle st2 = m.id != null ? strikeStyles.get(m.id) : null;

                if (tr2.isEmpty()) {
                    holder.body.setVisibility(View.GONE);
                } else {
                    holder.body.setVisibility(View.VISIBLE);
                    applyBodyLinks(holder.body, tr2, st2, m);
                }

                if (holder.fileStrike != null) {
                    if (st2 != null) {
                        holder.fileStrike.setStrike(st2.color, st2.type, true);
                    } else {
                        holder.fileStrike.setStrike(0, 0, false);
                    }
                }
            });
        });
    }

    private static String humanSize(long s) {

        // Zero or a negative size gives an empty string. 500 gives "500 B" and 1536 gives "1.50
        // KB". The scale stops at GB, so 5 TiB gives "5120.00 GB".
        if (s <= 0) return "";

        final String[] u = {"B", "KB", "MB", "GB"};
        double v = s;
        int i = 0;

        while (v >= 1024 && i < u.length - 1) {
            v /= 1024;
            i++;
        }

        return (i == 0
                ? String.format(Locale.US, "%.0f", v)
                : String.format(Locale.US, "%.2f", v))
                + " "
                + u[i];
    }

    private void bindMediaLongPressMenu(Holder holder, ChatMessage m) {

        // Recycled holders may still carry the listener of an earlier message. Without a listener,
        // or for a deleted message, every handler is removed.
        if (onMessageAction == null || m.deleted) {
            clearMediaLongPressMenu(holder);
            return;
        }

        View.OnLongClickListener lp = v -> {
            onMessageAction.onMessageAction(m);
            return true;
        };

        // ===== базовые медиа =====
        if (holder.preview != null) {
            holder.preview.setOnLongClickListener(lp);
            holder.preview.setLongClickable(true);
        }
        if (holder.photoHost != null) {
            holder.photoHost.setOnLongClickListener(lp);
        }
        if (holder.videoWrap != null) {
            holder.videoWrap.setOnLongClickListener(lp);
        }
        if (holder.videoPlayOverlay != null) {
            holder.videoPlayOverlay.setOnLongClickListener(lp);
        }

        // ===== видео =====
        if (holder.chatVideoTriptych != null) {
            holder.chatVideoTriptych.setOnLongClickListener(lp);
        }
        if (holder.videoCircleContainer != null) {
            holder.videoCircleContainer.setOnLongClickListener(lp);
        }

        // ===== файлы =====
        if (holder.fileNameStrip != null) {
            holder.fileNameStrip.setOnLongClickListener(lp);
            holder.fileNameStrip.setLongClickable(true);
        }
        if (holder.fileNameStripHost != null) {
            holder.fileNameStripHost.setOnLongClickListener(lp);
        }

        // ===== оффер =====
        if (holder.bhOfferWrap != null) {
            holder.bhOfferWrap.setOnLongClickListener(lp);
        }
        // Set on every descendant so that a long press anywhere inside the block opens the menu.
        wireViewTreeLongPress(holder.bhOfferHost, lp);

        // ===== голосовые =====
        wireViewTreeLongPress(holder.rationControls, lp);
    }

    private static void wireViewTreeLongPress(View v, View.OnLongClickListener l) {

        if (v == null) return;

        v.setOnLongClickListener(l);
        v.setLongClickable(true);

        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                wireViewTreeLongPress(g.getChildAt(i), l);
            }
        }
    }

    private static void clearMediaLongPressMenu(Holder holder) {

        if (holder.preview != null) {
            holder.preview.setOnLongClickListener(null);
            holder.preview.setLongClickable(false);
        }

        if (holder.photoHost != null) {
            holder.photoHost.setOnLongClickListener(null);
        }

        if (holder.videoWrap != null) {
            holder.videoWrap.setOnLongClickListener(null);
        }

        if (holder.videoPlayOverlay != null) {
            holder.videoPlayOverlay.setOnLongClickListener(null);
        }

        if (holder.chatVideoTriptych != null) {
            holder.chatVideoTriptych.setOnLongClickListener(null);
        }

        if (holder.videoCircleContainer != null) {
            holder.videoCircleContainer.setOnLongClickListener(null);
        }

        if (holder.fileNameStrip != null) {
            holder.fileNameStrip.setOnLongClickListener(null);
            holder.fileNameStrip.setLongClickable(false);
        }

        if (holder.fileNameStripHost != null) {
            holder.fileNameStripHost.setOnLongClickListener(null);
        }

        if (holder.bhOfferWrap != null) {
            holder.bhOfferWrap.setOnLongClickListener(null);
        }

        if (holder.bhOfferHost != null) {
            holder.bhOfferHost.setOnLongClickListener(null);
            holder.bhOfferHost.setLongClickable(false);
        }

        if (holder.rationControls != null) {
            holder.rationControls.setOnLongClickListener(null);
            holder.rationControls.setLongClickable(false);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position, @NonNull List<Object> payloads) {
        // Positions can be stale after the list changes; out-of-range binds are dropped.
        if (position < 0 || position >= items.size()) {
            return;
        }
        ChatMessage m = items.get(position);
        String id = m != null ? m.id : null;

        if (payloads.isEmpty()) {
            onBindViewHolder(h, position);
            return;
        }
        // Partial updates are safe only while the holder still shows the same message id;
        // otherwise the whole row is rebound.
        if (h.boundMessageId == null || id == null || !h.boundMessageId.equals(id)) {
            onBindViewHolder(h, position);
            return;
        }
        // Only the first recognised payload is handled. If none match, the whole row is rebound.
        for (Object p : payloads) {
            if ("lansarel_receipts".equals(p)) {
                // A receipt change can also change the view count, so that row is refreshed as
                // well.
                bindReceiptStatusReturnArrowAndTime(h, m);
                bindMediaViewsRow(h, m);
                return;
            }
            if ("lansarel_media_views".equals(p)) {
                bindMediaViewsRow(h, m);
                return;
            }
            if ("lansarel_return_arrow".equals(p)) {
                bindReturnArrowOnly(h, m);
                return;
            }
            if ("lansarel_find_highlight".equals(p)) {
                applyFindHighlight(h, m);
                return;
            }
            if ("lansarel_audio_vol".equals(p)) {
                bindAudioVolumeButton(h, m);
                return;
            }
        }
        onBindViewHolder(h, position);
    }

    private void bindReturnArrowOnly(Holder h, ChatMessage m) {
        boolean showReturn = returnHighlightMessageId != null && m.id != null
                && returnHighlightMessageId.equals(m.id);
        h.returnArrow.setVisibility(showReturn ? View.VISIBLE : View.GONE);
    }

    private void applyFindHighlight(Holder h, ChatMessage m) {
        boolean isCur = findHighlightMessageId != null && m.id != null
                && findHighlightMessageId.equals(m.id);
        // The current hit gets the stronger tint and is never counted again as a plain match.
        boolean match = !isCur && findHighlightQuery != null
                && ChatFindBarController.messageMatches(m, findHighlightQuery);
        if (isCur) {
            // ARGB with alpha 0x66 for the current hit and 0x33 for other matches.
            h.itemView.setBackgroundColor(0x66FFC107);
        } else if (match) {
            h.itemView.setBackgroundColor(0x33FFC107);
        } else {
            h.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Время, статус, стрелка «вернуться» и диалог прочтений — без пересоздания тяжёлого контента ({@link #onBindViewHolder(Holder, int)}).
     */
    private void bindReceiptStatusReturnArrowAndTime(Holder h, ChatMessage m) {
        final boolean isMine = isMyMessage(m);
        h.time.setText(messageDateTime.format(new Date(m.ts)));
        if (h.receiptsRow != null) {
            // Ticks are added as child views, so old ones must be removed before rebinding a
            // recycled row.
            h.receiptsRow.removeAllViews();
            h.receiptsRow.setVisibility(View.GONE);
            h.receiptsRow.setOnClickListener(null);
        }
        h.status.setOnClickListener(null);
        if (isMine) {
            // В группе с квитанциями — отдельные галочки по каждому получателю
            if (groupChatMode && m.receipts != null && !m.receipts.isEmpty()) {
                h.status.setVisibility(View.GONE);
                h.status.setText("");
                bindGroupReceiptTicks(h, m);
            } else {
                h.status.setVisibility(View.VISIBLE);
                // Priority is read, then delivered, then pending (an id with the "local_" prefix),
                // then sent.
                if (m.read) {
                    h.status.setText("✓✓");
                    h.status.setTextColor(Color.parseColor("#64B5F6")); // blue
                } else if (m.delivered) {
                    h.status.setText("✓✓");
                    h.status.setTextColor(Color.parseColor("#FFB0BEC5")); // gray
                } else if (m.id != null && m.id.startsWith("local_")) {
                    h.status.setText("⏳");
                    h.status.setTextColor(Color.parseColor("#FF9AA8B8"));
                } else {
                    h.status.setText("✓");
                    h.status.setTextColor(Color.parseColor("#FF9AA8B8"));
                }
                h.status.setOnClickListener(v -> {
                    Activity act = findActivity(v);
                    if (act == null) {
                        return;
                    }
                    String peer = m.to != null ? m.to : "";
                    String name = "";
                    String avatar = "";
                    // When receipts exist, the first recipient replaces m.to as the peer shown in
                    // the dialog.
                    if (m.receipts != null && !m.receipts.isEmpty()) {
                        ChatMessage.ReadReceipt r0 = m.receipts.get(0);
                        peer = r0.phone;
                        name = r0.name;
                        avatar = r0.avatar;
                    }
                    ChatReadReceiptsUi.openDm(act, m.read, m.readAt, peer, name, avatar);
                });
            }
        }
        else {
            h.status.setVisibility(View.GONE);
            h.status.setText("");
        }
        boolean vsReturn = returnHighlightMessageId != null && m.id != null && returnHighlightMessageId.equals(m.id);
        h.returnArrow.setVisibility(vsReturn ? View.VISIBLE : View.GONE);
    }

    private void bindGroupReceiptTicks(Holder h, ChatMessage m) {
        if (h.receiptsRow == null) {
            return;
        }
        h.receiptsRow.setVisibility(View.VISIBLE);
        // Padding is 3 dp in pixels; at density 2.0 that is 6 px.
        float dp = h.receiptsRow.getResources().getDisplayMetrics().density;
        for (int i = 0; i < m.receipts.size(); i++) {
            ChatMessage.ReadReceipt r = m.receipts.get(i);
            TextView t = new TextView(h.receiptsRow.getContext());
            t.setText(r.read ? "✓✓" : "✓");
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            t.setTextColor(Color.parseColor(r.read ? "#64B5F6" : "#FF9AA8B8"));
            int pad = Math.round(3 * dp);
            t.setPadding(pad, 0, pad, 0);
            t.setOnClickListener(v -> {
                Activity act2 = findActivity(v);
                if (act2 != null) {
                    ChatReadReceiptsUi.openOne(act2, r);
                }
            });
            h.receiptsRow.addView(t);
        }
    }

    private static Activity findActivity(View v) {
        if (v == null) {
            return null;
        }
        Context c = v.getContext();
        // A view's context may be a wrapper around the Activity, so the chain is unwrapped.
        // Returns null if no Activity is found, and taps then do nothing.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private boolean isTrackableMediaViews(ChatMessage m) {
        if (m == null || m.deleted) {
            return false;
        }
        if (VideoChannelInviteHelper.isVcInvite(m) || RadioNannyInviteHelper.isRnInvite(m)
                || BaraholkaOfferHelper.isOffer(m)) {
            return false;
        }
        return isImageMessage(m) || isVideoMessage(m);
    }

    /** Счётчик «Просмотров» под фото/видео: в группе — всем; в ЛС — только автору. */
    private void bindMediaViewsRow(Holder h, ChatMessage m) {
        if (h.mediaViewsRow == null || h.mediaViewsLabel == null) {
            return;
        }
        boolean mine = isMyMessage(m);
        // Outside a group, only the author sees the view counter.
        if (!isTrackableMediaViews(m) || (!groupChatMode && !mine)) {
            h.mediaViewsRow.setVisibility(View.GONE);
            h.mediaViewsRow.setOnClickListener(null);
            return;
        }
        h.mediaViewsRow.setVisibility(View.VISIBLE);
        h.mediaViewsLabel.setText(ctx.getString(R.string.chat_media_views_fmt, m.viewCount));
        // Only the author can open the list of viewers; for others the row is made unclickable.
        if (mine && onMediaViewsListener != null) {
            h.mediaViewsRow.setOnClickListener(v -> onMediaViewsListener.onOpenMediaViews(m));
        } else {
            h.mediaViewsRow.setOnClickListener(null);
            h.mediaViewsRow.setClickable(false);
        }
    }

}

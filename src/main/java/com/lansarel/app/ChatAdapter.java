package com.lansarel.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.LineBackgroundSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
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
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Лента и пузыри диалога; сообщения хранятся в {@link #items}.
 *
 * RecyclerView adapter for chat messages.
 *
 * Binds ChatMessage items into recycled holders. Each bind must set or clear every view it
 * touches, so no state from the message a holder showed before carries over.
 *
 * Binds chat message rows. Holders are recycled, so every bind method resets the views it touches:
 * visibility, listeners, dynamic children, animators and polls. Otherwise state from a previous
 * message would leak into the next one.
 *
 * Сообщения 1:1 и группы.
 *
 * Renders message bodies with their links rewritten as tap targets. Link taps go to the message
 * action listener when one is set.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {

    /**
     * Photo previews are limited to this many pixels, presumably on the long side. The video
     * preview limit is much smaller.
     */
    private static final int CHAT_PHOTO_PREVIEW_MAX_PX = 1600;
    /** Секунда: запасной кадр для видео. */
    private static final long CHAT_VIDEO_FULL_FALLBACK_FRAME_US = 1_000_000L;
    /** Макс. размер уменьшенного предпросмотра видео. */
    private static final int CHAT_VIDEO_PREVIEW_MAX_PX = 480;

    /**
     * Static, so every adapter instance shares it. Weak, so this field alone never keeps the
     * player from being garbage-collected.
     */
    private static WeakReference<ExoPlayer> liveBubbleExo;

    /**
     * The extension is matched only at the end of the string and ignores case. So "a.JPG" matches,
     * but "a.jpg?x=1" does not.
     */
    private static final Pattern IMAGE_EXT = Pattern.compile(
            "(?i)\\.(jpe?g|png|gif|webp|bmp|heic|heif)$");
    private static final Pattern VIDEO_EXT = Pattern.compile(
            "(?i)\\.(mp4|webm|mov|mkv|3gp)$");
    private static final Pattern WWW_LINK = Pattern.compile(
            "(?i)(?<![\\w/])www\\.[^\\s<>]+");
    /**
     * After "/media/" this runs to the end of the line, spaces included, so file names with spaces
     * stay in one match. Trailing punctuation is trimmed later in applyBodyLinks.
     */
    private static final Pattern MEDIA_URL_SPACED =
            Pattern.compile("(?i)https?://[^\\s<>\"'/]+(?::\\d+)?/media/[^\\n]+");

    private static final String PAYLOAD_VIEWS_ONLY = "lansarel_media_views";
    private static final String PAYLOAD_FIND_HIGHLIGHT_ONLY = "lansarel_find_highlight";
    private static final String PAYLOAD_RECEIPTS_ONLY = "lansarel_receipts";
    private static final String PAYLOAD_RETURN_ARROW_ONLY = "lansarel_return_arrow";
    /** Payload при смене громкости голоса, без полного {@link #notifyDataSetChanged()}. */
    private static final String PAYLOAD_AUDIO_VOL = "lansarel_audio_vol";

    /**
     * A single daemon thread: duration probes run one at a time, and a pending probe never keeps
     * the process alive.
     */
    private static final ExecutorService RATION_AUDIO_DURATION_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ration-audio-duration");
        t.setDaemon(true);
        return t;
    });
    /**
     * Shared by all adapters and keyed by URL. Entries are only ever added, never removed.
     */
    private static final ConcurrentHashMap<String, Long> RATION_AUDIO_DURATION_CACHE = new ConcurrentHashMap<>();
    private static final Handler RATION_DURATION_UI_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * The label is 1–200 chars with no ']' or line break. The URL is http(s), 1–2000 chars, with
     * no whitespace or ')'.
     */
    private static final Pattern MD_LINK = Pattern.compile(
            "\\[([^\\]\\r\\n]{1,200})\\]\\((https?://[^\\s\\)]{1,2000})\\)");

    private final String myPhone;
    private final Context ctx;
    private final Context uiCtx;
    private final OnFileActionListener onFileAction;
    private final OnChatMediaClickListener onMediaClick;
    private final OnPlainTextBubbleListener onPlainTextBubble;
    @Nullable private final OnMessageActionListener onMessageAction;
    private final OnReplyPreviewClickListener onReplyPreviewClick;
    private OnQuickStrikeListener onQuickStrike;
    private OnQuickRemindListener onQuickRemind;
    private String remindPeerPhone = "";
    private String remindGroupId = "";
    private OnSenderAvatarClickListener onSenderAvatarClick;
    /** Групповой чат: у входящих показывается подпись отправителя. */
    private boolean groupChatMode;
    private final List<ChatMessage> items = new ArrayList<>();
    private String lastListFingerprint;

    /** Перерисовывает все строки при изменении настроек звука. */
    private final ChatAudioPrefs.Listener voiceVolListener = level -> {
        int n = getItemCount();
        if (n > 0) {
            notifyItemRangeChanged(0, n, PAYLOAD_AUDIO_VOL);
        }
    };
    /**
     * Keyed by message id. A missing id yields null, which applyBodyLinks and
     * bindMediaStrikeOverlays receive as is.
     */
    private final Map<String, StrikeStyle> strikeStyles = new HashMap<>();
    private final Map<String, String> groupPeerAvatarByPhone = new HashMap<>();
    private final Map<String, String> groupPeerDisplayNameByPhone = new HashMap<>();
    private final Map<String, List<String>> repliesByParentId = new LinkedHashMap<>();
    private final List<ChatMessage> replyIndexSource = new ArrayList<>();
    /** Message marked with the return arrow. */
    private String returnHighlightMessageId;
    /** Message highlighted by the in-chat find bar. */
    private String findHighlightMessageId;
    /** Lowercased find query, or null. */
    private String findHighlightQuery;
    private OnGameInviteListener gameInviteListener;
    private OnWalkieInviteListener walkieInviteListener;
    private OnReactionListener onReactionListener;
    private OnBaraholkaOfferListener onBaraholkaOfferListener;
    private OnMediaViewsListener onMediaViewsListener;

    // Radio nanny live polling: UI updates on the main thread, network on a single worker.
    private static final Handler RN_POLL_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * One worker thread shared by every adapter instance. Live-state fetches therefore run one at
     * a time, never in parallel.
     */
    private static final ExecutorService RN_POLL_EXEC = Executors.newSingleThreadExecutor();

    /**
     * Russian locale is fixed, so dates look the same whatever the device language. DateFormat is
     * not thread-safe, so each adapter keeps its own.
     */
    private final DateFormat messageDateTime = DateFormat.getDateTimeInstance(
            DateFormat.FULL, DateFormat.SHORT, new Locale("ru", "RU"));

    public interface OnFileActionListener {
        void onFileAction(@NonNull ChatMessage message);
    }

    public interface OnMessageActionListener {
        void onMessageAction(@NonNull ChatMessage message);
        /**
         * The default treats a long-press on a link as an action on the whole message.
         */
        default void onLinkContext(ChatMessage m, String link) {
            onMessageAction(m);
        }
    }

    /** Тап по аватарке автора реакции. */
    public interface OnSenderAvatarClickListener {
        void onSenderAvatarClick(@NonNull String senderId);
    }

    public interface OnGameInviteListener {
        void onAcceptGameInvite(String game, String code, String roomId, String inviteRole);

        void onDeclineGameInvite(@NonNull ChatMessage message);
    }

    public interface OnReactionListener {
        void onToggleReaction(@NonNull ChatMessage message, @NonNull String reaction);

        void onOpenReactionPicker(@NonNull ChatMessage message);
    }

    /**
     * Callbacks for marketplace offer cards. In the image tap handler, a null listener falls back
     * to BaraholkaOfferHelper.openSellerProduct.
     */
    public interface OnBaraholkaOfferListener {
        void onQuickReply(@NonNull ChatMessage message, @NonNull String reply);

        void onComposeReply(@NonNull ChatMessage message);

        void onOpenSellerProduct(@NonNull ChatMessage message);

        void onOpenTradeProduct(@NonNull ChatMessage message);
    }

    public interface OnMediaViewsListener {
        void onOpenMediaViews(@NonNull ChatMessage message);
    }

    public interface OnWalkieInviteListener {
        void onOpenWalkie(@NonNull String inviteId);
    }
    /** Клик по цитате ответа: передаётся id сообщения, на которое ответили. */
    public interface OnReplyPreviewClickListener {
        void onReplyPreviewClick(@NonNull String targetMessageId);
    }

    public interface OnQuickStrikeListener {
        void onQuickStrike(@NonNull ChatMessage message);
    }

    public interface OnQuickRemindListener {
        void onQuickRemind(@NonNull ChatMessage message, int minutes);
    }

    public interface OnPlainTextBubbleListener {
        void onPlainTextBubble(@NonNull ChatMessage message);
    }

    public interface OnChatMediaClickListener {
        void onChatMediaClick(@NonNull ChatMessage message);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        // Registered only while attached and removed on detach, so the prefs listener list does
        // not outlive the list view.
        ChatAudioPrefs.addListener(voiceVolListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView rv) {
        ChatAudioPrefs.removeListener(voiceVolListener);
        super.onDetachedFromRecyclerView(rv);
    }

    /** Отключает анимации элементов списка. */
    static void disableChangeAnimations(RecyclerView rv) {
        if (rv == null) {
            return;
        }
        // A null animator turns off every item animation, not only change animations.
        rv.setItemAnimator(null);
    }
    /**
     * Strike-through look for one message: a colour and a type code. Entries are looked up by
     * message id in strikeStyles.
     */
    public static final class StrikeStyle {
        public final int color;
        public final int type;

        public StrikeStyle(int color, int type) {
            this.color = color;
            this.type = type;
        }
    }

    public ChatAdapter(
            Context activityContext,
            String myPhoneUserMayTypeGarbage,
            OnFileActionListener owner,
            OnChatMediaClickListener onMediaClick,
            OnPlainTextBubbleListener onPlainTextBubble,
            OnMessageActionListener onMessageAction,
            OnReplyPreviewClickListener onReplyPreviewClick) {
        this.uiCtx = activityContext;
        // The application context is kept for long-lived work. The activity context stays in uiCtx
        // for UI.
        this.ctx = activityContext.getApplicationContext();
        String nm = LansarelApi.normalizePhone(myPhoneUserMayTypeGarbage);
        // If normalization fails, the trimmed raw input is kept. Null becomes "".
        this.myPhone = nm != null ? nm : (myPhoneUserMayTypeGarbage == null ? "" : myPhoneUserMayTypeGarbage.trim());
        this.onFileAction = owner;
        this.onMediaClick = onMediaClick;
        this.onPlainTextBubble = onPlainTextBubble;
        this.onMessageAction = onMessageAction;
        this.onReplyPreviewClick = onReplyPreviewClick;
        setHasStableIds(false);
    }

    public void setGameInviteListener(OnGameInviteListener l) {
        gameInviteListener = l;
    }

    public void setWalkieInviteListener(OnWalkieInviteListener l) {
        walkieInviteListener = l;
    }

    public void setOnReactionListener(OnReactionListener l) {
        onReactionListener = l;
    }

    public void setOnQuickStrikeListener(OnQuickStrikeListener l) {
        onQuickStrike = l;
    }

    public void setOnQuickRemindListener(OnQuickRemindListener l, String peerPhone, String groupId) {
        onQuickRemind = l;
        // Nulls are stored as "" because setItems passes these ids to
        // DeferredChatHelper.mergePending.
        remindPeerPhone = peerPhone == null ? "" : peerPhone;
        remindGroupId = groupId == null ? "" : groupId;
    }

    public void setOnSenderAvatarClickListener(OnSenderAvatarClickListener l) {
        onSenderAvatarClick = l;
    }

    public void setOnBaraholkaOfferListener(OnBaraholkaOfferListener l) {
        onBaraholkaOfferListener = l;
    }

    public void setOnMediaViewsListener(OnMediaViewsListener l) {
        onMediaViewsListener = l;
    }

    public void setGroupChatMode(boolean enabled) {
        groupChatMode = enabled;
    }

    public void setGroupPeerAvatarByPhone(Map<String, String> avatarByPhone) {
        groupPeerAvatarByPhone.clear();
        if (avatarByPhone != null && !avatarByPhone.isEmpty()) {
            groupPeerAvatarByPhone.putAll(avatarByPhone);
        }
        notifyDataSetChanged();
    }

    public void setGroupPeerDisplayNameByPhone(Map<String, String> displayNameByPhone) {
        groupPeerDisplayNameByPhone.clear();
        if (displayNameByPhone != null && !displayNameByPhone.isEmpty()) {
            groupPeerDisplayNameByPhone.putAll(displayNameByPhone);
        }
        notifyDataSetChanged();
    }

    private String formatGroupSenderLabel(String senderPhone) {
        String masked = PhonePrivacy.maskTailThree(senderPhone != null ? senderPhone : "");
        String normalized = LansarelApi.normalizePhone(senderPhone != null ? senderPhone : "");
        String title = normalized != null ? groupPeerDisplayNameByPhone.get(normalized) : null;
        title = title != null ? title.trim() : null;
        // The display name is shown only if it adds something beyond the phone in raw, normalized
        // or masked form. Then the result is "Name · " plus the masked phone.
        if (title != null && !title.isEmpty() && !title.equals(senderPhone) && !title.equals(normalized) && !title.equals(masked)) {
            return title + " · " + masked;
        }
        return masked;
    }

    /**
     * targetId must be non-null. If the target is not in items, the line has no sender label.
     */
    private String formatReplyQuoteLine(String targetId, String shortBody) {
        ChatMessage target = null;
        for (ChatMessage m : items) {
            if (m != null && targetId.equals(m.id)) {
                target = m;
                break;
            }
        }
        String sender = target != null ? formatGroupSenderLabel(target.from) : "";
        if (!sender.isEmpty()) {
            return "↩ " + sender + ": " + shortBody;
        }
        return "↩ " + shortBody;
    }

    public void setStrikeStyles(Map<String, StrikeStyle> styles) {
        strikeStyles.clear();
        if (styles != null) {
            strikeStyles.putAll(styles);
        }
        notifyDataSetChanged();
    }

    public static boolean isVideoAttachment(ChatMessage m) {
        return isVideoMessage(m);
    }

    /** Сообщение с фото или видео для полноэкранной галереи (без голоса и звонков). */
    public static boolean isVisualMediaGalleryItem(ChatMessage m) {
        if (m == null || m.mediaUrl == null || m.mediaUrl.trim().isEmpty()) {
            return false;
        }
        // Audio and call messages are excluded first, so a media URL alone never puts them in the
        // gallery.
        if (isAudioMessage(m) || isRationAudio(m) || "call_audio".equals(m.type) || "call_video".equals(m.type)) {
            return false;
        }
        return isVideoMessage(m) || isImageMessage(m);
    }

    /**
     * Returns false and skips the refresh when the merged list fingerprints the same as the last
     * one applied. Null is treated as an empty list.
     */
    public boolean setItems(List<ChatMessage> list) {
        if (list == null) {
            list = new ArrayList<>();
        }
        List<ChatMessage> localPending = new ArrayList<>();
        for (ChatMessage m : items) {
            // "local_" ids mark messages not yet confirmed by the server.
            if (m != null && m.id != null && m.id.startsWith("local_")) {
                localPending.add(m);
            }
        }
        List<ChatMessage> merged = new ArrayList<>(
                DeferredChatHelper.mergePending(ctx, remindPeerPhone, remindGroupId, list));
        // Локальные черновики остаются, пока сервер не вернул то же своё текстовое сообщение (±2 мин).
        outer:
        for (ChatMessage local : localPending) {
            for (ChatMessage m : merged) {
                // A local text is dropped once the list holds a non-local text of mine with the
                // same body within 120000 ms (2 min). For example, ts 10000 vs 125000 differ by
                // 115000 and match.
                if (m != null && isMyMessage(m) && "text".equalsIgnoreCase(safeStr(m.type))
                        && safeStr(local.text).equals(safeStr(m.text))
                        && (m.id == null || !m.id.startsWith("local_"))
                        && Math.abs(m.ts - local.ts) < 120000L) {
                    continue outer;
                }
            }
            merged.add(local);
        }
        String fingerprint = fingerprintList(merged);
        if (fingerprint.equals(lastListFingerprint)) {
            return false;
        }
        lastListFingerprint = fingerprint;
        items.clear();
        items.addAll(merged);
        rebuildRepliesByParentIndex();
        notifyDataSetChanged();
        return true;
    }

    public void setReplyIndexSource(List<ChatMessage> source) {
        replyIndexSource.clear();
        if (source != null) {
            for (ChatMessage m : source) {
                if (m != null) {
                    replyIndexSource.add(m);
                }
            }
        }
        // All rows are refreshed only when the reply grouping actually changed.
        String before = repliesIndexFingerprint();
        rebuildRepliesByParentIndex();
        if (!items.isEmpty() && !before.equals(repliesIndexFingerprint())) {
            notifyItemRangeChanged(0, items.size());
        }
    }

    private String repliesIndexFingerprint() {
        if (repliesByParentId.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(repliesByParentId.size() * 24);
        for (Map.Entry<String, List<String>> e : repliesByParentId.entrySet()) {
            sb.append(e.getKey()).append('=');
            List<String> ids = e.getValue();
            if (ids != null) {
                for (String id : ids) {
                    sb.append(id).append(',');
                }
            }
            sb.append(';');
        }
        return sb.toString();
    }

    public void clearMessagesForNewPeer() {
        // Null forces the next setItems to apply even if its list equals the previous peer's.
        lastListFingerprint = null;
        items.clear();
        replyIndexSource.clear();
        repliesByParentId.clear();
        notifyDataSetChanged();
    }

    private void rebuildRepliesByParentIndex() {
        repliesByParentId.clear();
        // When a reply index source is set, it takes precedence over the displayed items. A
        // LinkedHashMap keeps parents in first-seen order, so the index fingerprint is stable for
        // the same input.
        for (ChatMessage m : !replyIndexSource.isEmpty() ? replyIndexSource : items) {
            if (m == null || m.meta == null || m.id == null || m.id.isEmpty()) {
                continue;
            }
            JSONObject reply = m.meta.optJSONObject("reply");
            if (reply == null) {
                continue;
            }
            String parentId = reply.optString("id", "").trim();
            if (parentId.isEmpty()) {
                continue;
            }
            List<String> replies = repliesByParentId.get(parentId);
            if (replies == null) {
                replies = new ArrayList<>();
                repliesByParentId.put(parentId, replies);
            }
            replies.add(m.id);
        }
    }

    /**
     * Empty gives "\0", which never equals a "hex:size" result. The size is appended so the two
     * can differ even if the CRCs collide. Elements must be non-null.
     */
    private static String fingerprintList(List<ChatMessage> list) {
        if (list == null || list.isEmpty()) {
            return "\0";
        }
        CRC32 crc = new CRC32();
        crcAppendLong(crc, list.size());
        for (int i = 0; i < list.size(); i++) {
            ChatMessage m = list.get(i);
            crcAppendString(crc, m.id);
            crcAppendString(crc, m.from);
            crcAppendString(crc, m.to);
            crcAppendLong(crc, m.ts);
            crcAppendString(crc, m.type);
            crcAppendString(crc, m.text);
            crcAppendString(crc, m.mediaUrl);
            crcAppendString(crc, m.fileName);
            crcAppendLong(crc, m.fileSize);
            crc.update(m.delivered ? 1 : 0);
            crc.update(m.read ? 1 : 0);
            crc.update(m.deleted ? 1 : 0);
            crcAppendLong(crc, m.viewCount);
            // Only the reply id and whether strikeAction is present are hashed. Other meta changes
            // do not count as a list change.
            crcAppendString(crc, stableMetaFingerprint(m.meta));
            crcAppendString(crc, ChatMessage.reactionsFingerprint(m.reactions));
        }
        return Long.toHexString(crc.getValue()) + ":" + list.size();
    }

    private static String stableMetaFingerprint(JSONObject meta) {
        if (meta == null) {
            return "";
        }
        JSONObject reply = meta.optJSONObject("reply");
        String replyId = reply != null ? reply.optString("id", "") : "";
        boolean hasStrike = meta.optJSONObject("strikeAction") != null;
        return replyId + (hasStrike ? "|s" : "");
    }

    /**
     * Adds 8 bytes, low byte first. For example, 1 adds 01 followed by seven 00 bytes.
     */
    private static void crcAppendLong(CRC32 crc, long value) {
        for (int i = 0; i < 8; i++) {
            crc.update((byte) (value & 0xffL));
            value >>>= 8;
        }
    }

    private static void crcAppendString(CRC32 crc, String s) {
        if (s != null && !s.isEmpty()) {
            crc.update(s.getBytes(StandardCharsets.UTF_8));
        }
        // The 0 terminator separates fields, so ("ab","c") and ("a","bc") hash differently. Null
        // and "" hash the same.
        crc.update(0);
    }

    public void append(ChatMessage m) {
        items.add(m);
        // Keeps the fingerprint in step, so a later setItems with the same content is a no-op.
        lastListFingerprint = fingerprintList(items);
        notifyItemInserted(items.size() - 1);
    }

    public boolean replaceById(String id, ChatMessage replacement) {
        int index = indexOfMessageId(id);
        if (index < 0 || replacement == null) {
            return false;
        }
        // Убираем другие копии с тем же серверным id.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (i == index) {
                continue;
            }
            ChatMessage other = items.get(i);
            if (other != null && replacement.id != null && replacement.id.equals(other.id)
                    && !replacement.id.startsWith("local_")) {
                items.remove(i);
                notifyItemRemoved(i);
                // A removal before the target shifts it left, so index must follow it.
                if (i < index) {
                    index--;
                }
            }
        }
        items.set(index, replacement);
        lastListFingerprint = fingerprintList(items);
        rebuildRepliesByParentIndex();
        notifyItemChanged(index);
        return true;
    }

    public boolean removeById(String id) {
        int index = indexOfMessageId(id);
        if (index < 0) {
            return false;
        }
        items.remove(index);
        // The fingerprint is updated here so a later setItems with the same content is a no-op.
        lastListFingerprint = fingerprintList(items);
        rebuildRepliesByParentIndex();
        notifyItemRemoved(index);
        return true;
    }

    public static boolean isVideoMessage(ChatMessage m) {
        if (m == null) return false;
        String u = m.mediaUrl;
        if (u == null || u.isEmpty()) return false;
        if ("audio".equals(m.type)) return false;
        if (m.meta != null && (m.meta.optBoolean("ration") || m.meta.has("rationDurationMs")))
            return false;
        if (isChatVoiceFileName(m.fileName) || isChatVoiceFileName(mediaUrlBasename(u))) return false;
        if ("video".equals(m.type)) return true;
        if (m.fileName != null && VIDEO_EXT.matcher(m.fileName).find()) return true;
        return VIDEO_EXT.matcher(u).find();
    }

    public static boolean isAudioMessage(ChatMessage m) {
        if (m == null) return false;
        String u = m.mediaUrl;
        if (u == null || u.trim().isEmpty()) return false;
        if ("audio".equals(m.type)) return true;
        if (m.meta != null && (m.meta.optBoolean("ration") || m.meta.has("rationDurationMs")))
            return true;
        if (isChatVoiceFileName(m.fileName) || isChatVoiceFileName(mediaUrlBasename(u))) return true;
        String fn = m.fileName != null ? m.fileName : "";
        if (fn.matches("(?i).*\\.(m4a|aac|ogg|opus|mp3|wav|amr|3ga)(?:\\?.*)?$")) return true;
        String ub = mediaUrlBasename(u);
        return ub.matches("(?i).*\\.(m4a|aac|ogg|opus|mp3|wav|amr|3ga)(?:\\?.*)?$");
    }

    private static boolean isChatVoiceFileName(String name) {
        if (name == null || name.trim().isEmpty()) return false;
        String n = name.trim();
        int slash = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < n.length()) n = n.substring(slash + 1);
        int q = n.indexOf('?');
        if (q >= 0) n = n.substring(0, q);
        return n.matches("(?i)^(chat_ration_|voice_|chess_voice_|chat_voice_).+");
    }

    private static String mediaUrlBasename(String mediaUrl) {
        if (mediaUrl == null || mediaUrl.trim().isEmpty()) return "";
        String u = mediaUrl.trim();
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        int slash = Math.max(u.lastIndexOf('/'), u.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < u.length()) return u.substring(slash + 1);
        return u;
    }

    /** Short voice clip flagged by meta.ration. */
    public static boolean isRationAudio(ChatMessage m) {
        if (m == null) return false;
        if (m.meta != null && m.meta.optBoolean("ration"))
            return m.mediaUrl != null && !m.mediaUrl.trim().isEmpty();
        return isAudioMessage(m) && m.meta != null && m.meta.optBoolean("ration");
    }

    public static String resolveForwardType(ChatMessage src) {
        if (src == null) return "text";
        String url = resolveForwardMediaUrl(src);
        if (url.isEmpty()) return "text";
        if (isImageMessage(src) || "image".equalsIgnoreCase(src.type)) return "image";
        if (isVideoMessage(src) || isVideoAttachment(src) || "video".equalsIgnoreCase(src.type)) return "video";
        if (isAudioMessage(src) || isRationAudio(src) || "audio".equalsIgnoreCase(src.type)) return "audio";
        if ("file".equalsIgnoreCase(src.type != null ? src.type : "")) return "file";
        if (IMAGE_EXT.matcher(url).find()) return "image";
        if (VIDEO_EXT.matcher(url).find()) return "video";
        return "file";
    }

    public static String resolveForwardMediaUrl(ChatMessage src) {
        if (src == null || src.mediaUrl == null) return "";
        return LansarelApi.normalizeMediaPathForApi(src.mediaUrl);
    }

    public static String resolveForwardFileName(ChatMessage src, String type) {
        String fn = ChatMessage.displayAttachmentFileName(src);
        if (fn != null && !fn.trim().isEmpty()) return fn.trim();
        if ("image".equals(type)) return "photo.jpg";
        if ("video".equals(type)) return "video.mp4";
        if ("audio".equals(type)) return "audio.m4a";
        return "file.bin";
    }

    /**
     * Merge a batch into the in-memory list in timestamp order without {@link #notifyDataSetChanged()}.
     */
    public void mergeAppend(List<ChatMessage> batch) {
        if (batch == null || batch.isEmpty()) return;
        boolean structureChanged = false;
        for (ChatMessage b : batch) {
            int idx = indexOfMessageId(b.id);
            if (idx < 0) idx = indexOfOptimisticTextMatch(b);
            if (idx < 0) idx = indexOfOptimisticMediaMatch(b);
            if (idx >= 0) {
                ChatMessage existing = items.get(idx);
                boolean localToServerId = existing.id != null && existing.id.startsWith("local_")
                        && b.id != null && !b.id.startsWith("local_");
                boolean receiptsChanged =
                        existing.read != b.read
                                || existing.delivered != b.delivered
                                || existing.readAt != b.readAt
                                || !receiptsFingerprint(existing.receipts).equals(receiptsFingerprint(b.receipts));
                boolean viewsChanged = existing.viewCount != b.viewCount;
                boolean reactionsChanged =
                        !ChatMessage.reactionsFingerprint(existing.reactions)
                                .equals(ChatMessage.reactionsFingerprint(b.reactions));
                boolean contentChanged =
                        !safeStr(existing.text).equals(safeStr(b.text))
                                || !safeStr(existing.mediaUrl).equals(safeStr(b.mediaUrl))
                                || existing.deleted != b.deleted;
                if (!localToServerId && !receiptsChanged && !viewsChanged && !reactionsChanged && !contentChanged) {
                    continue;
                }
                items.set(idx, b);
                // Full rebind only when id, reactions or content change; otherwise a partial payload.
                if (localToServerId || reactionsChanged || contentChanged) {
                    notifyItemChanged(idx);
                } else if (viewsChanged && !receiptsChanged) {
                    notifyItemChanged(idx, "lansarel_media_views");
                } else {
                    notifyItemChanged(idx, "lansarel_receipts");
                }
            } else {
                int insert = items.size();
                for (int i = 0; i < items.size(); i++) {
                    ChatMessage m = items.get(i);
                    int cmp = Long.compare(m.ts, b.ts);
                    if (cmp == 0) cmp = safeStr(m.id).compareTo(safeStr(b.id));
                    if (cmp > 0) {
                        insert = i;
                        break;
                    }
                }
                items.add(insert, b);
                notifyItemInserted(insert);
                structureChanged = true;
            }
        }
        if (structureChanged) {
            lastListFingerprint = fingerprintList(items);
            rebuildRepliesByParentIndex();
        } else {
            lastListFingerprint = fingerprintList(items);
            rebuildRepliesByParentIndex();
        }
    }

    private static String safeStr(String s) {
        return s == null ? "" : s;
    }

    private static String receiptsFingerprint(List<ChatMessage.ReadReceipt> receipts) {
        if (receipts == null || receipts.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (ChatMessage.ReadReceipt r : receipts) {
            if (r == null) continue;
            sb.append(r.phone).append('|').append(r.read ? '1' : '0').append('|').append(r.at).append(';');
        }
        return sb.toString();
    }

    /**
     * Apply server row metadata (receipts, views, reactions, content) to rows with the same id,
     * without reordering the list.
     */
    public void patchReceiptsFromServer(List<ChatMessage> serverList) {
        if (serverList == null || serverList.isEmpty()) return;
        boolean changed = false;
        for (ChatMessage incoming : serverList) {
            int idx = indexOfMessageId(incoming.id);
            if (idx < 0) continue;
            ChatMessage existing = items.get(idx);
            boolean receiptsChanged =
                    existing.read != incoming.read
                            || existing.delivered != incoming.delivered
                            || existing.readAt != incoming.readAt
                            || !receiptsFingerprint(existing.receipts)
                            .equals(receiptsFingerprint(incoming.receipts));
            boolean viewsChanged = existing.viewCount != incoming.viewCount;
            boolean reactionsChanged =
                    !ChatMessage.reactionsFingerprint(existing.reactions)
                            .equals(ChatMessage.reactionsFingerprint(incoming.reactions));
            boolean contentChanged =
                    !safeStr(existing.text).equals(safeStr(incoming.text))
                            || !safeStr(existing.mediaUrl).equals(safeStr(incoming.mediaUrl))
                            || existing.deleted != incoming.deleted;
            if (!receiptsChanged && !viewsChanged && !reactionsChanged && !contentChanged) continue;
            changed = true;
            items.set(idx, incoming);
            if (reactionsChanged || contentChanged) {
                notifyItemChanged(idx);
            } else if (viewsChanged && !receiptsChanged) {
                notifyItemChanged(idx, "lansarel_media_views");
            } else {
                notifyItemChanged(idx, "lansarel_receipts");
            }
        }
        if (changed) {
            lastListFingerprint = fingerprintList(items);
        }
    }

    /** Replace the row with the same id without re-sorting the list. */
    public void patchMessageRow(ChatMessage updated) {
        if (updated == null) return;
        String id = updated.id;
        if (id == null || id.isEmpty()) return;
        int idx = indexOfMessageId(id);
        if (idx < 0) return;
        items.set(idx, updated);
        lastListFingerprint = fingerprintList(items);
        rebuildRepliesByParentIndex();
        notifyItemChanged(idx);
    }

    public int prependOlder(List<ChatMessage> olderBatch) {
        if (olderBatch == null || olderBatch.isEmpty()) return 0;
        HashSet<String> existing = new HashSet<>(Math.max(items.size() * 2, 16));
        for (ChatMessage m : items) {
            existing.add(m.id);
        }
        List<ChatMessage> filtered = new ArrayList<>();
        for (ChatMessage m : olderBatch) {
            if (!existing.contains(m.id)) {
                filtered.add(m);
                existing.add(m.id);
            }
        }
        if (filtered.isEmpty()) return 0;
        items.addAll(0, filtered);
        lastListFingerprint = fingerprintList(items);
        rebuildRepliesByParentIndex();
        notifyItemRangeInserted(0, filtered.size());
        if (items.size() > filtered.size()) {
            notifyItemRangeChanged(filtered.size(), items.size() - filtered.size());
        }
        return filtered.size();
    }

    private int indexOfMessageId(String messageId) {
        if (messageId == null || messageId.isEmpty()) return -1;
        for (int i = 0; i < items.size(); i++) {
            if (messageId.equals(items.get(i).id)) return i;
        }
        return -1;
    }

    /** Match optimistic local_ text row to server-confirmed message. */
    private int indexOfOptimisticTextMatch(ChatMessage server) {
        if (!isMyMessage(server)) return -1;
        if (server.type == null || !"text".equalsIgnoreCase(server.type)) return -1;
        String text = safeStr(server.text);
        if (text.isEmpty()) return -1;
        for (int i = items.size() - 1; i >= 0; i--) {
            ChatMessage m = items.get(i);
            if (m.id == null || !m.id.startsWith("local_")) continue;
            if (!isMyMessage(m)) continue;
            if (!"text".equalsIgnoreCase(safeStr(m.type))) continue;
            if (text.equals(safeStr(m.text))) return i;
        }
        return -1;
    }

    /** Match optimistic local_ image/video row of mine to a server-confirmed media row within three minutes. */
    private int indexOfOptimisticMediaMatch(ChatMessage server) {
        if (!isMyMessage(server)) return -1;
        if (server.id == null || server.id.startsWith("local_")) return -1;
        if (!isImageMessage(server) && !isVideoMessage(server)) return -1;
        String serverType = safeStr(server.type).toLowerCase(Locale.US);
        String serverFile = safeStr(server.fileName);
        for (int i = items.size() - 1; i >= 0; i--) {
            ChatMessage m = items.get(i);
            if (m == null || m.id == null || !m.id.startsWith("local_")) continue;
            if (!isMyMessage(m)) continue;
            if (!isImageMessage(m) && !isVideoMessage(m)) continue;
            String localType = safeStr(m.type).toLowerCase(Locale.US);
            if (!localType.equals(serverType) && !(isImageMessage(m) && isImageMessage(server))
                    && !(isVideoMessage(m) && isVideoMessage(server))) {
                continue;
            }
            if (!serverFile.isEmpty() && !safeStr(m.fileName).isEmpty()
                    && !serverFile.equals(safeStr(m.fileName))) {
                continue;
            }
            long window = 180000L;
            if (Math.abs(m.ts - server.ts) < window) return i;
        }
        return -1;
    }

    /** Scheme URLs are parsed to a Uri; absolute local paths become file Uris. */
    private static Object glideLoadModel(String url) {
        if (url == null || url.isEmpty()) return "";
        String u = url.trim();
        if (u.startsWith("content:") || u.startsWith("file:") || u.startsWith("http:")
                || u.startsWith("https:") || u.startsWith("data:")) {
            try {
                return Uri.parse(u);
            } catch (Exception ignored) {
                return u;
            }
        }
        if (u.startsWith("/") && !u.startsWith("//")) {
            try {
                return Uri.fromFile(new File(u));
            } catch (Exception ignored) {
                return u;
            }
        }
        return u;
    }

    /** Moves the return-arrow mark to the given message (null or blank clears it). */
    public void setReturnHighlightMessageId(String messageId) {
        String id = messageId != null && !messageId.trim().isEmpty() ? messageId.trim() : null;
        String prev = returnHighlightMessageId;
        returnHighlightMessageId = id;
        int prevIdx = indexOfMessageId(prev);
        int idx = indexOfMessageId(id);
        if (prevIdx >= 0) notifyItemChanged(prevIdx, "lansarel_return_arrow");
        if (idx >= 0) notifyItemChanged(idx, "lansarel_return_arrow");
    }

    public void clearReturnHighlight() {
        if (returnHighlightMessageId == null) return;
        String prev = returnHighlightMessageId;
        returnHighlightMessageId = null;
        int prevIdx = indexOfMessageId(prev);
        if (prevIdx >= 0) notifyItemChanged(prevIdx, "lansarel_return_arrow");
    }

    /** Moves the find-bar highlight to the given message (null or blank clears it). */
    public void setFindHighlightMessageId(String messageId) {
        String id = messageId != null && !messageId.trim().isEmpty() ? messageId.trim() : null;
        if (id == null && findHighlightMessageId == null) return;
        if (id != null && id.equals(findHighlightMessageId)) return;
        String prev = findHighlightMessageId;
        findHighlightMessageId = id;
        int prevIdx = indexOfMessageId(prev);
        int idx = indexOfMessageId(id);
        if (prevIdx >= 0) notifyItemChanged(prevIdx, "lansarel_find_highlight");
        if (idx >= 0) notifyItemChanged(idx, "lansarel_find_highlight");
    }

    public void setFindHighlightQuery(String query) {
        String q = query != null && !query.trim().isEmpty() ? query.trim().toLowerCase(Locale.ROOT) : null;
        if (q == null && findHighlightQuery == null) return;
        if (q != null && q.equals(findHighlightQuery)) return;
        findHighlightQuery = q;
        notifyItemRangeChanged(0, items.size(), "lansarel_find_highlight");
    }

    public List<ChatMessage> getItems() {
        return items;
    }

    /** Refreshes visible deferred-send badges; returns true if any deferred message is due. */
    public boolean tickDeferredBadges(RecyclerView rv) {
        long now = System.currentTimeMillis();
        boolean anyDueSoon = false;
        for (ChatMessage m : items) {
            if (!DeferredChatHelper.isDeferred(m)) continue;
            long at = DeferredChatHelper.sendAtMsOf(m);
            if (at <= now) anyDueSoon = true;
        }
        if (rv != null) {
            for (int i = 0; i < rv.getChildCount(); i++) {
                View child = rv.getChildAt(i);
                RecyclerView.ViewHolder vh = rv.getChildViewHolder(child);
                if (vh instanceof Holder) {
                    Holder h = (Holder) vh;
                    if (h.deferBadge != null && h.deferBadge.getVisibility() == View.VISIBLE) {
                        int pos = h.getBindingAdapterPosition();
                        if (pos >= 0 && pos < items.size()) {
                            ChatMessage m = items.get(pos);
                            if (DeferredChatHelper.isDeferred(m)) {
                                h.deferBadge.setText(DeferredChatHelper.badgeLabel(ctx,
                                    DeferredChatHelper.sendAtMsOf(m)));
                            }
                        }
                    }
                }
            }
        }
        return anyDueSoon;
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= items.size()) return RecyclerView.NO_ID;
        ChatMessage msg = items.get(position);
        if (msg == null) return RecyclerView.NO_ID;
        String id = msg.id;
        if (id == null || id.isEmpty()) {
            long fallback =
                    msg.ts ^ (msg.from != null ? msg.from.hashCode() : 0);
            return fallback != RecyclerView.NO_ID ? fallback : 1L;
        }
        CRC32 a = new CRC32();
        a.update(id.getBytes(StandardCharsets.UTF_8));
        CRC32 b = new CRC32();
        b.update((id + "\u0001").getBytes(StandardCharsets.UTF_8));
        long hi = a.getValue();
        long lo = b.getValue() & 0xffffffffL;
        long stable = (hi << 32) ^ lo;
        if (stable == RecyclerView.NO_ID) stable = 1L;
        return stable;
    }

    /** Newest message id that is not an optimistic local_ row, or null. */
    public String lastIdOrNull() {
        for (int i = items.size() - 1; i >= 0; i--) {
            String id = items.get(i).id;
            if (id != null && !id.isEmpty() && !id.startsWith("local_")) {
                return id;
            }
        }
        return null;
    }

    /** Largest message timestamp in the list, or 0. */
    public long getMaxMessageTs() {
        long max = 0L;
        for (ChatMessage m : items) {
            if (m.ts > max) {
                max = m.ts;
            }
        }
        return max;
    }

    public static boolean isImageMessage(ChatMessage m) {
        if (m == null) return false;
        if (VideoChannelInviteHelper.isVcInvite(m)) {
            return m.mediaUrl != null && !m.mediaUrl.isEmpty();
        }
        if (RadioNannyInviteHelper.isRnInvite(m)) {
            return m.mediaUrl != null && !m.mediaUrl.isEmpty();
        }
        String u = m.mediaUrl;
        if (u == null || u.isEmpty()) return false;
        if ("image".equals(m.type) || "vc_invite".equals(m.type)
                || "radio_nanny_invite".equals(m.type))
            return true;
        if (m.fileName != null && IMAGE_EXT.matcher(m.fileName).find()) return true;
        Matcher a = IMAGE_EXT.matcher(LansarelApi.normalizeMediaPathForApi(u));
        if (a.find()) return true;
        Matcher b = IMAGE_EXT.matcher(u);
        return b.find();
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

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ChatMessage m = items.get(position);
        // Records which message this holder currently shows.
        holder.boundMessageId = m == null ? null : m.id;

        boolean mine = isMyMessage(m);
        // Отступ бабла слева под аватар отправителя, dp.
        int bubbleOuterMarginStartDp = 0;
        // The sender phone comes from the trimmed m.from. For an own message without one, it falls
        // back to myPhone. With no phone at all, the row is hidden and the avatar cleared.
        if (holder.groupSenderRow != null && holder.groupSender != null) {
            String partyPhone = "";
            if (m.from != null && !m.from.isEmpty()) {
                partyPhone = m.from.trim();
            } else if (mine && !myPhone.isEmpty()) {
                partyPhone = myPhone;
            }
            if (!partyPhone.isEmpty()) {
                // In group mode, own messages get neither a label nor an avatar, so the bubble
                // margin stays 0.
                if (groupChatMode && mine) {
                    holder.groupSenderRow.setVisibility(View.GONE);
                    if (holder.groupSender != null) {
                        holder.groupSender.setVisibility(View.GONE);
                    }
                    if (holder.groupSenderAvatar != null) {
                        clearSenderAvatarView(holder.groupSenderAvatar);
                    }
                } else {
                    // The name label appears only for incoming messages in group mode. The avatar
                    // below is shown whenever a phone is known, including own messages outside
                    // group mode.
                    if (!mine && groupChatMode) {
                        holder.groupSenderRow.setVisibility(View.VISIBLE);
                        holder.groupSender.setVisibility(View.VISIBLE);
                        holder.groupSender.setText(formatGroupSenderLabel(partyPhone));
                    } else {
                        holder.groupSender.setVisibility(View.GONE);
                        holder.groupSenderRow.setVisibility(View.GONE);
                    }
                    if (holder.groupSenderAvatar != null) {
                        holder.groupSenderAvatar.setVisibility(View.VISIBLE);
                        loadCircleAvatar(holder.groupSenderAvatar, partyPhone);
                        if (onSenderAvatarClick != null) {
                            // Effectively final copy for the lambda, since partyPhone is
                            // reassigned above.
                            final String phoneCopy = partyPhone;
                            holder.groupSenderAvatar.setOnClickListener(
                                    v -> onSenderAvatarClick.onSenderAvatarClick(phoneCopy));
                        } else {
                            holder.groupSenderAvatar.setOnClickListener(null);
                        }
                        // Shifts the bubble past the avatar. Converted to pixels below, e.g. 34 dp
                        // at density 2.75 gives round(93.5) = 94 px.
                        bubbleOuterMarginStartDp = 34;
                    }
                }
            } else {
                holder.groupSenderRow.setVisibility(View.GONE);
                if (holder.groupSenderAvatar != null) {
                    clearSenderAvatarView(holder.groupSenderAvatar);
                }
            }
        }

        View bubbleHost = holder.bubbleWrap != null ? holder.bubbleWrap : holder.bubble;
        // The bubble host must sit in a FrameLayout. This cast throws ClassCastException
        // otherwise.
        FrameLayout.LayoutParams hostLp = (FrameLayout.LayoutParams) bubbleHost.getLayoutParams();
        hostLp.gravity = mine ? Gravity.END : Gravity.START;
        hostLp.setMarginStart(bubbleOuterMarginStartDp > 0
                ? Math.round(bubbleOuterMarginStartDp * ctx.getResources().getDisplayMetrics().density)
                : 0);
        bubbleHost.setLayoutParams(hostLp);
        // A deferred message uses its own background regardless of direction.
        final boolean deferredFrozen = com.lansarel.app.DeferredChatHelper.isDeferred(m);
        holder.bubble.setBackground(ContextCompat.getDrawable(ctx,
                deferredFrozen
                        ? R.drawable.chat_bubble_deferred
                        : (mine ? R.drawable.chat_bubble_me : R.drawable.chat_bubble_other)));

        applyFindHighlight(holder, m);

        if (holder.deferBadge != null) {
            if (deferredFrozen) {
                long toMs = com.lansarel.app.DeferredChatHelper.sendAtMsOf(m);
                holder.deferBadge.setVisibility(View.VISIBLE);
                holder.deferBadge.setText(com.lansarel.app.DeferredChatHelper.badgeLabel(ctx, toMs));
            } else {
                holder.deferBadge.setVisibility(View.GONE);
                // Text cleared too, so a hidden badge holds no time from a recycled message.
                holder.deferBadge.setText("");
            }
        }

        // Empty when there is no media URL. Otherwise the server-relative URL is made absolute.
        String mediaFull = (m.mediaUrl == null || m.mediaUrl.isEmpty()) ? "" : LansarelApi.absoluteUrl(ctx, m.mediaUrl);
        // Cleared for every message. Only radio nanny and video channel invites set a bubble tap
        // again, further down.
        holder.bubble.setOnClickListener(null);

        // A deleted message hides all media, invites and quotes and shows a fixed italic, dimmed
        // label. The later text, link and listener bindings are skipped by the return.
        if (m.deleted) {
            releaseChatCirclePlayer(holder);
            holder.videoCircleContainer.setVisibility(View.GONE);
            holder.chatVideoTriptych.setVisibility(View.GONE);
            holder.videoWrap.setVisibility(View.GONE);
            if (holder.photoHost != null) {
                holder.photoHost.setVisibility(View.GONE);
            }
            holder.preview.setVisibility(View.GONE);
            holder.preview.setOnClickListener(null);
            holder.preview.setOnLongClickListener(null);
            hideLinkPreview(holder);
            setFileNameStripVisible(holder, false);
            ChatRationBubblePlayer.hideRationControls(holder);
            holder.inviteRow.setVisibility(View.GONE);
            if (holder.walkieInviteRow != null) {
                holder.walkieInviteRow.setVisibility(View.GONE);
            }
            if (holder.bhOfferHost != null) {
                holder.bhOfferHost.setVisibility(View.GONE);
                holder.bhOfferHost.removeAllViews();
            }
            if (holder.bhOfferWrap != null) {
                holder.bhOfferWrap.setVisibility(View.GONE);
            }
            // A null style with all flags false removes any strike overlay left from a recycled
            // holder.
            bindMediaStrikeOverlays(holder, null, false, false, false);
            if (holder.bhOfferStrike != null) {
                holder.bhOfferStrike.setStrike(0, 0, false);
            }
            holder.body.setVisibility(View.VISIBLE);
            holder.body.setText(R.string.chat_msg_deleted);
            holder.body.setTypeface(holder.body.getTypeface(), android.graphics.Typeface.ITALIC);
            holder.body.setAlpha(0.85f);
            holder.body.setOnTouchListener(null);
            if (holder.reply != null) {
                holder.reply.setVisibility(View.GONE);
                holder.reply.setText("");
                holder.reply.setOnClickListener(null);
                holder.reply.setOnLongClickListener(null);
            }
            if (holder.repliesScroll != null) {
                holder.repliesScroll.setVisibility(View.GONE);
            }
            bindReceiptStatusReturnArrowAndTime(holder, m);
            bindMediaViewsRow(holder, m);
            bindReactionsRow(holder, m);
            // Удалённое сообщение: без обработчиков нажатий на itemView.
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setLongClickable(false);
            holder.itemView.setOnClickListener(null);
            bindQuickStrikeButton(holder, m);
            bindEmailComposeViewButton(holder, m);
            bindQuickRemindButton(holder, m);
            return;
        }

        // Offers show no media preview here. Their content comes from the card bound by
        // bindBhOfferCard.
        if (BaraholkaOfferHelper.isOffer(m)) {
            releaseChatCirclePlayer(holder);
            holder.videoCircleContainer.setVisibility(View.GONE);
            holder.chatVideoTriptych.setVisibility(View.GONE);
            holder.videoWrap.setVisibility(View.GONE);
            holder.videoWrap.setOnClickListener(null);
            if (holder.photoHost != null) {
                holder.photoHost.setVisibility(View.GONE);
            }
            holder.preview.setVisibility(View.GONE);
            holder.preview.setImageDrawable(null);
            holder.preview.setOnClickListener(null);
            holder.preview.setOnLongClickListener(null);
            try {
                // Cancels any pending Glide load, so an image started for the previous message
                // cannot land in this holder. Failures are ignored.
                Glide.with(holder.itemView.getContext()).clear(holder.preview);
            } catch (Exception ignored) {}
        } else if ((isVideoMessage(m) || isImageMessage(m))
                && UiSettingsPrefs.skipRemoteMedia(ctx)) {
            releaseChatCirclePlayer(holder);
            holder.videoCircleContainer.setVisibility(View.GONE);
            holder.chatVideoTriptych.setVisibility(View.GONE);
            holder.videoWrap.setVisibility(View.GONE);
            holder.videoWrap.setOnClickListener(null);
            if (holder.photoHost != null) {
                holder.photoHost.setVisibility(View.GONE);
            }
            holder.preview.setVisibility(View.GONE);
            holder.preview.setImageDrawable(null);
            holder.preview.setOnClickListener(null);
            try {
                Glide.with(holder.itemView.getContext()).clear(holder.preview);
            } catch (Exception ignored) {}
            setFileNameStripVisible(holder, true);
            holder.fileNameLabel.setText(R.string.media_skipped_placeholder);
            holder.fileNameStrip.setOnClickListener(null);
        } else if (isVideoMessage(m)) {
            Context pctx = holder.itemView.getContext();
            holder.videoWrap.setVisibility(View.VISIBLE);
            if (holder.photoHost != null) {
                holder.photoHost.setVisibility(View.GONE);
            }
            holder.preview.setVisibility(View.GONE);
            try {
                Glide.with(pctx).clear(holder.preview);
            } catch (Exception ignored) {}
            holder.vf1.setVisibility(View.GONE);
            holder.vf2.setVisibility(View.GONE);
            // Two video preview modes: a looping circle clip, or the triptych with a poster or
            // first frame. Each mode hides the other's container.
            if (ChatVideoPrefs.isVideoPreviewEyeEnabled(pctx)) {
                holder.chatVideoTriptych.setVisibility(View.GONE);
                holder.videoCircleContainer.setVisibility(View.VISIBLE);
                holder.videoPlayOverlay.setVisibility(View.VISIBLE);
                clearVideoPreviewStrip(pctx, holder);
                bindVideoCircleClipPreview(pctx, holder, m, mediaFull);
            } else {
                // The circle player is released whenever the circle container is not used.
                releaseChatCirclePlayer(holder);
                holder.videoCircleContainer.setVisibility(View.GONE);
                holder.chatVideoTriptych.setVisibility(View.VISIBLE);
                holder.videoPlayOverlay.setVisibility(View.VISIBLE);
                clearVideoPreviewStrip(pctx, holder);
                bindVideoPosterOrFirstFrame(pctx, holder, m.mediaUrl);
            }
            View.OnClickListener openVideo = v -> openPreview(mediaFull, m);
            holder.videoWrap.setOnClickListener(openVideo);
            holder.videoPlayOverlay.setOnClickListener(openVideo);
            holder.videoWrap.setOnLongClickListener(null);
            holder.videoPlayOverlay.setOnLongClickListener(null);
            holder.chatVideoTriptych.setOnLongClickListener(null);
            holder.preview.setOnLongClickListener(null);
            holder.videoCircleContainer.setOnLongClickListener(null);
            holder.videoWrap.setLongClickable(false);
            holder.preview.setLongClickable(false);
        } else if (isImageMessage(m)) {
            Context pctx = holder.itemView.getContext();
            releaseChatCirclePlayer(holder);
            holder.videoCircleContainer.setVisibility(View.GONE);
            holder.chatVideoTriptych.setVisibility(View.VISIBLE);
            holder.videoWrap.setVisibility(View.GONE);
            holder.videoWrap.setOnLongClickListener(null);
            holder.videoPlayOverlay.setOnLongClickListener(null);
            holder.chatVideoTriptych.setOnLongClickListener(null);
            holder.videoCircleContainer.setOnLongClickListener(null);
            clearVideoPreviewStrip(pctx, holder);
            // Не приглашение радионяни: останавливаем её опрос и скрываем блок расписания.
            if (!RadioNannyInviteHelper.isRnInvite(m)) {
                stopRnLivePoll(holder);
                stopRnTwitch(holder);
                if (holder.rnScheduleBlock != null) {
                    holder.rnScheduleBlock.setVisibility(View.GONE);
                }
            }
            if (holder.photoHost != null) {
                holder.photoHost.setVisibility(View.VISIBLE);
            }
            holder.preview.setVisibility(View.VISIBLE);
            if (holder.photoZoomHost != null) {
                // Drops zoom or pan left from the previously bound photo.
                holder.photoZoomHost.resetTransform();
            }
            bindChatImagePreview(pctx, holder, m, mediaFull);
            Runnable openAttachment = () -> {
                if (com.lansarel.app.VideoChannelInviteHelper.isVcInvite(m)) {
                    com.lansarel.app.VideoChannelInviteHelper.openFromMessage(pctx, m);
                } else if (BaraholkaOfferHelper.isOffer(m)) {
                    if (onBaraholkaOfferListener != null) {
                        onBaraholkaOfferListener.onOpenSellerProduct(m);
                    } else {
                        BaraholkaOfferHelper.openSellerProduct(pctx, m);
                    }
                } else if (RadioNannyInviteHelper.isRnInvite(m)) {
                    // The monitor opens only when the invite allows it. Otherwise a short toast is
                    // shown instead.
                    if (RadioNannyInviteHelper.canOpenMonitor(RadioNannyInviteHelper.inviteOf(m))) {
                        RadioNannyInviteHelper.openFromMessage(pctx, m);
                    } else {
                        android.widget.Toast.makeText(pctx, R.string.radio_nanny_duty_off, android.widget.Toast.LENGTH_SHORT).show();
                    }
                } else {
                    openPreview(mediaFull, m);
                }
            };
            holder.preview.setOnClickListener(null);
            holder.preview.setOnLongClickListener(null);
            holder.preview.setLongClickable(false);
            if (holder.photoZoomHost != null) {
                holder.photoZoomHost.setLongClickable(false);
                holder.photoZoomHost.setOnLongClickListener(null);
                // With a zoom host, the single tap opens the attachment. The preview itself keeps
                // no click listener, cleared above.
                holder.photoZoomHost.setOnSingleTapListener(openAttachment::run);
            } else {
                holder.preview.setOnClickListener(v -> openAttachment.run());
            }
            if (holder.photoHost != null) {
                holder.photoHost.setLongClickable(true);
            }
            if (com.lansarel.app.VideoChannelInviteHelper.isVcInvite(m)) {
                setFileNameStripVisible(holder, true);
                org.json.JSONObject inv = (m.meta != null) ? m.meta.optJSONObject("vcInvite") : null;
                holder.fileNameLabel.setText(ctx.getString(
                        com.lansarel.app.VideoChannelInviteHelper.isChannelInvite(inv)
                                ? R.string.vc_invite_watch_channel
                                : R.string.vc_invite_watch_video));
                holder.fileNameStrip.setOnClickListener(v -> com.lansarel.app.VideoChannelInviteHelper.openFromMessage(pctx, m));
            } else if (RadioNannyInviteHelper.isRnInvite(m)) {
                setFileNameStripVisible(holder, true);
                org.json.JSONObject rninv = RadioNannyInviteHelper.inviteOf(m);
                // Title falls back to the trimmed message text, then to "…".
                String title = rninv != null ? rninv.optString("title", "") : "";
                if (android.text.TextUtils.isEmpty(title)) {
                    title = m.text != null ? m.text.trim() : "";
                }
                holder.fileNameLabel.setText(ctx.getString(
                        R.string.radio_nanny_invite_chip,
                        android.text.TextUtils.isEmpty(title) ? "…" : title));
                holder.fileNameStrip.setOnClickListener(v -> {
                    // Unlike the photo tap, this chip does nothing when the monitor may not be
                    // opened.
                    if (RadioNannyInviteHelper.canOpenMonitor(rninv)) {
                        RadioNannyInviteHelper.openFromMessage(pctx, m);
                    }
                });
                if (holder.inviteRow != null) {
                    holder.inviteRow.setVisibility(View.GONE);
                }
                if (holder.walkieInviteRow != null) {
                    holder.walkieInviteRow.setVisibility(View.GONE);
                }
                // Блок расписания радионяни.
                bindRadioNannyScheduleBlock(holder, rninv);
            }
            holder.preview.setOnLongClickListener(null);
            holder.preview.setLongClickable(false);
        } else {
            // Plain text and other types: every media view is hidden and its listeners removed.
            if (holder.photoZoomHost != null) {
                holder.photoZoomHost.setOnSingleTapListener(null);
                holder.photoZoomHost.resetTransform();
            }
            releaseChatCirclePlayer(holder);
            holder.videoCircleContainer.setVisibility(View.GONE);
            holder.chatVideoTriptych.setVisibility(View.VISIBLE);
            try {
                Glide.with(holder.itemView.getContext()).clear(holder.preview);
            } catch (Exception ignored) {}
            clearVideoPreviewStrip(holder.itemView.getContext(), holder);
            holder.videoWrap.setVisibility(View.GONE);
            holder.preview.setImageDrawable(null);
            if (holder.photoHost != null) {
                holder.photoHost.setVisibility(View.GONE);
            }
            holder.preview.setVisibility(View.GONE);
            holder.preview.setOnClickListener(null);
            holder.preview.setOnLongClickListener(null);
            holder.videoWrap.setOnLongClickListener(null);
            holder.videoPlayOverlay.setOnLongClickListener(null);
            holder.chatVideoTriptych.setOnLongClickListener(null);
            holder.videoCircleContainer.setOnLongClickListener(null);
        }

        // Link preview cards appear only on plain messages, never on media, audio, invites or
        // offers.
        if (!m.deleted
                && !isImageMessage(m)
                && !isVideoMessage(m)
                && !isAudioMessage(m)
                && !com.lansarel.app.VideoChannelInviteHelper.isVcInvite(m)
                && !RadioNannyInviteHelper.isRnInvite(m)
                && !BaraholkaOfferHelper.isOffer(m)) {
            bindLinkPreviewCard(holder, m);
        } else {
            hideLinkPreview(holder);
        }

        // An empty size string means no size line is added to the file chip.
        String size = humanSize(m.fileSize);
        boolean hasMediaFile = m.mediaUrl != null && !m.mediaUrl.trim().isEmpty();
        // The audio chip is always shown. Ration audio gets its own player strip and no chip tap,
        // while other audio opens the preview.
        if (isAudioMessage(m)) {
            setFileNameStripVisible(holder, true);
            String abs = LansarelApi.absoluteUrl(ctx, m.mediaUrl);
            if (isRationAudio(m)) {
                bindRationAudioStripAndProbeDuration(holder, m, abs);
                holder.fileNameStrip.setOnClickListener(null);
                holder.fileNameStrip.setOnLongClickListener(null);
                holder.fileNameStrip.setLongClickable(false);
            } else {
                // Cleared here because this holder now shows non-ration audio.
                holder.rationStripBindKey = null;
                ChatRationBubblePlayer.hideRationControls(holder);
                holder.fileNameLabel.setText(ctx.getString(R.string.chat_audio_bubble_label));
                holder.fileNameStrip.setOnClickListener(v -> openPreview(abs, m));
                holder.fileNameStrip.setOnLongClickListener(null);
                holder.fileNameStrip.setLongClickable(false);
            }
        } else if (hasMediaFile) {
            ChatRationBubblePlayer.hideRationControls(holder);
            // Фото/видео показываются inline; для прочих файлов — плашка с именем и размером.
            boolean inlineMedia = isImageMessage(m) || isVideoMessage(m);
            // Photos and videos are shown inline, so their file chip is hidden even when a media
            // URL exists.
            if (inlineMedia) {
                setFileNameStripVisible(holder, false);
                holder.fileNameStrip.setOnClickListener(null);
                holder.fileNameStrip.setOnLongClickListener(null);
            } else {
                setFileNameStripVisible(holder, true);
                String label = ChatMessage.displayAttachmentFileName(m);
                if (label.isEmpty()) {
                    // Keeps the chip readable when no file name can be derived.
                    label = "…";
                }
                StringBuilder sb = new StringBuilder();
                sb.append("\uD83D\uDCCE ").append(label);
                if (!size.isEmpty()) {
                    sb.append("\n").append("Размер: ").append(size);
                }
                holder.fileNameLabel.setText(sb);
                if (onFileAction != null) {
                    holder.fileNameStrip.setOnClickListener(v -> onFileAction.onFileAction(m));
                } else {
                    holder.fileNameStrip.setOnClickListener(null);
                }
                holder.fileNameStrip.setOnLongClickListener(null);
            }
        } else {
            setFileNameStripVisible(holder, false);
            holder.fileNameStrip.setOnClickListener(null);
            holder.fileNameStrip.setOnLongClickListener(null);
            ChatRationBubblePlayer.hideRationControls(holder);
        }

        // Body text precedence: ration transcript, audio title plus caption, call direction, game
        // invite, offer (no text), video channel invite, walkie invite, plain text. Plain text is
        // used untrimmed, while invite texts are trimmed.
        JSONObject gameInv = (m.meta != null) ? m.meta.optJSONObject("gameInvite") : null;
        JSONObject walkieInv = (m.meta != null) ? m.meta.optJSONObject("walkieInvite") : null;
        StringBuilder bodyChunk = new StringBuilder();
        if (isRationAudio(m)) {
            bodyChunk.append(buildRationTranscriptBody(m));
        } else if (isAudioMessage(m)) {
            bodyChunk.append(ctx.getString(R.string.chat_audio_message_title));
            // A server ration voice placeholder is not shown as a caption.
            if (m.text != null && !m.text.trim().isEmpty() && !isServerRationVoicePlaceholder(m.text)) {
                bodyChunk.append('\n').append(m.text.trim());
            }
        } else if ("call_audio".equals(m.type)) {
            bodyChunk.append(ctx.getString(mine ? R.string.chat_call_bubble_outgoing
                    : R.string.chat_call_bubble_incoming));
        } else if ("call_video".equals(m.type)) {
            bodyChunk.append(ctx.getString(mine ? R.string.chat_videocall_bubble_outgoing
                    : R.string.chat_videocall_bubble_incoming));
        } else if (gameInv != null && !gameInv.optString("game", "").isEmpty()) {
            bodyChunk.append(GameInviteHelper.formatInviteChatLine(
                    holder.itemView.getContext(), gameInv.optString("game")));
        } else if (BaraholkaOfferHelper.isOffer(m)) {
            // Предложение показывается отдельной карточкой (bindBhOfferCard).
        } else if (com.lansarel.app.VideoChannelInviteHelper.isVcInvite(m)) {
            if (m.text != null && !m.text.trim().isEmpty()) {
                bodyChunk.append(m.text.trim());
            } else {
                org.json.JSONObject inv = com.lansarel.app.VideoChannelInviteHelper.inviteOf(m);
                bodyChunk.append(ctx.getString(
                        com.lansarel.app.VideoChannelInviteHelper.isChannelInvite(inv)
                                ? R.string.vc_invite_watch_channel
                                : R.string.vc_invite_watch_video));
            }
        } else if (walkieInv != null && !walkieInv.optString("roomId", "").isEmpty()) {
            if (m.text != null && !m.text.trim().isEmpty()) {
                bodyChunk.append(m.text.trim());
            } else {
                bodyChunk.append(ctx.getString(R.string.walkie_chat_invite_body));
            }
        } else if (m.text != null && !m.text.isEmpty()) {
            bodyChunk.append(m.text);
        }
        // Reads visibility set by the media branches above, so this must stay after them.
        boolean mediaPreviewVisible = holder.preview.getVisibility() == View.VISIBLE
                || holder.videoWrap.getVisibility() == View.VISIBLE;
        // An ellipsis fills the bubble only when nothing else would be visible. Offers are
        // excluded because their card carries the content.
        if (bodyChunk.length() == 0 && !mediaPreviewVisible && !hasMediaFile && !BaraholkaOfferHelper.isOffer(m)) {
            bodyChunk.append('\u2026');
        }
        String bodyFull = bodyChunk.toString();
        if (bodyFull.isEmpty()) {
            holder.body.setVisibility(View.GONE);
        } else {
            holder.body.setVisibility(View.VISIBLE);
        }
        // The deleted branch sets 0.85 alpha and italic. These lines set alpha back to 1 and
        // request the normal style on reuse.
        holder.body.setAlpha(1f);
        holder.body.setTypeface(android.graphics.Typeface.create(holder.body.getTypeface(),
                android.graphics.Typeface.NORMAL), android.graphics.Typeface.NORMAL);

        JSONObject replyMeta = null;
        if (m.meta != null) {
            replyMeta = m.meta.optJSONObject("reply");
        }
        String replyTo = "";
        String replyPreview = "";
        if (replyMeta != null) {
            replyTo = replyMeta.optString("id", "");
            replyPreview = replyMeta.optString("preview", "");
        }
        // The quote appears only when both the target id and the preview text are non-empty.
        if (!replyTo.isEmpty() && !replyPreview.isEmpty()) {
            holder.reply.setVisibility(View.VISIBLE);
            holder.reply.setText(formatReplyQuoteLine(replyTo, replyPreview));
            final String replyTargetId = replyTo;
            holder.reply.setOnClickListener(v -> {
                // The listener is checked at tap time, so a null listener makes the quote inert.
                if (onReplyPreviewClick != null) {
                    onReplyPreviewClick.onReplyPreviewClick(replyTargetId);
                }
            });
            holder.reply.setOnLongClickListener(null);
            holder.reply.setLongClickable(false);
        } else {
            holder.reply.setVisibility(View.GONE);
            holder.reply.setText("");
            holder.reply.setOnClickListener(null);
            holder.reply.setOnLongClickListener(null);
        }
        bindChildReplyChips(holder, m);

        ChatAdapter.StrikeStyle ss = strikeStyles.get(m.id);
        applyBodyLinks(holder.body, bodyFull, ss, m);
        // The media strike flags let the overlay cover video, photo and ration audio differently.
        bindMediaStrikeOverlays(holder, ss, isVideoMessage(m), isImageMessage(m), isRationAudio(m));
        if (RadioNannyInviteHelper.isRnInvite(m)) {
            org.json.JSONObject rninv = RadioNannyInviteHelper.inviteOf(m);
            // Тап по баблу открывает монитор, только если это разрешено и нет фото.
            if (RadioNannyInviteHelper.canOpenMonitor(rninv) && !isImageMessage(m)) {
                holder.bubble.setOnClickListener(v -> RadioNannyInviteHelper.openFromMessage(ctx, m));
            } else {
                holder.bubble.setOnClickListener(null);
            }
            if (holder.inviteRow != null) {
                holder.inviteRow.setVisibility(View.GONE);
            }
            if (holder.walkieInviteRow != null) {
                holder.walkieInviteRow.setVisibility(View.GONE);
            }
            bindRadioNannyScheduleBlock(holder, rninv);
        } else if (com.lansarel.app.VideoChannelInviteHelper.isVcInvite(m) && !isImageMessage(m)) {
            holder.bubble.setOnClickListener(v -> com.lansarel.app.VideoChannelInviteHelper.openFromMessage(ctx, m));
            if (holder.rnScheduleBlock != null) {
                holder.rnScheduleBlock.setVisibility(View.GONE);
                stopRnTwitch(holder);
            }
        } else {
            if (holder.rnScheduleBlock != null) {
                holder.rnScheduleBlock.setVisibility(View.GONE);
                stopRnTwitch(holder);
            }
        }

        // Game invite buttons appear only on incoming messages and only when a listener is set.
        JSONObject invite = (m.meta != null) ? m.meta.optJSONObject("gameInvite") : null;
        boolean showInvite = invite != null && !mine && gameInviteListener != null;
        if (showInvite) {
            holder.inviteRow.setVisibility(View.VISIBLE);
            if (holder.btnInviteDecline != null) {
                holder.btnInviteDecline.setVisibility(View.VISIBLE);
            }
        } else if (!RadioNannyInviteHelper.isRnInvite(m)) {
            holder.inviteRow.setVisibility(View.GONE);
        }
        if (showInvite && invite != null) {
            final String game = invite.optString("game", "");
            final String code = invite.optString("code", "");
            final String roomIdMeta = invite.optString("roomId", "");
            final String inviteRoleSnapshot = invite.optString("inviteRole", "");
            // The invite fields are captured at bind time and passed unchanged to the listener.
            holder.btnInviteAccept.setOnClickListener(v -> gameInviteListener.onAcceptGameInvite(game, code, roomIdMeta, inviteRoleSnapshot));
            holder.btnInviteDecline.setOnClickListener(v -> gameInviteListener.onDeclineGameInvite(m));
        } else {
            holder.btnInviteAccept.setOnClickListener(null);
            holder.btnInviteDecline.setOnClickListener(null);
        }

        // Кнопка перехода в рацию показывается и в своих сообщениях.
        JSONObject winv = (m.meta != null) ? m.meta.optJSONObject("walkieInvite") : null;
        // Needs a listener and a non-empty roomId. Radio nanny invites never show it.
        boolean showWalkieInvite = winv != null && walkieInviteListener != null
                && !RadioNannyInviteHelper.isRnInvite(m)
                && !winv.optString("roomId", "").isEmpty();
        if (holder.walkieInviteRow != null) {
            holder.walkieInviteRow.setVisibility(showWalkieInvite ? View.VISIBLE : View.GONE);
            if (showWalkieInvite && holder.btnWalkieGo != null) {
                final String walkieRoom = winv.optString("roomId", "");
                holder.btnWalkieGo.setOnClickListener(v -> walkieInviteListener.onOpenWalkie(walkieRoom));
            } else if (holder.btnWalkieGo != null) {
                holder.btnWalkieGo.setOnClickListener(null);
            }
        }

        boolean hasUserText = m.text != null && !m.text.trim().isEmpty();
        // The body gets a touch handler whenever either text or action listener exists. Otherwise
        // any handler left from a recycled holder is removed.
        if (holder.body != null && (onPlainTextBubble != null || onMessageAction != null)) {
            holder.body.setOnTouchListener(new BodyLinkTouchListener(m));
        } else if (holder.body != null) {
            holder.body.setOnTouchListener(null);
        }

        // Долгое нажатие на элемент списка не используется.
        holder.itemView.setOnLongClickListener(null);
        holder.itemView.setLongClickable(false);

        // The whole item opens actions only for own, non-deleted messages with no user text,
        // excluding radio nanny invites and offers.
        if (mine && !m.deleted && onMessageAction != null
                && !RadioNannyInviteHelper.isRnInvite(m)
                && !hasUserText
                && !BaraholkaOfferHelper.isOffer(m)) {
            holder.itemView.setOnClickListener(v -> onMessageAction.onMessageAction(m));
        } else {
            holder.itemView.setOnClickListener(null);
        }
        bindReceiptStatusReturnArrowAndTime(holder, m);
        bindMediaViewsRow(holder, m);
        // Runs after the body text is set, since offers leave the body empty and rely on this
        // card.
        bindBhOfferCard(holder, m, mine);
        bindMediaLongPressMenu(holder, m);
        bindLinkPreviewLongPress(holder, m);
        bindReactionsRow(holder, m);
        bindQuickStrikeButton(holder, m);
        bindEmailComposeViewButton(holder, m);
        bindQuickRemindButton(holder, m);
        bindAudioSettingsGear(holder, m);
        bindAudioVolumeButton(holder, m);
    }

    private void bindEmailComposeViewButton(@NonNull Holder holder, @NonNull ChatMessage msg) {
        if (holder.emailComposeViewRow == null) return;
        JSONObject compose = null;
        if (msg.meta != null) {
            compose = msg.meta.optJSONObject("lansarelEmailCompose");
        }
        // Shown only for non-deleted messages whose meta carries an lansarelEmailCompose object.
        final boolean show = compose != null && !msg.deleted;
        if (show) {
            holder.emailComposeViewRow.setVisibility(View.VISIBLE);
            final JSONObject composeCopy = compose;
            View.OnClickListener open = v -> {
                Context c = uiCtx != null ? uiCtx : holder.itemView.getContext();
                ChatEmailComposeHelper.showComposeCells(c, composeCopy);
            };
            // The row and the button share one listener, so a tap on either opens the same view.
            holder.emailComposeViewRow.setOnClickListener(open);
            if (holder.emailComposeViewBtn != null) {
                holder.emailComposeViewBtn.setOnClickListener(open);
            }
        } else {
            holder.emailComposeViewRow.setVisibility(View.GONE);
            if (holder.emailComposeViewBtn != null) {
                holder.emailComposeViewBtn.setOnClickListener(null);
            }
        }
    }

    private void bindAudioVolumeButton(@NonNull Holder holder, @NonNull ChatMessage msg) {
        if (holder.audioVolume == null) return;
        final boolean show = isAudioMessage(msg) && !msg.deleted;
        if (holder.audioVolRow != null) {
            holder.audioVolRow.setVisibility(show ? View.VISIBLE : View.GONE);
            // Raised within its parent so it draws over any overlapping siblings.
            if (show) holder.audioVolRow.bringToFront();
        }
        if (holder.audioVolPct != null) {
            if (show) {
                holder.audioVolPct.setVisibility(View.VISIBLE);
                holder.audioVolPct.setText(
                    holder.itemView.getContext().getString(
                        R.string.chat_audio_vol_pct_fmt,
                        ChatAudioPrefs.getVolumePercent(ctx)));
            } else {
                holder.audioVolPct.setVisibility(View.GONE);
            }
        }
        holder.audioVolume.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            holder.audioVolume.setOnClickListener(null);
            return;
        }
        holder.audioVolume.bringToFront();
        holder.audioVolume.setOnClickListener(v -> {
            Context c = v.getContext();
            ChatAudioVolumeDialog.show(c != null ? c : uiCtx);
        });
    }

    private void bindAudioSettingsGear(@NonNull Holder holder, @NonNull ChatMessage msg) {
        if (holder.audioSettings == null) return;
        final boolean show = isAudioMessage(msg) && !msg.deleted;
        holder.audioSettings.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            holder.audioSettings.setOnClickListener(null);
            return;
        }
        holder.audioSettings.bringToFront();
        holder.audioSettings.setOnClickListener(v -> {
            Context c = v.getContext();
            showAudioSettingsDialog(c != null ? c : uiCtx);
        });
    }

    static void showAudioSettingsDialog(@NonNull Context ctx) {
        // не показываем диалог из ApplicationContext
        if (ctx.getApplicationContext() == ctx) return;
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, e.g. 32 px at density 2.0, with half that (16 px) as top and bottom
        // padding.
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, pad / 2);
        CheckBox autoplay = new CheckBox(ctx);
        autoplay.setText(R.string.chat_audio_autoplay);
        autoplay.setChecked(ChatAudioPrefs.isAutoplayInChat(ctx));
        CheckBox loud = new CheckBox(ctx);
        loud.setText(R.string.chat_audio_loud);
        loud.setChecked(ChatAudioPrefs.isPlayLoud(ctx));
        TextView hint = new TextView(ctx);
        hint.setText(R.string.chat_audio_help);
        hint.setTextSize(13);
        hint.setPadding(0, pad / 2, 0, 0);
        box.addView(autoplay);
        box.addView(loud);
        box.addView(hint);
        // Failures while showing the dialog are swallowed, so the tap simply does nothing.
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(ctx);
            b.setTitle(R.string.chat_audio_settings_title)
             .setView(box)
             .setPositiveButton(android.R.string.ok, (d, w) -> {
                 ChatAudioPrefs.setAutoplayInChat(ctx, autoplay.isChecked());
                 boolean wantLoud = loud.isChecked();
                 // The loud preference is written only when it actually changes.
                 if (wantLoud != ChatAudioPrefs.isPlayLoud(ctx)) {
                     ChatAudioPrefs.setPlayLoud(ctx, wantLoud);
                 }
             })
             .setNegativeButton(android.R.string.cancel, null)
             .show();
        } catch (Exception ignore) { }
    }

    private void bindQuickStrikeButton(@NonNull Holder holder, @NonNull ChatMessage msg) {
        // Both actions need a live message with an id. The shared row shows if either one applies.
        boolean strike = onQuickStrike != null && !msg.deleted && !TextUtils.isEmpty(msg.id);
        boolean rate = onReactionListener != null && !msg.deleted && !TextUtils.isEmpty(msg.id);
        boolean row = strike || rate;
        if (holder.quickActionsRow != null) {
            holder.quickActionsRow.setVisibility(row ? View.VISIBLE : View.GONE);
        }
        if (holder.quickStrike != null) {
            holder.quickStrike.setVisibility(strike ? View.VISIBLE : View.GONE);
            if (strike) {
                holder.quickStrike.setOnClickListener(v -> onQuickStrike.onQuickStrike(msg));
            } else {
                holder.quickStrike.setOnClickListener(null);
            }
        }
        bindRateButton(holder, msg, rate);
    }

    private void bindRateButton(@NonNull Holder holder, @NonNull ChatMessage msg, boolean rate) {
        if (holder.quickReactRow == null) return;
        // Cleared on every bind so recycled holders don't pile up rate buttons.
        holder.quickReactRow.removeAllViews();
        if (!rate) {
            holder.quickReactRow.setVisibility(View.GONE);
            return;
        }
        holder.quickReactRow.setVisibility(View.VISIBLE);
        float d = ctx.getResources().getDisplayMetrics().density;
        int px8 = Math.round(8 * d);
        int px4 = Math.round(4 * d);
        int tint = 0xFF102027;
        TextView rateBtn = new TextView(ctx);
        rateBtn.setText(R.string.chat_msg_rate);
        rateBtn.setTextColor(tint);
        rateBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        rateBtn.setGravity(android.view.Gravity.CENTER);
        rateBtn.setBackgroundResource(R.drawable.bg_chat_quick_strike);
        rateBtn.setPadding(px8, px4, px8, px4);
        rateBtn.setContentDescription(ctx.getString(R.string.chat_msg_rate));
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLp.setMarginEnd(Math.round(2 * d));
        rateBtn.setLayoutParams(btnLp);
        rateBtn.setClickable(true);
        rateBtn.setFocusable(true);
        rateBtn.setOnClickListener(v -> {
            Context c = uiCtx != null ? uiCtx : holder.itemView.getContext();
            ChatRateReactionPopup.show(c, v, emoji -> {
                // Re-checked at click time because the listener field is not final.
                if (onReactionListener != null) onReactionListener.onToggleReaction(msg, emoji);
            });
        });
        holder.quickReactRow.addView(rateBtn);
    }

    private void bindQuickRemindButton(@NonNull Holder holder, @NonNull ChatMessage msg) {
        if (holder.quickRemind == null) return;
        if (onQuickRemind == null || msg.deleted || TextUtils.isEmpty(msg.id)) {
            holder.quickRemind.setVisibility(View.GONE);
            holder.quickRemind.setOnClickListener(null);
            return;
        }
        // The bell shows only when an active reminder already exists for this message in this
        // chat. Its id is captured now, so a click acts on the reminder found at bind time.
        LansarelReminderStore.Item existing = LansarelReminderStore.findActiveForChatMessage(
            ctx, remindPeerPhone, remindGroupId, msg.id);
        if (existing == null) {
            holder.quickRemind.setVisibility(View.GONE);
            holder.quickRemind.setOnClickListener(null);
            return;
        }
        final int reminderId = existing.id;
        holder.quickRemind.setVisibility(View.VISIBLE);
        holder.quickRemind.setOnClickListener(v -> onQuickRemind.onQuickRemind(msg, reminderId));
    }

    private void bindRadioNannyScheduleBlock(@NonNull Holder holder, @Nullable JSONObject meta) {
        // Stop any poll and shake left from the previous bind before the early returns. A recycled
        // holder must never keep polling or animating for another message.
        stopRnLivePoll(holder);
        stopRnTwitch(holder);
        if (holder.rnScheduleBlock == null) return;
        if (!RadioNannyInviteHelper.isPrimaryNannyInvite(meta)) {
            holder.rnScheduleBlock.setVisibility(View.GONE);
            return;
        }
        String roomId = meta.optString("roomId", "");
        if (TextUtils.isEmpty(roomId)) {
            holder.rnScheduleBlock.setVisibility(View.GONE);
            return;
        }
        boolean active = RadioNannyInviteHelper.isDutyActive(meta);
        // Missing fields fall back to threshold 35 and level 0. A level of 0 is not pushed to the
        // live meter.
        int th = meta.optInt("threshold", 35);
        int lev = meta.optInt("level", 0);
        holder.rnScheduleBlock.setVisibility(View.VISIBLE);
        if (holder.rnThresholdLabel != null) {
            holder.rnThresholdLabel.setText(
                ctx.getString(R.string.radio_nanny_level_fmt, lev, th)
                    + (active ? "" : " · " + ctx.getString(R.string.radio_nanny_duty_off))
                    + " · " + ctx.getString(R.string.radio_nanny_chat_schedule_hint, th));
        }
        if (holder.rnSchedule10m != null) {
            holder.rnSchedule10m.setDetectionOnly(true);
            holder.rnSchedule10m.setFromJson(meta.optJSONArray("schedule10m"), th);
        }
        if (holder.rnScheduleView != null) {
            holder.rnScheduleView.setDetectionOnly(true);
            holder.rnScheduleView.setFromJson(meta.optJSONArray("schedule24h"), th);
        }
        if (holder.rnLiveLevel != null) {
            holder.rnLiveLevel.setThresholdPercent(th);
            if (lev > 0) holder.rnLiveLevel.pushLevel(lev);
        }
        // Resetting the cached mood to null forces applyRnInvitePosterMood to load the poster on
        // every bind, even when the mood matches the last one.
        holder.rnPosterAlarming = null;
        applyRnInvitePosterMood(holder, meta.optBoolean("alarming", false));
        if (active) {
            startRnLivePoll(holder, roomId);
        }
    }

    private void applyRnInvitePosterMood(@NonNull Holder holder, boolean alarming) {
        // Nothing is done while the preview image is hidden.
        if (holder.preview == null || holder.preview.getVisibility() != View.VISIBLE) return;
        // rnPosterAlarming works as a tri-state: null means unknown. If the mood is unchanged, the
        // image is not reloaded on each poll tick.
        if (holder.rnPosterAlarming != null && holder.rnPosterAlarming == alarming) return;
        holder.rnPosterAlarming = alarming;
        stopRnTwitch(holder);
        String path = alarming ? "/img/radio_nanny_baby.png" : "/img/radio_nanny_baby_sleep.png";
        String url = chatImagePreviewUrl(LansarelApi.absoluteUrl(ctx, path));
        try {
            Glide.with(ctx).load(url)
                .override(1600, 1600)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .dontAnimate()
                .into(holder.preview);
        } catch (Exception ignore) { }
        if (alarming) {
            // SRC_ATOP tints only the image's drawn pixels, leaving transparent areas untouched.
            holder.preview.setColorFilter(0x55FF5252, PorterDuff.Mode.SRC_ATOP);
            startRnTwitch(holder);
        } else {
            holder.preview.clearColorFilter();
        }
    }

    private void startRnTwitch(@NonNull Holder holder) {
        if (holder.preview == null) return;
        // Cancel any running shake first so two animators never drive the same view.
        stopRnTwitch(holder);
        // Shakes 5 mm each way from centre. Each sweep takes 160 ms and reverses endlessly, so one
        // full left-right cycle is 320 ms.
        float px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_MM, 5f, ctx.getResources().getDisplayMetrics());
        holder.rnTwitchAnim = ObjectAnimator.ofFloat(holder.preview, View.TRANSLATION_X, -px, px);
        holder.rnTwitchAnim.setDuration(160);
        holder.rnTwitchAnim.setRepeatMode(ValueAnimator.REVERSE);
        holder.rnTwitchAnim.setRepeatCount(ValueAnimator.INFINITE);
        holder.rnTwitchAnim.start();
    }

    private void stopRnTwitch(@NonNull Holder holder) {
        if (holder.rnTwitchAnim != null) {
            holder.rnTwitchAnim.cancel();
            holder.rnTwitchAnim = null;
        }
        if (holder.preview != null) {
            // Reset the offset, because cancel leaves the view wherever the animation was.
            holder.preview.setTranslationX(0f);
        }
    }

    private void stopRnLivePoll(@NonNull Holder holder) {
        if (holder.rnPollRunnable != null) {
            RN_POLL_HANDLER.removeCallbacks(holder.rnPollRunnable);
            holder.rnPollRunnable = null;
        }
        holder.rnPollRoomId = null;
    }

    /**
     * Polls on a loop. Each tick runs on the main thread, hands the fetch to the worker, and posts
     * the UI update back to the main thread. The worker then schedules the next tick 1200 ms
     * later, so ticks never overlap.
     */
    private void startRnLivePoll(@NonNull Holder holder, @NonNull String roomId) {
        stopRnLivePoll(holder);
        holder.rnPollRoomId = roomId;
        Runnable tick = new Runnable() {
            @Override public void run() {
                // The room-id check cancels a tick when stopRnLivePoll ran or the holder was
                // rebound to another room after this tick was queued.
                if (holder.rnPollRoomId == null || !roomId.equals(holder.rnPollRoomId)) return;
                String tok = SessionPrefs.getToken(ctx);
                if (TextUtils.isEmpty(tok)) {
                    // Without a session token nothing is fetched, and the tick retries every 2 s
                    // until one appears.
                    RN_POLL_HANDLER.postDelayed(this, 2000);
                    return;
                }
                RN_POLL_EXEC.execute(() -> {
                    try {
                        LansarelApi.RadioNannyRoom st = LansarelApi.fetchRadioNannyState(
                            ctx, tok, roomId);
                        RN_POLL_HANDLER.post(() -> {
                            // Checked again here because the holder may have been rebound while
                            // the fetch was in flight.
                            if (holder.rnPollRoomId == null || !roomId.equals(holder.rnPollRoomId)) return;
                            // Polling stops for good once duty is off or the room status is
                            // "ended". The poster goes back to the calm image and the label shows
                            // the duty-off text.
                            if (!st.dutyActive || "ended".equals(st.status)) {
                                stopRnLivePoll(holder);
                                RadioNannySession.clear();
                                applyRnInvitePosterMood(holder, false);
                                if (holder.rnThresholdLabel != null) {
                                    holder.rnThresholdLabel.setText(
                                        ctx.getString(R.string.radio_nanny_level_fmt, st.level, st.threshold)
                                            + " · " + ctx.getString(R.string.radio_nanny_duty_off));
                                }
                                return;
                            }
                            if (holder.rnLiveLevel != null) {
                                holder.rnLiveLevel.setThresholdPercent(st.threshold);
                                holder.rnLiveLevel.pushLevel(st.level);
                            }
                            if (holder.rnSchedule10m != null) {
                                holder.rnSchedule10m.setDetectionOnly(true);
                                holder.rnSchedule10m.setFromSchedule(st.schedule10m);
                                holder.rnSchedule10m.setThreshold(st.threshold);
                            }
                            if (holder.rnScheduleView != null) {
                                holder.rnScheduleView.setDetectionOnly(true);
                                holder.rnScheduleView.setFromSchedule(st.schedule24h);
                                holder.rnScheduleView.setThreshold(st.threshold);
                            }
                            if (holder.rnThresholdLabel != null) {
                                holder.rnThresholdLabel.setText(
                                    ctx.getString(R.string.radio_nanny_level_fmt, st.level, st.threshold)
                                        + (st.alarming ? " · плач" : ""));
                            }
                            // The poster also switches to the alarming look when this user still
                            // owes an acknowledgement, not only while the room is alarming.
                            applyRnInvitePosterMood(holder, st.alarming || st.needsMyAck);
                        });
                    } catch (Exception ignore) { }
                    // A failed fetch is swallowed but still reschedules. Polling stops only when
                    // the room id is cleared or changed, or this tick was replaced.
                    if (holder.rnPollRoomId != null && roomId.equals(holder.rnPollRoomId)
                            && holder.rnPollRunnable == this) {
                        RN_POLL_HANDLER.postDelayed(this, 1200);
                    }
                });
            }
        };
        // Kept on the holder so stopRnLivePoll can remove the pending callback. Together with
        // clearing the room id, this stops the loop.
        holder.rnPollRunnable = tick;
        RN_POLL_HANDLER.post(tick);
    }

    private void bindChildReplyChips(@NonNull Holder holder, @NonNull ChatMessage msg) {
        if (holder.repliesScroll == null || holder.repliesRow == null) return;
        // Old chips are removed first because the row is reused across messages.
        holder.repliesRow.removeAllViews();
        List<String> children = msg.id != null ? repliesByParentId.get(msg.id) : null;
        if (children == null || children.isEmpty()) {
            holder.repliesScroll.setVisibility(View.GONE);
            return;
        }
        Context c = holder.itemView.getContext();
        float d = c.getResources().getDisplayMetrics().density;
        int px8 = Math.round(8 * d);
        int px4 = Math.round(4 * d);
        int px6 = Math.round(6 * d);
        int idx = 0;
        for (String cid : children) {
            // Null or empty ids are skipped without using a number. For ids ["a", "", "b"] the
            // chips read ↩1 and ↩2.
            if (cid == null || cid.isEmpty()) continue;
            idx++;
            TextView chip = new TextView(c);
            chip.setText("↩" + idx);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            chip.setTextColor(0xFFBBDEFB);
            chip.setBackgroundColor(0x4432424F);
            chip.setPadding(px8, px4, px8, px4);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only chips after the first get a leading gap.
            if (idx > 1) lp.setMarginStart(px6);
            chip.setLayoutParams(lp);
            chip.setContentDescription(c.getString(R.string.chat_reply_jump_chip_cd, idx));
            final String targetId = cid;
            chip.setOnClickListener(v -> {
                if (onReplyPreviewClick != null) {
                    onReplyPreviewClick.onReplyPreviewClick(targetId);
                }
            });
            holder.repliesRow.addView(chip);
        }
        // If every child id was empty, no chip was added and the strip stays hidden.
        holder.repliesScroll.setVisibility(holder.repliesRow.getChildCount() > 0
            ? View.VISIBLE : View.GONE);
    }

    private void hideLinkPreview(@NonNull Holder holder) {
        if (holder.linkPreviewWrap != null) {
            holder.linkPreviewWrap.setVisibility(View.GONE);
            holder.linkPreviewWrap.setOnClickListener(null);
        }
        if (holder.linkPreviewImage != null) {
            try {
                // Clearing cancels any pending load, so a late result cannot land in a recycled
                // row. Errors are ignored.
                Glide.with(holder.itemView.getContext()).clear(holder.linkPreviewImage);
            } catch (Exception ignore) { }
            holder.linkPreviewImage.setImageDrawable(null);
            holder.linkPreviewImage.setVisibility(View.GONE);
        }
        if (holder.linkPreviewTitle != null) holder.linkPreviewTitle.setText("");
        if (holder.linkPreviewSummary != null) {
            holder.linkPreviewSummary.setText("");
            holder.linkPreviewSummary.setVisibility(View.GONE);
        }
        if (holder.linkPreviewSite != null) holder.linkPreviewSite.setText("");
    }

    /**
     * Shows or hides the link preview from meta.linkPreview. Every branch resets what it changes,
     * because holders are reused.
     */
    private void bindLinkPreviewCard(Holder h, ChatMessage item) {
        if (h.linkPreviewWrap == null) {
            return;
        }
        JSONObject meta = item.meta != null ? item.meta.optJSONObject("linkPreview") : null;
        if (meta == null) {
            hideLinkPreview(h);
            return;
        }
        String url = meta.optString("url", "").trim();
        String title = meta.optString("title", "").trim();
        String desc = meta.optString("summary", "").trim();
        String siteName = meta.optString("siteName", "").trim();
        String imageUrl = meta.optString("imageUrl", "").trim();
        // The card is hidden only when all four fields are blank. A preview with just a URL still
        // shows, with the URL as its title and site.
        if (title.isEmpty() && desc.isEmpty() && imageUrl.isEmpty() && url.isEmpty()) {
            hideLinkPreview(h);
            return;
        }
        h.linkPreviewWrap.setVisibility(View.VISIBLE);
        if (h.linkPreviewTitle != null) {
            h.linkPreviewTitle.setText(title.isEmpty() ? url : title);
        }
        if (h.linkPreviewSummary != null) {
            if (!desc.isEmpty()) {
                h.linkPreviewSummary.setVisibility(View.VISIBLE);
                h.linkPreviewSummary.setText(desc);
            } else {
                h.linkPreviewSummary.setVisibility(View.GONE);
                h.linkPreviewSummary.setText("");
            }
        }
        if (h.linkPreviewSite != null) {
            h.linkPreviewSite.setText(!siteName.isEmpty() ? siteName : url);
        }
        Context ctx = h.itemView.getContext();
        boolean lansarelCardLink = isLansarelCardLinkPreview(url, siteName);
        if (h.linkPreviewImage != null) {
            if (!imageUrl.isEmpty()) {
                h.linkPreviewImage.setVisibility(View.VISIBLE);
                // Absolute http(s) URLs are loaded as they are; any other value is resolved by
                // LansarelApi.absoluteUrl.
                String loadUrl = imageUrl.startsWith("http://") || imageUrl.startsWith("https://")
                        ? imageUrl
                        : LansarelApi.absoluteUrl(ctx, imageUrl);
                try {
                    // The holder may be recycled, so any Glide load still pending for this view is
                    // cleared first; otherwise an older image could land in this preview.
                    com.bumptech.glide.Glide.with(ctx).clear(h.linkPreviewImage);
                    float d = ctx.getResources().getDisplayMetrics().density;
                    // 72dp in pixels. At density 2.0 this is 144px.
                    int size = Math.round(72f * d);
                    ViewGroup.LayoutParams lp = h.linkPreviewImage.getLayoutParams();
                    // Both branches set size, bounds, scale type and padding, because the same
                    // ImageView is reused for either kind of preview.
                    if (lansarelCardLink) {
                        if (lp != null) {
                            lp.width = size;
                            lp.height = size;
                            h.linkPreviewImage.setLayoutParams(lp);
                        }
                        h.linkPreviewImage.setAdjustViewBounds(false);
                        h.linkPreviewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        int p = Math.round(10f * d);
                        h.linkPreviewImage.setPadding(p, p, p, Math.round(4f * d));
                        com.bumptech.glide.Glide.with(ctx)
                                .load(loadUrl)
                                .circleCrop()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .dontAnimate()
                                .into(h.linkPreviewImage);
                    } else {
                        if (lp != null) {
                            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            h.linkPreviewImage.setLayoutParams(lp);
                        }
                        h.linkPreviewImage.setAdjustViewBounds(true);
                        h.linkPreviewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        h.linkPreviewImage.setPadding(0, 0, 0, 0);
                        com.bumptech.glide.Glide.with(ctx)
                                .load(loadUrl)
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .dontAnimate()
                                .into(h.linkPreviewImage);
                    }
                } catch (Exception ignored) {
                    // If building the request throws, only the image is hidden and the rest of the
                    // card stays visible.
                    h.linkPreviewImage.setVisibility(View.GONE);
                }
            } else {
                try {
                    com.bumptech.glide.Glide.with(ctx).clear(h.linkPreviewImage);
                } catch (Exception ignored) {
                }
                h.linkPreviewImage.setImageDrawable(null);
                h.linkPreviewImage.setVisibility(View.GONE);
            }
        }
        if (!url.isEmpty()) {
            h.linkPreviewWrap.setOnClickListener(v -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Failures to start the viewer, such as no handler for the URI, are swallowed.
                    v.getContext().startActivity(intent);
                } catch (Exception ignored) {
                }
            });
        } else {
            // Clearing the listener keeps a recycled holder from opening the previous message's
            // link.
            h.linkPreviewWrap.setOnClickListener(null);
        }
    }

    // True when the preview points at an in-app card page; such previews get a round avatar-style image.
    private static boolean isLansarelCardLinkPreview(String url, String siteName) {
        // With site name "Lansarel" (trimmed, any case), any "/card" in the URL matches; otherwise
        // the URL must contain "/card?" or "/card.html?" or end with "/card". For example,
        // ".../card#x" matches only with that site name.
        if (siteName != null && siteName.trim().equalsIgnoreCase("Lansarel")) {
            String u = url != null ? url.toLowerCase(Locale.US) : "";
            if (u.contains("/card")) {
                return true;
            }
        }
        if (url == null || url.isEmpty()) {
            return false;
        }
        String u = url.toLowerCase(Locale.US);
        return u.contains("/card?") || u.contains("/card.html?") || u.endsWith("/card");
    }

    /**
     * Rebuilds the offer card from scratch on every bind. When the message has no offer, the card
     * is hidden and its strike cleared.
     */
    private void bindBhOfferCard(Holder h, ChatMessage item, boolean isOut) {
        if (h.bhOfferHost == null) {
            return;
        }
        JSONObject offer = BaraholkaOfferHelper.offerOf(item);
        // The host is emptied before the null check, so a recycled holder never keeps the views of
        // a previous offer card.
        h.bhOfferHost.removeAllViews();
        if (offer == null) {
            h.bhOfferHost.setVisibility(View.GONE);
            if (h.bhOfferWrap != null) {
                h.bhOfferWrap.setVisibility(View.GONE);
            }
            if (h.bhOfferStrike != null) {
                h.bhOfferStrike.setStrike(0, 0, false);
            }
            return;
        }
        if (h.bhOfferWrap != null) {
            h.bhOfferWrap.setVisibility(View.VISIBLE);
        }
        h.bhOfferHost.setVisibility(View.VISIBLE);
        // The offer card replaces the photo, preview, video and body of this message.
        if (h.photoHost != null) {
            h.photoHost.setVisibility(View.GONE);
        }
        h.preview.setVisibility(View.GONE);
        if (h.videoWrap != null) {
            h.videoWrap.setVisibility(View.GONE);
        }
        if (h.body != null) {
            h.body.setVisibility(View.GONE);
        }
        Context ctx = h.itemView.getContext();
        float d = ctx.getResources().getDisplayMetrics().density;
        String kind = offer.optString("kind");
        boolean trade = "trade".equalsIgnoreCase(kind);
        boolean reply = "reply".equalsIgnoreCase(kind);

        // The card is 78% of the screen width, truncated by Math.round. On a 1080px screen this
        // gives 842px.
        int cardW = Math.round(ctx.getResources().getDisplayMetrics().widthPixels * 0.78f);
        TextView headline = new TextView(ctx);
        // A missing or unknown kind shows the "buy" headline.
        if ("gift".equalsIgnoreCase(kind)) {
            headline.setText(R.string.bh_offer_kind_gift);
        } else if (trade) {
            headline.setText(R.string.bh_offer_kind_trade);
        } else if (reply) {
            headline.setText(R.string.bh_offer_kind_reply);
        } else {
            headline.setText(R.string.bh_offer_kind_buy);
        }
        headline.setTextColor(0xFFE65100);
        headline.setTextSize(14f);
        headline.setTypeface(headline.getTypeface(), android.graphics.Typeface.BOLD);
        headline.setPadding(0, 0, 0, (int) (6f * d));
        LinearLayout.LayoutParams lpHead = new LinearLayout.LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT);
        h.bhOfferHost.addView(headline, lpHead);

        h.bhOfferHost.addView(makeBhOfferLabel(ctx, d, ctx.getString(R.string.bh_offer_my_product)));
        // The photo falls back to the message's media URL, and the quantity defaults to "1".
        h.bhOfferHost.addView(makeBhOfferThumb(ctx, d,
                offer.optString("photoUrl", item.mediaUrl != null ? item.mediaUrl : ""),
                offer.optString("productName", ""),
                offer.optString("productCode", ""),
                offer.optString("takeQty", "1"),
                v -> {
                    // The listener is read when the tap happens. Without a listener, the helper
                    // opens the product directly.
                    OnBaraholkaOfferListener listener = onBaraholkaOfferListener;
                    if (listener != null) {
                        listener.onOpenSellerProduct(item);
                    } else {
                        BaraholkaOfferHelper.openSellerProduct(ctx, item);
                    }
                }));

        JSONArray offerItems = BaraholkaOfferHelper.offerItemsOf(offer);
        if (offerItems.length() > 0) {
            h.bhOfferHost.addView(makeBhOfferLabel(ctx, d, ctx.getString(R.string.bh_offer_for_trade)));
            for (int oi = 0; oi < offerItems.length(); oi++) {
                JSONObject oit = offerItems.optJSONObject(oi);
                // Array entries that are not objects are skipped.
                if (oit == null) {
                    continue;
                }
                h.bhOfferHost.addView(makeBhOfferThumb(
                        ctx,
                        d,
                        oit.optString("photoUrl", ""),
                        oit.optString("productName", ""),
                        oit.optString("productCode", ""),
                        oit.optString("quantity", "1"),
                        v -> BaraholkaOfferHelper.openBuyerItem(ctx, item, oit)));
            }
        }

        // Replies prefer the message text; other offers fall back to it only without a comment.
        String comment = offer.optString("comment", "").trim();
        if (comment.isEmpty()) {
            comment = item.text != null ? item.text.trim() : "";
        }
        if (reply && item.text != null && !item.text.trim().isEmpty()) {
            comment = item.text.trim();
        }
        if (!comment.isEmpty()) {
            TextView commentView = new TextView(ctx);
            commentView.setText(comment);
            commentView.setTextColor(0xFF1A2332);
            commentView.setTextSize(14f);
            commentView.setPadding(0, (int) (8f * d), 0, 0);
            LinearLayout.LayoutParams lpComment =
                    new LinearLayout.LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT);
            h.bhOfferHost.addView(commentView, lpComment);
        }

        LinearLayout presets = new LinearLayout(ctx);
        presets.setOrientation(LinearLayout.VERTICAL);
        presets.setPadding(0, (int) (8f * d), 0, 0);
        addBhPreset(presets, ctx, d, ctx.getString(R.string.bh_offer_open_product), v -> {
            OnBaraholkaOfferListener listener = onBaraholkaOfferListener;
            if (listener != null) {
                listener.onOpenSellerProduct(item);
            } else {
                BaraholkaOfferHelper.openSellerProduct(ctx, item);
            }
        });
        // Quick replies appear only on incoming offers that are not replies, and only if a
        // listener is set when binding.
        if (!isOut && !reply && onBaraholkaOfferListener != null) {
            String[] presetLabels = ctx.getResources().getStringArray(R.array.bh_offer_quick_replies);
            for (String preset : presetLabels) {
                addBhPreset(presets, ctx, d, preset, v -> onBaraholkaOfferListener.onQuickReply(item, preset));
            }
            addBhPreset(presets, ctx, d, ctx.getString(R.string.bh_quick_reply), v -> onBaraholkaOfferListener.onComposeReply(item));
        }
        LinearLayout.LayoutParams lpPresets =
                new LinearLayout.LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT);
        h.bhOfferHost.addView(presets, lpPresets);

        // Strike styles are looked up by message id, so messages without an id are never struck.
        StrikeStyle strike = item.id != null ? strikeStyles.get(item.id) : null;
        if (h.bhOfferStrike != null) {
            if (strike != null) {
                final int strikeColor = strike.color;
                final int strikeKind = strike.type;
                h.bhOfferStrike.setStrike(strikeColor, strikeKind, true);
                if (h.bhOfferWrap != null) {
                    // The strike is applied now and again from a runnable posted to the wrap,
                    // which runs after this bind returns; the posted copy checks bhOfferStrike
                    // again before using it.
                    h.bhOfferWrap.post(() -> {
                        if (h.bhOfferStrike != null) {
                            h.bhOfferStrike.setStrike(strikeColor, strikeKind, true);
                        }
                    });
                }
            } else {
                // An explicit reset is needed because a recycled holder may still carry the strike
                // of another message.
                h.bhOfferStrike.setStrike(0, 0, false);
            }
        }
    }

    private TextView makeBhOfferLabel(Context ctx, float d, String text) {
        TextView view = new TextView(ctx);
        view.setText(text);
        view.setTextColor(0xFFE65100);
        view.setTextSize(13f);
        view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
        view.setPadding(0, (int) (8f * d), 0, (int) (4f * d));
        return view;
    }

    /**
     * Adds one full-width chip with a 4dp top margin below the previous one.
     */
    private void addBhPreset(LinearLayout host, Context ctx, float d, String text, View.OnClickListener l) {
        TextView chip = new TextView(ctx);
        chip.setText(text);
        chip.setTextColor(0xFF0D47A1);
        chip.setTextSize(13f);
        chip.setTypeface(chip.getTypeface(), android.graphics.Typeface.BOLD);
        int px = (int) (10f * d);
        int py = (int) (8f * d);
        chip.setPadding(px, py, px, py);
        chip.setBackgroundColor(0xFFE3F2FD);
        chip.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (4f * d);
        host.addView(chip, lp);
    }

    /**
     * Builds one product row. The row, block, thumbnail, name and code all share one click
     * listener, so a tap anywhere on them opens the product.
     */
    private LinearLayout makeBhOfferThumb(
            Context ctx,
            float d,
            String photoUrl,
            String productName,
            String productCode,
            String quantity,
            View.OnClickListener onOpenProduct) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams rowLp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.bottomMargin = (int) (8f * d);
        row.setLayoutParams(rowLp);
        row.setClickable(true);
        row.setFocusable(true);
        row.setOnClickListener(onOpenProduct);

        LinearLayout block = new LinearLayout(ctx);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setClickable(true);
        block.setFocusable(true);
        block.setOnClickListener(onOpenProduct);

        ImageView thumb = new ImageView(ctx);
        // The 88dp square is truncated by the cast. At density 1.5 this is 132px.
        int size = (int) (88f * d);
        LinearLayout.LayoutParams thumbLp = new LinearLayout.LayoutParams(size, size);
        thumb.setLayoutParams(thumbLp);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackgroundColor(0xFFCFD8DC);
        thumb.setClickable(true);
        thumb.setFocusable(true);
        thumb.setOnClickListener(onOpenProduct);
        // This URL always goes through absoluteUrl. If the load fails, the grey background stays
        // in place.
        String url = photoUrl != null ? photoUrl.trim() : "";
        if (!url.isEmpty()) {
            try {
                String abs = LansarelApi.absoluteUrl(ctx, url);
                com.bumptech.glide.Glide.with(ctx).load(abs).centerCrop().into(thumb);
            } catch (Exception ignored) {
            }
        }
        block.addView(thumb);

        // Blank name, code or quantity fields are left out of the row rather than shown empty.
        if (productName != null && !productName.trim().isEmpty()) {
            TextView name = new TextView(ctx);
            name.setText(productName.trim());
            name.setTextColor(0xFF1A2332);
            name.setTextSize(11f);
            name.setTypeface(name.getTypeface(), android.graphics.Typeface.BOLD);
            name.setMaxLines(2);
            name.setPadding(0, (int) (3f * d), 0, 0);
            name.setOnClickListener(onOpenProduct);
            block.addView(name);
        }
        if (productCode != null && !productCode.trim().isEmpty()) {
            TextView code = new TextView(ctx);
            code.setText(ctx.getString(R.string.bh_product_code, productCode.trim()));
            code.setTextColor(0xFF546E7A);
            code.setTextSize(10f);
            code.setOnClickListener(onOpenProduct);
            block.addView(code);
        }
        row.addView(block);

        if (quantity != null && !quantity.trim().isEmpty()) {
            TextView qty = new TextView(ctx);
            qty.setText(ctx.getString(R.string.bh_offer_qty_times, quantity.trim()));
            qty.setTextColor(0xFFBF360C);
            qty.setTextSize(22f);
            qty.setTypeface(qty.getTypeface(), android.graphics.Typeface.BOLD);
            LinearLayout.LayoutParams qtyLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            qtyLp.setMarginStart((int) (6f * d));
            row.addView(qty, qtyLp);
        }
        return row;
    }

    /**
     * Кликабельные чипы реакций под сообщением. Тап — переключить реакцию автора текущего
     * аккаунта (если уже стоит, то снять). Длинный тап — превью кастомной реакции.
     */
    private void bindReactionsRow(Holder holder, ChatMessage m) {
        if (holder.reactionsWrap == null) return;
        // Holders are reused, so chips and rows from the previous message are removed before
        // rebuilding.
        holder.reactionsWrap.removeAllViews();
        // Messages without an id show no reaction row.
        if (m.id == null || m.id.isEmpty()) {
            holder.reactionsWrap.setVisibility(View.GONE);
            return;
        }
        // This local context is the item view's context and shadows the ctx field.
        final Context ctx = holder.itemView.getContext();
        final float d = ctx.getResources().getDisplayMetrics().density;
        final int padH = Math.round(8f * d);
        final int padV = Math.round(3f * d);
        final int gapX = Math.round(4f * d);
        final int gapY = Math.round(4f * d);
        // The row budget is 82% of the screen width, not the measured parent width. On a 1080 px
        // screen that gives 886 px.
        final int parentContentWidth = Math.round(ctx.getResources().getDisplayMetrics().widthPixels * 0.82f);
        final ArrayList<View> items = new ArrayList<>();
        Map<String, List<String>> reactions = m.reactions;
        if (reactions != null) {
            for (Map.Entry<String, List<String>> e : reactions.entrySet()) {
                String emoji = e.getKey();
                List<String> authors = e.getValue();
                if (emoji == null || emoji.isEmpty() || authors == null || authors.isEmpty()) continue;
                boolean mineSet = m.hasMyReaction(emoji, myPhone);

                LinearLayout chip = new LinearLayout(ctx);
                chip.setOrientation(LinearLayout.HORIZONTAL);
                chip.setGravity(android.view.Gravity.CENTER_VERTICAL);
                chip.setPadding(padH, padV, padH, padV);
                ReactionCustomStickersPrefs.Item custom = ReactionCustomStickersPrefs.findByReactionKey(ctx, emoji);
                boolean hasImage = custom != null && custom.imageJpegBase64 != null && !custom.imageJpegBase64.isEmpty();
                boolean isCyrillicMarker = false;
                for (int i = 0; i < emoji.length(); i++) {
                    char ch = emoji.charAt(i);
                    // Any character in the U+0400..U+04FF block switches the chip to sticker
                    // style: up to 3 lines, bold and smaller text.
                    if (ch >= 'Ѐ' && ch <= 'ӿ') {
                        isCyrillicMarker = true;
                        break;
                    }
                }
                boolean stickerStyle = hasImage || isCyrillicMarker;
                if (hasImage) {
                    Bitmap bm = ReactionCustomStickersPrefs.decodeImage(custom.imageJpegBase64);
                    if (bm != null) {
                        ImageView iv = new ImageView(ctx);
                        int iconSize = Math.round(22f * d);
                        LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(iconSize, iconSize);
                        ivLp.setMarginEnd(Math.round(4f * d));
                        iv.setLayoutParams(ivLp);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        iv.setImageBitmap(bm);
                        chip.addView(iv);
                    }
                }
                // Custom text replaces the key only when the sticker also has an image. A leading
                // "✨ " is two chars, so substring(2) drops the marker and its space.
                String displayText = hasImage && custom != null && custom.text != null && !custom.text.trim().isEmpty() ? custom.text.trim() : (emoji.startsWith("✨ ") ? emoji.substring(2).trim() : emoji);
                TextView tv = new TextView(ctx);
                tv.setText(displayText + " " + authors.size());
                tv.setMaxLines(stickerStyle ? 3 : 1);
                tv.setSingleLine(!stickerStyle);
                // The label cap is the row budget minus 48dp, but never below 96dp. At d = 3 on a
                // 1080 px screen, that is 886 - 144 = 742 px.
                tv.setMaxWidth(Math.max(Math.round(96f * d), parentContentWidth - Math.round(48f * d)));
                tv.setEllipsize(null);
                tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, stickerStyle ? 12f : 13f);
                tv.setTextColor(android.graphics.Color.parseColor(stickerStyle ? "#FFF8FAFC" : "#FFE6EDF3"));
                if (stickerStyle) tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
                chip.addView(tv);

                // Show at most 4 author avatars. Blank phones are skipped and do not count toward
                // the 4; the count text above still uses the full list size.
                int avatarShown = 0;
                for (String authorPhone : authors) {
                    if (authorPhone == null || authorPhone.trim().isEmpty()) continue;
                    if (avatarShown >= 4) break;
                    ImageView avatar = makeReactionAvatarView(ctx, authorPhone.trim(), d);
                    if (avatar == null) continue;
                    chip.addView(avatar);
                    avatarShown++;
                }

                chip.setBackgroundResource(mineSet ? R.drawable.bg_chat_react_chip_mine : R.drawable.bg_chat_react_chip);
                final String toggleEmoji = emoji;
                // Taps are ignored while no reaction listener is set.
                chip.setOnClickListener(v -> {
                    if (onReactionListener != null) onReactionListener.onToggleReaction(m, toggleEmoji);
                });
                final ReactionCustomStickersPrefs.Item previewItem = custom;
                // Returning true consumes the long press so the tap toggle does not also fire.
                chip.setOnLongClickListener(v -> {
                    showReactionPreview(ctx, m, toggleEmoji, previewItem);
                    return true;
                });

                items.add(chip);
            }
        }
        if (items.isEmpty()) {
            holder.reactionsWrap.setVisibility(View.GONE);
            return;
        }
        // Simple "flow wrap": measure items and place them into horizontal rows inside
        // a vertical container. This keeps long group/emoji labels fully visible.
        LinearLayout currentRow = null;
        int currentRowWidth = 0;
        for (View item : items) {
            // Measure with UNSPECIFIED to get each chip's natural width before it has a parent,
            // since the rows are built by hand.
            item.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            int itemWidth = item.getMeasuredWidth();
            // Clamp the measured width so a chip wider than the budget sits alone on its own row
            // instead of pushing every later chip to a new row.
            if (itemWidth > parentContentWidth) itemWidth = parentContentWidth;
            // A new row starts when there is none yet, or when the current row already holds a
            // chip and gap plus chip would pass the budget. With d = 3, a budget of 886 and a gap
            // of 12, a row at 800 px and a 100 px chip gives 912, so the chip wraps. A chip is
            // always placed on an empty row, however wide it is.
            if (currentRow == null || (currentRowWidth > 0 && currentRowWidth + gapX + itemWidth > parentContentWidth)) {
                currentRow = new LinearLayout(ctx);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                currentRow.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only rows after the first get a top gap.
                if (holder.reactionsWrap.getChildCount() > 0) rowLp.topMargin = gapY;
                holder.reactionsWrap.addView(currentRow, rowLp);
                currentRowWidth = 0;
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The gap goes before every chip except the first in a row. The width sum below adds
            // it the same way.
            if (currentRowWidth > 0) lp.setMargins(gapX, 0, 0, 0);
            currentRow.addView(item, lp);
            currentRowWidth += (currentRowWidth > 0 ? gapX : 0) + itemWidth;
        }
        holder.reactionsWrap.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog needs an Activity. When the context does not unwrap to one, the preview is
     * silently skipped.
     */
    private void showReactionPreview(Context ctx, ChatMessage message, String emoji, ReactionCustomStickersPrefs.Item item) {
        Activity act = findHostActivity(ctx);
        if (act == null) return;
        float d = ctx.getResources().getDisplayMetrics().density;
        int pad = Math.round(12f * d);
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable sheet = new GradientDrawable();
        sheet.setColor(0xFF1A2332);
        sheet.setCornerRadius(14f * d);
        root.setBackground(sheet);

        ImageView img = new ImageView(act);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setAdjustViewBounds(true);
        img.setBackgroundColor(0xFF263238);
        android.util.DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        int maxImageWidth = Math.max(Math.round(180f * d),
                Math.round(displayMetrics.widthPixels * 0.86f) - pad * 2);
        int maxImageHeight = Math.max(Math.round(180f * d),
                Math.round(displayMetrics.heightPixels * 0.62f));
        LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(
                maxImageWidth, Math.round(220f * d));
        imgLp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        root.addView(img, imgLp);
        if (item != null && !TextUtils.isEmpty(item.imageJpegBase64)) {
            android.graphics.Bitmap bm = ReactionCustomStickersPrefs.decodeImage(item.imageJpegBase64);
            // If decoding fails, the image view keeps its initial maxImageWidth x 220dp size and
            // shows only its background color.
            if (bm != null && bm.getWidth() > 0 && bm.getHeight() > 0) {
                // One factor scales the bitmap to fit both bounds, keeping its aspect ratio, and
                // it also enlarges small images. A 100x100 bitmap with bounds 900x1200 gives fit
                // 9, so it is drawn at 900x900.
                float fit = Math.min(
                        (float) maxImageWidth / (float) bm.getWidth(),
                        (float) maxImageHeight / (float) bm.getHeight());
                if (fit <= 0f) fit = 1f;
                int drawW = Math.max(1, Math.round(bm.getWidth() * fit));
                int drawH = Math.max(1, Math.round(bm.getHeight() * fit));
                imgLp.width = drawW;
                imgLp.height = drawH;
                img.setLayoutParams(imgLp);
                img.setImageBitmap(bm);
            }
        } else {
            imgLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            imgLp.height = Math.round(160f * d);
            img.setLayoutParams(imgLp);
            img.setImageResource(R.drawable.ic_rate_create_photo);
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        TextView title = new TextView(act);
        // Unlike the chip label, custom text is used here even when the sticker has no image.
        String label = item != null && !TextUtils.isEmpty(item.text) ? item.text.trim() : (emoji.startsWith("✨ ") ? emoji.substring(2).trim() : emoji);
        title.setText(label);
        title.setTextColor(0xFFE6EDF3);
        title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 17f);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        title.setPadding(0, Math.round(10f * d), 0, Math.round(8f * d));
        root.addView(title);

        LinearLayout actions = new LinearLayout(act);
        actions.setOrientation(LinearLayout.VERTICAL);
        root.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog dlg = new AlertDialog.Builder(act).setView(root).create();
        // A transparent window background lets the rounded sheet drawable show as the dialog's
        // shape.
        if (dlg.getWindow() != null) dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        Runnable dismiss = () -> { try { dlg.dismiss(); } catch (Exception ignored) { } };
        addReactionPreviewBtn(act, actions, d, R.drawable.ic_cam_back_photo, R.string.chat_rate_preview_back, dismiss);
        // Edit the sticker in place when the user may edit it. Otherwise fall back to the reaction
        // picker for this message.
        addReactionPreviewBtn(act, actions, d, R.drawable.ic_rate_replace_photo, R.string.chat_rate_preview_replace, () -> {
            dismiss.run();
            if (item != null && item.canEdit(act)) {
                // On completion, rebind every item so chips pick up the changed sticker.
                ChatRateReactionPopup.openEditor(act, item, () -> notifyDataSetChanged());
            } else if (onReactionListener != null) {
                onReactionListener.onOpenReactionPicker(message);
            }
        });
        // The sticker is removed only if it is editable. The current user's own reaction is then
        // dropped whenever it is set, whether or not the sticker was editable.
        addReactionPreviewBtn(act, actions, d, R.drawable.ic_chat_act_delete_photo, R.string.chat_rate_preview_delete, () -> {
            dismiss.run();
            if (item != null && item.canEdit(act)) {
                ChatRateReactionPopup.removeSticker(act, item, () -> notifyDataSetChanged());
            }
            if (onReactionListener != null && message.hasMyReaction(emoji, myPhone)) {
                onReactionListener.onToggleReaction(message, emoji);
            }
        });

        // The window size is set after show(), because the dialog window is laid out at show time.
        // Width is the smaller of 94% of the screen and 420dp.
        try {
            dlg.show();
            if (dlg.getWindow() != null) {
                int dialogWidth = Math.min(
                        Math.round(displayMetrics.widthPixels * 0.94f),
                        Math.round(420f * d));
                dlg.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds one full-width action row. Only rows after the first get a top margin.
     */
    private static void addReactionPreviewBtn(Activity act, LinearLayout actions, float d, int iconRes,
                                              int labelRes, Runnable onTap) {
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int p = Math.round(8f * d);
        row.setPadding(p, p, p, p);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFECEFF1);
        bg.setCornerRadius(10f * d);
        row.setBackground(bg);

        ImageView icon = new ImageView(act);
        int iconSize = Math.round(40f * d);
        icon.setImageResource(iconRes);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView tv = new TextView(act);
        tv.setText(labelRes);
        tv.setTextColor(0xFF1B2838);
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15f);
        tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(0, -2, 1f);
        tvLp.setMarginStart(Math.round(12f * d));
        row.addView(tv, tvLp);
        row.setClickable(true);
        row.setFocusable(true);
        row.setOnClickListener(v -> onTap.run());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        if (actions.getChildCount() > 0) lp.topMargin = Math.round(6f * d);
        actions.addView(row, lp);
    }

    /**
     * Walk the ContextWrapper chain down to an Activity. Returns null for contexts without one,
     * such as the application context.
     */
    private static Activity findHostActivity(Context ctx) {
        Context c = ctx;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /**
     * Avatar taps report the trimmed phone to the sender-avatar listener, if one is set.
     */
    private ImageView makeReactionAvatarView(Context ctx, String authorPhone, float d) {
        int size = Math.round(18f * d);
        ImageView avatar = new ImageView(ctx);
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(size, size);
        avatarLp.setMarginStart(Math.round(4f * d));
        avatar.setLayoutParams(avatarLp);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        loadCircleAvatar(avatar, authorPhone);
        avatar.setOnClickListener(v -> {
            if (onSenderAvatarClick != null) onSenderAvatarClick.onSenderAvatarClick(authorPhone);
        });
        return avatar;
    }

    /**
     * Hides the view and drops its tap handler, tag and pending Glide load, so a reused view keeps
     * no earlier sender.
     */
    private void clearSenderAvatarView(ImageView view) {
        view.setVisibility(View.GONE);
        view.setOnClickListener(null);
        view.setTag(null);
        try {
            Glide.with(ctx).clear(view);
        } catch (Exception ignored) { }
    }

    /**
     * An empty myPhone makes no message mine. The sender is matched both in normalized form and
     * raw, and only raw when normalization returns null.
     */
    private boolean isMyMessage(ChatMessage m) {
        if (m == null) return false;
        String from = m.from == null ? "" : m.from.trim();
        if (myPhone.isEmpty()) return false;
        String fromNorm = LansarelApi.normalizePhone(from);
        if (fromNorm != null) return myPhone.equals(fromNorm) || myPhone.equals(from);
        return myPhone.equals(from);
    }

    /**
     * Unlike isMyMessage, only the normalized form is compared here, so a phone that fails
     * normalization is never self.
     */
    private boolean isSelfPhone(String phone) {
        if (phone == null || phone.trim().isEmpty() || myPhone.isEmpty()) return false;
        String normalized = LansarelApi.normalizePhone(phone.trim());
        return normalized != null && myPhone.equals(normalized);
    }

    /**
     * Sources are tried in order: the remote path, then the local avatar for the own account, then
     * the default icon. An exception from one source falls through to the next. The tag records
     * what was requested: a URL, "local:" plus the URI, or null.
     */
    private void loadCircleAvatar(ImageView view, String authorPhone) {
        // When remote media is skipped, no local avatar is tried either, and the default icon is
        // shown.
        if (UiSettingsPrefs.skipRemoteMedia(ctx)) {
            view.setTag(null);
            try {
                Glide.with(ctx).clear(view);
            } catch (Exception ignored) { }
            view.setImageResource(android.R.drawable.sym_def_app_icon);
            return;
        }
        String avatarPath = avatarPathForPhone(authorPhone);
        if (avatarPath != null && !avatarPath.isEmpty()) {
            try {
                String url = LansarelApi.avatarGlideUrl(ctx, avatarPath);
                view.setTag(url);
                Glide.with(ctx).load(url)
                    .circleCrop()
                    .placeholder(new ColorDrawable(0xFF90A4AE))
                    .error(android.R.drawable.sym_def_app_icon)
                    .into(view);
                return;
            } catch (Exception ignored) { }
        }
        if (isSelfPhone(authorPhone)) {
            Uri localAvatarUri = AvatarPrefs.getUri(ctx);
            if (localAvatarUri != null) {
                try {
                    view.setTag("local:" + localAvatarUri);
                    Glide.with(ctx).load(localAvatarUri)
                        .circleCrop()
                        .placeholder(new ColorDrawable(0xFF90A4AE))
                        .error(android.R.drawable.sym_def_app_icon)
                        .into(view);
                    return;
                } catch (Exception ignored) { }
            }
        }
        view.setTag(null);
        try {
            Glide.with(ctx).clear(view);
        } catch (Exception ignored) { }
        view.setImageResource(android.R.drawable.sym_def_app_icon);
    }

    /**
     * Avatar lookup order: the account's own server avatar, then the group peer map keyed by
     * normalized phone, then the contact list. Returns null when none has a non-blank value.
     */
    private String avatarPathForPhone(String authorPhone) {
        if (authorPhone == null || authorPhone.trim().isEmpty()) return null;
        String phone = authorPhone.trim();
        String normalized = LansarelApi.normalizePhone(phone);
        if (normalized != null && !myPhone.isEmpty() && myPhone.equals(normalized)) {
            String serverAvatar = AvatarPrefs.getServerAvatarUrl(ctx);
            if (serverAvatar != null && !serverAvatar.trim().isEmpty()) {
                return serverAvatar.trim();
            }
        }
        if (normalized != null && groupPeerAvatarByPhone != null) {
            String avt = groupPeerAvatarByPhone.get(normalized);
            if (avt != null && !avt.trim().isEmpty()) return avt.trim();
        }
        ContactItem c = ContactProfileDialog.findContactByPhone(authorPhone);
        if (c != null && c.avatarUrl != null && !c.avatarUrl.trim().isEmpty()) {
            return c.avatarUrl.trim();
        }
        return null;
    }

    /**
     * Clearing boundMessageId first marks the holder as unbound before its players, polls and
     * Glide loads are released.
     */
    @Override
    public void onViewRecycled(Holder h) {
        super.onViewRecycled(h);
        h.boundMessageId = null;
        stopRnLivePoll(h);
        stopRnTwitch(h);
        h.rationStripBindKey = null;
        releaseChatCirclePlayer(h);
        ChatRationBubblePlayer.onHolderRecycled(h);
        releaseAudioExo(h);
        try {
            Context c = h.itemView.getContext();
            Glide.with(c).clear(h.preview);
            Glide.with(c).clear(h.vf0);
            Glide.with(c).clear(h.vf1);
            Glide.with(c).clear(h.vf2);
            if (h.videoCirclePosterUnderlay != null) Glide.with(c).clear(h.videoCirclePosterUnderlay);
        } catch (Exception ignored) { }
    }

    /**
     * Forget the bound media first so a later bind does not treat the holder as still playing it.
     * Then release the player, detach it from the view and reset the poster to the placeholder. A
     * null holder is a no-op.
     */
    private void releaseChatCirclePlayer(Holder h) {
        if (h == null) return;
        h.circleBoundMediaPath = null;
        h.circleBoundClipUri = null;
        if (h.circleExo != null) {
            try {
                h.circleExo.release();
            } catch (Exception ignored) { }
            h.circleExo = null;
        }
        if (h.videoCirclePlayer != null) {
            try {
                h.videoCirclePlayer.setPlayer(null);
            } catch (Exception ignored) { }
        }
        if (h.videoCirclePosterUnderlay != null) {
            try {
                Glide.with(h.itemView.getContext()).clear(h.videoCirclePosterUnderlay);
            } catch (Exception ignored) { }
            h.videoCirclePosterUnderlay.setImageDrawable(
                    ContextCompat.getDrawable(h.itemView.getContext(), R.drawable.ic_chat_video_placeholder));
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

        // addLinks drops the link spans already set (markdown and media links): they are put back.
        URLSpan[] own = ssb.getSpans(0, ssb.length(), URLSpan.class);
        int[][] ownAt = new int[own.length][];
        for (int i = 0; i < own.length; i++) ownAt[i] = new int[] {ssb.getSpanStart(own[i]), ssb.getSpanEnd(own[i])};
        Linkify.addLinks(ssb, Linkify.WEB_URLS);
        for (int i = 0; i < own.length; i++) {
            for (URLSpan dup : ssb.getSpans(ownAt[i][0], ownAt[i][1], URLSpan.class)) ssb.removeSpan(dup);
            ssb.setSpan(own[i], ownAt[i][0], ownAt[i][1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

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
                            holder.preview.post(() -> {
                                if (!TextUtils.equals(holder.boundMessageId, m.id)) return;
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
                            });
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
                            holder.vf0.post(() -> loadPreviewClipOrPlaceholder(
                                    pvCtx, holder.vf0, clipAbsFinal, clipAltFinal, srcFinal, altFinal));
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
                            into.post(() -> glideVideoFrameFromUrlFallback(pvCtx, into, videoPrimary, videoAlt, 1_000_000L));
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
                                into.post(() -> glideVideoFrameFromUrlFallback(ctx, into, videoAbs, videoAltAbs, 1_000_000L));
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

    /**
     * Caches view lookups for one chat row. The final fields are views found once in the
     * constructor. The mutable fields hold state and players assigned after construction.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final FrameLayout bubbleWrap;
        final LinearLayout bubble;
        final FrameLayout videoWrap;
        final LinearLayout chatVideoTriptych;
        final FrameLayout videoCircleContainer;
        final ImageView videoCirclePosterUnderlay;
        final PlayerView videoCirclePlayer;
        final ImageView vf0;
        final ImageView vf1;
        final ImageView vf2;
        final ImageView videoPlayOverlay;
        final ImageView returnArrow;
        final FrameLayout photoHost;
        final ZoomPanRotateLayout photoZoomHost;
        final ImageView preview;
        final MediaStrikeOverlayView photoStrike;
        final MediaStrikeOverlayView videoStrike;
        final FrameLayout fileNameStripHost;
        final LinearLayout fileNameStrip;
        final MediaStrikeOverlayView fileStrike;
        View rationControls;
        ImageButton rationPlay;
        ImageButton rationPause;
        ImageButton rationStop;
        SeekBar rationSeek;
        ImageButton rationRouteToggle;
        final TextView fileNameLabel;
        final TextView reply;
        final TextView deferBadge;
        final TextView body;
        final LinearLayout linkPreviewWrap;
        final ImageView linkPreviewImage;
        final TextView linkPreviewTitle;
        final TextView linkPreviewSummary;
        final TextView linkPreviewSite;
        final HorizontalScrollView repliesScroll;
        final LinearLayout repliesRow;
        final LinearLayout groupSenderRow;
        final ImageView groupSenderAvatar;
        final TextView groupSender;
        final TextView time;
        final TextView status;
        final LinearLayout receiptsRow;
        final LinearLayout mediaViewsRow;
        final TextView mediaViewsLabel;
        final LinearLayout inviteRow;
        final Button btnInviteAccept;
        final Button btnInviteDecline;
        final LinearLayout walkieInviteRow;
        final Button btnWalkieGo;
        final LinearLayout rnScheduleBlock;
        final TextView rnThresholdLabel;
        final RadioNannySchedule24View rnSchedule10m;
        final RadioNannySchedule24View rnScheduleView;
        final RadioNannyLevelView rnLiveLevel;
        final LinearLayout reactionsWrap;
        final LinearLayout quickActionsRow;
        final LinearLayout quickReactRow;
        final ImageButton quickStrike;
        final LinearLayout emailComposeViewRow;
        final ImageButton emailComposeViewBtn;
        final ImageButton quickRemind;
        final ImageButton audioSettings;
        final ImageButton audioVolume;
        final TextView audioVolPct;
        final LinearLayout audioVolRow;
        final FrameLayout bhOfferWrap;
        final LinearLayout bhOfferHost;
        final MediaStrikeOverlayView bhOfferStrike;
        String boundMessageId;
        String rnPollRoomId;
        Boolean rnPosterAlarming;
        ObjectAnimator rnTwitchAnim;
        Runnable rnPollRunnable;
        ExoPlayer audioExo;
        ExoPlayer circleExo;
        String circleBoundMediaPath;
        String circleBoundClipUri;
        String rationStripBindKey;
        String rationPlayBindKey;
        String rationPlayUrl;
        long rationPlayDurationMs;

        /**
         * findViewById returns null for an id absent from the inflated layout. A field here is
         * null whenever the row's layout lacks that view.
         */
        Holder(@NonNull View v) {
            super(v);
            bubbleWrap = v.findViewById(R.id.bubble_wrap);
            bubble = v.findViewById(R.id.bubble);
            videoWrap = v.findViewById(R.id.chat_video_preview_wrap);
            chatVideoTriptych = v.findViewById(R.id.chat_video_triptych);
            videoCircleContainer = v.findViewById(R.id.chat_video_circle_container);
            videoCirclePosterUnderlay = v.findViewById(R.id.chat_video_circle_poster_underlay);
            videoCirclePlayer = v.findViewById(R.id.chat_video_circle_player);
            vf0 = v.findViewById(R.id.chat_video_f0);
            vf1 = v.findViewById(R.id.chat_video_f1);
            vf2 = v.findViewById(R.id.chat_video_f2);
            videoPlayOverlay = v.findViewById(R.id.chat_video_play_overlay);
            returnArrow = v.findViewById(R.id.chat_return_indicator_arrow);
            photoHost = v.findViewById(R.id.chat_media_preview_host);
            photoZoomHost = v.findViewById(R.id.chat_media_zoom_host);
            preview = v.findViewById(R.id.chat_media_preview);
            photoStrike = v.findViewById(R.id.chat_media_strike_overlay);
            videoStrike = v.findViewById(R.id.chat_video_strike_overlay);
            fileNameStripHost = v.findViewById(R.id.chat_file_name_strip_host);
            fileNameStrip = v.findViewById(R.id.chat_file_name_strip);
            fileStrike = v.findViewById(R.id.chat_file_strike_overlay);
            rationControls = v.findViewById(R.id.chat_ration_controls);
            rationPlay = v.findViewById(R.id.chat_ration_play);
            rationPause = v.findViewById(R.id.chat_ration_pause);
            rationStop = v.findViewById(R.id.chat_ration_stop);
            rationSeek = v.findViewById(R.id.chat_ration_seek);
            rationRouteToggle = v.findViewById(R.id.chat_ration_route_toggle);
            fileNameLabel = v.findViewById(R.id.tv_chat_file_name);
            reply = v.findViewById(R.id.tv_chat_reply);
            deferBadge = v.findViewById(R.id.tv_chat_defer_badge);
            body = v.findViewById(R.id.tv_chat_body);
            linkPreviewWrap = v.findViewById(R.id.chat_link_preview);
            linkPreviewImage = v.findViewById(R.id.chat_link_preview_image);
            linkPreviewTitle = v.findViewById(R.id.chat_link_preview_title);
            linkPreviewSummary = v.findViewById(R.id.chat_link_preview_summary);
            linkPreviewSite = v.findViewById(R.id.chat_link_preview_site);
            repliesScroll = v.findViewById(R.id.chat_replies_scroll);
            repliesRow = v.findViewById(R.id.chat_replies_row);
            groupSenderRow = v.findViewById(R.id.chat_group_sender_row);
            groupSenderAvatar = v.findViewById(R.id.iv_chat_group_sender_avatar);
            groupSender = v.findViewById(R.id.tv_chat_group_sender);
            time = v.findViewById(R.id.tv_chat_time);
            status = v.findViewById(R.id.tv_chat_status);
            receiptsRow = v.findViewById(R.id.chat_receipts_row);
            mediaViewsRow = v.findViewById(R.id.chat_media_views_row);
            mediaViewsLabel = v.findViewById(R.id.tv_chat_media_views);
            inviteRow = v.findViewById(R.id.chat_game_invite_row);
            btnInviteAccept = v.findViewById(R.id.btn_game_invite_accept);
            btnInviteDecline = v.findViewById(R.id.btn_game_invite_decline);
            walkieInviteRow = v.findViewById(R.id.chat_walkie_invite_row);
            btnWalkieGo = v.findViewById(R.id.btn_walkie_invite_go);
            rnScheduleBlock = v.findViewById(R.id.chat_rn_schedule_block);
            rnThresholdLabel = v.findViewById(R.id.chat_rn_threshold_label);
            rnSchedule10m = v.findViewById(R.id.chat_rn_schedule_10m);
            rnScheduleView = v.findViewById(R.id.chat_rn_schedule_view);
            rnLiveLevel = v.findViewById(R.id.chat_rn_live_level);
            reactionsWrap = v.findViewById(R.id.chat_reactions_wrap);
            quickActionsRow = v.findViewById(R.id.chat_quick_actions_row);
            quickReactRow = v.findViewById(R.id.chat_quick_react_row);
            quickStrike = v.findViewById(R.id.btn_chat_quick_strike);
            emailComposeViewRow = v.findViewById(R.id.chat_email_compose_view_row);
            emailComposeViewBtn = v.findViewById(R.id.btn_chat_email_compose_view);
            quickRemind = v.findViewById(R.id.btn_chat_quick_remind);
            audioSettings = v.findViewById(R.id.btn_chat_audio_settings);
            audioVolume = v.findViewById(R.id.btn_chat_audio_volume);
            audioVolPct = v.findViewById(R.id.tv_chat_audio_vol_pct);
            audioVolRow = v.findViewById(R.id.chat_audio_vol_row);
            bhOfferWrap = v.findViewById(R.id.chat_bh_offer_wrap);
            bhOfferHost = v.findViewById(R.id.chat_bh_offer_host);
            bhOfferStrike = v.findViewById(R.id.chat_bh_offer_strike_overlay);
        }
    }

    /** Long press on the body opens the link context for a URL; a tap on plain text opens the message actions. */
    private final class BodyLinkTouchListener implements View.OnTouchListener {
        /**
         * Each listener is tied to one message. Press position and long-press state are kept per
         * gesture in the fields below.
         */
        private final ChatMessage message;
        private float downX;
        private float downY;
        private Runnable pendingLong;
        private boolean longPressConsumed;

        BodyLinkTouchListener(ChatMessage message) {
            this.message = message;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only TextViews holding Spannable text are handled. Anything else passes through
            // untouched.
            if (!(v instanceof TextView)) return false;
            TextView textView = (TextView) v;
            CharSequence text = textView.getText();
            if (!(text instanceof Spannable)) return false;
            Spannable spannable = (Spannable) text;
            int action = event.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {
                // Reset per gesture so a previous long press cannot swallow this one's release.
                longPressConsumed = false;
                downX = event.getX();
                downY = event.getY();
                int offset = getTextOffsetForTouch(textView, event);
                URLSpan hit = urlSpanAt(spannable, offset);
                if (hit == null) {
                    // A press that lands outside any link still arms the long press, using the
                    // first URL in the text. A long press anywhere on a body that contains a link
                    // therefore opens that link's context.
                    hit = firstUrlSpan(spannable);
                }
                if (hit != null && onMessageAction != null) {
                    final String url = hit.getURL();
                    final TextView tv = textView;
                    // The URL is captured at press time, so the callback uses the link found then,
                    // even if the text changes before it fires.
                    pendingLong = () -> {
                        pendingLong = null;
                        longPressConsumed = true;
                        onMessageAction.onLinkContext(message, url);
                    };
                    // After 550 ms without movement, cancel or lift, the link context opens. The
                    // runnable clears pendingLong and sets longPressConsumed so the matching
                    // ACTION_UP can tell that it already fired.
                    tv.postDelayed(pendingLong, 550L);
                }
                // Returning false lets the TextView's own touch handling see the press as well.
                // This listener only watches the gesture here.
                return false;
            }

            if (action == MotionEvent.ACTION_MOVE) {
                // The movement tolerance is 24 dp converted to pixels. At a density of 2.0 that is
                // 48 px. Moving farther on either axis cancels the pending long press.
                float slop = 24f * textView.getResources().getDisplayMetrics().density;
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    cancelLong(textView);
                }
                return false;
            }

            // A cancelled gesture must not leave the long press queued on the view.
            if (action == MotionEvent.ACTION_CANCEL) {
                cancelLong(textView);
                return false;
            }

            // Any other action passes through without touching the pending long press, including
            // secondary pointers.
            if (action != MotionEvent.ACTION_UP) {
                return false;
            }

            // A fired long press leaves pendingLong null and longPressConsumed true.
            boolean wasLongPress = pendingLong == null && longPressConsumed;
            cancelLong(textView);

            // Once the link context has opened, the release is consumed. No tap action follows it,
            // and the flag is reset for the next gesture.
            if (wasLongPress || longPressConsumed) {
                longPressConsumed = false;
                return true;
            }

            int tapOffset = getTextOffsetForTouch(textView, event);
            // A negative offset means the tap was not mapped onto the text, so the event is passed
            // on.
            if (tapOffset < 0) {
                return false;
            }
            // A tap on a clickable span is left unhandled so the span's own click runs instead of
            // the bubble actions.
            ClickableSpan[] clickableAtTap = spannable.getSpans(tapOffset, tapOffset, ClickableSpan.class);
            if (clickableAtTap.length > 0) {
                return false;
            }
            // The plain-text listener takes precedence. The general message action runs only when
            // no plain-text listener is set.
            if (onPlainTextBubble != null) {
                onPlainTextBubble.onPlainTextBubble(message);
                return true;
            }
            if (onMessageAction != null) {
                onMessageAction.onMessageAction(message);
                return true;
            }
            return false;
        }

        /**
         * removeCallbacks needs the same Runnable instance that was posted. Nulling it afterwards
         * means a later release no longer sees a pending long press.
         */
        private void cancelLong(TextView textView) {
            if (pendingLong != null) {
                textView.removeCallbacks(pendingLong);
                pendingLong = null;
            }
        }
    }
}

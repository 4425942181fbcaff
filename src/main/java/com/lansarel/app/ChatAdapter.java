package com.lansarel.app;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import org.json.JSONObject;

/** Лента и пузыри диалога; сообщения хранятся в {@link #items}. */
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
    /** Ссылка на /media/ с возможными пробелами до конца строки. */
    private static final Pattern MEDIA_URL_SPACED = Pattern.compile(
            "(?i)https?://[^\\s<>\"'/]+(?::\\d+)?/media/[^\\n]+");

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
     * Static, so cached durations are shared by all adapters.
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
    private final OnMessageActionListener onMessageAction;
    private final OnReplyPreviewClickListener onReplyPreviewClick;
    private OnQuickStrikeListener onQuickStrike;
    private OnQuickRemindListener onQuickRemind;
    private String remindPeerPhone = "";
    private String remindGroupId = "";
    private OnSenderAvatarClickListener onSenderAvatarClick;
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

    private final Map<String, StrikeStyle> strikeStyles = new HashMap<>();
    private final Map<String, String> groupPeerAvatarByPhone = new HashMap<>();
    private final Map<String, String> groupPeerDisplayNameByPhone = new HashMap<>();
    private final Map<String, List<String>> repliesByParentId = new LinkedHashMap<>();
    private final List<ChatMessage> replyIndexSource = new ArrayList<>();
    private String returnHighlightMessageId;
    private String findHighlightMessageId;
    private String findHighlightQuery;
    private OnGameInviteListener gameInviteListener;
    private OnWalkieInviteListener walkieInviteListener;
    private OnReactionListener onReactionListener;
    private OnBaraholkaOfferListener onBaraholkaOfferListener;
    private OnMediaViewsListener onMediaViewsListener;
    private static final android.os.Handler RN_POLL_HANDLER = new android.os.Handler(android.os.Looper.getMainLooper());
    private static final java.util.concurrent.ExecutorService RN_POLL_EXEC = java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Russian locale is fixed, so dates look the same whatever the device language. DateFormat is
     * not thread-safe, so each adapter keeps its own.
     */
    private final DateFormat messageDateTime = DateFormat.getDateTimeInstance(
            DateFormat.FULL, DateFormat.SHORT, new Locale("ru", "RU"));

    public interface OnFileActionListener {
        void onFileAction(ChatMessage m);
    }

    public interface OnMessageActionListener {
        void onMessageAction(ChatMessage m);
        /**
         * The default treats a long-press on a link as an action on the whole message.
         */
        default void onLinkContext(ChatMessage m, String link) {
            onMessageAction(m);
        }
    }

    public interface OnSenderAvatarClickListener {
        void onSenderAvatarClick(String peerPhone);
    }

    public interface OnGameInviteListener {
        void onAcceptGameInvite(String inviteId, String gameId, String fromPhone, String toPhone);
        void onDeclineGameInvite(ChatMessage m);
    }

    public interface OnReactionListener {
        void onToggleReaction(ChatMessage m, String emoji);
        void onOpenReactionPicker(ChatMessage m);
    }

    public interface OnBaraholkaOfferListener {
        void onQuickReply(ChatMessage m, String text);
        void onComposeReply(ChatMessage m);
        void onOpenSellerProduct(ChatMessage m);
        void onOpenTradeProduct(ChatMessage m);
    }

    public interface OnMediaViewsListener {
        void onOpenMediaViews(ChatMessage m);
    }

    public interface OnWalkieInviteListener {
        void onOpenWalkie(String inviteId);
    }

    public interface OnReplyPreviewClickListener {
        void onReplyPreviewClick(String targetMessageId);
    }

    public interface OnQuickStrikeListener {
        void onQuickStrike(ChatMessage target);
    }

    public interface OnQuickRemindListener {
        void onQuickRemind(ChatMessage target, int hours);
    }

    public interface OnPlainTextBubbleListener {
        void onPlainTextBubble(ChatMessage m);
    }

    public interface OnChatMediaClickListener {
        void onChatMediaClick(ChatMessage m);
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
}

package com.lansarel.app;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * RecyclerView adapter for chat messages.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder>
{
    private static final Pattern IMAGE_EXT = Pattern.compile("(?i)\\.(jpe?g|png|gif|webp|bmp|heic|heif)$");
    private static final Pattern VIDEO_EXT = Pattern.compile("(?i)\\.(mp4|webm|mov|mkv|3gp)$");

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

    private final List<ChatMessage> items;
    private String lastListFingerprint;
    private final Context ctx;
    /** Message marked with the return arrow. */
    private String returnHighlightMessageId;
    /** Message highlighted by the in-chat find bar. */
    private String findHighlightMessageId;
    /** Lowercased find query, or null. */
    private String findHighlightQuery;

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
                                || !safeStr(existing.mediaUrl).equals(safeStr(b.mediaUrl));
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
            if (!serverFile.isEmpty() && !safeStr(m.fileName).isEmpty()) {
                serverFile.equals(safeStr(m.fileName));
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

}

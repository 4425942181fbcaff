package com.lansarel.app;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Binds ChatMessage items into recycled holders. Each bind must set or clear every view it
 * touches, so no state from the message a holder showed before carries over.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {
    /** Клик по цитате ответа: передаётся id сообщения, на которое ответили. */
    public interface OnReplyPreviewClickListener {
        void onReplyPreviewClick(String replyTargetMessageId);
    }

    /**
     * Callbacks for marketplace offer cards. In the image tap handler, a null listener falls back
     * to BaraholkaOfferHelper.openSellerProduct.
     */
    public interface OnBaraholkaOfferListener {
        void onOpenSellerProduct(ChatMessage message);
        void onOpenTradeProduct(ChatMessage message);
        void onComposeReply(ChatMessage message);
        void onQuickReply(ChatMessage message, String presetText);
    }

    private final Context ctx;
    private final String myPhone;
    private final OnMessageActionListener onMessageAction;
    private final OnFileActionListener onFileAction;
    private final OnPlainTextBubbleListener onPlainTextBubble;
    private final List<ChatMessage> items;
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
    /**
     * Keyed by message id. A missing id yields null, which applyBodyLinks and
     * bindMediaStrikeOverlays receive as is.
     */
    private final Map<String, ChatAdapter.StrikeStyle> strikeStyles;
    private OnGameInviteListener gameInviteListener;
    private OnWalkieInviteListener walkieInviteListener;
    /** Групповой чат: у входящих показывается подпись отправителя. */
    private boolean groupChatMode;
    private OnSenderAvatarClickListener onSenderAvatarClick;
    private OnBaraholkaOfferListener onBaraholkaOfferListener;
    private final OnReplyPreviewClickListener onReplyPreviewClick;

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
        holder.body.setTypeface(holder.body.getTypeface(), android.graphics.Typeface.NORMAL);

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
}

package com.lansarel.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/**
 * Binds chat message rows. Holders are recycled, so every bind method resets the views it touches:
 * visibility, listeners, dynamic children, animators and polls. Otherwise state from a previous
 * message would leak into the next one.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {

    public interface OnReplyPreviewClickListener {
        void onReplyPreviewClick(String parentMessageId);
    }

    public interface OnQuickStrikeListener {
        void onQuickStrike(ChatMessage message);
    }

    public interface OnReactionListener {
        void onToggleReaction(ChatMessage message, String emoji);
        void onOpenReactionPicker(ChatMessage message);
    }

    // Radio nanny live polling: UI updates on the main thread, network on a single worker.
    private static final Handler RN_POLL_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * One worker thread shared by every adapter instance. Live-state fetches therefore run one at
     * a time, never in parallel.
     */
    private static final ExecutorService RN_POLL_EXEC = Executors.newSingleThreadExecutor();

    private final Context ctx;
    private final Context uiCtx;
    private final OnReplyPreviewClickListener onReplyPreviewClick;
    private final Map<String, List<String>> repliesByParentId;
    private OnQuickStrikeListener onQuickStrike;
    private OnQuickRemindListener onQuickRemind;
    private OnReactionListener onReactionListener;
    private String remindPeerPhone;
    private String remindGroupId;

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
                    // the room id is cleared or changed.
                    if (holder.rnPollRoomId != null && roomId.equals(holder.rnPollRoomId)) {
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
}

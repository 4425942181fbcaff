package com.lansarel.app;

import android.animation.ObjectAnimator;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {
    private final OnPlainTextBubbleListener onPlainTextBubble;
    private final OnMessageActionListener onMessageAction;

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

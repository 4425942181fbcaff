/*
 * Adds a round button to any activity's content view that leads back to the live radio-nanny
 * session. bind creates it once per activity and finds it again by tag. It then sets visibility,
 * text and background from the static fields of RadioNannySession. Call, media and nanny screens
 * are skipped, and any button already there is hidden.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Persistent FAB to return to the active nanny/baby session from other screens.
 */
public final class RadioNannyActiveFab {

    /**
     * Also used as the view tag, which lets bind and hide find the same button without holding a
     * reference.
     */
    private static final String TAG = "RadioNannyActiveFab";

    private RadioNannyActiveFab() {}

    public static void bind(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (shouldSkip(activity)) {
            hide(activity);
            return;
        }
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        // Reuses the existing button, so repeated bind calls don't add more buttons.
        Button fab = root.findViewWithTag(TAG);
        if (fab == null) {
            fab = new Button(activity);
            fab.setTag(TAG);
            int size = dp(activity, 56);
            // A 56 dp square anchored bottom-end; at density 2.0 that is 112 px, 152 px up from
            // the bottom and 24 px from the end.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.END);
            lp.bottomMargin = dp(activity, 76);
            lp.setMarginEnd(dp(activity, 12));
            fab.setBackgroundResource(R.drawable.bg_rn_active_fab);
            fab.setAllCaps(false);
            fab.setTextSize(11f);
            fab.setTextColor(Color.WHITE);
            fab.setPadding(0, 0, 0, 0);
            fab.setGravity(Gravity.CENTER);
            fab.setOnClickListener(v -> {
                // Re-checks the session on click, because it may have ended after the last bind.
                if (!RadioNannySession.isLive()) return;
                Intent i = new Intent(activity, RadioNannyActivity.class);
                // The room id is added only when it is not empty.
                if (!TextUtils.isEmpty(RadioNannySession.roomId)) {
                    i.putExtra("radio_nanny_room_id", RadioNannySession.roomId);
                }
                activity.startActivity(i);
            });
            root.addView(fab, lp);
        }
        if (!RadioNannySession.isLive()) {
            fab.setVisibility(View.GONE);
            return;
        }
        fab.setVisibility(View.VISIBLE);
        // Observer mode wins when both flags are set; a live session with neither flag still hides
        // the button.
        if (RadioNannySession.observerActive) {
            fab.setText(R.string.radio_nanny_fab_nanny);
        } else if (RadioNannySession.beaconActive) {
            fab.setText(R.string.radio_nanny_fab_baby);
        } else {
            fab.setVisibility(View.GONE);
            return;
        }
        // Set on every bind, so the reused button drops the alarm background once alarmNeedsAck
        // clears.
        fab.setBackgroundResource(RadioNannySession.alarmNeedsAck
                ? R.drawable.bg_rn_active_fab_alarm : R.drawable.bg_rn_active_fab);
    }

    /**
     * Only hides the button and keeps the view, so a later bind can show it again.
     */
    public static void hide(Activity activity) {
        if (activity == null) return;
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        View fab = root.findViewWithTag(TAG);
        if (fab != null) fab.setVisibility(View.GONE);
    }

    private static boolean shouldSkip(Activity activity) {
        return activity instanceof RadioNannyActivity
                || activity instanceof VoiceCallActivity
                || activity instanceof VideoCallActivity
                || activity instanceof ChatMediaViewerActivity
                || activity instanceof ChatCameraVideoActivity
                || activity instanceof VideoChannelPlayerActivity
                || activity instanceof VideoPosterPickerActivity
                || activity instanceof MirrorActivity;
    }

    private static int dp(Activity activity, int dp) {
        // Rounds to the nearest pixel; for example 56 dp at density 2.75 is exactly 154 px.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}

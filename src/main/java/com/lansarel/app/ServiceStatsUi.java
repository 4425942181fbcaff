/*
 * Builds a dialog with a total count and a horizontally scrolling bar chart that has one column
 * per VideoChannelStatsDay entry. show lays out the total, a hint and the chart inside a vertical
 * scroll view. buildChart makes each day column from a count label, a bar scaled to the largest
 * count, up to six author avatars and a shortened date, and bindAvatar loads each avatar through
 * Glide. Tapping an avatar opens EcardMiniDialog for that person's phone. Sizes go through dp so
 * the layout scales with screen density, and every call builds fresh views.
 */
package com.lansarel.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

/** Shared bar-chart + avatar details for service view / channel statistics. */
final class ServiceStatsUi {
    /**
     * Private constructor: the class only offers static helpers.
     */
    private ServiceStatsUi() {}

    /**
     * Creates views and shows an AlertDialog, so it needs the UI thread and a live activity. days
     * must not be null, and each entry becomes one chart column in list order.
     */
    static void show(
            Activity activity,
            String title,
            int total,
            List<LansarelApi.VideoChannelStatsDay> days) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 16);
        col.setPadding(pad, dp(activity, 12), pad, dp(activity, 8));

        TextView tvTotal = new TextView(activity);
        tvTotal.setText(activity.getString(R.string.svc_stats_total_fmt, total));
        tvTotal.setTextColor(Color.parseColor("#FF263238"));
        tvTotal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvTotal.setTypeface(tvTotal.getTypeface(), android.graphics.Typeface.BOLD);
        col.addView(tvTotal);

        TextView tvHint = new TextView(activity);
        tvHint.setText(R.string.svc_stats_days_hint);
        tvHint.setTextColor(Color.parseColor("#FF607D8B"));
        tvHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvHint.setPadding(0, dp(activity, 4), 0, dp(activity, 6));
        col.addView(tvHint);

        HorizontalScrollView chartScroll = buildChart(activity, days);
        col.addView(chartScroll);
        // The outer ScrollView keeps a tall chart with many avatars reachable inside the dialog.
        scroll.addView(col);

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static HorizontalScrollView buildChart(
            Activity activity,
            List<LansarelApi.VideoChannelStatsDay> days) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(activity, 4), 0, dp(activity, 4));

        // Starting at 1 keeps the bar-height division below from dividing by zero when the list is
        // empty or every count is 0.
        int maxCount = 1;
        for (LansarelApi.VideoChannelStatsDay d : days) {
            if (d.count > maxCount) maxCount = d.count;
        }
        int chartH = dp(activity, 120);
        int col = dp(activity, 28);
        int barColor = Color.parseColor("#FF1565C0");

        for (LansarelApi.VideoChannelStatsDay d : days) {
            LinearLayout item = new LinearLayout(activity);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams iw = new LinearLayout.LayoutParams(col, LinearLayout.LayoutParams.WRAP_CONTENT);
            iw.setMarginEnd(dp(activity, 3));
            item.setLayoutParams(iw);

            TextView cnt = new TextView(activity);
            cnt.setText(d.count > 0 ? String.valueOf(d.count) : "");
            cnt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            cnt.setTextColor(barColor);
            cnt.setGravity(Gravity.CENTER);
            cnt.setMinHeight(dp(activity, 12));
            item.addView(cnt);

            FrameLayout barWrap = new FrameLayout(activity);
            LinearLayout.LayoutParams ww = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, chartH);
            barWrap.setLayoutParams(ww);

            View bar = new View(activity);
            // Days with a count of zero or less get a 2dp stub; others scale to the chart height
            // minus 4dp, with a 3dp minimum. At density 1 with maxCount 10, count 5 gives 5*116/10
            // = 58px. Multiplying before dividing keeps integer precision.
            int barH = d.count <= 0 ? dp(activity, 2)
                    : Math.max(dp(activity, 3), d.count * (chartH - dp(activity, 4)) / maxCount);
            FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(
                    dp(activity, 14), barH, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            GradientDrawable g = new GradientDrawable();
            g.setColor(barColor);
            // Radius pairs run top-left, top-right, bottom-right, bottom-left, so the bar is
            // rounded 4dp on top and 2dp at the bottom.
            g.setCornerRadii(new float[]{
                    dp(activity, 4), dp(activity, 4), dp(activity, 4), dp(activity, 4),
                    dp(activity, 2), dp(activity, 2), dp(activity, 2), dp(activity, 2),
            });
            bar.setBackground(g);
            barWrap.addView(bar, bl);
            item.addView(barWrap);

            if (d.people != null && !d.people.isEmpty()) {
                LinearLayout avRow = new LinearLayout(activity);
                avRow.setOrientation(LinearLayout.VERTICAL);
                avRow.setGravity(Gravity.CENTER_HORIZONTAL);
                avRow.setPadding(0, dp(activity, 4), 0, 0);
                int shown = 0;
                for (LansarelApi.VideoChannelStatsPerson p : d.people) {
                    // At most six avatars are drawn per day; further people in the list are not
                    // shown.
                    if (shown >= 6) break;
                    ImageView iv = new ImageView(activity);
                    int sz = dp(activity, 18);
                    LinearLayout.LayoutParams ivl = new LinearLayout.LayoutParams(sz, sz);
                    ivl.topMargin = dp(activity, 2);
                    iv.setLayoutParams(ivl);
                    bindAvatar(activity, iv, p.authorAvatarUrl);
                    // Each lambda captures its own p, so every avatar opens the card for its own
                    // person.
                    iv.setOnClickListener(v -> EcardMiniDialog.show(activity, p.phone));
                    avRow.addView(iv);
                    shown++;
                }
                item.addView(avRow);
            }

            TextView dayLbl = new TextView(activity);
            // Keeps the last five characters of the day string and turns dashes into dots, e.g. a
            // value ending in 11-22 shows as 11.22; shorter strings are used whole and null shows
            // empty.
            String short_ = d.day != null && d.day.length() >= 5
                    ? d.day.substring(d.day.length() - 5) : d.day;
            dayLbl.setText(short_ != null ? short_.replace('-', '.') : "");
            dayLbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            dayLbl.setTextColor(Color.parseColor("#FF78909C"));
            dayLbl.setGravity(Gravity.CENTER);
            dayLbl.setPadding(0, dp(activity, 2), 0, 0);
            item.addView(dayLbl);

            row.addView(item);
        }
        scroll.addView(row);
        return scroll;
    }

    /**
     * A blank URL shows the default icon. Otherwise the URL is made absolute, a 512 preview is
     * requested, and it is decoded to 192×192 RGB_565 with a circle crop, with the default icon on
     * error.
     */
    private static void bindAvatar(Activity activity, ImageView iv, String avatarUrl) {
        String ava = avatarUrl == null ? "" : avatarUrl.trim();
        if (ava.isEmpty()) {
            iv.setImageResource(android.R.drawable.sym_def_app_icon);
            return;
        }
        String u = LansarelApi.absoluteUrl(activity, ava);
        String small = LansarelApi.mediaUrlWithServerPreviewMax(u, 512);
        try {
            Glide.with(activity).load(small)
                    .apply(new RequestOptions()
                            .format(DecodeFormat.PREFER_RGB_565)
                            .override(192, 192)
                            .dontAnimate()
                            .circleCrop()
                            .error(android.R.drawable.sym_def_app_icon))
                    .into(iv);
        } catch (Exception ignored) {
            // If Glide throws while building the request, the default icon is set directly.
            iv.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }

    /**
     * Converts dp to pixels by rounding v × density, e.g. 16dp at density 2.75 gives 44px.
     */
    private static int dp(Activity a, int v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }
}

/*
 * Shows a dialog of view statistics for one chat photo or video. `open` fetches the stats on a
 * background thread, then switches to the UI thread to build the dialog. The dialog holds a total,
 * a per-day bar chart and a scrollable row of viewer cells. A failed fetch shows a short toast
 * instead of the dialog. All fetches share one worker thread, so they run one after another in the
 * order they were submitted.
 */
package com.lansarel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Микро-статистика просмотров фото/видео в чате (гистограмма + зрители). */
public final class ChatMediaViewsUi {

    /**
     * One worker thread shared by every `open` call, so overlapping requests queue up instead of
     * running in parallel.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private ChatMediaViewsUi() {}

    public static void open(
            Activity activity,
            String token,
            String myPhone,
            String peer,
            ChatMessage msg
    ) {
        // A message without an id cannot be looked up, so the method returns without a request,
        // dialog or toast.
        if (msg.id == null || msg.id.isEmpty()) {
            return;
        }
        IO.execute(() -> {
            try {
                LansarelApi.ChatMediaViewStats stats =
                        LansarelApi.fetchChatMediaViewStats(activity, token, myPhone, peer, msg.id);
                // Views may only be created and shown on the main thread, so the finished stats
                // are handed back to it before the dialog is built.
                activity.runOnUiThread(() -> {
                    // The activity may have closed while the request was running, and showing a
                    // dialog on a finishing or destroyed activity fails, so the result is dropped.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    showDialog(activity, stats);
                });
            } catch (Exception e) {
                activity.runOnUiThread(() ->
                        Toast.makeText(activity, R.string.chat_media_views_fail, Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Converts density-independent units to pixels and rounds; for example, 16 at density 2.75
     * gives 44 px.
     */
    private static int dp(Activity a, int v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }

    private static void showDialog(Activity activity, LansarelApi.ChatMediaViewStats stats) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 8));

        TextView title = new TextView(activity);
        title.setText(activity.getString(R.string.chat_media_views_total, stats.viewCount));
        title.setTextColor(Color.parseColor("#FF263238"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        root.addView(title);

        TextView subtitle = new TextView(activity);
        subtitle.setText(R.string.chat_media_views_30);
        subtitle.setTextColor(Color.parseColor("#FF607D8B"));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        subtitle.setPadding(0, dp(activity, 4), 0, dp(activity, 6));
        root.addView(subtitle);

        LinearLayout chart = new LinearLayout(activity);
        chart.setOrientation(LinearLayout.HORIZONTAL);
        chart.setGravity(Gravity.BOTTOM);
        // The maximum starts at 1, so the division below never divides by zero when every day has
        // zero views or the list is empty.
        int maxCount = 1;
        for (LansarelApi.VideoChannelStatsDay d : stats.days) {
            maxCount = Math.max(maxCount, d.count);
        }
        int maxBarH = dp(activity, 88);
        // Builds one column per day, holding the count above, the bar and a date label below; a
        // weight of 1 gives every column an equal share of the chart width.
        for (LansarelApi.VideoChannelStatsDay d : stats.days) {
            LinearLayout col = new LinearLayout(activity);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            col.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView val = new TextView(activity);
            // Days with zero views get an empty count label, so only the minimal bar shows.
            val.setText(d.count > 0 ? String.valueOf(d.count) : "");
            val.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            val.setTextColor(Color.parseColor("#FF1565C0"));
            val.setGravity(Gravity.CENTER);
            col.addView(val);

            TextView bar = new TextView(activity);
            // The bar height is scaled to the busiest day, with a floor of 2 units. At density 1,
            // a count of 3 against a maximum of 12 gives round(88 × 0.25) = 22 px, while a count
            // of 0 gets the 2 px floor.
            int h = Math.max(dp(activity, 2), (int) Math.round(maxBarH * ((double) d.count / (double) maxCount)));
            LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(dp(activity, 8), h);
            barLp.gravity = Gravity.CENTER_HORIZONTAL;
            bar.setLayoutParams(barLp);
            bar.setBackgroundColor(Color.parseColor("#FF1E88E5"));
            col.addView(bar);

            TextView lbl = new TextView(activity);
            // A day is split on hyphens and shown as its third part, a dot, then its second part;
            // a null day or any other shape gives a blank label.
            String dayLbl = d.day != null ? d.day : "";
            String[] parts = dayLbl.split("-");
            lbl.setText(parts.length == 3 ? parts[2] + "." + parts[1] : "");
            lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
            lbl.setTextColor(Color.parseColor("#FF90A4AE"));
            lbl.setGravity(Gravity.CENTER);
            col.addView(lbl);

            chart.addView(col);
        }
        // Long day lists scroll sideways instead of being squeezed into the dialog width.
        HorizontalScrollView chartScroll = new HorizontalScrollView(activity);
        chartScroll.setHorizontalScrollBarEnabled(false);
        chartScroll.addView(chart);
        root.addView(chartScroll);

        TextView vHead = new TextView(activity);
        vHead.setText(R.string.chat_media_views_who);
        vHead.setTextColor(Color.parseColor("#FF263238"));
        vHead.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        vHead.setTypeface(vHead.getTypeface(), android.graphics.Typeface.BOLD);
        vHead.setPadding(0, dp(activity, 14), 0, dp(activity, 6));
        root.addView(vHead);

        // With no viewers, a placeholder line replaces the avatar row.
        if (stats.viewers.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText(R.string.chat_media_views_empty);
            empty.setTextColor(Color.parseColor("#FF607D8B"));
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            root.addView(empty);
        } else {
            LinearLayout rowViewers = new LinearLayout(activity);
            rowViewers.setOrientation(LinearLayout.HORIZONTAL);
            rowViewers.setPadding(0, dp(activity, 4), 0, 0);
            // Only the first 16 viewers are shown, in the order the stats list them.
            for (int i = 0; i < stats.viewers.size() && i < 16; i++) {
                LansarelApi.ChatMediaViewerStat v = stats.viewers.get(i);
                LinearLayout cell = new LinearLayout(activity);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(dp(activity, 56), ViewGroup.LayoutParams.WRAP_CONTENT);
                cellLp.setMarginEnd(dp(activity, 6));
                cell.setLayoutParams(cellLp);
                ImageView av = new ImageView(activity);
                av.setLayoutParams(new LinearLayout.LayoutParams(dp(activity, 36), dp(activity, 36)));
                av.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // A relative avatar path is turned into an absolute URL first; when no URL
                // results, a plain colored square stands in for the picture.
                String url = LansarelApi.absoluteUrl(activity, v.authorAvatarUrl);
                if (url != null && !url.isEmpty()) {
                    try {
                        Glide.with(activity).load(url).circleCrop().into(av);
                    } catch (Exception ignored) {}
                } else {
                    av.setBackgroundColor(Color.parseColor("#FF455A64"));
                }
                cell.addView(av);
                TextView nm = new TextView(activity);
                // Falls back to the viewer's phone when the name is null or empty.
                String label = v.authorName != null && !v.authorName.isEmpty() ? v.authorName : v.phone;
                nm.setText(label);
                nm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                nm.setTextColor(Color.parseColor("#FF455A64"));
                nm.setGravity(Gravity.CENTER);
                nm.setMaxLines(2);
                cell.addView(nm);
                TextView cnt = new TextView(activity);
                // Shows the viewer's own view count followed by a multiplication sign.
                cnt.setText(v.count + "×");
                cnt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                cnt.setTextColor(Color.parseColor("#FF1565C0"));
                cnt.setGravity(Gravity.CENTER);
                cell.addView(cnt);
                rowViewers.addView(cell);
            }
            HorizontalScrollView vScroll = new HorizontalScrollView(activity);
            vScroll.addView(rowViewers);
            root.addView(vScroll);
        }

        // The outer vertical scroll keeps tall content reachable, and the OK button has no
        // listener, so it only closes the dialog.
        scroll.addView(root);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.chat_media_views)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

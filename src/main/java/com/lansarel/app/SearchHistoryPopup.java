/*
 * Builds and shows a dialog that lists the stored search queries for one scope and writes the
 * query the user picks into an EditText. wireHistoryButton only attaches a click listener that
 * calls show, and show builds the whole view tree afresh on each call from SearchHistoryPrefs.
 * Inside show, a refresh task rebuilds the query list for the current sort mode, and a marking
 * task outlines the sort chip whose tag equals that mode. The three chip callbacks change the
 * mode, save it, and run both tasks. One-element arrays carry the dialog, the mode and the tasks
 * into lambdas that are created before those values exist.
 */
package com.lansarel.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * Popup de búsquedas previas (frecuencia / fecha / A-Z).
 */
public final class SearchHistoryPopup {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SearchHistoryPopup() {}

    public static void wireHistoryButton(final AppCompatActivity host,
                                         final View anchor,
                                         final EditText target,
                                         final String scope) {
        // A null anchor is ignored, so callers can pass a view that a layout may lack.
        if (anchor == null) return;
        // The listener only captures its arguments, so every click reads the stored history again
        // and builds a new dialog.
        anchor.setOnClickListener(v -> show(host, target, scope));
    }

    public static void show(final AppCompatActivity host,
                            final EditText target,
                            final String scope) {
        // Returns without showing anything while the activity is finishing, so no dialog is
        // attached to a window that is going away.
        if (host.isFinishing()) return;
        // Checks for an empty history before any view is built, so an empty scope gives only a
        // short toast and no dialog.
        if (SearchHistoryPrefs.list(host, scope).isEmpty()) {
            Toast.makeText(host, R.string.search_history_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Screen density turns dp into pixels; at density 2.0 the 12 dp padding below becomes 24
        // px.
        final float d = host.getResources().getDisplayMetrics().density;
        final LinearLayout panel = new LinearLayout(host);
        panel.setOrientation(LinearLayout.VERTICAL);
        final int pad = Math.round(12 * d);
        panel.setPadding(pad, pad, pad, pad);
        // The dialog is created only at the end, so the close row and item listeners read
        // holder[0] when clicked; the null checks cover a click that comes before it is set.
        final AlertDialog[] holder = new AlertDialog[1];

        final LinearLayout closeRow = new LinearLayout(host);
        closeRow.setOrientation(LinearLayout.HORIZONTAL);
        closeRow.setGravity(Gravity.CENTER_VERTICAL);
        closeRow.setPadding(0, 0, 0, Math.round(10 * d));
        closeRow.setClickable(true);
        closeRow.setFocusable(true);
        TypedValue rip = new TypedValue();
        // The theme's selectable background gives the close row touch feedback; if the attribute
        // does not resolve, the row keeps no background.
        if (host.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, rip, true)) {
            closeRow.setBackgroundResource(rip.resourceId);
        }
        final ImageView closeIcon = new ImageView(host);
        final int closeIconPx = Math.round(36f * d);
        closeIcon.setLayoutParams(new LinearLayout.LayoutParams(closeIconPx, closeIconPx));
        closeIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ThemeIcons.setImage(closeIcon, R.drawable.ic_btn_close_photo);
        final TextView closeLabel = new TextView(host);
        closeLabel.setText(R.string.search_history_close);
        closeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        closeLabel.setPadding(Math.round(10 * d), 0, 0, 0);
        closeRow.addView(closeIcon);
        closeRow.addView(closeLabel);
        closeRow.setOnClickListener(v -> {
            if (holder[0] != null) holder[0].dismiss();
        });
        panel.addView(closeRow);

        final TextView title = new TextView(host);
        title.setText(R.string.search_history_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        title.setPadding(0, 0, 0, Math.round(8 * d));
        panel.addView(title);

        final LinearLayout sortRow = new LinearLayout(host);
        sortRow.setOrientation(LinearLayout.HORIZONTAL);
        sortRow.setGravity(Gravity.CENTER_HORIZONTAL);
        sortRow.setPadding(0, 0, 0, Math.round(8 * d));
        panel.addView(sortRow);

        final ScrollView scroll = new ScrollView(host);
        final LinearLayout list = new LinearLayout(host);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // The scroll area has a fixed height of 320 dp (960 px at density 3.0), so a long history
        // scrolls inside the dialog and does not stretch it.
        panel.addView(scroll,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        Math.round(320 * d)));

        // Starts from the saved sort mode; the chip callbacks overwrite sort[0], which the refresh
        // and marking tasks then read.
        final String[] sort = {SearchHistoryPrefs.getSort(host)};
        final Runnable[] refresh = new Runnable[1];
        // Clears and refills the list from storage on each run, so after a sort change the order
        // matches the saved data; if the history is empty at that moment, one empty-state label is
        // shown.
        refresh[0] = () -> {
            list.removeAllViews();
            List<String> queries = SearchHistoryPrefs.list(host, scope, sort[0]);
            if (queries.isEmpty()) {
                final TextView empty = new TextView(host);
                empty.setText(R.string.search_history_empty);
                empty.setTextColor(Color.parseColor("#FF90A4AE"));
                empty.setPadding(0, Math.round(12 * d), 0, 0);
                list.addView(empty);
                return;
            }
            for (final String q : queries) {
                final TextView item = new TextView(host);
                item.setText(q);
                item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                item.setTextColor(Color.parseColor("#FF1565C0"));
                item.setPadding(Math.round(10 * d), Math.round(10 * d),
                        Math.round(10 * d), Math.round(10 * d));
                GradientDrawable cell = new GradientDrawable();
                cell.setColor(Color.parseColor("#FFE3F2FD"));
                cell.setCornerRadius(8 * d);
                item.setBackground(cell);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = Math.round(6 * d);
                item.setLayoutParams(lp);
                final String disp = q;
                // A pick fills the target, puts the cursor after the last character, records the
                // use so the query's count and time go up, and closes the dialog.
                item.setOnClickListener(v -> {
                    target.setText(disp);
                    target.setSelection(disp.length());
                    SearchHistoryPrefs.note(host, scope, disp);
                    if (holder[0] != null) holder[0].dismiss();
                });
                list.addView(item);
            }
        };

        final Runnable[] markSortChip = new Runnable[1];
        // Goes through every child of the sort row and compares its tag with the current mode;
        // only the matching chip gets a fill and a 1 dp stroke, and every other chip gets a
        // transparent fill.
        markSortChip[0] = () -> {
            for (int i = 0; i < sortRow.getChildCount(); i++) {
                View ch = sortRow.getChildAt(i);
                Object modeTag = ch.getTag();
                final boolean selected = (modeTag != null)
                        && sort[0].equals(String.valueOf(modeTag));
                GradientDrawable cell = new GradientDrawable();
                cell.setCornerRadius(8 * d);
                cell.setColor(selected ? 0x33FFB74D : 0);
                if (selected) cell.setStroke(Math.round(1 * d), 0xFFFFB74D);
                ch.setBackground(cell);
            }
        };

        // Each chip callback saves the mode, so the next popup opens with the same sort, then
        // re-marks the chips and rebuilds the list.
        addSortChip(host, sortRow, d, R.drawable.ic_rate_sort_freq_photo,
                R.string.chat_rate_sort_freq, SearchHistoryPrefs.SORT_FREQ, () -> {
                    sort[0] = SearchHistoryPrefs.SORT_FREQ;
                    SearchHistoryPrefs.setSort(host, sort[0]);
                    markSortChip[0].run();
                    refresh[0].run();
                });
        addSortChip(host, sortRow, d, R.drawable.ic_rate_sort_recent_photo,
                R.string.chat_rate_sort_recent, SearchHistoryPrefs.SORT_RECENT, () -> {
                    sort[0] = SearchHistoryPrefs.SORT_RECENT;
                    SearchHistoryPrefs.setSort(host, sort[0]);
                    markSortChip[0].run();
                    refresh[0].run();
                });
        addSortChip(host, sortRow, d, R.drawable.ic_rate_sort_alpha_photo,
                R.string.chat_rate_sort_alpha, SearchHistoryPrefs.SORT_ALPHA, () -> {
                    sort[0] = SearchHistoryPrefs.SORT_ALPHA;
                    SearchHistoryPrefs.setSort(host, sort[0]);
                    markSortChip[0].run();
                    refresh[0].run();
                });

        // Runs only after all three chips are in the row, because the marking task finds them
        // through the row's children.
        markSortChip[0].run();
        refresh[0].run();

        // The dialog is stored in holder[0] before it is shown, so the close row and list items
        // can dismiss it.
        holder[0] = new AlertDialog.Builder(host).setView(panel).create();
        holder[0].show();
    }

    /**
     * Builds one sort chip as an icon above a label and tags it with its mode, which is what the
     * marking task matches on.
     */
    private static void addSortChip(final AppCompatActivity host,
                                    final LinearLayout sortRow,
                                    final float d,
                                    final int iconRes,
                                    final int labelRes,
                                    final String mode,
                                    final Runnable onPick) {
        final LinearLayout chip = new LinearLayout(host);
        chip.setOrientation(LinearLayout.VERTICAL);
        chip.setGravity(Gravity.CENTER_HORIZONTAL);
        chip.setTag(mode);
        chip.setPadding(Math.round(4 * d), Math.round(2 * d), Math.round(4 * d), Math.round(2 * d));
        chip.setClickable(true);
        chip.setFocusable(true);
        final ImageView icon = new ImageView(host);
        final int iconPx = Math.round(34 * d);
        icon.setImageResource(iconRes);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        chip.addView(icon, new LinearLayout.LayoutParams(iconPx, iconPx));

        final TextView label = new TextView(host);
        label.setText(labelRes);
        label.setTextColor(0xFF37474F);

        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
        label.setGravity(Gravity.CENTER);
        // A single line ending in an ellipsis keeps long labels from making the chips taller.
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        chip.addView(label,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        chip.setOnClickListener(v -> onPick.run());
        // Zero width with weight 1 gives each chip an equal share of the row's width.
        sortRow.addView(chip, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    }
}
